/*
 * Asks a remote HTTPS endpoint for the latest released version and returns it only when it is
 * newer than the running one. The request carries the current version and edition plus the JVM and
 * OS properties as query parameters. The first usable line of the response is split into numeric
 * parts and compared with the current version by maxVersion.
 */
package uz.yt.eimzo.websocket.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

public class UpdateChecker {

    private static final Logger LOG = Logger.getLogger(UpdateChecker.class.getName());

    public static final String CHECK_URL = "https://updates.example/update/version";

    /**
     * Returns the newer version joined with dots, or null. Null comes back for a blank version, a
     * non-200 reply, a reply with no usable line, a version that is not newer, or any exception,
     * which is logged as a warning.
     */
    public static String check(String version, String edition, Proxy proxy) {
        if (version == null || version.trim().isEmpty()) {
            return null;
        }

        // A null edition would otherwise be formatted as the text "null" in the e= parameter.
        if (edition == null) {
            edition = "";
        }

        // Trailing empty parts are dropped by split, so an input such as "." yields an empty array
        // and is rejected here.
        final String[] currentVersionArray = version.split("\\.");
        if (currentVersionArray.length == 0) {
            return null;
        }

        try {
            final String jv = URLEncoder.encode(System.getProperty("java.version"), "UTF-8");
            final String on = URLEncoder.encode(System.getProperty("os.name"), "UTF-8");
            final String ov = URLEncoder.encode(System.getProperty("os.version"), "UTF-8");
            final String oa = URLEncoder.encode(System.getProperty("os.arch"), "UTF-8");
            URL url = new URL(String.format("%s?v=%s&e=%s&jv=%s&on=%s&ov=%s&oa=%s", CHECK_URL, version, edition, jv, on, ov, oa));
            final HttpsURLConnection con;
            if (proxy != null) {
                con = (HttpsURLConnection) url.openConnection(proxy);
            } else {
                con = (HttpsURLConnection) url.openConnection();
            }
            // Both timeouts are 30 seconds, so an unresponsive server cannot block the caller
            // indefinitely.
            con.setConnectTimeout(30_000);
            con.setReadTimeout(30_000);
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                return null;
            }
            String[] updateVersionArray = null;
            try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                String str = "";
                // Blank lines are skipped, and reading stops at the first line with one to four
                // dot-separated parts. If no such line appears, the split of the last non-blank
                // line is kept.
                while ((str = br.readLine()) != null) {
                    str = str.trim();
                    if (str.isEmpty()) {
                        continue;
                    }
                    updateVersionArray = str.split("\\.");
                    if (updateVersionArray.length > 0 && updateVersionArray.length <= 4) {
                        break;
                    }
                }
            } finally {
                con.disconnect();
            }
            if (updateVersionArray == null || updateVersionArray.length == 0) {
                return null;
            }
            String[] max = maxVersion(updateVersionArray, currentVersionArray);
            // maxVersion returns one of its two arrays, so a reference check shows which one won.
            // Equal versions return the current array and give null.
            if (max != updateVersionArray) {
                return null;
            }
            return String.join(".", max);
        } catch (Throwable e) {
            LOG.log(Level.WARNING, e.getMessage());
            return null;
        }
    }

    /**
     * Compares the arrays part by part as integers, and the first differing part decides the
     * result. If the shared parts are all equal, the longer array wins, otherwise b. For example,
     * [1,10] vs [1,9] returns a, and [2,0] vs [2,0] returns b. A non-numeric part throws
     * NumberFormatException.
     */
    public static String[] maxVersion(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            int av = Integer.parseInt(a[i]);
            int bv = Integer.parseInt(b[i]);
            if (av > bv) {
                return a;
            } else if (bv > av) {
                return b;
            }
        }
        if (a.length > b.length) {
            return a;
        }
        return b;
    }
}
