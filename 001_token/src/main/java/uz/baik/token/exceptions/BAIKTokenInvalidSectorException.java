/*
 * Flags an invalid sector on the HID token and passes the device to the base exception.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenInvalidSectorException extends BAIKTokenException {
    public BAIKTokenInvalidSectorException(HidDevice device) {
        super("Неверный сектор!", device);
    }
}
