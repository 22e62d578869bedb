/*
 * Drives a signing token through the integration object to make key pairs, PKCS#10 certificate
 * requests and CMS (PKCS#7) signed data. Public keys move between the token and JCA as a 64-byte
 * X||Y array, converted by makePublicKeyFromXY and makeXYFromPublicKey for two key algorithms. To
 * sign, createPkcs7 reads three certificates from the token, hashes the document, builds and
 * hashes the DER signed attributes, reverses that hash and has the token sign it. The six-argument
 * createPkcs7 then assembles the CMS structure from those precomputed values. extraFiles is the
 * only mutable state: it is set by generateKeyPairMakePkcs10 and read back through getExtraFiles.
 */
package uz.yt.baikey.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.cms.Attribute;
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
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAttributeTableGenerationException;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Hex;

import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.eimzo.interfaces.FileInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.yt.baikey.pki.jce.AppletContentSignerBuilder;
import uz.yt.baikey.pki.jce.DummyContentSigner;
import uz.yt.baikey.pki.jce.DummyDigestCalculatorProvider;
import uz.baik.token.Functions;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

/**
 * Not thread-safe: concurrent request generation on one instance would overwrite extraFiles for
 * each other.
 */
public class PKI {

    /**
     * Same key algorithm name that makePublicKeyFromXY accepts and maps to CURVE_NAME.
     */
    public static final String KEY_ALG_NAME = "OZMST-286-2024-2";

    public static final String CURVE_NAME = "OZMST-286-2024-2-B";

    /**
     * Token integration used to generate keys, sign hashes, read stored files and add request
     * attributes.
     */
    private final BAIKTokenEIMZOIntegration app;

    /**
     * JCA provider used for certificate conversion and message digests, so it must supply the
     * digest names returned by DefaultAlgParams.
     */
    private final Provider provider;

    /**
     * Null until generateKeyPairMakePkcs10 runs, then replaced on every call with whatever
     * addExtraAttributes returned.
     */
    private HashMap<FileInfo, byte[]> extraFiles;

    public PKI(BAIKTokenEIMZOIntegration app, Provider provider) {
        this.app = app;
        this.provider = provider;
    }

    /**
     * Reads q as two 32-byte unsigned big-endian halves, X then Y, and bytes after index 63 are
     * ignored. Two names are supported: OZDST-1092-2009-2 and OZMST-286-2024-2, each with its "-B"
     * curve. Any other name throws IllegalArgumentException, and a null name throws
     * NullPointerException.
     */
    public PublicKey makePublicKeyFromXY(byte[] q, String keyAlgName) throws InvalidAlgorithmParameterException {

        String curveName;
        if (keyAlgName.equals("OZDST-1092-2009-2")) {
            curveName = "OZDST-1092-2009-2-B";
        } else if (keyAlgName.equals("OZMST-286-2024-2")) {
            curveName = "OZMST-286-2024-2-B";
        } else {
            throw new IllegalArgumentException("unsupported key algorithm");
        }

        ECDomainParameters domainParameters = ECOzDSTNamedCurves.getByName(curveName);
        // The signum 1 makes each half read as positive, so a top byte such as 0x80 never gives a
        // negative coordinate.
        ECPoint Q = domainParameters.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(q, 0, 32)), new BigInteger(1, Arrays.copyOfRange(q, 32, 64)));
        ECPublicKeyParameters pub = new ECPublicKeyParameters(Q, domainParameters);
        // Wraps the domain parameters under the curve name so the resulting key reports a named
        // curve, not explicit parameters.
        ECNamedCurveSpec ecParams = new ECNamedCurveSpec(
                curveName,
                domainParameters.getCurve(),
                domainParameters.getG(),
                domainParameters.getN(),
                domainParameters.getH(),
                domainParameters.getSeed());

        PublicKey publicKey;
        // The name is checked again here so the key class matches the algorithm: OZDST gets
        // YTECOzDSTPublicKey and OZMST gets YTECOzMSTPublicKey.
        if (keyAlgName.equals("OZDST-1092-2009-2")) {
            publicKey = new YTECOzDSTPublicKey(keyAlgName, pub, ecParams);
        } else if (keyAlgName.equals("OZMST-286-2024-2")) {
            publicKey = new YTECOzMSTPublicKey(keyAlgName, pub, ecParams);
        } else {
            throw new IllegalArgumentException("unsupported key algorithm");
        }
        return publicKey;
    }

    /**
     * Reverses makePublicKeyFromXY and returns X then Y, each left-padded with zeros to 32 bytes.
     * Only the two token key classes are accepted.
     */
    public byte[] makeXYFromPublicKey(PublicKey publicKey) {
        String sx;
        String sy;
        if (publicKey instanceof YTECOzMSTPublicKey) {
            YTECOzMSTPublicKey key = (YTECOzMSTPublicKey) publicKey;
            sx = key.getQ().getXCoord().toBigInteger().toString(16);
            sy = key.getQ().getYCoord().toBigInteger().toString(16);
        } else if (publicKey instanceof YTECOzDSTPublicKey) {
            YTECOzDSTPublicKey key = (YTECOzDSTPublicKey) publicKey;
            sx = key.getQ().getXCoord().toBigInteger().toString(16);
            sy = key.getQ().getYCoord().toBigInteger().toString(16);
        } else {
            throw new IllegalArgumentException("PublicKey is not instance of YTECOzDSTPublicKey nor YTECOzMSTPublicKey");
        }

        // toString(16) drops leading zeros and can give an odd number of digits, which Hex.decode
        // cannot take. For example x = 0x0ABC gives "abc", which becomes "0abc", decodes to 0A BC
        // and is copied to offsets 30 and 31.
        if ((sx.length() % 2) != 0) {
            sx = "0" + sx;
        }
        byte[] x = Hex.decode(sx);
        if ((sy.length() % 2) != 0) {
            sy = "0" + sy;
        }
        byte[] y = Hex.decode(sy);
        // A coordinate longer than 32 bytes would give a negative offset, and arraycopy would then
        // throw IndexOutOfBoundsException.
        byte[] xy = new byte[64];
        System.arraycopy(x, 0, xy, 32 - x.length, x.length);
        System.arraycopy(y, 0, xy, 64 - y.length, y.length);
        return xy;
    }

    /**
     * Builds the certificate policies from a comma-separated OID list. Each OID gets a user-notice
     * qualifier whose content is that same OID as a UTF8 string. Segments are not trimmed, so a
     * space or an empty entry (an empty cpList included) makes ASN1ObjectIdentifier throw.
     */
    public static Map<ASN1ObjectIdentifier, ASN1Encodable> makeCertificatePolicyAttributes(String cpList) throws IOException {

        Map<ASN1ObjectIdentifier, ASN1Encodable> attrs = new HashMap<>();

        List<PolicyInformation> pliList = new LinkedList<>();
        String[] oids = cpList.split(",");
        for (String oid : oids) {
            PolicyQualifierInfo pqi = new PolicyQualifierInfo(PolicyQualifierId.id_qt_unotice, new DERSequence(new DERUTF8String(oid)));
            PolicyQualifierInfo[] pqis = new PolicyQualifierInfo[]{pqi};
            PolicyInformation pi = new PolicyInformation(new ASN1ObjectIdentifier(oid), new DERSequence(pqis));
            pliList.add(pi);
        }
        PolicyInformation[] pis = pliList.toArray(new PolicyInformation[0]);
        CertificatePolicies cps = new CertificatePolicies(pis);

        // The extension is marked critical and is DER-encoded before it is wrapped, as the
        // Extension constructor expects octet content.
        Extension ext = new Extension(Extension.certificatePolicies,
                true, cps.toASN1Primitive().getEncoded("DER"));

        Extensions extensions = new Extensions(new Extension[]{ext});

        // Placed under the PKCS#9 extensionRequest attribute, so a caller can pass the map
        // straight into generateKeyPairMakePkcs10.
        attrs.put(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions);

        return attrs;
    }

    /**
     * Picks the default digest and signature OID for keyAlgName from DefaultAlgParams and
     * delegates to the full overload.
     */
    public PKCS10CertificationRequest generateKeyPairMakePkcs10(X500Name subject,
                                                                Map<ASN1ObjectIdentifier, ASN1Encodable> attributes,
                                                                String keyAlgName) throws BAIKTokenException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, InvalidKeySpecException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        String digestAlgName = DefaultAlgParams.getDefaultDigestAlg(keyAlgName);
        ASN1ObjectIdentifier signAlgOID = DefaultAlgParams.getDefaultSignatureAlgOID(keyAlgName);
        return generateKeyPairMakePkcs10(subject, attributes, keyAlgName, digestAlgName, signAlgOID);
    }

    public PKCS10CertificationRequest generateKeyPairMakePkcs10(X500Name subject,
                                                                Map<ASN1ObjectIdentifier, ASN1Encodable> attributes,
                                                                String keyAlgName,
                                                                String digestAlgName,
                                                                ASN1ObjectIdentifier signAlgOID
    ) throws BAIKTokenException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, InvalidKeySpecException, NoSuchPaddingException, NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // The token creates the key pair and returns only the public point, in the X||Y layout
        // that makePublicKeyFromXY expects.
        byte[] q = app.generateKeyPair();

        PublicKey publicKey = makePublicKeyFromXY(q, keyAlgName);

        JcaPKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(subject, publicKey);

        // A null attribute map is allowed and adds nothing, and each entry becomes one request
        // attribute.
        if (attributes != null) {
            for (ASN1ObjectIdentifier oid : attributes.keySet()) {
                builder.addAttribute(oid, attributes.get(oid));
            }
        }

        // The token may add its own attributes to the builder. The files it returns are kept for
        // getExtraFiles and replace those of any earlier request.
        extraFiles = app.addExtraAttributes(builder);

        // The content signer is built over the integration object, so the request's self-signature
        // comes from the token's key and not from a key held in this JVM.
        AppletContentSignerBuilder contentSignerBuilder = new AppletContentSignerBuilder(app, provider, digestAlgName, signAlgOID);
        ContentSigner contentSigner = contentSignerBuilder.build(digestAlgName);
        PKCS10CertificationRequest request = builder.build(contentSigner);
        request.getEncoded();

        return request;
    }

    /**
     * Returns the stored map itself, or null if no request has been generated yet.
     */
    public HashMap<FileInfo, byte[]> getExtraFiles() {
        return extraFiles;
    }


    /**
     * Same as the three-argument form with no extra signed attributes.
     */
    public static byte[] buildSignedAttributes(Date time, byte[] hash) throws IOException {
        return buildSignedAttributes(time, hash, null);
    }

    /**
     * Builds the CMS signed attributes as a DER SET: contentType = data, signingTime,
     * messageDigest = hash, then any extra attributes. The DER set orders its elements by
     * encoding, so the returned bytes are the canonical form whose digest is signed. UTCTime only
     * covers the years 1950 to 2049.
     */
    public static byte[] buildSignedAttributes(Date time, byte[] hash, List<Attribute> extraSignedAttributes) throws IOException {

        List<ASN1Encodable> list = new LinkedList<>();
        list.add(new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.pkcs_9_at_contentType, new DERSet(PKCSObjectIdentifiers.data)}));
        list.add(new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.pkcs_9_at_signingTime, new DERSet(new DERUTCTime(time))}));
        list.add(new DERSequence(new ASN1Encodable[]{
                PKCSObjectIdentifiers.pkcs_9_at_messageDigest, new DERSet(new DEROctetString(hash))}));
        if (extraSignedAttributes != null && !extraSignedAttributes.isEmpty()) {
            for (Attribute attr : extraSignedAttributes) {
                // Each extra attribute is rebuilt as SEQUENCE { type, values }, the same shape as
                // the three fixed ones.
                list.add(new DERSequence(new ASN1Encodable[]{attr.getAttrType(), attr.getAttrValues()}));
            }
        }

        ASN1Set set = new DERSet(list.toArray(new ASN1Encodable[0]));

        return set.getEncoded();
    }

    /**
     * Collects the whole stored file into memory, so the size is bounded only by the heap.
     */
    public byte[] readFile(FileType fileType) throws BAIKTokenException, IOException, CertificateException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        app.readFile(fileType, baos);
        return baos.toByteArray();
    }

    public byte[] createPkcs7(byte[] document, boolean attached) throws BAIKTokenException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {
        return createPkcs7(document, attached, null);
    }

    /**
     * The certificates are read in user, CA, root order, and index 0 (the user certificate) is
     * taken as the signer everywhere below.
     */
    public byte[] createPkcs7(byte[] document, boolean attached, List<Attribute> extraSignedAttributes) throws BAIKTokenException, IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {

        byte[] userCertRaw = readFile(FileType.USER_CERTIFICATE);
        byte[] caCertRaw = readFile(FileType.CA_CERTIFICATE);
        byte[] rootCertRaw = readFile(FileType.ROOT_CERTIFICATE);

        X509CertificateHolder userCert = new X509CertificateHolder(userCertRaw);
        X509CertificateHolder caCert = new X509CertificateHolder(caCertRaw);
        X509CertificateHolder rootCert = new X509CertificateHolder(rootCertRaw);

        X509Certificate[] chain = new X509Certificate[]{
                new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert),
                new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCert),
                new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCert),
        };

        // The digest is chosen from the signer key's algorithm, so it stays consistent with the
        // signature OID chosen in the six-argument overload.
        String digestAlgName = DefaultAlgParams.getDefaultDigestAlg(chain[0].getPublicKey().getAlgorithm());
        MessageDigest digest = MessageDigest.getInstance(digestAlgName, provider);
        digest.update(document);
        byte[] hash = digest.digest();

        // The time is read once and embedded in the signed attributes, so the signing time is
        // fixed before the token signs.
        Date now = new Date();
        byte[] signedAttributes = buildSignedAttributes(now, hash, extraSignedAttributes);
        // Reset is required because the same digest instance now hashes the encoded signed
        // attributes, and that second hash is what the signature covers.
        digest.reset();
        digest.update(signedAttributes);
        byte[] saHash = digest.digest();
        // the token signs the hash in reversed byte order
        Functions.reverseByteArray(saHash);
        byte[] signature = app.signHash(saHash);

        // Both the document hash and the signed-attribute bytes go on, so the CMS output carries
        // exactly what was hashed and signed.
        return createPkcs7(hash, signature, signedAttributes, chain, document, attached);
    }

    /**
     * Assembles the CMS from values computed elsewhere and does no hashing or signing of its own.
     * signedAttributes must be the exact bytes whose digest produced signature. chain needs at
     * least three entries, and only the first three are embedded.
     */
    public byte[] createPkcs7(byte[] hash, byte[] signature, byte[] signedAttributes, X509Certificate[] chain, byte[] document, boolean attached) throws IOException, CertificateException, OperatorCreationException, CMSException {

        CMSTypedData msg = new CMSProcessableByteArray(document);

        List<X509Certificate> certChain = new ArrayList<>();
        certChain.add(chain[0]);
        certChain.add(chain[1]);
        certChain.add(chain[2]);
        Store certs = new JcaCertStore(certChain);

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        ByteArrayOutputStream baosDig = new ByteArrayOutputStream();
        // Given the precomputed document hash in place of a real digest calculator.
        DigestCalculatorProvider digProvider = new DummyDigestCalculatorProvider(
                baosDig, hash);

        JcaSignerInfoGeneratorBuilder signerInfoGeneratorBuilder = new JcaSignerInfoGeneratorBuilder(digProvider);
        // Re-parses the caller's encoded attributes so the SignerInfo carries the same attributes
        // that were signed, and not a freshly generated set with a new time.
        signerInfoGeneratorBuilder.setSignedAttributeGenerator(
                new CMSAttributeTableGenerator() {
                    public AttributeTable getAttributes(Map parameters) throws CMSAttributeTableGenerationException {
                        try {
                            // DER bytes parse to a DLSet here. A parse or cast failure is caught
                            // and rethrown as a CMS attribute exception carrying only the message.
                            DLSet set = (DLSet) DERSet.fromByteArray(signedAttributes);
                            return new AttributeTable(set);
                        } catch (Throwable t) {
                            throw new CMSAttributeTableGenerationException(t.getMessage());
                        }
                    }
                }
        );

        ByteArrayOutputStream baosSig = new ByteArrayOutputStream();
        // The signature OID comes from the signer certificate's key algorithm, via the same lookup
        // used for the digest.
        ASN1ObjectIdentifier signAlgOID = DefaultAlgParams.getDefaultSignatureAlgOID(chain[0].getPublicKey().getAlgorithm());

        // Given the already produced signature bytes and the algorithm to record, in place of a
        // real signing key.
        ContentSigner contentSigner = new DummyContentSigner(
                new AlgorithmIdentifier(signAlgOID),
                baosSig, signature);

        // chain[0] supplies the signer identifier, so it must be the certificate whose key made
        // the signature.
        gen.addSignerInfoGenerator(signerInfoGeneratorBuilder.build(contentSigner, chain[0]));
        gen.addCertificates(certs);

        // When attached is true the document is encapsulated in the output. When false the
        // structure is detached, and a verifier must be given the document separately.
        CMSSignedData sd = gen.generate(msg, attached);
        return sd.getEncoded();
    }

}
