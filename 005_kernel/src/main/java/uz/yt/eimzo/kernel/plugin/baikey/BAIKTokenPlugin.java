/*
 * Exposes BAIK-Token hardware operations as plugin functions: listing connected tokens by serial
 * number, writing a certificate chain, validity, serial and name plus a PIN onto a token, and
 * signing data into PKCS#7 with a token. Token access in listTokens and runTokenCommand goes
 * through one static lock, so the two never use the token library at the same time.
 * runTokenCommand finds a token by serial, hands it to a Callback and closes its session
 * afterwards. The library is built in setProvider from curve parameters that the constructor
 * loads, so the constructor must run first. Static state also holds a stored preference that
 * allows listing, with listeners told of changes, and an in-memory cache of PIN codes per
 * certificate serial that expire after six hours.
 */
package uz.yt.eimzo.kernel.plugin.baikey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.baik.token.BAIKToken;
import uz.baik.token.BAIKTokenLibrary;
import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.yt.baikey.pki.PKI;
import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.baikey.json.JsonListTokensResponse;
import uz.yt.eimzo.kernel.plugin.baikey.json.JsonSuccessfulTokenResponse;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.event.AllowListChangeEvent;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jce.ECOzDSTNamedCurveTable;

public class BAIKTokenPlugin extends AbstractPlugin {
    private static final Logger LOG = Logger.getLogger(BAIKTokenPlugin.class.getName());
    private static final Preferences prefs = Preferences.userNodeForPackage(BAIKTokenPlugin.class);
    /**
     * One date becomes 14 decimal digits in this pattern, and a validity record holds notBefore
     * followed by notAfter.
     */
    public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Shared by listTokens, which waits up to 10 seconds for it, and runTokenCommand, which does
     * not wait at all. Both throw BAIKTokenException "BAIK-Token is busy" when they cannot take
     * it.
     */
    private static Lock lock = new ReentrantLock();
    private static List<AllowListChangeEvent> events = new LinkedList<AllowListChangeEvent>();
    /**
     * Set while listeners run, so a call to allowList from inside a listener returns at once
     * instead of writing the preference again and recursing.
     */
    private static AtomicBoolean notify = new AtomicBoolean(false);

    /**
     * The flag is flushed before listeners run, so a listener that reads isAllowedToList sees the
     * new value. Any failure, in the store or in a listener, is logged and swallowed, and a
     * throwing listener stops the ones after it from being notified.
     */
    public static void allowList(boolean allow) {
        if (notify.get()) {
            return;
        }

        try {
            prefs.put("allow.list", Boolean.toString(allow));
            prefs.flush();

            notify.set(true);
            try {
                for (AllowListChangeEvent e : events) {
                    e.notifyChange();
                }
            } finally {
                notify.set(false);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * Returns true both when the key was never stored and when reading fails. Any stored text
     * other than true, ignoring case, reads as false.
     */
    public static boolean isAllowedToList() {
        try {
            String val = prefs.get("allow.list", "true");
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
            return true;
        }
    }

    /**
     * Hex-encodes the bytes back into digits, then parses the first 14 as the start and the next
     * 14 as the end. Fewer than 14 bytes makes substring throw StringIndexOutOfBoundsException,
     * and bytes past the 14th are ignored.
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        String s = Hex.toHexString(data);
        Date in = dateFormat.parse(s.substring(0, 14));
        Date out = dateFormat.parse(s.substring(14, 28));
        return new Date[]{in, out};
    }

    /**
     * A null listener is dropped, and a listener added twice is notified twice.
     */
    public static void addAllowListChangeEvent(AllowListChangeEvent event) {
        if (event != null) {
            events.add(event);
        }
    }

    /**
     * Its return value becomes runTokenCommand's result. The token session is closed after it
     * returns or throws.
     */
    public interface Callback {
        boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException;
    }

    /**
     * The save time is taken when the object is built, so each savePINCode restarts the six-hour
     * window.
     */
    private static class PINDate {
        private final Date saveDate = new Date();
        private final String pinCode;

        public PINDate(String pinCode) {
            this.pinCode = pinCode;
        }
    }

    /**
     * Keyed by certificate serial number. An entry older than six hours is removed only when
     * getSavedPINCode reads it.
     */
    private static Map<String, PINDate> SAVED_PINCODES = new HashMap<String, PINDate>();

    private static ECNamedCurveParameterSpec spec;

    private static ECDomainParameters ecParams;

    private static BAIKTokenLibrary tokenLibrary;

    /**
     * The parameters go into static fields that setProvider passes to BAIKTokenLibrary; a later
     * instance overwrites them for all.
     */
    public BAIKTokenPlugin() {
        super("baikey", I18n.t("plugin.works.with.baik.token"));
        spec = ECOzDSTNamedCurveTable.getParameterSpec(PKI.CURVE_NAME);
        ecParams = ECOzDSTNamedCurves.getByName(PKI.CURVE_NAME);
    }

    /**
     * A failure to build the library is only logged and leaves tokenLibrary as it was. While
     * tokenLibrary is null, listTokens returns an empty list and runTokenCommand returns false.
     */
    @Override
    public void setProvider(Provider provider) {
        super.setProvider(provider);

        try {
            tokenLibrary = new BAIKTokenLibrary(provider, spec, ecParams);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    @Func(name = "list_tokens", desc = "Получить список BAIK-Token ов")
    public boolean listTokens(WSSession wss) {
        try {
            // Any failure, including a busy lock, is sent as a JsonRuntimeException naming the
            // exception class.
            return wss.sendJson(new JsonListTokensResponse(listTokens()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя (заглушка)")
    public boolean listAllCertificates(WSSession wss) {
        // Answers with one fixed KeyInfo whose subject fields are placeholders and whose validto
        // is now plus a fixed number of milliseconds. No token is read.
        Set<KeyInfo> keys = new TreeSet<KeyInfo>();
        Date now = new Date();
        Date then = new Date(now.getTime() + 1468800000);
        SimpleDateFormat dateFormat0 = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        keys.add(new KeyInfo(
                "/USB/",
                "", "BAIKToken",
                String.format("cn=baikey baikey baikey,name=baikey,surname=baikey,1.2.860.3.16.1.2=00000000000000,serialnumber=00000000,"
                        + "validfrom=%s,validto=%s", dateFormat0.format(now), dateFormat0.format(then)), ""));
        return wss.sendJson(new JsonListPfxCertificatesResponse(keys));
    }

    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время (заглушка)")
    public boolean loadKey(WSSession wss,
                           @Arg(name = "disk", desc = "Диск") String disk,
                           @Arg(name = "path", desc = "Путь", optional = true) String path,
                           @Arg(name = "name", desc = "Имя файла без расширения") String name,
                           @Arg(name = "alias", desc = "Алиас ключа") String alias
    ) {
        // Ignores its arguments and answers with the id baikey and the session data type that
        // sessionManager holds for that name.
        return wss.sendJson(new JsonIdTypeResponse("baikey", sessionManager.getSessionDataType("baikey").name()));
    }

    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей (заглушка)")
    public boolean verifyPassword(WSSession wss,
                                  @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId
    ) {
        // Answers success without checking anything.
        return wss.sendJson(new JsonSuccessfulResponse());
    }

    @Func(name = "personalize", desc = "Персонализировать BAIK-Token записав новые сертификаты и установив PIN-код")
    public boolean personalize(WSSession wss,
                               @Arg(name = "pincode", desc = "PIN-код") String pincode,
                               @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
                               @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
                               @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64
    ) {
        // For example, 12345678 passes, while 123456789 or 12a4 is rejected here before any device
        // is touched.
        if (!validPINCode(pincode.toCharArray(), 8))
            return wss.sendJson(new JsonFailResponse(-1019, I18n.t("baik.token.pin.code.must.be.8.len")));
        try {
            TokenUIHelper th = SupportedTokenUIHelpers.get(CKCType.BAIK);
            List<String> tokens = th.listDevices();

            String deviceID = null;
            // One device is used directly. With none or several, the user chooses, and no choice
            // is reported as cancelled.
            if (tokens.size() != 1) {
                CKCItem ckci = chooseCKC(new TokenUIHelper[]{th});
                if (ckci != null)
                    deviceID = ckci.getName();
            } else {
                deviceID = tokens.get(0);
            }
            if (deviceID == null)
                return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));

            final X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            final X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            final X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Checks the chain subject to CA to root and that the root signs itself. A bad
            // signature throws, and the outer catch sends it before anything is written to the
            // token.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            final SimpleDateFormat sdf = new SimpleDateFormat(BAIKTokenPlugin.VALIDITY_DATE_FORMAT); // Validity format
            // Hex.decode packs the 28 digits two per byte into the 14 bytes that parseValidity
            // later splits back.
            final byte[] validityRaw = Hex.decode(
                    sdf.format(subjectCert.getNotBefore()) + sdf.format(subjectCert.getNotAfter()));
            final byte[] serialNumberRaw = subjectCert.getSerialNumber().toByteArray();
            // The subject name is stored as the bytes of its string form in the platform default
            // charset, not as DER.
            final byte[] x500NameRaw = subjectCert.getSubjectDN().getName().getBytes();

            boolean handled = runTokenCommand(deviceID, new Callback() {
                @Override
                public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                    // Certificates and metadata are written before personalize sets the PIN. Any
                    // error here is sent from inside the callback, so runTokenCommand only throws
                    // for the lock or the library.
                    try {
                        applet.writeFile(FileType.ROOT_CERTIFICATE, rootCert.getEncoded());
                        applet.writeFile(FileType.CA_CERTIFICATE, caCert.getEncoded());
                        applet.writeFile(FileType.USER_CERTIFICATE, subjectCert.getEncoded());

                        applet.writeFile(FileType.VALIDITY, validityRaw);
                        applet.writeFile(FileType.SERIAL_NUMBER, serialNumberRaw);
                        applet.writeFile(FileType.X500_NAME, x500NameRaw);

                        applet.personalize(pincode);

                        return wss.sendJson(new JsonSuccessfulTokenResponse(serialNumber));
                    } catch (Throwable t) {
                        return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
                    }
                }
            });
            // False means no device with this name ran the callback, so nothing was sent.
            return handled || wss.sendJson(new JsonFailResponse(-2008, I18n.t("usb.token.is.not.found")));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Func(name = "clear_saved_pin_codes", desc = "Стереть сохраненые PIN-коды")
    public boolean clearPINCodes(WSSession wss) {
        clearSavedPINCodes();
        return wss.sendJson(new JsonSuccessfulResponse());
    }

    /**
     * Every character must be an ASCII digit, and the length must lie between 1 and size. An empty
     * array fails on the length check.
     */
    public static boolean validPINCode(char[] password, int size) {
        for (char c : password) {
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return password.length <= size && password.length > 0;
    }

    public static List<String> listTokens() throws BAIKTokenException {
        try {
            // A timeout or an interruption while waiting is reported as busy.
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                List<String> readers = new LinkedList<String>();
                readers.clear();
                try {
                    if (tokenLibrary == null)
                        return readers;

                    List<BAIKToken> tokens = tokenLibrary.getConnectedTokens();
                    for (BAIKToken token : tokens) {
                        // A token whose serial cannot be read is logged and left out, so the list
                        // can be shorter than the connected tokens.
                        try {
                            readers.add(token.getSerialNumber());
                        } catch (Throwable t) {
                            LOG.log(Level.WARNING, t.getMessage(), t);
                        }
                    }
                    return readers;
                } finally {
                    lock.unlock();
                }
            } else {
                throw new BAIKTokenException("BAIK-Token is busy");
            }
        } catch (InterruptedException ie) {
            throw new BAIKTokenException("BAIK-Token is busy");
        }
    }

    /**
     * Uses the first connected token whose serial equals serialNumber and stops there. It returns
     * false when there is no library or no match. found records that a match was seen even when
     * the callback then returns false.
     */
    private static boolean runTokenCommandDefault(String serialNumber, Callback callback, AtomicBoolean found) throws BAIKTokenException {
        boolean[] flag = new boolean[]{false};
        if (tokenLibrary == null)
            return false;

        List<BAIKToken> tokens = tokenLibrary.getConnectedTokens();
        for (BAIKToken token : tokens) {
            String sn = null;
            try {
                // If the read fails, sn stays null and the comparison below is false, so that
                // token is skipped.
                sn = token.getSerialNumber();
            } catch (Throwable t) {
                LOG.log(Level.WARNING, t.getMessage(), t);
            }
            if (serialNumber.equals(sn)) {
                found.set(true);
                LOG.log(Level.FINE, "BAIK-Token SerialNumber {0}", sn);

                BAIKTokenEIMZOIntegration applet = new BAIKTokenEIMZOIntegration(token);
                try {
                    flag[0] = callback.run(serialNumber, applet);
                } finally {
                    try {
                        token.closeSession();
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, t.getMessage(), t);
                    }
                }
                break;
            }
        }
        return flag[0];
    }

    public static boolean runTokenCommand(String serialNumber, Callback callback) throws BAIKTokenException {
        // Without waiting, a call that overlaps listTokens or another command fails at once as
        // busy. A null serial returns false without touching the library.
        if (lock.tryLock()) {
            try {
                boolean[] flag = new boolean[]{false};
                if (serialNumber == null) return flag[0];

                AtomicBoolean found = new AtomicBoolean(false);
                flag[0] = runTokenCommandDefault(serialNumber, callback, found);
                return flag[0];
            } finally {
                lock.unlock();
            }
        } else {
            throw new BAIKTokenException("BAIK-Token is busy");
        }
    }

    /**
     * Signs the decoded data through PKI, then parses the result with DocumentVerifier to get the
     * raw signature of the signer whose serial matches the user certificate read from the token.
     * For a detached signature the original data has to be passed to verification.
     */
    public static JsonCreatePkcs7Response createPkcs7(Provider provider, BAIKTokenEIMZOIntegration applet, String data_64, boolean attached) throws IOException, NoSuchAlgorithmException, CertificateException, OperatorCreationException, CMSException, BAIKTokenException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeySpecException, InvalidKeyException {
        PKI pki = new PKI(applet, provider);

        byte[] data = Base64.decode(data_64);
        byte[] pkcs7 = pki.createPkcs7(data, attached);

        byte[] userCertBytes = pki.readFile(FileType.USER_CERTIFICATE);

        X509CertificateHolder userCertHolder = new X509CertificateHolder(userCertBytes);
        X509Certificate signerCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCertHolder);

        DocumentVerifier verifier = new DocumentVerifier(provider, null);
        Pkcs7Info info;
        if (attached) {
            info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
        } else {
            info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);
        }

        byte[] signature2 = null;
        // If several signer entries match, the last one wins.
        for (Pkcs7SignerInfo signerInfo : info) {
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber())) {
                signature2 = signerInfo.getSignature();
            }
        }

        // The serial is sent as lowercase hex without leading zeros, so 255 becomes ff.
        return new JsonCreatePkcs7Response(
                Base64.toBase64String(pkcs7),
                signerCertificate.getSerialNumber().toString(16),
                Hex.toHexString(signature2)
        );
    }

    /**
     * A PIN saved more than six hours before the call is removed, and null is returned. Otherwise
     * the PIN is returned without refreshing its time, so one saved five hours ago is still valid
     * for one more hour.
     */
    public static String getSavedPINCode(String certSN) {
        PINDate pd = SAVED_PINCODES.get(certSN);
        if (pd == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR_OF_DAY, -6); // Previous 6 hours

        if (cal.getTime().after(pd.saveDate)) {
            SAVED_PINCODES.remove(certSN);
            return null;
        } else {
            return pd.pinCode;
        }
    }

    /**
     * Replaces any earlier PIN for the same serial.
     */
    public static void savePINCode(String certSN, String pinCode) {
        SAVED_PINCODES.put(certSN, new PINDate(pinCode));
    }

    public static void removePINCode(String certSN) {
        SAVED_PINCODES.remove(certSN);
    }

    public static void clearSavedPINCodes() {
        SAVED_PINCODES.clear();
    }
}
