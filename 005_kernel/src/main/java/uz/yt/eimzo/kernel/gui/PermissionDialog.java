/*
 * Builds a Swing dialog that shows a domain and offers Allow and Deny buttons: a white header with
 * a warning icon, a title, the domain label and value, and a sentence saying the domain requests
 * permission to call E-IMZO functions, then a button row between two spacers. Only components and
 * layout are set up here and no listeners are attached, so the public labels and buttons are how
 * other code shows the domain and learns the choice. main shows the dialog alone and ends the JVM
 * when it closes.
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class PermissionDialog extends JDialog
{
    /**
     * Public so the caller can register listeners; this class adds none, so a click has no effect
     * until one is attached.
     */
    public JButton btnAllow;
    public JButton btnDeny;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    public JLabel lAsksPermission;
    /**
     * Its default text is set in initComponents; callers replace it with setText to show the
     * domain in question.
     */
    public JLabel lDomain;
    public JLabel lDomainLabel;
    public JLabel lTitle;

    /**
     * With modal true, setVisible(true) blocks the caller until the dialog is hidden or disposed,
     * so the caller can inspect the outcome right after it returns.
     */
    public PermissionDialog(final Frame parent, final boolean modal)
    {
        super(parent, modal);
        initComponents();
    }

    /**
     * Creates every component before configuring any, so the GroupLayout groups below never
     * reference a null field.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        this.jPanel1 = new JPanel();
        this.jLabel3 = new JLabel();
        this.jPanel2 = new JPanel();
        this.lTitle = new JLabel();
        this.lDomainLabel = new JLabel();
        this.lDomain = new JLabel();
        this.lAsksPermission = new JLabel();
        this.jPanel3 = new JPanel();
        this.jPanel5 = new JPanel();
        this.jPanel4 = new JPanel();
        this.btnAllow = new JButton();
        this.btnDeny = new JButton();
        this.jPanel6 = new JPanel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Внимание");
        setAlwaysOnTop(true);
        // Only a minimum is set: pack() takes the size from the layout, and the window is not made
        // smaller than 463x169.
        setMinimumSize(new Dimension(463, 169));

        this.jPanel1.setBackground(new Color(255, 255, 255));
        this.jPanel1.setMaximumSize(new Dimension(2147483647, 94));
        this.jPanel1.setMinimumSize(new Dimension(72, 94));
        // BorderLayout gives the PAGE_START slot this preferred height of 74, even though the
        // minimum height is 94.
        this.jPanel1.setPreferredSize(new Dimension(400, 74));
        this.jPanel1.setLayout(new BorderLayout());

        this.jLabel3.setFont(new Font("Dialog", 0, 12));
        this.jLabel3.setHorizontalAlignment(11);
        this.jLabel3.setIcon(
                new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/warning.png")));
        this.jLabel3.setHorizontalTextPosition(2);
        this.jPanel1.add(this.jLabel3, "Before");

        this.jPanel2.setBackground(new Color(255, 255, 255));

        this.lTitle.setText("E-IMZO");
        this.lTitle.setName("jlTitle");

        this.lDomainLabel.setFont(new Font("Dialog", 0, 12));
        this.lDomainLabel.setText("Домен");
        this.lDomainLabel.setName("jlText");

        this.lDomain.setFont(new Font("Dialog", 0, 12));
        // RGB 51,102,255 draws the domain in blue, unlike the other labels.
        this.lDomain.setForeground(new Color(51, 102, 255));
        this.lDomain.setText("localhost");
        // lDomainLabel, lDomain and lAsksPermission all share the component name jlText, so a
        // lookup by that name matches three labels.
        this.lDomain.setName("jlText");

        this.lAsksPermission.setFont(new Font("Dialog", 0, 12));
        this.lAsksPermission.setText("запрашивает разрешение для вызова функций E-IMZO.");
        this.lAsksPermission.setName("jlText");

        GroupLayout jPanel2Layout = new GroupLayout(this.jPanel2);
        this.jPanel2.setLayout(jPanel2Layout);
        // Horizontally, lAsksPermission spans the full width (preferred 445, growable). The second
        // row puts lDomainLabel and lTitle in a non-resizable trailing group, so both take the
        // wider one's width and align right, followed by lDomain. Here -1 is
        // GroupLayout.DEFAULT_SIZE.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                jPanel2Layout.createSequentialGroup().addContainerGap().addGroup(
                                        jPanel2Layout.createParallelGroup(
                                                GroupLayout.Alignment.LEADING)
                                                .addComponent(this.lAsksPermission, -1, 445,
                                                        32767).addGroup(
                                                jPanel2Layout.createSequentialGroup().addGroup(
                                                        jPanel2Layout.createParallelGroup(
                                                                GroupLayout.Alignment.TRAILING,
                                                                false).addComponent(
                                                                this.lDomainLabel, -1, -1,
                                                                32767).addComponent(this.lTitle, -1,
                                                                -1, 32767))
                                                        .addPreferredGap(
                                                                LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(this.lDomain, -1, -1, 32767)))
                                        .addContainerGap()));
        // Vertically: title, then the domain label and domain sharing a baseline, then the
        // sentence; the final container gap may grow to 32767, so extra height collects at the
        // bottom instead of spreading the labels apart.
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap().addComponent(this.lTitle)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
                                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(this.lDomain).addComponent(
                                        this.lDomainLabel))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.lAsksPermission).addContainerGap(-1, 32767)));

        this.jPanel1.add(this.jPanel2, "Center");

        // "First" is BorderLayout.PAGE_START; the button area goes into "Center" below it.
        getContentPane().add(this.jPanel1, "First");

        // Axis 3 is PAGE_AXIS: spacer, button row and spacer from top to bottom.
        this.jPanel3.setLayout(new BoxLayout(this.jPanel3, 3));

        // Spacer of preferred 521x30. Its width sets the packed width, since the content pane
        // needs max(400 header, 521 center) = 521 plus insets.
        GroupLayout jPanel5Layout = new GroupLayout(this.jPanel5);
        this.jPanel5.setLayout(jPanel5Layout);
        jPanel5Layout
                .setHorizontalGroup(
                        jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 521, 32767));
        jPanel5Layout
                .setVerticalGroup(
                        jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 30, 32767));

        this.jPanel3.add(this.jPanel5);

        // Axis 2 is LINE_AXIS: Allow and Deny sit side by side in that order.
        this.jPanel4.setLayout(new BoxLayout(this.jPanel4, 2));

        this.btnAllow.setFont(new Font("Dialog", 0, 12));
        this.btnAllow.setText("Разрешить");
        this.btnAllow.setName("btnAllow");
        this.jPanel4.add(this.btnAllow);

        this.btnDeny.setFont(new Font("Dialog", 0, 12));
        this.btnDeny.setText("Запретить");
        this.btnDeny.setName("btnDeny");
        this.jPanel4.add(this.btnDeny);

        this.jPanel3.add(this.jPanel4);

        GroupLayout jPanel6Layout = new GroupLayout(this.jPanel6);
        this.jPanel6.setLayout(jPanel6Layout);
        jPanel6Layout
                .setHorizontalGroup(
                        jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 521, 32767));
        // At preferred size the button row has 30 pixels above and 41 below; both spacers may grow
        // to 32767 when the window is taller.
        jPanel6Layout
                .setVerticalGroup(
                        jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGap(0, 41, 32767));

        this.jPanel3.add(this.jPanel6);

        getContentPane().add(this.jPanel3, "Center");

        // Sizes the window to the layout's preferred size, which the 463x169 minimum can only
        // enlarge.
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
            // The look and feel has to be installed before any component exists, so this runs
            // ahead of the invokeLater task.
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
            // Failures are only logged at SEVERE; the dialog is still shown with the current look
            // and feel.
            Logger.getLogger(PermissionDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final InstantiationException ex)
        {
            Logger.getLogger(PermissionDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final IllegalAccessException ex)
        {
            Logger.getLogger(PermissionDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (final UnsupportedLookAndFeelException ex)
        {
            Logger.getLogger(PermissionDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The owner is a fresh JFrame that is never made visible; modal true makes
                // setVisible below block in this event-queue task until the dialog closes.
                final PermissionDialog dialog = new PermissionDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter()
                {
                    @Override
                    public void windowClosing(final WindowEvent e)
                    {
                        // The hidden owner frame is never disposed, so this exit is what ends the
                        // process once the dialog is closed.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

}
