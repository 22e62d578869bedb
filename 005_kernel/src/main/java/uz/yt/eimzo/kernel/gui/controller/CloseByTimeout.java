/*
 * A countdown run on its own thread. Once a second it shows the seconds left in the dialog title,
 * and if the flag is still set when time is up, it fires the given cancel listener with a null
 * event.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;

import uz.yt.eimzo.i18n.I18n;

public class CloseByTimeout implements Runnable {

    /**
     * Milliseconds; public and mutable, and read each time run starts.
     */
    public static int TIMEOUT = 60 * 1000;
    private final AtomicBoolean running;

    final JDialog pincodeDialog;

    private final ActionListener actionListener;

    public CloseByTimeout(JDialog pinCodeDialog, ActionListener actionListener) {
        // Starts false and only run sets it true; anyone holding getRunning can stop the loop by
        // clearing it.
        running = new AtomicBoolean(false);
        this.pincodeDialog = pinCodeDialog;
        this.actionListener = actionListener;
    }

    @Override
    public void run() {
        running.set(true);

        // With the default 60000 ms the title counts from 60 down to 0, and the listener fires
        // after the sleep that follows 0, about 61 seconds after start.
        int time = TIMEOUT / 1000;

        while (running.get()) {
            pincodeDialog.setTitle(String.format(I18n.t("cancel.after.d.seconds"), time));
            try {
                // An interrupt only ends the current sleep early; the loop carries on.
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
            // The flag is read again, as the dialog may have been answered during the sleep.
            if (time <= 0 && running.get()) {
                actionListener.actionPerformed(null);
                running.set(false);
                return;
            }
            time--;
        }
    }

    private void stop() {
        running.set(false);
    }

    public AtomicBoolean getRunning() {
        return running;
    }
}
