/*
 * Turns an array of menu item descriptions into AWT popup menu entries. buildPopupMenu walks the
 * array, skips invisible items and dispatches each by runtime type to an add method. Each add
 * method creates the AWT widget, wires the item's listener, attaches the widget and then applies
 * the item's enabled flag. A SubMenu recurses back into buildPopupMenu for its own items. Radio
 * groups are emulated with CheckboxMenuItem entries that share one listener, which keeps a single
 * entry checked.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

public class AWTItems {

    static void addSeparator(PopupMenu popupMenu) {
        popupMenu.addSeparator();
    }

    static void add(ActionItem itm, PopupMenu popupMenu) {
        MenuItem mi = new MenuItem(itm.getName());
        mi.addActionListener(itm.getActionListener());
        popupMenu.add(mi);
        mi.setEnabled(itm.isEnabled());
    }

    /**
     * Stores the created widget back in the item through setObject, so code holding the item can
     * later change the checkbox state.
     */
    static void add(CheckBoxItem itm, PopupMenu popupMenu) {
        CheckboxMenuItem mi = new CheckboxMenuItem(itm.getName(), itm.isDefaultChecked());
        itm.setObject(mi);
        mi.addItemListener(itm.getItemListener());
        popupMenu.add(mi);
        mi.setEnabled(itm.isEnabled());
    }

    /**
     * Entries are created in the map's key-set iteration order, and the entry whose key equals
     * getCheckedKey starts checked, so a null checked key throws NullPointerException.
     */
    static void add(RadioButtonItem itm, PopupMenu popupMenu) {
        Map<String, Object> itemNames = itm.getItems();
        CheckboxMenuItem[] ritems = new CheckboxMenuItem[itemNames.size()];
        final boolean[] clearing = {false};

        final Runnable clrs = new Runnable() {
            @Override
            public void run() {
                for (CheckboxMenuItem ci : ritems) {
                    ci.setState(false);
                }
            }
        };

        // Clicking any entry unchecks every entry and then re-checks the clicked one, so clicking
        // the already checked entry leaves it checked instead of toggling it off. The clearing
        // flag makes any nested call return early while this reset runs.
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (clearing[0]) {
                    return;
                }
                CheckboxMenuItem src = (CheckboxMenuItem) e.getSource();
                clearing[0] = true;                
                clrs.run();
                src.setState(true);
                clearing[0] = false;

                // The outer listener gets the event with its source replaced by a KeyValue of
                // label and mapped value; with items {A=1, B=2}, clicking B delivers KeyValue(B,
                // 2).
                if (itm.getItemListener() != null) {
                    KeyValue kv = KeyValue.of(src.getLabel(), itemNames.get(src.getLabel()));
                    e.setSource(kv);
                    itm.getItemListener().itemStateChanged(e);
                }
            }
        };

        PopupMenu rmi = new PopupMenu(itm.getName());
        int i = 0;
        for (String key : itemNames.keySet()) {
            ritems[i] = new CheckboxMenuItem(key, itm.getCheckedKey().equals(key));
            ritems[i].addItemListener(listener);
            rmi.add(ritems[i]);
            i++;
        }
        popupMenu.add(rmi);
        rmi.setEnabled(itm.isEnabled());
    }

    static void add(SubMenu itm, PopupMenu popupMenu) {
        PopupMenu mi = new PopupMenu(itm.getName());
        popupMenu.add(mi);
        buildPopupMenu(mi, itm.getItems());
        mi.setEnabled(itm.isEnabled());
    }

    /**
     * Types are tested in this order and the first match wins; an item of none of these types adds
     * nothing.
     */
    public static void buildPopupMenu(PopupMenu popupMenu, Item[] items) {
        for (Item it : items) {
            if (!it.isVisible()) {
                continue;
            }

            if (it instanceof Separator) {
                AWTItems.addSeparator(popupMenu);
            } else if (it instanceof ActionItem) {
                AWTItems.add((ActionItem) it, popupMenu);
            } else if (it instanceof CheckBoxItem) {
                AWTItems.add((CheckBoxItem) it, popupMenu);
            } else if (it instanceof RadioButtonItem) {
                AWTItems.add((RadioButtonItem) it, popupMenu);
            } else if (it instanceof SubMenu) {
                AWTItems.add((SubMenu) it, popupMenu);
            }
        }
    }
}
