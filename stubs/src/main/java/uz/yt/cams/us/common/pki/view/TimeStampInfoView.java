/*
 * Stand-in for the maker's PKI library: a time-stamp token as the pages see it.
 */
package uz.yt.cams.us.common.pki.view;

import java.util.ArrayList;
import java.util.List;

public class TimeStampInfoView {
    public String time;
    public String serialNumber;
    public String tsa;
    public String tsaPolicy;
    public String messageImprintAlgOID;
    public String messageImprintDigest;
    public List<CertificateView> certificates = new ArrayList<>();
    public boolean verified;
    public String exception;
}
