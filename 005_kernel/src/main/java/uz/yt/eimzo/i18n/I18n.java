/*
 * Loads the program's texts once, at class initialization, from messages.properties read as UTF-8,
 * and looks them up by key; a failed load or a missing key makes t return the key itself.
 */
package uz.yt.eimzo.i18n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Texts of the program, from messages.properties beside this class (UTF-8).
 */
public class I18n {
    private static final Logger LOG = Logger.getLogger(I18n.class.getName());
    private static final ResourceBundle BUNDLE = load();

    private static ResourceBundle load() {
        try (InputStream in = I18n.class.getResourceAsStream("messages.properties")) {
            return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "messages.properties", e);
            return null;
        }
    }

    /**
     * A missing key gives the key back.
     */
    public static String t(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            LOG.log(Level.FINE, "no text for {0}", key);
            return key;
        }
    }
}
