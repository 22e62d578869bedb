/*
 * Holds the chip identification byte arrays, the CPLC, the hardware UID and the product ID. The
 * getters return the stored arrays themselves, not copies, so changes made through one reference
 * show in every other.
 */
package uz.baik.token.eimzo.interfaces;

public class CardIDInfo {

    private final byte[] cplc;
    private final byte[] hardwareUID;
    private final byte[] productID;

    public CardIDInfo(byte[] cplc, byte[] hardwareUID, byte[] productID) {
        this.cplc = cplc;
        this.hardwareUID = hardwareUID;
        this.productID = productID;
    }

    public byte[] getCPLC() {
        return cplc;
    }

    public byte[] getHardwareUID() {
        return hardwareUID;
    }

    public byte[] getProductID() {
        return productID;
    }
}
