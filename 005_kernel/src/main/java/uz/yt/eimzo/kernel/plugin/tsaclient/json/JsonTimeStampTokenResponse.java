/*
 * A successful reply carrying a timestamp token in timestampToken_64, fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenResponse extends JsonSuccessfulResponse {
    private final String timestampToken_64;

    public JsonTimeStampTokenResponse(String timestampToken_64) {
        this.timestampToken_64 = timestampToken_64;
    }
}
