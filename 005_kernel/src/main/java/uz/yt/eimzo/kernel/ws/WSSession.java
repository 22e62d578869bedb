package uz.yt.eimzo.kernel.ws;

/**
 * The page's connection; plugins send their replies through it.
 */
public interface WSSession {
    boolean sendText(String text);

    boolean sendJson(Object response);
}
