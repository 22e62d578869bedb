/*
 * Rejects an action that is not allowed. Unlike the sibling exceptions, it carries no HID device.
 */
package uz.baik.token.exceptions;

public class BAIKTokenNotAllowedException extends BAIKTokenException {
    public BAIKTokenNotAllowedException() {
        super("Это действие не разрешено!");
    }
}
