/*
 * Describes one token file by its FileType, its size and two access flags, one for user read-write
 * and one for reads by others, all fixed at construction.
 */
package uz.baik.token.eimzo.interfaces;

public class FileInfo {

    private final FileType fileType;
    /**
     * Stored as a Java short, so a size can be at most 32767, and a larger value passed in by a
     * caller would already have wrapped to a negative number.
     */
    private final short size;
    private final boolean userCanReadWrite;
    private final boolean othersCanRead;

    public FileInfo(FileType fileType, short size, boolean userCanReadWrite, boolean othersCanRead) {
        this.fileType = fileType;
        this.size = size;
        this.userCanReadWrite = userCanReadWrite;
        this.othersCanRead = othersCanRead;
    }

    public FileType getFileType() {
        return fileType;
    }

    public short getSize() {
        return size;
    }

    public boolean isUserCanReadWrite() {
        return userCanReadWrite;
    }

    public boolean isOthersCanRead() {
        return othersCanRead;
    }
}
