/*
 * Pairs a report ID with at most 64 data bytes. The constructor rejects a longer array with a
 * BAIKTokenException and otherwise stores the given array as it is.
 */
package uz.baik.token.hid;

import uz.baik.token.exceptions.BAIKTokenException;

public class HidReport {
    private byte reportId;
    private byte[] data;

    public HidReport(byte reportId, byte[] data) throws BAIKTokenException {
        this.reportId = reportId;

        if (data.length > 64) {
            throw new BAIKTokenException("Данные не должны быть больше 64 байт!");
        }

        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public byte getReportId() {
        return reportId;
    }
}
