/*
 * Stand-in for the maker's crypto provider add-on: every key algorithm is paired with
 * BouncyCastle's GOST R 34.10-2012 / 34.11-2012 256-bit algorithms.
 */
package uz.yt.pkix;

import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.rosstandart.RosstandartObjectIdentifiers;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

public class DefaultAlgParams {

    public static String getDefaultSignatureAlg(String keyAlgorithm) {
        return "GOST3411-2012-256WITHECGOST3410-2012-256";
    }

    public static ASN1ObjectIdentifier getDefaultSignatureAlgOID(String keyAlgorithm) {
        return RosstandartObjectIdentifiers.id_tc26_signwithdigest_gost_3410_12_256;
    }

    public static String getDefaultDigestAlg(String keyAlgorithm) {
        return "GOST3411-2012-256";
    }

    /**
     * The OZDST curve for OZDST keys, the OZMST curve for any other.
     */
    public static AlgorithmParameterSpec getDefaultKeyParamSpec(String keyAlgorithm) {
        String curve = "OZDST-1092-2009-2".equals(keyAlgorithm) ? "OZDST-1092-2009-2-B" : "OZMST-286-2024-2-B";
        return new ECNamedCurveGenParameterSpec(ECOzDSTNamedCurves.bcName(curve));
    }
}
