/*
 * Raised when the token is locked because the limit on wrong password entries was reached. It
 * carries the device.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenLockedException extends BAIKTokenException {
    public BAIKTokenLockedException(HidDevice device) {
        super("Токен заблокирован. Достигнут лимит ввода неправильного пароля!", device);
    }
}
