/*
 * Pairs a menu entry's label with its mapped value; the radio-button builders put one in place of
 * an event's source.
 */
package uz.yt.eimzo.websocket.server.menu;

public class KeyValue<V> {

    public String key;
    public V value;

    private KeyValue(String key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <V> KeyValue of(String key, V value) {
        return new KeyValue(key, value);
    }

}
