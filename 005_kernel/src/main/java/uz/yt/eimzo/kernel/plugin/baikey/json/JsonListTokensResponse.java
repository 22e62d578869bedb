/*
 * Reply that carries a list of token strings; the list is stored as passed, and JsonResponse
 * receives true and 1.
 */
package uz.yt.eimzo.kernel.plugin.baikey.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public class JsonListTokensResponse extends JsonResponse {

    private List<String> tokens;

    public JsonListTokensResponse(List<String> tokens) {
        super(true, 1);
        this.tokens = tokens;
    }
}
