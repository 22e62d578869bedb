/*
 * Builds BouncyCastle ContentSigners that hash the content written to their output stream with a
 * JCA MessageDigest from the given provider, then get the signature from the app's signHash over
 * that hash. The hash passes through Functions.reverseByteArray before signing. The reported
 * algorithm identifier is always signAlgOID with no parameters. Callers write all content first
 * and then call getSignature; the digest is finished and reset there, so a second call signs the
 * hash of whatever was written after the first.
 */
package uz.yt.baikey.pki.jce;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.io.DigestOutputStream;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.RuntimeOperatorException;

import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.Functions;

public class AppletContentSignerBuilder {

    private final BAIKTokenEIMZOIntegration app;
    private final Provider provider;
    private final String digestAlgName;
    private final ASN1ObjectIdentifier signAlgOID;

    public AppletContentSignerBuilder(BAIKTokenEIMZOIntegration app, Provider provider, String digestAlgName, ASN1ObjectIdentifier signAlgOID) {
        this.app = app;
        this.provider = provider;
        this.digestAlgName = digestAlgName;
        this.signAlgOID = signAlgOID;
    }

    /**
     * Each instance owns its own MessageDigest, wrapped in BouncyCastle's Digest interface so that
     * DigestOutputStream can feed it.
     */
    class AppletContentSigner implements ContentSigner {
        private final DigestOutputStream dos;

        public AppletContentSigner() throws NoSuchAlgorithmException {
            this(digestAlgName);
        }

        public AppletContentSigner(String digestAlg) throws NoSuchAlgorithmException {
            // Looking the digest up here makes an unknown algorithm name fail when the signer is
            // built, with NoSuchAlgorithmException, rather than when it signs.
            final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
            this.dos = new DigestOutputStream(new Digest() {
                @Override
                public String getAlgorithmName() {
                    return digest.getAlgorithm();
                }

                @Override
                public int getDigestSize() {
                    // The buffer filled by getDigest is sized from this.
                    return digest.getDigestLength();
                }

                @Override
                public void update(byte in) {
                    digest.update(in);
                }

                @Override
                public void update(byte[] in, int inOff, int len) {
                    digest.update(in, inOff, len);
                }

                @Override
                public int doFinal(byte[] out, int outOff) {
                    // digest() both finishes and resets the MessageDigest, so later writes start a
                    // fresh hash.
                    byte[] d = digest.digest();
                    System.arraycopy(d, 0, out, outOff, d.length);
                    return d.length;
                }

                @Override
                public void reset() {
                    digest.reset();
                }
            });
        }

        public AlgorithmIdentifier getAlgorithmIdentifier() {
            return new AlgorithmIdentifier(signAlgOID);
        }

        public OutputStream getOutputStream() {
            return dos;
        }

        public byte[] getSignature() {
            try {
                byte[] hash = dos.getDigest();

                // The return value is not used, so any change this makes must be to the hash array
                // itself, which is what signHash receives.
                Functions.reverseByteArray(hash);

                return app.signHash(hash);
            } catch (Throwable t) {
                throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
            }
        }
    }

    public ContentSigner build() throws NoSuchAlgorithmException {
        return new AppletContentSigner();
    }

    /**
     * The digest name given here replaces the builder's default, but the reported identifier stays
     * signAlgOID.
     */
    public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
        return new AppletContentSigner(digestAlg);
    }
}
