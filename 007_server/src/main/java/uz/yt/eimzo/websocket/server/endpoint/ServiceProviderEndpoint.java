/*
 * Serves a WebSocket endpoint that receives JSON function calls. The built-in calls version,
 * apidoc and apikey are answered directly, and every other call is routed to the plugin named in
 * the call. Plugin calls first pass an origin check. An origin passes if its host is in
 * VERIFIED_ORIGINS, which holds domains whose API key verified as a signature and is stored in
 * user preferences and re-verified at class load. In ask-permission mode it can instead pass on a
 * per-origin user decision that is then cached. Messages are processed on the Swing event thread,
 * and replies are sent asynchronously through a WSSession wrapper.
 */
package uz.yt.eimzo.websocket.server.endpoint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URI;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;
import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.SendHandler;
import javax.websocket.SendResult;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.PermissionDialogController;
import uz.yt.eimzo.kernel.spi.plugin.Plugin;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.spi.plugin.exception.FunctionException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFunctionCall;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonVersionResponse;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.eimzo.websocket.server.Application;
import uz.yt.pkix.DefaultAlgParams;

@ServerEndpoint(value = "/cryptapi", configurator = Config.class)
public class ServiceProviderEndpoint {

    private final static Logger LOG = Logger.getLogger(ServiceProviderEndpoint.class.getName());

    private static final ResourceBundle bundle = ResourceBundle.getBundle("version");

    /**
     * The version comes from the "version" resource bundle with "-SNAPSHOT" stripped;
     * handleVersion relies on it containing a dot.
     */
    public static final String VERSION = bundle.getString("version").replace("-SNAPSHOT", "");
    /**
     * Maps each domain to the API key that verified for it. Entries are added only by verifyDomain
     * on success, and the map is static, so it is shared by every endpoint instance.
     */
    public static final Map<String, String> VERIFIED_ORIGINS = new HashMap<>();

    /**
     * Caches permission-dialog answers keyed by the full origin string, including scheme and port.
     */
    private static final Map<String, Boolean> USER_ALLOWED_ORIGINS = new HashMap<>();

    /**
     * Persists domain to API key pairs so that verified domains survive restarts.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(ServiceProviderEndpoint.class);
    private final static Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();

    static {
        // At class load, every stored domain is re-checked. Empty keys and keys that fail
        // verification are removed, while passing ones are added to VERIFIED_ORIGINS by
        // verifyDomain. Any error is swallowed, which leaves whatever was verified before the
        // failure.
        try {
            for (String domain : prefs.keys()) {
                final String apikey = prefs.get(domain, "");
                if (apikey == null || apikey.isEmpty()) {
                    prefs.remove(domain);
                } else if (!verifyDomain(domain, apikey)) {
                    prefs.remove(domain);
                }
            }
            prefs.sync();
        } catch (Throwable e) {
        }
        LOG.log(Level.INFO, "verified origins count: {0}", VERIFIED_ORIGINS.size());
    }

    /**
     * sendText returns true once the text is queued, not when it is delivered; the delivery
     * outcome is only logged. A null text sends nothing and returns false.
     */
    WSSession newWSSession(final Session session) {
        return new WSSession() {
            @Override
            public boolean sendText(String text) {
                if (text == null) {
                    return false;
                }
                session.getAsyncRemote().sendText(text, new SendHandler() {
                    @Override
                    public void onResult(SendResult sendResult) {
                        if (sendResult.isOK()) {
                            LOG.log(Level.INFO, "sent ok Id: {0}, ProtocolVersion: {1}, QueryString: {2}", new Object[] { session.getId(), session.getProtocolVersion(), session.getQueryString(),
                            });
                        } else {
                            LOG.log(Level.INFO, "sent fail Id: {0}, ProtocolVersion: {1}, Exception: {2}", new Object[] { session.getId(), session.getProtocolVersion(), sendResult.getException().getMessage(),
                            });
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean sendJson(Object response) {
                return sendText(gson.toJson(response));
            }
        };
    }

    @OnMessage
    public void onMessage(final String message, final Session session) {
        // The handshake request was placed here by onOpen; its headers are captured now for use on
        // the Swing thread.
        final HandshakeRequest req = (HandshakeRequest) session.getUserProperties().get("REQUEST");
        LOG.log(Level.INFO, "message from {0}", session.getId());
        WSSession wss = newWSSession(session);
        // Handling is deferred to the Swing event thread, so a permission dialog or plugin work
        // runs there and this callback returns at once.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ServiceProviderEndpoint.this.handle(wss, message, req.getHeaders());
            }
        });
    }

    @OnOpen
    public void onOpen(final Session session, EndpointConfig config) {
        // Copies the handshake request from the endpoint config into the session so that onMessage
        // can read the Origin header later.
        session.getUserProperties().put("REQUEST", config.getUserProperties().get("REQUEST"));
        LOG.log(Level.INFO, "open Id: {0}, ProtocolVersion: {1}, QueryString: {2}", new Object[] { session.getId(), session.getProtocolVersion(), session.getQueryString(),
        });
    }

    @OnClose
    public void onClose(final Session session, CloseReason closeReason) {
        LOG.log(Level.INFO, "onClose Id: {0}, ProtocolVersion: {1}, QueryString: {2}, CloseCode: {3}, ReasonPhrase: {4}", new Object[] { session.getId(), session.getProtocolVersion(), session.getQueryString(), closeReason.getCloseCode(), closeReason.getReasonPhrase(),
        });
    }

    /**
     * Built-in names are served without an origin check. The result is the send result for
     * built-ins and unknown functions, true when the origin was rejected (its error is already
     * sent), and false after a plugin handled the call.
     */
    public boolean handle(final WSSession session, final String data, Map<String, List<String>> headers) {
        final JsonFunctionCall call = gson.fromJson(data, JsonFunctionCall.class);
        // An empty message or one without a name names no function.
        if (call == null || call.getName() == null) {
            return session.sendJson(new JsonFailResponse(0, I18n.t("function.is.not.found")));
        }
        if (call.getName().equals("version")) {
            return handleVersion(session);
        } else if (call.getName().equals("apidoc")) {
            return handleApidoc(session);
        } else if (call.getName().equals("apikey")) {
            return handleApikey(session, call);
        }
        if (!checkOrigin(session, headers)) {
            return true;
        }
        if (!handlePlugin(session, data, call)) {
            return session.sendJson(new JsonFailResponse(0, I18n.t("function.is.not.found")));
        }
        return false;
    }

    boolean handleVersion(WSSession session) {
        // Splits at the first dot, so "3.14.2" gives major "3" and the remainder "14.2".
        final int dotIndex = VERSION.indexOf(".");
        return session.sendJson(new JsonVersionResponse(VERSION.substring(0, dotIndex), VERSION.substring(dotIndex + 1)));
    }

    boolean handleApidoc(WSSession session) {
        final Iterator<Plugin> it = Application.PLUGIN_MANAGER.getPlugins().iterator();
        final List<String> apiDocs = new LinkedList<>();
        while (it.hasNext()) {
            final Plugin plugin = it.next();
            final String apiDoc = plugin.getApiDoc();
            if (apiDoc != null) {
                apiDocs.add(apiDoc);
            }
        }
        // Joins each plugin's API doc text unchanged into a JSON array with commas; with no docs
        // the result is "[]".
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (final Iterator<String> its = apiDocs.iterator(); its.hasNext(); ) {
            sb.append(its.next());
            if (its.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("]");
        return session.sendText(sb.toString());
    }

    boolean handleApikey(WSSession session, JsonFunctionCall call) {
        // Arguments must be non-empty domain and key pairs, so their count must be even.
        if (call.getArguments() == null || call.getArguments().length < 2 || call.getArguments().length % 2 != 0) {
            return session.sendJson(new JsonFailResponse(0, I18n.t("function.is.not.found")));
        }
        // i counts pairs and k = 2*i indexes each domain. For [d1,k1,d2,k2] the loop visits k=0
        // then k=2. The first failing pair stops the loop, and earlier pairs stay verified and
        // saved.
        for (int i = 0, k = 0; i < call.getArguments().length / 2; k = 2 * ++i) {
            final String domain = call.getArguments()[k];
            final String apikey = call.getArguments()[k + 1];
            // Re-verification is skipped when the same key is already recorded for the domain.
            if (!VERIFIED_ORIGINS.containsKey(domain) || VERIFIED_ORIGINS.get(domain) == null || !VERIFIED_ORIGINS.get(domain).equals(apikey)) {
                if (!verifyDomain(domain, apikey)) {
                    return session.sendJson(new JsonFailResponse(-1020, String.format(I18n.t("api.key.for.domain.s.is.invalid"), domain)));
                }
                // A storage failure is ignored, and the domain still stays verified in memory for
                // this run.
                try {
                    prefs.put(domain, apikey);
                    prefs.flush();
                } catch (Throwable e) {
                }
            }
        }
        return session.sendJson(new JsonSuccessfulResponse());
    }

    boolean checkOrigin(WSSession session, Map<String, List<String>> headers) {
        // Only the first value under the lowercase key "origin" is used.
        final List<String> origins = headers.get("origin");
        if (origins == null || origins.isEmpty()) {
            session.sendJson(new JsonFailResponse(-1021, I18n.t("failed.to.identify.domain")));
            return false;
        }
        // The verified list is checked first, so the permission dialog appears only for unverified
        // origins.
        if (!verifiedOrigin(origins.get(0)) && !userAllowed(origins.get(0))) {
            session.sendJson(new JsonFailResponse(-1022, I18n.t("api.key.for.domain.is.invalid")));
            return false;
        }
        // Publishes the accepted origin in the shared context, where plugins can read it.
        Application.CONTEXT_PROVIDER.setContextValue("origin", origins.get(0));
        return true;
    }

    /**
     * Dispatches to the first plugin whose name equals the call's plugin. A FunctionException is
     * reported to the client and counts as handled. The method returns false when no name matches.
     */
    boolean handlePlugin(WSSession session, String data, JsonFunctionCall call) {
        for (Plugin plugin : Application.PLUGIN_MANAGER.getPlugins()) {
            if (plugin.getName().equals(call.getPlugin())) {
                try {
                    return plugin.process(session, data);
                } catch (FunctionException ex) {
                    session.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage()));
                    return true;
                }
            }
        }
        return false;
    }

    private boolean verifiedOrigin(String origin) {
        try {
            if (origin.equals("file://")) {
                origin = "null";
            }
            final URI uri = URI.create(origin);
            return VERIFIED_ORIGINS.containsKey(uri.getHost() == null ? "null" : uri.getHost());
        } catch (Throwable e) {
            return false;
        }
    }

    private boolean userAllowed(String origin) {
        // Outside ask-permission mode, the result is always false. A cached answer skips the
        // dialog, while a dialog that yields no decision caches nothing and returns false, so the
        // user is asked again next time.
        if (Application.ASK_PERMISSION_MODE) {
            Boolean allow = USER_ALLOWED_ORIGINS.get(origin);
            if (allow == null) {
                PermissionDialogController controller = new PermissionDialogController();
                controller.getPermission(origin);
                allow = controller.isAllowed();
            }
            if (allow != null) {
                USER_ALLOWED_ORIGINS.put(origin, allow);
                return allow;
            }
        }
        return false;
    }

    /**
     * The key is a hex signature, checked with the embedded certificate's public key over the
     * digest of the domain's default-charset bytes rather than over the raw domain. Both
     * algorithms are chosen from the key algorithm. Any failure, such as bad hex or an unknown
     * algorithm, returns false, and success records the domain in VERIFIED_ORIGINS.
     */
    public static boolean verifyDomain(String domain, String apikey) {
        try {
            final X509CertificateHolder cert = new X509CertificateHolder(Hex.decode(CommonUtils.VERIFY_CERTIFICATE));
            final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(Application.PROVIDER).getCertificate(cert);
            final MessageDigest digest = MessageDigest.getInstance(DefaultAlgParams.getDefaultDigestAlg(certificate.getPublicKey().getAlgorithm()), Application.PROVIDER);
            final byte[] message = domain.getBytes();
            digest.update(message, 0, message.length);
            final byte[] digestBytes = digest.digest();
            final Signature verifier = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(certificate.getPublicKey().getAlgorithm()), Application.PROVIDER);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(digestBytes);
            boolean verified = verifier.verify(Hex.decode(apikey));
            if (verified) {
                VERIFIED_ORIGINS.put(domain, apikey);
            }
            return verified;
        } catch (Throwable t) {
            return false;
        }
    }

}
