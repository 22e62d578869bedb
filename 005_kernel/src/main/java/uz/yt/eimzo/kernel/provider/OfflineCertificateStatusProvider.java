package uz.yt.eimzo.kernel.provider;

import java.util.List;

import uz.yt.eimzo.kernel.dto.StatusRequestInfo;

/**
 * Answers certificate status requests from data kept on this machine.
 */
public interface OfflineCertificateStatusProvider {
    void check(StatusRequestInfo statusRequestInfo);

    void check(List<StatusRequestInfo> statusRequestInfos);
}
