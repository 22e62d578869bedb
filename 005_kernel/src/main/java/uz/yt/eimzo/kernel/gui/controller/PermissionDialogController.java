/*
 * Asks through a modal dialog with Allow and Deny buttons whether a domain may proceed, and keeps
 * the answer for isAllowed. getPermission first calls Application.activateApp, then waits in
 * setVisible(true) until a button hides the dialog or the dialog is closed.
 */
package uz.yt.eimzo.kernel.gui.controller;

import javax.swing.WindowConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PermissionDialog;

public class PermissionDialogController {
    /**
     * Has three states: true for Allow, false for Deny, and null when the window was closed
     * without either button. It is reset to null at each getPermission call.
     */
    private Boolean allowed;

    public void getPermission(String domainName) {
        Application.activateApp();
        allowed = null;
        final PermissionDialog dialog = new PermissionDialog(null, true);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.lDomain.setText(domainName);
        dialog.lDomainLabel.setText(I18n.t("domain"));
        dialog.lAsksPermission.setText(I18n.t("domain.asks.permission"));
        dialog.btnAllow.setText(I18n.t("button.allow"));
        dialog.btnDeny.setText(I18n.t("button.deny"));
        dialog.setTitle(I18n.t("attention"));
        dialog.btnAllow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                allowed = true;
                dialog.setVisible(false);
            }
        });

        dialog.btnDeny.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                allowed = false;
                dialog.setVisible(false);
            }
        });

        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.dispose();
    }

    public Boolean isAllowed() {
        return allowed;
    }
}
