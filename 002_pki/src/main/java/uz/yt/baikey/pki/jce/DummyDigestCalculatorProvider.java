/*
 * Supplies DummyDigestCalculator instances that all share the one output stream and preset digest
 * given here. Only the algorithm identifier varies, taken from each request, so any algorithm
 * asked for is accepted and gets back the same digest.
 */
package uz.yt.baikey.pki.jce;

import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * BouncyCastle {@link DigestCalculatorProvider} implementation that will always return the same digest
 */
public class DummyDigestCalculatorProvider implements DigestCalculatorProvider {

    private final OutputStream outputStream;
    private final byte[] digest;

    public DummyDigestCalculatorProvider(OutputStream outputStream, byte[] digest) {
        this.outputStream = outputStream;
        this.digest = digest;
    }

    public DigestCalculator get(AlgorithmIdentifier digestAlgorithmIdentifier) throws OperatorCreationException {
        return new DummyDigestCalculator(digestAlgorithmIdentifier, outputStream, digest);
    }
}
