/*
 * Builds Swing menu entries from the same item descriptions as the AWT builder, adding them to a
 * JPopupMenu or JMenu. buildPopupMenu filters out invisible items and dispatches by runtime type.
 * Each add method creates the Swing widget, wires the item's listener, attaches the widget and
 * applies the enabled flag. SubMenu recurses with a JMenu as the new container.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class SwingItems {

    /**
     * Only JPopupMenu and JMenu containers get a separator; any other JComponent is left
     * unchanged.
     */
    static void addSeparator(JComponent popupMenu) {
        if (popupMenu instanceof JPopupMenu) {
            ((JPopupMenu) popupMenu).addSeparator();
        }

        if (popupMenu instanceof JMenu) {
            ((JMenu) popupMenu).addSeparator();
        }
    }

    static void add(ActionItem itm, JComponent popupMenu) {
        JMenuItem mi = new JMenuItem(itm.getName());
        mi.addActionListener(itm.getActionListener());
        popupMenu.add(mi);
        mi.setEnabled(itm.isEnabled());
    }

    static void add(CheckBoxItem itm, JComponent popupMenu) {
        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(itm.getName(), itm.isDefaultChecked());
        itm.setObject(mi);
        mi.addItemListener(itm.getItemListener());
        popupMenu.add(mi);
        mi.setEnabled(itm.isEnabled());
    }

    /**
     * A ButtonGroup keeps at most one entry selected. Entries follow the map's key-set order, and
     * the one equal to getCheckedKey starts selected, so a null checked key throws
     * NullPointerException.
     */
    static void add(RadioButtonItem itm, JComponent popupMenu) {
        Map<String, Object> itemNames = itm.getItems();
        JRadioButtonMenuItem[] ritems = new JRadioButtonMenuItem[itemNames.size()];
        ButtonGroup group = new ButtonGroup();
        // Runs on both selection and deselection events. Each time, it scans all entries and calls
        // the outer listener once for each selected entry, with the event source replaced by a
        // KeyValue of label and mapped value; for example, items {A=1, B=2} with B selected give
        // KeyValue(B, 2).
        ItemListener listener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (itm.getItemListener() != null) {
                    for (JRadioButtonMenuItem ritm : ritems) {
                        if (ritm.isSelected()) {
                            KeyValue kv = KeyValue.of(ritm.getText(), itemNames.get(ritm.getText()));
                            e.setSource(kv);
                            itm.getItemListener().itemStateChanged(e);
                        }
                    }
                }
            }
        };

        JMenu rmi = new JMenu(itm.getName());
        int i = 0;
        for (String key : itemNames.keySet()) {
            ritems[i] = new JRadioButtonMenuItem(key, itm.getCheckedKey().equals(key));
            ritems[i].addItemListener(listener);
            group.add(ritems[i]);
            rmi.add(ritems[i]);
            i++;
        }
        popupMenu.add(rmi);
        rmi.setEnabled(itm.isEnabled());
    }

    static void add(SubMenu itm, JComponent popupMenu) {
        JMenu mi = new JMenu(itm.getName());
        popupMenu.add(mi);
        buildPopupMenu(mi, itm.getItems());
        mi.setEnabled(itm.isEnabled());
    }

    /**
     * Types are tested in this order and the first match wins; other item types are skipped.
     */
    public static void buildPopupMenu(JComponent popupMenu, Item[] items) {
        for (Item it : items) {
            if (!it.isVisible()) {
                continue;
            }

            if (it instanceof Separator) {
                SwingItems.addSeparator(popupMenu);
            } else if (it instanceof ActionItem) {
                SwingItems.add((ActionItem) it, popupMenu);
            } else if (it instanceof CheckBoxItem) {
                SwingItems.add((CheckBoxItem) it, popupMenu);
            } else if (it instanceof RadioButtonItem) {
                SwingItems.add((RadioButtonItem) it, popupMenu);
            } else if (it instanceof SubMenu) {
                SwingItems.add((SubMenu) it, popupMenu);
            }
        }
    }
}
