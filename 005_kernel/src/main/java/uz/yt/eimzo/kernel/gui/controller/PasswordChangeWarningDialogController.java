/*
 * Asks the user to agree to a password-change warning in a modal dialog and returns true only if
 * the agree button was pressed. agree passes the dialog-building Callable to
 * Application.activateApp. Both button listeners write the class-wide agreed field, which the
 * Callable reads after setVisible(true) returns.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;

public class PasswordChangeWarningDialogController {
    /**
     * Static, so every call of agree shares it; each call resets it before showing its dialog.
     */
    static Boolean agreed = false;

    public static boolean agree() {
        return Application.activateApp(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reset here so that a window closed without either button yields false rather
                // than an earlier call's answer.
                agreed = false;
                final PasswordChangeWarningDialog dialog = new PasswordChangeWarningDialog(null, true);
                dialog.setTitle(I18n.t("warning"));
                dialog.lWarning.setText(I18n.t("password.change.warning"));
                dialog.bOk.setText(I18n.t("button.agree"));
                dialog.bCancel.setText(I18n.t("button.cancel"));

                dialog.bOk.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        agreed = true;
                        dialog.setVisible(false);
                    }
                });
                dialog.bCancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        agreed = false;
                        dialog.setVisible(false);
                    }
                });
                dialog.setAlwaysOnTop(true);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);
                dialog.dispose();
                return agreed;
            }
        });
    }

}
