/*
 * Stand-in for the maker's PKI library: verifies every signer of a CMS document and, given trusted
 * certificates, builds each signer's path to them.
 */
package uz.yt.cams.us.common.pki;

import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

public class DocumentVerifier {
    private static final Logger LOG = Logger.getLogger(DocumentVerifier.class.getName());

    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;

    public DocumentVerifier(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    public Pkcs7Info verifyPkcs7Attached(Context context, byte[] pkcs7) throws CMSException {
        CMSSignedData signed = new CMSSignedData(pkcs7);
        if (signed.getSignedContent() == null) {
            throw new CMSException("PKCS#7 holds no document");
        }
        return verify(context, signed, (byte[]) signed.getSignedContent().getContent());
    }

    public Pkcs7Info verifyPkcs7Detached(Context context, byte[] pkcs7, byte[] data) throws CMSException {
        return verify(context, new CMSSignedData(new CMSProcessableByteArray(data), pkcs7), null);
    }

    @SuppressWarnings("unchecked")
    private Pkcs7Info verify(Context context, CMSSignedData signed, byte[] document) throws CMSException {
        Pkcs7Info info = new Pkcs7Info(document);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        List<X509Certificate> all = new ArrayList<>();
        try {
            for (Object holder : signed.getCertificates().getMatches(null)) {
                all.add(converter.getCertificate((X509CertificateHolder) holder));
            }
            for (SignerInformation si : signed.getSignerInfos().getSigners()) {
                X509Certificate certificate = null;
                for (Object holder : signed.getCertificates().getMatches(si.getSID())) {
                    certificate = converter.getCertificate((X509CertificateHolder) holder);
                }
                if (certificate == null) {
                    throw new CMSException("signer certificate is not found");
                }
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(provider).build(certificate))) {
                    throw new CMSException("signature is not valid");
                }
                Date time = signingTime(si);
                List<X509Certificate> path = new ArrayList<>();
                path.add(certificate);
                X509Certificate trusted = null;
                if (trustedCertificateProvider != null) {
                    try {
                        CertificatePathBuilderValidator validator = new CertificatePathBuilderValidator(provider, trustedCertificateProvider);
                        PKIXCertPathBuilderResult result = validator.buildCertPath(context, certificate, new ArrayList<>(all), time == null ? new Date() : time);
                        path.clear();
                        for (Certificate c : result.getCertPath().getCertificates()) {
                            path.add((X509Certificate) c);
                        }
                        trusted = validator.validateCertPath().getTrustAnchor().getTrustedCert();
                    } catch (Exception e) {
                        LOG.log(Level.INFO, "certificate path", e);
                    }
                }
                info.add(new Pkcs7SignerInfo(si.getSID(), si.getSignature(), time, path, trusted));
            }
        } catch (CertificateException | org.bouncycastle.operator.OperatorCreationException e) {
            throw new CMSException(e.getMessage(), e);
        }
        return info;
    }

    private static Date signingTime(SignerInformation si) {
        if (si.getSignedAttributes() == null) {
            return null;
        }
        Attribute attr = si.getSignedAttributes().get(CMSAttributes.signingTime);
        if (attr == null) {
            return null;
        }
        return Time.getInstance(attr.getAttrValues().getObjectAt(0)).getDate();
    }
}
