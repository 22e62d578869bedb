/*
 * Stand-in for the maker's curve table; see ECOzDSTNamedCurves.
 */
package uz.yt.pkix.jce;

import org.bouncycastle.jce.ECGOST3410NamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;

public class ECOzDSTNamedCurveTable {

    public static ECNamedCurveParameterSpec getParameterSpec(String curveName) {
        return ECGOST3410NamedCurveTable.getParameterSpec(ECOzDSTNamedCurves.bcName(curveName));
    }
}
