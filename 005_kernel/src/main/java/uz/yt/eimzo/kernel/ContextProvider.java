package uz.yt.eimzo.kernel;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Values of the current call, such as its "origin".
 */
public class ContextProvider {
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public String getContextValue(String key) {
        return values.get(key);
    }

    public void setContextValue(String key, String value) {
        values.put(key, value);
    }
}
