/*
 * Registers the ckc plugin, which reports key container types and connected key containers to a
 * session. supported_ckc lists the id of every CKCType. list_ckc asks each helper from
 * SupportedTokenUIHelpers that allows listing for its device ids and pairs each id with that
 * helper's type. The static listCKC performs this scan and needs no session, while list_ckc wraps
 * it and turns any Throwable that escapes into a JsonRuntimeException reply.
 */
package uz.yt.eimzo.kernel.plugin.ckc;

import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.plugin.ckc.json.JsonListCKCResponse;
import uz.yt.eimzo.kernel.plugin.ckc.json.JsonListSupportedCKCResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

public class CKCPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CKCPlugin.class.getName());

    public CKCPlugin() {
        super("ckc", I18n.t("plugin.works.with.crypto.key.container"));
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
    }

    @Func(name = "supported_ckc", desc = "Получить список типов поддерживаемых Крипто Контейнеров Ключа")
    public boolean listSupportedCKC(WSSession wss) {
        // Ids follow CKCType.values() order, which is enum declaration order; an enum with three
        // constants yields a three-element array.
        ArrayList<String> l = new ArrayList<>();
        for (CKCType t : CKCType.values()) {
            l.add(t.getId());
        }
        // Passing a zero-length array lets toArray allocate a String[] of exactly the list's size.
        return wss.sendJson(new JsonListSupportedCKCResponse(l.toArray(new String[0])));
    }

    @Func(name = "list_ckc", desc = "Получить список Крипто Контейнеров Ключа")
    public boolean listCKCs(WSSession wss) {
        // Catching Throwable means that even Errors from the scan or from building the reply
        // become a JSON error reply instead of propagating out of the handler.
        try {
            return wss.sendJson(new JsonListCKCResponse(listCKC()));
        } catch (Throwable t) {
            // Logged at SEVERE with the plugin name as the message, which keeps the stack trace in
            // the log.
            LOG.log(Level.SEVERE, name, t);
            // The reply names the exception's simple class and appends DebugUtils.atMessage() to
            // its message; a null message becomes the text "null" through string concatenation.
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Builds a flat list with one CKC per device id, ordered first by helper and then by device.
     * An empty list means no allowed helper reported a device, or every allowed helper failed
     * before adding one.
     */
    public static List<CKC> listCKC() {
        List<CKC> list = new LinkedList<>();

        for (TokenUIHelper th : SupportedTokenUIHelpers.list()) {
            if (th.isAllowedToList()) {
                // The try is per helper: a helper that throws is logged at WARNING and skipped, so
                // devices from the remaining helpers are still returned. Any ids it added before
                // failing stay in the list.
                try {
                    for (String id : th.listDevices()) {
                        list.add(new CKC(th.getType(), id));
                    }
                } catch (Throwable t) {
                    LOG.log(Level.WARNING, t.getMessage(), t);
                }
            }
        }

        return list;
    }

}
