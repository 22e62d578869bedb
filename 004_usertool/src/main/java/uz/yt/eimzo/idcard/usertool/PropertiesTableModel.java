/*
 * Turns a list of Property name and value pairs into a read-only two-column Swing table with
 * localized headers; it keeps no reference to the list, so showing changes means building a new
 * model.
 */
package uz.yt.eimzo.idcard.usertool;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;

public class PropertiesTableModel extends DefaultTableModel {

    public PropertiesTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    /**
     * Every cell refuses editing, so the table only displays values.
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public static PropertiesTableModel build(List<Property> properties) {
        Object[] columnNames = new Object[]{
                I18n.t("property"), I18n.t("value")
        };

        Object[][] data = new Object[properties.size()][];

        int i = 0;
        for (Property prop : properties) {
            data[i] = new Object[2];
            data[i][0] = prop.getName();
            data[i][1] = prop.getValue();
            i++;
        }
        PropertiesTableModel model = new PropertiesTableModel(data, columnNames);

        return model;
    }
}
