/*
 * Callback that judges a PIN code entry; true means accepted.
 */
package uz.yt.eimzo.kernel.spi.plugin;

import uz.yt.eimzo.kernel.gui.controller.dto.PINCodeInfo;

public interface PINCodeHandler {
    boolean handle(PINCodeInfo pincodeInfo);
}
