/*
 * Reply that holds the supported container type ids as a String array, stored exactly as passed.
 */
package uz.yt.eimzo.kernel.plugin.ckc.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListSupportedCKCResponse extends JsonResponse {

    private String[] list;

    public JsonListSupportedCKCResponse(String[] list) {
        super(true, 1);
        this.list = list;
    }
}
