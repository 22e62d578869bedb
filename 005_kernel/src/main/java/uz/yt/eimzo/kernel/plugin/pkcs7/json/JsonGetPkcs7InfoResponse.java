/*
 * A successful reply wrapping a Pkcs7InfoView under the pkcs7Info key.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonGetPkcs7InfoResponse extends JsonSuccessfulResponse {
    private final Pkcs7InfoView pkcs7Info;

    public JsonGetPkcs7InfoResponse(Pkcs7InfoView pkcs7Info) {
        this.pkcs7Info = pkcs7Info;
    }
}
