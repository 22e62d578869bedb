/*
 * Stand-in ID card: the applet, keeping its key pair on the stand-in provider's OZMST curve.
 */
package standin.card;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import uz.baik.token.Functions;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.eimzo.interfaces.AppletStateInfo;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileInfo;
import uz.baik.token.eimzo.interfaces.FileSystemInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.MemoryInfo;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.State;
import uz.baik.token.eimzo.interfaces.UserPINInfo;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.Mode;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

class StandInApplet implements EImzoApplet {
    static final ECDomainParameters CURVE = ECOzDSTNamedCurves.getByName("OZMST-286-2024-2-B");
    private static final int MEMORY = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final CardState s;
    boolean validated;
    private byte[] challenge;

    StandInApplet(CardState s) {
        this.s = s;
    }

    private void needPIN() throws ISO7816Exception {
        if (s.state == State.PERSONALIZED && !validated) {
            throw new ISO7816Exception("6982: security status not satisfied");
        }
    }

    private void needKey() throws ISO7816Exception {
        if (s.privateKey == null) {
            throw new ISO7816Exception("6985: no key pair");
        }
    }

    @Override
    public AppletStateInfo getAppletStateInfo() {
        return new AppletStateInfo((short) 0x0102, s.state, getUserPINInfo(), getMemoryInfo());
    }

    @Override
    public CardIDInfo getCardIDInfo() {
        return new CardIDInfo(s.cplc, s.hardwareUID, new byte[]{0x01});
    }

    @Override
    public UserPINInfo getUserPINInfo() {
        return new UserPINInfo(s.pin == null ? 0 : s.pin.length(), validated, s.tries, s.maxTries);
    }

    @Override
    public short readFile(FileType fileType, OutputStream out) throws ISO7816Exception, IOException {
        if (fileType.name().startsWith("USER_SECRET")) {
            needPIN();
        }
        byte[] data = s.files.get(fileType);
        if (data == null) {
            throw new ISO7816Exception("6A82: file is empty");
        }
        out.write(data);
        return (short) data.length;
    }

    @Override
    public MemoryInfo getMemoryInfo() {
        int used = 0;
        for (byte[] f : s.files.values()) {
            used += f.length;
        }
        return new MemoryInfo(MEMORY - used, 2048, 2048);
    }

    @Override
    public FileSystemInfo getFileSystemInfo() {
        FileInfo[] infos = new FileInfo[FileType.values().length];
        for (FileType ft : FileType.values()) {
            byte[] data = s.files.get(ft);
            infos[ft.ordinal()] = new FileInfo(ft, (short) (data == null ? 0 : data.length), true, !ft.name().startsWith("USER_SECRET"));
        }
        return new FileSystemInfo(infos);
    }

    /**
     * The CPLC, the nonce and the card's signature over both, encrypted under a key derived from
     * the hardware UID.
     */
    @Override
    public byte[] getEncryptedSignedCPLC(byte[] nonce) throws ISO7816Exception {
        try {
            byte[] data = new byte[s.cplc.length + nonce.length];
            System.arraycopy(s.cplc, 0, data, 0, s.cplc.length);
            System.arraycopy(nonce, 0, data, s.cplc.length, nonce.length);
            byte[] signature = s.privateKey == null ? new byte[0] : sign(MessageDigest.getInstance("SHA-256").digest(data));
            byte[] plain = new byte[data.length + signature.length];
            System.arraycopy(data, 0, plain, 0, data.length);
            System.arraycopy(signature, 0, plain, data.length, signature.length);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(s.hardwareUID);
            byte[] out = new byte[plain.length];
            CipherUtil.makeStreamCipher(CipherEngine.GOST28147_E_A, Mode.CFB, key, nonce, true).processBytes(plain, 0, plain.length, out, 0);
            return out;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new ISO7816Exception("6F00: " + e.getMessage());
        }
    }

    @Override
    public void writeFile(FileType fileType, byte[] data) throws ISO7816Exception {
        needPIN();
        if (data.length > 16256 || data.length > getMemoryInfo().getPersistentSize()) {
            throw new ISO7816Exception("6A84: not enough memory");
        }
        s.files.put(fileType, data.clone());
        s.save();
    }

    @Override
    public void deleteFile(FileType fileType) throws ISO7816Exception {
        needPIN();
        s.files.remove(fileType);
        s.save();
    }

    @Override
    public void validatePIN(String pin) throws ISO7816Exception, InvalidUserPINException {
        if (s.pin == null) {
            throw new ISO7816Exception("6985: PIN is not set");
        }
        if (s.tries == 0) {
            throw new InvalidUserPINException(0);
        }
        if (!s.pin.equals(pin)) {
            s.tries--;
            validated = false;
            s.save();
            throw new InvalidUserPINException(s.tries);
        }
        s.tries = s.maxTries;
        validated = true;
        s.save();
    }

    @Override
    public void changePIN(String oldPIN, String newPIN) throws ISO7816Exception, InvalidUserPINException {
        validatePIN(oldPIN);
        s.pin = newPIN;
        s.save();
    }

    @Override
    public void personalize(String pin) throws ISO7816Exception {
        if (s.state == State.PERSONALIZED) {
            throw new ISO7816Exception("6985: already personalized");
        }
        needKey();
        s.pin = pin;
        s.tries = s.maxTries;
        s.state = State.PERSONALIZED;
        s.save();
    }

    @Override
    public byte[] keyExchange(byte[] xy, SecretKeyType type) throws ISO7816Exception {
        needPIN();
        needKey();
        try {
            ECPoint q = CURVE.getCurve().createPoint(new BigInteger(1, Arrays.copyOfRange(xy, 0, 32)), new BigInteger(1, Arrays.copyOfRange(xy, 32, 64)));
            if (type == SecretKeyType.ECDH_X_SHA256) {
                return CipherUtil.sha256OfX(q.multiply(s.privateKey));
            }
            byte[] x = BigIntegers.asUnsignedByteArray(32, q.multiply(s.privateKey).normalize().getAffineXCoord().toBigInteger());
            return MessageDigest.getInstance("SHA-1").digest(x);
        } catch (IllegalArgumentException | java.security.NoSuchAlgorithmException e) {
            throw new ISO7816Exception("6A80: " + e.getMessage());
        }
    }

    @Override
    public byte[] signHash(byte[] reversedDigest) throws ISO7816Exception {
        needPIN();
        needKey();
        byte[] digest = reversedDigest.clone();
        Functions.reverseByteArray(digest);
        return sign(digest);
    }

    /**
     * GOST R 34.10-2012 over the digest, as s then r.
     */
    private byte[] sign(byte[] digest) {
        ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(s.privateKey, CURVE), RANDOM));
        BigInteger[] rs = signer.generateSignature(digest);
        byte[] out = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[1]), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, rs[0]), 0, out, 32, 32);
        return out;
    }

    @Override
    public byte[] eraseChallenge() {
        challenge = new byte[16];
        RANDOM.nextBytes(challenge);
        return challenge.clone();
    }

    @Override
    public void erase(byte[] reversedChallenge) throws ISO7816Exception {
        byte[] expected = challenge == null ? null : challenge.clone();
        challenge = null;
        if (expected == null) {
            throw new ISO7816Exception("6985: no challenge");
        }
        Functions.reverseByteArray(expected);
        if (!Arrays.equals(expected, reversedChallenge)) {
            throw new ISO7816Exception("6982: wrong challenge");
        }
        s.state = State.BLANK;
        s.pin = null;
        s.tries = s.maxTries;
        s.privateKey = null;
        s.files.clear();
        validated = false;
        s.save();
    }

    @Override
    public byte[] generateKeyPair() throws ISO7816Exception {
        if (s.state == State.PERSONALIZED) {
            throw new ISO7816Exception("6985: card is personalized");
        }
        s.privateKey = BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), RANDOM);
        s.state = State.KEY_GENERATED;
        s.save();
        ECPoint q = CURVE.getG().multiply(s.privateKey).normalize();
        byte[] xy = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()), 0, xy, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()), 0, xy, 32, 32);
        return xy;
    }
}
