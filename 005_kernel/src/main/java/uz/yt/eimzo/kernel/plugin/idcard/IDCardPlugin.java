/*
 * Bridges WebSocket plugin calls to a PC/SC smart-card reader that holds an E-IMZO applet, for
 * card personalization, reading the encrypted signed CPLC and building PKCS#7 signatures. Each
 * card operation picks a reader name, then calls runCardCommand. That method connects to the card,
 * reads its CPLC, wraps the channel in an applet and hands all three to a Callback, which sends
 * the JSON reply itself. Listing readers and running card commands share one static lock, so they
 * never overlap. A static flag set by initFixWin8Issue chooses between the JNA PC/SC provider and
 * the default TerminalFactory. Static state also holds an allow-list preference with change
 * listeners and an in-memory PIN cache keyed by certificate serial number.
 */
package uz.yt.eimzo.kernel.plugin.idcard;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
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

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCItem;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.gui.controller.helper.TokenUIHelper;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonEncryptedSignedCPLC;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonListReadersResponse;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonSuccessfulIDCardResponse;
import uz.yt.eimzo.kernel.plugin.pfx.dto.KeyInfo;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonIdTypeResponse;
import uz.yt.eimzo.kernel.plugin.pfx.json.JsonListPfxCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.pkcs7.json.JsonCreatePkcs7Response;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.event.AllowListChangeEvent;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.ws.WSSession;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.pki.PKI;

public class IDCardPlugin extends AbstractPlugin {

    /**
     * Shared by all instances: every member below is static, so one JVM holds a single reader
     * lock, PIN cache and listener list.
     */
    private static final Logger LOG = Logger.getLogger(IDCardPlugin.class.getName());
    /**
     * Stored per user under this class's package node, so the allow-list choice survives restarts.
     */
    private static final Preferences prefs = Preferences.userNodeForPackage(IDCardPlugin.class);
    public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * Guards card access. listCardTerminals waits up to 10 seconds for it, while runCardCommand
     * only tries once and fails at once if it is held.
     */
    private static Lock lock = new ReentrantLock();

    private static List<AllowListChangeEvent> events = new LinkedList<>();
    /**
     * True only while allowList is notifying listeners. A listener that calls allowList again
     * during that loop returns early, so notification cannot recurse.
     */
    private static AtomicBoolean notify = new AtomicBoolean(false);
    /**
     * Saves the flag and flushes it before notifying, so listeners that read isAllowedToList see
     * the new value. Any failure is logged and not thrown to the caller.
     */
    public static void allowList(boolean allow) {
        if (notify.get()) return;

        try {
            prefs.put("allow.list", Boolean.toString(allow));
            prefs.flush();
            notify.set(true);
            try {
                for (AllowListChangeEvent e : events)
                    e.notifyChange();
            }finally{
                // Reset in finally so that a listener exception still allows later calls.
                notify.set(false);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
    }

    /**
     * Defaults to true when the key is missing or the preference store fails.
     */
    public static boolean isAllowedToList() {
        try {
            String val = prefs.get("allow.list", "true");
            return Boolean.parseBoolean(val);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, t.getMessage(), t);
        }
        return true;
    }

    /**
     * Reads two packed timestamps of 7 bytes each. The hex string of each byte gives two decimal
     * digits, so 14 bytes give 28 digits, split as two yyyyMMddHHmmss values. This is the inverse
     * of the validityRaw encoding built in personalize. Fewer than 14 bytes makes substring throw.
     */
    public static Date[] parseValidity(byte[] data) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
        String s = Hex.toHexString(data);
        return new Date[]{dateFormat.parse(s.substring(0, 14)), dateFormat.parse(s.substring(14, 28))};
    }

    public static void addAllowListChangeEvent(AllowListChangeEvent event) {
        if (event != null)
            events.add(event);
    }

    /**
     * Runs while the card is connected and the applet is selected. Its return value becomes the
     * result of runCardCommand, and implementations here return the result of sending their own
     * JSON reply.
     */
    public static interface Callback {
        boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception;
    }

    /**
     * Records the creation time, so getSavedPINCode can expire entries 6 hours after saving.
     */
    private static class PINDate {
        private final Date saveDate = new Date();
        private final String pinCode;

        public PINDate(String pinCode) {
            this.pinCode = pinCode;
        }
    }

    /**
     * Keyed by certificate serial number as given by callers. A second save for the same key
     * replaces the entry and restarts its 6-hour window.
     */
    private static Map<String, PINDate> SAVED_PINCODES = new HashMap<>();
    /**
     * Set by initFixWin8Issue. While true, listing and commands go through the JNA2PCSC provider
     * instead of TerminalFactory.getDefault().
     */
    public static boolean fixWin8IssueEnabled = false;

    public IDCardPlugin() {
        super("idcard", I18n.t("plugin.works.with.id.card"));
    }

    /**
     * Replies with reader names, or with an exception reply when listing fails, including when the
     * lock cannot be taken within 10 seconds.
     */
    @Func(name = "list_readers", desc = "Получить список считывателей")
    public boolean listReaders(final WSSession wss) {
        try {
            return wss.sendJson(new JsonListReadersResponse(listCardTerminals()));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, this.name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя (заглушка)")
    public boolean listAllCertificates(WSSession wss) {
        // Always holds exactly one entry: a fixed IDCARD key whose validity runs from now to 17
        // days later (60*60*24*17*1000 = 1,468,800,000 ms), formatted as yyyy.MM.dd HH:mm:ss.
        Set<KeyInfo> keys = new TreeSet<>();
        Date now = new Date();
        Date then = new Date(now.getTime() + 60 * 60 * 24 * 17 * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        keys.add(new KeyInfo("/USB/", "", "IDCARD", String.format("cn=idcard idcard idcard,name=idcard,surname=idcard,1.2.860.3.16.1.2=00000000000000,serialnumber=00000000,validfrom=%s,validto=%s", dateFormat.format(now), dateFormat.format(then)), ""));
        return wss.sendJson(new JsonListPfxCertificatesResponse(keys));
    }

    /**
     * Ignores all of its arguments and replies with the id "idcard" and the name of the session
     * data type that sessionManager holds for "idcard".
     */
    @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время (заглушка)")
    public boolean loadKey(WSSession wss,
                           @Arg(name = "disk", desc = "Диск") String disk,
                           @Arg(name = "path", desc = "Путь", optional = true) String path,
                           @Arg(name = "name", desc = "Имя файла без расширения") String name,
                           @Arg(name = "alias", desc = "Алиас ключа") String alias) {

        return wss.sendJson(new JsonIdTypeResponse("idcard", sessionManager.getSessionDataType("idcard").name()));
    }

    /**
     * Always replies with success and never checks pfxId.
     */
    @Func(name = "verify_password", desc = "Проверить пароль хранилища ключей (заглушка)")
    public boolean verifyPassword(WSSession wss,
                                  @Arg(name = "pfxId", desc = "Идентификатор ключа") String pfxId) {
        return wss.sendJson(new JsonSuccessfulResponse());
    }


    @Func(name = "personalize", desc = "Персонализировать ID-карту записав новые сертификаты и установив PIN-код")
    public boolean personalize(
            final WSSession wss,
            @Arg(name = "pincode", desc = "PIN-код") String pincode,
            @Arg(name = "subject_certificate_64", desc = "Сертификат субъекта в кодировке BASE64") String subject_certificate_64,
            @Arg(name = "ca_certificate_64", desc = "Сертификат Центра Регистрации в кодировке BASE64") String ca_certificate_64,
            @Arg(name = "root_certificate_64", desc = "Корневой сертификат в кодировке BASE64") String root_certificate_64) {

        // The PIN must be 1 to 8 digits. "1234" passes, while "12a4" and "123456789" get error
        // -1019.
        if (!validPINCode(pincode.toCharArray(), 8)) {
            return wss.sendJson(new JsonFailResponse(-1019, I18n.t("id.card.pin.code.must.be.8.len")));
        }

        try {
            final JsonResponse[] resp = {null}; // written from the callback
            TokenUIHelper th = SupportedTokenUIHelpers.get(CKCType.EIMZO);
            List<String> tokens = th.listDevices();
            String deviceID = null;
            // Exactly one device is used directly. Zero or several devices open the chooser, and a
            // null choice means the user cancelled (-5001).
            if (tokens.size() != 1) {
                CKCItem ckci = chooseCKC(th);
                if (ckci != null)
                    deviceID = ckci.getName();
            } else
                deviceID = tokens.get(0);

            if (deviceID == null)
                return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));


            // Decoding or parsing errors in any of the three Base64 certificates fall to the outer
            // catch and produce an exception reply before the card is touched.
            final X509Certificate subjectCert = CommonUtils.convert(Base64.decode(subject_certificate_64), provider);
            final X509Certificate caCert = CommonUtils.convert(Base64.decode(ca_certificate_64), provider);
            final X509Certificate rootCert = CommonUtils.convert(Base64.decode(root_certificate_64), provider);

            // Checks the chain bottom-up: the subject is signed by the CA, the CA by the root, and
            // the root by itself. Any failure throws, so nothing is written to the card.
            subjectCert.verify(caCert.getPublicKey(), provider.getName());
            caCert.verify(rootCert.getPublicKey(), provider.getName());
            rootCert.verify(rootCert.getPublicKey(), provider.getName());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // Formats notBefore and notAfter as 14 digits each and hex-decodes the 28 digits into
            // 14 bytes, the layout that parseValidity reads back.
            final byte[] validityRaw = Hex.decode(sdf.format(subjectCert.getNotBefore()) + sdf.format(subjectCert.getNotAfter()));
            // BigInteger's two's-complement bytes, so a serial whose top bit is set gets a leading
            // zero byte.
            final byte[] serialNumberRaw = subjectCert.getSerialNumber().toByteArray();
            // Uses the platform default charset for the subject DN string.
            final byte[] x500NameRaw = subjectCert.getSubjectDN().getName().getBytes();

            // Errors inside the callback are caught there and sent as their own reply, so the
            // outer catch only sees reader, lock or connection failures.
            boolean handled = runCardCommand(deviceID, new Callback() {
                @Override
                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                    try {
                        // Writes root, CA, user certificate, validity, serial and name first, and
                        // sets the PIN last. A failure part way leaves the earlier files written.
                        applet.writeFile(FileType.ROOT_CERTIFICATE, rootCert.getEncoded());
                        applet.writeFile(FileType.CA_CERTIFICATE, caCert.getEncoded());
                        applet.writeFile(FileType.USER_CERTIFICATE, subjectCert.getEncoded());
                        applet.writeFile(FileType.VALIDITY, validityRaw);
                        applet.writeFile(FileType.SERIAL_NUMBER, serialNumberRaw);
                        applet.writeFile(FileType.X500_NAME, x500NameRaw);
                        applet.personalize(pincode);

                        return wss.sendJson(new JsonSuccessfulIDCardResponse(
                                Hex.toHexString(atr),
                                Hex.toHexString(cplc)));
                    } catch (Throwable t) {
                        // Sends the error from inside the callback and returns that send result as
                        // the handled flag.
                        return wss.sendJson(resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(),
                                t.getMessage() + DebugUtils.atMessage()));
                    }
                }
            });
            // False means no device with this name ran the callback, so nothing was sent.
            return handled || wss.sendJson(new JsonFailResponse(-2008, I18n.t("reader.is.not.found")));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, this.name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
    }

    @Func(name = "get_encrypted_signed_cplc", desc = "Получить зашифрованный и подписанный заводской номер USB-токена")
    public boolean getEncryptedSignedCPLC(final WSSession wss, @Arg(name = "nonce", desc = "Значение NONCE") String nonceText) {
        try {
            // Builds a 16-byte nonce from the platform-charset bytes of the text. Longer text is
            // cut to its first 16 bytes and shorter text is zero-padded: "abc" gives 3 bytes
            // followed by 13 zero bytes.
            byte[] nt = nonceText.getBytes();
            final byte[] nonce = new byte[16];
            // Copies min(16, nt.length) bytes, so empty text leaves all 16 bytes zero.
            System.arraycopy(nt, 0, nonce, 0, nonce.length < nt.length ? nonce.length : nt.length);

            final JsonResponse[] resp = {null};

            TokenUIHelper th = SupportedTokenUIHelpers.get(CKCType.EIMZO);
            List<String> tokens = th.listDevices();
            String deviceID = null;
            if (tokens.size() != 1) {
                CKCItem ckci = chooseCKC(th);
                if (ckci != null)
                    deviceID = ckci.getName();
            } else
                deviceID = tokens.get(0);

            if (deviceID == null)
                return wss.sendJson(new JsonFailResponse(-5001, I18n.t("operation.canceled")));

            // Reader selection and the not-found handling follow the same steps as personalize.
            boolean handled = runCardCommand(deviceID, new Callback() {
                @Override
                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                    // Exceptions here are not caught inside the callback. They pass through
                    // runCardCommand to the outer catch, which sends an exception reply.
                    byte[] escplc = applet.getEncryptedSignedCPLC(nonce);
                    return wss.sendJson(new JsonEncryptedSignedCPLC(Hex.toHexString(escplc)));
                }
            });
            // False means no device with this name ran the callback, so nothing was sent.
            return handled || wss.sendJson(new JsonFailResponse(-2008, I18n.t("reader.is.not.found")));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, this.name, t);
            return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(),
                    t.getMessage() + DebugUtils.atMessage()));
        }
    }

    /**
     * Clears the whole in-memory PIN cache, for every certificate, and always replies with
     * success.
     */
    @Func(name = "clear_saved_pin_codes", desc = "Стереть сохраненые PIN-коды")
    public boolean clearPINCodes(final WSSession wss) {
        clearSavedPINCodes();
        return wss.sendJson(new JsonSuccessfulResponse());
    }


    /**
     * Any character outside '0'..'9' fails at once. After that, the length must be between 1 and
     * size, so an empty array fails.
     */
    public static boolean validPINCode(char[] password, int size) {
        for (char c : password)
            if (c < '0' || c > '9')
                return false;
        return password.length <= size && password.length > 0;
    }

    /**
     * Registers the JNA provider under the name JNA2PCSC the first time, then asks that provider
     * for the PC/SC factory by name.
     */
    private static void listCardTerminalsJnaSmartcardio(List<String> readers) throws NoSuchAlgorithmException, NoSuchProviderException, CardException {
        // fix win8 issue
        if (Security.getProvider("JNA2PCSC") == null)
            Security.addProvider(new Smartcardio());
        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    private static void listCardTerminalsDefault(List<String> readers) throws CardException {
        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            readers.add(ct.getName());
        }
    }

    /**
     * Holds the shared lock while listing, so it cannot run while a card command is in progress.
     * If the lock is not taken within 10 seconds, or the wait is interrupted, it throws "Smartcard
     * is busy".
     */
    public static List<String> listCardTerminals() throws CardException {
        try {
            if (lock.tryLock(10, TimeUnit.SECONDS)) {
                try {

                    List<String> readers = new LinkedList<>();

                    try {
                        if (fixWin8IssueEnabled) {
                            // fix win8 issue
                            readers.clear();
                            listCardTerminalsJnaSmartcardio(readers);
                        } else {
                            // default
                            readers.clear();
                            listCardTerminalsDefault(readers);
                        }
                        return readers;
                    } catch (Throwable t) {
                        // A failure with the message "list() failed" is treated as having no
                        // readers and returns the empty list. Any other error is rethrown as a
                        // CardException.
                        if ("list() failed".equals(t.getMessage())) {
                            return readers;
                        } else {
                            throw new CardException(t.getMessage(), t);
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }
            throw new CardException("Smartcard is busy");
        } catch (InterruptedException ie) {
            throw new CardException("Smartcard is busy");
        }
    }

    /**
     * Connects to the first terminal whose name equals readerName, using T=1 only. It returns the
     * callback's result, or false when no name matches. The found flag is set on a name match even
     * if connecting then fails.
     */
    private static boolean runCardCommandJnaSmartcardio(String readerName, Callback callback, AtomicBoolean found) throws NoSuchAlgorithmException, CardException, ISO7816Exception, NoSuchProviderException {
        final boolean[] flag = {false};
        if (Security.getProvider("JNA2PCSC") == null)
            Security.addProvider(new Smartcardio());
        TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                // Connecting with T=1 throws if the card or reader cannot use that protocol. The
                // exception leaves before found can be reset.
                final javax.smartcardio.Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", new Object[]{Hex.encode(card.getATR().getBytes())});
                    final CardChannel channel = card.getBasicChannel();
                    // The CPLC is read before the applet is chosen because readCPLC sends its own
                    // SELECT. It may be null if the card rejects both GET DATA forms.
                    byte[] cplc = readCPLC(channel);
                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);
                    try {
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        // Deselects even when the callback throws, before the card is
                        // disconnected.
                        eiaf.deselect(channel);
                    }
                } finally {
                    // disconnect(true) resets the card, so applet state and PIN verification do
                    // not carry over to the next command.
                    card.disconnect(true);
                }
                return flag[0];
            }
        }
        return flag[0];
    }

    /**
     * Follows the same steps as the JNA variant but uses TerminalFactory.getDefault(), without
     * registering a provider.
     */
    private static boolean runCardCommandDefault(String readerName, Callback callback, AtomicBoolean found) throws CardException, ISO7816Exception {
        final boolean[] flag = {false};

        TerminalFactory tf = TerminalFactory.getDefault();
        CardTerminals cts = tf.terminals();
        List<CardTerminal> ctList = cts.list();
        for (CardTerminal ct : ctList) {
            if (ct.getName().equals(readerName)) {
                found.set(true);
                final javax.smartcardio.Card card = ct.connect("T=1");
                try {
                    LOG.log(Level.FINE, "Card ATR {0}", new Object[]{Hex.encode(card.getATR().getBytes())});
                    final CardChannel channel = card.getBasicChannel();
                    byte[] cplc = readCPLC(channel);
                    EImzoAppletFactory eiaf = new EImzoAppletFactory();
                    EImzoApplet applet = eiaf.get(channel);
                    try {
                        flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
                    } finally {
                        eiaf.deselect(channel);
                    }
                } finally {
                    card.disconnect(true);
                }
                return flag[0];
            }
        }
        return flag[0];
    }

    /**
     * Returns the card's CPLC bytes without a 9F7F tag header, or null when neither GET DATA form
     * answers 9000.
     */
    private static byte[] readCPLC(CardChannel channel) throws CardException {
        // ISO 7816-4 SELECT by name with an empty name. Its status word is not checked.
        CommandAPDU command = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, new byte[]{});
        channel.transmit(command);

        // GET DATA for tag 9F7F, tried first with the proprietary class byte 0x80 and then with
        // class 0x00.
        command = new CommandAPDU((byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F, new byte[]{});
        ResponseAPDU response = channel.transmit(command);
        // Both sides are cast to short, so the int from getSW and the constant compare with the
        // same sign extension.
        if ((short) response.getSW() != (short) 0x9000) {
            command = new CommandAPDU((byte) 0x00, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F);
            response = channel.transmit(command);
            if ((short) response.getSW() != (short) 0x9000)
                return null;
        }

        byte[] cplc = response.getData();
        // When the data starts with the 9F 7F tag, skips three bytes: two for the tag and one for
        // the length. Data that is only 9F 7F plus a length byte therefore yields an empty array.
        if (cplc[0] == (byte) 0x9F && cplc[1] == (byte) 0x7F)
            return Arrays.copyOfRange(cplc, 3, cplc.length);
        return cplc;
    }

    /**
     * Fails at once with "Smartcard is busy" if the lock is held, for example during a listing or
     * another command. A null readerName returns false without touching any reader.
     */
    public static boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
        if (lock.tryLock()) {
            try {
                final boolean[] flag = {false};
                if (readerName == null) {
                    return flag[0];
                } else {

                    AtomicBoolean found = new AtomicBoolean(false);

                    // Errors on the JNA path, including ISO7816Exception from the callback, are
                    // wrapped in CardException. On the default path, card errors propagate
                    // unwrapped.
                    if (fixWin8IssueEnabled) {
                        try {
                            // fix win8 issue
                            flag[0] = runCardCommandJnaSmartcardio(readerName, callback, found);
                        } catch (Throwable t) {
                            throw new CardException(t.getMessage(), t);
                        }
                        return flag[0];
                    }

                    // default
                    flag[0] = runCardCommandDefault(readerName, callback, found);
                    return flag[0];
                }

            } finally {
                lock.unlock();
            }
        }
        throw new CardException("Smartcard is busy");
    }

    /**
     * Signs through the card applet and then verifies its own output. The signature it returns is
     * taken from the signer entry whose serial number equals that of the card's user certificate.
     */
    public static JsonCreatePkcs7Response createPkcs7(Provider provider, EImzoApplet applet, String data_64, boolean attached)
            throws CardException, ISO7816Exception, DataParseException, IOException, NoSuchAlgorithmException,
            CertificateException, OperatorCreationException, CMSException {

        // PKI drives the applet for both signing and file reads, so the applet must already be
        // selected and usable, as it is inside a Callback.
        PKI pki = new PKI(applet, provider);

        byte[] data = Base64.decode(data_64);
        byte[] pkcs7 = pki.createPkcs7(data, attached);
        // Reads the certificate from the card rather than from the PKCS#7, so the serial match
        // below is against what the card holds.
        byte[] userCertBytes = pki.readFile(FileType.USER_CERTIFICATE);
        X509CertificateHolder userCertHolder = new X509CertificateHolder(userCertBytes);
        X509Certificate signerCertificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCertHolder);

        // Verifying detached output needs the original data again, while attached output carries
        // it inside.
        DocumentVerifier verifier = new DocumentVerifier(provider, null);
        Pkcs7Info info;
        if (attached)
            info = verifier.verifyPkcs7Attached(new Context(), pkcs7);
        else
            info = verifier.verifyPkcs7Detached(new Context(), pkcs7, data);

        byte[] signature = null;
        // If several signers match the serial, the last one wins. If none match, signature stays
        // null.
        for (Pkcs7SignerInfo signerInfo : info)
            if (signerInfo.getSignerId().getSerialNumber().equals(signerCertificate.getSerialNumber()))
                signature = signerInfo.getSignature();

        // The serial is returned as lowercase hex without padding: serial 255 gives "ff".
        return new JsonCreatePkcs7Response(
                Base64.toBase64String(pkcs7),
                signerCertificate.getSerialNumber().toString(16),
                Hex.toHexString(signature));
    }

    /**
     * Returns the cached PIN only if it was saved within the last 6 hours. Otherwise it removes
     * the entry and returns null.
     */
    public static String getSavedPINCode(String certSN) {
        PINDate pd = SAVED_PINCODES.get(certSN);
        if (pd == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.HOUR_OF_DAY, -6);
        // The cutoff is now minus 6 hours. A PIN saved at 10:00 and read at 16:01 gets a cutoff of
        // 10:01, which is after the save time, so it expires. Read at 15:59, the cutoff is 9:59
        // and the PIN is still returned.
        if (cal.getTime().after(pd.saveDate)) {
            SAVED_PINCODES.remove(certSN);
            return null;
        }

        return pd.pinCode;
    }

    /**
     * Caches the PIN in memory only, never in preferences.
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

    /**
     * Turns on the JNA path for Windows versions 6.2 and later. "6.1" leaves it off, while "6.2",
     * "6.3" and "10.0" turn it on.
     */
    public static void initFixWin8Issue() {
        // fix win8.x
        String os = System.getProperty("os.name");
        String version = System.getProperty("os.version");

        LOG.log(Level.INFO, "OS: {0}", os);
        LOG.log(Level.INFO, "OS version: {0}", version);

        // check win os
        if (os.toLowerCase().indexOf("win") >= 0) {
            // Only a version of exactly two dot-separated parts is checked. A three-part version
            // or a non-numeric part leaves the flag unchanged.
            String[] mmv = version.split("\\.");
            if (mmv.length == 2) {
                try {
                    int major = Integer.parseInt(mmv[0]);
                    int minor = Integer.parseInt(mmv[1]);

                    // This method only ever sets the flag to true and never clears it, so a value
                    // that is already true stays true.
                    if (major > 6)
                        fixWin8IssueEnabled = true;
                    else if (major == 6 && minor >= 2)
                        fixWin8IssueEnabled = true;

                } catch (NumberFormatException e) {
                }
            }
        }

        LOG.log(Level.INFO, "fix win8 smartcard list issue enabled: {0}", fixWin8IssueEnabled);
    }
}
