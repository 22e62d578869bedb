/*
 * Extends the CKC PKCS#10 reply, which holds a type and the pkcs10_64 request, with the serial
 * number of a token. All three values are passed to the constructor and the field here is final.
 */
package uz.yt.eimzo.kernel.plugin.baikey.json;

import uz.yt.eimzo.kernel.plugin.ckc.json.JsonPkcs10CKCResponse;

public class JsonPkcs10TokenResponse extends JsonPkcs10CKCResponse {

    private final String tokenSerialNumber;

    public JsonPkcs10TokenResponse(String type, String pkcs10_64, String tokenSerialNumber) {
        super(type, pkcs10_64);
        this.tokenSerialNumber = tokenSerialNumber;
    }

    public String getTokenSerialNumber() {
        return tokenSerialNumber;
    }
}
