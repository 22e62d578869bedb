/*
 * Adds a type string to the PKCS#10 reply, whose own constructor receives pkcs10_64. The token
 * reply in the baikey package extends this class.
 */
package uz.yt.eimzo.kernel.plugin.ckc.json;

import uz.yt.eimzo.kernel.plugin.pkcs10.json.JsonPkcs10Response;

public class JsonPkcs10CKCResponse extends JsonPkcs10Response {

    private final String type;

    public JsonPkcs10CKCResponse(String type, String pkcs10_64) {
        super(pkcs10_64);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
