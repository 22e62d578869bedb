/*
 * Accepts only regular files whose name ends in .yks, in any letter case.
 */
package uz.yt.eimzo.kernel.plugin.ytks.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Files named *.yks.
 */
public class YtksFileFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().toLowerCase().endsWith(".yks");
    }
}
