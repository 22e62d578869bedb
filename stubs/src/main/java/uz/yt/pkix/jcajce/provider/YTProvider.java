/*
 * Stand-in for the maker's provider add-on: registers the maker's algorithm names as aliases of
 * BouncyCastle's GOST R 34.10-2012 / 34.11-2012 256-bit algorithms, and the YTKS key store as BKS.
 */
package uz.yt.pkix.jcajce.provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class YTProvider {

    public static final String[] KEY_ALGORITHMS = {"OZDST-1092-2009-2", "OZMST-286-2024-2"};

    public static BouncyCastleProvider configure(BouncyCastleProvider bcp) {
        for (String alg : KEY_ALGORITHMS) {
            bcp.addAlgorithm("Alg.Alias.KeyPairGenerator." + alg, "ECGOST3410-2012");
            bcp.addAlgorithm("Alg.Alias.KeyFactory." + alg, "ECGOST3410-2012");
        }
        bcp.addAlgorithm("Alg.Alias.MessageDigest.OZDST-1106-2009-2-A", "GOST3411-2012-256");
        bcp.addAlgorithm("Alg.Alias.KeyStore.YTKS", "BKS");
        return bcp;
    }
}
