package uz.yt.eimzo.websocket.server.gui;

/**
 * Small utility window that shows the application icon with a "Menu" label.
 */
public class ToolFrame extends javax.swing.JFrame {

    /**
     * Creates new form ToolFrame
     */
    public ToolFrame() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        lbIcon = new javax.swing.JLabel();

        // Closing this window exits the whole JVM, not just this frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("E-IMZO");
        setLocationByPlatform(true);
        // Minimum, maximum and preferred sizes are all 160x84 and resizing is off, so pack() keeps
        // the frame at exactly 160x84.
        setMaximumSize(new java.awt.Dimension(160, 84));
        setMinimumSize(new java.awt.Dimension(160, 84));
        setPreferredSize(new java.awt.Dimension(160, 84));
        setResizable(false);
        // UTILITY makes this a utility window; how it is decorated depends on the platform.
        setType(java.awt.Window.Type.UTILITY);

        lbIcon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // The icon must be on the classpath. A missing resource gives a null URL, and the
        // ImageIcon constructor then throws.
        lbIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/uz/yt/eimzo/websocket/server/gui/icon.png"))); // NOI18N
        lbIcon.setLabelFor(this);
        lbIcon.setText("Menu");
        getContentPane().add(lbIcon, java.awt.BorderLayout.CENTER);

        pack();
    }

    public javax.swing.JLabel lbIcon;

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // If no installed look and feel is named "Nimbus", the loop ends and the default
            // stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Failures are only logged, and startup goes on with the default look and feel.
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Swing components are created on the event dispatch thread, hence invokeLater.
            public void run() {
                new ToolFrame().setVisible(true);
            }
        });
    }
}
