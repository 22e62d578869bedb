/*
 * Shows a dialog where the user picks one key device, with no PIN, and keeps the pick in device
 * for getDevice. chooseCKC sets up the widgets and fills the list through the refresh handler. It
 * then waits on setVisible until OK, Cancel, closing or the CloseByTimeout countdown hides the
 * dialog. The TokenUIHelper objects supply device lists and certificate details per CKCType. The
 * countdown, the cancel listener and OK share one AtomicBoolean from CloseByTimeout, and clearing
 * it stops the countdown.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.ChooseCKCDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.AbstractTokenUIHelper;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;

public class ChooseCKCDialogController {
    private static final Logger LOG = Logger.getLogger(ChooseCKCDialogController.class.getName());

    /**
     * Images loaded from resources beside this class: the window icon and one row icon for each
     * device type.
     */
    private final Image appIcon = new ImageIcon(ChooseCKCDialogController.class.getResource("icon.png")).getImage();
    private final Icon eimzoCKC = new ImageIcon(ChooseCKCDialogController.class.getResource("eimzo.png"));
    private final Icon baikCKC = new ImageIcon(ChooseCKCDialogController.class.getResource("baik.png"));

    /**
     * Set by OK and reset when chooseCKC starts.
     */
    CKCItem device;

    /**
     * Rebuilt on each chooseCKC call and keyed by type, so a later helper of the same type
     * replaces an earlier one.
     */
    final Map<CKCType, TokenUIHelper> tokenHelperMap = new HashMap<>();

    public void chooseCKC(TokenUIHelper... tokenHelpers) {
        device = null;

        ChooseCKCDialog dialog = new ChooseCKCDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        dialog.lTitle2.setText(I18n.t("choose.ckc"));
        dialog.lCKCType.setText(I18n.t("ckc.type"));
        dialog.tbIDCard.setText(I18n.t("button.ckc.eimzo"));
        dialog.tbBAIKToken.setText(I18n.t("button.ckc.baik"));
        dialog.lCKCSelect.setText(I18n.t("ckc"));
        dialog.btnRefresh.setText(I18n.t("button.refresh"));
        dialog.btnOK.setText(I18n.t("button.ok"));
        dialog.btnCancel.setText(I18n.t("button.cancel"));

        // Cancel and the timeout share this listener, which only hides the dialog, so device stays
        // null in both cases; it receives the countdown flag before any button can fire.
        CustomActionListener cancelActionListener = new Cancel2ActionListener(dialog);
        CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);

        final Map<CKCType, JToggleButton> tokenButtons = new HashMap<>();
        tokenButtons.put(CKCType.EIMZO, dialog.tbIDCard);
        tokenButtons.put(CKCType.BAIK, dialog.tbBAIKToken);

        final Map<CKCType, Icon> tokenIcons = new HashMap<>();
        tokenIcons.put(CKCType.EIMZO, eimzoCKC);
        tokenIcons.put(CKCType.BAIK, baikCKC);

        tokenHelperMap.clear();
        for (TokenUIHelper th : tokenHelpers) {
            tokenHelperMap.put(th.getType(), th);
        }

        // All buttons start hidden and off. Each helper's button is then shown and preset from
        // isAllowedToList, and with several helpers the toggles are written back through
        // allowList.
        for (JToggleButton b : tokenButtons.values()) {
            b.setVisible(false);
            b.setSelected(false);
        }
        for (final TokenUIHelper th : tokenHelperMap.values()) {
            final JToggleButton b = tokenButtons.get(th.getType());
            b.setVisible(true);
            b.setSelected(th.isAllowedToList());
            if (tokenHelpers.length > 1) {
                b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        th.allowList(b.isSelected());
                    }
                });
            }
        }

        // A lone helper's button is forced on so its devices are always listed, and its allowList
        // setting is left untouched.
        if (tokenHelpers.length == 1) {
            final JToggleButton b = tokenButtons.get(tokenHelpers[0].getType());
            b.setSelected(true);
        }

        // Rebuilds the list with one CKCItem for each name from listDevices of each helper whose
        // button is on; any failure is shown in the error label.
        dialog.btnRefresh.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractTokenUIHelper.clearErrorMessage(dialog.lbErrorMessage);

                try {
                    DefaultComboBoxModel cbm = new DefaultComboBoxModel();

                    for (TokenUIHelper th : tokenHelperMap.values()) {
                        JToggleButton b = tokenButtons.get(th.getType());
                        if (b.isSelected()) {
                            List<String> ctList = th.listDevices();
                            for (String ct : ctList) {
                                cbm.addElement(new CKCItem(ct, th.getType()));
                            }
                        }
                        if (tokenHelpers.length > 1) {
                            th.allowList(b.isSelected());
                        }
                    }

                    dialog.cbCKC.setModel(cbm);

                    // The model auto-selects its first element, so selecting -1 and then 0 forces
                    // a SELECTED event and the details of the only device are shown.
                    if (dialog.cbCKC.getModel().getSize() == 1) {
                        dialog.cbCKC.setSelectedIndex(-1);
                        dialog.cbCKC.setSelectedIndex(0);
                    } else {
                        // No earlier choice is preselected here. The size is read before the
                        // insert: with no devices the first row is the translated "empty" text,
                        // otherwise it is null. For example, 2 devices give 3 rows with the blank
                        // one selected, and OK then yields no device.
                        cbm.insertElementAt(dialog.cbCKC.getModel().getSize() == 0 ? I18n.t("empty") : null, 0);
                        dialog.cbCKC.setSelectedIndex(-1);
                        dialog.cbCKC.setSelectedIndex(0);
                    }
                } catch (Throwable t) {
                    AbstractTokenUIHelper.setErrorMessage(dialog.lbErrorMessage, t.getClass().getName(), t.getMessage());
                }
            }
        });
        dialog.btnCancel.addActionListener(cancelActionListener);
        // The flag is cleared before okPressed, so the countdown stops on OK whatever is selected.
        dialog.btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                running.set(false);
                okPressed(dialog);
            }
        });
        dialog.setLocationRelativeTo(null);
        // Index -1 is the closed box's display and gets the default rendering. Open-list rows show
        // a CKCItem as its name plus its type's icon, and a placeholder as text with no icon.
        dialog.cbCKC.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                if (index == -1) {
                    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                }
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof CKCItem) {
                    CKCItem item = (CKCItem) value;
                    setText(item.getName());
                    for (TokenUIHelper th : tokenHelperMap.values()) {
                        if (th.getType().equals(item.getType())) {
                            setIcon(tokenIcons.get(th.getType()));
                        }
                    }
                } else {
                    setText((String) value);
                    setIcon(null);
                }

                return this;
            }
        });

        // Each new selection clears the error and certificate fields. For a CKCItem, the helper of
        // its type then fills the certificate fields, receiving null for the PIN field and the
        // remember box, which this dialog lacks.
        dialog.cbCKC.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
                    AbstractTokenUIHelper.clearErrorMessage(dialog.lbErrorMessage);
                    AbstractTokenUIHelper.clearCertInfoFields(dialog.tProperties);

                    Object value = dialog.cbCKC.getSelectedItem();
                    if (value == null) {
                        return;
                    }
                    if (!(value instanceof CKCItem)) {
                        return;
                    }
                    CKCItem item = (CKCItem) value;
                    String ckcName = item.getName();
                    if (ckcName != null) {
                        try {
                            for (TokenUIHelper th : tokenHelperMap.values()) {
                                if (th.getType().equals(item.getType())) {
                                    th.showInfo(ckcName, dialog.tProperties, dialog.lbErrorMessage, null, null);
                                }
                            }
                        } catch (Throwable t) {
                            AbstractTokenUIHelper.setErrorMessage(dialog.lbErrorMessage, t.getClass().getName(), t.getMessage());
                        }
                    }
                }
            }
        });

        // Runs after the renderer and the item listener are set, so the first selection already
        // shows certificate details.
        dialog.btnRefresh.doClick();

        dialog.setIconImage(appIcon);

        // Countdown thread: it sets the shared flag true when it starts and ends when the flag is
        // cleared or the time runs out.
        Thread t = new Thread(closeByTimeout);
        t.start();

        // Execution continues once the dialog is hidden; the flag is cleared again for the
        // window-close path, and the dialog is released.
        dialog.setVisible(true);

        running.set(false);
        dialog.dispose();
    }

    private void okPressed(ChooseCKCDialog dialog) {
        // This is null when a placeholder is selected.
        Object value = dialog.cbCKC.getSelectedItem();
        device = value instanceof CKCItem ? (CKCItem) value : null;
        dialog.setVisible(false);
    }

    /**
     * Null until OK is pressed on a real device; also null after cancel, timeout, closing the
     * window, or OK on a placeholder.
     */
    public CKCItem getDevice() {
        return device;
    }
}
