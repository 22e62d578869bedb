/*
 * Builds a nested tag-length-value byte dump of the host's network setup: the computer name, then
 * one entry per interface that has a hardware address, with its index, name, MTU, status flags, IP
 * addresses and interface addresses. encodeNetworkConfigInfo is the only public entry and calls
 * the private encoders top-down, each writing TagLengthValue items into its own
 * ByteArrayOutputStream. A failure for one interface or address is written as a text item holding
 * the exception class and message, so the walk goes on.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Map;

import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;

public class NetConf {
    /**
     * Flag i lands in bit i%8 of byte i/8 (BitSet order), and toByteArray stops at the last true
     * flag: flags (true,false,true) give {0x05}, and all-false flags give an empty array.
     */
    private static byte[] boolsToBits(boolean... flags) {
        BitSet bs = new BitSet(flags.length);

        for (int i = 0; i < flags.length; i++) {
            bs.set(i, flags[i]);
        }

        return bs.toByteArray();
    }

    /**
     * Big-endian, high byte first: a prefix length of 24 gives {0x00, 0x18}.
     */
    private static byte[] fromShort(short value) {
        byte[] result = {
                (byte) (0xFF & (value >>> 8)),
                (byte) (0xFF & value)
        };

        return result;
    }

    /**
     * Little-endian, low byte first, unlike fromShort: an MTU of 1500 (0x05DC) gives {0xDC, 0x05,
     * 0x00, 0x00}.
     */
    private static byte[] convertIntToBytes(int i) {
        byte[] b = new byte[4];

        b[0] = (byte) (0xff & i);
        b[1] = (byte) ((0xff00 & i) >> 8);
        b[2] = (byte) ((0xff0000 & i) >> 16);
        b[3] = (byte) ((0xff000000 & i) >> 24);
        return b;
    }

    private static byte[] encodeInterfaceAddress(InterfaceAddress ia) throws SocketException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(TagLengthValue.encode((byte) 0x01, ia.getAddress().getAddress()));

        // Tag 0x02 is left out when there is no broadcast address, so readers cannot count on it
        // being there.
        if (ia.getBroadcast() != null)
            os.write(TagLengthValue.encode((byte) 0x02, ia.getBroadcast().getAddress()));

        os.write(TagLengthValue.encode((byte) 0x03, fromShort(ia.getNetworkPrefixLength())));

        return os.toByteArray();
    }

    private static byte[] encodeInetAddress(InetAddress ia) throws SocketException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(TagLengthValue.encode((byte) 0x01, ia.getAddress()));

        // Packs the ten address-type checks in the listed order; the trailing bytes vanish when
        // the last flags are false, so the item can be shorter than two bytes.
        os.write(TagLengthValue.encode((byte) 0x02, boolsToBits(
                ia.isAnyLocalAddress(),
                ia.isLinkLocalAddress(),
                ia.isLoopbackAddress(),
                ia.isMCGlobal(),
                ia.isMCLinkLocal(),
                ia.isMCNodeLocal(),
                ia.isMCOrgLocal(),
                ia.isMCSiteLocal(),
                ia.isMulticastAddress(),
                ia.isSiteLocalAddress()
        )));

        return os.toByteArray();
    }

    private static byte[] encodeNetworkInterface(NetworkInterface ni) throws SocketException, IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        // An interface without a hardware address gives an empty result, which
        // encodeNetworkConfigInfo drops rather than writing an empty item.
        if (ni.getHardwareAddress() == null) return os.toByteArray();

        os.write(TagLengthValue.encode((byte) 0x01, ni.getHardwareAddress()));

        os.write(TagLengthValue.encode((byte) 0x02, convertIntToBytes(ni.getIndex())));

        if (ni.getName() != null)
            os.write(TagLengthValue.encode((byte) 0x03, ni.getName().getBytes()));

        os.write(TagLengthValue.encode((byte) 0x04, convertIntToBytes(ni.getMTU())));

        os.write(TagLengthValue.encode((byte) 0x05, boolsToBits(
                ni.isUp(),
                ni.isLoopback(),
                ni.isVirtual(),
                ni.isPointToPoint(),
                ni.supportsMulticast()
        )));

        // Each address becomes its own 0x81 item; if encoding one throws, a 0x8b text item takes
        // its place and the loop moves on.
        Enumeration<InetAddress> eia = ni.getInetAddresses();
        while (eia.hasMoreElements()) {
            try {
                os.write(TagLengthValue.encode((byte) 0x81, encodeInetAddress(eia.nextElement())));
            } catch (Throwable t) {
                os.write(TagLengthValue.encode(
                        (byte) 0x8b,
                        String.format("%s: %s", t.getClass().getName(), t.getMessage()).getBytes()
                ));
            }
        }

        // Interface addresses use 0x82, with 0x8c for a failure text.
        for (InterfaceAddress eif : ni.getInterfaceAddresses()) {
            try {
                os.write(TagLengthValue.encode((byte) 0x82, encodeInterfaceAddress(eif)));
            } catch (Throwable t) {
                os.write(TagLengthValue.encode(
                        (byte) 0x8c,
                        String.format("%s: %s", t.getClass().getName(), t.getMessage()).getBytes()
                ));
            }
        }

        return os.toByteArray();
    }

    /**
     * COMPUTERNAME wins over HOSTNAME when both are set; with neither set the name is empty, so
     * tag 0x01 is still written with zero bytes.
     */
    private static String getComputerName() {
        Map<String, String> env = System.getenv();
        if (env.containsKey("COMPUTERNAME"))
            return env.get("COMPUTERNAME");
        else if (env.containsKey("HOSTNAME"))
            return env.get("HOSTNAME");
        else
            return "";
    }

    public static byte[] encodeNetworkConfigInfo() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        os.write(TagLengthValue.encode((byte) 0x01, getComputerName().getBytes()));

        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface ni = networkInterfaces.nextElement();
            try {
                // A failing interface is written as a 0x8a text item so the remaining interfaces
                // are still encoded.
                byte[] nie = encodeNetworkInterface(ni);
                if (nie.length != 0)
                    os.write(TagLengthValue.encode((byte) 0x81, nie));
            } catch (Throwable t) {
                os.write(TagLengthValue.encode(
                        (byte) 0x8a,
                        String.format("%s: %s", t.getClass().getName(), t.getMessage()).getBytes()
                ));
            }
        }

        // The whole sequence is wrapped once more under tag 0x8a, the same tag used above for
        // per-interface error text.
        return TagLengthValue.encode((byte) 0x8a, os.toByteArray());
    }
}
