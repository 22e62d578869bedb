/*
 * Response that carries a PKCS#10 value, as the parent class does, plus the card's ATR and CPLC
 * strings, which are set once here and are read-only afterwards.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.plugin.ckc.json.JsonPkcs10CKCResponse;

public class JsonPkcs10IDCardResponse extends JsonPkcs10CKCResponse {
    private final String atr;
    private final String cplc;

    public JsonPkcs10IDCardResponse(String type, String pkcs10_64, String atr, String cplc) {
        super(type, pkcs10_64);
        this.atr = atr;
        this.cplc = cplc;
    }

    public String getAtr() {
        return atr;
    }

    public String getCplc() {
        return cplc;
    }
}
