/*
 * Stand-in for the maker's tunnel library: the client side of the STPV1 handshake. It sends the
 * parameters and an IV, checks the server's chain against the roots and asks the caller's verifier
 * about it, presents the caller's certificate, derives the shared key through the caller, and
 * hands the encrypted connection to the finish handler.
 */
package uz.yt.eimzo.tunnel.client.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;

public class STPV1ClientHandshake {
    private final Provider provider;
    private final Random random;
    private final X509TrustedCertificateProvider trusted;
    private final STVP1ParamsProvider paramsProvider;
    private final SharedKeyGenerator sharedKeyGenerator;
    private final FinishMessageHandler<STPV1Params> finishMessageHandler;
    private final PeerCertificateVerifier peerCertificateVerifier;

    public STPV1ClientHandshake(Provider provider, Random random, X509TrustedCertificateProvider trusted,
                                STVP1ParamsProvider paramsProvider, SharedKeyGenerator sharedKeyGenerator,
                                FinishMessageHandler<STPV1Params> finishMessageHandler,
                                PeerCertificateVerifier peerCertificateVerifier) {
        this.provider = provider;
        this.random = random;
        this.trusted = trusted;
        this.paramsProvider = paramsProvider;
        this.sharedKeyGenerator = sharedKeyGenerator;
        this.finishMessageHandler = finishMessageHandler;
        this.peerCertificateVerifier = peerCertificateVerifier;
    }

    /**
     * Returns the encrypted streams of the connection.
     */
    public InputOutputStream handshake(Socket socket) throws Exception {
        Context context = new Context();
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        STPV1Params params = paramsProvider.get(context, null);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        params.write(out);
        STPV1Params.writeBlob(out, iv);

        CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
        List<X509Certificate> chain = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(STPV1Params.readBlob(in))));
        }
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate root : trusted.getRoots()) {
            anchors.add(new TrustAnchor(root, null));
        }
        PKIXParameters pkix = new PKIXParameters(anchors);
        pkix.setRevocationEnabled(false);
        CertPathValidator.getInstance("PKIX", provider).validate(cf.generateCertPath(chain), pkix);
        X509Certificate server = chain.get(0);
        List<String> names = new ArrayList<>();
        if (server.getSubjectAlternativeNames() != null) {
            for (List<?> gn : server.getSubjectAlternativeNames()) {
                names.add(String.valueOf(gn.get(1)));
            }
        }
        peerCertificateVerifier.verify(context, server, names.toArray(new String[0]));

        STPV1Params.writeBlob(out, sharedKeyGenerator.getCertificate(context, server).getEncoded());
        byte[] key = sharedKeyGenerator.generate(context, server, params.getKeyExchange());
        InputOutputStream ios = params.encrypt(in, out, key, iv, true);
        finishMessageHandler.handle(context, ios, new Agreement<>(params, key));
        return ios;
    }
}
