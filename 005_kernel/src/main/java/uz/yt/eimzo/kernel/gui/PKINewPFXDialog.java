/*
 * Builds a dialog for creating a PFX key file. A white header band with an icon and two title
 * lines sits at the top of the content pane. Below it, a vertical stack holds an editable path
 * combo box, a password-rules note, two password fields side by side, a show-password check box
 * and OK/Cancel buttons. The constructor builds everything once through initComponents, and pack()
 * then sizes the window from the sizes set there. The controls are public fields, and within this
 * class only OK gets a listener. main opens the dialog on its own under Nimbus when that look and
 * feel is installed.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class PKINewPFXDialog extends JDialog {

	public JButton btnCancel;
	public JButton btnOk;
	/**
	 * Editable, so the user can type a path as well as pick one from the list.
	 */
	public JComboBox<String> cbSelectPath;
	public JCheckBox cbShowPassword;
	/**
	 * First password entry; fPassword1 holds the repeat shown under the "again" label.
	 */
	public JPasswordField fPassword;
	public JPasswordField fPassword1;
	private JLabel jLabel3;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel11;
	private JPanel jPanel12;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	public JLabel lPassword1;
	public JLabel lPassword2;
	public JLabel lPasswordRules;
	public JLabel lPfxPath;
	public JLabel lText;
	public JLabel lTitle;
	public JLabel lbPath;

	/**
	 * parent and modal go straight to JDialog; with modal true, setVisible(true) blocks the caller
	 * until the dialog closes.
	 */
	public PKINewPFXDialog(final Frame parent, final boolean modal) {
		super(parent, modal);
		this.initComponents();
	}

	/**
	 * Creates every component first, then configures them and nests them in add order, which is
	 * also their on-screen order inside each BoxLayout; pack() has to stay last because it
	 * measures the finished tree.
	 */
	private void initComponents() {

		this.jPanel1 = new JPanel();
		this.jLabel3 = new JLabel();
		this.jPanel2 = new JPanel();
		this.jPanel4 = new JPanel();
		this.lTitle = new JLabel();
		this.lText = new JLabel();
		this.jPanel5 = new JPanel();
		this.jPanel3 = new JPanel();
		this.jPanel11 = new JPanel();
		this.jPanel10 = new JPanel();
		this.lPfxPath = new JLabel();
		this.cbSelectPath = new JComboBox<>();
		this.lbPath = new JLabel();
		this.lPasswordRules = new JLabel();
		this.jPanel9 = new JPanel();
		this.jPanel7 = new JPanel();
		this.lPassword1 = new JLabel();
		this.fPassword = new JPasswordField();
		this.jPanel8 = new JPanel();
		this.lPassword2 = new JLabel();
		this.fPassword1 = new JPasswordField();
		this.cbShowPassword = new JCheckBox();
		this.jPanel6 = new JPanel();
		this.btnOk = new JButton();
		this.btnCancel = new JButton();
		this.jPanel12 = new JPanel();

		// Closing the window disposes the dialog instead of only hiding it.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setTitle("Создать PFX-ключ");

		this.jPanel1.setBackground(new Color(255, 255, 255));
		// Header band: it may grow to any width, but its height is capped at 94.
		this.jPanel1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 94));
		this.jPanel1.setMinimumSize(new Dimension(72, 94));
		this.jPanel1.setPreferredSize(new Dimension(400, 74));
		this.jPanel1.setLayout(new BorderLayout());

		this.jLabel3.setFont(new Font("Dialog", 0, 12)); // NOI18N
		this.jLabel3.setHorizontalAlignment(SwingConstants.TRAILING);
		// getResource returns null if the image is not on the classpath, and ImageIcon then
		// throws, so the dialog cannot be built without it.
		this.jLabel3.setIcon(
				new ImageIcon(getClass().getResource("/uz/yt/eimzo/kernel/gui/newpfx.png"))); // NOI18N
		this.jLabel3.setHorizontalTextPosition(SwingConstants.LEADING);
		this.jPanel1.add(this.jLabel3, BorderLayout.LINE_START);

		this.jPanel2.setBackground(new Color(255, 255, 255));
		this.jPanel2.setName(""); // NOI18N
		// Stacks a spacer, the title, the subtitle and a second spacer vertically beside the icon.
		this.jPanel2.setLayout(new BoxLayout(this.jPanel2, BoxLayout.PAGE_AXIS));

		this.jPanel4.setBackground(new Color(255, 255, 255));

		// jPanel4 is an empty spacer: one gap with minimum 0, preferred 602 and maximum
		// Short.MAX_VALUE gives a preferred size of 602x11 that can stretch.
		final GroupLayout jPanel4Layout = new GroupLayout(this.jPanel4);
		this.jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout
				.setHorizontalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 602, Short.MAX_VALUE));
		jPanel4Layout
				.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 11, Short.MAX_VALUE));

		this.jPanel2.add(this.jPanel4);

		this.lTitle.setText("Выберите путь и введите пароль");
		this.lTitle.setToolTipText("");
		this.lTitle.setName("jlTitle"); // NOI18N
		this.jPanel2.add(this.lTitle);

		this.lText.setFont(new Font("Dialog", 0, 11)); // NOI18N
		this.lText.setText("для создания нового PFX-файла");
		this.lText.setToolTipText("");
		this.lText.setName("jlText"); // NOI18N
		this.jPanel2.add(this.lText);

		this.jPanel5.setBackground(new Color(255, 255, 255));

		// Same spacer pattern, 28 px tall, under the subtitle.
		final GroupLayout jPanel5Layout = new GroupLayout(this.jPanel5);
		this.jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout
				.setHorizontalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 602, Short.MAX_VALUE));
		jPanel5Layout
				.setVerticalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 28, Short.MAX_VALUE));

		this.jPanel2.add(this.jPanel5);

		this.jPanel1.add(this.jPanel2, BorderLayout.CENTER);

		// The content pane uses BorderLayout, so the header takes only its preferred height at the
		// top, and jPanel3, added to CENTER later, gets all the remaining space when the dialog is
		// resized.
		this.getContentPane().add(this.jPanel1, BorderLayout.PAGE_START);

		// Form column: children are laid out top to bottom in the order they are added below.
		this.jPanel3.setLayout(new BoxLayout(this.jPanel3, BoxLayout.PAGE_AXIS));

		// Top spacer; the maximum height of 30 stops BoxLayout from stretching it further when the
		// dialog grows taller (32767 is Short.MAX_VALUE).
		this.jPanel11.setMaximumSize(new Dimension(32767, 30));

		final GroupLayout jPanel11Layout = new GroupLayout(this.jPanel11);
		this.jPanel11.setLayout(jPanel11Layout);
		jPanel11Layout
				.setHorizontalGroup(jPanel11Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 672, Short.MAX_VALUE));
		jPanel11Layout
				.setVerticalGroup(jPanel11Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 14, Short.MAX_VALUE));

		this.jPanel3.add(this.jPanel11);

		this.jPanel10.setLayout(new BoxLayout(this.jPanel10, BoxLayout.PAGE_AXIS));

		this.lPfxPath.setText("Путь к файлу");
		// An X alignment of 0.5 centres the child in the vertical box, so the 500-wide rows share
		// one centre line.
		this.lPfxPath.setAlignmentX(0.5F);
		// Minimum and maximum widths of 500 pin the label to the width of the combo box beneath
		// it.
		this.lPfxPath.setMaximumSize(new Dimension(500, 18));
		this.lPfxPath.setMinimumSize(new Dimension(500, 18));
		this.lPfxPath.setPreferredSize(new Dimension(500, 14));
		this.jPanel10.add(this.lPfxPath);

		this.cbSelectPath.setEditable(true);
		this.cbSelectPath.setModel(new DefaultComboBoxModel<>(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
		// Equal minimum, maximum and preferred sizes fix the combo box at 500x24, so BoxLayout
		// never stretches or shrinks it.
		this.cbSelectPath.setMaximumSize(new Dimension(500, 24));
		this.cbSelectPath.setMinimumSize(new Dimension(500, 24));
		this.cbSelectPath.setPreferredSize(new Dimension(500, 24));
		this.jPanel10.add(this.cbSelectPath);

		this.lbPath.setFont(new Font("Liberation Sans", 0, 12)); // NOI18N
		this.lbPath.setText("c:/DSKEYS/AAA.pfx");
		this.lbPath.setAlignmentX(0.5F);
		this.lbPath.setMaximumSize(new Dimension(500, 20));
		this.lbPath.setMinimumSize(new Dimension(500, 14));
		this.lbPath.setPreferredSize(new Dimension(500, 20));
		this.jPanel10.add(this.lbPath);

		this.jPanel3.add(this.jPanel10);

		this.lPasswordRules.setFont(new Font("Liberation Sans", 0, 12));// NOI18N
		// The HTML text makes the label break at the br tags. It lists the rules: at least 10
		// characters, at least 2 lowercase and 2 uppercase letters, and digits. Nothing in this
		// class checks a password against them.
		this.lPasswordRules.setText(
				"<html>Пароль должен состоять не менее чем из 10 символов.  <br/>В пароле обязательно "
						+ "должно содержаться не менее 2 строчных букв (a–z), <br/>2 прописных букв (A–Z), а так"
						+ "же цифры от 0 до 9.</html>");
		this.lPasswordRules.setToolTipText("");
		this.lPasswordRules.setAlignmentX(0.5F);
		// Height may range from 42 to 60 so that the three lines fit.
		this.lPasswordRules.setMaximumSize(new Dimension(500, 60));
		this.lPasswordRules.setMinimumSize(new Dimension(500, 42));
		this.lPasswordRules.setPreferredSize(new Dimension(500, 42));
		this.jPanel3.add(this.lPasswordRules);

		// Places the two password columns side by side.
		this.jPanel9.setLayout(new BoxLayout(this.jPanel9, BoxLayout.LINE_AXIS));

		// Each column is capped at 200 wide, so the 300 maximum width of the label and field
		// inside it never takes effect.
		this.jPanel7.setMaximumSize(new Dimension(200, 40));
		this.jPanel7.setLayout(new BoxLayout(this.jPanel7, BoxLayout.PAGE_AXIS));

		this.lPassword1.setText("Пароль");
		this.lPassword1.setToolTipText("");
		this.lPassword1.setAlignmentX(0.5F);
		this.lPassword1.setMaximumSize(new Dimension(300, 18));
		this.jPanel7.add(this.lPassword1);

		this.fPassword.setMaximumSize(new Dimension(300, 24));
		this.fPassword.setName("pfPassword"); // NOI18N
		this.jPanel7.add(this.fPassword);
		this.jPanel9.add(this.jPanel7);

		this.jPanel8.setMaximumSize(new Dimension(200, 40));
		this.jPanel8.setLayout(new BoxLayout(this.jPanel8, BoxLayout.PAGE_AXIS));

		this.lPassword2.setText("Пароль (ещё раз)");
		this.lPassword2.setAlignmentX(0.5F);
		this.lPassword2.setMaximumSize(new Dimension(300, 18));
		this.jPanel8.add(this.lPassword2);

		this.fPassword1.setMaximumSize(new Dimension(300, 24));
		this.fPassword1.setName("pfPassword"); // NOI18N
		this.jPanel8.add(this.fPassword1);
		this.jPanel9.add(this.jPanel8);
		this.jPanel3.add(this.jPanel9);

		// No listener is attached to this check box within the class.
		this.cbShowPassword.setFont(new Font("Dialog", 0, 12)); // NOI18N
		this.cbShowPassword.setText("Показать пароль");
		this.cbShowPassword.setAlignmentX(0.5F);
		this.cbShowPassword.setMaximumSize(new Dimension(400, 30));
		this.cbShowPassword.setMinimumSize(new Dimension(400, 21));
		this.cbShowPassword.setName("cbShowPassword"); // NOI18N
		this.cbShowPassword.setPreferredSize(new Dimension(400, 21));
		this.jPanel3.add(this.cbShowPassword);

		// Button row; OK and Cancel each have a preferred and maximum size of 100x23, so neither
		// widens with the dialog.
		this.jPanel6.setLayout(new BoxLayout(this.jPanel6, BoxLayout.LINE_AXIS));

		this.btnOk.setFont(new Font("Dialog", 0, 12)); // NOI18N
		this.btnOk.setText("OK");
		this.btnOk.setMaximumSize(new Dimension(100, 23));
		this.btnOk.setName("btnOk"); // NOI18N
		this.btnOk.setPreferredSize(new Dimension(100, 23));
		// The anonymous listener forwards to the private handler, so the handler runs as a member
		// of this dialog.
		this.btnOk.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PKINewPFXDialog.this.btnOkActionPerformed(evt);
			}
		});
		this.jPanel6.add(this.btnOk);

		this.btnCancel.setFont(new Font("Dialog", 0, 12)); // NOI18N
		this.btnCancel.setText("Отмена");
		this.btnCancel.setMaximumSize(new Dimension(100, 23));
		this.btnCancel.setName("btnCancel"); // NOI18N
		this.btnCancel.setPreferredSize(new Dimension(100, 23));
		// No listener is attached to Cancel within this class.
		this.jPanel6.add(this.btnCancel);

		this.jPanel3.add(this.jPanel6);

		// Bottom spacer, capped at 30 px tall like the top one.
		this.jPanel12.setMaximumSize(new Dimension(32767, 30));

		final GroupLayout jPanel12Layout = new GroupLayout(this.jPanel12);
		this.jPanel12.setLayout(jPanel12Layout);
		jPanel12Layout
				.setHorizontalGroup(jPanel12Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 672, Short.MAX_VALUE));
		jPanel12Layout
				.setVerticalGroup(jPanel12Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 48, Short.MAX_VALUE));

		this.jPanel3.add(this.jPanel12);

		this.getContentPane().add(this.jPanel3, BorderLayout.CENTER);

		// Sizes the window from the preferred sizes of the finished tree; calling it before the
		// adds would size the dialog for missing rows.
		this.pack();
	}

	private void btnOkActionPerformed(final java.awt.event.ActionEvent evt) {
	}

	/**
	 * Opens the dialog on its own, with a fresh JFrame as owner.
	 */
	public static void main(final String args[]) {

		try {
			// Picks Nimbus if it is installed; if not, the loop ends with no change and the
			// default look and feel stays.
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (final ClassNotFoundException ex) {
			// Each of these failures is only logged, and the dialog still opens under the current
			// look and feel.
			Logger.getLogger(PKINewPFXDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final InstantiationException ex) {
			Logger.getLogger(PKINewPFXDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final IllegalAccessException ex) {
			Logger.getLogger(PKINewPFXDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final UnsupportedLookAndFeelException ex) {
			Logger.getLogger(PKINewPFXDialog.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Builds and shows the dialog on the event dispatch thread, which Swing requires for
		// creating components.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				final PKINewPFXDialog dialog = new PKINewPFXDialog(new JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(final WindowEvent e) {
						// Ends the JVM when the user closes the window; DISPOSE_ON_CLOSE alone
						// would only dispose the dialog and leave its owner frame.
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}
}
