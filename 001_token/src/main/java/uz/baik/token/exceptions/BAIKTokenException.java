package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

/**
 * Base of the token exceptions. The device, where known, is passed on with the message.
 */
public class BAIKTokenException extends Exception {
    private final HidDevice device;

    public BAIKTokenException(String message) {
        this(message, null);
    }

    public BAIKTokenException(HidDevice device) {
        this("Ошибка устройства.", device);
    }

    public BAIKTokenException(String message, HidDevice device) {
        super(message);
        this.device = device;
    }
}
