/*
 * Stand-in for the maker's PKI library: turns the models into views for the pages.
 */
package uz.yt.cams.us.common.pki.converter;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.dto.TimeStampBasicInfo;
import uz.yt.cams.us.common.pki.view.CertificateView;
import uz.yt.cams.us.common.pki.view.Pkcs10InfoView;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.cams.us.common.pki.view.TimeStampInfoView;

public class ModelViewConverter {
    private final DateFormat dateFormat;

    public ModelViewConverter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public CertificateView get(X509Certificate certificate) {
        if (certificate == null) {
            return null;
        }
        CertificateView view = new CertificateView();
        view.serialNumber = certificate.getSerialNumber().toString(16);
        view.subjectName = certificate.getSubjectX500Principal().getName();
        view.issuerName = certificate.getIssuerX500Principal().getName();
        view.validFrom = dateFormat.format(certificate.getNotBefore());
        view.validTo = dateFormat.format(certificate.getNotAfter());
        view.publicKeyAlgName = certificate.getPublicKey().getAlgorithm();
        view.signatureAlgName = certificate.getSigAlgName();
        return view;
    }

    public Pkcs7InfoView get(Pkcs7Info info) {
        Pkcs7InfoView view = new Pkcs7InfoView();
        view.documentBase64 = info.getDocument() == null ? null : Base64.toBase64String(info.getDocument());
        for (Pkcs7SignerInfo si : info) {
            Pkcs7InfoView.Signer signer = new Pkcs7InfoView.Signer();
            signer.signerId = si.getSignerId().getSerialNumber().toString(16);
            signer.signingTime = si.getSigningTime() == null ? null : dateFormat.format(si.getSigningTime());
            signer.signature = Hex.toHexString(si.getSignature());
            for (X509Certificate c : si.getCertificates()) {
                signer.certificates.add(get(c));
            }
            signer.trustedCertificate = get(si.getTrustedCertificate());
            view.signers.add(signer);
        }
        return view;
    }

    public Pkcs10InfoView get(PKCS10CertificationRequest request) {
        Pkcs10InfoView view = new Pkcs10InfoView();
        view.subjectName = request.getSubject().toString();
        view.publicKeyAlgOID = request.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm().getId();
        view.signatureAlgOID = request.getSignatureAlgorithm().getAlgorithm().getId();
        return view;
    }

    public TimeStampInfoView get(TimeStampBasicInfo info) {
        TimeStampInfoView view = new TimeStampInfoView();
        view.time = dateFormat.format(info.getTime());
        view.serialNumber = info.getSerialNumber().toString(16);
        view.tsa = info.getTsa();
        view.tsaPolicy = info.getTsaPolicy().getId();
        view.messageImprintAlgOID = info.getMessageImprintAlgOID().getId();
        view.messageImprintDigest = Hex.toHexString(info.getMessageImprintDigest());
        for (X509Certificate c : info.getCertificates()) {
            view.certificates.add(get(c));
        }
        view.verified = info.isVerified();
        view.exception = info.getException() == null ? null : info.getException().getMessage();
        return view;
    }
}
