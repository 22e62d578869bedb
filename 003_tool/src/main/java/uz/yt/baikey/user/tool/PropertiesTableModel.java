/*
 * Turns a list of name/value properties into a read-only, two-column Swing table model, with one
 * row per property in list order.
 */
package uz.yt.baikey.user.tool;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.eimzo.kernel.gui.controller.dto.Property;

public class PropertiesTableModel extends DefaultTableModel{
    public PropertiesTableModel(Object[][] data, Object[] columnNames) {
        super(data,columnNames);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        // Blocks in-place editing of every cell.
        return false;
    }

    public static PropertiesTableModel build(List<Property> properties){
        Object[] headers=new Object[]{"Свойство","Значение"};
        // An empty list gives a table with headers and no rows.
        Object[][] data=new Object[properties.size()][];
        int ind=0;
        for (Property property: properties) {
            data[ind]=new Object[2];
            data[ind][0]=property.getName();
            data[ind][1]=property.getValue();
            ind++;
        }
        return new PropertiesTableModel(data,headers);
    }
}
