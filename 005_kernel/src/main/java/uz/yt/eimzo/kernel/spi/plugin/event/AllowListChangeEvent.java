package uz.yt.eimzo.kernel.spi.plugin.event;

/**
 * Implementations are told when the allow list changes.
 */
public interface AllowListChangeEvent {
    /**
     * Called when the allow list changes
     */
    void notifyChange();
}
