/*
 * Accepts only regular files whose name ends in .pfx, in any letter case.
 */
package uz.yt.eimzo.kernel.plugin.pfx.filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Files named *.pfx.
 */
public class PfxFileFilter implements FileFilter {
    @Override
    public boolean accept(File f) {
        return f.isFile() && f.getName().toLowerCase().endsWith(".pfx");
    }
}
