/*
 * Stands in as a BouncyCastle DigestCalculator whose algorithm identifier, output stream and
 * digest are all fixed at construction and handed back unchanged. The digest therefore does not
 * depend on anything written to the stream, and what happens to written bytes is up to the stream
 * the caller supplied.
 */
package uz.yt.baikey.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

/**
 * BouncyCastle {@link DigestCalculator} implementation that will always return the same digest
 */
public class DummyDigestCalculator implements DigestCalculator {

    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculator(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] digest) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.digest = digest;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public byte[] getDigest() {
        return digest;
    }
}
