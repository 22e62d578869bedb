/*
 * A successful reply wrapping a TimeStampInfoView under the info key, fixed at construction.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.cams.us.common.pki.view.TimeStampInfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenInfoResponse extends JsonSuccessfulResponse {
    private final TimeStampInfoView info;

    public JsonTimeStampTokenInfoResponse(TimeStampInfoView info) {
        this.info = info;
    }
}
