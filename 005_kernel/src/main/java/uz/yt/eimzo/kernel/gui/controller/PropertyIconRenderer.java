/*
 * Renders table cells as text with an icon looked up by that text, falling back to a file icon,
 * and colours each cell for selection. getTableCellRendererComponent fills one shared JLabel for
 * every cell it paints and hands it to fillColor.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Component;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyIconRenderer extends DefaultTableCellRenderer {
    private final Icon fileItem = new ImageIcon(CKCPINCodeDialogController.class.getResource("file.png"));
    Map<String, Icon> icons;
    JLabel lbl;

    public PropertyIconRenderer(Map<String, Icon> icons) {
        super();
        lbl = new JLabel();
        this.icons = icons;
    }

    /**
     * Opacity is set on the shared label field, while colours go to the label passed in; the
     * renderer always passes that same label, so both apply to it. The label is opaque only when
     * selected, so unselected cells show the table's own background.
     */
    public void fillColor(JTable t, JLabel l, boolean isSelected) {
        if (isSelected) {
            lbl.setOpaque(true);
            l.setBackground(t.getSelectionBackground());
            l.setForeground(t.getSelectionForeground());
        } else {
            lbl.setOpaque(false);
            l.setBackground(t.getBackground());
            l.setForeground(t.getForeground());
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Cell values must be String or null, since they are cast before use; the same text is the
        // key into the icons map.
        lbl.setText((String) value);
        Icon icon = icons.get((String) value);
        if (icon != null) {
            lbl.setIcon(icon);
        } else {
            lbl.setIcon(fileItem);
        }
        fillColor(table, lbl, isSelected);
        return lbl;
    }
}
