/*
 * A successful reply with the encrypted data in encrypted_64 and the sender and receiver serial
 * numbers, all fixed at construction; field names are the JSON keys.
 */
package uz.yt.eimzo.kernel.plugin.cipher.dto;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEncryptedDocument extends JsonSuccessfulResponse {
    private final String encrypted_64;
    private final String senderSerialNumber;
    private final String receiverSerialNumber;

    public JsonEncryptedDocument(String encrypted_64, String senderSerialNumber, String receiverSerialNumber) {
        this.encrypted_64 = encrypted_64;
        this.senderSerialNumber = senderSerialNumber;
        this.receiverSerialNumber = receiverSerialNumber;
    }
}
