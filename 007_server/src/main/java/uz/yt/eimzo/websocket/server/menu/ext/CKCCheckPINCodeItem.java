/*
 * Menu action that lets the user check a token PIN code. On click it takes the first CKCPlugin
 * from the application's plugin manager and asks it for a PIN code, passing along the token
 * helpers given to the constructor. The handler looks up the helper that matches the reported
 * token type and hands it the PIN code information.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Logger;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.spi.plugin.CKCPINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.websocket.server.Application;
import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class CKCCheckPINCodeItem extends ActionItem {

    private static final Logger LOG = Logger.getLogger(CKCCheckPINCodeItem.class.getName());

    public CKCCheckPINCodeItem(TokenUIHelper... tokenHelpers) {
        super(I18n.t("check.pin.code"), new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The loop stops after the first CKCPlugin; when none is registered the click does
                // nothing.
                for (Plugin p : Application.PLUGIN_MANAGER.getPlugins()) {
                    if (p instanceof CKCPlugin) {
                        CKCPlugin cp = (CKCPlugin) p;
                        cp.askCKCPINCode(new CKCPINCodeHandler() {
                            @Override
                            public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                                TokenUIHelper th = SupportedTokenUIHelpers.get(pinCodeInfo.getType());
                                th.checkPINCode(pinCodeInfo);
                                // The handler reports true once the PIN code information has been
                                // passed to the matching helper.
                                return true;
                            }
                        }, true, tokenHelpers);
                        break;
                    }
                }
            }
        });
    }
}
