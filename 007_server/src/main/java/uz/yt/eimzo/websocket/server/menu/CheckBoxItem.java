/*
 * Describes a checkbox menu entry: its label, its initial checked state, the ItemListener the
 * builders attach, and a slot for the widget built from it.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ItemListener;

public class CheckBoxItem extends Item {

    private final boolean defaultChecked;
    private final ItemListener itemListener;
    /**
     * Set by the AWT or Swing builder to the created CheckboxMenuItem or JCheckBoxMenuItem; null
     * until a menu has been built.
     */
    private Object object;

    public CheckBoxItem(String name, boolean defaultChecked, ItemListener itemListener) {
        super(name);
        this.defaultChecked = defaultChecked;
        this.itemListener = itemListener;
    }

    public CheckBoxItem(String name, boolean defaultChecked, ItemListener itemListener, boolean visible) {
        super(name, visible);
        this.defaultChecked = defaultChecked;
        this.itemListener = itemListener;
    }

    public boolean isDefaultChecked() {
        return defaultChecked;
    }

    public ItemListener getItemListener() {
        return itemListener;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
