/*
 * Cancel handler for the device-choice dialog: it clears the shared countdown flag and hides the
 * dialog, recording no result. setRunning must be called before the first action, since running
 * starts null.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

public class Cancel2ActionListener extends CustomActionListener {
    AtomicBoolean running;
    private final JDialog dialog;

    public Cancel2ActionListener(JDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.running.set(false);
        dialog.setVisible(false);
    }

    @Override
    public void setRunning(AtomicBoolean running) {
        this.running = running;
    }
}
