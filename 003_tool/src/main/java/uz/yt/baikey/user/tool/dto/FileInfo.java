/*
 * Holds the details shown for one file: name, short and full descriptions, size in bytes and two
 * access flags. Every field except size is fixed at construction.
 */
package uz.yt.baikey.user.tool.dto;

public class FileInfo {
    private final String name;
    private final String shortDescription;
    /**
     * Not final, unlike the other fields, so setSize can refresh the size without building a new
     * record.
     */
    private int size;
    private final String fullDescription;
    private final boolean allCanRead;
    private final boolean userCanReadWrite;

    public FileInfo(String name, String shortDescription, int size, String fullDescription, boolean allCanRead, boolean userCanReadWrite) {
        this.name = name;
        this.shortDescription = shortDescription;
        this.size=size;
        this.fullDescription = fullDescription;
        this.allCanRead = allCanRead;
        this.userCanReadWrite = userCanReadWrite;
    }

    public void setSize(int size){
        this.size=size;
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
        // For size 512 this gives the name followed by " - 512 байт".
        return name+" - "+size+" байт";
    }
}
