/*
 * Finds attached HID devices whose product name contains BAIK and wraps each in a BAIKToken, built
 * from the provider and curve parameters given to the constructor. getConnectedTokens keeps a map
 * from device path to token between calls. A device still attached is returned as the same
 * BAIKToken object, and tokens whose paths did not match in the latest scan are closed and
 * dropped. The method is synchronized because each call replaces that shared map.
 */
package uz.baik.token;

import java.security.Provider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;

import uz.baik.token.exceptions.BAIKTokenException;

/**
 * Lists the attached tokens. Callers never close the tokens, so one BAIKToken is kept per device
 * path and closed once its device is gone.
 */
public class BAIKTokenLibrary {
    private static final Logger LOG = Logger.getLogger(BAIKTokenLibrary.class.getName());

    /**
     * Product name of the token's HID interface.
     */
    public static final String PRODUCT = "BAIK";

    private final Provider provider;
    private final ECNamedCurveParameterSpec spec;
    private final ECDomainParameters dp;
    private final HidServices hidServices;
    /**
     * Tokens from the last getConnectedTokens call, keyed by HID device path; that method reads
     * and replaces it.
     */
    private final Map<String, BAIKToken> tokens = new HashMap<>();

    public BAIKTokenLibrary(Provider provider, ECNamedCurveParameterSpec spec, ECDomainParameters dp) {
        this.provider = provider;
        this.spec = spec;
        this.dp = dp;
        HidServicesSpecification hidSpec = new HidServicesSpecification();
        // Tells hid4java not to start its services automatically when they are obtained.
        hidSpec.setAutoStart(false);
        this.hidServices = HidManager.getHidServices(hidSpec);
    }

    public synchronized List<BAIKToken> getConnectedTokens() throws BAIKTokenException {
        Map<String, BAIKToken> found = new HashMap<>();
        List<BAIKToken> list = new ArrayList<>();
        for (HidDevice device : hidServices.getAttachedHidDevices()) {
            String product = device.getProduct();
            // The match ignores case and accepts any product name containing BAIK, e.g. "baik
            // token"; devices with no product string are skipped.
            if (product == null || !product.toUpperCase().contains(PRODUCT)) {
                continue;
            }
            // Removing the old entry, rather than just reading it, means whatever is still in
            // tokens after the loop belongs to paths not matched in this scan.
            BAIKToken token = tokens.remove(device.getPath());
            if (token == null) {
                try {
                    token = new BAIKToken(device, provider, spec, dp);
                } catch (BAIKTokenException e) {
                    // A device that fails to open as a token is logged and closed, then left out
                    // of both the result and the kept map, so the next call tries it again.
                    LOG.log(Level.WARNING, device.getPath(), e);
                    device.close();
                    continue;
                }
            }
            found.put(device.getPath(), token);
            list.add(token);
        }
        // These tokens belong to devices that are no longer attached or no longer match, so they
        // are closed before the map is replaced.
        for (BAIKToken gone : tokens.values()) {
            gone.close();
        }
        // Clearing and refilling keeps the same map object and leaves it holding exactly the
        // tokens returned.
        tokens.clear();
        tokens.putAll(found);
        return list;
    }
}
