/*
 * Stand-in for the maker's PKI library.
 */
package uz.yt.cams.us.common.pki.exception;

public class CertificatePathValidationException extends Exception {
    public CertificatePathValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
