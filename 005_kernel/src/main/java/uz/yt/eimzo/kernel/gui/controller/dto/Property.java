/*
 * Holds one name and value pair, both fixed at construction and read through getters.
 */
package uz.yt.eimzo.kernel.gui.controller.dto;

public class Property {
    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
