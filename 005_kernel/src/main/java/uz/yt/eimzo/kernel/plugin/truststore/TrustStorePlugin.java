/*
 * Plugin named "truststore" whose single function, list_truststore, ignores its tsid argument and
 * always replies with a fail response, code -1101 and the text "Deprecated plugin".
 */
package uz.yt.eimzo.kernel.plugin.truststore;

import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.ws.WSSession;

public class TrustStorePlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(TrustStorePlugin.class.getName());

    public TrustStorePlugin() {
        super("truststore", I18n.t("plugin.works.with.truststore"));
    }

    /**
     * The return value is whatever sendJson reports for that reply.
     */
    @Func(name = "list_truststore", desc = "Получить список доверенных сертификатов (ЗАГЛУШКА)")
    public boolean listTruststore(WSSession wss,
                                  @Arg(name = "tsid") String tsid) {
        return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
    }
}
