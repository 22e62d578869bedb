/*
 * A visible, enabled entry named "-", placed between groups in Application's menu.
 */
package uz.yt.eimzo.websocket.server.menu;

public class Separator extends Item {
    public Separator() {
        super("-");
    }
}
