/*
 * A successful reply, status 1, giving major and minor version strings.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonVersionResponse extends JsonResponse {
    private final String major;
    private final String minor;

    public JsonVersionResponse(String major, String minor) {
        super(true, 1);
        this.major = major;
        this.minor = minor;
    }
}
