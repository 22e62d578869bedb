/*
 * Describes one key in a YTKS store: where its file lies (disk, path, name), its alias, and its
 * certificate's serial, subject, issuer, validity dates and public key algorithm. All fields are
 * fixed at construction, and the class has no getters.
 */
package uz.yt.eimzo.kernel.plugin.ytks.dto;

import java.util.Date;

/**
 * A key in a YTKS file, with what its certificate says.
 */
public class KeyInfo {
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;
    private final String serialNumber;
    private final String subjectName;
    private final Date validFrom;
    private final Date validTo;
    private final String issuerName;
    private final String publicKeyAlgName;

    public KeyInfo(String disk, String path, String name, String alias, String serialNumber, String subjectName,
                   Date validFrom, Date validTo, String issuerName, String publicKeyAlgName) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
        this.serialNumber = serialNumber;
        this.subjectName = subjectName;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerName = issuerName;
        this.publicKeyAlgName = publicKeyAlgName;
    }
}
