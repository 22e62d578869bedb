/*
 * Shows a modal dialog for creating a new PFX key. The caller's disks fill a combo box, a label
 * previews the chosen directory joined with filePath, and OK checks the password before filling a
 * PFXInfo. getPFXInfo passes its dialog-building Callable to Application.activateApp and returns
 * that call's result. The listeners share the info object and the combo model with the Callable,
 * and info is read only after setVisible(true) returns, once OK or Cancel has hidden the dialog.
 * hasAZaz09 supplies the rule on how many letters and digits a password needs.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PKINewPFXDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.PFXInfo;

public class PKINewPFXDialogController {

    public PKINewPFXDialogController() {
    }

    public PFXInfo getPFXInfo(final Set<String> disks, final String filePath) {
        return Application.activateApp(new Callable<PFXInfo>() {
            public PFXInfo call() throws Exception {
                final PFXInfo info = new PFXInfo();
                final PKINewPFXDialog dialog = new PKINewPFXDialog(null, true);
                dialog.setAlwaysOnTop(true);
                dialog.setAutoRequestFocus(true);
                dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
                // Items appear in the Set's iteration order; an empty set yields an empty model
                // and no path to select.
                final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(disks.toArray(new String[]{}));

                dialog.btnOk.setText(I18n.t("button.ok"));
                dialog.btnCancel.setText(I18n.t("button.cancel"));
                dialog.lPasswordRules.setText(I18n.t("pfx.password.create.rules"));
                dialog.cbShowPassword.setText(I18n.t("show.password"));
                dialog.lPassword1.setText(I18n.t("password"));
                dialog.lPassword2.setText(I18n.t("password.2"));
                dialog.lPfxPath.setText(I18n.t("pfx.file.path"));
                dialog.lTitle.setText(I18n.t("choose.pfx.file.path.and.password"));
                dialog.lText.setText(I18n.t("to.create.new.pfx.file"));
                dialog.setTitle(I18n.t("create.pfx.key"));

                dialog.cbSelectPath.setModel(model);
                dialog.cbSelectPath.setEditable(false);
                // Rebuilds the preview on each selection change, adding a separator only if the
                // directory lacks a trailing one. With a "/" separator, both "/media/usb" and
                // "/media/usb/" with filePath "key.pfx" give "/media/usb/key.pfx", and no
                // selection shows "?/key.pfx".
                dialog.cbSelectPath.addItemListener(new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        Object itm = model.getSelectedItem();
                        String dir = itm != null ? itm.toString() : "?";
                        String fullPath = dir.endsWith(File.separator) ? dir + filePath : (dir + File.separator + filePath);
                        dialog.lbPath.setText(fullPath);
                    }
                });

                // A DefaultComboBoxModel built from an array already selects its first item, so
                // setting index 0 directly would fire no change; clearing to -1 first forces the
                // listener to fill lbPath.
                if (model.getSize() > 0) {
                    dialog.cbSelectPath.setSelectedIndex(-1);
                    dialog.cbSelectPath.setSelectedIndex(0);
                } else {
                    // With no disks nothing is selected and the listener never sets lbPath; OK
                    // then stops at the choose-path warning.
                    dialog.cbSelectPath.setSelectedIndex(-1);
                }

                dialog.cbShowPassword.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if (dialog.cbShowPassword.isSelected()) {
                            // An echo char of 0 makes a JPasswordField show the typed text; both
                            // fields switch together.
                            dialog.fPassword.setEchoChar((char) 0);
                            dialog.fPassword1.setEchoChar((char) 0);
                        } else {
                            dialog.fPassword.setEchoChar('\u2022');
                            dialog.fPassword1.setEchoChar('\u2022');
                        }
                    }
                });

                dialog.btnOk.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        String pass1 = new String(dialog.fPassword.getPassword());
                        String pass2 = new String(dialog.fPassword1.getPassword());

                        // Checks run in this order, and the first failure shows a warning and
                        // leaves the dialog open. The pattern admits only ASCII letters and digits
                        // and rejects an empty password.
                        if (!pass1.matches("^[0-9A-Za-z]+$")) {
                            JOptionPane.showMessageDialog(dialog, I18n.t("password.must.contain.digits.and.letters"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                        } else if (pass1.length() < 10) {
                            JOptionPane.showMessageDialog(dialog, I18n.t("password.must.be.10.or.more.chars"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                        } else if (!hasAZaz09(pass1)) {
                            JOptionPane.showMessageDialog(dialog, I18n.t("password.must.contain.at.least.2.letters.2.letters.digits"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                        } else if (!(pass1.equals(pass2))) {
                            JOptionPane.showMessageDialog(dialog, I18n.t("passords.does.not.match"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                        } else {
                            // Only the selected directory item is stored as the path, not the
                            // previewed directory plus filePath.
                            Object itm = model.getSelectedItem();
                            if (itm == null) {
                                JOptionPane.showMessageDialog(dialog, I18n.t("choose.path"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                            } else {
                                info.setPassword(pass1);
                                info.setPath(itm.toString());
                                info.setOk(true);
                                // Hiding the dialog lets setVisible(true) below return with info
                                // filled.
                                dialog.setVisible(false);
                            }
                        }
                    }
                });

                dialog.btnCancel.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Closing the window with its frame button runs neither handler, leaving
                        // info as it was constructed.
                        info.setOk(false);
                        dialog.setVisible(false);
                    }
                });

                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                dialog.dispose();
                return info;
            }
        });
    }

    /**
     * Counts ASCII lowercase letters, uppercase letters and digits, ignoring other characters. For
     * example, "abCDxyzw12" gives 6, 2 and 2 and passes, while "abcdefgh1A" has only one uppercase
     * letter and fails.
     */
    public boolean hasAZaz09(String pass) {
        // >= 2 [a-z]
        // >= 2 [A-Z]
        // >= 1 [0-9]
        int lc = 0, bc = 0, nu = 0;
        for (int i = 0; i < pass.length(); i++) {
            char c = pass.charAt(i);
            if (c >= 'a' && c <= 'z') {
                lc++;
            } else if (c >= 'A' && c <= 'Z') {
                bc++;
            } else if (c >= '0' && c <= '9') {
                nu++;
            }
        }
        return (lc >= 2 && bc >= 2 && nu >= 1);
    }
}
