/*
 * Adapts a list of file records to a read-only, three-column Swing table showing name, size in
 * bytes and short description. build copies each record into a row and keeps the list, so update
 * can later rewrite the cells from the same records, for example after setSize.
 */
package uz.yt.baikey.user.tool;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.baikey.user.tool.dto.FileInfo;

public class FilesTableModel extends DefaultTableModel{
    /**
     * Set only by build; update needs it non-null and writes row i from element i, so the list
     * must not grow beyond the rows built.
     */
    public List<FileInfo> files;

    public FilesTableModel(Object[][] data, Object[] columnNames) {
        super(data,columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // No cell can be edited in the table.
        return false;
    }

    public static FilesTableModel build(List<FileInfo> fileInfos){
        Object[] headers=new Object[]{"Файл","Размер","Описание"};
        Object[][] data=new Object[fileInfos.size()][];
        int ind=0;
        for (FileInfo file: fileInfos) {
            data[ind]=new Object[3];
            data[ind][0]=file.getName();
            // Size is shown as text, e.g. 512 becomes "512 байт".
            data[ind][1]=file.getSize()+" байт";
            data[ind][2]=file.getShortDescription();
            ind++;
        }
        FilesTableModel tableModel=new FilesTableModel(data,headers);
        tableModel.files=fileInfos;
        return tableModel;
    }
    public void update(){
        int ind=0;
        for (FileInfo file: files) {
            setValueAt(file.getName(),ind,0);
            setValueAt(file.getSize()+" байт",ind,1);
            setValueAt(file.getShortDescription(),ind,2);
            ind++;
        }
    }
}
