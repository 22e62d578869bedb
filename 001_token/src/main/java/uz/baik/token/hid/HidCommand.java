/*
 * Holds a command code together with its payload, which is split into chunks of at most 60 bytes.
 * It turns those chunks into 65-byte reports, each with a five-byte header. setData clears any old
 * chunks, stores the new ones and records the payload length. makeReports and toHidReports build
 * new arrays from the stored chunks on every call, getData joins the chunks back into one array,
 * and close drops them.
 */
package uz.baik.token.hid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uz.baik.token.exceptions.BAIKTokenException;

public class HidCommand implements AutoCloseable {
    /**
     * This is the number of payload bytes in each report. With the five header bytes added, every
     * report built here is 65 bytes long.
     */
    public static final int REPORT_DATA_SIZE = 60;

    private byte code;
    /**
     * The payload chunks, in order. Every chunk except the last holds exactly 60 bytes.
     */
    private List<byte[]> reports = new ArrayList<>();
    private int dataLength;

    public HidCommand(byte code, byte[] data) {
        this.code = code;
        setData(data);
    }

    public byte getCode() {
        return code;
    }

    public void setCode(byte code) {
        this.code = code;
    }

    public List<byte[]> getReports() {
        return reports;
    }

    /**
     * Replaces the chunk list without touching dataLength.
     */
    public void setReports(List<byte[]> reports) {
        this.reports = reports;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public void clear() {
        reports.clear();
    }

    public void setData(byte[] dataBytes) {
        clear();

        // For example, a 130-byte payload becomes chunks of 60, 60 and 10 bytes, and dataLength is
        // set to 130.
        reports.addAll(split(dataBytes, HidCommand.REPORT_DATA_SIZE));
        dataLength = dataBytes.length;
    }

    public byte[] getData() {
        List<Byte> fullTextBytes = new ArrayList<>();
        for (byte[] page : reports) {
            for (byte b : page) {
                fullTextBytes.add(b);
            }
        }

        byte[] dataArray = new byte[fullTextBytes.size()];
        for (int i = 0; i < fullTextBytes.size(); i++) {
            dataArray[i] = fullTextBytes.get(i);
        }

        return dataArray;
    }

    public List<byte[]> makeReports() {
        List<byte[]> reportsList = new ArrayList<>();

        // Header: code, report count, data length (low, high), 1-based report index
        if (reports.isEmpty()) {
            // An empty payload still yields one report with count 1, index 1 and length bytes of
            // 0, so a command without data produces a report.
            byte[] reportBytes = new byte[HidCommand.REPORT_DATA_SIZE + 5];
            reportBytes[0] = code;
            reportBytes[1] = 1;
            reportBytes[4] = 1;
            reportsList.add(reportBytes);
        } else {
            for (int i = 0; i < reports.size(); i++) {
                byte[] report = reports.get(i);
                byte[] reportBytes = new byte[HidCommand.REPORT_DATA_SIZE + 5];

                reportBytes[0] = code;
                reportBytes[1] = (byte) reports.size();
                // Bytes 2 and 3 hold this chunk's own length, low byte first, not the total
                // length. In the 130-byte example the three reports show 60, 60 and 10, and byte 3
                // stays 0.
                reportBytes[2] = (byte) report.length;
                reportBytes[3] = (byte) (report.length >> 8);
                reportBytes[4] = (byte) (i + 1);

                // When the last chunk is short, the bytes after it stay zero.
                System.arraycopy(report, 0, reportBytes, 5, report.length);

                reportsList.add(reportBytes);
            }
        }

        return reportsList;
    }

    private List<byte[]> split(byte[] array, int size) {
        List<byte[]> splitList = new ArrayList<>();
        for (int i = 0; i < array.length; i += size) {
            int end = Math.min(i + size, array.length);
            byte[] splitArray = Arrays.copyOfRange(array, i, end);
            splitList.add(splitArray);
        }
        return splitList;
    }

    @Override
    public void close() {
        clear();
        System.gc();
    }

    public List<HidReport> toHidReports(byte reportId) throws BAIKTokenException {
        List<byte[]> reports = makeReports();
        List<HidReport> hidReportsResult = new ArrayList<>();

        for (byte[] report: reports) {
            // Copies bytes 1 through 64 of each 65-byte report and leaves out the code at index 0.
            // Each HidReport therefore gets exactly 64 bytes, which passes its size check.
            byte[] dataArray = Arrays.copyOfRange(report, 1, 65);
            hidReportsResult.add(new HidReport(reportId, dataArray));
        }

        return hidReportsResult;
    }
}
