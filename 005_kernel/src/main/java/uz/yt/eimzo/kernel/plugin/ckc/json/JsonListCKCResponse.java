/*
 * Reply that carries the CKC list produced by CKCPlugin.listCKC. The list is stored as passed, and
 * JsonResponse receives true and 1.
 */
package uz.yt.eimzo.kernel.plugin.ckc.json;

import java.util.List;

import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListCKCResponse extends JsonResponse {

    private List<CKC> devices;

    public JsonListCKCResponse(List<CKC> devices) {
        super(true, 1);
        this.devices = devices;
    }
}
