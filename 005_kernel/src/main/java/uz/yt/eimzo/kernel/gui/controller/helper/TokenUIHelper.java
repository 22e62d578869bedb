/*
 * A contract between the UI and one token type. The operations cover device listing, showing card
 * details, PIN checks, PKCS#7 signing, reading the certificate chain and creating PKCS#10
 * requests. The array parameters are written as outputs by the implementation.
 */
package uz.yt.eimzo.kernel.gui.controller.helper;

import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCPINCodeInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;

public interface TokenUIHelper {

    CKCType getType();

    boolean isAllowedToList();

    List<String> listDevices() throws Exception;

    void allowList(boolean allowed);

    void showInfo(String deviceId, JTable tbProperties, JLabel lbErrorMessage, JPasswordField pfPINCode, JCheckBox cbRemember) throws Exception;

    boolean validPINCode(char[] pin, int count);

    /**
     * The saved-PIN variants set showPinCodeDialog[0] when they cannot go on, which tells the
     * caller to use the matching ProvidedPIN method.
     */
    boolean createPkcs7SavedPIN(Provider provider, String data_64, boolean attached, String deviceId, boolean[] showPinCodeDialog, JsonResponse[] resp) throws Exception;

    boolean createPkcs7ProvidedPIN(Provider provider, String data_64, boolean attached, CKCPINCodeInfo pinCodeInfo, JsonResponse[] resp) throws Exception;

    void clearSavedPINCodes();

    boolean checkPINCode(CKCPINCodeInfo pinCodeInfo);

    boolean fetchUserCertificateChainSavedPIN(Provider provider, List<X509Certificate> certs, String deviceId, boolean[] showPinCodeDialog) throws Exception;

    /**
     * Unlike the other signing and reading methods, this one declares no checked exceptions.
     */
    boolean fetchUserCertificateChainProvidedPIN(Provider provider, List<X509Certificate> certs, CKCPINCodeInfo pinCodeInfo, JsonResponse[] resp);

    boolean createPkcs10(Provider provider, String deviceId, String x500Name, String policyList, JsonResponse[] resp) throws Exception;
}
