/*
 * Stand-in for the maker's PKI library: CMS SignedData on BouncyCastle, chain[0] signing.
 */
package uz.yt.cams.us.common.pki;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uz.yt.pkix.DefaultAlgParams;

public class DocumentSigner {
    private final Provider provider;
    private final X509Certificate[] chain;
    private final PrivateKey privateKey;

    public DocumentSigner(Provider provider, X509Certificate[] chain, PrivateKey privateKey) {
        this.provider = provider;
        this.chain = chain;
        this.privateKey = privateKey;
    }

    public byte[] getPkcs7(byte[] data, boolean attached) throws OperatorCreationException, CMSException, CertificateEncodingException, java.io.IOException {
        return sign(null, data, attached);
    }

    public byte[] appendPkcs7Attached(byte[] pkcs7) throws OperatorCreationException, CMSException, CertificateEncodingException, java.io.IOException {
        CMSSignedData signed = new CMSSignedData(pkcs7);
        if (signed.getSignedContent() == null) {
            throw new CMSException("PKCS#7 holds no document");
        }
        return sign(signed, (byte[]) signed.getSignedContent().getContent(), true);
    }

    public byte[] appendPkcs7Detached(byte[] pkcs7, byte[] data) throws OperatorCreationException, CMSException, CertificateEncodingException, java.io.IOException {
        return sign(new CMSSignedData(new CMSProcessableByteArray(data), pkcs7), data, false);
    }

    private byte[] sign(CMSSignedData existing, byte[] data, boolean attached) throws OperatorCreationException, CMSException, CertificateEncodingException, java.io.IOException {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        String alg = DefaultAlgParams.getDefaultSignatureAlg(privateKey.getAlgorithm());
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                .build(new JcaContentSignerBuilder(alg).setProvider(provider).build(privateKey), chain[0]));
        generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
        if (existing != null) {
            generator.addSigners(existing.getSignerInfos());
            generator.addCertificates(existing.getCertificates());
        }
        return generator.generate(new CMSProcessableByteArray(data), attached).getEncoded();
    }
}
