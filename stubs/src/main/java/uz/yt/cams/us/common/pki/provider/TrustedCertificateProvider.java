/*
 * Stand-in for the maker's PKI library: a source of trusted certificates.
 */
package uz.yt.cams.us.common.pki.provider;

import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;

import uz.yt.cams.us.common.context.Context;

public interface TrustedCertificateProvider {

    /**
     * The trusted certificates whose subject is the given name, or all of them for null.
     */
    List<X509Certificate> get(Context context, X500Name subject) throws Exception;
}
