/*
 * Builds a read-only, two-column table model of property names and values with localized headers,
 * one row per Property.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;

public class PropertiesTableModel extends DefaultTableModel {


    public PropertiesTableModel(Object[][] data, Object[] columnNames) {
        super(data, columnNames);
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

    /**
     * Copies each name and value in list order, so three properties give a 3 by 2 array; an empty
     * list gives headers and no rows.
     */
    public static PropertiesTableModel build(List<Property> list) {
        Object[] columnNames = new Object[]{I18n.t("property"), I18n.t("value")};
        Object[][] data = new Object[list.size()][];

        int row = 0;
        for (Property p : list) {
            data[row] = new Object[2];
            data[row][0] = p.getName();
            data[row][1] = p.getValue();
            row++;
        }

        return new PropertiesTableModel(data, columnNames);
    }
}
