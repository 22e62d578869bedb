/*
 * Lists the applet lifecycle states, each tied to a byte code.
 */
package uz.baik.token.eimzo.interfaces;

public enum State {

    BLANK((byte) 0x00),
    KEY_GENERATED((byte) 0x01),
    PKCS10_SIGNED((byte) 0x02),
    PERSONALIZED((byte) 0x03),
    ;

    private final byte value;

    /**
     * An unknown code falls back to BLANK, so find((byte) 0x07) returns the same constant as 0x00.
     */
    public static State find(byte value) {
        for (State state : State.values()) {
            if (state.value == value) {
                return state;
            }
        }
        return BLANK;
    }

    State(byte value) {
        this.value = value;
    }
}
