/*
 * Describes a submenu of mutually exclusive choices. The map keys become the entry labels, the map
 * values travel to the listener, and checkedKey names the entry selected at first.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ItemListener;
import java.util.Map;

public class RadioButtonItem<T> extends Item {

    private final Map<String, T> items;
    private final String checkedKey;
    /**
     * Called by the builders with an event whose source is a KeyValue of the chosen label and its
     * map value. It may be null, in which case selection changes are not reported.
     */
    private final ItemListener itemListener;

    public RadioButtonItem(String name, Map<String, T> items,
            String checkedKey,
            ItemListener itemListener) {
        super(name, true);
        this.items = items;
        this.checkedKey = checkedKey;
        this.itemListener = itemListener;
    }

    public RadioButtonItem(String name, Map<String, T> items,
            String checkedKey,
            ItemListener itemListener, boolean visible) {
        super(name, visible);
        this.items = items;
        this.checkedKey = checkedKey;
        this.itemListener = itemListener;
    }

    public RadioButtonItem(String name, Map<String, T> items,
            String checkedKey,
            ItemListener itemListener, boolean visible, boolean enabled) {
        super(name, visible, enabled);
        this.items = items;
        this.checkedKey = checkedKey;
        this.itemListener = itemListener;
    }

    public Map<String, T> getItems() {
        return items;
    }

    public String getCheckedKey() {
        return checkedKey;
    }

    public ItemListener getItemListener() {
        return itemListener;
    }
}
