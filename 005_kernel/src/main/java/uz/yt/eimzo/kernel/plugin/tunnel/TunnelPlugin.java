package uz.yt.eimzo.kernel.plugin.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.json.JsonTunnelAddressResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.CKCPINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.eimzo.tunnel.client.Client;
import uz.yt.eimzo.tunnel.client.TunnelInfo;
import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;
import uz.yt.idcard.applet.EImzoApplet;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

/**
 * Tunnel plugin creates an encrypted connection to a tunnel server and returns a local address for data exchange.
 *
 */
public class TunnelPlugin extends AbstractPlugin {

    private final static Logger LOG = Logger.getLogger(TunnelPlugin.class.getName());

    /**
     * Created in setProvider from the same provider and used to read key info from software key
     * stores, so it is null until setProvider has run.
     */
    private KeyUtils keyUtils;
    /**
     * Trust anchors handed to every handshake's X509TrustedCertificateProvider; setProvider
     * appends one parsed certificate on each call.
     */
    List<X509Certificate> tunnelRoots = new LinkedList<>();

    /**
     * Base64-encoded DER of the tunnel root certificate; setProvider parses it into tunnelRoots.
     */
    private static String TUNNEL_ROOT = "MIIBnDCCAUQCCQDLsSUwUNtgDzAPBgsqhlwDDwEBAgICAgUAMFAxHjAcBgNVBAMMFUUtSU1aTyBUdW5uZWwgUm9vdCBDQTEhMB8GA1UECgwYRFVLIFlhbmdpIHRleG5vbG9naXlhbGFyMQswCQYDVQQGEwJVWjAgFw0yMzAyMDcwNjU5NThaGA8yMDYzMDIwNzA2NTk1OFowUDEeMBwGA1UEAwwVRS1JTVpPIFR1bm5lbCBSb290IENBMSEwHwYDVQQKDBhEVUsgWWFuZ2kgdGV4bm9sb2dpeWFsYXIxCzAJBgNVBAYTAlVaMGAwGQYJKoZcAw8BAQIBMAwGCiqGXAMPAQECAQEDQwAEQBMMuGXnAJYZHc+Baz4ZgsEa9b7pCNFAlAicQJ8EP4uhXeBkBj2u7Hkx9U9AVJcoUnl7XXLCsCwm2TIqufpAn6MwDwYLKoZcAw8BAQICAgIFAANBAJVwaDgt11ZQk4YVVpQo8/Nom/vp5QN6B9LO34QMWHGGqqi7NR+fNpG1iXJU6oKehxNNppCfA13jmWD/acWfRB4=";

    /**
     * Constructs the tunnel plugin
     */
    public TunnelPlugin() {
        // Registers the plugin under the name "tunnel" with a localized description.
        super("tunnel", I18n.t("plugin.to.create.secure.connection"));
    }

    /**
     * SecureRandom shared by the parameter chooser and by every handshake this instance builds.
     */
    private Random random = new SecureRandom();

    /**
     * Stores the provider, then uses it to build keyUtils and the tunnel root certificate; any
     * parse failure is logged and rethrown unchecked, so the plugin cannot be configured without
     * its root.
     */
    @Override
    public void setProvider(final Provider provider) {
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);

        try {
            // Decodes the embedded Base64 to DER, wraps it in a Bouncy Castle holder and converts
            // it to a JCA X509Certificate with the same provider.
            tunnelRoots.add(
                    new JcaX509CertificateConverter().setProvider(provider)
                            .getCertificate(new X509CertificateHolder(Base64.decode(TUNNEL_ROOT))));
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    /**
     * Create an encrypted tunnel to the server configured for the origin domain.
     *
     * @param wss Session to handle JSON session
     * @param dst_id Destination address identifier (0..255).
     * @param id Identifier of the key used to generate the shared secret key.
     * @return result of sending the JSON response.
     */
    @Func(name = "create_tunnel", desc = "Создать зашифрованного соединения с сервером и вернуть TCP-порт для приема/передачи данных")
    public boolean createTunnel(final WSSession wss,
                                @Arg(name = "dst_id", desc = "Идентификатор адреса назначения (настраивается на сервере)")
                                    String dst_id,
                                @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования "
                                        + "(полученный из фукнции других плагинов)")
                                    String id) {
        // dst_id must parse as a decimal int in 0..255 because it is sent as one byte in the
        // handshake parameters. "7" passes, while "256", "-1" and "abc" all end in the -1024
        // reply; the range check throws so that the same catch handles both kinds of failure.
        int dstId;
        try {
            dstId = Integer.parseInt(dst_id);
            if (dstId < 0 || dstId > 255) {
                throw new IllegalArgumentException();
            }
        } catch (Throwable t) {
            return wss.sendJson(new JsonFailResponse(-1024, I18n.t("dst.id.param.must.be.in.between.0.255")));
        }

        // The calling page's origin comes from the context provider; it decides both which tunnel
        // server is used and which host name the server certificate must carry.
        String origin = contextProvider.getContextValue("origin");
        if (origin == null || origin.isEmpty()) {
            return wss.sendJson(new JsonFailResponse(-1025, I18n.t("failed.to.identify.domain")));
        }
        // Pages opened from a file, or whose origin is reported as the string "null", are treated
        // as localhost. URI.create("localhost:80") parses "localhost" as a scheme with no host, so
        // getHost returns null and the fallback below yields "localhost".
        if (origin.equals("file://") || origin.equals("null")) {
            origin = "localhost:80";
        }
        URI uri;
        try {
            uri = URI.create(origin);
        } catch (Throwable t) {
            return wss.sendJson(new JsonFailResponse(-1026, I18n.t("failed.to.detect.domain")));
        }
        final String tunnelHost = uri.getHost() == null ? "localhost" : uri.getHost();
        // A null result means no system property maps this host to a server address.
        final InetSocketAddress tunnelSocketAddress = getTunnelServerSocketAddress(tunnelHost);
        if (tunnelSocketAddress == null) {
            return wss.sendJson(new JsonFailResponse(-1027,
                    String.format(I18n.t("failed.to.determine.tunnel.ip.port.for.domain.s"), tunnelHost)));
        }

        // id refers to a key session created by other plugins; its type selects the password path,
        // the ID card path, or the -1015 reply at the end.
        final SessionData sessionData = sessionManager.getSessionData(id);
        final SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        // Accepts the server certificate only when one of its general names equals tunnelHost
        // exactly, using case-sensitive String.equals; an empty array or no match throws, which
        // fails the handshake.
        PeerCertificateVerifier pcv = new PeerCertificateVerifier() {
            @Override
            public void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception {
                for (String gn : generalNames) {
                    if (tunnelHost.equals(gn)) {
                        return;
                    }
                }
                throw new Exception(String.format(I18n.t("tunnel.certificate.is.not.supported.for.domain.s"), tunnelHost));
            }
        };
        // Runs after the handshake: it reads the server's status message, fails with the server's
        // text on any nonzero code, and otherwise answers with code 0 and "Success".
        FinishMessageHandler<STPV1Params> fmh = new FinishMessageHandler<STPV1Params>() {
            @Override
            public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement) throws Exception {
                Message m = read(ios.getInputStream());
                if (m.getCode() != 0) {
                    throw new Exception(String.format(I18n.t("failed.to.create.tunnel.s"), m.getMessage()));
                }
                write(ios.getOutputStream(), (byte) 0, "Success");
            }
        };
        // Supplies the client's protocol parameters. The key exchange is always ECDH_SHA256_X,
        // while the cipher engine and mode are each picked uniformly at random from their enums,
        // and peerParams is not consulted. The destination travels as a single byte: dstId 7
        // becomes {0x07}, and 200 becomes 0xC8, which is negative as a Java byte.
        STVP1ParamsProvider stvppp = new STVP1ParamsProvider() {
            @Override
            public STPV1Params get(Context context, STPV1Params peerParams) throws Exception {
                CipherEngine ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
                Mode m = Mode.values()[random.nextInt(Mode.values().length)];
                return new STPV1Params(KeyExchange.ECDH_SHA256_X, ce, m, new byte[]{(byte) dstId});
            }
        };
        // For software key stores the handshake runs inside the password handler, so the key is
        // unlocked and used within the same callback.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
                || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            try {
                // The one-element array lets the anonymous handler pass its reply back out, since
                // locals captured by the inner class must be effectively final.
                final JsonResponse[] resp = new JsonResponse[1];
                // Handler contract as used here: false means the password was not accepted and a
                // warning was shown; true means the attempt is finished and resp[0] holds either
                // the tunnel address or an error. A null return means the user cancelled.
                String password = askKeyPassword(I18n.t("key.password"),
                        String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")),
                        sessionData,
                        false,
                        true,
                        new PasswordHandler() {
                            @Override
                            public boolean handle(String password) {
                                try {
                                    CertificateKeyInfo cki;
                                    try {
                                        if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                            // A PFX file is reopened from its path on every
                                            // attempt, so a wrong password shows up while loading.
                                            // A YTKS store is already loaded in the session, so
                                            // only its key entry needs the password.
                                            KeyStore keyStore = KeyStore.getInstance("PKCS12");

                                            try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                                keyStore.load(fis, password.toCharArray());
                                            }

                                            String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                            cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                        } else {
                                            cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
                                                    (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                        }
                                    } catch (IOException e) {
                                        // That text is the message the JDK PKCS12 loader uses for
                                        // a bad password; any other IOException goes to the outer
                                        // catch and becomes the error reply.
                                        if (e.getMessage().equals("keystore password was incorrect")) {
                                            JOptionPane.showMessageDialog(null,
                                                    I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"),
                                                    I18n.t("attention"),
                                                    JOptionPane.WARNING_MESSAGE);
                                            return false;
                                        }
                                        throw e;
                                    } catch (UnrecoverableKeyException e) {
                                        // A wrong key password can also show up when the private
                                        // key entry is recovered, and it is handled the same way.
                                        JOptionPane.showMessageDialog(null,
                                                I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"),
                                                I18n.t("attention"),
                                                JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    }

                                    // The generator captures cki: the shared secret comes from the
                                    // software private key and the server certificate, and cki's
                                    // certificate is the one the client presents.
                                    STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider,
                                            random,
                                            new X509TrustedCertificateProvider(tunnelRoots),
                                            stvppp, new SharedKeyGenerator() {
                                        @Override
                                        public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) {
                                            return CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), peerCertificate, keyExchange);
                                        }

                                        @Override
                                        public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                            return cki.getCertificate();
                                        }
                                    }, fmh, pcv);

                                    Client client = new Client();
                                    // Connects directly, bypassing any configured proxy, and gives
                                    // up after 10 * 1000 = 10000 ms.
                                    Socket serverSocket = new Socket(Proxy.NO_PROXY);
                                    serverSocket.connect(tunnelSocketAddress, 10 * 1000);
                                    // openTunnel runs the handshake, including the certificate
                                    // check and the finish exchange above, and returns the local
                                    // address the page should connect to.
                                    TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                                    // An IP socket address is reported as a host string plus port;
                                    // any other address type falls back to its toString form.
                                    if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                        InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                        resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                                    } else {
                                        resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                                    }
                                    return true;
                                } catch (Throwable t) {
                                    // Any other failure still returns true, so no new password is
                                    // requested; the error becomes the reply unless a result was
                                    // already stored.
                                    LOG.log(Level.SEVERE, name, t);
                                    if (resp[0] == null) {
                                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    }
                                    return true;
                                }
                            }
                        });
                // Cancellation is checked first; otherwise whatever the handler stored in resp[0]
                // is sent.
                if (password == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }
                return wss.sendJson(resp[0]);
            } catch (Throwable t) {
                // Failures outside the handler, such as inside askKeyPassword itself, are reported
                // as a runtime-exception reply.
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            // ID card path: it first makes a silent attempt with a saved PIN, then shows the PIN
            // dialog if that attempt did not get past the PIN check.
            try {
                final JsonResponse[] resp = new JsonResponse[1];
                // Starts as true and is cleared only once a saved PIN has been validated; any
                // earlier exit leaves it true, so the dialog below is shown.
                final boolean[] showPinCodeDialog = new boolean[]{true};
                List<String> readers = IDCardPlugin.listCardTerminals();
                // The saved-PIN attempt runs only when exactly one reader is attached; with none
                // or several, the flag stays true and the device is chosen in the dialog.
                if (readers.size() == 1) {
                    final String readerName = readers.get(0);
                    IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                        @Override
                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                            try {
                                // Each early return below leaves the flag set and hands over to
                                // the PIN dialog. That happens when the applet is not
                                // PERSONALIZED, the PIN has 3 or fewer tries left, no PIN is saved
                                // for this card, or the card rejects the saved PIN.
                                if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }
                                // With 3 tries left the saved PIN is not sent at all; with 4 tries
                                // left it is.
                                if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The card's serial number, hex-encoded, is the key under which a
                                // PIN is saved and looked up.
                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                String certSN = Hex.toHexString(baos.toByteArray());

                                String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                if (pinCode == null) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                try {
                                    applet.validatePIN(pinCode);
                                } catch (InvalidUserPINException pe) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // From here on, failures do not lead to the PIN dialog. They are
                                // reported in an error box and in the reply, and the callback
                                // returns false.
                                showPinCodeDialog[0] = false;
                                // The certificate read from the card is the one presented to the
                                // server.
                                PKI pki = new PKI(applet, provider);
                                X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

                                // Here the applet performs the key agreement: PKI converts the
                                // server's public key to a point encoding, the card's
                                // ECDH_X_SHA256 exchange takes that point, and its output is the
                                // shared secret.
                                STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider,
                                        random,
                                        new X509TrustedCertificateProvider(tunnelRoots),
                                        stvppp, new SharedKeyGenerator() {
                                    @Override
                                    public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
                                        byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                        return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                    }

                                    @Override
                                    public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                        return certificate;
                                    }
                                }, fmh, pcv);

                                Client client = new Client();
                                // The Socket(host, port) constructor resolves the host and
                                // connects at once.
                                Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                                if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                    InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                    resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                                } else {
                                    resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                                }
                                return true;
                            } catch (Throwable t) {
                                // Every failure, whether before or after the PIN check, is shown
                                // to the user; the flag then decides whether the dialog below
                                // runs.
                                JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                                // Past the PIN check no dialog follows, so the error is the reply.
                                if (!showPinCodeDialog[0]) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return false;
                            }
                        }
                    });
                }
                // Reached when the saved-PIN attempt was skipped or stopped before validation; if
                // it got past validation, resp[0] already holds the address or the error.
                if (showPinCodeDialog[0]) {
                    // Handler contract as used here: it returns the result of runCardCommand, so
                    // false means not handled (a wrong PIN or other card error, already shown to
                    // the user) and true means resp[0] is set. A null return means the user
                    // cancelled.
                    CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                        @Override
                        public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                            try {
                                boolean handled = IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                    @Override
                                    public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                        try {
                                            // The entered PIN arrives as a char array and is
                                            // turned into a String for the applet.
                                            String pinCode = new String(pinCodeInfo.getPincode());
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            // The serial is read before validation so that the PIN
                                            // can be saved under it once the tunnel is open.
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                            String certSN = Hex.toHexString(baos.toByteArray());
                                            applet.validatePIN(pinCode);

                                            PKI pki = new PKI(applet, provider);
                                            X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

                                            STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider,
                                                    random,
                                                    new X509TrustedCertificateProvider(tunnelRoots),
                                                    stvppp, new SharedKeyGenerator() {
                                                @Override
                                                public byte[] generate(Context context, X509Certificate peerCertificate, KeyExchange keyExchange) throws Exception {
                                                    byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                                    return applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);
                                                }

                                                @Override
                                                public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                                    return certificate;
                                                }
                                            }, fmh, pcv);

                                            Client client = new Client();
                                            Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                            TunnelInfo ti = client.openTunnel(serverSocket, clientHandshake);
                                            if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                                InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                                resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort());
                                            } else {
                                                resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString());
                                            }

                                            // The PIN is saved only after the tunnel has opened,
                                            // so the silent attempt reuses only a PIN that worked
                                            // end to end.
                                            IDCardPlugin.savePINCode(certSN, pinCode);

                                            return true;
                                        } catch (InvalidUserPINException pe) {
                                            // Zero tries left means the PIN is blocked; otherwise
                                            // the dialog shows the remaining count, for example 2.
                                            if (pe.getTriesRemaining() == 0) {
                                                JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"),
                                                        I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                                            } else {
                                                JOptionPane.showMessageDialog(null,
                                                        String.format(I18n.t("pin.code.is.incorrect.left.d.tries"),
                                                                pe.getTriesRemaining()),
                                                        I18n.t("attention"),
                                                        JOptionPane.WARNING_MESSAGE);
                                            }
                                            return false;
                                        } catch (Throwable t) {
                                            // Other card or tunnel failures are shown and reported
                                            // as not handled, and resp[0] stays unset here.
                                            JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                                            return false;
                                        }
                                    }
                                });
                                return handled;
                            } catch (Throwable t) {
                                // Failures of runCardCommand itself become the reply and end the
                                // dialog with true.
                                LOG.log(Level.SEVERE, name, t);
                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                return true;
                            }
                        }
                    }, new TokenUIHelper[]{SupportedTokenUIHelpers.get(CKCType.EIMZO)});
                    // Cancel gives the -5001 reply; a handled result falls through to send
                    // resp[0].
                    if (pinCodeInfo == null) {
                        return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                    }
                }
                // Sends whatever the saved-PIN attempt or the dialog stored.
                return wss.sendJson(resp[0]);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
            }
        }
        // Session types other than the three handled above cannot be used for a tunnel.
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    private InetSocketAddress getTunnelServerSocketAddress(String host) {
        Properties p = System.getProperties();
        for (Map.Entry<Object, Object> e : p.entrySet()) {
            String key = e.getKey().toString();
            if (key.startsWith("tunnel.")) {
                // A domain such as "example.uz" contains a dot, and only keys with exactly two
                // dot-separated parts are considered, so the domain has to be stored hex-encoded.
                String[] cols = key.split("\\.");
                if (cols.length == 2) {
                    try {
                        // The hex bytes are turned into text with the platform default charset and
                        // compared to host with exact, case-sensitive equals.
                        String domain = new String(Hex.decode(cols[1]));
                        if (!host.equals(domain)) {
                            continue;
                        }
                        // An IPv6 literal contains colons and splits into more than two parts, so
                        // it is skipped; a host name works as the first part.
                        String[] ipport = e.getValue().toString().split("\\:");
                        if (ipport.length != 2) {
                            continue;
                        }
                        // InetSocketAddress resolves the host name here. A non-numeric port or a
                        // port outside 0..65535 throws, and the failure is logged at WARNING
                        // before the loop moves on.
                        return new InetSocketAddress(ipport[0], Integer.parseInt(ipport[1]));
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, "Failed to get tunnel socket address for {0}: {1}", new Object[]{host, t.getMessage()});
                    }
                }
            }
        }
        return null;
    }
}
