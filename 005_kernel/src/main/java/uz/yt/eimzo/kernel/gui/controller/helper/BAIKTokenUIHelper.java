/*
 * Swing-side helper for BAIK tokens: it shows token details, checks PINs, signs PKCS#7 data, reads
 * the certificate chain and makes a PKCS#10 request after erasing the token. Each operation hands
 * a callback to BAIKTokenPlugin.runTokenCommand, which runs it against the chosen device with that
 * device's serial number and applet, and returns its result. All PIN paths share one saved-PIN
 * store in BAIKTokenPlugin, keyed by the hex of the token's SERIAL_NUMBER file. The saved-PIN
 * variants only try a stored PIN and set showPinCodeDialog[0] when one must be asked for; the
 * provided-PIN variants take the typed PIN and then save or remove it according to the remember
 * flag. Results leave through single-element arrays (resp, showPinCodeDialog) or the caller's
 * certificate list.
 */
package uz.yt.eimzo.kernel.gui.controller.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.State;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.baik.token.exceptions.BAIKTokenLockedException;
import uz.yt.baikey.pki.PKI;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.eimzo.kernel.plugin.baikey.BAIKTokenPlugin;
import uz.yt.eimzo.kernel.plugin.baikey.json.JsonPkcs10TokenResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.DebugUtils;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.baik.token.Functions;

/**
 * Token-type helper for CKCType.BAIK; listing, allow-list and PIN format checks are plain
 * delegations to the static BAIKTokenPlugin, and each device operation runs inside a
 * runTokenCommand callback.
 */
public class BAIKTokenUIHelper extends AbstractTokenUIHelper {

    /**
     * Used only by checkPINCode and fetchUserCertificateChainProvidedPIN, the two methods that
     * catch failures thrown by runTokenCommand itself.
     */
    private static final Logger LOG = Logger.getLogger(BAIKTokenUIHelper.class.getName());

    @Override
    public CKCType getType() {
        // createPkcs10 also puts this type's id into its response.
        return CKCType.BAIK;
    }

    @Override
    public boolean isAllowedToList() {
        return BAIKTokenPlugin.isAllowedToList();
    }

    @Override
    public List<String> listDevices() throws Exception {
        return BAIKTokenPlugin.listTokens();
    }

    @Override
    public void allowList(boolean selected) {
        BAIKTokenPlugin.allowList(selected);
    }

    @Override
    public void showInfo(String deviceID, final JTable tbProperties, final JLabel lbErrorMessage,
                         final JPasswordField pfPINCode, final JCheckBox cbRemember) throws BAIKTokenException {
        // The callback's boolean tells the caller whether the table was filled; BAIKTokenException
        // is not caught here and leaves through run.
        BAIKTokenPlugin.runTokenCommand(deviceID, new BAIKTokenPlugin.Callback() {
            @Override
            public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                try {
                    // A token that isn't personalized gets an error and no table rows at all.
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        setErrorMessage(lbErrorMessage, I18n.t("baik.token.status"), I18n.t("not.personalized"));
                        return false;
                    }
                    // A blocked PIN only sets the message; the reads below go on, since none of
                    // them validates a PIN first.
                    if (applet.getUserPINInfo().getTriesRemaining() == 0) {
                        setErrorMessage(lbErrorMessage, "", I18n.t("pin.code.is.blocked"));
                    }
                    List<Property> p = new LinkedList<Property>();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The serial number bytes serve twice: as the hex key of the saved-PIN store
                    // and as the displayed certificate number.
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    // The PIN field and remember box are optional; if either is null the saved-PIN
                    // store is neither read nor changed.
                    if (pfPINCode != null && cbRemember != null) {
                        final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                        // The field is cleared first, so a PIN left from another device doesn't
                        // stay when this token has none stored.
                        pfPINCode.setText("");
                        if (cbRemember.isSelected()) {
                            final String pinCode = BAIKTokenPlugin.getSavedPINCode(certSN);
                            if (pinCode != null) {
                                pfPINCode.setText(pinCode);
                            }
                        } else {
                            // Unticking remember while viewing a token deletes its stored PIN at
                            // once.
                            BAIKTokenPlugin.removePINCode(certSN);
                        }
                    }
                    addProperty(p, I18n.t("cerificate.n"), uz.yt.idcard.applet.util.Hex.fromBytes(baos.toByteArray()));
                    // The buffer is reused; without reset the next file would be appended to the
                    // serial number bytes.
                    baos.reset();
                    applet.readFile(FileType.VALIDITY, baos);
                    // parseValidity gives two dates, shown as "dates[0] - dates[1]" in yyyy-MM-dd
                    // HH:mm:ss form.
                    Date[] dates = BAIKTokenPlugin.parseValidity(baos.toByteArray());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    addProperty(p, I18n.t("expiration"), String.format("%s - %s", sdf.format(dates[0]), sdf.format(dates[1])));
                    baos.reset();
                    applet.readFile(FileType.X500_NAME, baos);
                    addProperty(p, I18n.t("x.500.name"), new String(baos.toByteArray()));
                    // X500NameUtil.get looks up one attribute by name or dotted identifier; the CN
                    // row is always added, even when get returns null, while each row below is
                    // added only when its attribute is present.
                    String[] splitted = X500NameUtil.split(new String(baos.toByteArray()));
                    addProperty(p, I18n.t("space.fio"), X500NameUtil.get(splitted, "CN"));
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null)
                        addProperty(p, I18n.t("space.pin.fl"), X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
                    if (X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null)
                        addProperty(p, I18n.t("space.yur.inn"), X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
                    if (X500NameUtil.get(splitted, "UID") != null)
                        addProperty(p, I18n.t("space.fiz.inn"), X500NameUtil.get(splitted, "UID"));
                    if (X500NameUtil.get(splitted, "O") != null)
                        addProperty(p, I18n.t("space.organization"), X500NameUtil.get(splitted, "O"));
                    baos.reset();
                    // Hardware UID and CPLC come from the card rather than from a file, and each
                    // row is skipped when that value is null.
                    CardIDInfo ci = applet.getCardIDInfo();
                    if (ci.getHardwareUID() != null)
                        addProperty(p, I18n.t("device.serial.number"), uz.yt.idcard.applet.util.Hex.fromBytes(ci.getHardwareUID()));
                    if (ci.getCPLC() != null)
                        addProperty(p, "CPLC", uz.yt.idcard.applet.util.Hex.fromBytes(ci.getCPLC()));
                    fillPropertiesTable(tbProperties, p);
                    return true;
                } catch (CertificateException | ParseException | IOException t) {
                    setErrorMessage(lbErrorMessage, I18n.t("read.data.error"), t.getMessage());
                    return false;
                }
            }
        });
    }

    @Override
    public boolean validPINCode(char[] password, int size) {
        // Only checks the typed PIN against the size rule in BAIKTokenPlugin; the token is not
        // touched.
        return BAIKTokenPlugin.validPINCode(password, size);
    }

    @Override
    public boolean createPkcs7SavedPIN(final Provider provider, final String data_64, final boolean attached,
                                       final String deviceID, final boolean[] showPinCodeDialog, final JsonResponse[] resp) throws BAIKTokenException {
        // Signs with a stored PIN and never prompts; any reason to prompt is reported by setting
        // showPinCodeDialog[0] and returning false.
        return BAIKTokenPlugin.runTokenCommand(deviceID, new BAIKTokenPlugin.Callback() {
            @Override
            public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {

                try {
                    // A token that isn't personalized is not signed with; the caller is asked to
                    // show the PIN dialog instead.
                    if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    // With three or fewer tries left the stored PIN is not tried, so a stale
                    // stored PIN can't use up one of the last tries.
                    if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                    final String pinCode = BAIKTokenPlugin.getSavedPINCode(certSN);
                    // No PIN stored for this certificate serial, so one must be typed.
                    if (pinCode == null) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    try {
                        // A stored PIN that fails validation only requests the dialog; it is not
                        // removed from the store here.
                        applet.validatePIN(pinCode);
                    } catch (BAIKTokenException pe) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    // Cleared before signing, so if createPkcs7 throws, the caller gets false
                    // without a PIN dialog request.
                    showPinCodeDialog[0] = false;
                    resp[0] = BAIKTokenPlugin.createPkcs7(provider, applet, data_64, attached);
                    return true;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        });
    }

    @Override
    public boolean createPkcs7ProvidedPIN(final Provider provider, final String data_64, final boolean attached,
                                          final CKCPINCodeInfo pinCodeInfo, final JsonResponse[] resp) throws BAIKTokenException {
        // Signs with the PIN the user typed, with no state or tries check beforehand.
        return BAIKTokenPlugin.runTokenCommand(pinCodeInfo.getDeviceID(), new BAIKTokenPlugin.Callback() {
            @Override
            public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                try {
                    final String pinCode = new String(pinCodeInfo.getPincode());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    applet.readFile(FileType.SERIAL_NUMBER, baos);
                    final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                    // The PIN is validated before signing, and it is saved only after createPkcs7
                    // returns, so a rejected PIN or a failed signature is never stored.
                    applet.validatePIN(pinCode);
                    resp[0] = BAIKTokenPlugin.createPkcs7(provider, applet, data_64, attached);
                    if (pinCodeInfo.isRemember()) {
                        BAIKTokenPlugin.savePINCode(certSN, pinCode);
                    } else {
                        BAIKTokenPlugin.removePINCode(certSN);
                    }
                    return true;
                } catch (BAIKTokenLockedException pe) {
                    JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                    return false;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        });
    }

    @Override
    public void clearSavedPINCodes() {
        // Empties the saved-PIN store for all BAIK tokens.
        BAIKTokenPlugin.clearSavedPINCodes();
    }

    @Override
    public boolean checkPINCode(final CKCPINCodeInfo pinCodeInfo) {
        try {
            // Validates the typed PIN on the token, then saves or removes it for that certificate
            // serial depending on the remember flag.
            return BAIKTokenPlugin.runTokenCommand(pinCodeInfo.getDeviceID(), new BAIKTokenPlugin.Callback() {
                @Override
                public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                    try {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                        final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                        final String pin = new String(pinCodeInfo.getPincode());
                        applet.validatePIN(pin);
                        if (pinCodeInfo.isRemember()) {
                            BAIKTokenPlugin.savePINCode(certSN, pin);
                        } else {
                            BAIKTokenPlugin.removePINCode(certSN);
                        }
                        return true;
                    } catch (InvalidUserPINException pe) {
                        if (pe.getTriesRemaining() == 0) {
                            JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(null,
                                    String.format(I18n.t("pin.code.is.incorrect.left.d.tries"), pe.getTriesRemaining()),
                                    I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
                        }
                        return false;
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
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

    @Override
    public boolean fetchUserCertificateChainSavedPIN(final Provider provider, final List<X509Certificate> certs,
                                                     final String deviceID, final boolean[] showPinCodeDialog) throws BAIKTokenException {
        // Same gating as createPkcs7SavedPIN: not personalized, three or fewer tries, no stored
        // PIN or a rejected stored PIN all set showPinCodeDialog[0] and return false.
        return BAIKTokenPlugin.runTokenCommand(deviceID, new BAIKTokenPlugin.Callback() {
            @Override
            public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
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
                    final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                    final String pinCode = BAIKTokenPlugin.getSavedPINCode(certSN);
                    if (pinCode == null) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    try {
                        applet.validatePIN(pinCode);
                    } catch (BAIKTokenException pe) {
                        showPinCodeDialog[0] = true;
                        return false;
                    }
                    showPinCodeDialog[0] = false;
                    // PKI wraps the applet and provider to read the three certificate files after
                    // the PIN check.
                    PKI pki = new PKI(applet, provider);
                    X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                    X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                    X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));
                    // Certificates are appended to the caller's list, not replacing it, in user,
                    // CA, root order; if a later conversion fails, the ones already added stay in
                    // the list.
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                    certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));
                    return true;
                } catch (Throwable t) {
                    JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        });
    }

    @Override
    public boolean fetchUserCertificateChainProvidedPIN(final Provider provider, final List<X509Certificate> certs,
                                                        final CKCPINCodeInfo pinCodeInfo, final JsonResponse[] resp) {
        try {
            // Typed-PIN variant of the chain read; the PIN is saved or removed only after all
            // three certificates are added.
            return BAIKTokenPlugin.runTokenCommand(pinCodeInfo.getDeviceID(), new BAIKTokenPlugin.Callback() {
                @Override
                public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                    try {
                        final String pinCode = new String(pinCodeInfo.getPincode());
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        applet.readFile(FileType.SERIAL_NUMBER, baos);
                        final String certSN = org.bouncycastle.util.encoders.Hex.toHexString(baos.toByteArray());
                        applet.validatePIN(pinCode);
                        PKI pki = new PKI(applet, provider);
                        X509CertificateHolder certHolder = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                        X509CertificateHolder caCertHolder = new X509CertificateHolder(pki.readFile(FileType.CA_CERTIFICATE));
                        X509CertificateHolder rootCertHolder = new X509CertificateHolder(pki.readFile(FileType.ROOT_CERTIFICATE));
                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(certHolder));
                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCertHolder));
                        certs.add(new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCertHolder));
                        if (pinCodeInfo.isRemember()) {
                            BAIKTokenPlugin.savePINCode(certSN, pinCode);
                        } else {
                            BAIKTokenPlugin.removePINCode(certSN);
                        }
                        return true;
                    } catch (BAIKTokenLockedException pe) {
                        JOptionPane.showMessageDialog(null, I18n.t("pin.code.is.locked"), I18n.t("attention"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    } catch (Throwable t) {
                        JOptionPane.showMessageDialog(null, t.getMessage(), I18n.t("error"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, t.getMessage(), t);
            resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage() + DebugUtils.atMessage());
            return true;
        }
    }

    @Override
    public boolean createPkcs10(final Provider provider, final String deviceID, final String x500Name,
                                final String policyList, final JsonResponse[] resp) throws BAIKTokenException {
        // Erases the token, then generates a key pair on it and returns a PKCS#10 request; each
        // failure or cancel leaves a JsonFailResponse in resp[0] and returns false.
        return BAIKTokenPlugin.runTokenCommand(deviceID, new BAIKTokenPlugin.Callback() {

            @Override
            public boolean run(String serialNumber, BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
                try {
                    {
                        // These defaults stay unused unless the token is personalized, since only
                        // that branch reads and shows them.
                        String certSN = "";
                        String validity = "";
                        String fio = "";
                        String pinfl = "";
                        int pinTriesLeft = 0;
                        try {
                            State appletState = applet.getAppletStateInfo().getState();
                            // A personalized token is described to the user before erasing; a
                            // token in any other state is erased with no prompt.
                            if (appletState == State.PERSONALIZED) {

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                applet.readFile(FileType.SERIAL_NUMBER, baos);
                                certSN = uz.yt.idcard.applet.util.Hex.fromBytes(baos.toByteArray());
                                baos.reset();
                                applet.readFile(FileType.VALIDITY, baos);
                                Date[] dates = BAIKTokenPlugin.parseValidity(baos.toByteArray());
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                validity = String.format("%s - %s", sdf.format(dates[0]), sdf.format(dates[1]));
                                baos.reset();
                                applet.readFile(FileType.X500_NAME, baos);
                                String[] keyval = X500NameUtil.split(new String(baos.toByteArray()));
                                fio = X500NameUtil.get(keyval, "CN");
                                pinfl = X500NameUtil.get(keyval, "1.2.860.3.16.1.2");
                                baos.reset();
                                pinTriesLeft = applet.getUserPINInfo().getTriesRemaining();

                                // First confirmation shows certificate number, validity, CN, the
                                // value under 1.2.860.3.16.1.2 and remaining tries; anything but
                                // Yes cancels with code -5001.
                                if (JOptionPane.showConfirmDialog(null, String.format(I18n.t("baik.token.personalized.format.it"),
                                        certSN, validity, pinfl, fio, pinTriesLeft), I18n.t("attention"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                                        != JOptionPane.YES_OPTION) {

                                    resp[0] = new JsonFailResponse(-5001,
                                            I18n.t("operation.canceled"));
                                    return false;
                                }

                                // The second, data-loss warning is skipped when no PIN tries
                                // remain; otherwise declining it also cancels with -5001.
                                if (pinTriesLeft != 0 && JOptionPane.showConfirmDialog(null, I18n.t("warninig.user.data.will.be.deleted.do.you.want.format.baik.token"),
                                        I18n.t("attention"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
                                    resp[0] = new JsonFailResponse(-5001,
                                            I18n.t("operation.canceled"));
                                    return false;
                                }
                            }
                            // the applet expects the erase challenge echoed back in reversed byte order
                            byte[] challenge = applet.eraseChallenge();
                            Functions.reverseByteArray(challenge);
                            applet.erase(challenge);
                        } catch (Throwable t) {
                            resp[0] = new JsonFailResponse(-9997,
                                    String.format(I18n.t("failed.to.read.status.s"), t.getMessage()));
                            return false;
                        }
                    }

                    PKI pki = new PKI(applet, provider);
                    // The subject comes from the caller's x500Name string and the request
                    // attributes from policyList; the key algorithm is always PKI.KEY_ALG_NAME.
                    X500Name subject = new X500Name(x500Name);
                    Map<ASN1ObjectIdentifier,ASN1Encodable> attributes = PKI.makeCertificatePolicyAttributes(policyList);
                    String keyAlg = PKI.KEY_ALG_NAME;
                    PKCS10CertificationRequest pkcs10 = pki.generateKeyPairMakePkcs10(subject, attributes, keyAlg);

                    // The response carries this helper's type id, the Base64 of the DER-encoded
                    // request and the serial number given by runTokenCommand, not the certificate
                    // serial read from the token.
                    resp[0] = new JsonPkcs10TokenResponse(BAIKTokenUIHelper.this.getType().getId(),
                            Base64.toBase64String(pkcs10.getEncoded()), serialNumber);
                    return true;
                } catch (Throwable t) {
                    resp[0] = new JsonFailResponse(-9998, t.getMessage());
                    return false;
                }
            }
        });
    }
}
