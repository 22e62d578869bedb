/*
 * Checks whether a public and private key form a pair by signing a timestamped test message with
 * the private key and verifying it with the public key, through the "BC" provider.
 */
package uz.yt.eimzo.kernel.utils;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;

import uz.yt.pkix.DefaultAlgParams;

public class CertKeyUtils {

    public static boolean verifyPublicPrivateKey(PublicKey publicKey, PrivateKey privateKey) throws Exception {
        final byte[] message = String.format("THIS IS A TEST MESSAGE AT: %s", new Date().toString()).getBytes();
        // The signature algorithm is picked from the public key's algorithm, so both steps use the
        // same one.
        final String signAlg = DefaultAlgParams.getDefaultSignatureAlg(publicKey.getAlgorithm());
        Signature sig = Signature.getInstance(signAlg, "BC");
        sig.initSign(privateKey);
        sig.update(message);
        byte[] sign = sig.sign();

        Signature ver = Signature.getInstance(signAlg, "BC");
        ver.initVerify(publicKey);
        ver.update(message);
        // This is true only when the signature made with privateKey verifies under publicKey.
        return ver.verify(sign);
    }
}
