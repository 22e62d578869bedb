/*
 * Stand-in RFC 3161 time-stamp server over HTTP: answers POSTed requests with tokens signed by a
 * TSA key and certificate it makes at start.
 * Usage: TimeStampServer <port>
 */
package standin.tsa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpServer;

import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class TimeStampServer {
    private static final String KEY_ALG = "OZMST-286-2024-2";

    private final Provider provider = YTProvider.configure(new BouncyCastleProvider());
    private final AtomicLong serial = new AtomicLong(1);
    private final TimeStampResponseGenerator generator;
    private HttpServer server;

    public TimeStampServer() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALG, provider);
        kpg.initialize(DefaultAlgParams.getDefaultKeyParamSpec(KEY_ALG));
        KeyPair key = kpg.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name("CN=Stand-in TSA");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L * 365), name, key.getPublic());
        b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        String signAlg = DefaultAlgParams.getDefaultSignatureAlg(KEY_ALG);
        X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(
                b.build(new JcaContentSignerBuilder(signAlg).setProvider(provider).build(key.getPrivate())));
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build())
                        .build(new JcaContentSignerBuilder(signAlg).setProvider(provider).build(key.getPrivate()), cert),
                new JcaDigestCalculatorProviderBuilder().setProvider(provider).build().get(
                        new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.setTSA(new GeneralName(name));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            try (InputStream in = exchange.getRequestBody()) {
                TimeStampRequest request = new TimeStampRequest(in);
                reply = generator.generate(request, BigInteger.valueOf(serial.getAndIncrement()), new Date()).getEncoded();
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new TimeStampServer().start(Integer.parseInt(args[0]));
        System.out.println("time-stamp server on http://127.0.0.1:" + port + "/");
    }
}
