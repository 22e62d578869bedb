/*
 * A successful reply giving a certificate chain as an array of strings.
 */
package uz.yt.eimzo.kernel.plugin.x509.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCertificateChainResponse extends JsonSuccessfulResponse {
    private final String[] certificates;

    public JsonCertificateChainResponse(String[] certificates) {
        this.certificates = certificates;
    }
}
