/*
 * Wraps the array of FileInfo entries and returns that same array rather than a copy.
 */
package uz.baik.token.eimzo.interfaces;

public class FileSystemInfo {

    private final FileInfo[] allFileInfos;

    public FileSystemInfo(FileInfo[] allFileInfos) {
        this.allFileInfos = allFileInfos;
    }

    public FileInfo[] getAllFileInfos() {
        return allFileInfos;
    }
}
