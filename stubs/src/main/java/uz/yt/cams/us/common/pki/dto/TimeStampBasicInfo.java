/*
 * Stand-in for the maker's PKI library: what a time-stamp token holds.
 */
package uz.yt.cams.us.common.pki.dto;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerId;

public class TimeStampBasicInfo {
    private final List<X509Certificate> certificates = new ArrayList<>();
    private SignerId signerId;
    private ASN1ObjectIdentifier tsaPolicy;
    private Date time;
    private AlgorithmIdentifier hashAlgorithm;
    private BigInteger serialNumber;
    private String tsa;
    private ASN1ObjectIdentifier messageImprintAlgOID;
    private byte[] messageImprintDigest;
    private boolean verified;
    private Exception exception;

    public void addCertificates(X509Certificate certificate) {
        certificates.add(certificate);
    }

    public List<X509Certificate> getCertificates() {
        return certificates;
    }

    public void setSignerId(SignerId signerId) {
        this.signerId = signerId;
    }

    public ASN1ObjectIdentifier getTsaPolicy() {
        return tsaPolicy;
    }

    public void setTsaPolicy(ASN1ObjectIdentifier tsaPolicy) {
        this.tsaPolicy = tsaPolicy;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getTsa() {
        return tsa;
    }

    public void setTsa(String tsa) {
        this.tsa = tsa;
    }

    public ASN1ObjectIdentifier getMessageImprintAlgOID() {
        return messageImprintAlgOID;
    }

    public void setMessageImprintAlgOID(ASN1ObjectIdentifier messageImprintAlgOID) {
        this.messageImprintAlgOID = messageImprintAlgOID;
    }

    public byte[] getMessageImprintDigest() {
        return messageImprintDigest;
    }

    public void setMessageImprintDigest(byte[] messageImprintDigest) {
        this.messageImprintDigest = messageImprintDigest;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
