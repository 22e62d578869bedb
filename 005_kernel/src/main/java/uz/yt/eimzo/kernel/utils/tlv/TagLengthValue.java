/*
 * Builds tag-length-value byte strings with DER lengths: encode wraps one value under a tag, and
 * encodeVector concatenates several values in order and wraps the result under one tag.
 */
package uz.yt.eimzo.kernel.utils.tlv;

import java.io.ByteArrayOutputStream;

/**
 * Tag, DER length, value.
 */
public class TagLengthValue {

    public static byte[] encode(byte tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int n = value.length;
        if (n < 0x80) {
            out.write(n);
        } else {
            // Counts the big-endian length bytes, for example 300 is 0x012C, so two bytes, written
            // as 0x82 then 0x01 0x2C.
            int bytes = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(n >> (8 * i));
            }
        }
        out.write(value, 0, n);
        return out.toByteArray();
    }

    public static byte[] encodeVector(byte tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] v : values) {
            out.write(v, 0, v.length);
        }
        return encode(tag, out.toByteArray());
    }
}
