/*
 * Wraps a security provider for key work: creates, opens, saves and serializes YTKS key stores,
 * takes a private key with its X.509 chain out of a store, generates key pairs with default
 * parameters for an algorithm, and builds signed PKCS#10 requests. Key stores are looked up by
 * type alone, while key generation and request signing use the provider passed to the constructor.
 * A null password throws NullPointerException in every store method.
 */
package uz.yt.eimzo.kernel.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.pkix.DefaultAlgParams;

/**
 * Key stores, key pairs and PKCS#10 requests through the program's provider.
 */
public class KeyUtils {
    /**
     * Passed to KeyStore.getInstance without a provider, so the first installed provider offering
     * it is used.
     */
    public static final String KEYSTORE_TYPE = "YTKS";

    /**
     * Opens a YTKS store for reading its certificates; keys still need the user's password.
     */
    public static final char[] KEYSTORE_READ_ONLY_DIGEST_KEY = {};

    /**
     * Used by name for key generation and directly for signing PKCS#10 requests.
     */
    private final Provider provider;

    public KeyUtils(Provider provider) {
        this.provider = provider;
    }

    public KeyStore createKeyStore(String password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        // Loading a null stream makes an empty store.
        ks.load(null, password.toCharArray());
        return ks;
    }

    public KeyStore openKeyStore(String path, String password) throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream in = new FileInputStream(path)) {
            // The file is closed even when load fails, for example on a wrong password.
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    public void saveKeyStore(KeyStore keyStore, String path, String password) throws GeneralSecurityException, IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /**
     * Like saveKeyStore, but returns the encoded store as bytes.
     */
    public byte[] writeKeyStore(KeyStore keyStore, String password) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password.toCharArray());
        return out.toByteArray();
    }

    public CertificateKeyInfo fetchKeyInfo(KeyStore keyStore, String alias, String password) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Key key = keyStore.getKey(alias, password.toCharArray());
        Certificate[] chain = keyStore.getCertificateChain(alias);
        // Both a private key and a chain are needed: an unknown alias or a certificate-only entry
        // gives a null key, and an entry without a chain gives a null chain.
        if (!(key instanceof PrivateKey) || chain == null) {
            throw new KeyStoreException("no key entry " + alias);
        }
        X509Certificate[] certificates = new X509Certificate[chain.length];
        // Each element is cast, so a chain holding another certificate type throws
        // ClassCastException.
        for (int i = 0; i < chain.length; i++) {
            certificates[i] = (X509Certificate) chain[i];
        }
        return new CertificateKeyInfo(certificates, (PrivateKey) key);
    }

    /**
     * The seed is added to the random source, it does not replace it.
     */
    public KeyPair generateKeyPair(byte[] seed, String algName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // The held provider must be installed under its name, or NoSuchProviderException is
        // thrown.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algName, provider.getName());
        SecureRandom random = new SecureRandom();
        random.setSeed(seed);
        // Callers choose only the algorithm name; DefaultAlgParams supplies its parameters.
        kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(algName), random);
        return kpg.generateKeyPair();
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subjectX500) throws OperatorCreationException {
        return makePKCS10Request(keyPair, subjectX500, null);
    }

    public PKCS10CertificationRequest makePKCS10Request(KeyPair keyPair, String subjectX500, Map<ASN1ObjectIdentifier, ASN1Encodable> attrs) throws OperatorCreationException {
        // The subject is parsed as an X.500 name, such as "CN=Card Holder,O=Org"; the request
        // carries the pair's public key.
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Name(subjectX500), keyPair.getPublic());
        if (attrs != null) {
            for (Map.Entry<ASN1ObjectIdentifier, ASN1Encodable> e : attrs.entrySet()) {
                builder.addAttribute(e.getKey(), e.getValue());
            }
        }
        // The signature algorithm follows the public key's algorithm, and the pair's private key
        // signs, so the request proves possession of that key.
        String alg = DefaultAlgParams.getDefaultSignatureAlg(keyPair.getPublic().getAlgorithm());
        return builder.build(new JcaContentSignerBuilder(alg).setProvider(provider).build(keyPair.getPrivate()));
    }
}
