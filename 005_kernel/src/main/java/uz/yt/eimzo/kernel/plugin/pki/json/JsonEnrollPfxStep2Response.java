/*
 * A successful reply to the second enrollment step, giving a guid, pkcs7_64 and an alias, all
 * fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEnrollPfxStep2Response extends JsonSuccessfulResponse {
    private final String guid;
    private final String pkcs7_64;
    private final String alias;

    public JsonEnrollPfxStep2Response(String guid, String pkcs7_64, String alias) {
        this.guid = guid;
        this.pkcs7_64 = pkcs7_64;
        this.alias = alias;
    }
}
