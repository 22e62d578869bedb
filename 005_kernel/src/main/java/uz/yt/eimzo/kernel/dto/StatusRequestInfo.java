/*
 * Carries one status query: the certificate and date are fixed at construction, and whoever
 * answers fills in validity, when the status was produced, when the next one is due and any
 * revocation details.
 */
package uz.yt.eimzo.kernel.dto;

import java.security.cert.X509Certificate;
import java.util.Date;

import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;

/**
 * A certificate whose status is asked for a date, and the answer.
 */
public class StatusRequestInfo {
    private final X509Certificate subjectCertificate;
    private final Date forDate;
    /**
     * Stays false until setStatusValid is called.
     */
    private boolean statusValid;
    private Date statusUpdatedAt;
    /**
     * Null until an answer sets it.
     */
    private Date statusNextUpdateAt;
    /**
     * Null unless revocation details are set.
     */
    private RevokedStatusInfo revokedStatusInfo;

    public StatusRequestInfo(X509Certificate subjectCertificate, Date forDate) {
        this.subjectCertificate = subjectCertificate;
        this.forDate = forDate;
    }

    public X509Certificate getSubjectCertificate() {
        return subjectCertificate;
    }

    public Date getForDate() {
        return forDate;
    }

    public void setStatusValid(boolean statusValid) {
        this.statusValid = statusValid;
    }

    public void setStatusUpdatedAt(Date statusUpdatedAt) {
        this.statusUpdatedAt = statusUpdatedAt;
    }

    public Date getStatusUpdatedAt() {
        return statusUpdatedAt;
    }

    public void setStatusNextUpdateAt(Date statusNextUpdateAt) {
        this.statusNextUpdateAt = statusNextUpdateAt;
    }

    public Date getStatusNextUpdateAt() {
        return statusNextUpdateAt;
    }

    public void setRevokedStatusInfo(RevokedStatusInfo revokedStatusInfo) {
        this.revokedStatusInfo = revokedStatusInfo;
    }
}
