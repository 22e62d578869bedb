/*
 * Plugin named "randseed" that, on a "get" call with source "netconf", gathers the host's network
 * dump from NetConf, encrypts it and sends it back as a Base64 string in a JSON reply.
 * getNetConfSeed makes a new AES-128 key per call, encrypts the dump with it, wraps that key with
 * the RSA public key held in the key field, and packs ciphertext, a SHA-256 hash of the plain dump
 * and the wrapped key into one TLV vector.
 */
package uz.yt.eimzo.kernel.plugin.randseed;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.bouncycastle.util.encoders.Base64;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.plugin.randseed.dto.JsonSeedResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.utils.tlv.TagLengthValue;
import uz.yt.eimzo.kernel.ws.WSSession;

public class RandSeedPlugin extends AbstractPlugin {

    public RandSeedPlugin() {
        super("randseed", "");
    }

    /**
     * Base64 of an X.509-encoded RSA public key, parsed by getPublicKey on each seed request.
     */
    String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkEvIE+RqyRHlNc1uISAwT1KwuLM86PdFC+3BJWTYm/veboZnBKDEOsQtHwr6jsy/Z9JSdqOwOL2YdMzoyyCt2UzF898TZoZPpMY92EHKfVQnZSRcI66o8xcTIKy3dTboXE6x92pvR4GxoZywcLrpcV7w9ZBpOrUNOkr0vpFR1My1dmPsZ4oPxP77LYqbLd5xfptbSGB7dJetyU7pfCo03g65bXrDknG2P1bdEV7zkSt1qm6ax+z/IQuC2vwMhPmFYPB4WM5323MlLCBrb/zqlXXxu4oEXA5UF5KMlssW+NJ4Z9hfLaeuNSDk85Xzapem4y3rPQBlyOC8nFV6OOoOxQIDAQAB";

    @Func(name = "get", desc = "Получить seed")
    public boolean get(WSSession wss,
                       @Arg(name = "source", desc = "Источник") String source) {
        // Only "netconf" is accepted; any other source gets a fail reply with code -1029 and a
        // translated message, and any error thrown while building the seed is sent back as a
        // runtime-exception reply instead of escaping.
        if (source.equals("netconf")) {
            try {
                return wss.sendJson(new JsonSeedResponse(getNetConfSeed()));
            } catch (Throwable t) {
                return wss.sendJson(new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage()));
            }
        } else {
            return wss.sendJson(new JsonFailResponse(-1029, I18n.t("invalid.arg.seed")));
        }
    }

    private byte[] encrypt(byte[] data, PublicKey publicKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    private PublicKey getPublicKey(String base64PublicKey)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(base64PublicKey.getBytes()));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Example layout: a 0xf0 vector holding 0x10 = AES ciphertext, 0x11 = 32-byte hash, 0x12 =
     * RSA-wrapped key.
     */
    private String getNetConfSeed() throws Exception {
        PublicKey publicKey = this.getPublicKey(key);

        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        // A fresh key per call means two calls over the same network state give different
        // ciphertexts; only the hash stays the same.
        SecretKey secKey = generator.generateKey();

        byte[] data = NetConf.encodeNetworkConfigInfo();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Hashes the plain dump, not the ciphertext, so a holder of the RSA private key can check
        // the decrypted data against it.
        byte[] dataHash = digest.digest(data);

        Cipher aesCipher = Cipher.getInstance("AES");
        aesCipher.init(Cipher.ENCRYPT_MODE, secKey);
        byte[] encdata = aesCipher.doFinal(data);

        // Only the raw AES key bytes go through RSA, since the dump itself can exceed what one RSA
        // block holds.
        byte[] enckey = encrypt(secKey.getEncoded(), publicKey);

        byte[] packed = TagLengthValue.encodeVector((byte) 0xf0,
                TagLengthValue.encode((byte) 0x10, encdata),
                TagLengthValue.encode((byte) 0x11, dataHash),
                TagLengthValue.encode((byte) 0x12, enckey));

        return Base64.toBase64String(packed);
    }
}
