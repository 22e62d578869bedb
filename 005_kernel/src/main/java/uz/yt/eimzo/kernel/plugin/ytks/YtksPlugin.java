/*
 * Exposes YTKS key-store files on the machine's disks as named web-socket functions. They list the
 * stores in a disk's root or DSKEYS folder, load one into a session, check and change its
 * password, unload it, and write a new store from a key pair or loaded store plus a
 * three-certificate chain. load_key opens a file and stores the store, alias, path and chain in
 * SessionData under "$$" keys. It returns an id that verify_password, change_password, save_ytks
 * and unload_key look up through the shared sessionManager. Every handler answers through the
 * WSSession with a JSON success, fail code or runtime-exception response.
 */
package uz.yt.eimzo.kernel.plugin.ytks;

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
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.dto.CertificateKeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.ytks.filter.YtksFileFilter;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.plugin.ytks.json.JsonListYtksCertificatesResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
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

public class YtksPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(YtksPlugin.class.getName());

    /**
     * User-level preference node for this package, holding the "allow.list" flag so its value
     * outlives the running program.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(YtksPlugin.class);

    /**
     * Built in setProvider and null until then, so every handler that opens, reads or writes a
     * store through it needs the provider set first.
     */
    private KeyUtils keyUtils;

    /**
     * Stores the flag as the text "true" or "false" and flushes at once so it reaches the backing
     * store; any failure, including a flush error, is only logged and the caller is not told.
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
     * A missing entry reads as "false", and any text other than a case-insensitive "true" parses
     * as false. An exception while reading returns true instead.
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

    public YtksPlugin() {
        super("ytks", I18n.t("plugin.works.with.yks"));
    }

    @Override
    public void setProvider(Provider provider) {
        // keyUtils is rebuilt from the new provider so key-store handling and the certificate
        // conversion and verification below, which read the provider field, use the same provider.
        super.setProvider(provider);
        keyUtils = new KeyUtils(provider);
    }

    @Func(name = "list_disks", desc = "Получить список дисков")
    public boolean listDisks(WSSession wss) {
        // load_key, list_certificates and save_ytks accept only disk names from this same
        // CommonUtils.findDisks() set.
        return wss.sendJson(new JsonListDisksResponse(CommonUtils.findDisks()));
    }

    @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
    public boolean listCertificates(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk) {
        // The disk name is checked against a fresh scan, so a removed or invented disk gets -2011
        // before any file is touched.
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }
        return wss.sendJson(new JsonListYtksCertificatesResponse(findYtksCertificates(disk)));
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
    public boolean listAllCertificates(WSSession wss) {
        // A file that cannot be read adds nothing rather than failing the whole call, because
        // findKey logs and skips per-file errors.
        List<KeyInfo> keys = new LinkedList<KeyInfo>();
        Set<String> disks = CommonUtils.findDisks();
        for (String disk : disks) {
            keys.addAll(findYtksCertificates(disk));
        }
        return wss.sendJson(new JsonListYtksCertificatesResponse(keys));
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
    public boolean loadKey(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {
        // Only the disk root (empty path) or its DSKEYS folder is accepted; a value such as "KEYS"
        // or "../DSKEYS" gets -1002.
        if (!path.isEmpty() && !path.equals("DSKEYS")) {
            return wss.sendJson(new JsonFailResponse(-1002, I18n.t("invalid.arg.path")));
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }
        File dir = new File(disk, path);
        File yksFile = new File(dir, name + ".yks");
        SessionData data;
        try {
            // The file's normalised parent must be the chosen folder itself. With path "DSKEYS"
            // and name "../KEY1" the file normalises to the disk root, which differs from the
            // DSKEYS folder, so -1003 is sent. A name like "A/KEY1" fails the same way because its
            // parent is DSKEYS/A.
            if (!dir.toPath().toAbsolutePath().normalize().equals(
                    yksFile.toPath().toAbsolutePath().normalize().getParent())) {
                return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));
            }
            // Opened with the fixed read-only digest key from KeyUtils rather than a typed
            // password, so loading asks the user nothing; only the handlers that later read the
            // private key prompt for it.
            KeyStore keyStore = keyUtils.openKeyStore(yksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
            X509Certificate[] chain = getYtksChain(keyStore, alias);
            // The serial must be given exactly as BigInteger.toString(16) prints it: lower-case
            // hex without leading zeros. Serial 255 matches only "ff", not "FF" or "00ff". Index 0
            // is the entry's own certificate.
            if (!chain[0].getSerialNumber().toString(16).equals(serialNumber)) {
                return wss.sendJson(new JsonFailResponse(-2024,
                        String.format(I18n.t("certificate.s.is.not.found.in.yks.s"),
                        alias, yksFile.getAbsolutePath())));
            }
            // "$TYPE" is set to YTKS_KEY_STORE and sent back with the id. The "$$" entries are
            // what verify_password, change_password and save_ytks read back by these exact names.
            data = new SessionData();
            data.put("$TYPE", SessionManager.Type.YTKS_KEY_STORE.name());
            data.put("$$CERTIFICATE_SERIAL_NUMBER", chain[0].getSerialNumber().toString(16));
            data.put("$$CERTIFICATE_CHAIN", chain);
            data.put("$$KEY_STORE", keyStore);
            data.put("$$KEY_STORE_ALIAS", alias);
            data.put("$$KEY_STORE_PATH", yksFile.getAbsolutePath());
        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            // Both catches answer with the exception's simple class name and its message followed
            // by DebugUtils.atMessage(); no session is stored when opening or reading fails.
            LOG.log(Level.SEVERE, this.name, e.getMessage());
            return wss.sendJson(new JsonRuntimeException(e.getClass().getSimpleName(),
                    e.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
        // Reached only on success, since every other path returns, so data is always assigned
        // here; the id from setSessionData is the value other handlers take as ytksId or id.
        String key = sessionManager.setSessionData(data);
        return wss.sendJson(new JsonIdTypeResponse(key, (String) data.get("$TYPE")));
    }

    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей")
    public boolean verifyPassword(WSSession wss,
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        // The data is fetched before the type check. An unknown id gives a null type and -1010,
        // and a known id of another type falls through to -1015.
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {

            // A null answer from the prompt means the user cancelled and is reported as -5000.
            String password = askKeyPassword(I18n.t("key.password"), String.format(I18n.t("enter.key.password"),
                    sessionData.get("$$KEY_STORE_PATH")), sessionData, true);

            if (password == null) {
                return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
            }

            try {
                // The password is proven by reading the key entry of the in-memory store from
                // load_key; the returned key info is discarded. When that read fails with one of
                // the listed exceptions, the session data is passed to expirePassword before
                // answering.
                keyUtils.fetchKeyInfo(
                        (KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                return wss.sendJson(new JsonSuccessfulResponse());
            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex.getMessage());
                expirePassword(sessionData);
                return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(),
                        ex.getMessage() + DebugUtils.atMessage()));
            } catch (Throwable t) {
                // Other errors are reported the same way but without calling expirePassword.
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                        t.getMessage() + DebugUtils.atMessage()));
            }
        }
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    @Func(name = "change_password", desc = "Изменить пароль хранилища ключей")
    public boolean changePassword(WSSession wss,
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        // Same lookup as verify_password: a null type gives -1010 and any type other than
        // YTKS_KEY_STORE gives -1015 at the end.
        SessionData sessionData = sessionManager.getSessionData(ytksId);
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {

            String password = askKeyPassword(I18n.t("key.password"),
                    String.format(I18n.t("enter.current.password.of.key"), sessionData.get("$$KEY_STORE_PATH")));

            if (password == null) {
                return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
            }

            try {
                // Works on the file at the stored path rather than the in-memory store from
                // load_key; a missing file gives -2010.
                File f = new File((String) sessionData.get("$$KEY_STORE_PATH"));
                if (!f.exists()) {
                    return wss.sendJson(new JsonFailResponse(-2010, I18n.t("key.file.exists")));
                }

                // check password
                KeyStore keyStore = KeyStore.getInstance(KeyUtils.KEYSTORE_TYPE);
                // Loaded with the typed current password instead of the read-only digest key, so a
                // wrong password fails here or in getKey below and is answered by the catch.
                try (FileInputStream is = new FileInputStream(f)) {
                    keyStore.load(is, password.toCharArray());
                }

                String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
                // Chain and key are read under the old password before any new password is asked;
                // both are needed to rebuild the entry under the new one.
                Certificate[] chain = keyStore.getCertificateChain(alias);
                Key key = keyStore.getKey(alias, password.toCharArray());

                String newPassword = askKeyPassword(I18n.t("key.password"),
                        String.format(I18n.t("alert.enter.new.key.password"), sessionData.get("$$KEY_STORE_PATH")));

                if (newPassword == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }

                String newPassword2 = askKeyPassword(I18n.t("key.password"),
                        String.format(I18n.t("alert.enter.new.key.password.second.time"), sessionData.get("$$KEY_STORE_PATH")));

                if (newPassword2 == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }

                // The two entries are compared with String.equals, so they must match character
                // for character; otherwise -5004 is sent.
                if (!newPassword.equals(newPassword2)) {
                    return wss.sendJson(new JsonFailResponse(-5004, I18n.t("new.passwords.do.not.match")));
                }

                // The entry and the store are both protected by the same new password. The store
                // is written to memory first, and the file, which opening truncates at once, is
                // written only then, so a cancel, a mismatch or a failure leaves it as it was.
                keyStore.setKeyEntry(alias, key, newPassword.toCharArray(), chain);
                CommonUtils.saveFile(f, keyUtils.writeKeyStore(keyStore, newPassword));

                // The session is dropped after a successful change, so the id stops working and
                // the store must be loaded again through load_key.
                sessionManager.unsetSessionData(ytksId);

                return wss.sendJson(new JsonSuccessfulResponse());

            } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException ex) {
                LOG.log(Level.SEVERE, name, ex);
                return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(),
                        ex.getMessage() + DebugUtils.atMessage()));
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                        t.getMessage() + DebugUtils.atMessage()));
            }
        }
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
    public boolean unloadKey(WSSession wss,
            @Arg(name = "ytksId", desc = "Идентификатор ключа") String ytksId) {
        // Only YTKS_KEY_STORE ids are removed. An unknown id, or one of another type such as a key
        // pair, is left in place and answered with -1013.
        SessionManager.Type type = sessionManager.getSessionDataType(ytksId);
        if (type != null && type.equals(SessionManager.Type.YTKS_KEY_STORE)) {
            sessionManager.unsetSessionData(ytksId);
            return wss.sendJson(new JsonSuccessfulResponse());
        }
        return wss.sendJson(new JsonFailResponse(-1013,
                String.format(I18n.t("key.id.of.type.s.is.not.found"), SessionManager.Type.YTKS_KEY_STORE)));
    }

    @Func(name = "save_ytks", desc = "Сохранить ключевую пару или существующий ключ и новые сертификаты в новый файл формата YTKS")
    public boolean saveYtks(WSSession wss,
            @Arg(name = "disk", desc = "Диск") String disk,
            @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
            @Arg(name = "name", desc = "Имя файла без расширения") String name,
            @Arg(name = "alias", desc = "Алиас ключа") String alias,
            @Arg(name = "id", desc = "Идентификатор новой ключевой пары или существующего хранилища ключей (для обновления сертификатов)") String id,
            @Arg(name = "new_key_password", desc = "Пароль для нового ключа") String new_key_password,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {
        // Same disk and path rules as load_key.
        if (!path.isEmpty() && !path.equals("DSKEYS")) {
            return wss.sendJson(new JsonFailResponse(-1002, I18n.t("invalid.arg.path")));
        }
        Set<String> disks = CommonUtils.findDisks();
        if (!disks.contains(disk)) {
            return wss.sendJson(new JsonFailResponse(-2011, I18n.t("disk.is.not.found")));
        }
        // The upper-case alphanumeric rule also keeps separators and dots out of the name, so the
        // file stays in the chosen folder. "KEY01" passes, while "key01" or "MY-KEY" gets -1003.
        if (!name.matches("^[A-Z0-9]+$")) {    // Only alphanumerics upper case
            return wss.sendJson(new JsonFailResponse(-1003, I18n.t("file.name.has.bad.chars")));
        }
        // Two kinds of id are handled: a KEY_PAIR whose data holds "$$KEY_PAIR", or a store loaded
        // by load_key. Any other known type reaches the -1015 answer at the end.
        SessionData sessionData = sessionManager.getSessionData(id);
        SessionManager.Type type = sessionManager.getSessionDataType(id);
        if (type == null) {
            return wss.sendJson(new JsonFailResponse(-1010, I18n.t("key.id.is.not.found")));
        }
        File dir = new File(disk, path);
        // A missing target folder, such as DSKEYS on a fresh disk, is created; if mkdirs fails,
        // -9000 is sent before any certificate is parsed.
        if (!dir.exists() && !dir.mkdirs()) {
            return wss.sendJson(new JsonFailResponse(-9000, I18n.t("failed.to.create.dir")));
        }

        File yksFile = new File(dir, name + ".yks");

        // A new key pair may not overwrite an existing file (-2009); for a loaded store an
        // existing file of that name is not refused here.
        if (yksFile.exists() && type.equals(SessionManager.Type.KEY_PAIR)) {
            return wss.sendJson(new JsonFailResponse(-2009, I18n.t("file.exists.choose.other.name")));
        }

        try {
            // Each argument is Base64-decoded and converted with the plugin provider; bad input
            // ends in one of the catches below.
            X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // The chain is checked link by link: subject signed by the CA, CA by the root, root by
            // itself. Any failed check throws, so nothing is prompted or written for a broken
            // chain.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());  // may throw InvalidKeyException
            caCert.verify(rootCert.getPublicKey(), provider.getName());     // may throw InvalidKeyException
            rootCert.verify(rootCert.getPublicKey(), provider.getName());   // may throw InvalidKeyException

            // Order matters: subject first, then CA, then root, so index 0 is the end-entity
            // certificate that load_key and findKey later read.
            List<X509Certificate> c = new LinkedList<>();
            c.add(subjectCert);
            c.add(caCert);
            c.add(rootCert);
            X509Certificate[] chain = c.toArray(new X509Certificate[0]);

            if (type.equals(SessionManager.Type.KEY_PAIR)) {
                KeyPair keyPair = (KeyPair) sessionData.get("$$KEY_PAIR");

                // Check public key of generated key pair and certificate
                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = keyPair.getPrivate();
                PublicKey exptKey = keyPair.getPublic();
                // The certificate's public key must match the private key. When both the expected
                // key and the certificate key are OzMST, or both OzDST, -2020 reports both points
                // as hex X and Y. Any other combination gets the plain -2021.
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                                String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                                String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
                    }
                    return wss.sendJson(new JsonFailResponse(-2021, I18n.t("public.key.does.not.match.to.private.key")));
                }

                // yks file
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                // Store and entry both use new_key_password, with the verified three-certificate
                // chain attached to the private key.
                keyStore.setKeyEntry(alias, keyPair.getPrivate(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);

                // The session is removed only after saving succeeds; if saving throws, the id
                // stays usable for another attempt.
                sessionManager.unsetSessionData(id);

                return wss.sendJson(new JsonSuccessfulResponse());

            } else if (type.equals(SessionManager.Type.YTKS_KEY_STORE)) {

                // Here the private key comes from the loaded store, so that store's current
                // password is required; cancelling gives -5000.
                String password = askKeyPassword(I18n.t("key.password"),
                        String.format(I18n.t("enter.key.password"), sessionData.get("$$KEY_STORE_PATH")));

                if (password == null) {
                    return wss.sendJson(new JsonFailResponse(-5000, I18n.t("password.enter.canceled")));
                }

                CertificateKeyInfo cki = keyUtils.fetchKeyInfo(
                        (KeyStore) sessionData.get("$$KEY_STORE"), (String) sessionData.get("$$KEY_STORE_ALIAS"), password);

                // Check public key of stored key and certificate
                PublicKey cpubKey = subjectCert.getPublicKey();
                PrivateKey prvtKey = cki.getPrivateKey();
                // The expected key is the public key of the certificate already in the store, so a
                // -2020 report compares the old certificate's point with the new one's.
                PublicKey exptKey = cki.getCertificate().getPublicKey();
                if (!CertKeyUtils.verifyPublicPrivateKey(cpubKey, prvtKey)) {
                    if (exptKey instanceof YTECOzMSTPublicKey && cpubKey instanceof YTECOzMSTPublicKey) {
                        YTECOzMSTPublicKey epub = (YTECOzMSTPublicKey) exptKey;
                        YTECOzMSTPublicKey cpub = (YTECOzMSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                                String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
                    } else if (exptKey instanceof YTECOzDSTPublicKey && cpubKey instanceof YTECOzDSTPublicKey) {
                        YTECOzDSTPublicKey epub = (YTECOzDSTPublicKey) exptKey;
                        YTECOzDSTPublicKey cpub = (YTECOzDSTPublicKey) cpubKey;
                        String exptX = epub.getQ().getXCoord().toBigInteger().toString(16);
                        String exptY = epub.getQ().getYCoord().toBigInteger().toString(16);
                        String certX = cpub.getQ().getXCoord().toBigInteger().toString(16);
                        String certY = cpub.getQ().getYCoord().toBigInteger().toString(16);
                        return wss.sendJson(new JsonFailResponse(-2020,
                                String.format(I18n.t("public.key.does.not.match"), exptX, exptY, certX, certY)));
                    }
                    return wss.sendJson(new JsonFailResponse(-2021, I18n.t("public.key.does.not.match.to.private.key")));
                }

                // yks file
                KeyStore keyStore = keyUtils.createKeyStore(new_key_password);
                // The new file holds the same private key under new_key_password, which need not
                // equal the password just entered, together with the new chain.
                keyStore.setKeyEntry(alias, cki.getPrivateKey(), new_key_password.toCharArray(), chain);
                keyUtils.saveKeyStore(keyStore, yksFile.getAbsolutePath(), new_key_password);

                // Removes the loaded-store session as well, so after re-certifying the caller must
                // use load_key again.
                sessionManager.unsetSessionData(id);

                return wss.sendJson(new JsonSuccessfulResponse());
            }
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException | UnrecoverableKeyException ex) {
            // InvalidKeyException, NoSuchProviderException and SignatureException come from the
            // chain verification above.
            LOG.log(Level.SEVERE, this.name, ex.getMessage());
            return wss.sendJson(new JsonRuntimeException(ex.getClass().getSimpleName(),
                    ex.getMessage() + DebugUtils.atMessage()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }

        // Reached only when the id's type is neither KEY_PAIR nor YTKS_KEY_STORE.
        return wss.sendJson(new JsonFailResponse(-1015, I18n.t("key.id.is.not.supported")));
    }

    /**
     * Scans the disk root and then its DSKEYS folder, so root stores come first in the list; a
     * missing disk yields an empty list.
     */
    private List<KeyInfo> findYtksCertificates(String disk) {
        List<KeyInfo> keyInfos = new LinkedList<KeyInfo>();
        // Root folder of the disk
        File dir = new File(disk);
        if (dir.exists()) {
            findKey(keyInfos, disk, "");
        }
        // DSKEYS folder
        if (dir.exists()) {
            findKey(keyInfos, disk, "DSKEYS");
        }
        return keyInfos;
    }

    /**
     * Copies the entry's chain in order, rebuilding each certificate from its encoding with the
     * plugin provider; index 0 stays the entry's own certificate.
     */
    private X509Certificate[] getYtksChain(KeyStore keyStore, String keyAlias) throws KeyStoreException, IOException, CertificateException {
        Certificate[] chain = null;

        chain = keyStore.getCertificateChain(keyAlias);

        X509Certificate[] certs = new X509Certificate[chain.length];
        int i = 0;
        for (Certificate cer : chain) {
            X509Certificate certificate = CommonUtils.convert(cer.getEncoded(), provider);
            certs[i] = certificate;
            i++;
        }
        return certs;
    }

    /**
     * Opens each matching file with the read-only digest key and adds one KeyInfo per alias.
     * listFiles returns null for a missing or unreadable folder, which ends the scan with nothing
     * added.
     */
    private void findKey(List<KeyInfo> keyInfos, String disk, String path) {
        File dir = new File(disk, path);
        File[] userYtksFiles = dir.listFiles(new YtksFileFilter());

        if (userYtksFiles == null) {
            return;
        }
        // Errors are caught per file, so a damaged file is logged and skipped while the rest are
        // still listed; aliases added before an error stay in the list.
        for (File userYtksFile : userYtksFiles) {
            try {
                KeyStore keyStore = keyUtils.openKeyStore(userYtksFile.getAbsolutePath(), String.valueOf(KeyUtils.KEYSTORE_READ_ONLY_DIGEST_KEY));
                Certificate[] chain = null;
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate[] certs = getYtksChain(keyStore, alias);
                    X509Certificate certificate = certs[0];

                    // "KEY1.yks" becomes "KEY1", the form load_key takes as name, and the serial
                    // is lower-case hex, the form load_key compares against.
                    keyInfos.add(new KeyInfo(
                            disk,
                            path,
                            userYtksFile.getName().replace(".yks", ""),
                            alias,
                            certificate.getSerialNumber().toString(16),
                            certificate.getSubjectDN().getName(),
                            certificate.getNotBefore(),
                            certificate.getNotAfter(),
                            certificate.getIssuerDN().getName(),
                            certificate.getPublicKey().getAlgorithm()
                    ));
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "", t);
            }
        }
    }
}
