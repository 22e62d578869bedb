/*
 * Stand-in for the maker's ID card applet library: the applet on one card channel.
 */
package uz.yt.idcard.applet;

import java.io.IOException;
import java.io.OutputStream;

import javax.smartcardio.CardException;

import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.eimzo.interfaces.AppletStateInfo;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileSystemInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.MemoryInfo;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;

public interface EImzoApplet {
    AppletStateInfo getAppletStateInfo() throws CardException, ISO7816Exception, DataParseException;

    CardIDInfo getCardIDInfo() throws CardException, ISO7816Exception, DataParseException;

    UserPINInfo getUserPINInfo() throws CardException, ISO7816Exception, DataParseException;

    short readFile(FileType fileType, OutputStream out) throws CardException, ISO7816Exception, DataParseException, IOException;

    MemoryInfo getMemoryInfo() throws CardException, ISO7816Exception, DataParseException;

    FileSystemInfo getFileSystemInfo() throws CardException, ISO7816Exception, DataParseException;

    byte[] getEncryptedSignedCPLC(byte[] nonce) throws CardException, ISO7816Exception;

    void writeFile(FileType fileType, byte[] data) throws CardException, ISO7816Exception;

    void deleteFile(FileType fileType) throws CardException, ISO7816Exception;

    void validatePIN(String pin) throws CardException, ISO7816Exception, InvalidUserPINException;

    void changePIN(String oldPIN, String newPIN) throws CardException, ISO7816Exception, InvalidUserPINException;

    void personalize(String pin) throws CardException, ISO7816Exception;

    byte[] keyExchange(byte[] xy, SecretKeyType type) throws CardException, ISO7816Exception;

    byte[] signHash(byte[] reversedDigest) throws CardException, ISO7816Exception;

    byte[] eraseChallenge() throws CardException, ISO7816Exception;

    void erase(byte[] reversedChallenge) throws CardException, ISO7816Exception;

    /**
     * Returns the new public point as X then Y, 32 bytes each.
     */
    byte[] generateKeyPair() throws CardException, ISO7816Exception;
}
