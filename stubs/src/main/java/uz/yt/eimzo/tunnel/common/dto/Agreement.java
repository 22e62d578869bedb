/*
 * Stand-in for the maker's tunnel library: the agreed parameters and shared key.
 */
package uz.yt.eimzo.tunnel.common.dto;

public class Agreement<T> {
    private final T params;
    private final byte[] key;

    public Agreement(T params, byte[] key) {
        this.params = params;
        this.key = key;
    }

    public T getParams() {
        return params;
    }

    public byte[] getKey() {
        return key;
    }
}
