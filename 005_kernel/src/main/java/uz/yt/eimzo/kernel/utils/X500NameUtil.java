package uz.yt.eimzo.kernel.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads RDNs of an X.500 name such as "CN=Ivanov,O=Org\, LLC,C=UZ".
 */
public class X500NameUtil {

    /**
     * Splits on the commas that are not escaped.
     */
    public static String[] split(String x500Name) {
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < x500Name.length(); i++) {
            char c = x500Name.charAt(i);
            if (c == '\\' && i + 1 < x500Name.length()) {
                sb.append(c).append(x500Name.charAt(++i));
            } else if (c == ',') {
                parts.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        parts.add(sb.toString().trim());
        return parts.toArray(new String[0]);
    }

    /**
     * The unescaped value of the first part named key, or null.
     */
    public static String get(String[] parts, String key) {
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
                return part.substring(eq + 1).trim().replaceAll("\\\\(.)", "$1");
            }
        }
        return null;
    }
}
