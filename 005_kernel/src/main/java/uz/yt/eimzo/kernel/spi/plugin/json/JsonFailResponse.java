/*
 * A failed reply: success false, the given status and a reason.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonFailResponse extends JsonResponse {
    private final String reason;

    public JsonFailResponse(int status, String reason) {
        super(false, status);
        this.reason = reason;
    }
}
