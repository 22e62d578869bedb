/*
 * Raised when the HID token is busy with another operation. The message asks the user to wait and
 * try again.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenBusyException extends BAIKTokenException {
    public BAIKTokenBusyException(HidDevice device) {
        super("Выполняется другая операция. Пожалуйста, подождите и повторите попытку.", device);
    }
}
