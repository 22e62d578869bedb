/*
 * Builds a modal Swing dialog, with Russian labels, for picking a key crypto container. It holds a
 * header with an icon and title, two toggle buttons for the container type, a combo box with a
 * refresh button and an error label, OK and Cancel buttons, and a read-only two-column property
 * table. The constructor lays everything out at once through initComponents and packs the window.
 * No listeners are attached here, so any behaviour comes from whoever holds the public component
 * fields. The main method shows the dialog on its own under the Nimbus look and feel and ends the
 * process when the window closes.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;

public class ChooseCKCDialog extends JDialog {

    private static final Logger logger = Logger.getLogger(ChooseCKCDialog.class.getName());

    /**
     * Public controls, so any caller can read their state or attach listeners; the dialog adds
     * none itself, so clicking OK, Cancel or Refresh has no effect until something outside wires
     * them.
     */
    public JButton btnCancel;

    public JButton btnOK;

    public JButton btnRefresh;

    public JComboBox<String> cbCKC;

    public JLabel lCKCSelect;

    public JLabel lCKCType;

    public JLabel lTitle2;

    public JLabel lbErrorMessage;

    public JTable tProperties;

    /**
     * These two toggles are not joined in a ButtonGroup, so each keeps its own selected state and
     * both may be on at once.
     */
    public JToggleButton tbBAIKToken;

    public JToggleButton tbIDCard;

    /**
     * With modal true, setVisible(true) blocks its caller until the dialog is hidden or disposed;
     * every component exists once this returns.
     */
    public ChooseCKCDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {

        jpTop2 = new JPanel();
        jLabel1 = new JLabel();
        lTitle2 = new JLabel();
        jpCenter2 = new JPanel();
        jpCKCType2 = new JPanel();
        lCKCType = new JLabel();
        jPanel4 = new JPanel();
        tbIDCard = new JToggleButton();
        tbBAIKToken = new JToggleButton();
        jPanel2 = new JPanel();
        jPanel5 = new JPanel();
        lCKCSelect = new JLabel();
        cbCKC = new JComboBox<>();
        btnRefresh = new JButton();
        lbErrorMessage = new JLabel();
        jPanel3 = new JPanel();
        btnOK = new JButton();
        btnCancel = new JButton();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tProperties = new JTable();

        // Closing only disposes this dialog; the JVM keeps running unless a listener such as the
        // one in main exits it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jpTop2.setBackground(new Color(255, 255, 255));
        jpTop2.setMaximumSize(new Dimension(32767, 94));
        jpTop2.setMinimumSize(new Dimension(100, 94));
        jpTop2.setPreferredSize(new Dimension(620, 74));
        jpTop2.setLayout(new BorderLayout());

        // getResource returns null when the PNG is absent from the classpath, and ImageIcon then
        // throws NullPointerException, so a missing icon here or at the other three icon loads
        // makes the constructor fail.
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/usb-token.png")));
        jLabel1.setToolTipText("");
        jpTop2.add(jLabel1, "West");

        lTitle2.setText("<html>Выберите крипто контейнер ключа</html>");
        lTitle2.setName("jlTitle");
        jpTop2.add(lTitle2, "Center");

        // "First" is BorderLayout.PAGE_START, so the header sits on top at its preferred height of
        // 74 across the full dialog width.
        getContentPane().add(jpTop2, "First");

        // Stacks four rows top to bottom: type toggles, container selector, button row and
        // property table. Rows with a capped maximum height keep their size, while jPanel1, whose
        // BorderLayout reports an unbounded maximum, takes any extra height when the dialog grows.
        jpCenter2.setLayout(new BoxLayout(jpCenter2, javax.swing.BoxLayout.Y_AXIS));

        jpCKCType2.setMaximumSize(new Dimension(32767, 60));
        jpCKCType2.setPreferredSize(new Dimension(620, 50));
        jpCKCType2.setLayout(new BoxLayout(jpCKCType2, javax.swing.BoxLayout.Y_AXIS));

        lCKCType.setIcon(new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/usb-device.png")));
        lCKCType.setText("Тип крипто контейнера");
        lCKCType.setAlignmentX(Component.CENTER_ALIGNMENT);
        jpCKCType2.add(lCKCType);

        jPanel4.setPreferredSize(new Dimension(600, 24));
        jPanel4.setLayout(new BoxLayout(jPanel4, javax.swing.BoxLayout.LINE_AXIS));

        tbIDCard.setIcon(new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/icon.png")));
        tbIDCard.setText("ID-card (EIMZO-токен)");
        jPanel4.add(tbIDCard);

        tbBAIKToken.setIcon(new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/baik.png")));
        tbBAIKToken.setText("BAIK-токен");
        jPanel4.add(tbBAIKToken);

        jpCKCType2.add(jPanel4);

        jpCenter2.add(jpCKCType2);

        jPanel2.setMaximumSize(new Dimension(32767, 76));
        jPanel2.setName("");
        jPanel2.setPreferredSize(new Dimension(620, 76));
        jPanel2.setLayout(new BoxLayout(jPanel2, javax.swing.BoxLayout.Y_AXIS));

        // Caps the selector block at 360 by 70 so it stays compact however wide the dialog
        // becomes.
        jPanel5.setMaximumSize(new Dimension(360, 70));

        lCKCSelect.setText("Крипто контейнер ключа");

        cbCKC.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        btnRefresh.setText("Обновить");

        lbErrorMessage.setText("---");
        lbErrorMessage.setVerticalAlignment(SwingConstants.TOP);

        GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
        jPanel5.setLayout(jPanel5Layout);
        // Horizontally, the label row, the combo-plus-refresh row and the error label all start at
        // the left edge; the combo's sizes 0, 257 and Short.MAX_VALUE let it shrink or grow while
        // the refresh button keeps its preferred width.
        jPanel5Layout.setHorizontalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addComponent(lCKCSelect)
                    .addGap(0, 0, Short.MAX_VALUE))
                .addGroup(jPanel5Layout.createSequentialGroup()
                    .addComponent(cbCKC, 0, 257, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(btnRefresh))
                .addComponent(lbErrorMessage, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertically: title label, a fixed 3-pixel gap, the combo and refresh button aligned on
        // their text baseline with the combo held at preferred height, a related gap, then the
        // error label.
        jPanel5Layout.setVerticalGroup(
            jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, jPanel5Layout.createSequentialGroup()
                    .addComponent(lCKCSelect)
                    .addGap(3)
                    .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(btnRefresh)
                        .addComponent(cbCKC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lbErrorMessage))
        );

        jPanel2.add(jPanel5);

        jpCenter2.add(jPanel2);

        // A maximum width of 200 equals the two 100-pixel buttons side by side, so the button row
        // never stretches wider than the buttons.
        jPanel3.setMaximumSize(new Dimension(200, 32767));
        jPanel3.setName("");
        jPanel3.setPreferredSize(new Dimension(300, 36));
        jPanel3.setLayout(new BoxLayout(jPanel3, javax.swing.BoxLayout.LINE_AXIS));

        btnOK.setText("OK");
        btnOK.setMaximumSize(new Dimension(100, 24));
        btnOK.setMinimumSize(new Dimension(100, 24));
        btnOK.setPreferredSize(new Dimension(100, 24));
        jPanel3.add(btnOK);

        btnCancel.setText("Отмена");
        btnCancel.setMaximumSize(new Dimension(100, 24));
        btnCancel.setMinimumSize(new Dimension(100, 24));
        btnCancel.setPreferredSize(new Dimension(100, 24));
        jPanel3.add(btnCancel);

        jpCenter2.add(jPanel3);

        jPanel1.setPreferredSize(new Dimension(600, 220));
        jPanel1.setLayout(new BorderLayout());

        jScrollPane1.setPreferredSize(new Dimension(150, 180));

        // The table starts with four rows of null cells under the headers Property and Value.
        tProperties.setModel(new DefaultTableModel(
            new Object[][] {
                { null, null },
                { null, null },
                { null, null },
                { null, null }
            },
            new String[] {
                "Свойство", "Значение"
            }
        ) {
            // Both columns report String, so JTable uses its default text renderer for every cell.
            Class[] types = new Class[] {
                String.class, String.class
            };
            // Every entry is false, so no cell can be edited in place; contents change only
            // through the model.
            boolean[] canEdit = new boolean[] {
                false, false
            };

            // The table has two columns, so columnIndex stays at 0 or 1 and always falls inside
            // this array.
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit[columnIndex];
            }
        });
        tProperties.setPreferredScrollableViewportSize(new Dimension(150, 180));
        jScrollPane1.setViewportView(tProperties);

        jPanel1.add(jScrollPane1, "Center");

        jpCenter2.add(jPanel1);

        getContentPane().add(jpCenter2, "Center");

        // pack sizes the window from its children's preferred sizes, so it has to run after every
        // component has been added.
        pack();
    }

    public static void main(String args[]) {
        try {
            // Searches the installed look-and-feels for Nimbus; if none matches, the loop ends and
            // the platform default stays in effect.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ReflectiveOperationException | UnsupportedLookAndFeelException ex) {
            // A failure to load or apply Nimbus is only logged, and the dialog still opens with
            // the current look and feel.
            logger.log(Level.SEVERE, null, ex);
        }

        // Swing components are created and shown on the event dispatch thread, hence invokeLater.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The new JFrame is never shown; it only serves as owner for the modal dialog.
                ChooseCKCDialog dialog = new ChooseCKCDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        // Ends the whole process as soon as the user closes the window.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

    /**
     * Private containers and the header icon label, used only inside initComponents.
     */
    private JLabel jLabel1;

    private JPanel jPanel1;

    private JPanel jPanel2;

    private JPanel jPanel3;

    private JPanel jPanel4;

    private JPanel jPanel5;

    private JScrollPane jScrollPane1;

    private JPanel jpCKCType2;

    private JPanel jpCenter2;

    private JPanel jpTop2;
}
