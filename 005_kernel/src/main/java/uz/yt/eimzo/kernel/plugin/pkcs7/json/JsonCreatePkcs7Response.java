/*
 * A successful reply with pkcs7_64, the signer's serial number and the signature in hex; the
 * snake_case field names become the JSON keys.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonCreatePkcs7Response extends JsonSuccessfulResponse {
    private final String pkcs7_64;
    private final String signer_serial_number;
    private final String signature_hex;

    public JsonCreatePkcs7Response(String pkcs7_64, String signer_serial_number, String signature_hex) {
        this.pkcs7_64 = pkcs7_64;
        this.signer_serial_number = signer_serial_number;
        this.signature_hex = signature_hex;
    }
}
