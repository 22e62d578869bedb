package uz.baik.token.eimzo.interfaces;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.NoSuchPaddingException;

import uz.baik.token.BAIKToken;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.exceptions.BAIKTokenException;

/**
 * Operations on the E-IMZO applet. Most declare checked exceptions that callers must handle.
 */
public interface EImzo {

    /* Applet root */
    /* Return applet state information */
    AppletStateInfo getAppletStateInfo() throws BAIKTokenException;

    /* Return chip identification information */
    CardIDInfo getCardIDInfo() throws BAIKTokenException;

    /* Return current PIN-code info */
    UserPINInfo getUserPINInfo() throws BAIKTokenException;

    /* Return memory information */
    MemoryInfo getMemoryInfo();

    /* Return supported files information */
    FileSystemInfo getFileSystemInfo() throws BAIKTokenException, CertificateException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException;

    /* Generate erase challenge */
    byte[] eraseChallenge();

    /* Erase the applet using an erase challenge */
    void erase(byte[] eraseChallenge) throws BAIKTokenException;

    /* Return file size */
    short getFileSize(FileType fileType) throws BAIKTokenException, CertificateException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException;

    /* Read file */
    short readFile(FileType fileType, OutputStream outputStream) throws IOException, BAIKTokenException, CertificateException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException;

    /* Write file */
    void writeFile(FileType fileType, byte[] data) throws BAIKTokenException, CertificateException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException;

    /* Delete file */
    void deleteFile(FileType fileType) throws BAIKTokenException;

    /* Return the public key created within the applet */
    byte[] getPublicKey() throws BAIKTokenException;

    /* ECDH secret keys generation */
    byte[] keyExchange(byte[] publicKeyAlice, SecretKeyType secretKeyType) throws InvalidKeySpecException, BAIKTokenException, NoSuchAlgorithmException;

    /* Personalize applet */
    void personalize(String pin) throws NumberFormatException, BAIKTokenException;

    /* Validate user PIN */
    void validatePIN(String userPIN) throws NumberFormatException, BAIKTokenException, InvalidUserPINException;

    /* Change user PIN */
    void changePIN(String oldUserPIN, String newUserPIN) throws NumberFormatException, BAIKTokenException, InvalidUserPINException;

    /* Reset user validation */
    void resetValidation() throws BAIKTokenException;

    /* Generate key pair */
    byte[] generateKeyPair() throws BAIKTokenException;

    /* Sign hash */
    byte[] signHash(byte[] hash) throws BAIKTokenException, NoSuchAlgorithmException, NoSuchProviderException;

    /* Return encrypted and signed CPLC */
    byte[] getEncryptedSignedCPLC(byte[] sessionId);

    /* Get BAIKToken object */
    BAIKToken getToken();
}
