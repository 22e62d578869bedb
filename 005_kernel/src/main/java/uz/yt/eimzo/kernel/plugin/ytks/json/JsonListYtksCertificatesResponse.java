/*
 * A successful reply listing KeyInfo entries under the certificates key, set at construction.
 */
package uz.yt.eimzo.kernel.plugin.ytks.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListYtksCertificatesResponse extends JsonSuccessfulResponse {
    private final List<KeyInfo> certificates;

    public JsonListYtksCertificatesResponse(List<KeyInfo> certificates) {
        this.certificates = certificates;
    }
}
