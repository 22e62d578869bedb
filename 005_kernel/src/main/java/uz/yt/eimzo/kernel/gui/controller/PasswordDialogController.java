/*
 * Prompts for a password in a modal dialog and records the outcome in a PasswordInfo, which
 * callers read through getPasswordInfo after getPassword returns. A CloseByTimeout task is given
 * the dialog and the cancel listener and is started on its own thread. Its AtomicBoolean flag is
 * shared with the cancel, OK and Enter handlers, and each of them clears the flag before acting.
 * setCheckBoxVisible controls whether the remember option is offered.
 */
package uz.yt.eimzo.kernel.gui.controller;

import javax.swing.WindowConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.PasswordDialog;
import uz.yt.eimzo.kernel.gui.controller.dto.PasswordInfo;

public class PasswordDialogController {
    /**
     * One instance is reused across calls, and getPassword resets only its ok flag.
     */
    final PasswordInfo passwordInfo = new PasswordInfo();
    private final static Logger LOG = Logger.getLogger(PasswordDialogController.class.getName());
    private boolean checkBoxVisible;

    public void getPassword(String title, String text) {
        passwordInfo.setOk(false);
        final PasswordDialog dialog = new PasswordDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.setAutoRequestFocus(true);
        // A hidden checkbox is also forced to unselected, so saveTemporary stays false when the
        // option is not offered.
        dialog.cbRemember.setVisible(checkBoxVisible);
        dialog.cbRemember.setSelected(false);
        dialog.lTitle.setText(title);
        dialog.lText.setText(text);
        dialog.cbRemember.setText(I18n.t("remember.6.hours"));
        dialog.btnOk.setText(I18n.t("button.ok"));
        dialog.btnCancel.setText(I18n.t("button.cancel"));
        // This subclass declares its own running field and overrides setRunning, so the flag
        // passed below lands in the field that actionPerformed reads. setRunning must run before
        // any cancel, or set would be called on null.
        final CustomActionListener cancelActionListener = new CustomActionListener() {
            AtomicBoolean running;

            public void actionPerformed(ActionEvent e) {
                running.set(false);
                passwordInfo.setOk(false);
                dialog.setVisible(false);
            }

            public void setRunning(AtomicBoolean running) {
                this.running = running;
            }
        };

        final CloseByTimeout closeByTimeout = new CloseByTimeout(dialog, cancelActionListener);
        final AtomicBoolean running = closeByTimeout.getRunning();
        cancelActionListener.setRunning(running);

        dialog.fPassword.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Pressing Enter in the password field behaves like the OK button.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    running.set(false);
                    okPressed(dialog);
                }
            }
        });
        dialog.btnCancel.addActionListener(cancelActionListener);
        dialog.btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                running.set(false);
                okPressed(dialog);
            }
        });

        dialog.setLocationRelativeTo(null);
        // The thread starts before setVisible(true), which does not return until the dialog is
        // hidden.
        Thread t = new Thread(closeByTimeout);
        t.start();
        dialog.setVisible(true);
        // Clears the flag however the dialog was closed, including by the window's close button.
        running.set(false);
        dialog.dispose();
    }

    /**
     * An empty password is ignored and the dialog stays open. Otherwise the characters, the
     * remember choice and ok=true are stored before the dialog is hidden.
     */
    private void okPressed(PasswordDialog passwordDialog) {
        char[] password = passwordDialog.fPassword.getPassword();
        if (password == null || password.length == 0) return;

        passwordInfo.setOk(true);
        passwordInfo.setPassword(password);
        passwordInfo.setSaveTemporary(passwordDialog.cbRemember.isSelected());
        passwordDialog.setVisible(false);
    }

    public PasswordInfo getPasswordInfo() {
        return passwordInfo;
    }

    public boolean isCheckBoxVisible() {
        return checkBoxVisible;
    }

    /**
     * Read when getPassword builds the dialog, so it must be set before that call.
     */
    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }
}
