/*
 * Stand-in for the native hidapi library that hid4java calls: one attached device, the stand-in
 * token, whose product name says "BAIK". The agent points hid4java's HidApi at it.
 */
package standin.token;

import org.bouncycastle.util.encoders.Hex;
import org.hid4java.jna.HidApiLibrary;
import org.hid4java.jna.HidDeviceInfoStructure;
import org.hid4java.jna.WideStringBuffer;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

public class StandInHidApi implements HidApiLibrary {
    public static final HidApiLibrary INSTANCE = new StandInHidApi();
    public static final String PATH = "standin-token-0";

    private final StandInToken token = new StandInToken();
    private final Pointer device = new Memory(8);

    @Override
    public void hid_init() {
    }

    @Override
    public void hid_exit() {
    }

    /**
     * Vendor id, product id and serial are ignored, so any request opens the one device; hidapi
     * opens only a matching one.
     */
    @Override
    public Pointer hid_open(short vendorId, short productId, WString serialNumber) {
        return device;
    }

    @Override
    public Pointer hid_open_path(String path) {
        return PATH.equals(path) ? device : null;
    }

    @Override
    public void hid_close(Pointer device) {
    }

    @Override
    public Pointer hid_error(Pointer device) {
        return null;
    }

    @Override
    public int hid_read(Pointer device, Structure.ByReference bytes, int length) {
        return token.read(((WideStringBuffer) bytes).buffer);
    }

    /**
     * Returns 0 at once when no report is queued, ignoring timeout and length, and reports 65
     * bytes even past length, whereas hidapi reads at most length bytes.
     */
    @Override
    public int hid_read_timeout(Pointer device, Structure.ByReference bytes, int length, int timeout) {
        return token.read(((WideStringBuffer) bytes).buffer);
    }

    @Override
    public int hid_write(Pointer device, Structure.ByReference data, int length) {
        return token.write(((WideStringBuffer) data).buffer, length);
    }

    @Override
    public int hid_get_feature_report(Pointer device, Structure.ByReference data, int length) {
        return -1;
    }

    @Override
    public int hid_send_feature_report(Pointer device, Structure.ByReference data, int length) {
        return -1;
    }

    @Override
    public int hid_get_indexed_string(Pointer device, int idx, Structure.ByReference string, int length) {
        return -1;
    }

    @Override
    public int hid_get_report_descriptor(Pointer device, byte[] buffer, int size) {
        return -1;
    }

    @Override
    public int hid_get_manufacturer_string(Pointer device, Structure.ByReference str, int len) {
        return -1;
    }

    @Override
    public int hid_get_product_string(Pointer device, Structure.ByReference str, int len) {
        return -1;
    }

    @Override
    public int hid_get_serial_number_string(Pointer device, Structure.ByReference str, int len) {
        return -1;
    }

    @Override
    public int hid_set_nonblocking(Pointer device, int nonblock) {
        return 0;
    }

    /**
     * The filter is ignored, and one device is always listed.
     */
    @Override
    public HidDeviceInfoStructure hid_enumerate(short vendorId, short productId) {
        HidDeviceInfoStructure info = new HidDeviceInfoStructure();
        info.path = PATH;
        info.serial_number = new WString(Hex.toHexString(StandInToken.State.load().serial));
        info.manufacturer_string = new WString("Stand-in");
        info.product_string = new WString("BAIK-Token (stand-in)");
        return info;
    }

    @Override
    public void hid_free_enumeration(Pointer devs) {
    }

    @Override
    public String hid_version_str() {
        return "stand-in";
    }
}
