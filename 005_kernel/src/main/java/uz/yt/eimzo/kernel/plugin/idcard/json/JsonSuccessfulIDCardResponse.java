/*
 * A successful reply giving a card's atr and cplc strings, both fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSuccessfulIDCardResponse extends JsonSuccessfulResponse {
    private final String atr;
    private final String cplc;

    public JsonSuccessfulIDCardResponse(String atr, String cplc) {
        this.atr = atr;
        this.cplc = cplc;
    }
}
