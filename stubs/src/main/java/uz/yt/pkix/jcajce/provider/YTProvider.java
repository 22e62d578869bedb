/*
 * Stand-in for the maker's provider add-on: registers the maker's algorithm names as aliases of
 * BouncyCastle's GOST R 34.10-2012 / 34.11-2012 256-bit algorithms, and the YTKS key store as BKS.
 */
package uz.yt.pkix.jcajce.provider;

import java.io.IOException;
import java.security.PublicKey;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost12.BCECGOST3410_2012PublicKey;
import org.bouncycastle.jcajce.provider.asymmetric.ecgost12.KeyFactorySpi;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

public class YTProvider {

    public static final String[] KEY_ALGORITHMS = {"OZDST-1092-2009-2", "OZMST-286-2024-2"};

    public static BouncyCastleProvider configure(BouncyCastleProvider bcp) {
        for (String alg : KEY_ALGORITHMS) {
            bcp.addAlgorithm("Alg.Alias.KeyPairGenerator." + alg, "ECGOST3410-2012");
            bcp.addAlgorithm("Alg.Alias.KeyFactory." + alg, "ECGOST3410-2012");
        }
        bcp.addAlgorithm("Alg.Alias.MessageDigest.OZDST-1106-2009-2-A", "GOST3411-2012-256");
        bcp.addAlgorithm("Alg.Alias.KeyStore.YTKS", "BKS");
        bcp.addKeyInfoConverter(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256, new KeyInfoConverter());
        return bcp;
    }

    /**
     * Gives certificates' keys the maker's key classes: OzDST on its curve, OzMST otherwise.
     */
    static class KeyInfoConverter extends KeyFactorySpi {
        @Override
        public PublicKey generatePublic(SubjectPublicKeyInfo info) throws IOException {
            try {
                BCECGOST3410_2012PublicKey key = (BCECGOST3410_2012PublicKey) super.generatePublic(info);
                ECPublicKeyParameters params = (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(key);
                if (CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A.equals(
                        GOST3410PublicKeyAlgParameters.getInstance(info.getAlgorithm().getParameters()).getPublicKeyParamSet())) {
                    return new YTECOzDSTPublicKey(KEY_ALGORITHMS[0], params, key.getParams());
                }
                return new YTECOzMSTPublicKey(KEY_ALGORITHMS[1], params, key.getParams());
            } catch (java.security.InvalidKeyException | RuntimeException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }
}
