/*
 * Stand-in for the maker's PKI library: one verified signer of a CMS document.
 */
package uz.yt.cams.us.common.pki.dto;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cms.SignerId;

public class Pkcs7SignerInfo {
    private final SignerId signerId;
    private final byte[] signature;
    private final Date signingTime;
    private final List<X509Certificate> certificates;
    private final X509Certificate trustedCertificate;

    public Pkcs7SignerInfo(SignerId signerId, byte[] signature, Date signingTime, List<X509Certificate> certificates, X509Certificate trustedCertificate) {
        this.signerId = signerId;
        this.signature = signature;
        this.signingTime = signingTime;
        this.certificates = certificates;
        this.trustedCertificate = trustedCertificate;
    }

    public SignerId getSignerId() {
        return signerId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    /**
     * The signer's certificate first, then the path to its trusted root where one was built.
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    /**
     * The trust anchor the path was validated to, or null where none was asked for.
     */
    public X509Certificate getTrustedCertificate() {
        return trustedCertificate;
    }
}
