/*
 * Runs work that should bring the application to the user's attention, and turns known keystore
 * error messages into localized JSON error responses. On macOS each activateApp variant hands the
 * work to MacOSApplication.requestUserAttention. Elsewhere the Runnable or Callable runs directly
 * on the calling thread. clarifyErrorMessage returns null when the message matches none of its
 * patterns, so callers can fall back to a generic error.
 */
package uz.yt.eimzo.kernel;

import java.util.concurrent.Callable;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.macos.spec.MacOSApplication;

public class Application {

    /**
     * Does nothing on platforms other than macOS.
     */
    public static void activateApp() {
        if (CommonUtils.isMac()) {
            MacOSApplication.requestUserAttention();
        }
    }

    public static void activateApp(Runnable runnable) {
        if (CommonUtils.isMac()) {
            MacOSApplication.requestUserAttention(runnable);
        } else {
            runnable.run();
        }
    }

    public static <T> T activateApp(Callable<T> callable) {
        return activateApp(callable, false);
    }

    /**
     * With bypass set, the callable runs directly even on macOS. Any Throwable from a direct call,
     * checked or not, is rethrown as a RuntimeException that keeps the original message and cause.
     */
    public static <T> T activateApp(Callable<T> callable, boolean bypass) {
        if (bypass) {
            try {
                return callable.call();
            } catch (Throwable t) {
                throw new RuntimeException(t.getMessage(), t);
            }
        }
        if (CommonUtils.isMac()) {
            return MacOSApplication.requestUserAttention(callable);
        } else {
            try {
                return callable.call();
            } catch (Throwable t) {
                throw new RuntimeException(t.getMessage(), t);
            }
        }
    }

    /**
     * Purpose: Xato xabarini oydinlashtiradi
     * lang: JAVA
     *
     * @param t  Throwable
     * @param at context passed into the formatted message
     * @return JsonResponse
     */
    public static JsonResponse clarifyErrorMessage(Throwable t, String at) {
        // A null message returns null. The branches are tried in order and the first whose
        // substrings all appear wins; the last two use the same message key. Each localized
        // template gets the raw message and at as its two format arguments.
        String message = t.getMessage();
        if (message != null) {
            if (message.contains("parseAlg Parameters failed") && message.contains("Objectidentifier") && message.contains("data isn't an object ID")) {
                return new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("pfx.created.in.macos.copied.to.windows.s.s"), t.getMessage(), at));
            } else if (message.contains("failed to decrypt safe contents entry") && message.contains("BadPaddingException") && message.contains("Given final block not properly padded")) {
                return new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("pfx.file.password.is.incorrect.of.file.corrupted"), t.getMessage(), at));
            } else if (message.contains("keystore password was incorrect")) {
                return new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("pfx.file.password.is.incorrect.of.file.corrupted"), t.getMessage(), at));
            }
        }
        return null;
    }
}
