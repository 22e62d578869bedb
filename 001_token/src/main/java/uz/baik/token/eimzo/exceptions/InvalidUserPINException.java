/*
 * Signals that the token rejected a user PIN, carrying the count of remaining tries that the
 * constructor receives and the getter returns unchanged.
 */
package uz.baik.token.eimzo.exceptions;

import uz.baik.token.exceptions.BAIKTokenException;

public class InvalidUserPINException extends BAIKTokenException {

    private final int triesRemaining;

    public InvalidUserPINException(int triesRemaining) {
        super("PIN-код пользователя не подтвержден.");
        this.triesRemaining = triesRemaining;
    }

    public int getTriesRemaining() {
        return triesRemaining;
    }

}
