/*
 * Stand-in for the maker's cipher library: the plain data.
 */
package uz.yt.cipher.dto;

public class Content {
    private final byte[] data;

    public Content(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
