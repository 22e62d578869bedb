/*
 * Response wrapping a set of found keys, passing true and 1 to the base response.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.Set;

import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListPfxCertificatesResponse extends JsonResponse {
    /**
     * Set membership uses KeyInfo equality, so entries sharing a full path and alias appear once.
     */
    private final Set<KeyInfo> certificates;

    public JsonListPfxCertificatesResponse(Set<KeyInfo> certificates) {
        super(true, 1);
        this.certificates = certificates;
    }

    public Set<KeyInfo> getCertificates() {
        return certificates;
    }
}
