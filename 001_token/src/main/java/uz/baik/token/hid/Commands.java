/*
 * Builds the HidCommand objects sent to the token, each pairing a one-byte command code with a
 * payload that is collected byte by byte in a list and then copied into an array. Variable-length
 * fields, such as the curve parameters or the point coordinates, are written as a one-byte length
 * followed by their characters. Many operations share code 0x13 and differ only in the first
 * payload byte. Every method is static and keeps no state, and HidCommand later splits each
 * payload into reports.
 */
package uz.baik.token.hid;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Commands {
    /**
     * The password characters are sent with no length prefix. Each char is cast to a byte, so only
     * its low 8 bits are kept, and a char above 255 does not arrive unchanged.
     */
    public static HidCommand createSession(char[] password) {
        List<Byte> data = new ArrayList<>();
        for (char c : password) {
            data.add((byte) c);
        }
        return new HidCommand((byte) 0x10, convertListToArray(data));
    }
    public static HidCommand changePassword(char[] password) {
        List<Byte> data = new ArrayList<>();
        // Selector byte 0x2 goes before the password under the shared code 0x13. The password
        // bytes are then encoded the same way as in createSession.
        data.add((byte) 0x2);
        for (char c : password) {
            data.add((byte) c);
        }
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    /**
     * The seven strings are written in argument order, each as a length byte followed by its
     * characters, so the argument order fixes the byte layout. For example, a = "7" gives the
     * bytes 1 and 0x37.
     */
    public static HidCommand generateKeyPair(String a, String b, String p, String n, String gx, String gy, String gz) {
        List<Byte> data = new ArrayList<>();
        addStringWithLength(data, a);
        addStringWithLength(data, b);
        addStringWithLength(data, p);
        addStringWithLength(data, n);
        addStringWithLength(data, gx);
        addStringWithLength(data, gy);
        addStringWithLength(data, gz);
        return new HidCommand((byte) 0x1, convertListToArray(data));
    }

    /**
     * The three coordinates are packed as in generateKeyPair, each with its length byte first, in
     * the order Qx, Qy, Qz.
     */
    public static HidCommand calculateAgreement(String Qx, String Qy, String Qz) {
        List<Byte> data = new ArrayList<>();

        addStringWithLength(data, Qx);
        addStringWithLength(data, Qy);
        addStringWithLength(data, Qz);

        return new HidCommand((byte) 0x15, convertListToArray(data));
    }

    public static HidCommand generateSignature(byte[] message) {
        List<Byte> data = new ArrayList<>();

        // The length prefix is cast to a byte, so only its low 8 bits are kept. A 300-byte message
        // is announced as 44 while all 300 bytes still follow, and only messages of up to 255
        // bytes get an exact prefix.
        data.add((byte) message.length);

        for (byte b : message) {
            data.add(b);
        }

        return new HidCommand((byte) 0x2, convertListToArray(data));
    }

    /**
     * Commands with no parameters carry an empty payload, and HidCommand still turns that into one
     * report.
     */
    public static HidCommand getPublicKey() {
        return new HidCommand((byte) 0x3, new byte[0]);
    }

    public static HidCommand clearKeyPair() {
        return new HidCommand((byte) 0x4, new byte[0]);
    }

    public static HidCommand writeUserData(byte sector, byte[] data) {
        List<Byte> dataBytes = new ArrayList<>();

        // The sector byte comes first and the data follows with no length prefix, so the payload
        // is one byte longer than the data.
        dataBytes.add(sector);
        for (byte b : data) {
            dataBytes.add(b);
        }
        return new HidCommand((byte) 0x4, convertListToArray(dataBytes));
    }

    public static HidCommand readUserData(byte sector) {
        return new HidCommand((byte) 0x9, new byte[]{sector});
    }

    public static HidCommand getSizeUserData(byte sector) {
        List<Byte> data = new ArrayList<>();
        // From here on each builder sends code 0x13 with a leading selector byte. Some add one
        // argument byte after it, such as the sector, the try limit or the length.
        data.add((byte) 0xc);
        data.add(sector);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand getState() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x1);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand getFileSystemState() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0xd);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand closeSession() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x3);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }
    public static HidCommand erase() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x4);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand getSerialNumber() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x5);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand getFirmwareVersion() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x6);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand setMaxTryLimit(byte maxTryLimit) {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x7);
        data.add(maxTryLimit);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand generateRandomBigNumber(byte length) {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x8);
        data.add(length);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand setTokenName(String name) {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0x9);

        // The name is encoded as US-ASCII with no length byte. Characters that cannot be encoded
        // are replaced with '?', so the byte count equals the name's UTF-16 length.
        for (byte b: name.getBytes(StandardCharsets.US_ASCII))
            data.add(b);

        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    public static HidCommand getTokenName() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0xa);
        return new HidCommand((byte)0x13, convertListToArray(data));
    }

    public static HidCommand getFirmwareHash() {
        List<Byte> data = new ArrayList<>();
        data.add((byte) 0xb);
        return new HidCommand((byte) 0x13, convertListToArray(data));
    }

    /**
     * Unboxes the list into a primitive array of the same size and in the same order.
     */
    private static byte[] convertListToArray(List<Byte> list) {
        byte[] array = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    private static void addStringWithLength(List<Byte> data, String text) {
        // String.length counts UTF-16 chars, and both the count and each char are cast to their
        // low 8 bits. A 256-char string therefore gets the length byte 0, and a null text throws
        // NullPointerException.
        byte length = (byte) text.length();
        data.add(length);
        for (char c : text.toCharArray()) {
            data.add((byte) c);
        }
    }
}
