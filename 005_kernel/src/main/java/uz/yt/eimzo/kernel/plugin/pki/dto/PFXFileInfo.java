/*
 * Names the PFX file at construction, then takes its PKCS#12 bytes and password through setters;
 * both stay null until set.
 */
package uz.yt.eimzo.kernel.plugin.pki.dto;

import java.io.File;

/**
 * The PFX file an enrollment writes, its content and password.
 */
public class PFXFileInfo {
    private final File pfxFile;
    private byte[] pkcs12;
    private String password;

    public PFXFileInfo(File pfxFile) {
        this.pfxFile = pfxFile;
    }

    public File getPfxFile() {
        return pfxFile;
    }

    public void setPKCS12(byte[] pkcs12) {
        this.pkcs12 = pkcs12;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
