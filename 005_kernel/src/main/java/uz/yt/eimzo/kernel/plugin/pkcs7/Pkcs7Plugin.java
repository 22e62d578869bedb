/*
 * Exposes PKCS#7/CMS operations as named functions called over a WebSocket session. Each function
 * writes one JSON reply through wss.sendJson and returns its result. Creation dispatches on the
 * session type stored for a key id: file or in-memory keystores are unlocked through a password
 * dialog, while token and CKC devices go through TokenUIHelper objects, first with a saved PIN
 * when exactly one device is listed, then with a PIN dialog. After signing or appending, the new
 * document is verified back with no trust provider only to pick out the signature bytes of the
 * signer whose serial matches the signing certificate. Info functions verify a supplied document,
 * optionally against a trusted-certificate provider taken from a TRUST_STORE session, and convert
 * the result into a view using the inherited date format. setProvider must run before the signing
 * and timestamp functions, since it builds the key and timestamp helpers they use.
 */
package uz.yt.eimzo.kernel.plugin.pkcs7;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentSigner;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.TimeStamper;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.cams.us.common.pki.exception.SignerNotFoundException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;
import uz.yt.cams.us.common.pki.view.Pkcs7InfoView;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonGetPkcs7InfoResponse;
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
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

/*
 * Works with pkcs7 or cms signatures
 */
public class Pkcs7Plugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(Pkcs7Plugin.class.getName());

    /**
     * Built from the security provider in setProvider and null until then, so every keystore
     * signing path depends on setProvider having been called first.
     */
    private KeyUtils keyUtils;
    /**
     * Also created in setProvider and used only by attachTimeStampTokenPkcs7 to add a timestamp
     * token to an existing document.
     */
    private TimeStamper timeStamper;

    /**
     * Registers the plugin under the name "pkcs7" with a localized description; the helpers are
     * not created here but in setProvider.
     */
    public Pkcs7Plugin() {
        super("pkcs7", I18n.t("plugin.works.with.pkcs7"));

    }

    @Override
    public void setProvider(Provider provider) {
        // The superclass stores the provider first, so the inherited provider field used by
        // signers and verifiers and the helpers built below all share the same instance.
        super.setProvider(provider);

        keyUtils = new KeyUtils(provider);
        timeStamper = new TimeStamper(provider);
    }

    /**
     * Signs decoded data with the key behind id and replies with the Base64 document, the signer
     * serial in hex and the hex signature, or with a failure code. The reply comes from one of
     * three routes chosen by session type; sessionData is read only on the keystore route.
     */
    @Func(name = "create_pkcs7", desc = "Создать PKCS#7/CMS документ подписав ключем задаваемым идентификатором")
    public boolean createPkcs7(WSSession wss,
                               @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, подписаны и вложены в документ)") String data_64,
                               @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id,
                               @Arg(name = "detached", desc = "Возможные значения: 'yes' - будет создан PKCS#7/CMS документ без вложения исходных данных, 'no' или '' - будет создан PKCS#7/CMS документ с вложением исходных данных", optional = true) String detached) {
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        // Only the exact text "yes" yields a detached document; "no", "" or any other value embeds
        // the data, so "Yes" would still produce an attached one.
        boolean attached = !detached.equals("yes");

        // YTKS and PFX both take the password path, the two token types each get a fixed helper,
        // and CKC_STORE scans the connected devices instead. Any other type, such as TRUST_STORE,
        // falls through to -1015.
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE) || type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            return wss.sendJson(createPkcs7Keystore(sessionData, type, data_64, attached));
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            return wss.sendJson(createPkcs7TokenHelper(SupportedTokenUIHelpers.get(CKCType.EIMZO), data_64, attached));
        } else if (type.equals(SessionManager.Type.BAIK_TOKEN_KEY_STORE)) {
            return wss.sendJson(createPkcs7TokenHelper(SupportedTokenUIHelpers.get(CKCType.BAIK), data_64, attached));
        } else if (type.equals(SessionManager.Type.CKC_STORE)) {
            return wss.sendJson(createPkcs7CKC(data_64, attached));
        }
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * Signs with a connected CKC device and returns the JSON to send without sending it.
     * One-element arrays hold the response and the dialog flag so the anonymous handler and the
     * helpers can write results back out of their calls.
     */
    JsonResponse createPkcs7CKC(String data_64, boolean attached) {
        try {
            final JsonResponse[] resp = new JsonResponse[1];
            boolean[] showPinCodeDialog = {true};

            // A saved PIN is tried only when exactly one device is listed; with zero or two
            // devices the code goes straight to the PIN dialog, since there is no single device to
            // use.
            List<CKC> devices = CKCPlugin.listCKC();
            if (devices.size() == 1) {
                CKC device = devices.get(0);

                TokenUIHelper th = SupportedTokenUIHelpers.get(device.getType());
                // The helper receives both the flag array and the response array; if
                // showPinCodeDialog[0] is still true afterwards the dialog below opens, otherwise
                // resp[0] is returned as it stands.
                th.createPkcs7SavedPIN(provider, data_64, attached, device.getDeviceID(), showPinCodeDialog, resp);
            }

            if (showPinCodeDialog[0]) {
                // The dialog may offer any supported helper, so the handler picks the helper from
                // the type in the entered PIN info rather than reusing th. It returns true both on
                // success and after a failure, storing an error response in resp[0] in the second
                // case.
                CKCPINCodeHandler handler = new CKCPINCodeHandler() {
                    @Override
                    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                        try {
                            TokenUIHelper th = SupportedTokenUIHelpers.get(pinCodeInfo.getType());
                            th.createPkcs7ProvidedPIN(provider, data_64, attached, pinCodeInfo, resp);
                            return true;
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                };
                // A null result means the user cancelled, reported as -5001; otherwise resp[0]
                // holds whatever the handler stored.
                CKCPINCodeInfo pinCodeInfo = askCKCPINCode(handler, SupportedTokenUIHelpers.all());

                if (pinCodeInfo == null) {
                    return new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                }
            }

            return resp[0];
        } catch (Throwable t) {
            // Errors from device listing or from the dialog itself end here, logged under the
            // inherited plugin name and returned with the exception class name and a debug suffix.
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Follows the same saved-PIN-then-dialog sequence as createPkcs7CKC, but for one helper chosen
     * by the caller: devices are listed by that helper, and the dialog offers only that helper.
     */
    JsonResponse createPkcs7TokenHelper(TokenUIHelper th, String data_64, boolean attached) {
        try {
            final JsonResponse[] resp = new JsonResponse[1];
            boolean[] showPinCodeDialog = {true};

            List<String> devices = th.listDevices();
            if (devices.size() == 1) {
                String deviceID = devices.get(0);
                th.createPkcs7SavedPIN(provider, data_64, attached, deviceID, showPinCodeDialog, resp);
            }

            if (showPinCodeDialog[0]) {
                CKCPINCodeHandler handler = new CKCPINCodeHandler() {
                    @Override
                    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                        try {
                            // Unlike the CKC handler, this one passes the helper's own boolean
                            // back to askCKCPINCode, so the helper decides what the dialog does
                            // next; only a thrown error forces true, with an error stored in
                            // resp[0].
                            return th.createPkcs7ProvidedPIN(provider, data_64, attached, pinCodeInfo, resp);
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                };
                CKCPINCodeInfo pinCodeInfo = askCKCPINCode(handler, new TokenUIHelper[]{th});

                if (pinCodeInfo == null) {
                    return new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                }
            }

            return resp[0];
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Unlocks a YTKS or PFX key with a password from the dialog and signs inside the password
     * handler, because the password is available only there. The handler writes the JSON into
     * resp[0], and the method returns it once askKeyPassword comes back.
     */
    JsonResponse createPkcs7Keystore(final SessionData sessionData, final SessionManager.Type type, final String data_64, final boolean attached) {
        try {
            final JsonResponse[] resp = new JsonResponse[1];
            String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData, false, true, new PasswordHandler() {
                @Override
                public boolean handle(String password) {
                    try {
                        // Decoded inside the handler, so bad Base64 is caught by the final
                        // Throwable clause and reported in resp[0] like any other failure.
                        byte[] data = Base64.decode(data_64);

                        CertificateKeyInfo cki;
                        try {
                            // A PFX file is reopened and loaded from its stored path with the
                            // entered password on each attempt; a YTKS store is already held in
                            // the session as a KeyStore object and only its entry is unlocked.
                            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                    keyStore.load(fis, password.toCharArray());
                                }

                                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                            } else {
                                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                            }
                        } catch (IOException e) {
                            // A failed load is treated as a wrong password only when the message
                            // matches this exact text; the handler then warns and returns false
                            // without setting resp[0]. Any other IOException is rethrown to the
                            // outer multi-catch, which expires the saved password.
                            if (e.getMessage().equals("keystore password was incorrect")) {
                                JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                return false;
                            }
                            throw e;
                        } catch (UnrecoverableKeyException e) {
                            JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        }

                        X509Certificate signerCertificate = cki.getCertificate();

                        // The full chain and the private key go to the signer, and the attached
                        // flag decides whether the data is embedded.
                        DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
                        byte[] pkcs7 = signer.getPkcs7(data, attached);

                        // The new document is verified back only to read its signer infos; a null
                        // trust provider is passed, so no trust check is requested here. Detached
                        // output needs the original data to be supplied again.
                        DocumentVerifier verifier = new DocumentVerifier(provider, null);
                        Pkcs7Info info;
                        if (attached) {
                            info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
                        } else {
                            info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
                        }

                        byte[] signature = null;
                        // The signature kept is the one whose signer id serial equals the signing
                        // certificate's. The loop does not stop at the first match, so with
                        // several equal serials the last one wins.
                        for (Pkcs7SignerInfo si : info) {
                            if (si.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                                signature = si.getSignature();
                            }
                        }

                        // The serial is sent as lowercase hex without leading zeros, for example
                        // serial 255 becomes "ff"; the document is sent as Base64 and the raw
                        // signature as hex.
                        resp[0] = new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature));
                        return true;
                    } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException ex) {
                        LOG.log(Level.SEVERE, name, ex);
                        // These failures expire the session's saved password through
                        // expirePassword, unlike the wrong-password warnings above, which only
                        // return false.
                        expirePassword(sessionData);

                        String message = ex.getMessage() + DebugUtils.atMessage();
                        // Only when the message starts with this prefix is it wrapped in the
                        // localized wrong-password-or-corrupted-file text, with the original
                        // message kept inside through %s.
                        if (ex.getMessage().startsWith("parseAlgParameters failed: ObjectIdentifier()")) {
                            message = String.format(I18n.t("key.password.is.incorrect.or.key.file.is.corrupted.s"), message);
                        }

                        resp[0] = new JsonRuntimeException(ex.getClass().getSimpleName(), message);
                        return true;
                    } catch (Throwable t) {
                        LOG.log(Level.SEVERE, name, t);
                        resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
                        return true;
                    }
                }
            });

            // A null password means the dialog was cancelled, reported as -5000 regardless of
            // resp[0].
            if (password == null) {
                return new JsonFailResponse(-5000, I18n.t("password.enter.canceled"));
            }

            return resp[0];
        } catch (Throwable t) {
            // Errors from the dialog itself are first passed to clarifyErrorMessage; only when it
            // returns null is the error logged and sent as a generic runtime failure.
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) {
                return res;
            }

            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Adds a signature from a YTKS or PFX key to an attached document and replies in the same form
     * as create_pkcs7. Token and CKC keys are refused with -1015, and the password is asked once,
     * before any key work, rather than through a handler.
     */
    @Func(name = "append_pkcs7_attached", desc = "Добавить подпись в существующий документ PKCS#7/CMS (DEPRECATED)")
    public boolean appendPkcs7Attached(WSSession wss,
                                       @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                       @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
        }

        // Here the dialog only returns the password; a wrong one is not asked again but ends in
        // the UnrecoverableKeyException or IOException branch below.
        String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData);
        if (password == null) {
            return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
        }

        try {
            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();

            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // The existing document is decoded and the signer adds its own signer to it; the
            // result is verified back only to find the new signature.
            byte[] pkcs7 = signer.appendPkcs7Attached(Base64.decode(pkcs7_64));

            DocumentVerifier verifier = new DocumentVerifier(provider, null);

            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), pkcs7);

            byte[] signature = null;
            // Matching is by serial alone, so if the document already held a signer with the same
            // serial, the last matching entry is the one returned.
            for (Pkcs7SignerInfo si : info) {
                if (si.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                    signature = si.getSignature();
                }
            }

            return wss.sendJson(new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature)));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, name, ex);
            // For key and CMS errors the saved password is expired and the error is logged before
            // clarifyErrorMessage may substitute a clearer reply.
            expirePassword(sessionData);

            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if (res != null) {
                return wss.sendJson(res);
            }

            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            // In this branch clarification runs before logging, so a clarified error is sent
            // without a log entry.
            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) {
                return wss.sendJson(res);
            }

            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Detached counterpart of append_pkcs7_attached: the original data is decoded and is needed
     * both to append the new signer and to verify the result, since the document does not carry
     * it.
     */
    @Func(name = "append_pkcs7_detached", desc = "Добавить подпись в существующий документ PKCS#7/CMS, который не содержит исходного документа (DEPRECATED)")
    public boolean appendPkcs7Detached(WSSession wss,
                                       @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы для подписания)") String data_64,
                                       @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                       @Arg(name = "id", desc = "Идентификатор ключа подписывающего лица (полученный из фукнции других плагинов)") String id) {
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        if (!type.equals(SessionManager.Type.YTKS_KEY_STORE) && !type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
        }

        String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData);
        if (password == null) {
            return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
        }

        try {
            byte[] data = Base64.decode(data_64);

            CertificateKeyInfo cki;
            if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    keyStore.load(fis, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
            } else {
                cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
            }

            X509Certificate signerCertificate = cki.getCertificate();

            DocumentSigner signer = new DocumentSigner(provider, cki.getCertificateChain(), cki.getPrivateKey());
            // Both the old document and the data go to the signer, and the same data is passed to
            // detached verification below.
            byte[] pkcs7 = signer.appendPkcs7Detached(Base64.decode(pkcs7_64), data);

            DocumentVerifier verifier = new DocumentVerifier(provider, null);

            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);

            byte[] signature = null;
            for (Pkcs7SignerInfo si : info) {
                if (si.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                    signature = si.getSignature();
                }
            }

            return wss.sendJson(new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerCertificate.getSerialNumber().toString(16), Hex.toHexString(signature)));
        } catch (CMSException | CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | OperatorCreationException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, name, ex);
            expirePassword(sessionData);

            JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
            if (res != null) {
                return wss.sendJson(res);
            }

            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            // Unlike the attached variant, every error here is logged before clarification is
            // tried.
            LOG.log(Level.SEVERE, name, t);

            JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
            if (res != null) {
                return wss.sendJson(res);
            }

            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }


    /**
     * Verifies an attached document and replies with its converted info view. An empty tsid means
     * no trust provider; a non-empty one must name a TRUST_STORE session holding a provider,
     * otherwise -1012, -1017 or -2022 is sent before any parsing.
     */
    @Func(name = "get_pkcs7_attached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который содержит исходный документ")
    public boolean getPkcs7AttachedInfo(WSSession wss,
                                        @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                        @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid) {

        try {
            TrustedCertificateProvider tcp = null;
            // The view converter formats dates with the inherited dateFormat pattern.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);

                if (type == null) {
                    return wss.sendJson(new JsonFailResponse(-1012, I18n.t("trusted.certificate.store.is.not.found.by.key.id")));
                }

                if (!type.equals(SessionManager.Type.TRUST_STORE)) {
                    return wss.sendJson(new JsonFailResponse(-1017, I18n.t("key.id.is.not.supported.for.trusted.certificate.store")));
                }

                // The provider is read from the session under this key and checked for null
                // separately, since the session type can be right while the entry is missing.
                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null) {
                    return wss.sendJson(new JsonFailResponse(-2022, I18n.t("trusted.certificate.provider.is.not.found")));
                }
            }
            // tcp stays null when tsid is empty, so verification then runs without a
            // trusted-certificate provider.
            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            Pkcs7Info info = verifier.verifyPkcs7Attached(new Context(), Base64.decode(pkcs7_64));

            Pkcs7InfoView view = mvc.get(info);
            return wss.sendJson(new JsonGetPkcs7InfoResponse(view));
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Works like get_pkcs7_attached_info, except that the original data is decoded first and
     * handed to detached verification together with the document.
     */
    @Func(name = "get_pkcs7_detached_info", desc = "Получить полную информацию о документе PKCS#7/CMS, который не содержит исходный документ")
    public boolean getPkcs7DetachedInfo(WSSession wss,
                                        @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                        @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                        @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), если требуется верификация сертификатов, иначе может быть пустым", optional = true) String tsid) {

        try {
            // Decoding happens before the tsid checks, so bad data_64 is reported as a runtime
            // error even when the tsid is also invalid.
            byte[] data = Base64.decode(data_64);

            TrustedCertificateProvider tcp = null;
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            if (!tsid.isEmpty()) {
                SessionData sessionData = sessionManager.getSessionData(tsid);
                SessionManager.Type type = sessionManager.getSessionDataType(tsid);

                if (type == null) {
                    return wss.sendJson(new JsonFailResponse(-1012, I18n.t("trusted.certificate.store.is.not.found.by.key.id")));
                }

                if (!type.equals(SessionManager.Type.TRUST_STORE)) {
                    return wss.sendJson(new JsonFailResponse(-1017, I18n.t("key.id.is.not.supported.for.trusted.certificate.store")));
                }

                tcp = (TrustedCertificateProvider) sessionData.get("$$TRUSTED_CERTIFICATE_PROVIDER");
                if (tcp == null) {
                    return wss.sendJson(new JsonFailResponse(-2022, I18n.t("trusted.certificate.provider.is.not.found")));
                }
            }

            DocumentVerifier verifier = new DocumentVerifier(provider, tcp);
            Pkcs7Info info = verifier.verifyPkcs7Detached(new Context(), Base64.decode(pkcs7_64), data);

            Pkcs7InfoView view = mvc.get(info);
            return wss.sendJson(new JsonGetPkcs7InfoResponse(view));
        } catch (CMSException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Func(name = "verify_pkcs7_attached", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public boolean verifyPkcs7Attached(WSSession wss,
                                       @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                       @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов", optional = true) String tsid,
                                       @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
        return wss.sendJson(new JsonFailResponse(-1102, "Deprecated function"));
    }

    @Func(name = "verify_pkcs7_attached_crl", desc = "Верифицировать документ PKCS#7/CMS, который содержит исходный документ (ЗАГЛУШКА)")
    public boolean verifyPkcs7AttachedCrl(WSSession wss,
                                          @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                          @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов") String tsid,
                                          @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid) {
        return wss.sendJson(new JsonFailResponse(-1102, "Deprecated function"));
    }

    @Func(name = "verify_pkcs7_detached", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public boolean verifyPkcs7Detached(WSSession wss,
                                       @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                       @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                       @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для вырификация сертификатов", optional = true) String tsid,
                                       @Arg(name = "rid", desc = "Идентификатор ключа запросителя онлайн статуса сертификата (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме онлайн по протоколу OCSP. Применяется для подписания OCSP запросов, если этого требует OCSP сервис, иначе может быть пустым", optional = true) String rid) {
        return wss.sendJson(new JsonFailResponse(-1102, "Deprecated function"));
    }

    @Func(name = "verify_pkcs7_detached_crl", desc = "Верифицировать документ PKCS#7/CMS, который не содержит исходный документ (ЗАГЛУШКА)")
    public boolean verifyPkcs7DetachedCrl(WSSession wss,
                                          @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы)") String data_64,
                                          @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                          @Arg(name = "tsid", desc = "Идентификатор хранилища доверенных сертификатов (полученный из фукнции других плагинов), для верификация сертификатов") String tsid,
                                          @Arg(name = "cid", desc = "Идентификатор CRL (полученный из фукнции других плагинов), для проверки статуса сертификата в режиме оффлайн") String cid) {
        return wss.sendJson(new JsonFailResponse(-1102, "Deprecated function"));
    }

    /**
     * Adds a timestamp token to the signer with the given serial in an existing document and
     * replies with the new Base64 document, the serial as given and no signature.
     */
    @Func(name = "attach_timestamp_token_pkcs7", desc = "Прикрепить токен штампа времени к документу PKCS#7/CMS (ЗАГЛУШКА)")
    public boolean attachTimeStampTokenPkcs7(WSSession wss,
                                             @Arg(name = "pkcs7_64", desc = "Ранее созданный документ PKCS#7/CMS в кодировке BASE64") String pkcs7_64,
                                             @Arg(name = "signer_serial_number", desc = "Серийный номер сертификата подписавшего документ, на подпись которого будет прикреплен токен штампа времени") String signerSerialNumber,
                                             @Arg(name = "timestamp_token_64", desc = "Токен штампа времени (полученный из фукнции других плагинов)") final String timestamp_token_64) {
        try {
            // The serial is read as base 16, for example "1a2b" becomes 6699, and is used by
            // timeStamper to pick the signer. Text that is not hex throws NumberFormatException,
            // which lands in the Throwable branch.
            byte[] pkcs7 = timeStamper.attachTimeStampToken(Base64.decode(pkcs7_64), new BigInteger(signerSerialNumber, 16), Base64.decode(timestamp_token_64));
            // The caller's serial string is echoed unchanged rather than re-encoded, so its case
            // and leading zeros are kept as sent.
            return wss.sendJson(new JsonCreatePkcs7Response(Base64.toBase64String(pkcs7), signerSerialNumber, null));
        } catch (CMSException | CertificateEncodingException | IOException | NoSuchAlgorithmException | ProviderException | SignerNotFoundException | TSPException ex) {
            LOG.log(Level.SEVERE, name, ex);
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }
}
