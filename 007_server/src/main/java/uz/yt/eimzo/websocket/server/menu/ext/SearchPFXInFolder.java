/*
 * Menu action that lets the user pick the folder searched for PFX files and keeps that choice in
 * user preferences. The constructor loads the saved folder, each click opens a directory chooser
 * starting there, and an approved choice is saved again. Both load and save also write the path
 * into a shared CommonUtils default, choosing the macOS field or the other field by platform.
 */
package uz.yt.eimzo.websocket.server.menu.ext;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.utils.CommonUtils;
import uz.yt.eimzo.websocket.server.menu.ActionItem;

public class SearchPFXInFolder extends ActionItem {

    private static final Preferences prefs = Preferences.userNodeForPackage(SearchPFXInFolder.class);

    private final Component parent;
    private File searchFolder = null;

    public SearchPFXInFolder(String name, Component parent) {
        // A null listener is passed because getActionListener is overridden to return a fresh
        // listener that calls chooseFolder.
        super(name, null);
        load();
        this.parent = parent;
    }

    @Override
    public ActionListener getActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                chooseFolder(e);
            }
        };
    }

    public void chooseFolder(ActionEvent e) {
        Application.activateApp();

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory();
            }

            @Override
            public String getDescription() {
                return I18n.t("dir.that.contains.pfx.files");
            }
        });

        fileChooser.setDialogTitle(I18n.t("choose.dir.to.search.pfx.file"));
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);

        // The chooser opens in the last folder when one is known; otherwise it keeps its own
        // default start directory.
        if (searchFolder != null && !searchFolder.toString().isEmpty()) {
            fileChooser.setCurrentDirectory(searchFolder);
        }

        // Cancelling leaves searchFolder and the stored preference unchanged.
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            searchFolder = fileChooser.getSelectedFile();
            save();
        }
    }

    /**
     * On macOS the stored value falls back to the macOS volumes default and is written back as an
     * absolute path, so a first run with no preference still sets searchFolder. Elsewhere, an
     * empty or null stored or default path leaves searchFolder null. Any error is printed and
     * leaves searchFolder as it was.
     */
    private void load() {
        try {
            if (CommonUtils.isMac()) {
                searchFolder = new File(prefs.get("pfx.search.folder", CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY));
                CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
            } else {
                String folder = prefs.get("pfx.search.folder", CommonUtils.DEFAULT_NIX_PFX_DIRECTORY);

                if (folder == null || folder.isEmpty()) {
                    searchFolder = null;
                } else {
                    searchFolder = new File(prefs.get("pfx.search.folder", folder));
                    CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = searchFolder.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void save() {
        try {
            if (searchFolder != null && !searchFolder.toString().isEmpty()) {
                prefs.put("pfx.search.folder", searchFolder.getAbsolutePath());
                // flush writes the preference to the backing store at once rather than waiting for
                // a later sync.
                prefs.flush();

                if (CommonUtils.isMac()) {
                    CommonUtils.DEFAULT_MACOS_VOLUMES_DIRECTORY = searchFolder.getAbsolutePath();
                } else {
                    CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = searchFolder.getAbsolutePath();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
