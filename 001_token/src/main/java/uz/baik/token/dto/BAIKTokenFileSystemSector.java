/*
 * Mutable description of one token sector: its number, whether a session is needed, its size, the
 * largest data it allows and the data size in use. Values are filled through setters. Only number
 * has a getter, and dataSize is also a public field.
 */
package uz.baik.token.dto;

public class BAIKTokenFileSystemSector {
    private byte number;
    private boolean sessionRequired;
    private int sectorSize;
    private int maxAllowedDataSize;
    public int dataSize;

    public byte getNumber() {
        return number;
    }

    public void setNumber(byte number) {
        this.number = number;
    }

    public void setSessionRequired(boolean sessionRequired) {
        this.sessionRequired = sessionRequired;
    }

    public void setSectorSize(int sectorSize) {
        this.sectorSize = sectorSize;
    }

    public void setMaxAllowedDataSize(int maxAllowedDataSize) {
        this.maxAllowedDataSize = maxAllowedDataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
}
