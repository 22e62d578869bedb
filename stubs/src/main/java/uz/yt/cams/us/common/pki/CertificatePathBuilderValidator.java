/*
 * Stand-in for the maker's PKI library: PKIX path building and validation on BouncyCastle, with
 * the trusted certificates as anchors and no revocation checking.
 */
package uz.yt.cams.us.common.pki;

import java.security.Provider;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.exception.CertificatePathBuildException;
import uz.yt.cams.us.common.pki.exception.CertificatePathValidationException;
import uz.yt.cams.us.common.pki.provider.TrustedCertificateProvider;

public class CertificatePathBuilderValidator {
    private final Provider provider;
    private final TrustedCertificateProvider trustedCertificateProvider;
    private PKIXBuilderParameters parameters;
    private PKIXCertPathBuilderResult result;

    public CertificatePathBuilderValidator(Provider provider, TrustedCertificateProvider trustedCertificateProvider) {
        this.provider = provider;
        this.trustedCertificateProvider = trustedCertificateProvider;
    }

    public PKIXCertPathBuilderResult buildCertPath(Context context, X509Certificate target, List<X509Certificate> all, Date time) throws CertificatePathBuildException {
        try {
            Set<TrustAnchor> anchors = new HashSet<>();
            for (X509Certificate c : trustedCertificateProvider.get(context, null)) {
                anchors.add(new TrustAnchor(c, null));
            }
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(target);
            parameters = new PKIXBuilderParameters(anchors, selector);
            parameters.setRevocationEnabled(false);
            parameters.setDate(time);
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(all), provider));
            result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX", provider).build(parameters);
            return result;
        } catch (Exception e) {
            throw new CertificatePathBuildException(e.getMessage(), e);
        }
    }

    public PKIXCertPathValidatorResult validateCertPath() throws CertificatePathValidationException {
        try {
            return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX", provider).validate(result.getCertPath(), parameters);
        } catch (Exception e) {
            throw new CertificatePathValidationException(e.getMessage(), e);
        }
    }
}
