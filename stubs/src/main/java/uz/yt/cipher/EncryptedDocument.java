/*
 * Stand-in for the maker's cipher library: an encrypted document as read back.
 */
package uz.yt.cipher;

import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Participants;

public class EncryptedDocument {
    private final Participants participants;
    private final CipherInfo cipherInfo;
    private final byte[] encrypted;
    private final byte[] mac;

    public EncryptedDocument(Participants participants, CipherInfo cipherInfo, byte[] encrypted, byte[] mac) {
        this.participants = participants;
        this.cipherInfo = cipherInfo;
        this.encrypted = encrypted;
        this.mac = mac;
    }

    public Participants getParticipants() {
        return participants;
    }

    CipherInfo getCipherInfo() {
        return cipherInfo;
    }

    byte[] getEncrypted() {
        return encrypted;
    }

    byte[] getMac() {
        return mac;
    }
}
