package uz.baik.token.eimzo.interfaces;

public class CardIDInfo {

    /**
     * The getters hand back these same arrays, not copies, so a caller that changes one changes
     * this object too.
     */
    private final byte[] CPLC;
    private final byte[] HardwareUID;
    private final byte[] ProductID;

    public CardIDInfo(byte[] cplc, byte[] hardwareUID, byte[] productID) {
        CPLC = cplc;
        HardwareUID = hardwareUID;
        ProductID = productID;
    }

    public byte[] getCPLC() {
        return CPLC;
    }

    public byte[] getHardwareUID() {
        return HardwareUID;
    }

    public byte[] getProductID() {
        return ProductID;
    }
}
