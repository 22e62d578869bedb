/*
 * A successful reply carrying a timestamp request in timestampRequest_64, fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampRequestResponse extends JsonSuccessfulResponse {
    private final String timestampRequest_64;

    public JsonTimeStampRequestResponse(String timestampRequest_64) {
        this.timestampRequest_64 = timestampRequest_64;
    }
}
