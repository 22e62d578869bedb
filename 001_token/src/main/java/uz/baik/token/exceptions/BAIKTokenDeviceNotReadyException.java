/*
 * Reports that the HID token is not ready and passes the device to the base exception.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenDeviceNotReadyException extends BAIKTokenException {
    public BAIKTokenDeviceNotReadyException(HidDevice device) {
        super("Устройство не готово.",
                device);
    }
}
