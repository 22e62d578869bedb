/*
 * Shows a warning before a key password is changed. The content pane stacks a top spacer, an HTML
 * warning label, a row with an agree button and a cancel button, and a bottom spacer. The
 * constructor builds the layout once through initComponents and packs it, and the window can never
 * shrink below 600x360. bOk and bCancel are public, and no listener is attached to them here. main
 * opens the dialog on its own.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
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
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class PasswordChangeWarningDialog extends JDialog {

	public JButton bCancel;
	public JButton bOk;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	public JLabel lWarning;

	/**
	 * parent and modal go straight to JDialog; with modal true, setVisible(true) blocks the caller
	 * until the dialog closes.
	 */
	public PasswordChangeWarningDialog(final Frame parent, final boolean modal) {
		super(parent, modal);
		this.initComponents();
	}

	private void initComponents() {

		this.jPanel2 = new JPanel();
		this.lWarning = new JLabel();
		this.jPanel1 = new JPanel();
		this.bOk = new JButton();
		this.bCancel = new JButton();
		this.jPanel3 = new JPanel();

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// pack() and the user can never make the window smaller than 600x360, even if the children
		// would fit in less.
		this.setMinimumSize(new Dimension(600, 360));
		// BoxLayout needs the same container it lays out, so the content pane is passed both as
		// target and as owner.
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.PAGE_AXIS));

		// Top spacer: preferred 807x30, with a maximum height of 30 so it does not take extra
		// vertical space.
		this.jPanel2.setMaximumSize(new Dimension(32767, 30));

		final GroupLayout jPanel2Layout = new GroupLayout(this.jPanel2);
		this.jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 807, Short.MAX_VALUE));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 30, Short.MAX_VALUE));

		this.getContentPane().add(this.jPanel2);

		this.lWarning.setFont(new Font("Ubuntu", 0, 18)); // NOI18N
		// The HTML text wraps inside the fixed width. It warns that the new password is neither
		// sent nor stored by the system, and that if it is forgotten the key cannot be recovered
		// and a new key is needed.
		this.lWarning.setText(
				"<html><b>ВНИМАНИЕ !</b><br />При смене пароля ключа ЭЦП, Ваш новый пароль не передается "
						+ "и не хранится в информационной системе E-IMZO, во исполнения требований Закона об ЭЦП. "
						+ "В случае, <b>если вы забудете Ваш новый пароль</b> ключа ЭЦП, то восстановить доступ к вашему "
						+ "ключу ЭЦП будет невозможным и в этом случае <b>вам нужно будет получить новый ключ ЭЦП."
						+ "</b></html>\n");
		this.lWarning.setAlignmentX(0.5F);
		// Minimum and maximum widths of 600 fix the label width; the height may be up to 200.
		this.lWarning.setMaximumSize(new Dimension(600, 200));
		this.lWarning.setMinimumSize(new Dimension(600, 200));
		this.lWarning.setPreferredSize(new Dimension(600, 42));
		this.getContentPane().add(this.lWarning);

		this.jPanel1.setPreferredSize(new Dimension(400, 88));
		// Places the two buttons side by side; each is fixed at 200x66 by its minimum and maximum
		// sizes.
		this.jPanel1.setLayout(new BoxLayout(this.jPanel1, BoxLayout.LINE_AXIS));

		// If ok.png is missing from the classpath, getResource returns null and ImageIcon throws,
		// so the dialog cannot be built.
		this.bOk.setIcon(new ImageIcon(
				getClass().getResource("/uz/yt/eimzo/kernel/gui/ok.png"))); // NOI18N
		this.bOk.setText("Я Согласен");
		this.bOk.setActionCommand("");
		this.bOk.setMaximumSize(new Dimension(200, 66));
		this.bOk.setMinimumSize(new Dimension(200, 66));
		this.jPanel1.add(this.bOk);

		this.bCancel.setIcon(new ImageIcon(
				getClass().getResource("/uz/yt/eimzo/kernel/gui/cancel.png"))); // NOI18N
		this.bCancel.setText("Отмена");
		this.bCancel.setActionCommand("");
		this.bCancel.setAutoscrolls(true);
		this.bCancel.setMaximumSize(new Dimension(200, 66));
		this.bCancel.setMinimumSize(new Dimension(200, 66));
		this.jPanel1.add(this.bCancel);

		this.getContentPane().add(this.jPanel1);

		// Bottom spacer, same size as the top one.
		this.jPanel3.setMaximumSize(new Dimension(32767, 30));

		final GroupLayout jPanel3Layout = new GroupLayout(this.jPanel3);
		this.jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout
				.setHorizontalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 807, Short.MAX_VALUE));
		jPanel3Layout
				.setVerticalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGap(0, 30, Short.MAX_VALUE));

		this.getContentPane().add(this.jPanel3);

		// Must come after all the adds; the 600x360 minimum then enlarges the window if the packed
		// size is smaller.
		this.pack();
	}

	public static void main(final String args[]) {

		try {
			// Picks Nimbus if it is installed; if not, the default look and feel stays, and every
			// failure below is only logged.
			for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (final ClassNotFoundException ex) {
			Logger.getLogger(PasswordChangeWarningDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final InstantiationException ex) {
			Logger.getLogger(PasswordChangeWarningDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final IllegalAccessException ex) {
			Logger.getLogger(PasswordChangeWarningDialog.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final UnsupportedLookAndFeelException ex) {
			Logger.getLogger(PasswordChangeWarningDialog.class.getName()).log(Level.SEVERE, null, ex);
		}

		// Creates and shows the dialog on the event dispatch thread; closing it ends the JVM
		// instead of only disposing the dialog.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				final PasswordChangeWarningDialog dialog = new PasswordChangeWarningDialog(new JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(final WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}
}
