/*
 * A successful reply pairing an id string with its type, both set at construction.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
    private final String id;
    private final String type;

    public JsonIdTypeResponse(String id, String type) {
        this.id = id;
        this.type = type;
    }
}
