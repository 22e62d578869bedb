/*
 * Stand-in tunnel server: speaks the STPV1 handshake with a root and server certificate it makes
 * at start (the server's DNS name is its host argument), and relays each tunnel to the destination
 * its dst_id maps to.
 * Usage: TunnelServer <host> <port> <dst_id>=<host>:<port> ...
 */
package uz.yt.eimzo.tunnel.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import uz.yt.cipher.CipherUtil;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;

public class TunnelServer {
    private static final Logger LOG = Logger.getLogger(TunnelServer.class.getName());
    private static final String KEY_ALG = "OZMST-286-2024-2";

    private final BouncyCastleProvider provider = YTProvider.configure(new BouncyCastleProvider());
    private final Map<Integer, InetSocketAddress> destinations = new HashMap<>();
    private final X509Certificate[] chain = new X509Certificate[2];
    private PrivateKey serverKey;

    public static void main(String[] args) throws Exception {
        TunnelServer server = new TunnelServer();
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=");
            String[] hp = kv[1].split(":");
            server.destinations.put(Integer.parseInt(kv[0]), new InetSocketAddress(hp[0], Integer.parseInt(hp[1])));
        }
        server.serve(args[0], Integer.parseInt(args[1]));
    }

    private void serve(String host, int port) throws Exception {
        Security.addProvider(provider);
        KeyPair root = generate();
        KeyPair key = generate();
        chain[1] = issue("CN=Tunnel Root", root, root.getPublic(), null);
        chain[0] = issue("CN=" + host, root, key.getPublic(), host);
        serverKey = key.getPrivate();
        try (ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(host))) {
            LOG.info("tunnel server on " + ss.getLocalSocketAddress());
            while (true) {
                Socket s = ss.accept();
                new Thread(() -> handle(s), "tunnel-session").start();
            }
        }
    }

    private void handle(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            STPV1Params params = STPV1Params.read(in);
            byte[] iv = STPV1Params.readBlob(in);
            out.writeInt(chain.length);
            for (X509Certificate c : chain) {
                STPV1Params.writeBlob(out, c.getEncoded());
            }
            X509Certificate client = (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                    .generateCertificate(new ByteArrayInputStream(STPV1Params.readBlob(in)));
            byte[] key = CipherUtil.makeSharedSecretKey(serverKey, client, params.getKeyExchange());
            InputOutputStream ios = params.encrypt(in, out, key, iv, false);
            FinishMessageHandler<STPV1Params> status = new FinishMessageHandler<STPV1Params>() {
                @Override
                public void handle(uz.yt.eimzo.tunnel.common.Context context, InputOutputStream ios, uz.yt.eimzo.tunnel.common.dto.Agreement<STPV1Params> agreement) {
                }
            };
            InetSocketAddress dst = destinations.get(params.getDst()[0] & 0xFF);
            if (dst == null) {
                status.write(ios.getOutputStream(), (byte) 1, "unknown destination");
                socket.close();
                return;
            }
            Socket target = new Socket(dst.getAddress(), dst.getPort());
            status.write(ios.getOutputStream(), (byte) 0, "OK");
            status.read(ios.getInputStream());
            InputOutputStream.pump(ios.getInputStream(), target.getOutputStream(), target, socket);
            InputOutputStream.pump(target.getInputStream(), ios.getOutputStream(), target, socket);
        } catch (Exception e) {
            LOG.log(Level.WARNING, "tunnel session", e);
        }
    }

    private KeyPair generate() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(KEY_ALG, provider);
        g.initialize(DefaultAlgParams.getDefaultKeyParamSpec(KEY_ALG));
        return g.generateKeyPair();
    }

    private X509Certificate issue(String subject, KeyPair issuer, java.security.PublicKey key, String dnsName) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=Tunnel Root"), BigInteger.valueOf(now),
                new Date(now - 60000), new Date(now + 86400000L * 365), new X500Name(subject), key);
        if (dnsName != null) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dnsName)));
        } else {
            b.addExtension(Extension.basicConstraints, true, new org.bouncycastle.asn1.x509.BasicConstraints(true));
        }
        return new JcaX509CertificateConverter().setProvider(provider).getCertificate(b.build(
                new JcaContentSignerBuilder(DefaultAlgParams.getDefaultSignatureAlg(KEY_ALG)).setProvider(provider).build(issuer.getPrivate())));
    }
}
