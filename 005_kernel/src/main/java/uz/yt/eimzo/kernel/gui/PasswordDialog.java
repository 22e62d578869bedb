/*
 * Builds a Swing password prompt of fixed size: a white header with an icon, a title and a
 * subtitle, and below it a password field, a checkbox and OK/Cancel buttons. The constructor only
 * creates and lays out components and attaches no listeners, so the public fields are how other
 * code sets the texts, reads the password and reacts to the buttons. main shows the dialog on its
 * own and ends the JVM when it is closed.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class PasswordDialog extends JDialog
{
    /**
     * Public so callers can register action listeners; this class adds none, so clicking either
     * button does nothing until one is attached.
     */
    public JButton btnCancel;
    public JButton btnOk;
    public JCheckBox cbRemember;
    public JPasswordField fPassword;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    public JLabel lText;
    public JLabel lTitle;

    /**
     * With modal true, setVisible(true) blocks the calling thread until the dialog is hidden or
     * disposed.
     */
    public PasswordDialog(final Frame parent, final boolean modal)
    {
        super(parent, modal);
        initComponents();
    }

    /**
     * Every component is created first, before any is configured or added, so the later add calls
     * never see a null field.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        this.jPanel1 = new JPanel();
        this.jLabel3 = new JLabel();
        this.jPanel2 = new JPanel();
        this.jPanel6 = new JPanel();
        this.lTitle = new JLabel();
        this.lText = new JLabel();
        this.jPanel7 = new JPanel();
        this.jPanel3 = new JPanel();
        this.jPanel5 = new JPanel();
        this.fPassword = new JPasswordField();
        this.cbRemember = new JCheckBox();
        this.jPanel4 = new JPanel();
        this.btnOk = new JButton();
        this.btnCancel = new JButton();
        this.jPanel8 = new JPanel();

        // A title-bar close disposes the dialog; no result is kept, so a close differs from Cancel
        // only through the caller's own listeners.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Внимание");
        setAlwaysOnTop(true);
        // Max, min and preferred are all 432x236, and pack() sizes a window to its preferred size,
        // so the dialog opens at 432x236 whatever its content would need.
        setMaximumSize(new Dimension(432, 236));
        setMinimumSize(new Dimension(432, 236));
        setPreferredSize(new Dimension(432, 236));

        this.jPanel1.setBackground(new Color(255, 255, 255));
        // Width may grow up to Integer.MAX_VALUE and height is bounded at 94, but BorderLayout
        // gives the PAGE_START slot its preferred height, so the header is 74 pixels tall.
        this.jPanel1.setMaximumSize(new Dimension(2147483647, 94));
        this.jPanel1.setMinimumSize(new Dimension(72, 94));
        this.jPanel1.setPreferredSize(new Dimension(400, 74));
        this.jPanel1.setLayout(new BorderLayout());

        // Font style 0 is Font.PLAIN.
        this.jLabel3.setFont(new Font("Dialog", 0, 12));
        // 11 and 2 are SwingConstants.TRAILING and LEFT: the label sits at the trailing edge of
        // its slot, and any text would go left of the icon.
        this.jLabel3.setHorizontalAlignment(11);
        // The image must be on the classpath at this path; if getResource returns null, the
        // ImageIcon constructor throws and the dialog cannot be built.
        this.jLabel3.setIcon(
                new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/password.png")));
        this.jLabel3.setHorizontalTextPosition(2);
        // "Before" is BorderLayout.LINE_START, so the icon sits beside the text column.
        this.jPanel1.add(this.jLabel3, "Before");

        this.jPanel2.setBackground(new Color(255, 255, 255));

        // Axis 3 is BoxLayout.PAGE_AXIS: spacer, title, subtitle and spacer stacked top to bottom.
        this.jPanel2.setLayout(new BoxLayout(this.jPanel2, 3));

        this.jPanel6.setBackground(new Color(255, 255, 255));

        // Empty panel used as a spacer: a gap of preferred 371x11 that may stretch to
        // Short.MAX_VALUE (32767), so it can take spare height in the column.
        GroupLayout jPanel6Layout = new GroupLayout(this.jPanel6);
        this.jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout
                .setHorizontalGroup(
                        jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 371, 32767));
        jPanel6Layout
                .setVerticalGroup(
                        jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 11, 32767));

        this.jPanel2.add(this.jPanel6);

        this.lTitle.setText("Введите пароль");
        this.lTitle.setName("jlTitle");

        this.jPanel2.add(this.lTitle);

        this.lText.setFont(new Font("Dialog", 0, 11));
        this.lText.setText("хранилище доверенных сертификатов");
        this.lText.setName("jlText");

        this.jPanel2.add(this.lText);

        this.jPanel7.setBackground(new Color(255, 255, 255));

        GroupLayout jPanel7Layout = new GroupLayout(this.jPanel7);
        this.jPanel7.setLayout(jPanel7Layout);
        jPanel7Layout
                .setHorizontalGroup(
                        jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 371, 32767));
        jPanel7Layout
                .setVerticalGroup(
                        jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 28, 32767));

        this.jPanel2.add(this.jPanel7);

        this.jPanel1.add(this.jPanel2, "Center");

        // "First" is BorderLayout.PAGE_START; the input area added later to "Center" takes the
        // remaining height.
        getContentPane().add(this.jPanel1, "First");

        // Every child of this vertical box has a capped height (20 + 24 + 50 + 30 + 20 = 144), so
        // spare height is left empty rather than stretching any of them.
        this.jPanel3.setLayout(new BoxLayout(this.jPanel3, 3));

        this.jPanel5.setMaximumSize(new Dimension(32767, 20));

        GroupLayout jPanel5Layout = new GroupLayout(this.jPanel5);
        this.jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout
                .setHorizontalGroup(
                        jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 441, 32767));
        jPanel5Layout
                .setVerticalGroup(
                        jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 20, 32767));

        this.jPanel3.add(this.jPanel5);

        // Equal min and max of 200x24 keep the field at one size inside the box.
        this.fPassword.setMaximumSize(new Dimension(200, 24));
        this.fPassword.setMinimumSize(new Dimension(200, 24));
        this.fPassword.setName("pfPassword");
        this.jPanel3.add(this.fPassword);

        this.cbRemember.setFont(new Font("Dialog", 0, 12));
        // Only the label is set here; nothing in this class reads isSelected().
        this.cbRemember.setText("Запомнить на 6 час.");
        // 0.5 centres the checkbox horizontally within the vertical box.
        this.cbRemember.setAlignmentX(0.5F);
        this.cbRemember.setMaximumSize(new Dimension(200, 50));
        this.cbRemember.setMinimumSize(new Dimension(200, 50));
        this.cbRemember.setName("cbRemember");
        this.jPanel3.add(this.cbRemember);

        // A row capped at 200x30 using axis 2 (LINE_AXIS); each button is capped at 100 wide, so
        // 100 + 100 fills the 200 exactly.
        this.jPanel4.setMaximumSize(new Dimension(200, 30));
        this.jPanel4.setMinimumSize(new Dimension(200, 30));
        this.jPanel4.setLayout(new BoxLayout(this.jPanel4, 2));

        this.btnOk.setFont(new Font("Dialog", 0, 12));
        this.btnOk.setText("OK");
        this.btnOk.setMaximumSize(new Dimension(100, 23));
        this.btnOk.setName("btnOk");
        this.jPanel4.add(this.btnOk);

        this.btnCancel.setFont(new Font("Dialog", 0, 12));
        this.btnCancel.setText("Отмена");
        this.btnCancel.setMaximumSize(new Dimension(100, 23));
        this.btnCancel.setName("btnCancel");
        this.jPanel4.add(this.btnCancel);

        this.jPanel3.add(this.jPanel4);

        this.jPanel8.setMaximumSize(new Dimension(32767, 20));

        GroupLayout jPanel8Layout = new GroupLayout(this.jPanel8);
        this.jPanel8.setLayout(jPanel8Layout);
        jPanel8Layout
                .setHorizontalGroup(
                        jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 441, 32767));
        jPanel8Layout
                .setVerticalGroup(
                        jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 20, 32767));

        this.jPanel3.add(this.jPanel8);

        getContentPane().add(this.jPanel3, "Center");

        // Must follow every add so the layout is computed on the finished tree.
        pack();
    }//</editor-fold>//GEN-END:initComponents

    /**
     * @param args the command line arguments
     */
    public static void main(final String args[])
    {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try
        {
            // The look and feel has to be set before any component is built, which is why this
            // runs ahead of the invokeLater task below.
            for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (final ClassNotFoundException ex)
        {
            // Each failure is only logged at SEVERE; main goes on and shows the dialog with the
            // current look and feel.
            Logger.getLogger(PasswordDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final InstantiationException ex)
        {
            Logger.getLogger(PasswordDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final IllegalAccessException ex)
        {
            Logger.getLogger(PasswordDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(PasswordDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // A new JFrame that is never shown serves as owner; modal true makes setVisible
                // below block inside this event-queue task until the dialog closes.
                final PasswordDialog dialog = new PasswordDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(final WindowEvent e)
                    {
                        // The owner frame is never disposed, so without this exit the AWT threads
                        // would keep the process running after the dialog closes.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

}
