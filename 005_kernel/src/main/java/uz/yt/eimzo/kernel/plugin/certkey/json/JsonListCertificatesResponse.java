/*
 * A successful reply carrying a list of certificates of any element type, set at construction.
 */
package uz.yt.eimzo.kernel.plugin.certkey.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListCertificatesResponse extends JsonSuccessfulResponse {
    private final List<?> certificates;

    public JsonListCertificatesResponse(List<?> certificates) {
        this.certificates = certificates;
    }
}
