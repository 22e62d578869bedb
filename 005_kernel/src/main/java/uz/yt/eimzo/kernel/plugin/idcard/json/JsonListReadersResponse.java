/*
 * A successful reply listing reader names in its readers field, set at construction.
 */
package uz.yt.eimzo.kernel.plugin.idcard.json;

import java.util.List;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonListReadersResponse extends JsonSuccessfulResponse {
    private final List<String> readers;

    public JsonListReadersResponse(List<String> readers) {
        this.readers = readers;
    }
}
