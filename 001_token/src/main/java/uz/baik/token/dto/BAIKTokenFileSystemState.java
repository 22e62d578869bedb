package uz.baik.token.dto;

import java.util.List;

public class BAIKTokenFileSystemState {
    public List<BAIKTokenFileSystemSector> Sectors;

    public void setSectors(List<BAIKTokenFileSystemSector> sectors) {
        this.Sectors = sectors;
    }
}
