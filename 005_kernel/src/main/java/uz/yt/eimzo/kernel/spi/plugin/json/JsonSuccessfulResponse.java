/*
 * A reply with success true and status 1, plus a message that stays null unless given.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonSuccessfulResponse extends JsonResponse {
    private String message;

    public JsonSuccessfulResponse() {
        super(true, 1);
    }

    public JsonSuccessfulResponse(String message) {
        this();
        this.message = message;
    }
}
