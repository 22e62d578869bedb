/*
 * A named menu entry carrying the ActionListener to run when it is chosen, as Application does for
 * its exit entry.
 */
package uz.yt.eimzo.websocket.server.menu;

import java.awt.event.ActionListener;

public class ActionItem extends Item {
    private final ActionListener actionListener;

    public ActionItem(String name, ActionListener actionListener) {
        super(name);
        this.actionListener = actionListener;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
