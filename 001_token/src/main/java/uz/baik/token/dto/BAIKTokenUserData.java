package uz.baik.token.dto;

/**
 * Token sectors that hold user data. Sectors 5 to 7 need a session.
 */
public enum BAIKTokenUserData {
    UserCertificate((byte) 0),
    CACertificate((byte) 1),
    RootCertificate((byte) 2),
    ExtraPrivateKey((byte) 5);

    private final byte value;

    BAIKTokenUserData(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }

    /**
     * Returns null for a sector that holds no user data.
     */
    public static BAIKTokenUserData find(byte sectorNumber) {
        for (BAIKTokenUserData d : values()) {
            if (d.value == sectorNumber) {
                return d;
            }
        }
        return null;
    }
}
