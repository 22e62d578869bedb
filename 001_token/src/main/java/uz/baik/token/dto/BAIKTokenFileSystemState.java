/*
 * Holds the list of sector descriptions, set through setSectors or the public field.
 */
package uz.baik.token.dto;

import java.util.List;

public class BAIKTokenFileSystemState {
    public List<BAIKTokenFileSystemSector> sectors;

    public void setSectors(List<BAIKTokenFileSystemSector> sectors) {
        this.sectors = sectors;
    }
}
