/*
 * Pairs a private key with its certificate chain, as KeyUtils.fetchKeyInfo builds them, with the
 * key's own certificate first.
 */
package uz.yt.eimzo.kernel.dto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class CertificateKeyInfo {
    private final X509Certificate[] certificateChain;
    private final PrivateKey privateKey;

    public CertificateKeyInfo(X509Certificate[] certificateChain, PrivateKey privateKey) {
        this.certificateChain = certificateChain;
        this.privateKey = privateKey;
    }

    /**
     * An empty chain throws ArrayIndexOutOfBoundsException here.
     */
    public X509Certificate getCertificate() {
        return certificateChain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
