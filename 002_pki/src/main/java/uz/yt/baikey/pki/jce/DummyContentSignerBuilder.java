/*
 * Builds BouncyCastle ContentSigners that report a preset hash and signature instead of computing
 * them. Bytes written to the output stream are dropped, getDigest yields the hash given to the
 * builder, and getSignature returns the given signature. The provider's MessageDigest is looked up
 * only to check the algorithm name and to supply its name and reset. The reported identifier is
 * signAlgOID with no parameters.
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

public class DummyContentSignerBuilder {

    private final Provider provider;
    private final byte[] hash;
    private final byte[] signature;
    private final String digestAlgName;
    private final ASN1ObjectIdentifier signAlgOID;

    public DummyContentSignerBuilder(Provider provider, byte[] hash, byte[] signature, String digestAlgName, ASN1ObjectIdentifier signAlgOID) {
        this.provider = provider;
        this.hash = hash;
        this.signature = signature;
        this.digestAlgName = digestAlgName;
        this.signAlgOID = signAlgOID;
    }

    /**
     * Inside this builder the name refers to this inner class, not to the package's top-level
     * DummyContentSigner.
     */
    class DummyContentSigner implements ContentSigner {
        private final DigestOutputStream dos;

        public DummyContentSigner() throws NoSuchAlgorithmException {
            this(digestAlgName);
        }

        public DummyContentSigner(String digestAlg) throws NoSuchAlgorithmException {
            final MessageDigest digest = MessageDigest.getInstance(digestAlg, provider);
            this.dos = new DigestOutputStream(new Digest() {
                @Override
                public String getAlgorithmName() {
                    return digest.getAlgorithm();
                }

                @Override
                public int getDigestSize() {
                    // DigestOutputStream.getDigest allocates this many bytes and passes them to
                    // doFinal, so a 32-byte preset hash fills the result exactly.
                    return 32;
                }

                @Override
                public void update(byte in) {
                    // input is ignored, the digest is preset
                }

                @Override
                public void update(byte[] in, int inOff, int len) {
                    // input is ignored, the digest is preset
                }

                @Override
                public int doFinal(byte[] out, int outOff) {
                    // Ignores any data written and copies the builder's preset hash, which every
                    // signer from this builder shares.
                    System.arraycopy(hash, 0, out, outOff, hash.length);
                    return hash.length;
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
                // Returns the same preset array on each call, whatever was written to the stream.
                return signature;
            } catch (Throwable t) {
                throw new RuntimeOperatorException("exception obtaining signature: " + t.getMessage(), t);
            }
        }
    }

    public ContentSigner build() throws NoSuchAlgorithmException {
        return new DummyContentSigner();
    }

    /**
     * Only the digest that is looked up changes; the hash, the signature and the reported
     * identifier stay those of the builder.
     */
    public ContentSigner build(String digestAlg) throws NoSuchAlgorithmException {
        return new DummyContentSigner(digestAlg);
    }
}
