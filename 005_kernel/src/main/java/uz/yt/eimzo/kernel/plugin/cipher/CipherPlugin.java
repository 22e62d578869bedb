/*
 * Exposes two WebSocket functions, encrypt_document and decrypt_document, that build or open an
 * encrypted document envelope using a shared secret derived from the caller's private key and the
 * other party's certificate. setProvider must run before either function: it creates the KeyUtils
 * and DocumentCipher helpers and writes the embedded truststore when none is on disk. Each
 * function looks the key up by session id, checks the peer's certificate chain against the
 * truststore, then derives the secret either from a YTKS/PFX key store after a password prompt or
 * from an ID card after a saved or typed PIN. Callbacks pass certificates, the secret and any
 * error back through one-element arrays, and each outcome is reported with wss.sendJson.
 */
package uz.yt.eimzo.kernel.plugin.cipher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.converter.ModelViewConverter;
import uz.yt.cams.us.common.pki.provider.JksTrustedCertificateProvider;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.DocumentCipher;
import uz.yt.cipher.EncryptedDocument;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonDecryptedDocument;
import uz.yt.eimzo.kernel.plugin.cipher.dto.JsonEncryptedDocument;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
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
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.idcard.applet.EImzoApplet;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

public class CipherPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(CipherPlugin.class.getName());

    /**
     * Built in setProvider; it stays null until then, so key store handling needs the provider to
     * be set first.
     */
    private KeyUtils keyUtils;
    /**
     * Bound to the provider in setProvider; encryptDocument calls its encrypt, and decryptDocument
     * calls read and then decrypt on the same instance.
     */
    DocumentCipher dc;
    /**
     * Picks the cipher engine and stream mode when the caller leaves them empty, and fills the
     * 32-byte IV of each encrypted document.
     */
    private Random random = new SecureRandom();

    /**
     * Base64 text of the default truststore; setProvider decodes it and writes the bytes to
     * truststore.jks only when that file does not already exist.
     */
    private static final String DEFAULT_TRUSTSTORE_64 = "/u3+7QAAAAIAAAACAAAAAgAHbWl0Yy51egAAAXJVBDBAAAVYLjUwOQAABBwwggQYMIIDwKADAgECAhAC\nnOGCJJstjlIH3rdAhrTWMA8GCyqGXAMPAQECAgICBQAwgagxCzAJBgNVBAYTAlVaMUkwRwYDVQQLDEBF\nUkkga2FsaXRsYXJpbmkgcm/igJh5eGF0Z2Egb2xpc2ggb3JnYW5pIChP4oCYWkRTVCAxMDkyLTIwMDkt\nSUkpMTwwOgYDVQQKDDNBVCB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXZvamxhbnRpcmlzaCB2YXpp\ncmxpZ2kxEDAOBgNVBAMMB21pdGMudXowHhcNMjAwMzI1MTIzMDAyWhcNMzUwMzI1MTIzMDAyWjCBqDEL\nMAkGA1UEBhMCVVoxSTBHBgNVBAsMQEVSSSBrYWxpdGxhcmluaSByb+KAmHl4YXRnYSBvbGlzaCBvcmdh\nbmkgKE/igJhaRFNUIDEwOTItMjAwOS1JSSkxPDA6BgNVBAoMM0FUIHZhIGtvbW11bmlrYXRzaXlhbGFy\naW5pIHJpdm9qbGFudGlyaXNoIHZhemlybGlnaTEQMA4GA1UEAwwHbWl0Yy51ejBgMBkGCSqGXAMPAQEC\nATAMBgoqhlwDDwEBAgEBA0MABECPmj70X54HL/vzZNVPmyIf2J9rMWalYkDuOwRauh0Iba3KOAEAN9n4\nfoPGOuSd2bSkV0Q8vtGsdZGkaBD6S0REo4IBvDCCAbgwDAYDVR0TBAUwAwEBATAyBgNVHR8EKzApMCeg\nJaAjhiFodHRwOi8vY2EubWl0Yy51ei9yb290LTEwOTItMi5jcmwwHQYDVR0OBBYEFId8P1kg8tRUpUJS\nQsDkEPMjFtAWMIHkBgNVHSMEgdwwgdmAFId8P1kg8tRUpUJSQsDkEPMjFtAWoYGupIGrMIGoMQswCQYD\nVQQGEwJVWjFJMEcGA1UECwxARVJJIGthbGl0bGFyaW5pIHJv4oCYeXhhdGdhIG9saXNoIG9yZ2FuaSAo\nT+KAmFpEU1QgMTA5Mi0yMDA5LUlJKTE8MDoGA1UECgwzQVQgdmEga29tbXVuaWthdHNpeWFsYXJpbmkg\ncml2b2psYW50aXJpc2ggdmF6aXJsaWdpMRAwDgYDVQQDDAdtaXRjLnV6ghACnOGCJJstjlIH3rdAhrTW\nMGEGCCsGAQUFBwEBBFUwUzAtBggrBgEFBQcwAoYhaHR0cDovL2NhLm1pdGMudXovcm9vdC0xMDkyLTIu\nY2VyMCIGCCsGAQUFBzABhhZodHRwOi8vY2EubWl0Yy51ei9vY3NwMAsGA1UdDwQEAwIBhjAPBgsqhlwD\nDwEBAgICAgUAA0EAwdJ0lTX3DSOB4lZDHBo+7j4dmBYGdKPZxUy3kZKXVVyGSfrNmrjeDuvPv+Xrg/7n\neFcOhKhul4anHIJL28CRjQAAAAIALmVyaSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNo\naSBvcmdhbmkAAAFVoUF4fgAFWC41MDkAAAWyMIIFrjCCBVagAwIBAgIEV1phOjAPBgsqhlwDDwEBAgIC\nAgUAMIHvMRswGQYJKoZIhvcNAQkBFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYx\nMDAwNDcsIFRvc2hrZW50IHNoLiwgQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNV\nBAoMQEF4Ym9yb3QgdGV4bm9sb2dpeWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2\nYXppcmxpZ2kxNzA1BgNVBAMMLkVSSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBv\ncmdhbmkwHhcNMTYwNjEwMDY0OTMwWhcNMzYwNjEwMDY0OTMwWjCB7zEbMBkGCSqGSIb3DQEJARYMaW5m\nb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBUb3Noa2VudCBzaC4sIEFtaXIg\nVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJvcm90IHRleG5vbG9naXlhbGFy\naSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdpMTcwNQYDVQQDDC5FUkkgbWFy\na2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMGAwGQYJKoZcAw8BAQIBMAwGCiqG\nXAMPAQECAQEDQwAEQP6SA5IZiOsT/dsvORAxc+dPtw4UhuGLyRQ74Vf60luGQtUbvsFXqZuqsmCQLB2Q\ntMKx8X8/L4awKeJ3lmYVT7KjggLQMIICzDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBxjAv\nBggrBgEFBQcBAQQjMCEwHwYIKwYBBQUHMAGGE2h0dHA6Ly9vY3NwLnBraS51ei8wggEyBgNVHR8EggEp\nMIIBJTCCASGgJ6AlhiNodHRwOi8vY3JsLnBraS51ei91emRzdDIvcm9vdGNhLmNybKKB9aSB8jCB7zEb\nMBkGCSqGSIb3DQEJARYMaW5mb0BtaXRjLnV6MQswCQYDVQQGEwJVWjE/MD0GA1UEBww2MTAwMDQ3LCBU\nb3Noa2VudCBzaC4sIEFtaXIgVGVtdXIgc2hvaCBrb+KAmWNoYXNpLCA0IHV5MUkwRwYDVQQKDEBBeGJv\ncm90IHRleG5vbG9naXlhbGFyaSB2YSBrb21tdW5pa2F0c2l5YWxhcmluaSByaXYtc2ggdmF6aXJsaWdp\nMTcwNQYDVQQDDC5FUkkgbWFya2F6bGFyaW5pIHJvJ3l4YXRkYW4gbyd0a2F6dXZjaGkgb3JnYW5pMIIB\nIQYDVR0jBIIBGDCCARSAFDix/6x230Rlx1JUP7YcA9qIBAfRoYH1pIHyMIHvMRswGQYJKoZIhvcNAQkB\nFgxpbmZvQG1pdGMudXoxCzAJBgNVBAYTAlVaMT8wPQYDVQQHDDYxMDAwNDcsIFRvc2hrZW50IHNoLiwg\nQW1pciBUZW11ciBzaG9oIGtv4oCZY2hhc2ksIDQgdXkxSTBHBgNVBAoMQEF4Ym9yb3QgdGV4bm9sb2dp\neWFsYXJpIHZhIGtvbW11bmlrYXRzaXlhbGFyaW5pIHJpdi1zaCB2YXppcmxpZ2kxNzA1BgNVBAMMLkVS\nSSBtYXJrYXpsYXJpbmkgcm8neXhhdGRhbiBvJ3RrYXp1dmNoaSBvcmdhbmmCBFdaYTowHQYDVR0OBBYE\nFDix/6x230Rlx1JUP7YcA9qIBAfRMA8GCyqGXAMPAQECAgICBQADQQBfUhLG5lmTyWMgSzHuQ6yC586w\nDz7ogX9qocsV4bE7h0YjcM73ogHQ9q2LkbH/Ru45vuGyEweR0DIG/JffbIZN5l7xaRnpprEMMW/rNKMn\nidnHUPE=";

    /**
     * Set in setProvider to truststore.jks in the working directory, or in the home directory on
     * macOS.
     */
    File truststoreFile;
    /**
     * Password for whichever truststore getTrustedCertificateProvider opens, so both the embedded
     * store and any test store must open with it.
     */
    String truststorePassword = "12345678";
    /**
     * Sits beside truststoreFile; getTrustedCertificateProvider uses it instead of truststoreFile
     * whenever the file exists.
     */
    File testTruststoreFile;

    /**
     * Registers the plugin under the name "cipher" with a localized description.
     */
    public CipherPlugin() {
        super("cipher", I18n.t("plugin.decrypts.encrypts.documents"));
    }

    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
        dc = new DocumentCipher(provider);
        String dir = System.getProperty("user.dir");
        // On macOS the home directory is used instead of the working directory, and both
        // truststore paths follow this choice.
        if(CommonUtils.isMac()) {
            dir = System.getProperty("user.home");
        }
        truststoreFile = new File(dir, "truststore.jks");
        testTruststoreFile = new File(dir, "test-truststore.jks");
        try {
            if(!truststoreFile.exists()) {
                // Written only when missing, so a truststore the user has replaced is kept across
                // restarts.
                Files.write(truststoreFile.toPath(), Base64.decode(DEFAULT_TRUSTSTORE_64), StandardOpenOption.CREATE);
            }
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    @Func(name = "encrypt_document", desc = "Создать зашифрованный документ")
    public boolean encryptDocument(WSSession wss,
                                   @Arg(name = "data_64", desc = "Данные в кодировке BASE64 (будут предваритьльно декодированы, зашифрованы и вложены в документ)") String data_64,
                                   @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)") String id,
                                   @Arg(name = "recipient_certificate_64", desc = "Сертификат получателя") String recipient_certificate_b64,
                                   @Arg(name = "ca_certificate_64", desc = "Сертификат ЦРК получателя") String ca_certificate_b64,
                                   @Arg(name = "engine", desc = "S-Box алг.шифрования ГОСТ-28147 (GOST28147_E_A, GOST28147_E_B, GOST28147_E_C, GOST28147_E_D, GOST28147_D_A) (может быть пустым)", optional = true) String engine,
                                   @Arg(name = "mode", desc = "Режим поточного шифрования (CFB, OFB, SIC, GOFB, GCFB) (может быть пустым)", optional = true) String mode
                                   ) {
        // The id comes from another plugin's session; a null type means the id is unknown, and no
        // prompt is shown.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if(type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        // An empty engine picks a random constant. Otherwise the name must equal a constant
        // exactly: "GOST28147_E_A" can match, but "gost28147_e_a" matches nothing and yields code
        // -2000.
        CipherEngine ce = null;
        if(engine.isEmpty()) {
            ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
        }
        else {
            for(CipherEngine e: CipherEngine.values()) {
                if(e.name().equals(engine)) {
                    ce = e;
                }
            }
        }
        if(ce == null) {
            return wss.sendJson(new JsonFailResponse(-2000, I18n.t("parameter.sbox.is.not.found")));
        }
        // Same choice rule as the engine: empty picks a random Mode, and an unmatched name such as
        // "cfb" in lower case yields code -2001.
        Mode m = null;
        if(mode.isEmpty()) {
            m = Mode.values()[random.nextInt(Mode.values().length)];
        }
        else {
            for(Mode e: Mode.values()) {
                if(e.name().equals(mode)) {
                    m = e;
                }
            }
        }
        if(m == null) {
            return wss.sendJson(new JsonFailResponse(-2001, I18n.t("stream.cipher.parameter.is.not.found")));
        }

        // Decoded with the plugin's provider so that certificates using the provider's key
        // algorithms can be parsed.
        X509Certificate recipientCert;
        try {
            recipientCert = CommonUtils.convert(Base64.decode(recipient_certificate_b64), provider);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.read.receiver.certificate.s"), t.getMessage())));
        }

        X509Certificate caCert;
        try {
            caCert = CommonUtils.convert(Base64.decode(ca_certificate_b64), provider);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.read.ca.certificate.s"), t.getMessage())));
        }

        // Proves that the supplied CA certificate signed the recipient certificate before the
        // chain itself is checked against the truststore.
        try {
            recipientCert.verify(caCert.getPublicKey(), provider.getName());
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("receiver.certificate.is.invalied.s"), t.getMessage())));
        }

        // Loaded on every call, so a test truststore added or removed on disk takes effect on the
        // next request.
        JksTrustedCertificateProvider tcp;
        try {
            tcp = getTrustedCertificateProvider();
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.read.trusted.certificate.store.file.in.home.dir.s"), t.getMessage())));
        }

        // the chain is checked at a moment just after the certificate became valid
        Calendar cal = Calendar.getInstance();
        // For example, with notBefore at time T the chain is verified at T + 2 s instead of the
        // current clock time. The supplied CA certificate is the only intermediate passed in.
        cal.setTime(recipientCert.getNotBefore());
        cal.add(Calendar.SECOND, 2);
        try {
            CommonUtils.verifyCertificateChainReturnTrust(provider, recipientCert, new ArrayList<>(Arrays.asList(caCert)), cal.getTime(), new LinkedList<>(), tcp);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.verify.receiver.certificate.path.s"), t.getMessage())));
        }

        byte[] data;
        try {
            // The data is decoded only after all certificate checks, so a bad certificate is
            // reported before a bad payload.
            data = Base64.decode(data_64);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.decode.data.s"), t.getMessage())));
        }

        // certs[0] receives the caller's own certificate and certs[1] its CA when known; key[0]
        // receives the shared secret. Arrays are used because the anonymous callbacks below can
        // only write through effectively final references.
        X509Certificate[] certs = new X509Certificate[2];
        byte[][] key = new byte[1][];

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    // The password handler can only return a boolean, so an error that should
                    // become the reply is stored here and sent after the prompt returns.
                    final JsonResponse[] resp = new JsonResponse[1];
                    // The handler returns false after warning about a wrong password, and true
                    // once a key is derived or an error is stored in resp[0].
                    String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki;
                                try {
                                    // A PFX file is reopened from its path and loaded with each
                                    // typed password. A YTKS store is already held in the session,
                                    // and the password unlocks only the aliased entry.
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    }
                                    else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                }
                                catch (IOException e) {
                                    // Only this exact message is treated as a wrong PKCS12
                                    // password. Any other IOException is rethrown to the outer
                                    // catch and becomes the reply.
                                    if(e.getMessage().equals("keystore password was incorrect")) {
                                        JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    }
                                    throw e;
                                } catch (UnrecoverableKeyException e) {
                                    JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }
                                // The first chain entry is the caller's certificate. The second is
                                // kept only when the chain has more than one entry, otherwise
                                // certs[1] stays null.
                                certs[0] = cki.getCertificateChain()[0];
                                if (cki.getCertificateChain().length > 1) {
                                    certs[1] = cki.getCertificateChain()[1];
                                }

                                // Combines the caller's private key with the recipient's public
                                // key. decryptDocument makes the same call with the roles swapped,
                                // using the recipient's private key and the sender certificate.
                                key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), recipientCert, KeyExchange.ECDH_SHA256_X);

                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                if(resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        }
                    });
                    // A null password means the prompt was cancelled, which is reported as -5000
                    // even if an error had been stored.
                    if (password == null) {
                        return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                    }
                    if(resp[0] != null) {
                        return wss.sendJson(resp[0]);
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] resp = new JsonResponse[1];

                    // Stays true unless the saved-PIN attempt below gets past PIN validation, and
                    // in that case no PIN dialog is shown.
                    boolean[] showPinCodeDialog = new boolean[]{ true };

                    // with a single reader, try the PIN code saved for the card before asking the user
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    // The saved PIN is tried only with exactly one reader attached. With no reader
                    // or several, the flow goes straight to the dialog, where the user picks the
                    // device.
                    if(readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    // A card that is not PERSONALIZED is left to the dialog path.
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // The saved PIN is not tried when few attempts remain. With 3
                                    // tries left the dialog is shown; with 4 the saved PIN is
                                    // tried.
                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    // The hex form of the card's SERIAL_NUMBER file is the key
                                    // under which a working PIN was saved.
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    String certSN = Hex.toHexString(baos.toByteArray());
                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if(pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    try {
                                        // A wrong saved PIN costs one try on the card, then falls
                                        // back to the dialog.
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    // Cleared before the certificate reads, so any later failure
                                    // is stored as the reply by the catch below instead of opening
                                    // the dialog.
                                    showPinCodeDialog[0] = false;

                                    PKI pki = new PKI(applet, provider);

                                    // Both the user and CA certificates come from the card, so
                                    // certs[1] is always filled on this path.
                                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                    X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));

                                    X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                    X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);

                                    certs[0] = certificate;
                                    certs[1] = caCertificate;

                                    // The recipient's public key is turned into coordinates, and
                                    // the card runs the exchange with its own key, returning the
                                    // secret.
                                    byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                    key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                    return true;
                                }
                                catch (Throwable t) {
                                    // The error dialog is shown in every failure case. Before the
                                    // PIN check it is followed by the PIN dialog; after it,
                                    // resp[0] carries the error.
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

                    // Reached when the card was not tried or the saved PIN could not be used,
                    // whether because of the state, the tries, a missing PIN or a wrong PIN.
                    if(showPinCodeDialog[0]) {
                        // The handler runs the card command on the device the user chose, and
                        // returns false to let the user retry after a wrong PIN or a card error.
                        CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                            @Override
                            public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                                try {
                                    boolean handled = IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                // The serial number is read before validatePIN so
                                                // the PIN can be saved under it once the whole
                                                // exchange succeeds.
                                                String pinCode = new String(pinCodeInfo.getPincode());

                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                applet.validatePIN(pinCode);
                                                PKI pki = new PKI(applet, provider);

                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));

                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);
                                                X509Certificate caCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder);

                                                certs[0] = certificate;
                                                certs[1] = caCertificate;

                                                byte[] xy = pki.makeXYFromPublicKey(recipientCert.getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                                // Saved only after the key exchange works, so a
                                                // stored PIN is one that has been used successfully
                                                // on this card.
                                                IDCardPlugin.savePINCode(certSN, pinCode);
                                                return true;
                                            }
                                            catch (InvalidUserPINException pe) {
                                                // Zero tries remaining means the PIN is now locked;
                                                // otherwise the warning shows the count, for example
                                                // "2".
                                                if(pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                                                }
                                                else {
                                                    JOptionPane.showMessageDialog(null, String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            }
                                            catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                    // Passes on the result of runCardCommand unchanged.
                                    return handled;
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        }, new TokenUIHelper[]{ SupportedTokenUIHelpers.get(CKCType.EIMZO) });
                        // A null result means the dialog was cancelled and is reported as -5001.
                        if(pinCodeInfo == null) {
                            return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                        }
                    }

                    if(resp[0] != null) {
                        return wss.sendJson(resp[0]);
                    }
                }
                catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
                }
                break;
            // Any other session type is rejected before a prompt is shown.
            default:
                return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
        }

        // The envelope carries the recipient's CA and, when known, the sender's CA.
        // decryptDocument uses this list as the intermediates when it checks the sender chain.
        List<X509Certificate> certStore = new LinkedList<>();
        certStore.add(caCert);
        if(certs.length > 1 && certs[1] != null) {
            certStore.add(certs[1]);
        }

        try {
            // A fresh random 32-byte IV is made for every document, so encrypting the same data
            // twice gives different output.
            byte[] iv = new byte[32];
            random.nextBytes(iv);
            // Uses the engine, mode, IV and shared secret chosen above, with certs[0] as the
            // sender.
            byte[] encdata = dc.encrypt(new Content(data), new Participants(certs[0], recipientCert, KeyExchange.ECDH_SHA256_X, certStore), new CipherInfo(ce, new StreamModeInfo(m, iv)), key[0]);
            // Serial numbers are sent as lower-case hex without a prefix; for example, serial 255
            // becomes "ff".
            return wss.sendJson(new JsonEncryptedDocument(Base64.toBase64String(encdata), certs[0].getSerialNumber().toString(16), recipientCert.getSerialNumber().toString(16)));
        }
        catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }

    @Func(name = "decrypt_document", desc = "Дешифровать зашифрованный документ")
    public boolean decryptDocument(WSSession wss,
                                   @Arg(name = "encrypted_64", desc = "Зашифрованные данные в кодировке BASE64 (будут предваритьльно декодированы)") String encrypted_64,
                                   @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа дешифрования (полученный из фукнции других плагинов)") String id) {
        // Same key id lookup as in encryptDocument; an unknown id gives -1010 before the envelope
        // is read.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if(type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        EncryptedDocument ed;
        try {
            // Parsing needs no key, which is why the sender certificate and certificate store are
            // available before any prompt.
            ed = dc.read(Base64.decode(encrypted_64));
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.read.encrypted.data.s"), t.getMessage())));
        }

        JksTrustedCertificateProvider tcp;
        try {
            tcp = getTrustedCertificateProvider();
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.read.trusted.certificate.store.file.in.home.dir.s"), t.getMessage())));
        }

        // the chain is checked at a moment just after the sender certificate became valid
        Calendar cal = Calendar.getInstance();
        cal.setTime(ed.getParticipants().getSender().getNotBefore());
        cal.add(Calendar.SECOND, 2);
        try {
            CommonUtils.verifyCertificateChainReturnTrust(provider, ed.getParticipants().getSender(), ed.getParticipants().getCertificateStore(), cal.getTime(), new LinkedList<>(), tcp);
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.verify.sender.certificate.path.s"), t.getMessage())));
        }

        // Receives the caller's own certificate, which is later compared with the receiver named
        // in the envelope.
        X509Certificate[] recipientCert = new X509Certificate[1];
        byte[][] key = new byte[1][];

        switch (type) {
            case YTKS_KEY_STORE:
            case PFX_KEY_STORE:
                try {
                    final JsonResponse[] resp = new JsonResponse[1];
                    // The password handling follows encryptDocument: false for a wrong password so
                    // the prompt can retry, true with resp[0] set for other errors.
                    String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData, false, true, new PasswordHandler() {
                        @Override
                        public boolean handle(String password) {
                            try {
                                CertificateKeyInfo cki;
                                try {
                                    if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                                        KeyStore keyStore = KeyStore.getInstance("PKCS12");
                                        try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                                            keyStore.load(fis, password.toCharArray());
                                        }
                                        String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                                        cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                                    }
                                    else {
                                        cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                                    }
                                }
                                catch (IOException e) {
                                    if(e.getMessage().equals("keystore password was incorrect")) {
                                        JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                        return false;
                                    }
                                    throw e;
                                } catch (UnrecoverableKeyException e) {
                                    JOptionPane.showMessageDialog(null, I18n.t("key.password.is.incorrect.or.key.file.is.corrupted"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                    return false;
                                }

                                // Here the caller's certificate comes from getCertificate rather
                                // than the first chain entry; it must encode to the same bytes as
                                // the envelope's receiver.
                                recipientCert[0] = cki.getCertificate();
                                // The mirror of the encryptDocument derivation: the receiver's
                                // private key with the sender's public key.
                                key[0] = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), ed.getParticipants().getSender(), KeyExchange.ECDH_SHA256_X);
                                return true;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);
                                if(resp[0] == null) {
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        }
                    });
                    if (password == null) {
                        return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                    }
                    if(resp[0] != null) {
                        return wss.sendJson(resp[0]);
                    }
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
                }
                break;
            case IDCARD_EIMZO_KEY_STORE:
                try {
                    final JsonResponse[] resp = new JsonResponse[1];

                    // Same saved-PIN-first logic as in encryptDocument. Only the user certificate
                    // is read from the card, since no CA is needed for decryption.
                    boolean[] showPinCodeDialog = new boolean[]{ true };

                    // with a single reader, try the PIN code saved for the card before asking the user
                    List<String> readers = IDCardPlugin.listCardTerminals();
                    if(readers.size() == 1) {
                        String readerName = readers.get(0);
                        IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                            @Override
                            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                try {
                                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }
                                    // With 3 or fewer tries left the saved PIN is skipped and the
                                    // dialog is shown.
                                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                                    String certSN = Hex.toHexString(baos.toByteArray());
                                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                    if(pinCode == null) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    try {
                                        applet.validatePIN(pinCode);
                                    } catch (InvalidUserPINException pe) {
                                        showPinCodeDialog[0] = true;
                                        return false;
                                    }

                                    // From here on, errors become the reply instead of leading to
                                    // the PIN dialog.
                                    showPinCodeDialog[0] = false;

                                    PKI pki = new PKI(applet, provider);

                                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                    X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);

                                    recipientCert[0] = certificate;

                                    // The card runs the exchange against the sender's public key
                                    // taken from the envelope.
                                    byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                    key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                    return true;
                                }
                                catch (Throwable t) {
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

                    if(showPinCodeDialog[0]) {
                        // The dialog handler mirrors encryptDocument: retry on a wrong PIN, save
                        // the PIN after success, and store failures of the card command itself.
                        CKCPINCodeInfo pinCodeInfo = askCKCPINCode(new CKCPINCodeHandler() {
                            @Override
                            public boolean handle(CKCPINCodeInfo pinCodeInfo) {
                                try {
                                    boolean handled = IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {
                                        @Override
                                        public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                                            try {
                                                String pinCode = new String(pinCodeInfo.getPincode());

                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                String certSN = Hex.toHexString(baos.toByteArray());

                                                applet.validatePIN(pinCode);
                                                PKI pki = new PKI(applet, provider);

                                                X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                                X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder);

                                                recipientCert[0] = certificate;

                                                byte[] xy = pki.makeXYFromPublicKey(ed.getParticipants().getSender().getPublicKey());
                                                key[0] = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                                // The PIN is saved only after the exchange has
                                                // succeeded.
                                                IDCardPlugin.savePINCode(certSN, pinCode);
                                                return true;
                                            }
                                            catch (InvalidUserPINException pe) {
                                                if(pe.getTriesRemaining() == 0) {
                                                    JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                                                }
                                                else {
                                                    JOptionPane.showMessageDialog(null, String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                                                }
                                                return false;
                                            }
                                            catch (Throwable t) {
                                                JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                                                return false;
                                            }
                                        }
                                    });
                                    return handled;
                                } catch (Throwable t) {
                                    LOG.log(Level.SEVERE, name, t);
                                    resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                    return true;
                                }
                            }
                        }, new TokenUIHelper[]{ SupportedTokenUIHelpers.get(CKCType.EIMZO) });
                        // A cancelled dialog is reported as -5001.
                        if(pinCodeInfo == null) {
                            return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
                        }
                    }
                    if(resp[0] != null) {
                        return wss.sendJson(resp[0]);
                    }
                }
                catch (Throwable t) {
                    LOG.log(Level.SEVERE, name, t);
                    return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
                }
                break;
            default:
                return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
        }

        try {
            // Certificates are compared byte by byte in DER form, so another certificate with the
            // same key or subject still gives -2007. The secret has already been derived by this
            // point but is not used when they differ.
            if(!Arrays.equals(recipientCert[0].getEncoded(), ed.getParticipants().getReceiver().getEncoded())) {
                return wss.sendJson(new JsonFailResponse(-2007, I18n.t("your.private.key.does.not.match.to.decrypt")));
            }
        }
        catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage());
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), String.format(I18n.t("failed.to.match.certificates.s"), t.getMessage())));
        }

        try {
            // Uses the shared secret derived above. The engine, mode and IV come from the
            // envelope.
            byte[] data = dc.decrypt(key[0], ed);
            // dateFormat is not declared in this class, so it is inherited; it sets how the sender
            // certificate's dates appear in the reply.
            ModelViewConverter mvc = new ModelViewConverter(new SimpleDateFormat(dateFormat));
            return wss.sendJson(new JsonDecryptedDocument(Base64.toBase64String(data), mvc.get(ed.getParticipants().getSender())));
        }
        catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
        }
    }

    /**
     * The test truststore takes precedence whenever it exists, and the check repeats on each call.
     * Calling get once here means any error it throws comes out of this method, and both callers
     * report it as a truststore read failure.
     */
    private JksTrustedCertificateProvider getTrustedCertificateProvider() throws Exception {
        File f = truststoreFile;
        if (testTruststoreFile.exists()) {
            f = testTruststoreFile;
        }

        JksTrustedCertificateProvider tcp = new JksTrustedCertificateProvider(provider, f.getAbsolutePath(), truststorePassword.toCharArray());
        tcp.get(new Context(), null);
        return tcp;
    }

}
