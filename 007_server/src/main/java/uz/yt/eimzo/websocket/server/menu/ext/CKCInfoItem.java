/*
 * Menu action that shows token information: on click it finds the first CKCPlugin registered with
 * the application's plugin manager and calls chooseCKC with the token helpers given to the
 * constructor.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.websocket.server.Application;
import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class CKCInfoItem extends ActionItem {

    private static final Logger LOG = Logger.getLogger(CKCInfoItem.class.getName());

    public CKCInfoItem(TokenUIHelper... tokenHelpers) {
        super(I18n.t("information"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the first CKCPlugin is used; with none registered the click does nothing.
                for (Plugin p : Application.PLUGIN_MANAGER.getPlugins()) {
                    if (p instanceof CKCPlugin) {
                        CKCPlugin cp = (CKCPlugin) p;
                        cp.chooseCKC(true, tokenHelpers);
                        break;
                    }
                }
            }
        });
    }
}
