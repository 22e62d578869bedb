/*
 * A successful reply wrapping a CertificateView under the certificateInfo key, set at
 * construction.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateInfoResponse extends JsonSuccessfulResponse {
    private final CertificateView certificateInfo;

    public JsonCertificateInfoResponse(CertificateView certificateInfo) {
        this.certificateInfo = certificateInfo;
    }
}
