/*
 * Answers certificate status requests offline from a single CRL. The constructor converts the
 * BouncyCastle CRL holder into a JCA X509CRL and indexes every revoked entry under a key made of
 * the hex serial number and the CRL issuer DN. Entries that share a key are collected into one
 * history, each stamped with its revocation date. check builds the same key from the subject
 * certificate and writes validity, update dates and revocation details into the request object it
 * is given, returning nothing.
 */
package uz.yt.eimzo.kernel.provider;

import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;

import uz.yt.cams.us.common.pki.dto.RevokedStatusInfo;
import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.eimzo.kernel.history.CertificateStatusHistory;
import uz.yt.eimzo.kernel.history.CertificateStatusItem;
import uz.yt.eimzo.kernel.history.StatusInfo;

public class CrlCertificateStatusProvder implements OfflineCertificateStatusProvider {

    private static final Logger LOG = Logger.getLogger(CrlCertificateStatusProvder.class.getName());
    /**
     * The converted CRL, kept so its thisUpdate and nextUpdate can serve as status dates when no
     * entry supplies them.
     */
    private final X509CRL crlv2;

    /**
     * Maps a key of the form "serialHex-issuerDN" to the entries for it; for example, serial 255
     * issued by "CN=CA" gives "ff-CN=CA".
     */
    private final Map<String, CertificateStatusHistory<X509CRLEntry>> map = new HashMap<>();

    public CrlCertificateStatusProvder(Provider provider, X509CRLHolder crlHolder) throws CRLException {
        crlv2 = new JcaX509CRLConverter().setProvider(provider).getCRL(crlHolder);
        // a CRL without revoked entries returns null here
        if (crlv2.getRevokedCertificates() != null) {
            for (X509CRLEntry e : crlv2.getRevokedCertificates()) {
                // The key has to be built exactly as in check, which uses the certificate's issuer
                // DN string, so a lookup only matches when both DN strings render identically.
                String key = String.format("%s-%s", e.getSerialNumber().toString(16), crlv2.getIssuerDN().toString());
                if(!map.containsKey(key)) {
                    map.put(key, new CertificateStatusHistory<>());
                }
                CertificateStatusItem<X509CRLEntry> item = new CertificateStatusItem<>(e.getRevocationDate(), e);
                map.get(key).add(item);  
            }
        }
    }

    @Override
    public void check(StatusRequestInfo statusRequestInfo) {
        
        BigInteger serialNumber = statusRequestInfo.getSubjectCertificate().getSerialNumber();
        
        // A date outside [notBefore, notAfter] is marked invalid before any CRL lookup; because
        // before and after are strict, the two boundary instants themselves count as inside the
        // period.
        if(statusRequestInfo.getForDate().before(statusRequestInfo.getSubjectCertificate().getNotBefore()) || statusRequestInfo.getForDate().after(statusRequestInfo.getSubjectCertificate().getNotAfter())) {
            statusRequestInfo.setStatusValid(false);
            LOG.log(Level.WARNING, "INSPECTION DATE [{0}] IS BEYOND THE CERTIFICATE ({1}) PERIOD [{2} - {3}]",new Object[]{statusRequestInfo.getForDate(), serialNumber.toString(16), statusRequestInfo.getSubjectCertificate().getNotBefore(), statusRequestInfo.getSubjectCertificate().getNotAfter()});                
            statusRequestInfo.setStatusUpdatedAt(crlv2.getThisUpdate());
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getNextUpdate());
            return ;            
        }

        LOG.log(Level.INFO, "TRY CRL WITH DATE: {0}",new Object[]{this.crlv2.getThisUpdate()});                
        
        String issuerName = statusRequestInfo.getSubjectCertificate().getIssuerDN().toString();
        String key = String.format("%s-%s", serialNumber.toString(16), issuerName);
        
        // No entry under this key means good, and on this path the request's update dates are left
        // as they were.
        if(!map.containsKey(key)) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{serialNumber.toString(16), statusRequestInfo.getForDate(), crlv2.getThisUpdate()});
            return ;
        }
            
        CertificateStatusHistory<X509CRLEntry> history = map.get(key);
        // The history picks the state that applies at the requested date; a StatusInfo with no
        // entry object is treated as good.
        StatusInfo<X509CRLEntry> statusInfo = history.getStatusInfoForDate(statusRequestInfo.getForDate());
            
        if(statusInfo.getObject() == null) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{serialNumber.toString(16), statusInfo.getForDate(), crlv2.getThisUpdate()});
            return ;
        }
            
        // The revocation window starts at the status info's from date; a missing end falls back to
        // the CRL's thisUpdate, and statusInfo itself is changed to hold it.
        statusRequestInfo.setStatusUpdatedAt(statusInfo.getFrom());
        if (statusInfo.getTo() == null) {
            statusInfo.setTo(crlv2.getThisUpdate());
        }            
        statusRequestInfo.setStatusNextUpdateAt(statusInfo.getTo());

        // An entry without a reason code counts as unspecified.
        String crlReason = statusInfo.getObject().getRevocationReason() == null ? CRLReason.UNSPECIFIED.name() : statusInfo.getObject().getRevocationReason().name();

        // A date later than the window end is answered as invalid with revocation info, and next
        // update is set to the CRL's thisUpdate. For example, with the end at the thisUpdate of 10
        // Jan and a request for 15 Jan, this branch is taken.
        if(statusInfo.getForDate().after(statusInfo.getTo())) {
            statusRequestInfo.setStatusValid(false);
            statusRequestInfo.setStatusNextUpdateAt(this.crlv2.getThisUpdate());
            RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());
            rsi.setCrlReason(crlReason);
            statusRequestInfo.setRevokedStatusInfo(rsi);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS UNKNOWN : {0}, updated: {1}, next update: {2}", new Object[]{serialNumber.toString(16), statusRequestInfo.getStatusUpdatedAt(), statusRequestInfo.getStatusNextUpdateAt()});
            return ;                
        }            
            
        // Under X.509, removeFromCRL means the certificate is no longer revoked, so such an entry
        // counts as good.
        if(statusInfo.getObject().getRevocationReason() == CRLReason.REMOVE_FROM_CRL) {
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{serialNumber.toString(16), statusRequestInfo.getStatusUpdatedAt(), statusRequestInfo.getStatusNextUpdateAt()});
            return ;                
        }
            
        // Any other entry means revoked, reported with its reason name, such as KEY_COMPROMISE or
        // UNSPECIFIED.
        statusRequestInfo.setStatusValid(false);

        RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());
        rsi.setCrlReason(crlReason);
        statusRequestInfo.setRevokedStatusInfo(rsi);

        LOG.log(Level.WARNING, "CERTIFICATE {0} REVOKED AT {1} WITH REASON {2}, updated: {3}, next update: {4}", new Object[]{serialNumber.toString(16), statusRequestInfo.getStatusUpdatedAt(), rsi.getCrlReason(), statusRequestInfo.getStatusUpdatedAt(), statusRequestInfo.getStatusNextUpdateAt()});               

    }

    /**
     * Checks each request in list order, changing each one in place; an empty list does nothing.
     */
    @Override
    public void check(List<StatusRequestInfo> statusRequestInfos) {
        for (StatusRequestInfo statusRequestInfo : statusRequestInfos) {
            check(statusRequestInfo);
        }
    }
    
    /**
     * Counts distinct serial-and-issuer keys, not CRL entries, so repeated entries for one
     * certificate count once.
     */
    public int size() {
        return this.map.size();
    }
    
}
