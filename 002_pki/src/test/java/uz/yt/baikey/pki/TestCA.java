/*
 * Builds a three-level certificate hierarchy for tests with the OZMST-286-2024-2 algorithm: a
 * self-signed root, a CA signed by the root, and user certificates signed by the CA. If BC is
 * already registered, that provider is used; otherwise a Bouncy Castle instance configured by
 * YTProvider is registered. Each TestCA has its own fresh keys and serial counter, so certificates
 * from two instances do not chain to each other.
 */
package uz.yt.baikey.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

/**
 * A root and a CA made with the configured provider, issuing certificates for the tests.
 */
public class TestCA {
    /**
     * Static, so the provider is resolved once per class load, before any instance key is
     * generated.
     */
    public static final BouncyCastleProvider PROVIDER = provider();
    public static final String KEY_ALG = "OZMST-286-2024-2";

    public final KeyPair rootKey = generate();
    public final KeyPair caKey = generate();
    public final X509Certificate root;
    public final X509Certificate ca;
    private long serial = 1;

    private static BouncyCastleProvider provider() {
        // An already registered BC is used as is. Otherwise a new one is configured and added, so
        // later lookups by name find it.
        BouncyCastleProvider bc = (BouncyCastleProvider) Security.getProvider("BC");
        if (bc == null) {
            bc = YTProvider.configure(new BouncyCastleProvider());
            Security.addProvider(bc);
        }
        return bc;
    }

    public TestCA() throws Exception {
        // The root is signed by its own key, with subject equal to issuer; the CA is signed by the
        // root key. Both get basicConstraints CA=true.
        root = issue("CN=Test Root", rootKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), true);
        ca = issue("CN=Test CA", caKey.getPublic(), "CN=Test Root", rootKey.getPrivate(), true);
    }

    /**
     * Wraps checked exceptions in IllegalStateException, so it can be called from the field
     * initializers above.
     */
    public static KeyPair generate() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance(KEY_ALG, PROVIDER);
            g.initialize(DefaultAlgParams.getDefaultKeyParamSpec(KEY_ALG));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * User certificates are signed by the CA key, with CA=false and the next serial.
     */
    public X509Certificate issue(String subject, PublicKey key) throws Exception {
        return issue(subject, key, "CN=Test CA", caKey.getPrivate(), false);
    }

    /**
     * Ordered leaf first, then CA, then root.
     */
    public X509Certificate[] chain(X509Certificate user) {
        return new X509Certificate[]{user, ca, root};
    }

    private X509Certificate issue(String subject, PublicKey key, String issuer, PrivateKey signer, boolean isCA) throws Exception {
        Date now = new Date();
        // Serials count up per instance: root 1, CA 2, first user 3. Validity runs from one minute
        // ago to 365 days ahead (86400000 ms times 365), so a fresh certificate is already valid
        // when it is checked.
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial++),
                new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L * 365), new X500Name(subject), key);
        // basicConstraints is marked critical.
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
        return new JcaX509CertificateConverter().setProvider(PROVIDER).getCertificate(b.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(KEY_ALG)).setProvider(PROVIDER).build(signer)));
    }
}
