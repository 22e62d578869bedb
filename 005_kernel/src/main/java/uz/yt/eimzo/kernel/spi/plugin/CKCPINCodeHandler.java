/*
 * Callback checking a PIN code entry; false makes askCKCPINCode prompt again.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;

public interface CKCPINCodeHandler {
    boolean handle(CKCPINCodeInfo pincodeInfo);
}
