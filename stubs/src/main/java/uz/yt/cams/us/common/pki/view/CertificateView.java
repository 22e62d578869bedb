/*
 * Stand-in for the maker's PKI library: a certificate as the pages see it.
 */
package uz.yt.cams.us.common.pki.view;

public class CertificateView {
    public String serialNumber;
    public String subjectName;
    public String issuerName;
    public String validFrom;
    public String validTo;
    public String publicKeyAlgName;
    public String signatureAlgName;
}
