package uz.yt.eimzo.kernel.plugin.ckc.dto;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;

/**
 * A key container found: its type and its id (reader name or token serial).
 */
public class CKC {
    private final CKCType type;
    private final String deviceID;

    public CKC(CKCType type, String deviceID) {
        this.type = type;
        this.deviceID = deviceID;
    }

    public CKCType getType() {
        return type;
    }

    public String getDeviceID() {
        return deviceID;
    }
}
