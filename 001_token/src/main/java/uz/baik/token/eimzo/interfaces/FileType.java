/*
 * Enumerates the token's file slots by one-byte identifiers, grouped as certificate,
 * trusted-certificate, user-data and user-secret ranges. The find method maps a raw byte back to
 * its constant.
 */
package uz.baik.token.eimzo.interfaces;

public enum FileType {

    /* Certificate */
    X500_NAME((byte) 0x20),
    SERIAL_NUMBER((byte) 0x21),
    VALIDITY((byte) 0x22),
    USER_CERTIFICATE((byte) 0x23),
    CA_CERTIFICATE((byte) 0x24),
    ROOT_CERTIFICATE((byte) 0x25),

    /* Trusted */
    TRUSTED_CERTIFICATE_1((byte) 0x16),
    TRUSTED_CERTIFICATE_2((byte) 0x17),
    TRUSTED_CERTIFICATE_3((byte) 0x18),

    /* User data */
    USER_DATA_1((byte) 0x39),
    USER_DATA_2((byte) 0x3A),
    USER_DATA_3((byte) 0x3B),
    USER_DATA_4((byte) 0x3C),

    USER_SECRET_1((byte) 0x1D),
    USER_SECRET_2((byte) 0x1E),
    USER_SECRET_3((byte) 0x1F),
    ;

    private final byte value;

    public byte value() {
        return value;
    }

    FileType(byte value) {
        this.value = value;
    }

    /**
     * Scans every constant in declaration order. A byte that matches none returns SERIAL_NUMBER
     * rather than null or an exception, so find((byte) 0x30) yields SERIAL_NUMBER, the same result
     * as 0x21.
     */
    public static FileType find(byte value) {
        for (FileType fileType : FileType.values()) {
            if (fileType.value == value) {
                return fileType;
            }
        }
        return SERIAL_NUMBER;
    }

}
