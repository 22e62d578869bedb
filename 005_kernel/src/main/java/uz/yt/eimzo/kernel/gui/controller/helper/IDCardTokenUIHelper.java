/*
 * Backs the EIMZO ID-card token in the UI. It shows card details in a table, signs PKCS#7 data,
 * checks a PIN, reads the certificate chain and formats the card to create a PKCS#10 request.
 * Every operation passes an anonymous IDCardPlugin.Callback to IDCardPlugin.runCardCommand, and
 * the callback does the work against the EImzoApplet it is given. Results go back through
 * single-element arrays: resp[0] holds the JSON response and showPinCodeDialog[0] tells the caller
 * whether to prompt. Saved PINs are stored in IDCardPlugin and keyed by the hex of the card's
 * SERIAL_NUMBER file, which each PIN-handling path reads before touching the store.
 */
package uz.yt.eimzo.kernel.gui.controller.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.idcard.json.JsonPkcs10IDCardResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.State;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.Functions;
import uz.yt.idcard.pki.PKI;

public class IDCardTokenUIHelper extends AbstractTokenUIHelper {

    /**
     * Used only by the outer catch blocks of checkPINCode and
     * fetchUserCertificateChainProvidedPIN.
     */
    private static final Logger LOG = Logger.getLogger(IDCardTokenUIHelper.class.getName());

    @Override
    public CKCType getType() {
        // This is the key the helper is registered under in SupportedTokenUIHelpers, and its id is
        // put into the PKCS#10 response.
        return CKCType.EIMZO;
    }

    /**
     * Listing permission and terminal enumeration live in IDCardPlugin's static methods; this
     * class has no instance fields of its own.
     */
    @Override
    public boolean isAllowedToList() {
        return IDCardPlugin.isAllowedToList();
    }

    @Override
    public List<String> listDevices() throws Exception {
        return IDCardPlugin.listCardTerminals();
    }

    @Override
    public void allowList(boolean selected) {
        IDCardPlugin.allowList(selected);
    }

    @Override
    public void showInfo(String deviceID, JTable tbProperties, JLabel lbErrorMessage, JPasswordField pfPINCode, JCheckBox cbRemember) throws CardException, ISO7816Exception {
        IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {

            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    // A card that is not personalized gets only an error message and false, and
                    // the table is left as it was.
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        setErrorMessage(lbErrorMessage, I18n.t("id.card.status"), I18n.t("not.personalized"));
                        return false;
                    }
                    // With zero tries left the message is set but reading goes on, so the table is
                    // still filled.
                    if (applet.getUserPINInfo().getTriesRemaining() == 0) {
                        setErrorMessage(lbErrorMessage, "", I18n.t("pin.code.is.blocked"));
                    }
                    List<Property> p = new LinkedList<>();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The serial number is read first because it is both the first table row and
                    // the key for the saved PIN.
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    // The PIN field is synced only when both widgets are given. It is cleared
                    // first so a PIN from another card cannot stay in it. A ticked box loads the
                    // saved PIN if one exists; an unticked box deletes the saved PIN for this
                    // card.
                    if (pfPINCode != null && cbRemember != null) {
                        String certSN = Hex.toHexString(baos.toByteArray());
                        pfPINCode.setText("");
                        if (cbRemember.isSelected()) {
                            String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                            if (pinCode != null) {
                                pfPINCode.setText(pinCode);
                            }
                        } else {
                            IDCardPlugin.removePINCode(certSN);
                        }
                    }
                    addProperty(p, I18n.t("cerificate.n"), uz.yt.idcard.applet.util.Hex.fromBytes(baos.toByteArray()));
                    // ByteArrayOutputStream keeps everything written to it, so it must be reset
                    // before each readFile or the next file's bytes would land after the previous
                    // ones.
                    baos.reset();
                    applet.readFile(FileType.VALIDITY, baos);
                    // The two parsed dates are formatted with the same pattern and shown as one
                    // row, "first - second".
                    Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    addProperty(p, I18n.t("expiration"), String.format("%s - %s", sdf.format(dates[0]), sdf.format(dates[1])));
                    baos.reset();
                    applet.readFile(FileType.X500_NAME, baos);
                    addProperty(p, I18n.t("x.500.name"), new String(baos.toByteArray()));
                    // The raw name text is shown as is, then split into parts so single attributes
                    // can be looked up by key.
                    String[] splitted = X500NameUtil.split(new String(baos.toByteArray()));
                    // The CN row is always added, while the OID, UID and O rows appear only when
                    // the name has those keys.
                    addProperty(p, I18n.t("space.fio"), X500NameUtil.get(splitted, "CN"));
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null) {
                        addProperty(p, I18n.t("space.pin.fl"), X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
                    }
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null) {
                        addProperty(p, I18n.t("space.yur.inn"), X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
                    }
                    if (X500NameUtil.get(splitted, "UID") != null) {
                        addProperty(p, I18n.t("space.fiz.inn"), X500NameUtil.get(splitted, "UID"));
                    }
                    if (X500NameUtil.get(splitted, "O") != null) {
                        addProperty(p, I18n.t("space.organization"), X500NameUtil.get(splitted, "O"));
                    }
                    baos.reset();
                    CardIDInfo ci = applet.getCardIDInfo();
                    if (ci.getHardwareUID() != null) {
                        addProperty(p, I18n.t("device.serial.number"), uz.yt.idcard.applet.util.Hex.fromBytes(ci.getHardwareUID()));
                    }
                    // atr and cplc may be null, and then their rows are left out.
                    if (atr != null) {
                        addProperty(p, "ATR", uz.yt.idcard.applet.util.Hex.fromBytes(atr));
                    }

                    if (cplc != null) {
                        addProperty(p, "CPLC", uz.yt.idcard.applet.util.Hex.fromBytes(cplc));
                    }
                    // The table is filled only after every read has worked; a parse or IO error
                    // shows the message and keeps the old contents.
                    fillPropertiesTable(tbProperties, p);
                    return true;
                } catch (DataParseException | ParseException | IOException t) {
                    setErrorMessage(lbErrorMessage, I18n.t("read.data.error"), t.getMessage());
                    return false;
                }
            }
        });
    }

    @Override
    public boolean validPINCode(char[] password, int size) {
        return IDCardPlugin.validPINCode(password, size);
    }

    /**
     * Signs only with a stored PIN and never prompts. Each case it cannot handle sets
     * showPinCodeDialog[0] to true and returns false, so the caller knows to fall back to
     * createPkcs7ProvidedPIN.
     */
    @Override
    public boolean createPkcs7SavedPIN(Provider provider, String data_64, boolean attached, String deviceID, boolean[] showPinCodeDialog, JsonResponse[] resp) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {

            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    // A stored PIN is tried only while more than three tries remain. For example,
                    // with 3 left, the dialog is asked for instead of spending a try on the saved
                    // value.
                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    String certSN = Hex.toHexString(baos.toByteArray());
                    String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                    if (pinCode == null) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    try {
                        // A wrong stored PIN also sends the caller to the dialog. The stored entry
                        // is left in place on this path.
                        applet.validatePIN(pinCode);
                    } catch (InvalidUserPINException pe) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }

                    // The flag is cleared only once the PIN has been verified, so a later signing
                    // failure does not ask for the PIN again.
                    showPinCodeDialog[0] = false;
                    resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                    return true;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

        });
    }

    /**
     * Uses the PIN the user typed. The saved PIN is updated only after both validatePIN and
     * createPkcs7 succeed, so a wrong PIN or a failed signing never changes the store.
     */
    @Override
    public boolean createPkcs7ProvidedPIN(Provider provider, String data_64, boolean attached, CKCPINCodeInfo pinCodeInfo, JsonResponse[] resp) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {

            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    // The PIN arrives as char[] and is turned into the String that validatePIN and
                    // the store take.
                    String pinCode = new String(pinCodeInfo.getPincode());

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    String certSN = Hex.toHexString(baos.toByteArray());

                    applet.validatePIN(pinCode);
                    resp[0] = IDCardPlugin.createPkcs7(provider, applet, data_64, attached);
                    if (pinCodeInfo.isRemember()) {
                        IDCardPlugin.savePINCode(certSN, pinCode);
                    } else {
                        IDCardPlugin.removePINCode(certSN);
                    }
                    return true;
                } catch (InvalidUserPINException pe) {
                    if (pe.getTriesRemaining() == 0) {
                        JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"),
                                JOptionPane.ERROR_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(null, String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()), I18n.t("attention"),
                                JOptionPane.WARNING_MESSAGE);
                    }
                    return false;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

        });
    }

    @Override
    public void clearSavedPINCodes() {
        IDCardPlugin.clearSavedPINCodes();
    }

    /**
     * Runs the provided-PIN flow without signing: validate, then remember or forget. The outer
     * catch handles failures of runCardCommand itself by logging them and showing a dialog, so
     * this method never throws.
     */
    @Override
    public boolean checkPINCode(CKCPINCodeInfo pinCodeInfo) {
        try {
            return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {

                @Override
                public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                        String certSN = Hex.toHexString(baos.toByteArray());

                        String pin = new String(pinCodeInfo.getPincode());
                        applet.validatePIN(pin);
                        if (pinCodeInfo.isRemember()) {
                            IDCardPlugin.savePINCode(certSN, pin);
                        } else {
                            IDCardPlugin.removePINCode(certSN);
                        }
                        return true;
                    } catch (InvalidUserPINException pe) {
                        if (pe.getTriesRemaining() == 0) {
                            JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"),
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null, String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()), I18n.t("attention"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                        return false;
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"),
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }

            });
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Applies the same gating as createPkcs7SavedPIN: not personalized, three or fewer tries, no
     * stored PIN or a wrong stored PIN each set showPinCodeDialog[0] and return false.
     */
    @Override
    public boolean fetchUserCertificateChainSavedPIN(Provider provider, List<X509Certificate> certs, String deviceID, boolean[] showPinCodeDialog) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {

            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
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
                    showPinCodeDialog[0] = false;

                    // Reads the user, CA and root certificates through PKI and converts each with
                    // the given provider. They are appended to certs in that order, and the list
                    // is not cleared first.
                    PKI pki = new PKI(applet, provider);
                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                    X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                    X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));

                    // Certificates are added one at a time, so a conversion failure partway leaves
                    // the earlier ones in certs.
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));
                    return true;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

        });
    }

    /**
     * Here the outer catch reports a failure of runCardCommand through resp[0] and returns true,
     * so a true result needs resp[0] checked. checkPINCode returns false in the same case.
     */
    @Override
    public boolean fetchUserCertificateChainProvidedPIN(Provider provider, List<X509Certificate> certs, CKCPINCodeInfo pinCodeInfo, JsonResponse[] resp) {
        try {
            return IDCardPlugin.runCardCommand(pinCodeInfo.getDeviceID(), new IDCardPlugin.Callback() {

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
                        X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                        X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));

                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));
                        // The PIN is remembered or forgotten only after all three certificates
                        // have been read.
                        if (pinCodeInfo.isRemember()) {
                            IDCardPlugin.savePINCode(certSN, pinCode);
                        } else {
                            IDCardPlugin.removePINCode(certSN);
                        }
                        return true;
                    } catch (InvalidUserPINException pe) {
                        if (pe.getTriesRemaining() == 0) {
                            JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"),
                                    JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null, String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()), I18n.t("attention"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                        return false;
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"),
                                JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }

            });
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            // The error text is the exception message followed by DebugUtils.atMessage(), and the
            // type field is the exception's simple class name.
            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            return true;
        }
    }

    /**
     * Formats the card and generates a new key pair with a PKCS#10 request. On a personalized
     * card, the user must first confirm erasing; a card in any other state is erased without
     * asking.
     */
    @Override
    public boolean createPkcs10(Provider provider, String deviceID, String x500Name, String policyList, JsonResponse[] resp) throws CardException, ISO7816Exception {
        return IDCardPlugin.runCardCommand(deviceID, new IDCardPlugin.Callback() {

            @Override
            public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
                try {
                    // These values only feed the confirmation text, which is shown only for a
                    // personalized card.
                    String certSN = "";
                    String validity = "";
                    String fio = "";
                    String pinfl = "";
                    int pinTriesLeft = 0;
                    try {
                        State appletState = applet.getAppletStateInfo().getState();
                        if (appletState == State.PERSONALIZED) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                            certSN = uz.yt.idcard.applet.util.Hex.fromBytes(baos.toByteArray());
                            baos.reset();

                            applet.readFile(FileType.VALIDITY, baos);
                            Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            validity = String.format("%s - %s", sdf.format(dates[0]), sdf.format(dates[1]));
                            baos.reset();

                            applet.readFile(FileType.X500_NAME, baos);
                            String[] keyval = X500NameUtil.split(new String(baos.toByteArray()));
                            fio = X500NameUtil.get(keyval, "CN");
                            pinfl = X500NameUtil.get(keyval, "1.2.860.3.16.1.2");
                            baos.reset();

                            pinTriesLeft = applet.getUserPINInfo().getTriesRemaining();

                            // The first prompt shows the serial, validity, the "1.2.860.3.16.1.2"
                            // value, CN and tries left. Any answer other than Yes returns -5001.
                            if (JOptionPane.showConfirmDialog(
                                    null,
                                    String.format(I18n.t("id.card.personalized.format.it"), certSN, validity, pinfl, fio, pinTriesLeft),
                                    I18n.t("attention"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                                resp[0] = new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                                return false;
                            }

                            // The second warning appears only when tries remain. With 0 tries, the
                            // first confirmation alone leads to erasing.
                            if (pinTriesLeft != 0) {
                                if (JOptionPane.showConfirmDialog(null,
                                        I18n.t("warninig.user.data.will.be.deleted.do.you.want.format.id.card"),
                                        I18n.t("attention"),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                    resp[0] = new JsonFailResponse(-5001, I18n.t("operation.canceled"));
                                    return false;
                                }

                            }
                        }

                        // Erasing needs the card's challenge; its byte order is reversed in place
                        // before it is passed back to erase.
                        byte[] challenge = applet.eraseChallenge();
                        Functions.reverseByteArray(challenge);
                        applet.erase(challenge);
                    } catch (Throwable t) {
                        resp[0] = new JsonFailResponse(-9997, String.format(I18n.t("failed.to.read.status.s"), t.getMessage()));
                        return false;
                    }

                    // The subject comes from x500Name and the policy attributes from policyList;
                    // the key algorithm name is fixed.
                    PKI pki = new PKI(applet, provider);
                    X500Name subject = new X500Name(x500Name);
                    Map<ASN1ObjectIdentifier, ASN1Encodable> attributes = PKI.makeCertificatePolicyAttributes(policyList);
                    String keyAlg = "OZMST-286-2024-2";

                    PKCS10CertificationRequest pkcs10 = pki.generateKeyPairMakePkcs10(subject, attributes, keyAlg);

                    // The response carries this helper's type id, the Base64 DER of the request,
                    // and the ATR and CPLC as hex.
                    resp[0] = new JsonPkcs10IDCardResponse(IDCardTokenUIHelper.this.getType().getId(), Base64.toBase64String(pkcs10.getEncoded()), Hex.toHexString(atr), Hex.toHexString(cplc));
                    return true;
                } catch (Throwable t) {
                    // Any failure during key generation or encoding gives -9998 with the exception
                    // message.
                    resp[0] = new JsonFailResponse(-9998, t.getMessage());
                    return false;
                }
            }

        });
    }

}
