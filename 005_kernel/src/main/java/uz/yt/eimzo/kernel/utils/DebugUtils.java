/*
 * Formats where a method was called from.
 */
package uz.yt.eimzo.kernel.utils;

public class DebugUtils {
    /**
     * " at Class.method(File:line)" of the caller.
     */
    public static String atMessage() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        // Frame 0 is atMessage, 1 its caller; a trace shorter than that gives "".
        return st.length > 1 ? " at " + st[1] : "";
    }
}
