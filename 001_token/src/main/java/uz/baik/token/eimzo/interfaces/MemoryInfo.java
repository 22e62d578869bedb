/*
 * An immutable holder of three int memory sizes, persistent, transient-reset and
 * transient-deselect, set once in the constructor and returned as given.
 */
package uz.baik.token.eimzo.interfaces;

public class MemoryInfo {

    private final int persistentSize;
    private final int transientResetSize;
    private final int transientDeselectSize;

    /**
     * No range check is done here, so zero or negative sizes pass through unchanged to callers.
     */
    public MemoryInfo(int persistentSize, int transientResetSize, int transientDeselectSize) {
        this.persistentSize = persistentSize;
        this.transientResetSize = transientResetSize;
        this.transientDeselectSize = transientDeselectSize;
    }

    public int getPersistentSize() {
        return persistentSize;
    }

    public int getTransientResetSize() {
        return transientResetSize;
    }

    public int getTransientDeselectSize() {
        return transientDeselectSize;
    }
}
