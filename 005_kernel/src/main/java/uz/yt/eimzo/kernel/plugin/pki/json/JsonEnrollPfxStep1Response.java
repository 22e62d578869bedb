/*
 * A successful reply to the first enrollment step: guid, pkcs10_64, pkcs7_64, password and disk
 * are fixed at construction, while the three temporary certificates are optional and set
 * afterwards.
 */
package uz.yt.eimzo.kernel.plugin.pki.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonEnrollPfxStep1Response extends JsonSuccessfulResponse {
    private final String guid;
    private final String pkcs10_64;
    private final String pkcs7_64;
    private final String password;
    private final String disk;
    /**
     * Null unless its setter is called; the same holds for the two fields below.
     */
    private String tempUserCertificate;
    private String tempCACertificate;
    private String tempRootCertificate;

    public JsonEnrollPfxStep1Response(String guid, String pkcs10_64, String pkcs7_64, String password, String disk) {
        this.guid = guid;
        this.pkcs10_64 = pkcs10_64;
        this.pkcs7_64 = pkcs7_64;
        this.password = password;
        this.disk = disk;
    }

    public void setTempUserCertificate(String tempUserCertificate) {
        this.tempUserCertificate = tempUserCertificate;
    }

    public void setTempCACertificate(String tempCACertificate) {
        this.tempCACertificate = tempCACertificate;
    }

    public void setTempRootCertificate(String tempRootCertificate) {
        this.tempRootCertificate = tempRootCertificate;
    }
}
