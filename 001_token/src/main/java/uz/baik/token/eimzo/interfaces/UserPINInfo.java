/*
 * Reports the user PIN's length, its validation status and its try counters. Only the validated
 * flag can change, through setValidated. The size and both counters stay fixed once the object is
 * built.
 */
package uz.baik.token.eimzo.interfaces;

public class UserPINInfo {

    private final int size;
    /**
     * This field is not final, unlike the other three, so a holder can record a validation change
     * without building a new object.
     */
    private boolean validated;
    private final int triesRemaining;
    private final int maxTryLimit;

    public UserPINInfo(int size, boolean validated, int triesRemaining, int maxTryLimit) {
        this.size = size;
        this.validated = validated;
        this.triesRemaining = triesRemaining;
        this.maxTryLimit = maxTryLimit;
    }

    public int getSize() {
        return size;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }

    public int getMaxTryLimit() {
        return maxTryLimit;
    }
}
