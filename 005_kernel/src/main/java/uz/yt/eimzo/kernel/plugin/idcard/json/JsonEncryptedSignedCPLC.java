/*
 * A successful reply carrying one encryptedSignedCPLC string, fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEncryptedSignedCPLC extends JsonSuccessfulResponse {
    private final String encryptedSignedCPLC;

    public JsonEncryptedSignedCPLC(String encryptedSignedCPLC) {
        this.encryptedSignedCPLC = encryptedSignedCPLC;
    }
}
