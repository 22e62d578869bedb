package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

/**
 * Raised when the device answers that the token is not initialized.
 */
public class BAIKTokenNotInitializedException extends BAIKTokenException {
    public BAIKTokenNotInitializedException(HidDevice device) {
        super("Токен не инициализирован.", device);
    }
}
