/*
 * Mutable snapshot of a token's state, filled by setters: session, key pair and user-data flags,
 * the password size, and the retry counters. isHasPassword is the one value not stored; it is
 * derived from passwordSize.
 */
package uz.baik.token.dto;

public class BAIKTokenState {
    private boolean hasSession;
    private boolean hasKeyPair;
    private boolean hasUserData;
    private int passwordSize;
    private int maxTriesLimit;
    /**
     * The tries count the token reports. TokenErrorsTest sees 9 after one wrong PIN, and 10 again
     * after the right one.
     */
    private int remainingTries;

    public boolean isHasSession() {
        return hasSession;
    }

    public void setHasSession(boolean hasSession) {
        this.hasSession = hasSession;
    }

    public boolean isHasKeyPair() {
        return hasKeyPair;
    }

    public void setHasKeyPair(boolean hasKeyPair) {
        this.hasKeyPair = hasKeyPair;
    }

    public boolean isHasUserData() {
        return hasUserData;
    }

    public void setHasUserData(boolean hasUserData) {
        this.hasUserData = hasUserData;
    }

    /**
     * The token reports no password flag, only its size: 0 when none is set.
     */
    public boolean isHasPassword() {
        return passwordSize > 0;
    }

    public int getPasswordSize() {
        return passwordSize;
    }

    public void setPasswordSize(int passwordSize) {
        this.passwordSize = passwordSize;
    }

    public int getMaxTriesLimit() {
        return maxTriesLimit;
    }

    public void setMaxTriesLimit(int maxTriesLimit) {
        this.maxTriesLimit = maxTriesLimit;
    }

    public int getRemainingTries() {
        return remainingTries;
    }

    public void setRemainingTries(int remainingTries) {
        this.remainingTries = remainingTries;
    }
}
