package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

/**
 * Raised when the device sends no confirmation or response. The device is passed on with the
 * message.
 */
public class BAIKTokenNoConfirmationException extends BAIKTokenException {
    public BAIKTokenNoConfirmationException(HidDevice device) {
        super("Устройство не ответило.", device);
    }
}
