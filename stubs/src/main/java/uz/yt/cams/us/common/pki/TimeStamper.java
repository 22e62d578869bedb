/*
 * Stand-in for the maker's PKI library: RFC 3161 requests, and time-stamp tokens put into a
 * signer's unsigned attributes.
 */
package uz.yt.cams.us.common.pki;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;

import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;

public class TimeStamper {
    private final Provider provider;

    public TimeStamper(Provider provider) {
        this.provider = provider;
    }

    public TimeStampRequest generateTimeStampRequest(Provider provider, byte[] data, String digestAlgName) throws NoSuchAlgorithmException {
        Provider.Service service = provider.getService("MessageDigest", digestAlgName);
        String name = service == null ? digestAlgName : service.getAlgorithm();
        byte[] digest = MessageDigest.getInstance(name, provider).digest(data);
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        generator.setCertReq(true);
        return generator.generate(new DefaultDigestAlgorithmIdentifierFinder().find(name).getAlgorithm(), digest,
                new BigInteger(64, new SecureRandom()));
    }

    public byte[] attachTimeStampToken(byte[] pkcs7, BigInteger signerSerial, byte[] timeStampToken) throws CMSException, CertificateEncodingException, IOException, NoSuchAlgorithmException, TSPException, SignerNotFoundException {
        CMSSignedData signed = new CMSSignedData(pkcs7);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(timeStampToken));
        List<SignerInformation> signers = new ArrayList<>();
        boolean found = false;
        for (SignerInformation si : signed.getSignerInfos().getSigners()) {
            if (si.getSID().getSerialNumber().equals(signerSerial)) {
                byte[] digest = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId(), provider).digest(si.getSignature());
                if (!Arrays.equals(digest, token.getTimeStampInfo().getMessageImprintDigest())) {
                    throw new TSPException("time-stamp token is not for this signature");
                }
                AttributeTable unsigned = si.getUnsignedAttributes() == null ? new AttributeTable(new org.bouncycastle.asn1.ASN1EncodableVector()) : si.getUnsignedAttributes();
                si = SignerInformation.replaceUnsignedAttributes(si, unsigned.add(
                        PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, token.toCMSSignedData().toASN1Structure()));
                found = true;
            }
            signers.add(si);
        }
        if (!found) {
            throw new SignerNotFoundException("signer " + signerSerial.toString(16) + " is not found", null);
        }
        return CMSSignedData.replaceSigners(signed, new SignerInformationStore(signers)).getEncoded();
    }
}
