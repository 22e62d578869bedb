/*
 * Stand-in for the maker's OzDST public key: a BouncyCastle GOST R 34.10-2012 key on the curve the
 * maker's curve name stands for.
 */
package uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost12.BCECGOST3410_2012PublicKey;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

import uz.yt.pkix.jce.ECOzDSTNamedCurveTable;

public class YTECOzDSTPublicKey extends BCECGOST3410_2012PublicKey {

    public YTECOzDSTPublicKey(String algorithm, ECPublicKeyParameters params, ECParameterSpec spec) {
        super(algorithm, params, bcSpec(spec));
    }

    /**
     * Names the curve as BouncyCastle knows it, so that the key encodes with its parameter set.
     */
    public static ECParameterSpec bcSpec(ECParameterSpec spec) {
        if (!(spec instanceof ECNamedCurveSpec)) {
            return spec;
        }
        ECNamedCurveParameterSpec p = ECOzDSTNamedCurveTable.getParameterSpec(((ECNamedCurveSpec) spec).getName());
        return new ECNamedCurveSpec(p.getName(), p.getCurve(), p.getG(), p.getN(), p.getH(), p.getSeed());
    }
}
