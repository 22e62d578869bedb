/*
 * Shows a list of FileInfo as a read-only Swing table with localized name, size and description
 * columns; build fills the rows and keeps the list, and update later rewrites those rows from it,
 * for example after a size changes.
 */
package uz.yt.eimzo.idcard.usertool;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.idcard.usertool.dto.FileInfo;

public class FilesTableModel extends DefaultTableModel {
    /**
     * Source list in row order; only build sets it, and update needs it to be set.
     */
    public List<FileInfo> files;

    public FilesTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }


    public static FilesTableModel build(List<FileInfo> files) {
        Object[] columnNames = new Object[]{
                I18n.t("file"), I18n.t("size"), I18n.t("description")
        };

        Object[][] data = new Object[files.size()][];

        int i = 0;
        for (FileInfo fi : files) {
            data[i] = new Object[3];
            data[i][0] = fi.getName();
            data[i][1] = String.format(I18n.t("d.byte"), fi.getSize());
            data[i][2] = fi.getShortDescription();
            i++;
        }
        FilesTableModel model = new FilesTableModel(data, columnNames);
        model.files = files;

        return model;
    }


    /**
     * Rows are matched to list entries by position, so the list must keep the order and length it
     * had when build ran.
     */
    public void update() {
        int i = 0;
        for (FileInfo fi : files) {
            setValueAt(fi.getName(), i, 0);
            setValueAt(String.format(I18n.t("d.byte"), fi.getSize()), i, 1);
            setValueAt(fi.getShortDescription(), i, 2);
            i++;
        }
    }
}
