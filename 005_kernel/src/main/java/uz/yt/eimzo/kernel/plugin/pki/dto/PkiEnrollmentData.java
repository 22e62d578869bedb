package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.security.KeyPair;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Plain mutable holder for one enrollment. Every field starts null, and no setter checks its
 * argument.
 */
public class PkiEnrollmentData {

    private KeyPair keyPair;

    private PKCS10CertificationRequest certificationRequest;

    private String X500Name;

    private String tokenType;

    private IDCardInfo IDCardInfo;

    private PFXFileInfo PFXInfo;

    private byte[] PKCS7;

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
        return X500Name;
    }

    public void setX500Name(String x500Name) {
        X500Name = x500Name;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public IDCardInfo getIDCardInfo() {
        return IDCardInfo;
    }

    public void setIDCardInfo(IDCardInfo IDCardInfo) {
        this.IDCardInfo = IDCardInfo;
    }

    public PFXFileInfo getPFXInfo() {
        return PFXInfo;
    }

    public void setPFXInfo(PFXFileInfo PFXInfo) {
        this.PFXInfo = PFXInfo;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes this
     * object's contents too.
     */
    public byte[] getPKCS7() {
        return PKCS7;
    }

    public void setPKCS7(byte[] PKCS7) {
        this.PKCS7 = PKCS7;
    }
}
