/*
 * Stand-in for the maker's PKI library: a CMS document and its signers as the pages see them.
 */
package uz.yt.cams.us.common.pki.view;

import java.util.ArrayList;
import java.util.List;

public class Pkcs7InfoView {
    public String documentBase64;
    public List<Signer> signers = new ArrayList<>();

    public static class Signer {
        public String signerId;
        public String signingTime;
        public String signature;
        public List<CertificateView> certificates = new ArrayList<>();
        public CertificateView trustedCertificate;
    }
}
