/*
 * Byte helper that reverses an array in place by swapping outer pairs inward; empty and
 * single-byte arrays are left unchanged.
 */
package uz.baik.token;

public class Functions {
    /**
     * Reverses the array in place.
     */
    public static void reverseByteArray(byte[] a) {
        for (int i = 0, j = a.length - 1; i < j; i++, j--) {
            byte t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
