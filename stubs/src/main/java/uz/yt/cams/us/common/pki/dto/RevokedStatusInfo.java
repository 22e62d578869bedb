/*
 * Stand-in for the maker's PKI library.
 */
package uz.yt.cams.us.common.pki.dto;

import java.util.Date;

public class RevokedStatusInfo {
    private final Date revokedAt;
    private String crlReason;

    public RevokedStatusInfo(Date revokedAt) {
        this.revokedAt = revokedAt;
    }

    public String getCrlReason() {
        return crlReason;
    }

    public void setCrlReason(String crlReason) {
        this.crlReason = crlReason;
    }
}
