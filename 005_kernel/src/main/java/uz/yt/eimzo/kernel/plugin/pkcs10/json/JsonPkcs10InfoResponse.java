/*
 * A successful reply with a Pkcs10InfoView under info and the pkcs10_64 string, both fixed at
 * construction.
 */
package uz.yt.eimzo.kernel.plugin.pkcs10.json;

import uz.yt.cams.us.common.pki.view.Pkcs10InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonPkcs10InfoResponse extends JsonSuccessfulResponse {
    private final Pkcs10InfoView info;
    private final String pkcs10_64;

    public JsonPkcs10InfoResponse(Pkcs10InfoView info, String pkcs10_64) {
        this.info = info;
        this.pkcs10_64 = pkcs10_64;
    }
}
