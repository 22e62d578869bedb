/*
 * Signals that no session has been created with the HID token and passes the device along.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenNoSessionException extends BAIKTokenException {
    public BAIKTokenNoSessionException(HidDevice device) {
        super("Сессия не создана!",
                device);
    }
}
