/*
 * Stand-in for the maker's PKI library.
 */
package uz.yt.cams.us.common.pki;

import java.security.Provider;

public class MessageDigester {
    public MessageDigester(Provider provider) {
    }
}
