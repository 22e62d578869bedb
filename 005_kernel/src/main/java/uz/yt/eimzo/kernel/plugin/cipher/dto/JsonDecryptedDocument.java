/*
 * A successful reply with the decrypted data in data_64 and the sender's certificate view; field
 * names are the JSON keys.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonDecryptedDocument extends JsonSuccessfulResponse {
    private final String data_64;
    private final CertificateView sender;

    public JsonDecryptedDocument(String data_64, CertificateView sender) {
        this.data_64 = data_64;
        this.sender = sender;
    }
}
