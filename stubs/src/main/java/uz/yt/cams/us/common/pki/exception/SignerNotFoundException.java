/*
 * Stand-in for the maker's PKI library.
 */
package uz.yt.cams.us.common.pki.exception;

public class SignerNotFoundException extends Exception {
    public SignerNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
