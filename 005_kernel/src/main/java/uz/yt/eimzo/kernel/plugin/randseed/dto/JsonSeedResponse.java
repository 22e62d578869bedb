/*
 * A successful reply carrying one seed string, set at construction.
 */
package uz.yt.eimzo.kernel.plugin.randseed.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSeedResponse extends JsonSuccessfulResponse {
    private final String seed;

    public JsonSeedResponse(String seed) {
        this.seed = seed;
    }
}
