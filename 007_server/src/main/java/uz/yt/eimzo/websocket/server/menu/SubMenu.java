/*
 * A named menu entry holding the child entries of a nested menu, in the order given.
 */
package uz.yt.eimzo.websocket.server.menu;

public class SubMenu extends Item {
    private final Item[] items;

    public SubMenu(String name, Item... items) {
        super(name);
        this.items = items;
    }

    public Item[] getItems() {
        return items;
    }
}
