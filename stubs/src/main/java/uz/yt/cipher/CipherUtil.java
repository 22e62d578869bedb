/*
 * Stand-in for the maker's cipher library: ECDH with SHA-256 of X, and GOST 28147-89 stream
 * ciphers on BouncyCastle.
 */
package uz.yt.cipher;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.GCFBBlockCipher;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;

public class CipherUtil {

    /**
     * SHA-256 of the 32-byte X coordinate of d*Q.
     */
    public static byte[] makeSharedSecretKey(PrivateKey own, X509Certificate peer, KeyExchange keyExchange) {
        try {
            ECPrivateKeyParameters d = (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(own);
            ECPublicKeyParameters q = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(peer.getPublicKey());
            return sha256OfX(q.getQ().multiply(d.getD()));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static byte[] sha256OfX(ECPoint point) throws java.security.NoSuchAlgorithmException {
        byte[] x = BigIntegers.asUnsignedByteArray(32, point.normalize().getAffineXCoord().toBigInteger());
        return MessageDigest.getInstance("SHA-256").digest(x);
    }

    /**
     * GOST 28147-89 with the named S-box in the given stream mode; the first 8 bytes of iv are used.
     */
    public static StreamCipher makeStreamCipher(CipherEngine engine, Mode mode, byte[] key, byte[] iv, boolean encrypt) {
        GOST28147Engine gost = new GOST28147Engine();
        StreamCipher cipher;
        switch (mode) {
            case CFB:
                cipher = new CFBBlockCipher(gost, 64);
                break;
            case OFB:
                cipher = new OFBBlockCipher(gost, 64);
                break;
            case SIC:
                cipher = new SICBlockCipher(gost);
                break;
            case GOFB:
                cipher = new GOFBBlockCipher(gost);
                break;
            default:
                cipher = new GCFBBlockCipher(gost);
        }
        cipher.init(encrypt, new ParametersWithIV(new ParametersWithSBox(new KeyParameter(key), sbox(engine)), Arrays.copyOf(iv, 8)));
        return cipher;
    }

    /**
     * GOST28147_E_A names BouncyCastle's S-box "E-A".
     */
    public static byte[] sbox(CipherEngine engine) {
        return GOST28147Engine.getSBox(engine.name().substring("GOST28147_".length()).replace('_', '-'));
    }
}
