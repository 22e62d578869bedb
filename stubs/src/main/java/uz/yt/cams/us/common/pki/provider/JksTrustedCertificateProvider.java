/*
 * Stand-in for the maker's PKI library: trusted certificates read from a JKS file.
 */
package uz.yt.cams.us.common.pki.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import uz.yt.cams.us.common.context.Context;

public class JksTrustedCertificateProvider implements TrustedCertificateProvider {
    private final Provider provider;
    private final String path;
    private final char[] password;
    private List<X509Certificate> certificates;

    public JksTrustedCertificateProvider(Provider provider, String path, char[] password) {
        this.provider = provider;
        this.path = path;
        this.password = password;
    }

    @Override
    public synchronized List<X509Certificate> get(Context context, X500Name subject) throws Exception {
        if (certificates == null) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(path)) {
                ks.load(in, password);
            }
            List<X509Certificate> list = new ArrayList<>();
            for (String alias : Collections.list(ks.aliases())) {
                if (ks.isCertificateEntry(alias)) {
                    list.add(new JcaX509CertificateConverter().setProvider(provider)
                            .getCertificate(new X509CertificateHolder(ks.getCertificate(alias).getEncoded())));
                }
            }
            certificates = list;
        }
        List<X509Certificate> result = new ArrayList<>();
        for (X509Certificate c : certificates) {
            if (subject == null || X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).equals(subject)) {
                result.add(c);
            }
        }
        return result;
    }
}
