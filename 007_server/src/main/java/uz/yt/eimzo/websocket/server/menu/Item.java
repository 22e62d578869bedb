/*
 * Holds a menu entry's name, visibility and enabled flags, all final and so fixed once built. The
 * shorter constructors set both flags to true, and subclasses add separators, actions and
 * submenus.
 */
package uz.yt.eimzo.websocket.server.menu;

/**
 * A menu entry; AWTItems and SwingItems build the widgets.
 */
public class Item {
    private final String name;
    private final boolean visible;
    private final boolean enabled;

    public Item(String name) {
        this(name, true);
    }

    public Item(String name, boolean visible) {
        this(name, visible, true);
    }

    public Item(String name, boolean visible, boolean enabled) {
        this.name = name;
        this.visible = visible;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
