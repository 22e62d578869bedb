/*
 * Stand-in for the maker's ID card applet library: display hex.
 */
package uz.yt.idcard.applet.util;

public class Hex {
    public static String fromBytes(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data).toUpperCase();
    }
}
