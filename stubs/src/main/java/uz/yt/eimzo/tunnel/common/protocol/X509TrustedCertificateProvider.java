/*
 * Stand-in for the maker's tunnel library: the roots a server certificate must chain to.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.security.cert.X509Certificate;
import java.util.List;

public class X509TrustedCertificateProvider {
    private final List<X509Certificate> roots;

    public X509TrustedCertificateProvider(List<X509Certificate> roots) {
        this.roots = roots;
    }

    public List<X509Certificate> getRoots() {
        return roots;
    }
}
