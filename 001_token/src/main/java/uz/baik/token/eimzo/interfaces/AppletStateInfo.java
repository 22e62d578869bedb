/*
 * An immutable snapshot of the applet's reported status, holding a version number, a lifecycle
 * State, PIN details and memory sizes, all fixed at construction.
 */
package uz.baik.token.eimzo.interfaces;

public class AppletStateInfo {

    private final short version;
    private final State state;
    /**
     * The UserPINInfo object held here has its own setter, so its validated flag can still change
     * after this snapshot is built.
     */
    private final UserPINInfo userPIN;
    private final MemoryInfo memory;

    public AppletStateInfo(short version, State state, UserPINInfo userPIN, MemoryInfo memory) {
        this.version = version;
        this.state = state;
        this.userPIN = userPIN;
        this.memory = memory;
    }

    public short getVersion() {
        return version;
    }

    public State getState() {
        return state;
    }

    public UserPINInfo getUserPIN() {
        return userPIN;
    }

    public MemoryInfo getMemory() {
        return memory;
    }
}
