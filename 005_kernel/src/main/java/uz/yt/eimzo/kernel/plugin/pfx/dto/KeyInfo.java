/*
 * Describes a key found at a disk and path, under a name and alias. Equality and ordering look
 * only at fullPath joined to alias with "@", so keys differing only in disk, path or name count as
 * the same.
 */
package uz.yt.eimzo.kernel.plugin.pfx.dto;

import java.util.Objects;

public class KeyInfo implements Comparable<KeyInfo> {
    private final String disk;
    private final String path;
    private final String name;
    private final String alias;
    /**
     * Marked transient, so Java serialization skips it, yet equals and compareTo rely on it.
     */
    public transient String fullPath;

    public KeyInfo(String disk, String path, String name, String alias, String fullPath) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.alias = alias;
        this.fullPath = fullPath;
    }

    public String getDisk() {
        return disk;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public int hashCode() {
        // Returns the same value for every instance, so equal objects always share a hash.
        int hash = 7;
        return hash;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final KeyInfo other = (KeyInfo) obj;
        // Concatenation turns a null fullPath or alias into the text "null", so comparing the two
        // strings never throws.
        return Objects.equals(this.fullPath + "@" + this.alias, other.fullPath + "@" + other.alias);
    }

    @Override
    public int compareTo(KeyInfo o) {
        if (equals(o)) {
            return 0;
        }

        // A null argument makes this key sort first, returning -1.
        if (o == null) {
            return -1;
        }

        String oStr = o.fullPath + "@" + o.alias;
        String tStr = this.fullPath + "@" + this.alias;

        // Orders by the length of the combined key, then by the key itself.
        if (tStr.length() > oStr.length()) {
            return 1;
        } else if (tStr.length() < oStr.length()) {
            return -1;
        }
        return tStr.compareTo(oStr);
    }
}
