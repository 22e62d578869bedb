/*
 * Exposes certificate operations as named plugin functions answered over a WebSocket session:
 * reading a key's certificate chain, describing a certificate, and checking a certificate's
 * signature against an issuer. get_certificate_chain looks up the session type for a key id and
 * passes control to one of three builders. These cover file or in-memory key stores behind a
 * password prompt, a list of smart cards behind a PIN prompt, or one token type behind a PIN
 * prompt. Each builder collects X509Certificate objects inside a callback, turns them into Base64
 * DER strings and returns a JSON response, which the caller sends. Callbacks pass errors back
 * through a one-element response array, because anonymous classes can only capture effectively
 * final locals, and setProvider must run before these functions because parsing, verification and
 * the key utilities all use that provider.
 */
package uz.yt.eimzo.kernel.plugin.x509;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.ckc.CKCPlugin;
import uz.yt.eimzo.kernel.plugin.ckc.dto.CKC;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateChainResponse;
import uz.yt.eimzo.kernel.plugin.x509.json.JsonCertificateInfoResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.CKCPINCodeHandler;
import uz.yt.eimzo.kernel.spi.plugin.PasswordHandler;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;

/**
 * Плагин для работы с сертификатом
 */
public class X509Plugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(X509Plugin.class.getName());

    /**
     * Stays null until setProvider runs, so the key store path must not be reached before a
     * provider is set.
     */
    private KeyUtils keyUtils; // KeyUtils библиотека по обработки и управлению ключами

    public X509Plugin() {
        super("x509", I18n.t("plugin.works.with.x509.certificate"));
    }

    /**
     * Replaces the key utilities on every call, so they always match the current provider.
     */
    @Override
    public void setProvider(final Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    /**
     * Every branch sends exactly one JSON message and returns the result of sendJson; the builders
     * never send anything themselves.
     */
    @Func(name = "get_certificate_chain", desc = "Получить цепочку сертификатов в кодировке BASE64 по идентификатору ключа")
    public boolean getCertificateChain(final WSSession wss,
                                      @Arg(name = "certId", desc = "Идентификатор ключа") final String certId) {
        // Session data is fetched before the type check, so it may be null for an unknown id, but
        // only the key store branch reads it.
        final SessionData sessionData = sessionManager.getSessionData(certId);
        final SessionManager.Type type = sessionManager.getSessionDataType(certId);
        // A null type means certId is not registered, which is answered with error code -1010.
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        } else
            switch (type) {
                // Both token types share one builder and differ only in the UI helper chosen by
                // device type.
                case IDCARD_EIMZO_KEY_STORE:
                    return wss.sendJson(getCertificateChainToken(SupportedTokenUIHelpers.get(CKCType.EIMZO)));
                case BAIK_TOKEN_KEY_STORE:
                    return wss.sendJson(getCertificateChainToken(SupportedTokenUIHelpers.get(CKCType.BAIK)));
                // The card branch ignores the session data and searches the currently attached
                // devices instead.
                case CKC_STORE:
                    return wss.sendJson(getCertificateChainCKC());
                // YTKS and PFX share one builder, which tells them apart by the type argument.
                case YTKS_KEY_STORE:
                case PFX_KEY_STORE:
                    return wss.sendJson(getCertificateChainKeyStore(sessionData, type));
                // Any other session type is answered with error code -1018.
                default:
                    return wss.sendJson(new JsonFailResponse(-1018, I18n.t("key.id.is.not.supported.for.certificate")));
            }
    }

    /**
     * The handler runs inside askKeyPassword and fills certs; this method then checks for
     * cancellation, then for a recorded error, and only then encodes the chain.
     */
    JsonResponse getCertificateChainKeyStore(final SessionData sessionData, final SessionManager.Type type) {
        try {
            final List<X509Certificate> certs = new LinkedList<>();
            final List<String> certificates = new LinkedList<>();
            // A single slot holding the first error raised inside the handler, so the outer method
            // can return it instead of a chain.
            final JsonResponse[] resp = new JsonResponse[1];
            // The prompt text is the key store path inserted into the localized template, so the
            // user can see which file is being unlocked.
            final String password = askKeyPassword(I18n.t("key.password"),
                    String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")),
                    sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki;
                                try {
                                    // A PFX file is opened and loaded again from its path on every
                                    // request using the entered password, while the other type
                                    // uses a KeyStore object already held in the session.
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        // try-with-resources closes the file even when load throws
                                        // on a wrong password.
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }

                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    } else {
                                        cki = keyUtils.fetchKeyInfo(
                                                (KeyStore) sessionData.get("$$KEY_STORE"),
                                                (String) sessionData.get("$$KEY_STORE_ALIAS"),
                                                password);
                                    }
                                } catch (IOException e) {
                                    // The message text is matched exactly; in that case a warning
                                    // is shown and false reports the attempt as unsuccessful to
                                    // askKeyPassword.
                                    if ("keystore password was incorrect".equals(e.getMessage())) {
                                        JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    }
                                    // Any other IOException is rethrown here and lands in the
                                    // Throwable catch below, which records it as the response.
                                    throw e;
                                } catch (UnrecoverableKeyException e) {
                                    // A key that cannot be recovered with this password gets the
                                    // same warning and false result as a wrong key store password.
                                    JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                // The chain is copied in the order fetchKeyInfo returns it, and
                                // that order is kept in the response.
                                for (X509Certificate c : cki.getCertificateChain())
                                    certs.add(c);

                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                // Only the first error is kept, so a later failure cannot
                                // overwrite it.
                                if (resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
                                            t.getMessage() + DebugUtils.atMessage());
                                }
                                return true;
                            }
                        }
                    });

            // A null password means the prompt was closed without an answer, reported as -5000
            // even if an error had been recorded.
            if (password == null) {
                return new JsonFailResponse(-5000, I18n.t("password.enter.canceled"));
            }

            if (resp[0] != null)
                return resp[0];

            for (X509Certificate c : certs) {
                certificates.add(Base64.toBase64String(c.getEncoded()));
            }

            // Each entry is the DER form of one certificate, encoded with getEncoded and then
            // Base64.
            return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * The saved PIN is tried first, and the PIN dialog appears only if that path leaves
     * showPinCodeDialog set to true.
     */
    JsonResponse getCertificateChainCKC() {
        try {
            final List<X509Certificate> certs = new LinkedList<>();
            final List<String> certificates = new LinkedList<>();
            final JsonResponse[] resp = new JsonResponse[1];
            // The array lets the helper switch the dialog off; it starts as true so the dialog is
            // shown by default.
            final boolean[] showPinCodeDialog = new boolean[]{true};

            List<CKC> devices = CKCPlugin.listCKC();
            // The saved PIN is tried only when exactly one card is attached; with zero or several
            // cards the user is always asked.
            if (devices.size() == 1) {
                final CKC device = devices.get(0);
                TokenUIHelper th = SupportedTokenUIHelpers.get(device.getType());
                th.fetchUserCertificateChainSavedPIN(provider, certs, device.getDeviceID(), showPinCodeDialog);
            }

            if (showPinCodeDialog[0]) {
                final CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                    @Override
                    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                        try {
                            TokenUIHelper th = SupportedTokenUIHelpers.get(pinCodeInfo.getType());
                            // The helper is chosen from the card type the user picked in the
                            // dialog, and its boolean result is returned to askCKCPINCode.
                            return th.fetchUserCertificateChainProvidedPIN(provider, certs, pinCodeInfo, resp);
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            // Unlike the key store handler, this handler overwrites any earlier
                            // error, so the most recent failure is reported.
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
                                    t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                }, SupportedTokenUIHelpers.all());

                // A null result means the dialog was cancelled, answered with -5001.
                if (pinCodeInfo == null) {
                    return new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                }
            }

            // This check also runs when the dialog was skipped, so an error the helper put in resp
            // during the saved-PIN path is returned as well.
            if (resp[0] != null)
                return resp[0];

            for (X509Certificate c : certs) {
                certificates.add(Base64.toBase64String(c.getEncoded()));
            }

            return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }
    }

    /**
     * Follows the same steps as the card builder but uses one given helper, so both device listing
     * and the dialog are limited to that token type.
     */
    JsonResponse getCertificateChainToken(final TokenUIHelper th) {
        try {
            final List<X509Certificate> certs = new LinkedList<>();
            final List<String> certificates = new LinkedList<>();
            final JsonResponse[] resp = new JsonResponse[1];
            final boolean[] showPinCodeDialog = new boolean[]{true};

            // Device ids come from this helper only, and the saved PIN is tried only when exactly
            // one device is found.
            List<String> devices = th.listDevices();
            if (devices.size() == 1) {
                final String deviceID = devices.get(0);
                th.fetchUserCertificateChainSavedPIN(provider, certs, deviceID, showPinCodeDialog);
            }

            if (showPinCodeDialog[0]) {
                // Only this helper is passed to the dialog, so the user cannot pick another token
                // type.
                final CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                    @Override
                    public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                        try {
                            return th.fetchUserCertificateChainProvidedPIN(provider, certs, pinCodeInfo, resp);
                        } catch (Throwable t) {
                            LOG.log(Level.SEVERE, name, t);
                            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
                                    t.getMessage() + DebugUtils.atMessage());
                            return true;
                        }
                    }
                }, new TokenUIHelper[]{th});

                // Cancelling the dialog gives the same -5001 answer as in the card builder.
                if (pinCodeInfo == null) {
                    return new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                }
            }

            // An error recorded by the helper or the handler takes precedence over any
            // certificates collected so far.
            if (resp[0] != null)
                return resp[0];

            for (X509Certificate c : certs) {
                certificates.add(Base64.toBase64String(c.getEncoded()));
            }

            return new JsonCertificateChainResponse(certificates.toArray(new String[0]));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage());
        }
    }

    @Func(name = "get_certificate_info", desc = "Получить информацию о сертификате")
    public boolean getCertificateInfo(final WSSession wss,
                                      @Arg(name = "certificate_64",
                                              desc = "Сертификат в кодировке BASE64") final String certificate_64) {
        try {
            // The Base64 text is decoded to bytes and parsed into a certificate with the plugin's
            // provider.
            X509Certificate certificate = CommonUtils.convert(Base64.decode(certificate_64), provider);

            // dateFormat comes from the parent class and controls how dates appear in the
            // certificate description.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));

            return wss.sendJson(new JsonCertificateInfoResponse(mvc.get(certificate)));
        } catch (final CertificateException | IOException e) {
            // Parsing and decoding errors are logged by message only, while the catch below logs
            // the full throwable.
            LOG.log(Level.SEVERE, name, e.getMessage());
            return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(),
                    e.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Success is reported as an empty successful response, and every failure, including a
     * signature that does not match, comes back as a runtime-exception response.
     */
    @Func(name = "verify_certificate", desc = "Верификация подписи сертификата субъектка сертификатом издателя")
    public boolean verifyCertificate(final WSSession wss,
                                     @Arg(name = "subject_certificate_64",
                                             desc = "Сертификат субъекта в кодировке BASE64") final String subject_certificate_64,
                                     @Arg(name = "issuer_certificate_64",
                                             desc = "Сертификат издателя в кодировке BASE64") final String issuer_certificate_64) {
        try {
            X509Certificate subject_certificate = CommonUtils.convert(Base64.decode(subject_certificate_64),
                    provider);
            X509Certificate issuer_certificate = CommonUtils.convert(Base64.decode(issuer_certificate_64),
                    provider);

            // verify throws if the subject's signature was not made with the issuer's key, and
            // that exception is handled by the catch blocks below.
            subject_certificate.verify(issuer_certificate.getPublicKey(), provider.getName());

            // This point is reached only when verify returned normally.
            return wss.sendJson(new JsonSuccessfulResponse());
        } catch (final CertificateException | IOException e) {
            LOG.log(Level.SEVERE, name, e.getMessage());
            return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(),
                    e.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
    }
}
