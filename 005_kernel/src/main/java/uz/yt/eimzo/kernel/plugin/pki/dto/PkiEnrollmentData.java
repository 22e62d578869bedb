/*
 * Mutable holder that groups data used together in a PKI enrollment: a key pair, a Bouncy Castle
 * PKCS#10 request, a subject name string, a token type, ID-card and PFX details, and raw PKCS#7
 * bytes. Each field starts null and is reached only through plain getters and setters that do no
 * checks or copying, so callers share the very objects and arrays they pass in.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.security.KeyPair;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class PkiEnrollmentData {

    private KeyPair keyPair;

    private PKCS10CertificationRequest certificationRequest;

    /**
     * Kept as a plain string; nothing here parses or checks it as an X.500 name.
     */
    private String x500Name;

    private String tokenType;

    private IDCardInfo idCardInfo;

    private PFXFileInfo pfxInfo;

    /**
     * The setter keeps the caller's array and the getter hands back that same array, so a change
     * made through either reference is seen by every holder.
     */
    private byte[] pkcs7;

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public PKCS10CertificationRequest getCertificationRequest() {
        return certificationRequest;
    }

    public void setCertificationRequest(PKCS10CertificationRequest certificationRequest) {
        this.certificationRequest = certificationRequest;
    }

    public String getX500Name() {
        return x500Name;
    }

    public void setX500Name(String x500Name) {
        this.x500Name = x500Name;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public IDCardInfo getIDCardInfo() {
        return idCardInfo;
    }

    public void setIDCardInfo(IDCardInfo idCardInfo) {
        this.idCardInfo = idCardInfo;
    }

    public PFXFileInfo getPFXInfo() {
        return pfxInfo;
    }

    public void setPFXInfo(PFXFileInfo pfxInfo) {
        this.pfxInfo = pfxInfo;
    }

    public byte[] getPKCS7() {
        return pkcs7;
    }

    public void setPKCS7(byte[] pkcs7) {
        this.pkcs7 = pkcs7;
    }
}
