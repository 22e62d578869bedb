/*
 * Callback checking a password; false makes askKeyPassword prompt again.
 */
package uz.yt.eimzo.kernel.spi.plugin;

public interface PasswordHandler {
    boolean handle(String password);
}
