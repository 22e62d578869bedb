/*
 * Stands in as a BouncyCastle ContentSigner whose algorithm identifier, output stream and
 * signature are all fixed at construction and returned unchanged. The signature therefore does not
 * depend on anything written to the stream, and what happens to written bytes is up to the stream
 * the caller supplied.
 */
package uz.yt.baikey.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;

/**
 * BouncyCastle {@link ContentSigner} implementation that will always return the same signature
 */
public class DummyContentSigner implements ContentSigner {

    private final AlgorithmIdentifier algorithmIdentifier;
    private final OutputStream outputStream;
    private final byte[] signature;

    public DummyContentSigner(AlgorithmIdentifier algorithmIdentifier, OutputStream outputStream, byte[] signature) {
        this.algorithmIdentifier = algorithmIdentifier;
        this.outputStream = outputStream;
        this.signature = signature;
    }

    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmIdentifier;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public byte[] getSignature() {
        return signature;
    }

}
