/*
 * Stand-in for the maker's ID card PKI helper: PKCS#10 requests and CMS documents signed by the
 * card's applet, which signs the byte-reversed digest.
 */
package uz.yt.idcard.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CardException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;

import uz.baik.token.Functions;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public class PKI {
    private final EImzoApplet applet;
    private final Provider provider;

    public PKI(EImzoApplet applet, Provider provider) {
        this.applet = applet;
        this.provider = provider;
    }

    public byte[] makeXYFromPublicKey(PublicKey publicKey) {
        org.bouncycastle.math.ec.ECPoint q = ((ECPublicKey) publicKey).getQ().normalize();
        byte[] xy = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()), 0, xy, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()), 0, xy, 32, 32);
        return xy;
    }

    public static Map<ASN1ObjectIdentifier, ASN1Encodable> makeCertificatePolicyAttributes(String cpList) throws IOException {
        ASN1EncodableVector policies = new ASN1EncodableVector();
        for (String oid : cpList.split(",")) {
            PolicyQualifierInfo pqi = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid)));
            policies.add(new PolicyInformation(new ASN1ObjectIdentifier(oid), new DERSequence(pqi)));
        }
        CertificatePolicies cps = CertificatePolicies.getInstance(new DERSequence(policies));
        Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(new Extension(Extension.certificatePolicies, true, cps.getEncoded("DER"))));
        return attrs;
    }

    public PKCS10CertificationRequest generateKeyPairMakePkcs10(X500Name subject, Map<ASN1ObjectIdentifier, ASN1Encodable> attributes, String keyAlgName) throws Exception {
        byte[] q = applet.generateKeyPair();
        String curveName = keyAlgName + "-B";
        ECDomainParameters dp = ECOzDSTNamedCurves.getByName(curveName);
        ECPublicKeyParameters pub = new ECPublicKeyParameters(dp.getCurve().createPoint(
                new BigInteger(1, Arrays.copyOfRange(q, 0, 32)), new BigInteger(1, Arrays.copyOfRange(q, 32, 64))), dp);
        ECNamedCurveSpec spec = new ECNamedCurveSpec(curveName, dp.getCurve(), dp.getG(), dp.getN(), dp.getH(), dp.getSeed());
        PublicKey publicKey = keyAlgName.startsWith("OZDST") ? new YTECOzDSTPublicKey(keyAlgName, pub, spec) : new YTECOzMSTPublicKey(keyAlgName, pub, spec);
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
        if (attributes != null) {
            for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> e : attributes.entrySet()) {
                builder.addAttribute(e.getKey(), e.getValue());
            }
        }
        return builder.build(new AppletSigner(DefaultAlgParams.getDefaultDigestAlg(keyAlgName), DefaultAlgParams.getDefaultSignatureAlgOID(keyAlgName), null));
    }

    public static byte[] buildSignedAttributes(Date time, byte[] hash) throws IOException {
        return new DERSet(new ASN1Encodable[]{
                new DERSequence(new ASN1Encodable[]{PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)}),
                new DERSequence(new ASN1Encodable[]{PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(time))}),
                new DERSequence(new ASN1Encodable[]{PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(hash))})
        }).getEncoded();
    }

    public byte[] readFile(FileType fileType) throws CardException, ISO7816Exception, DataParseException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        applet.readFile(fileType, out);
        return out.toByteArray();
    }

    public byte[] createPkcs7(byte[] document, boolean attached) throws CardException, ISO7816Exception, DataParseException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException {
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
        X509Certificate[] chain = new X509Certificate[3];
        FileType[] files = {FileType.USER_CERTIFICATE, FileType.CA_CERTIFICATE, FileType.ROOT_CERTIFICATE};
        for (int i = 0; i < 3; i++) {
            chain[i] = converter.getCertificate(new X509CertificateHolder(readFile(files[i])));
        }
        String keyAlg = chain[0].getPublicKey().getAlgorithm();
        MessageDigest digest = MessageDigest.getInstance(DefaultAlgParams.getDefaultDigestAlg(keyAlg), provider);
        byte[] hash = digest.digest(document);
        byte[] signedAttributes = buildSignedAttributes(new Date(), hash);
        byte[] saHash = digest.digest(signedAttributes);
        Functions.reverseByteArray(saHash);
        return createPkcs7(hash, applet.signHash(saHash), signedAttributes, chain, document, attached);
    }

    public byte[] createPkcs7(byte[] hash, byte[] signature, byte[] signedAttributes, X509Certificate[] chain, byte[] document, boolean attached) throws IOException, CertificateException, OperatorCreationException, CMSException {
        String keyAlg = chain[0].getPublicKey().getAlgorithm();
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(provider).build();
        AppletSigner signer = new AppletSigner(null, DefaultAlgParams.getDefaultSignatureAlgOID(keyAlg), signature);
        AttributeTable table = new AttributeTable((ASN1Set) ASN1Set.fromByteArray(signedAttributes));
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(digests)
                .setSignedAttributeGenerator(parameters -> table)
                .build(signer, new X509CertificateHolder(chain[0].getEncoded())));
        gen.addCertificates(new JcaCertStore(Arrays.asList(chain[0], chain[1], chain[2])));
        return gen.generate(new CMSProcessableByteArray(document), attached).getEncoded();
    }

    /**
     * Signs on the applet, or hands back a signature made before.
     */
    private class AppletSigner implements ContentSigner {
        private final String digestAlg;
        private final ASN1ObjectIdentifier signAlgOID;
        private final byte[] signature;
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();

        AppletSigner(String digestAlg, ASN1ObjectIdentifier signAlgOID, byte[] signature) {
            this.digestAlg = digestAlg;
            this.signAlgOID = signAlgOID;
            this.signature = signature;
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(signAlgOID);
        }

        @Override
        public OutputStream getOutputStream() {
            return data;
        }

        @Override
        public byte[] getSignature() {
            if (signature != null) {
                return signature;
            }
            try {
                byte[] hash = MessageDigest.getInstance(digestAlg, provider).digest(data.toByteArray());
                Functions.reverseByteArray(hash);
                return applet.signHash(hash);
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
