/*
 * Failure response for runtime errors, always with the fixed code -9999.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonRuntimeException extends JsonFailResponse {

    private String className;

    public JsonRuntimeException(String reason) {
        super(-9999, reason);
    }

    public JsonRuntimeException(String className, String reason) {
        // A null reason falls back to the class name, so ("IOException", null) reports
        // "IOException".
        super(-9999, reason ==null ? className: reason);
        this.className = className;
    }
}
