/*
 * Holds one file's name, descriptions, size and read permission flags for display; every field is
 * fixed at construction except size, which setSize can change, and toString formats name and size
 * with a localized pattern.
 */
package uz.yt.eimzo.idcard.usertool.dto;

import uz.yt.eimzo.i18n.I18n;

public class FileInfo {
    private final String name;
    private final String shortDescription;
    /**
     * Only non-final field, so a table showing this size needs FilesTableModel.update after
     * setSize.
     */
    private int size;
    private final String fullDescription;
    private final boolean allCanRead;
    private final boolean userCanReadWrite;

    public FileInfo(String name,
                    String shortDescription,
                    int size,
                    String fullDescription,
                    boolean allCanRead,
                    boolean userCanReadWrite) {
        this.name = name;
        this.shortDescription = shortDescription;
        this.size = size;
        this.fullDescription = fullDescription;
        this.allCanRead = allCanRead;
        this.userCanReadWrite = userCanReadWrite;
    }


    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public int getSize() {
        return size;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public boolean isAllCanRead() {
        return allCanRead;
    }

    public boolean isUserCanReadWrite() {
        return userCanReadWrite;
    }

    @Override
    public String toString() {
        // The localized pattern must take a string and then an integer, in that order.
        return String.format(I18n.t("s.d.byte"), name, size);
    }
}
