/*
 * Static Swing helpers shared by token UI helpers for showing property tables and error labels. A
 * single PropertyIconRenderer is built once when the class loads and reused by every table passed
 * to fillPropertiesTable. The renderer's icon keys come from I18n.t at class-load time.
 * fillPropertiesTable replaces the table model and then restyles the first column, and
 * clearCertInfoFields reuses it with an empty list. setErrorMessage and clearErrorMessage write
 * text to a label, and only setErrorMessage sets its color.
 */
package uz.yt.eimzo.kernel.gui.controller.helper;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.PropertiesTableModel;
import uz.yt.eimzo.kernel.gui.controller.PropertyIconRenderer;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;

public abstract class AbstractTokenUIHelper implements TokenUIHelper {

  private static final PropertyIconRenderer propertyIconRenderer;

  static {
    Map<String, Icon> icons = new HashMap<>();
    icons.put(I18n.t("cerificate.n"), new ImageIcon(AbstractTokenUIHelper.class.getResource("certificate.png")));
    icons.put(I18n.t("expiration"), new ImageIcon(AbstractTokenUIHelper.class.getResource("expires.png")));
    icons.put(I18n.t("x.500.name"), new ImageIcon(AbstractTokenUIHelper.class.getResource("x500.png")));
    icons.put(I18n.t("space.fio"), new ImageIcon(AbstractTokenUIHelper.class.getResource("user.png")));
    icons.put(I18n.t("space.pin.fl"), new ImageIcon(AbstractTokenUIHelper.class.getResource("passport.png")));
    icons.put(I18n.t("space.fiz.inn"), new ImageIcon(AbstractTokenUIHelper.class.getResource("card.png")));
    // Both taxpayer-number labels map to the same card.png image.
    icons.put(I18n.t("space.yur.inn"), new ImageIcon(AbstractTokenUIHelper.class.getResource("card.png")));
    icons.put(I18n.t("space.organization"), new ImageIcon(AbstractTokenUIHelper.class.getResource("organization.png")));
    icons.put(I18n.t("device.serial.number"), new ImageIcon(AbstractTokenUIHelper.class.getResource("cpu.png")));
    // ATR and CPLC are used as literal keys, without translation.
    icons.put("ATR", new ImageIcon(AbstractTokenUIHelper.class.getResource("cpu.png")));
    icons.put("CPLC", new ImageIcon(AbstractTokenUIHelper.class.getResource("cpu.png")));
    icons.put(I18n.t("id.card.status"), new ImageIcon(AbstractTokenUIHelper.class.getResource("uid.png")));
    propertyIconRenderer = new PropertyIconRenderer(icons);
  }

  public static void addProperty(List<Property> properties, String name, String value) {
    properties.add(new Property(name, value));
  }

  /**
   * Each call builds a new model from the list and then reapplies the column settings and
   * renderer.
   */
  public static void fillPropertiesTable(JTable tbProperties, List<Property> properties) {
    tbProperties.setModel(PropertiesTableModel.build(properties));
    // setModel may rebuild the table's columns, so these width and renderer settings must come
    // after it on every call. Column 0 ends up preferring 230 pixels, bounded between 150 and 230.
    tbProperties.getColumnModel().getColumn(0).setMaxWidth(230);
    tbProperties.getColumnModel().getColumn(0).setMinWidth(150);
    tbProperties.getColumnModel().getColumn(0).setPreferredWidth(230);
    tbProperties.getColumnModel().getColumn(0).setWidth(230);
    tbProperties.getColumnModel().getColumn(0).setCellRenderer(propertyIconRenderer);
  }

  public static void clearCertInfoFields(JTable table) {
    // An empty list leaves the table with no rows, while column 0 keeps its width limits and
    // renderer.
    AbstractTokenUIHelper.fillPropertiesTable(table, new LinkedList<>());
  }

  public static void setErrorMessage(JLabel lbErrorMessage, String className, String message) {
    // An empty className gives just the message; for example, "IOException" and "failed" gives
    // "IOException: failed". A null className throws NullPointerException through isEmpty.
    lbErrorMessage.setText((className.isEmpty() ? "" : String.format("%s: ", className)) + message);
    lbErrorMessage.setForeground(Color.red);
  }

  public static void clearErrorMessage(JLabel lbErrorMessage) {
    // Only the text is reset; the foreground stays red until something else changes it.
    lbErrorMessage.setText("");
  }


}
