/*
 * Checkbox menu item bound to the ID card plugin's list-permission flag. Toggling it calls
 * IDCardPlugin.allowList. A change callback registered with the plugin copies the plugin's current
 * flag back into the built widget, so the menu and the plugin stay in agreement.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.CheckboxMenuItem;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.SwingUtilities;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.spi.plugin.event.AllowListChangeEvent;
import uz.yt.eimzo.websocket.server.menu.CheckBoxItem;

public class CKCIDCardCheckBoxItem extends CheckBoxItem {

    public CKCIDCardCheckBoxItem() {
        // Starts checked when the plugin already allows listing. A SELECTED change sets the flag
        // to true, and any other change sets it to false.
        super(I18n.t("id.card"), IDCardPlugin.isAllowedToList(), new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    IDCardPlugin.allowList(true);
                } else {
                    IDCardPlugin.allowList(false);
                }
            }
        });

        CheckBoxItem idCardCheckBoxItem = this;
        IDCardPlugin.addAllowListChangeEvent(new AllowListChangeEvent() {
            @Override
            public void notifyChange() {
                // The widget update is queued with invokeLater, so it runs on the event dispatch
                // thread whichever thread calls notifyChange.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        Object o = idCardCheckBoxItem.getObject();

                        // getObject stays null until a builder has created the widget; after that,
                        // either the AWT or the Swing checkbox type is updated.
                        if (o != null) {
                            if (o instanceof CheckboxMenuItem) {
                                ((CheckboxMenuItem) o).setState(IDCardPlugin.isAllowedToList());
                            } else if (o instanceof JCheckBoxMenuItem) {
                                ((JCheckBoxMenuItem) o).setState(IDCardPlugin.isAllowedToList());
                            }
                        }
                    }
                });
            }
        });
    }
}
