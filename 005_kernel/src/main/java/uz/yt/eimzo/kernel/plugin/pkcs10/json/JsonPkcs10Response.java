/*
 * A successful reply carrying one pkcs10_64 string, set at construction.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10Response extends JsonSuccessfulResponse {
    private final String pkcs10_64;

    public JsonPkcs10Response(String pkcs10_64) {
        this.pkcs10_64 = pkcs10_64;
    }
}
