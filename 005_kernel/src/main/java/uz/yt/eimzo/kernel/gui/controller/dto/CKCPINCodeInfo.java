package uz.yt.eimzo.kernel.gui.controller.dto;

/**
 * A PIN code for a chosen device, with its type and whether to remember it.
 */
public class CKCPINCodeInfo extends PINCodeInfo {
    private CKCType type;
    private boolean remember;

    public CKCType getType() {
        return type;
    }

    public void setType(CKCType type) {
        this.type = type;
    }

    public boolean isRemember() {
        return remember;
    }

    public void setRemember(boolean remember) {
        this.remember = remember;
    }
}
