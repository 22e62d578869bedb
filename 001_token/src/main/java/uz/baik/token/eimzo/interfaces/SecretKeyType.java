/*
 * Selects the ECDH secret-derivation variant by a one-byte code, 0x00 for SHA-256 and 0x01 for
 * SHA-1.
 */
package uz.baik.token.eimzo.interfaces;

public enum SecretKeyType {

    ECDH_X_SHA256((byte) 0x00),
    ECDH_X_SHA1((byte) 0x01),
    ;

    private final byte value;

    public byte value() {
        return value;
    }

    SecretKeyType(byte value) {
        this.value = value;
    }
}
