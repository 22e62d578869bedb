/*
 * Stand-in for the maker's PKI library: a PKCS#10 request as the pages see it.
 */
package uz.yt.cams.us.common.pki.view;

public class Pkcs10InfoView {
    public String subjectName;
    public String publicKeyAlgOID;
    public String signatureAlgOID;
    public boolean verified;

    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
