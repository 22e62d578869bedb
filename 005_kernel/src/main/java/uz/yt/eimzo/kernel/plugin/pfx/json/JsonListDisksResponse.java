/*
 * A successful reply with a set of disk names, so each name appears once.
 */
package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.Set;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListDisksResponse extends JsonSuccessfulResponse {
    private final Set<String> disks;

    public JsonListDisksResponse(Set<String> disks) {
        this.disks = disks;
    }
}
