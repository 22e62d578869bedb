/*
 * Stand-in for the maker's named curves: each name stands for one of BouncyCastle's GOST
 * R 34.10 256-bit prime-field curves.
 */
package uz.yt.pkix.asn1.yt;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class ECOzDSTNamedCurves {

    /**
     * The BouncyCastle curve a name stands for; other names pass through.
     */
    public static String bcName(String curveName) {
        if ("OZMST-286-2024-2-B".equals(curveName)) {
            return "Tc26-Gost-3410-12-256-paramSetA";
        }
        if ("OZDST-1092-2009-2-B".equals(curveName)) {
            return "GostR3410-2001-CryptoPro-A";
        }
        return curveName;
    }

    public static ECDomainParameters getByName(String curveName) {
        return ECGOST3410NamedCurves.getByName(bcName(curveName));
    }
}
