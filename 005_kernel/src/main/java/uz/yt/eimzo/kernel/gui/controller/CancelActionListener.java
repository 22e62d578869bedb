/*
 * Cancel handler for the PIN dialog, also run by the timeout: it clears the shared countdown flag,
 * marks the shared result as not OK and hides the dialog. setRunning must be called before the
 * first action, since running starts null.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import uz.yt.eimzo.kernel.gui.controller.dto.OkInfo;

public class CancelActionListener extends CustomActionListener {

    AtomicBoolean running;

    private final JDialog dialog;
    private final OkInfo pinCodeInfo;

    public CancelActionListener(JDialog dialog, OkInfo pinCodeInfo) {
        this.dialog = dialog;
        this.pinCodeInfo = pinCodeInfo;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.running.set(false);
        this.pinCodeInfo.setOk(false);
        dialog.setVisible(false);
    }

    @Override
    public void setRunning(AtomicBoolean running) {
        this.running = running;
    }
}
