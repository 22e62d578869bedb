/*
 * Stand-in for the maker's PKI library.
 */
package uz.yt.cams.us.common.pki.exception;

public class CertificatePathBuildException extends Exception {
    public CertificatePathBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
