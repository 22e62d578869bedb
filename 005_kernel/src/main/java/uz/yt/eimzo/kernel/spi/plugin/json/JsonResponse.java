package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * Base of every reply; the field names are the wire format.
 */
public class JsonResponse {
    private final boolean success;
    private final int status;

    public JsonResponse(boolean success, int status) {
        this.success = success;
        this.status = status;
    }
}
