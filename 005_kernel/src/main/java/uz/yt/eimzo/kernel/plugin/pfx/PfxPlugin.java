/*
 * Exposes key-store functions to a WebSocket client. Each @Func method reports its outcome by
 * sending one JSON reply on the session and returns what sendJson returns. The methods find PKCS12
 * (.pfx) files on the disks reported by CommonUtils.findDisks, in the disk root or its DSKEYS
 * folder. loadKey registers a file path and alias in sessionManager and returns an id.
 * verifyPassword, changePassword, unloadKey and savePfx take that id later, so load_key must come
 * first. savePfx and saveTemporaryPfx also accept an id of type KEY_PAIR, which this class never
 * creates, and write a new .pfx from it and a certificate chain.
 */
package uz.yt.eimzo.kernel.plugin.pfx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.gui.controller.PasswordChangeWarningDialogController;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.filter.PfxFileFilter;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.kernel.utils.CertKeyUtils;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.KeyUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public class PfxPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(PfxPlugin.class.getName());

    /**
     * Static, so every instance shares one user-preferences node keyed by this package; it holds
     * only the "allow.list" flag.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(PfxPlugin.class);

    /**
     * Stores the flag as the text "true" or "false" and flushes right away so it persists. Any
     * failure is logged and swallowed, so the caller cannot tell whether the value was saved.
     */
    public static void allowList(boolean allow) {
        try {
            prefs.put("allow.list", Boolean.toString(allow));
            prefs.flush();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * An absent key reads as "false". parseBoolean gives true only for "true" in any letter case,
     * so a stored "yes" reads as false. If reading throws, the failure is logged and the method
     * returns true.
     */
    public static boolean isAllowedToList() {
        try {
            String val = prefs.get("allow.list", "false");
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            return true;
        }
    }

    /**
     * Store type passed to every KeyStore.getInstance call here. That overload takes the first
     * installed provider that supports PKCS12, not the provider given to setProvider.
     */
    public static final String KS_TYPE = "PKCS12";

    /**
     * Built only in setProvider and null until then. verifyPassword, changePassword, savePfx and
     * saveTemporaryPfx call it, so setProvider must run before any of them.
     */
    private KeyUtils keyUtils;

    public PfxPlugin() {
        // Passes the plugin name "pfx" and a localized description to AbstractPlugin.
        super("pfx", I18n.t("plugin.works.with.pfx"));
    }

    /**
     * super runs first so the inherited provider field, which savePfx uses for certificate parsing
     * and signature checks, matches the provider inside the new KeyUtils. Each call replaces
     * keyUtils.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public boolean listDisks(WSSession wss) {
        // The reply carries the same disk set that the other functions use to validate their disk
        // argument.
        return wss.sendJson(new JsonListDisksResponse(CommonUtils.findDisks()));
    }

    /**
     * Lists the keys in the root and DSKEYS folders of one disk, with one KeyInfo per alias in
     * each readable file.
     */
    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public boolean listCertificates(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk) {
        Set<String> disks = CommonUtils.findDisks();
        // Only names that findDisks returns are accepted, so a client cannot make the plugin scan
        // an arbitrary directory. Anything else gets -2011.
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }
        return wss.sendJson(new JsonListPfxCertificatesResponse(findPfxCertificates(disk)));
    }

    /**
     * Merges the keys from every disk into one TreeSet. The reply is therefore ordered by
     * KeyInfo's natural ordering, and entries that compare as equal collapse into one. A disk that
     * fails to scan adds nothing and does not stop the others.
     */
    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public boolean listAllCertificates(WSSession wss) {
        Set<KeyInfo> keys = new TreeSet<>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findPfxCertificates(disk));
        }
        return wss.sendJson(new JsonListPfxCertificatesResponse(keys));
    }

    /**
     * Checks the arguments and that the alias exists in the file, then records only the file path
     * and alias in a new session. No password is asked here: the key stays unread until
     * verify_password or another call loads it from the path.
     */
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public boolean loadKey(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias) {
        // The path must be "" (disk root) or exactly "DSKEYS". The same rule is used in savePfx
        // and saveTemporaryPfx. Anything else gets -1002 before the disk is even looked up.
        if (!path.isEmpty() && !path.equals("DSKEYS")) {
            return wss.sendJson(new JsonFailResponse(-1002, I18n.t("invalid.arg.path")));
        }
        // check disk
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }

        // create user key path
        File dir = new File(disk, path);

        // create pfx key path
        File pfxFile = new File(dir, name + ".pfx");
        // Runs after the File is built but before anything is read. Separators are rejected
        // outright, and the getName comparison catches any name that File would resolve to a
        // different leaf. For example, with name "a/b", getName is "b.pfx", which is not
        // "a/b.pfx", so the reply is -1003.
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || !pfxFile.getName().equals(name + ".pfx")) {
            return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));
        }

        SessionData data;
        try {
            // The whole file is read into memory because listAliases parses a byte array.
            byte[] pfx = CommonUtils.loadFromFile(pfxFile.getAbsolutePath());
            final List<String> aliases = this.listAliases(pfx);
            // The alias must match an entry exactly. Otherwise -2006 names both the alias and the
            // absolute path that was searched.
            if (!aliases.contains(alias)) {
                return wss.sendJson(new JsonFailResponse(-2006,
                    String.format(
                            I18n.t("certificate.s.is.not.found.in.pfx.s"),
                            alias,
                            pfxFile.getAbsolutePath()
                    )
                ));
            }
            // The session is built only after every check has passed, so a failed call leaves no
            // session behind.
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.PFX_KEY_STORE.name());
            data.put("$$KEY_STORE_PATH", pfxFile.getAbsolutePath());
            data.put("$$KEY_STORE_ALIAS", alias);
        } catch (IOException e) {
            // This overload attaches the message as a log parameter, so no stack trace is logged
            // here, unlike the Throwable branch below.
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(), e.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }

        // The returned key is the pfxId that later calls pass. The reply echoes the type name
        // stored under "$TYPE".
        String key = this.sessionManager.setSessionData(data);
        return wss.sendJson(new JsonIdTypeResponse(key, (String) data.get("$TYPE")));
    }

    /**
     * Loads the store recorded by loadKey, using a password the user types. On success it caches
     * the loaded KeyStore, the certificate chain and the certificate serial in the same session.
     * Unknown ids get -1010 and ids of any other type get -1015.
     */
    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public boolean verifyPassword(WSSession wss,
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {
        // Fetched before the null-type check, but it is only dereferenced inside the PFX_KEY_STORE
        // branch.
        SessionData sessionData = sessionManager.getSessionData(pfxId);
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // askKeyPassword returns null when the prompt is cancelled, which is reported as
            // -5000.
            String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")), sessionData, true);
            if (password == null) {
                return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
            }
            try {
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    // One password serves both the store's integrity check here and key recovery
                    // in fetchKeyInfo. A wrong password normally surfaces as an exception from
                    // load, before any session field is written.
                    keyStore.load(fis, password.toCharArray());
                }
                final String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                final CertificateKeyInfo cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
                sessionData.put("$$CERTIFICATE_CHAIN", cki.getCertificateChain());
                // The serial is stored as lowercase hex without leading zeros; for example, serial
                // 255 becomes "ff".
                sessionData.put("$$CERTIFICATE_SERIAL_NUMBER", cki.getCertificate().getSerialNumber().toString(16));
                sessionData.put("$$KEY_STORE", keyStore);
                sessionData.put("$$KEY_STORE_ALIAS", alias);
                return wss.sendJson(new JsonSuccessfulResponse());
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, this.name, ex.getMessage());
                // Only this checked-exception branch calls expirePassword on the session; the
                // Throwable branch below does not.
                expirePassword(sessionData);
                // clarifyErrorMessage may map the exception to a more specific reply. When it
                // returns null, a generic JsonRuntimeException with the exception's simple class
                // name is sent.
                JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
                if (res != null) {
                    return wss.sendJson(res);
                }
                return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, this.name, t);
                JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                if (res != null) {
                    return wss.sendJson(res);
                }
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
            }
        }
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * After the user confirms a warning dialog, this asks for the current password, then for a new
     * one twice. It rewrites the file in place and drops the session. Any cancel returns -5000,
     * and declining the dialog returns -5001.
     */
    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public boolean changePassword(WSSession wss,
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {
        SessionData sessionData = sessionManager.getSessionData(pfxId);
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            // check if user agrees
            if (PasswordChangeWarningDialogController.agree()) {
                String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.current.password.of.key"), sessionData.get("$$KEY_STORE_PATH")));
                if (password == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }
                try {
                    // check PFX file exists
                    File keyFile = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                    // Checks the file before loading it, so a key moved or deleted since load_key
                    // gets a specific error instead of a stream exception.
                    if (!keyFile.exists()) {
                        return wss.sendJson(new JsonFailResponse(-2002, I18n.t("key.file.exists")));
                    }

                    KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                        // Loading with the current password proves it is correct before the user
                        // is asked for a new one. A wrong password ends in a catch block without
                        // any further prompts.
                        keyStore.load(fis, password.toCharArray());
                    }

                    final String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                    Certificate chain[] = keyStore.getCertificateChain(alias);
                    // The key is read with the store password, so the store and key passwords are
                    // assumed to be the same.
                    Key key = keyStore.getKey(alias, password.toCharArray());

                    String newPassword = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("alert.enter.new.key.password"), sessionData.get("$$KEY_STORE_PATH")));
                    if (newPassword == null) {
                        return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                    }
                    String newPassword2 = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("alert.enter.new.key.password.second.time"), sessionData.get("$$KEY_STORE_PATH")));
                    if (newPassword2 == null) {
                        return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                    }
                    // An exact, case-sensitive comparison; on mismatch nothing has been written
                    // yet.
                    if (!newPassword.equals(newPassword2)) {
                        return wss.sendJson(new JsonFailResponse(-5004, I18n.t("new.passwords.do.not.match")));
                    }
                    // The entry is re-set so the key is protected by the new password. The store
                    // password is also changed to the new one. The store is written to memory
                    // first, so a failure leaves the key file as it was.
                    keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                    CommonUtils.saveFile(keyFile, keyUtils.writeKeyStore(keyStore, newPassword));
                    // The session is dropped once the file has been saved. Any KeyStore that
                    // verify_password cached there would still hold the old password, and the
                    // client must call load_key again to use the key.
                    sessionManager.unsetSessionData(pfxId);
                    return wss.sendJson(new JsonSuccessfulResponse());
                } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                    LOG.log(Level.SEVERE, this.name, ex);
                    JsonResponse res = Application.clarifyErrorMessage(ex, DebugUtils.atMessage());
                    if (res != null) {
                        return wss.sendJson(res);
                    }
                    return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
                } catch (Throwable t) {
                    LOG.log(Level.SEVERE, this.name, t);
                    JsonResponse res = Application.clarifyErrorMessage(t, DebugUtils.atMessage());
                    if (res != null) {
                        return wss.sendJson(res);
                    }
                    return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
                }
            }
            return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));
        }
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * Removes a session created by load_key. Unknown ids and ids of any other type, including
     * KEY_PAIR, get the same -1014 reply, which names the expected type.
     */
    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public boolean unloadKey(WSSession wss,
            @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {
        SessionManager.Type type = this.sessionManager.getSessionDataType(pfxId);
        if (type == null || !type.equals(SessionManager.Type.PFX_KEY_STORE)) {
            return wss.sendJson(new JsonFailResponse(-1014, String.format(I18n.t("key.id.of.type.s.is.not.found"), SessionManager.Type.PFX_KEY_STORE)));
        }
        sessionManager.unsetSessionData(pfxId);
        return wss.sendJson(new JsonSuccessfulResponse());
    }

    /**
     * Writes a new .pfx that holds a private key and a three-certificate chain. The key comes
     * either from a KEY_PAIR session or from the store behind a PFX_KEY_STORE session. The chain
     * is checked for signatures and for a public key that matches the private key before anything
     * is written. The session is dropped only after the save succeeds.
     */
    @Func(name = "save_pfx", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата PFX")
    public boolean savePfx(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
            @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
        if (!path.isEmpty() && !path.equals("DSKEYS")) {
            return wss.sendJson(new JsonFailResponse(-1002, I18n.t("invalid.arg.path")));
        }
        // check disk
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }

        // check new name format
        if (!name.matches("^[A-Z0-9]+$")) {
            return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));
        }

        SessionData sessionData = this.sessionManager.getSessionData(id);
        SessionManager.Type type = this.sessionManager.getSessionDataType(id);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        // create user key path
        File dir = new File(disk, path);
        // The directory is created before the certificates are checked, so it can remain even when
        // the call fails later.
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                return wss.sendJson(new JsonFailResponse(-9000, I18n.t("failed.to.create.dir")));
            }
        }

        // create pfx key path
        File pfxFile = new File(dir, name + ".pfx");

        // check if file exists
        if (pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return wss.sendJson(new JsonFailResponse(-1004, I18n.t("file.exists.choose.other.name")));
        }

        try {
            // Decoding or parsing failures in any of the three certificates are caught below and
            // sent as JsonRuntimeException.
            final X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            final X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            final X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // validate certificates
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            // The root must verify with its own key, that is, be self-signed.
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            // build certificate chain
            List<X509Certificate> chainList = new LinkedList<>();
            // Subject first, then CA, then root. setKeyEntry expects the chain to begin with the
            // certificate for the key being stored.
            chainList.add(subjectCert);
            chainList.add(caCert);
            chainList.add(rootCert);

            X509Certificate[] chain = chainList.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) { // save key pair
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");
                final PublicKey cpubKey = subjectCert.getPublicKey();
                final PrivateKey prvtKey = keyPair.getPrivate();
                final PublicKey exptKey = keyPair.getPublic();

                // A mismatch is reported as -2020 only when both keys are of the same curve class.
                // In that case the reply shows both points' x and y in hex so the client can see
                // which key it got. Any other mismatch gets -2021.
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        final YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        final YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        final String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        final String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        final String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        final String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                            String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)
                        ));
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        final YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        final YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        final String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        final String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        final String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        final String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                            String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)
                        ));
                    } else {
                        return wss.sendJson(new JsonFailResponse(-2021, I18n.t("public.key.does.not.match.to.private.key")));
                    }
                }

                // create key store
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                // A null stream initializes a new, empty store instead of reading one.
                keyStore.load(null, new_key_password.toCharArray());

                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);
                // Unset only after saveKeyStore returns. If saving throws, the session survives
                // and the call can be retried with the same id.
                this.sessionManager.unsetSessionData(id);

                return wss.sendJson(new JsonSuccessfulResponse());
            } else if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
                // ask password to access KS
                String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")));
                if (password == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }

                // load key store
                KeyStore sourceKeyStore = KeyStore.getInstance(KS_TYPE);
                try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
                    sourceKeyStore.load(fis, password.toCharArray());
                }

                // load key info
                final String sessionAlias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // The private key is read under the alias recorded by load_key. That alias and
                // password are independent of the alias and new_key_password used for the new
                // file.
                final CertificateKeyInfo cki = keyUtils.fetchKeyInfo(sourceKeyStore, sessionAlias, password);

                final PublicKey cpubKey = subjectCert.getPublicKey();
                final PrivateKey prvtKey = cki.getPrivateKey();
                // The public key of the certificate already in the source store is used only in
                // the -2020 message. The match itself is tested against the private key.
                final PublicKey exptKey = cki.getCertificate().getPublicKey();

                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        final YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        final YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        final String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        final String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        final String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        final String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                            String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)
                        ));
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        final YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        final YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        final String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        final String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        final String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        final String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                            String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)
                        ));
                    } else {
                        return wss.sendJson(new JsonFailResponse(-2021, I18n.t("public.key.does.not.match.to.private.key")));
                    }
                }

                // create key store
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, new_key_password.toCharArray());

                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), new_key_password);
                // The source file is only read by this branch, but its session is removed, so the
                // client needs load_key again to use it.
                this.sessionManager.unsetSessionData(id);

                return wss.sendJson(new JsonSuccessfulResponse());
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException | UnrecoverableKeyException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }

        // Reached only for session types other than KEY_PAIR and PFX_KEY_STORE, because both
        // branches end in a return.
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * For a KEY_PAIR session, issues a temporary certificate chain for the pair's public key and
     * subject name. It saves the key and that chain under the given password, then drops the
     * session. It uses the same path, disk and name checks as savePfx.
     */
    @Func(name = "save_temporary_pfx", desc = "Сохранить ключевую пару и самоподписанный сертификат во временный файл формата PFX")
    public boolean saveTemporaryPfx(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары") String id,
            @Arg(name = "password", desc = "Пароль для временного ключа") String password,
            @Arg(name = "subject_x500_name", desc = "Имя субъекта в формате X.500") String subject_x500_name) {
        if (!path.isEmpty() && !path.equals("DSKEYS")) {
            return wss.sendJson(new JsonFailResponse(-1002, I18n.t("invalid.arg.path")));
        }
        // check disk
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }

        // check new name format
        if (!name.matches("^[A-Z0-9]+$")) {
            return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));
        }

        SessionData sessionData = this.sessionManager.getSessionData(id);
        SessionManager.Type type = this.sessionManager.getSessionDataType(id);

        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }

        // create user key path
        File dir = new File(disk, path);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                return wss.sendJson(new JsonFailResponse(-9000, I18n.t("failed.to.create.dir")));
            }
        }

        // create pfx key path
        File pfxFile = new File(dir, name + ".pfx");

        // check if file exists
        if (pfxFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            // This reports an existing file as -2009, while savePfx uses -1004 for the same case.
            return wss.sendJson(new JsonFailResponse(-2009, I18n.t("file.exists.choose.other.name")));
        }

        try {

            // Only KEY_PAIR is handled. Other types fall through to -1015, possibly after the
            // directory was already created above.
            if (type.equals(SessionManager.Type.KEY_PAIR)) { // save key pair
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                // make temporary certificate chain
                final X509Certificate[] chain = CommonUtils.issueTemporaryCertificate(keyPair.getPublic(), subject_x500_name, provider);

                // create key store
                KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
                keyStore.load(null, password.toCharArray());

                keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

                keyUtils.saveKeyStore(keyStore, pfxFile.getAbsolutePath(), password);
                sessionManager.unsetSessionData(id);

                return wss.sendJson(new JsonSuccessfulResponse());
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException ex) {
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(), ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }

        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * Both scans run only when the disk root exists. A missing DSKEYS folder is handled inside
     * findKey.
     */
    private Set<KeyInfo> findPfxCertificates(String disk) {
        final Set<KeyInfo> keyInfos = new TreeSet<>();

        final File dir = new File(disk);

        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }
        if (dir.exists()) {
            findKey(keyInfos, disk, "DSKEYS");
        }

        return keyInfos;
    }

    /**
     * Each file accepted by PfxFileFilter is read and parsed for its aliases. A file that fails at
     * any step is logged and skipped, so one broken file does not stop the scan.
     */
    private void findKey(Set<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File userPfxFiles[] = dir.listFiles(new PfxFileFilter());
        // listFiles returns null when the directory is missing, is not a directory, or cannot be
        // read.
        if (userPfxFiles == null) {
            return;
        }
        for (File userPfxFile : userPfxFiles) {
            try {
                byte[] raw = CommonUtils.loadFromFile(userPfxFile.getAbsolutePath());
                final List<String> aliases = this.listAliases(raw);
                for (String alias : aliases) {
                    // strip only the trailing ".pfx" extension
                    keyInfos.add(new KeyInfo(disk, path, userPfxFile.getName().replaceAll("\\.pfx$", ""), alias, userPfxFile.getAbsolutePath()));
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }

    /**
     * Lists every alias in an in-memory PKCS12 image without asking the user for anything.
     */
    private List<String> listAliases(byte[] pfx) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        final List<String> list = new LinkedList<>();

        final ByteArrayInputStream bis = new ByteArrayInputStream(pfx);
        final KeyStore keyStore = KeyStore.getInstance(KS_TYPE);
        // With a null password, load performs no integrity check, so aliases can be listed without
        // the store password. The private keys stay protected.
        keyStore.load(bis, null);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            list.add(aliases.nextElement());
        }
        return list;
    }
}
