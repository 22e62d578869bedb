/*
 * Stand-in for the maker's tunnel library: the caller's check of the peer certificate and its general names.
 */
package uz.yt.eimzo.tunnel.common;

import java.security.cert.X509Certificate;

public interface PeerCertificateVerifier {
    void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception;
}
