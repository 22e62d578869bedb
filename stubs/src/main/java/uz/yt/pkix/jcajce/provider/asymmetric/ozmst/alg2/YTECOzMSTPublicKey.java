/*
 * Stand-in for the maker's OzMST public key: a BouncyCastle GOST R 34.10-2012 key on the curve the
 * maker's curve name stands for.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost12.BCECGOST3410_2012PublicKey;

import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;

public class YTECOzMSTPublicKey extends BCECGOST3410_2012PublicKey {

    public YTECOzMSTPublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec) {
        super(algorithm, params, YTECOzDSTPublicKey.bcSpec(spec));
    }
}
