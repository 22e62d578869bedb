package uz.yt.eimzo.kernel.gui.controller;

import uz.yt.eimzo.kernel.gui.controller.dto.NotifyType;

/**
 * Implementations show the user a titled message; notifyType selects its kind.
 */
public interface Notifier {
    /**
     *  Send a notification to user with title and message
     *
     *  @param title string
     *  @param message string
     */
    void send(String title, String message, NotifyType notifyType);
}
