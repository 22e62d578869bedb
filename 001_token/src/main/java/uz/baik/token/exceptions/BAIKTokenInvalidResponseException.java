/*
 * Raised when a device reply carries an unexpected report ID. The message includes both IDs and
 * the reply data.
 */
package uz.baik.token.exceptions;

import org.hid4java.HidDevice;

public class BAIKTokenInvalidResponseException extends BAIKTokenException {
    public BAIKTokenInvalidResponseException(byte expectedReportId, byte factReportId, String data, HidDevice device) {
        // Bytes are joined as signed decimals, so a report ID of 0x81 prints as -127.
        super("Результат не соответствует ожидаемому. (" + expectedReportId + "): Report #" + factReportId + " Data: " + data,
                device);
    }
}
