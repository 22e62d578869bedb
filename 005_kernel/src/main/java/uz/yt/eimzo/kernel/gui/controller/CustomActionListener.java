/*
 * Abstract ActionListener base whose setRunning stores a shared AtomicBoolean flag; subclasses
 * supply actionPerformed.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CustomActionListener implements ActionListener {

    private AtomicBoolean running;

    public void setRunning(AtomicBoolean running) {
        this.running = running;
    }
}
