/*
 * Success reply that adds one token serial number to the base successful response. The value is
 * set once in the constructor and can only be read back afterwards.
 */
package uz.yt.eimzo.kernel.plugin.baikey.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonSuccessfulTokenResponse extends JsonSuccessfulResponse {
    private final String tokenSerialNumber;

    public JsonSuccessfulTokenResponse(String tokenSerialNumber) {
        this.tokenSerialNumber = tokenSerialNumber;
    }

    public String getTokenSerialNumber() {
        return tokenSerialNumber;
    }
}
