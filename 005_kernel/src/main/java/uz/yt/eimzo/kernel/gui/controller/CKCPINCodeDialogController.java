/*
 * Shows a dialog where the user picks a key device of type EIMZO or BAIK and types its PIN, then
 * keeps the answer in pinCodeInfo for the caller to read through getPINCodeInfo. getPINCode sets
 * up every widget and fills the device list through the same refresh handler the user can press.
 * It then waits on setVisible until OK, Enter, Cancel, closing or the CloseByTimeout countdown
 * hides the dialog. The TokenUIHelper objects passed in supply, per CKCType, the device lists,
 * certificate details and PIN checks. The countdown thread, the cancel listener and both OK paths
 * share one AtomicBoolean owned by CloseByTimeout, so any answer stops the countdown.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.CKCPINCodeDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.AbstractTokenUIHelper;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;

public class CKCPINCodeDialogController {
    private static final Logger LOG = Logger.getLogger(CKCPINCodeDialogController.class.getName());

    /**
     * The three images are loaded from resources beside this class each time a controller is
     * built; icon.png becomes the window icon and the other two mark list rows by device type.
     */
    private final Image appIcon = new ImageIcon(CKCPINCodeDialogController.class.getResource("icon.png")).getImage();
    private final Icon eimzoCKC = new ImageIcon(CKCPINCodeDialogController.class.getResource("eimzo.png"));
    private final Icon baikCKC = new ImageIcon(CKCPINCodeDialogController.class.getResource("baik.png"));
    /**
     * Shared by all instances and by the static methods; only the remember.pin key is read or
     * written here.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(CKCPINCodeDialogController.class);

    /**
     * Result of the latest getPINCode call: reset to not OK at each start and filled only by an
     * accepted OK.
     */
    final CKCPINCodeInfo pinCodeInfo = new CKCPINCodeInfo();

    /**
     * Earlier choice used to preselect the device with the same type and ID; may be null, and then
     * no preselection is tried.
     */
    final CKCPINCodeInfo init;
    /**
     * Rebuilt on each getPINCode call and keyed by type, so a later helper of the same type
     * replaces an earlier one.
     */
    final Map<CKCType, TokenUIHelper> tokenHelperMap;

    public CKCPINCodeDialogController(CKCPINCodeInfo init) {
        this.init = init;
        this.tokenHelperMap = new HashMap<>();
    }

    public void getPINCode(TokenUIHelper... tokenHelpers) {
        // Cleared first so that a success from an earlier call is not reported if this one is
        // cancelled or times out.
        pinCodeInfo.setOk(false);
        CKCPINCodeDialog dialog = new CKCPINCodeDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        dialog.lTitle.setText(I18n.t("choose.ckc.enter.pin.code"));
        dialog.lCKCType.setText(I18n.t("ckc.type"));
        dialog.tbIDCard.setText(I18n.t("button.ckc.eimzo"));
        dialog.tbBAIKToken.setText(I18n.t("button.ckc.baik"));
        dialog.lCKCSelect.setText(I18n.t("ckc"));
        dialog.btnRefresh.setText(I18n.t("button.refresh"));
        dialog.lPINcode.setText(I18n.t("pin.code"));
        dialog.cbRemember.setText(I18n.t("remember.6.hours"));
        dialog.btnOK.setText(I18n.t("button.ok"));
        dialog.btnCancel.setText(I18n.t("button.cancel"));
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent e) {
                dialog.pfPINCode.requestFocus();
            }
        });

        AbstractTokenUIHelper.clearErrorMessage(dialog.lbErrorMessage);
        AbstractTokenUIHelper.clearCertInfoFields(dialog.tProperties);

        // Cancel and the timeout share this listener, so a timeout is recorded exactly like
        // pressing Cancel; it receives the countdown flag before any button can fire, since its
        // actionPerformed uses that flag.
        CustomActionListener cancelActionListener = new CancelActionListener(dialog, pinCodeInfo);
        CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);

        // Enter in the PIN field takes the same path as OK; the countdown is stopped first, so it
        // stays stopped even when okPressed rejects the input and leaves the dialog open.
        dialog.pfPINCode.addKeyListener(new java.awt.event.KeyAdapter() {
            @Override
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    running.set(false);
                    okPressed(dialog);
                }
            }
        });

        // Maps each type that has a button and an icon in this dialog; all button and icon lookups
        // below go through these two maps.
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

        // All buttons start hidden and off; only types with a helper are then shown, each one
        // preset from its helper's isAllowedToList.
        for (JToggleButton b : tokenButtons.values()) {
            b.setVisible(false);
            b.setSelected(false);
        }
        for (final TokenUIHelper th : tokenHelperMap.values()) {
            final JToggleButton b = tokenButtons.get(th.getType());
            b.setVisible(true);
            b.setSelected(th.isAllowedToList());
            // With several helpers the user's toggles are written back through allowList; with a
            // single helper no listener is added, so its setting is not changed here.
            if (tokenHelpers.length > 1) {
                b.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        th.allowList(b.isSelected());
                    }
                });
            }
        }

        // A single helper's button is forced on, whatever isAllowedToList said, so that helper's
        // devices are always listed.
        if (tokenHelpers.length == 1) {
            final JToggleButton b = tokenButtons.get(tokenHelpers[0].getType());
            b.setSelected(true);
        }

        // Rebuilds the list from scratch, with one CKCItem for each name that listDevices returns
        // from each helper whose button is on. Any failure, from a helper or from Swing, is shown
        // in the error label and does not escape the handler.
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
                        // With several helpers, each helper's allowList is brought into line with
                        // its button on every refresh.
                        if (tokenHelpers.length > 1) {
                            th.allowList(b.isSelected());
                        }
                    }

                    dialog.cbCKC.setModel(cbm);

                    // DefaultComboBoxModel already selects the first element added, so selecting
                    // -1 before 0 makes the item listener get a fresh SELECTED event and show that
                    // device's details.
                    if (dialog.cbCKC.getModel().getSize() == 1) {
                        dialog.cbCKC.setSelectedIndex(-1);
                        dialog.cbCKC.setSelectedIndex(0);
                    } else {
                        // With zero or several devices, look for the entry whose type and name
                        // match init; the first match wins.
                        int selectedItem = -1;
                        if (init != null) {
                            for (int i = 0; i < cbm.getSize(); i++) {
                                Object value = cbm.getElementAt(i);
                                if (value instanceof CKCItem) {
                                    CKCItem item = (CKCItem) value;
                                    if (item.getType().equals(init.getType()) && item.getName().equals(init.getDeviceID())) {
                                        selectedItem = i;
                                        break;
                                    }
                                }
                            }
                        }

                        if (selectedItem < 0) {
                            // The size is read before the insert. With no devices, the first row
                            // becomes the translated "empty" text; otherwise it is a null row. For
                            // example, 3 devices with no match give 4 rows with the blank one
                            // selected, and OK does nothing until a device is picked.
                            cbm.insertElementAt(dialog.cbCKC.getModel().getSize() == 0 ? I18n.t("empty") : null, 0);
                            dialog.cbCKC.setSelectedIndex(-1);
                            dialog.cbCKC.setSelectedIndex(0);
                        } else {
                            // The index is reset to -1 first so that selecting the matched one
                            // always fires the item listener.
                            dialog.cbCKC.setSelectedIndex(-1);
                            dialog.cbCKC.setSelectedIndex(selectedItem);
                        }
                    }
                } catch (Throwable t) {
                    AbstractTokenUIHelper.setErrorMessage(dialog.lbErrorMessage, t.getClass().getName(), t.getMessage());
                }
            }
        });
        dialog.btnCancel.addActionListener(cancelActionListener);
        dialog.btnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same path as Enter in the PIN field.
                running.set(false);
                okPressed(dialog);
            }
        });
        dialog.setLocationRelativeTo(null);
        // Index -1 is the closed box's own display and gets the default rendering. Rows in the
        // open list show a CKCItem as its name with the icon of its type, and a placeholder as
        // plain text with no icon; a null placeholder gives an empty row.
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

        // On each new selection the old error and certificate fields are cleared. For a CKCItem,
        // the helper of its type then fills them through showInfo, which also receives the PIN
        // field and the remember box; placeholders stop after the clearing.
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
                                    th.showInfo(ckcName, dialog.tProperties, dialog.lbErrorMessage, dialog.pfPINCode, dialog.cbRemember);
                                }
                            }
                            // Focus returns to the PIN field once the details have loaded.
                            dialog.pfPINCode.requestFocus();
                        } catch (Throwable t) {
                            AbstractTokenUIHelper.setErrorMessage(dialog.lbErrorMessage, t.getClass().getName(), t.getMessage());
                        }
                    }
                }
            }
        });

        // Runs after the renderer and the item listener are set, so the first list and its
        // selection already trigger showInfo.
        dialog.btnRefresh.doClick();
        // Caps the PIN at 8 characters after each key press. A longer text is trimmed of
        // surrounding spaces and then cut, so "1234567890" becomes "12345678"; text of 8
        // characters or fewer is left as it is, spaces included.
        dialog.pfPINCode.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                if (String.valueOf(dialog.pfPINCode.getPassword()).length() > 8) {
                    String pin = String.valueOf(dialog.pfPINCode.getPassword()).trim();
                    dialog.pfPINCode.setText(pin.substring(0, Math.min(8, pin.length())));
                }
            }
        });

        // Loaded from preferences here and saved on each toggle afterwards, so the choice carries
        // over to later dialogs.
        dialog.cbRemember.setSelected(isRememberPINChecked());

        dialog.cbRemember.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveRememberPIN(dialog.cbRemember.isSelected());
            }
        });

        dialog.setIconImage(appIcon);

        // The countdown runs on its own thread and sets the shared flag true when it starts; it
        // ends when the flag is cleared or the time runs out.
        Thread t = new Thread(closeByTimeout);
        t.start();

        dialog.pack();
        // Execution continues once the dialog is hidden. The flag is cleared again for paths that
        // did not clear it, such as closing the window, and the dialog is then released.
        dialog.setVisible(true);

        running.set(false);
        dialog.dispose();
    }

    /**
     * An empty PIN, a placeholder in the device box, or a PIN the matching helper rejects for
     * length 8, leaves the dialog open. Only an accepted PIN sets ok and hides it.
     */
    private void okPressed(CKCPINCodeDialog dialog) {
        char[] pincode = dialog.pfPINCode.getPassword();
        if (pincode == null || pincode.length == 0) {
            return;
        }
        if (!(dialog.cbCKC.getSelectedItem() instanceof CKCItem)) {
            return;
        }
        CKCItem item = (CKCItem) dialog.cbCKC.getSelectedItem();
        for (TokenUIHelper th : tokenHelperMap.values()) {
            if (th.getType().equals(item.getType())) {
                // Only the helper for the selected item's type checks the PIN, with 8 as the
                // length argument; the error text refers to a length of 8.
                if (!th.validPINCode(pincode, 8)) {
                    AbstractTokenUIHelper.setErrorMessage(dialog.lbErrorMessage, "", I18n.t("id.card.pin.code.must.be.8.len"));
                    return;
                }
            }
        }
        pinCodeInfo.setOk(true);
        // The device name and type are copied from the selected item; these are the same fields
        // the refresh handler compares against init.
        pinCodeInfo.setPincode(pincode);
        pinCodeInfo.setDeviceID(item.getName());
        pinCodeInfo.setType(item.getType());
        pinCodeInfo.setRemember(dialog.cbRemember.isSelected());
        // Hiding rather than disposing lets the waiting getPINCode continue and dispose the dialog
        // itself.
        dialog.setVisible(false);
    }

    public CKCPINCodeInfo getPINCodeInfo() {
        return pinCodeInfo;
    }

    /**
     * Writes the flag as "true" or "false" and flushes at once; a storage failure is only logged.
     */
    public static void saveRememberPIN(boolean checked) {
        try {
            prefs.put("remember.pin", Boolean.toString(checked));
            prefs.flush();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * Defaults to true when the key is missing or reading fails; any stored text other than
     * "true", ignoring case, reads as false.
     */
    public static boolean isRememberPINChecked() {
        try {
            String val = prefs.get("remember.pin", Boolean.toString(true));

            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }

        return true;
    }
}
