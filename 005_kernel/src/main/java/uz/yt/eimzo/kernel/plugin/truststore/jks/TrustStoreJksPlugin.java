/*
 * Registers a plugin under the id "truststore-jks" whose only function, open_truststore, no longer
 * opens anything and always answers with a failure response.
 */
package uz.yt.eimzo.kernel.plugin.truststore.jks;

import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.ws.WSSession;

public class TrustStoreJksPlugin extends AbstractPlugin {

	private static final Logger LOG = Logger.getLogger(TrustStoreJksPlugin.class.getName());

	public TrustStoreJksPlugin() {
		super("truststore-jks", I18n.t("plugin.works.with.jks"));
	}
	
	@Func(name = "open_truststore", desc = "Открывает хранилище доверенных сертификатов 'truststore.jks' в домашней директории пользователя")
	public boolean openTruststore(WSSession wss) {
		// Code -1101 with a fixed message is sent whatever the session state, and the result is
		// whatever sendJson returns.
		return wss.sendJson(new JsonFailResponse(-1101, "Deprecated plugin"));
	}

}
