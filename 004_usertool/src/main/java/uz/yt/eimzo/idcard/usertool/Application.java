/*
 * A Swing desktop tool that works with a card applet through javax.smartcardio. It lists readers,
 * shows card properties, changes the PIN, and lists, reads, writes and deletes card files; it also
 * hashes text or a file and signs the hash into PKCS#7, and derives a key-exchange value from a
 * certificate. main registers the BouncyCastle provider in the static provider field and picks the
 * PC/SC backend. It then builds one Application whose init makes it the listener for every
 * control. Each card action goes through runCardCommand, which connects to the named reader, reads
 * CPLC, obtains the applet, runs a Callback, then deselects and disconnects. Digests run on a
 * SwingWorker and leave the hash and document fields that createPkcs7 later signs.
 */
package uz.yt.eimzo.idcard.usertool;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

import jnasmartcardio.Smartcardio;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.idcard.usertool.dto.FileInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.eimzo.idcard.usertool.gui.UserToolFrame;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.EImzoAppletFactory;
import uz.baik.token.eimzo.interfaces.AppletStateInfo;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileSystemInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.MemoryInfo;
import uz.baik.token.eimzo.interfaces.SecretKeyType;
import uz.baik.token.eimzo.interfaces.State;
import uz.baik.token.eimzo.interfaces.UserPINInfo;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.Functions;
import uz.yt.idcard.pki.PKI;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.jcajce.provider.YTProvider;
import uz.yt.pkix.jcajce.provider.asymmetric.ozdst.alg2.YTECOzDSTPublicKey;
import uz.yt.pkix.jcajce.provider.asymmetric.ozmst.alg2.YTECOzMSTPublicKey;

/**
 * One instance is the listener for every control that init registers, so actionPerformed,
 * valueChanged and the document callbacks dispatch on the event source. Runnable.run only shows
 * the frame, and main calls it on a new thread after init.
 */
public class Application implements Runnable, ActionListener, ItemListener, DocumentListener, ListSelectionListener {

	private static final Logger LOG = Logger.getLogger(Application.class.getName());

	/**
	 * The frame is built as a field initializer, so it is created when main constructs
	 * Application, after main has chosen the look and feel.
	 */
	private final UserToolFrame frame = new UserToolFrame();
	/**
	 * Holds reader names only. The selected entry is the reader every card action targets, and a
	 * null selection makes those actions do nothing.
	 */
	private final DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
	private final Icon usbDevice = new ImageIcon(UserToolFrame.class.getResource("usb-device.png"));
	private final Image appIcon = new ImageIcon(UserToolFrame.class.getResource("icon.png")).getImage();
	private final Icon fileItem = new ImageIcon(UserToolFrame.class.getResource("file.png"));
	/**
	 * Upper bound that storeFile checks against the chosen file's length before writing. It is
	 * below the short range, so the (short) cast in storeFile keeps the exact value.
	 */
	public static final int MAX_FILE_SIZE = 16256; // bytes
	/**
	 * Free persistent memory that storeFile insists stays available. A file is rejected when its
	 * length plus this exceeds the card's reported free size: 5000 + 12288 = 17288 is above 16000
	 * free, so a 5000-byte file is refused.
	 */
	public static final int RESERVED_SIZE = 12288; // bytes
	/**
	 * Start directory shared by the choosers. It is updated after each approved open or save
	 * dialog, except in the PKCS#7 save loop, which keeps its own local copy.
	 */
	private File currentDirectory = new File(".");
	/**
	 * Assigned once in main to the BouncyCastle provider. It is used for the digest worker,
	 * certificate conversion and the PKI helper, so main must run before any of them.
	 */
	private static Provider provider;
	/**
	 * Right-aligned renderer that fillFilesTable installs on column 1 of the files table.
	 */
	private final DefaultTableCellRenderer rightCellRenderer = new DefaultTableCellRenderer();
	/**
	 * Pattern for the 14 digits of each date that parseValidity extracts from the validity file.
	 */
	public static final String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Draws column 0 of the files table. The cell text is looked up in icons, keyed by FileType
	 * enum names, and falls back to the generic file icon. A single JLabel is reused for every
	 * cell, so each call resets its text, icon and colours.
	 */
	class FileIconRenderer extends DefaultTableCellRenderer {
		Map<String, Icon> icons;

		public FileIconRenderer(Map<String, Icon> icons) {
			this.icons = icons;
		}

		JLabel lbl = new JLabel();

		/**
		 * Copies the table's selection or normal colours onto the label. Opacity is switched on
		 * for a selected cell so its background colour actually paints.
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
			// The cell value is cast to String, so the model's column 0 must hold strings that
			// match the map keys for an icon to be found.
			lbl.setText((String) value);
			Icon icon = icons.get(value);
			if (icon != null) {
				lbl.setIcon(icon);
			} else {
				lbl.setIcon(fileItem);
			}
			fillColor(table, lbl, isSelected);
			return lbl;
		}
	}

	private final FileIconRenderer fileIconRenderer;

	/**
	 * Draws column 0 of the properties table the same way FileIconRenderer does. Here the keys are
	 * the translated labels that getInfo passes to addProperty.
	 */
	class PropertyIconRenderer extends DefaultTableCellRenderer {
		Map<String, Icon> icons;

		public PropertyIconRenderer(Map<String, Icon> icons) {
			this.icons = icons;
		}

		JLabel lbl = new JLabel();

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
			lbl.setText((String) value);
			Icon icon = icons.get(value);
			if (icon != null) {
				lbl.setIcon(icon);
			} else {
				lbl.setIcon(fileItem);
			}
			fillColor(table, lbl, isSelected);
			return lbl;
		}
	}

	private final PropertyIconRenderer propertyIconRenderer;

	/**
	 * Builds both icon maps before init runs. File keys are FileType names. Property keys are the
	 * same I18n lookups and literals that getInfo uses as row names, so if one of those keys
	 * changes in only one place, that row falls back to the file icon.
	 */
	public Application() {
		Map<String, Icon> fileIcons = new HashMap<>();

		fileIcons.put(FileType.USER_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		fileIcons.put(FileType.CA_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		fileIcons.put(FileType.ROOT_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		fileIcons.put(FileType.TRUSTED_CERTIFICATE_1.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
		fileIcons.put(FileType.TRUSTED_CERTIFICATE_2.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
		fileIcons.put(FileType.TRUSTED_CERTIFICATE_3.name(), new ImageIcon(UserToolFrame.class.getResource("trusted_certificate.png")));
		fileIcons.put(FileType.USER_DATA_1.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
		fileIcons.put(FileType.USER_DATA_2.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
		fileIcons.put(FileType.USER_DATA_3.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
		fileIcons.put(FileType.USER_DATA_4.name(), new ImageIcon(UserToolFrame.class.getResource("user_data.png")));
		fileIcons.put(FileType.USER_SECRET_1.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));
		fileIcons.put(FileType.USER_SECRET_2.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));
		fileIcons.put(FileType.USER_SECRET_3.name(), new ImageIcon(UserToolFrame.class.getResource("locked_data.png")));

		fileIconRenderer = new FileIconRenderer(fileIcons);

		Map<String, Icon> propertyIcons = new HashMap<>();
		propertyIcons.put(I18n.t("version"), new ImageIcon(UserToolFrame.class.getResource("version.png")));
		propertyIcons.put(I18n.t("device.serial.number"), new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
		propertyIcons.put("ATR", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
		propertyIcons.put("CPLC", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
		propertyIcons.put(I18n.t("id.card.status"), new ImageIcon(UserToolFrame.class.getResource("uid.png")));
		propertyIcons.put(I18n.t("cerificate.n"), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		propertyIcons.put(I18n.t("expiration"), new ImageIcon(UserToolFrame.class.getResource("expires.png")));
		propertyIcons.put(I18n.t("x.500.name"), new ImageIcon(UserToolFrame.class.getResource("x500.png")));
		propertyIcons.put(I18n.t("space.fio"), new ImageIcon(UserToolFrame.class.getResource("user.png")));
		propertyIcons.put(I18n.t("space.pin.fl"), new ImageIcon(UserToolFrame.class.getResource("passport.png")));
		propertyIcons.put(I18n.t("space.fiz.inn"), new ImageIcon(UserToolFrame.class.getResource("card.png")));
		propertyIcons.put(I18n.t("space.yur.inn"), new ImageIcon(UserToolFrame.class.getResource("card.png")));
		propertyIcons.put(I18n.t("space.organization"), new ImageIcon(UserToolFrame.class.getResource("organization.png")));
		propertyIcons.put(I18n.t("pin.code"), new ImageIcon(UserToolFrame.class.getResource("pin.png")));
		propertyIcons.put(I18n.t("free.nvm.mem"), new ImageIcon(UserToolFrame.class.getResource("flash-disk.png")));
		propertyIcons.put(I18n.t("free.ram.mem"), new ImageIcon(UserToolFrame.class.getResource("ram.png")));

		propertyIconRenderer = new PropertyIconRenderer(propertyIcons);
	}

	/**
	 * Must run once after construction and before the frame is shown. Its clearPropertiesTable
	 * call installs the empty table models with their widths and renderers, and disables the file
	 * buttons until a file row is selected.
	 */
	private void init() {
		frame.setIconImage(appIcon);
		frame.cbReader.setModel(comboBoxModel);
		frame.cbReader.addItemListener(this);

		frame.cbReader.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				if (index == -1) {
					// this is the renderer for the combo box itself
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				} else {
					// this is the rendered for the combo box drop down
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					// The model holds only String reader names. Each dropdown row keeps the
					// default selection colours from super and gets the USB device icon; the
					// closed box itself is left to the default rendering above.
					setText((String) value);
					setIcon(usbDevice);
					return this;
				}
			}
		});

		frame.bUpdate.addActionListener(this);
		frame.bChangePIN.addActionListener(this);
		frame.bChooseFile1.addActionListener(this);
		frame.bCreatePkcs7.addActionListener(this);
		frame.bReadFile.addActionListener(this);
		frame.bWriteFile.addActionListener(this);
		frame.bDeleteFile.addActionListener(this);
		frame.bFilesList.addActionListener(this);
		frame.bChooseCert1.addActionListener(this);

		// The first tab is shown and the pane is disabled. Other tabs stay unreachable until
		// getInfo reads a personalized card and enables the pane.
		frame.tpPanels.setSelectedIndex(0);
		frame.tpPanels.setEnabled(false);

		// Every edit in this text area starts a new digest through showDigest, so the hash field
		// keeps tracking the typed text.
		frame.taText1.getDocument().addDocumentListener(this);

		clearPropertiesTable();

		// Replaces each tab header with a JLabel that carries the same title and icon, with the
		// text placed after the icon.
		for (int i = 0; i < frame.tpPanels.getTabCount(); i++) {
			JLabel label = new JLabel(frame.tpPanels.getTitleAt(i));
			label.setHorizontalTextPosition(SwingConstants.TRAILING);
			label.setIcon(frame.tpPanels.getIconAt(i));
			frame.tpPanels.setTabComponentAt(i, label);
		}

		rightCellRenderer.setHorizontalAlignment(JLabel.RIGHT);
		// Single selection lets valueChanged and the read, write and delete handlers each rely on
		// exactly one selected row.
		frame.tFiles.getSelectionModel().addListSelectionListener(this);
		frame.tFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignoring adjusting events means the button state is computed once per finished selection
		// rather than for every intermediate step of a drag.
		if (e.getValueIsAdjusting()) {
			return; // reduce double events
		}
		if (frame.tFiles.getSelectedRow() != -1) {
			FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
			FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
			// Reading is allowed for a world-readable file or one the user may read and write.
			// Writing, deleting and the file PIN field need user read-write. When no row is
			// selected the previous state is kept.
			frame.bReadFile.setEnabled(fi.isAllCanRead() || fi.isUserCanReadWrite());
			frame.bWriteFile.setEnabled(fi.isUserCanReadWrite());
			frame.bDeleteFile.setEnabled(fi.isUserCanReadWrite());
			frame.pfPINFile.setEnabled(fi.isUserCanReadWrite());

			frame.lFullDesc.setText(fi.getFullDescription());
		}
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		// Insert, remove and attribute changes all rehash the whole text. getBytes encodes it with
		// the platform default charset, so the same text can hash differently under another
		// default charset.
		if (e.getDocument() == frame.taText1.getDocument()) {
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		if (e.getDocument() == frame.taText1.getDocument()) {
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		if (e.getDocument() == frame.taText1.getDocument()) {
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	/**
	 * Set only by the latest digest worker's done(). createPkcs7 signs whatever these hold when it
	 * is clicked.
	 */
	private byte[] hash;
	/**
	 * Every byte of the last digested input, buffered in memory next to hash. createPkcs7 hands it
	 * to the PKCS#7 builder, which embeds it when the attached option is selected.
	 */
	private byte[] document;
	// The latest digest worker. Older ones still running show no progress and set no hash.
	private SwingWorker<byte[][], Integer> digestWorker;

	/**
	 * Disables choosing a file and signing until this worker's done() runs. If the digest fails,
	 * those two buttons stay disabled until a later digest completes successfully.
	 */
	private void showStreamDigest(final InputStream is) {
		frame.bChooseFile1.setEnabled(false);
		frame.bCreatePkcs7.setEnabled(false);

		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		// A space is used as the grouping separator and two decimals are always printed, so 1024
		// formats as "1 024.00".
		symbols.setGroupingSeparator(' ');
		DecimalFormat formatter = new DecimalFormat("###,###.00", symbols);

		SwingWorker<byte[][], Integer> worker = new SwingWorker<byte[][], Integer>() {

			@Override
			protected byte[][] doInBackground() throws Exception {
				try {
					// The algorithm is looked up in the provider that main registered, together
					// with the YT configuration it applies.
					MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);

					@SuppressWarnings("resource")
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					BufferedInputStream bis = new BufferedInputStream(is);

					// Each read of up to 8192 bytes feeds both the digest and the buffer, then
					// publishes the running total for the progress text.
					byte[] buffer = new byte[8192];
					int len = 0, totalLen = 0;
					while ((len = bis.read(buffer)) != -1) {
						digest.update(buffer, 0, len);
						baos.write(buffer, 0, len);
						totalLen += len;
						publish(totalLen);
					}

					// Index 0 holds the digest and index 1 the full input; done() unpacks them in
					// that order.
					byte[][] result = new byte[2][];
					result[0] = digest.digest();
					result[1] = baos.toByteArray();
					return result;
				} finally {
					// The stream is closed here whether hashing succeeds or fails, so callers hand
					// ownership of the stream to the worker.
					is.close();
				}
			}

			@Override
			protected void process(List<Integer> chunks) {
				// Progress from a worker that a newer digest has replaced is dropped, so the field
				// shows only the latest run.
				if (this != digestWorker)
					return;
				for (int processedBytes : chunks) {
					// Units change strictly above 1 MiB and 1 KiB. 1536 shows as "1.50" kilobytes,
					// 3145728 as "3.00" megabytes, and exactly 1024 stays in bytes as "1 024.00".
					if (processedBytes > 1048576) {
						frame.tfHash.setText(String.format(I18n.t("calculated.s.mbyte"), formatter.format(processedBytes / 1048576d)));
					} else if (processedBytes > 1024) {
						frame.tfHash.setText(String.format(I18n.t("calculated.s.kbyte"), formatter.format(processedBytes / 1024d)));
					} else {
						frame.tfHash.setText(String.format(I18n.t("calculated.s.byte"), formatter.format(processedBytes)));
					}
				}
			}

			@Override
			protected void done() {
				if (this != digestWorker)
					return;
				try {
					// get() rethrows a failure from doInBackground wrapped in ExecutionException,
					// so the dialog title and message come from that wrapper.
					byte[][] result = get();
					hash = result[0];
					document = result[1];
					frame.tfHash.setText(Hex.toHexString(hash));
					frame.bChooseFile1.setEnabled(true);
					frame.bCreatePkcs7.setEnabled(true);
				} catch (Throwable t) {
					JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
					LOG.log(Level.WARNING, t.getMessage(), t);
				}
			}

		};
		// The worker is recorded before execute, so its own process and done calls already see it
		// as the latest.
		digestWorker = worker;
		worker.execute();
	}

	private void showDigest(byte[] message) {
		// Text is hashed through the same worker as files, by wrapping the bytes in a stream that
		// the worker closes.
		showStreamDigest(new ByteArrayInputStream(message));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The item listener is detached first, so emptying the model does not trigger getInfo.
		// clearPropertiesTable also blanks every PIN and key field before the readers are listed
		// again.
		if (e.getSource() == frame.bUpdate) {
			frame.cbReader.removeItemListener(this);
			comboBoxModel.removeAllElements();
			clearPropertiesTable();
			try {
				List<String> readers;
				try {
					readers = listCardTerminals();
				} catch (CardException ex) {
					String message = I18n.t("replug.device");
					JOptionPane.showMessageDialog(frame, String.format(I18n.t("failed.to.list.readers.system.error.s.s"), ex.getMessage(), message), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
					LOG.log(Level.WARNING, ex.getMessage(), ex);
					// After a listing failure the method returns with an empty combo, so no reader
					// is selected.
					return;
				}

				frame.cbReader.removeItemListener(this);
				for (String readerName : readers) {
					comboBoxModel.addElement(readerName);
				}
				frame.cbReader.addItemListener(this);

				// DefaultComboBoxModel selects the first element added while nothing is selected,
				// and that happens while the listener is detached. With one reader, deselecting
				// and reselecting index 0 fires DESELECTED and then SELECTED, so getInfo reads the
				// card at once. With several readers the automatic selection is cleared so the
				// user chooses.
				if (comboBoxModel.getSize() == 1) {
					frame.cbReader.setSelectedIndex(-1);
					frame.cbReader.setSelectedIndex(0);
				} else {
					frame.cbReader.setSelectedItem(null);
				}
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}

		if (e.getSource() == frame.bChangePIN) {
			// The checks run in order: old PIN, new PIN, then confirmation, stopping at the first
			// failure. Each PIN must be 1 to 8 digits, and the two new entries must match
			// character for character.
			if (!validPINCode(frame.pfPIN.getPassword(), 8)) {
				JOptionPane.showMessageDialog(frame, I18n.t("pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (!validPINCode(frame.pfNewPIN.getPassword(), 8)) {
				JOptionPane.showMessageDialog(frame, I18n.t("new.pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (!Arrays.equals(frame.pfNewPIN.getPassword(), frame.pfNewPIN2.getPassword())) {
				JOptionPane.showMessageDialog(frame, I18n.t("new.pin.codes.does.not.match"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			changePIN((String) comboBoxModel.getSelectedItem());
		}

		if (e.getSource() == frame.bChooseFile1) {
			// The old hash text is cleared before the chooser opens. The file stream opened below
			// is passed to the digest worker, which closes it.
			frame.tfHash.setText("");

			JFileChooser chooser = new JFileChooser(currentDirectory);
			chooser.setDialogTitle(I18n.t("choose.file.to.sign"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);

			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				frame.tfFilePath1.setText(chooser.getSelectedFile().getAbsolutePath());
				currentDirectory = chooser.getCurrentDirectory();
				try {
					InputStream is = new FileInputStream(chooser.getSelectedFile());
					showStreamDigest(is);
				} catch (Throwable t) {
					JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
					LOG.log(Level.WARNING, t.getMessage(), t);
				}
			}
		}

		if (e.getSource() == frame.bCreatePkcs7) {
			// Signs the hash and document left by the most recent completed digest, whether it
			// came from text or a file.
			if (!validPINCode(frame.pfPINSign.getPassword(), 8)) {
				JOptionPane.showMessageDialog(frame, I18n.t("pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			createPkcs7((String) comboBoxModel.getSelectedItem());
		}

		if (e.getSource() == frame.bFilesList) {
			getFilesList((String) comboBoxModel.getSelectedItem());
		}

		if (e.getSource() == frame.bReadFile) {
			if (frame.tFiles.getSelectedRow() != -1) {
				FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
				FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());

				// A PIN is required only when the file is not world-readable but the user may read
				// and write it. World-readable files are read without any PIN check.
				boolean pinRequired = !fi.isAllCanRead() && fi.isUserCanReadWrite();
				if (pinRequired && !validPINCode(frame.pfPINFile.getPassword(), 8)) {
					JOptionPane.showMessageDialog(frame, I18n.t("pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				saveReadFile((String) comboBoxModel.getSelectedItem(), fi, pinRequired);
			}
		}

		if (e.getSource() == frame.bWriteFile) {
			if (frame.tFiles.getSelectedRow() != -1) {
				FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
				FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
				// Write and delete silently ignore files without user read-write permission, then
				// require a well-formed file PIN before contacting the card.
				if (!fi.isUserCanReadWrite()) {
					return;
				}
				if (!validPINCode(frame.pfPINFile.getPassword(), 8)) {
					JOptionPane.showMessageDialog(frame, I18n.t("pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				storeFile((String) comboBoxModel.getSelectedItem(), fi);
			}
		}

		if (e.getSource() == frame.bDeleteFile) {
			if (frame.tFiles.getSelectedRow() != -1) {
				FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
				FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
				if (!fi.isUserCanReadWrite()) {
					return;
				}
				if (!validPINCode(frame.pfPINFile.getPassword(), 8)) {
					JOptionPane.showMessageDialog(frame, I18n.t("pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
					return;
				}

				deleteFile((String) comboBoxModel.getSelectedItem(), fi);
			}
		}

		if (e.getSource() == frame.bChooseCert1) {
			// The PIN format is checked before the certificate chooser opens, so a malformed PIN
			// never reaches the file dialog.
			if (!validPINCode(frame.pfPINKeyExchange.getPassword(), 8)) {
				JOptionPane.showMessageDialog(frame, I18n.t("user.pin.code.must.be.8.len"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
				return;
			}
			JFileChooser chooser = new JFileChooser(currentDirectory);
			chooser.setDialogTitle(I18n.t("choose.certificate.file"));
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileFilter(new FileNameExtensionFilter(I18n.t("file.type.certificate"), "crt", "cer"));
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				frame.tfFilePath2.setText(chooser.getSelectedFile().getAbsolutePath());
				currentDirectory = chooser.getCurrentDirectory();
				makeECDHKey((String) comboBoxModel.getSelectedItem(), chooser.getSelectedFile());
			}
		}
	}

	/**
	 * Registers the provider under the name JNA2PCSC if that name is not yet present in the JVM.
	 * It then lists PC/SC readers through that provider and appends their names to readers.
	 */
	private static void listCardTerminalsJnaSmartcardio(List<String> readers) throws NoSuchAlgorithmException, NoSuchProviderException, CardException {
		if (Security.getProvider("JNA2PCSC") == null) {
			// register smartcardio provider if not exists
			Security.addProvider(new Smartcardio());
		}
		TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
		CardTerminals cts = tf.terminals();
		List<CardTerminal> ctList = cts.list();
		for (CardTerminal ct : ctList) {
			readers.add(ct.getName());
		}
	}

	/**
	 * Lists readers through the JDK default TerminalFactory and appends their names to readers.
	 */
	private static void listCardTerminalsDefault(List<String> readers) throws CardException {
		TerminalFactory tf = TerminalFactory.getDefault();
		CardTerminals cts = tf.terminals();
		List<CardTerminal> ctList = cts.list();
		for (CardTerminal ct : ctList) {
			readers.add(ct.getName());
		}
	}

	/**
	 * Chooses the backend from fixWin8IssueEnabled. A failure whose message is exactly "list()
	 * failed" is treated as no readers and returns an empty list. Any other failure is rethrown as
	 * CardException, which actionPerformed reports in a dialog.
	 */
	public static List<String> listCardTerminals() throws CardException {
		List<String> readers = new LinkedList<>();

		try {
			if (fixWin8IssueEnabled) {
				readers.clear();
				listCardTerminalsJnaSmartcardio(readers);
			} else {
				readers.clear();
				listCardTerminalsDefault(readers);
			}
		} catch (Throwable t) {
			if (t.getMessage().equals("list() failed")) {
				return readers;
			}
			throw new CardException(t.getMessage(), t);
		}
		return readers;
	}

	/**
	 * Accepts 1 to size characters, all ASCII digits. "1234" passes, "" fails on length, "12a4"
	 * fails at 'a', and nine digits fail when size is 8.
	 */
	private boolean validPINCode(char[] password, int size) {
		for (char c : password) {
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return password.length <= size && password.length > 0;
	}

	/**
	 * One card action, run while the card is connected and the applet has been obtained. Its
	 * return value is passed back through runCardCommand to the caller.
	 */
	public interface Callback {
		public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception;
	}

	/**
	 * Connects with T=1 to the first terminal whose name equals readerName and sets found. It then
	 * reads CPLC, obtains the applet and runs the callback. finally blocks deselect the applet and
	 * disconnect with a reset, so every action opens its own connection. If no name matches, it
	 * returns false and found stays false.
	 */
	private boolean runCardCommandJnaSmartcardio(String readerName, Callback callback, AtomicBoolean found) throws NoSuchAlgorithmException, CardException,
	ISO7816Exception, NoSuchProviderException {
		boolean[] flag = { false };
		if (Security.getProvider("JNA2PCSC") == null) {
			// register smartcardio provider if not exists
			Security.addProvider(new Smartcardio());
		}
		TerminalFactory tf = TerminalFactory.getInstance("PC/SC", null, "JNA2PCSC");
		CardTerminals cts = tf.terminals();
		List<CardTerminal> ctList = cts.list();
		for (CardTerminal ct : ctList) {
			if (ct.getName().equals(readerName)) {
				found.set(true);
				Card card = ct.connect("T=1");
				try {
					LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
					CardChannel channel = card.getBasicChannel();
					// CPLC is read before the applet is obtained, because readCPLC sends its own
					// SELECT on this channel.
					byte[] cplc = readCPLC(channel);

					EImzoAppletFactory eiaf = new EImzoAppletFactory();
					EImzoApplet applet = eiaf.get(channel);

					try {
						flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
					} finally {
						eiaf.deselect(channel);
					}
				} finally {
					card.disconnect(true);
				}
				return flag[0];
			}
		}
		return flag[0];
	}

	/**
	 * Follows the same connect, CPLC, applet, callback, deselect and disconnect sequence as the
	 * JNA variant, but through the JDK default TerminalFactory.
	 */
	private boolean runCardCommandDefault(String readerName, Callback callback, AtomicBoolean found) throws CardException,
	ISO7816Exception {
		boolean[] flag = { false };
		TerminalFactory tf = TerminalFactory.getDefault();
		CardTerminals cts = tf.terminals();
		List<CardTerminal> ctList = cts.list();
		for (CardTerminal ct : ctList) {
			if (ct.getName().equals(readerName)) {
				found.set(true);
				Card card = ct.connect("T=1");
				try {
					LOG.log(Level.FINE, "Card ATR {0}", Hex.encode(card.getATR().getBytes()));
					CardChannel channel = card.getBasicChannel();
					byte[] cplc = readCPLC(channel);

					EImzoAppletFactory eiaf = new EImzoAppletFactory();
					EImzoApplet applet = eiaf.get(channel);

					try {
						flag[0] = callback.run(card.getATR().getBytes(), cplc, applet);
					} finally {
						eiaf.deselect(channel);
					}
				} finally {
					card.disconnect(true);
				}
				return flag[0];
			}
		}
		return flag[0];
	}

	/**
	 * A null reader name shows a warning, resets the UI and returns false. The JNA path wraps any
	 * failure, including exceptions from the callback, in CardException. The default path lets
	 * CardException and ISO7816Exception through unchanged. On both paths, a name not among the
	 * current terminals shows reader-not-found, clears the tables and disables the tabs.
	 */
	public boolean runCardCommand(String readerName, Callback callback) throws CardException, ISO7816Exception {
		boolean[] flag = { false };
		if (readerName == null) {
			JOptionPane.showMessageDialog(frame, I18n.t("reader.is.not.found"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
			clearPropertiesTable();
			frame.tpPanels.setEnabled(false);
			return flag[0];
		}

		AtomicBoolean found = new AtomicBoolean(false);
		if (fixWin8IssueEnabled) {
			try {
				flag[0] = runCardCommandJnaSmartcardio(readerName, callback, found);
				if (!found.get()) {
					JOptionPane.showMessageDialog(frame, I18n.t("reader.is.not.found"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
					clearPropertiesTable();
					frame.tpPanels.setEnabled(false);
				}
			} catch (Throwable t) {
				throw new CardException(t.getMessage(), t);
			}
			return flag[0];
		}

		flag[0] = runCardCommandDefault(readerName, callback, found);
		if (!found.get()) {
			JOptionPane.showMessageDialog(frame, I18n.t("reader.is.not.found"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
			clearPropertiesTable();
			frame.tpPanels.setEnabled(false);
		}
		return flag[0];
	}

	/**
	 * Selects with an empty AID, then sends GET DATA for tag 9F7F with class 80. If the status is
	 * not 9000, it retries with class 00 and no data. If both attempts fail it returns null, which
	 * getInfo then omits from the table.
	 */
	private static byte[] readCPLC(CardChannel channel) throws CardException {
		// select ISD
		CommandAPDU command = new CommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0, new byte[] {});
		ResponseAPDU response = channel.transmit(command);

		command = new CommandAPDU((byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F, new byte[] {});
		response = channel.transmit(command);
		if ((short) response.getSW() != (short) 0x9000) {
			command = new CommandAPDU((byte) 0x00, (byte) 0xCA, (byte) 0x9F, (byte) 0x7F);
			response = channel.transmit(command);
			if ((short) response.getSW() != (short) 0x9000) {
				return null;
			}
		}
		byte[] cplc = response.getData();
		// When the data starts with the 9F 7F tag, the two tag bytes and one length byte are
		// dropped. For example, 9F 7F 2A followed by 42 bytes returns just those 42 bytes.
		if (cplc[0] == (byte) 0x9F && cplc[1] == (byte) 0x7F) {
			cplc = Arrays.copyOfRange(cplc, 3, cplc.length);
		}
		return cplc;
	}

	/**
	 * Each byte becomes two hex digits that are read back as decimal date digits. The first 7
	 * bytes give the start date and the next 7 the end date, both as yyyyMMddHHmmss. Fewer than 14
	 * bytes makes substring throw StringIndexOutOfBoundsException instead of ParseException.
	 */
	public static Date[] parseValidity(byte[] data) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
		String s = Hex.toHexString(data);
		return new Date[] { dateFormat.parse(s.substring(0, 14)), dateFormat.parse(s.substring(14, 28)) };
	}

	/**
	 * Fills the properties table for the reader and enables the tabs only for a personalized card.
	 * Rows for version, serial, ATR and CPLC come first. For a personalized card, the certificate
	 * serial, validity, name fields, PIN tries and free memory follow.
	 */
	private void getInfo(final String readerName) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							List<Property> p = new LinkedList<>();

							AppletStateInfo asi = applet.getAppletStateInfo();
							short version = asi.getVersion();
							// The high byte is the major and the low byte the minor version, so
							// 0x0105 shows as "v1.05".
							short major = (short) (version >> 8);
							short minor = (short) (version & 0xff);
							addProperty(p, I18n.t("version"), String.format("v%d.%02d", major, minor));

							CardIDInfo ci = applet.getCardIDInfo();
							if (ci.getHardwareUID() != null) {
								addProperty(p, I18n.t("device.serial.number"), Hex.toHexString(ci.getHardwareUID()));
							}
							if (atr != null) {
								addProperty(p, "ATR", Hex.toHexString(atr));
							}
							if (cplc != null) {
								addProperty(p, "CPLC", Hex.toHexString(cplc));
							}
							// An unpersonalized card shows only the hardware rows and returns
							// false, leaving the tabs disabled.
							if (asi.getState() != State.PERSONALIZED) {
								addProperty(p, I18n.t("id.card.status"), I18n.t("not.personalized"));
								fillPropertiesTable(p);
								return false;
							}

							// One buffer is reused for the serial, validity and name files;
							// reset() between reads keeps each file's bytes separate.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							applet.readFile(FileType.SERIAL_NUMBER, baos);
							addProperty(p, I18n.t("cerificate.n"), Hex.toHexString(baos.toByteArray()));

							baos.reset();
							applet.readFile(FileType.VALIDITY, baos);
							Date[] dates = parseValidity(baos.toByteArray());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							addProperty(p, I18n.t("expiration"), String.format("%s - %s", sdf.format(dates[0]), sdf.format(dates[1])));

							baos.reset();
							applet.readFile(FileType.X500_NAME, baos);
							addProperty(p, I18n.t("x.500.name"), new String(baos.toByteArray()));
							// The name bytes are decoded with the default charset. The CN row is
							// always added even when the lookup returns null; the other four rows
							// only when their attribute is present.
							String[] splitted = X500NameUtil.split(new String(baos.toByteArray()));
							addProperty(p, I18n.t("space.fio"), X500NameUtil.get(splitted, "CN"));
							if (X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null) {
								addProperty(p, I18n.t("space.pin.fl"), X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
							}
							if (X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null) {
								addProperty(p, I18n.t("space.yur.inn"), X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
							}
							if (X500NameUtil.get(splitted, "UID") != null) {
								addProperty(p, I18n.t("space.fiz.inn"), X500NameUtil.get(splitted, "UID"));
							}
							if (X500NameUtil.get(splitted, "O") != null) {
								addProperty(p, I18n.t("space.organization"), X500NameUtil.get(splitted, "O"));
							}
							baos.reset();

							UserPINInfo upini = applet.getUserPINInfo();
							// Zero remaining tries shows the blocked text; any other count is
							// printed as the number of tries left.
							addProperty(p, I18n.t("pin.code"), upini.getTriesRemaining() == 0 ? I18n.t("blocked") : String.format(I18n.t("has.d.tries"), upini.getTriesRemaining()));

							MemoryInfo mi = applet.getMemoryInfo();
							addProperty(p, I18n.t("free.nvm.mem"), String.format(I18n.t("d.byte"), mi.getPersistentSize()));
							addProperty(p, I18n.t("free.ram.mem"), String.format(I18n.t("d.byte"), mi.getTransientResetSize()));

							fillPropertiesTable(p);
							// The pane is enabled only after a full successful read, so the other
							// tabs require a personalized card.
							frame.tpPanels.setEnabled(true);
							return true;
						} catch (DataParseException | ParseException | IOException t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	private void getFilesList(final String readerName) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						// Thirteen fixed slots in display order: three certificates, three trusted
						// certificates, four open data files and three secret files. LinkedHashMap
						// keeps that order for the table rows.
						LinkedList<FileInfo> list = new LinkedList<>();
						Map<FileType, FileInfo> files = new LinkedHashMap<>();

						files.put(FileType.USER_CERTIFICATE, new FileInfo("USER_CERTIFICATE", I18n.t("user.certificate"), 0, I18n.t("file.type.desc.user.certificate"), true, false));
						files.put(FileType.CA_CERTIFICATE, new FileInfo("CA_CERTIFICATE", I18n.t("ca.certificate"), 0, I18n.t("file.type.desc.ca.certificate"), true, false));
						files.put(FileType.ROOT_CERTIFICATE, new FileInfo("ROOT_CERTIFICATE", I18n.t("root.certificate"), 0, I18n.t("file.type.desc.root.certificate"), true, false));
						files.put(FileType.TRUSTED_CERTIFICATE_1, new FileInfo("TRUSTED_CERTIFICATE_1", I18n.t("file.type.desc.trusted.user.cert.1"), 0, I18n.t("file.type.desc.user.can.store.trusted.certificate"), true, true));
						files.put(FileType.TRUSTED_CERTIFICATE_2, new FileInfo("TRUSTED_CERTIFICATE_2", I18n.t("file.type.desc.trusted.user.cert.2"), 0, I18n.t("file.type.desc.user.can.store.trusted.certificate"), true, true));
						files.put(FileType.TRUSTED_CERTIFICATE_3, new FileInfo("TRUSTED_CERTIFICATE_3", I18n.t("file.type.desc.trusted.user.cert.3"), 0, I18n.t("file.type.desc.user.can.store.trusted.certificate"), true, true));
						files.put(FileType.USER_DATA_1, new FileInfo("USER_DATA_1", I18n.t("file.type.desc.open.user.data.1"), 0, I18n.t("file.type.desc.user.can.store.open.data"), true, true));
						files.put(FileType.USER_DATA_2, new FileInfo("USER_DATA_2", I18n.t("file.type.desc.open.user.data.2"), 0, I18n.t("file.type.desc.user.can.store.open.data"), true, true));
						files.put(FileType.USER_DATA_3, new FileInfo("USER_DATA_3", I18n.t("file.type.desc.open.user.data.3"), 0, I18n.t("file.type.desc.user.can.store.open.data"), true, true));
						files.put(FileType.USER_DATA_4, new FileInfo("USER_DATA_4", I18n.t("file.type.desc.open.user.data.4"), 0, I18n.t("file.type.desc.user.can.store.open.data"), true, true));
						files.put(FileType.USER_SECRET_1, new FileInfo("USER_SECRET_1", I18n.t("file.type.desc.secret.user.data.1"), 0, I18n.t("file.type.desc.user.can.store.secret.data"), false, true));
						files.put(FileType.USER_SECRET_2, new FileInfo("USER_SECRET_2", I18n.t("file.type.desc.secret.user.data.2"), 0, I18n.t("file.type.desc.user.can.store.secret.data"), false, true));
						files.put(FileType.USER_SECRET_3, new FileInfo("USER_SECRET_3", I18n.t("file.type.desc.secret.user.data.3"), 0, I18n.t("file.type.desc.user.can.store.secret.data"), false, true));

						try {
							FileSystemInfo fsi = applet.getFileSystemInfo();
							// Each slot takes its size from the card's file list. Slots the card
							// does not report stay at 0, and if a type appears more than once the
							// last entry wins.
							for (FileType ft : files.keySet()) {
								int size = 0;
								for (uz.baik.token.eimzo.interfaces.FileInfo fi : fsi.getAllFileInfos()) {
									if (fi.getFileType().equals(ft)) {
										size = fi.getSize();
									}
								}
								files.get(ft).setSize(size);
								list.add(files.get(ft));
							}

							// Free persistent memory is shown next to the table and is refreshed
							// again after every write or delete.
							MemoryInfo memoryInfo = applet.getMemoryInfo();
							frame.lFreeSpaceLeft.setText(String.format(I18n.t("d.byte"), memoryInfo.getPersistentSize()));

							fillFilesTable(list);
							return true;
						} catch (DataParseException t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * The file is read fully into memory, and the save dialog then opens while the card is still
	 * connected. Cancelling returns true without writing anything. The default name is the slot
	 * name plus .crt when it contains CERTIFICATE, otherwise .txt.
	 */
	private void saveReadFile(final String readerName, final FileInfo fileInfo, final boolean pinRequired) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							if (pinRequired) {
								applet.validatePIN(new String(frame.pfPINFile.getPassword()));
							}
							// The card FileType is found by matching its enum name to the FileInfo
							// name; if nothing matches, it returns true without reading.
							for (FileType ft : FileType.values()) {
								if (ft.name().equals(fileInfo.getName())) {
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									applet.readFile(ft, baos);

									JFileChooser chooser = new JFileChooser(currentDirectory);
									chooser.setDialogTitle(I18n.t("save.file.from.device"));
									chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
									chooser.setMultiSelectionEnabled(false);
									String ext = fileInfo.getName().contains("CERTIFICATE") ? "crt" : "txt";
									File f = new File(currentDirectory, String.format("%s.%s", fileInfo.getName(), ext));
									chooser.setSelectedFile(f);
									chooser.setFileFilter(new FileNameExtensionFilter(String.format(I18n.t("files.s"), ext), ext));

									if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
										currentDirectory = chooser.getCurrentDirectory();
										try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
											fos.write(baos.toByteArray());
											fos.flush();
										}
									}
									return true;
								}
							}
							return true;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * The PIN is validated and free memory is read before the chooser opens, and the card stays
	 * connected until the dialog closes. A wrong PIN shows the tries left from the exception.
	 */
	private void storeFile(final String readerName, final FileInfo fileInfo) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							applet.validatePIN(new String(frame.pfPINFile.getPassword()));

							MemoryInfo memoryInfo = applet.getMemoryInfo();

							for (FileType ft : FileType.values()) {
								if (ft.name().equals(fileInfo.getName())) {
									JFileChooser chooser = new JFileChooser(currentDirectory);
									chooser.setDialogTitle(I18n.t("save.file.in.device"));
									chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
									chooser.setMultiSelectionEnabled(false);

									if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
										currentDirectory = chooser.getCurrentDirectory();
										File f = chooser.getSelectedFile();
										// Checks run in order: a length above 16256 bytes, then
										// length plus 12288 reserved bytes above free memory.
										// Either case shows a warning and returns false without
										// writing.
										if (f.length() > MAX_FILE_SIZE) {
											JOptionPane
											.showMessageDialog(frame, String.format(I18n.t("file.size.exceeds.d.byte"), MAX_FILE_SIZE), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
											return false;
										} else if (f.length() + RESERVED_SIZE > memoryInfo.getPersistentSize()) {
											JOptionPane.showMessageDialog(frame, String.format(I18n.t("file.size.exceeds.reserved.size"), RESERVED_SIZE), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
											return false;
										} else {
											@SuppressWarnings("resource")
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											try (FileInputStream fis = new FileInputStream(f)) {
												BufferedInputStream bis = new BufferedInputStream(fis);

												byte[] buffer = new byte[8192];
												int len = 0;
												while ((len = bis.read(buffer)) != -1) {
													baos.write(buffer, 0, len);
												}
											}
											byte[] raw = baos.toByteArray();

											applet.writeFile(ft, raw);

											// The cast keeps the value because the check above
											// caps length at 16256. The table row is updated in
											// place and free memory is read again after the write.
											fileInfo.setSize((short) f.length());
											((FilesTableModel) frame.tFiles.getModel()).update();

											memoryInfo = applet.getMemoryInfo();
											frame.lFreeSpaceLeft.setText(String.format(I18n.t("d.byte"), memoryInfo.getPersistentSize()));
										}
									}
									return true;
								}
							}
							return true;
						} catch (InvalidUserPINException iupe) {
							JOptionPane
							.showMessageDialog(frame, String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), iupe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
							return false;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * The PIN is validated before the confirmation question, so a wrong PIN is reported before the
	 * user is asked anything.
	 */
	private void deleteFile(final String readerName, final FileInfo fileInfo) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {
					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							applet.validatePIN(new String(frame.pfPINFile.getPassword()));
							for (FileType ft : FileType.values()) {
								if (ft.name().equals(fileInfo.getName())) {
									// YES_OPTION and OK_OPTION share the value 0 in JOptionPane,
									// so a Yes answer deletes the file. No, or closing the dialog,
									// keeps it and still returns true.
									if (JOptionPane.showConfirmDialog(frame, String.format(I18n.t("delete.file.s"), ft.name()), I18n.t("attention"), JOptionPane.YES_NO_OPTION,
											JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
										applet.deleteFile(ft);
										fileInfo.setSize(0);
										((FilesTableModel) frame.tFiles.getModel()).update();

										MemoryInfo memoryInfo = applet.getMemoryInfo();
										frame.lFreeSpaceLeft.setText(String.format(I18n.t("d.byte"), memoryInfo.getPersistentSize()));
									}
									return true;
								}
							}
							return true;
						} catch (InvalidUserPINException iupe) {
							JOptionPane
							.showMessageDialog(frame, String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), iupe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
							return false;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * The applet checks the old PIN itself. A wrong old PIN shows the tries left from
	 * InvalidUserPINException; any other failure is logged and shown.
	 */
	private void changePIN(final String readerName) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							applet.changePIN(new String(frame.pfPIN.getPassword()), new String(frame.pfNewPIN.getPassword()));
							JOptionPane.showMessageDialog(frame, I18n.t("new.pin.code.set"), I18n.t("success"), JOptionPane.INFORMATION_MESSAGE);
							return true;
						} catch (InvalidUserPINException iupe) {
							JOptionPane
							.showMessageDialog(frame, String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), iupe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
							return false;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * Validates the key-exchange PIN, then parses the whole certificate file as DER with
	 * X509CertificateHolder. A PEM or otherwise unparseable file ends in the generic error dialog.
	 */
	private void makeECDHKey(final String readerName, final File certificateFile) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							applet.validatePIN(new String(frame.pfPINKeyExchange.getPassword()));

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							try (FileInputStream fis = new FileInputStream(certificateFile)) {
								BufferedInputStream bis = new BufferedInputStream(fis);
								byte[] buffer = new byte[8192];
								int len = 0;
								while ((len = bis.read(buffer)) != -1) {
									baos.write(buffer, 0, len);
								}
							}
							byte[] raw = baos.toByteArray();

							X509CertificateHolder userCert = new X509CertificateHolder(raw);

							// Only certificates whose public key is a YTECOzMSTPublicKey or
							// YTECOzDSTPublicKey are accepted; any other key shows a warning and
							// returns false.
							X509Certificate cert = new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert);
							if (cert.getPublicKey() instanceof YTECOzMSTPublicKey || cert.getPublicKey() instanceof YTECOzDSTPublicKey) {
								// ok
							} else {
								JOptionPane.showMessageDialog(frame, I18n.t("inappropriate.certificate"), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
								return false;
							}

							// PKI converts the public key to the xy byte form that keyExchange
							// takes. The radio button selects the SHA1 or SHA256 key type, and the
							// result is shown as hex.
							PKI pki = new PKI(applet, provider);
							byte[] xy = pki.makeXYFromPublicKey(cert.getPublicKey());

							byte[] ecdhkey = applet.keyExchange(xy, frame.rbSHA1.isSelected() ? SecretKeyType.ECDH_X_SHA1 : SecretKeyType.ECDH_X_SHA256);
							frame.tfDHKey.setText(Hex.toHexString(ecdhkey));

							return true;
						} catch (InvalidUserPINException iupe) {
							JOptionPane
							.showMessageDialog(frame, String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), iupe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
							return false;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}
				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	/**
	 * Posts the update to the event dispatch thread. With a null pkcs7, only the hash text changes
	 * and the Base64 area keeps its previous content.
	 */
	private void showPkcs7(final byte[] hash, final byte[] pkcs7) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					frame.tfHash.setText(Hex.toHexString(hash));
					if (pkcs7 != null) {
						frame.taPkcs7Base64.setText(Base64.toBase64String(pkcs7));
					}
				} catch (final Throwable t) {
					LOG.log(Level.WARNING, t.getMessage(), t);
					frame.tfHash.setText(String.format(I18n.t("error.s"), t.getMessage()));
				}
			}
		});
	}

	/**
	 * Sets the panel's state, recurses into each nested JPanel or JTabbedPane, and then sets every
	 * direct child. The JTabbedPane overload does the same, so the two recurse into each other
	 * down to every level.
	 */
	private void setPanelEnabled(JPanel panel, Boolean isEnabled) {
		panel.setEnabled(isEnabled);
		Component[] components = panel.getComponents();
		for (Component component : components) {
			if (component instanceof JPanel) {
				setPanelEnabled((JPanel) component, isEnabled);
			}
			if (component instanceof JTabbedPane) {
				setPanelEnabled((JTabbedPane) component, isEnabled);
			}
			component.setEnabled(isEnabled);
		}
	}

	private void setPanelEnabled(JTabbedPane panel, Boolean isEnabled) {
		panel.setEnabled(isEnabled);
		Component[] components = panel.getComponents();
		for (Component component : components) {
			if (component instanceof JPanel) {
				setPanelEnabled((JPanel) component, isEnabled);
			}
			if (component instanceof JTabbedPane) {
				setPanelEnabled((JTabbedPane) component, isEnabled);
			}
			component.setEnabled(isEnabled);
		}
	}

	/**
	 * After validating the signing PIN, reads the user, CA and root certificate files in that
	 * chain order. It builds signed attributes from the current time and the stored hash, hashes
	 * them, has the card sign that digest and assembles the PKCS#7.
	 */
	private void createPkcs7(final String readerName) {
		if (readerName != null) {
			try {
				runCardCommand(readerName, new Callback() {

					@Override
					public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
						try {
							applet.validatePIN(new String(frame.pfPINSign.getPassword()));

							PKI pki = new PKI(applet, provider);
							byte[] userCertRaw = pki.readFile(FileType.USER_CERTIFICATE);
							byte[] caCertRaw = pki.readFile(FileType.CA_CERTIFICATE);
							byte[] rootCertRaw = pki.readFile(FileType.ROOT_CERTIFICATE);

							X509CertificateHolder userCert = new X509CertificateHolder(userCertRaw);
							X509CertificateHolder caCert = new X509CertificateHolder(caCertRaw);
							X509CertificateHolder rootCert = new X509CertificateHolder(rootCertRaw);

							X509Certificate[] chain = {
									new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert),
									new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCert),
									new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCert) 
							};

							Date now = new Date();

							// The card signs the digest of these attributes, which carry the
							// document hash and signing time, not the document hash itself.
							byte[] signedAttributes = PKI.buildSignedAttributes(now, hash);

							// The digest algorithm is chosen from the user certificate's key
							// algorithm, so a different key type on the card changes the hash
							// used.
							String digestAlgName = DefaultAlgParams.getDefaultDigestAlg(chain[0].getPublicKey().getAlgorithm());
							MessageDigest digest = MessageDigest.getInstance(digestAlgName,
									provider);
							digest.reset();
							digest.update(signedAttributes);
							byte[] saHash = digest.digest();

							// The digest's byte order is reversed in place before signHash sends
							// it to the card.
							Functions.reverseByteArray(saHash);
							byte[] signature = applet.signHash(saHash);

							// The last flag chooses whether document is embedded. hash and
							// document are whatever the latest digest left behind.
							byte[] pkcs7 = pki.createPkcs7(hash, signature, signedAttributes, chain, document, frame.rbPkcs7Attached.isSelected());

							// Tab 0 shows the result as Base64 in the text area. Any other tab
							// shows only the hash and offers to save a .p7 file named after the
							// chosen input file.
							if (frame.tpSignFrom.getSelectedIndex() == 0) {
								showPkcs7(hash, pkcs7);
							} else {
								showPkcs7(hash, null);
								File curDir = currentDirectory;
								// A failed write asks whether to retry and loops unless the user
								// answers No; closing that question also retries. Cancelling the
								// save dialog or writing successfully ends the loop. Directory
								// changes stay in curDir and never reach currentDirectory.
								while (true) {
									JFileChooser chooser = new JFileChooser(curDir);
									chooser.setDialogTitle(I18n.t("save.file.to.sign"));
									chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
									chooser.setMultiSelectionEnabled(false);
									File f = new File(frame.tfFilePath1.getText());
									chooser.setSelectedFile(new File(curDir, String.format("%s.p7", f.getName())));
									chooser.setFileFilter(new FileNameExtensionFilter(I18n.t("file.ext.pkcs7"), "p7"));

									if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
										curDir = chooser.getCurrentDirectory();
										try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
											fos.write(pkcs7);
											fos.flush();
										} catch (Throwable t) {
											LOG.log(Level.WARNING, t.getMessage(), t);
											if (JOptionPane.showConfirmDialog(frame, String.format(I18n.t("failed.to.save.file.s.retry"), t.getMessage()), I18n.t("error"),
													JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {
												continue; // retry
											}
										}
									}
									break;
								}
							}

							return true;
						} catch (InvalidUserPINException iupe) {
							JOptionPane
							.showMessageDialog(frame, String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), iupe.getTriesRemaining()), I18n.t("attention"), JOptionPane.WARNING_MESSAGE);
							return false;
						} catch (Throwable t) {
							JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
							LOG.log(Level.WARNING, t.getMessage(), t);
							return false;
						}
					}

				});
			} catch (Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(), t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// SELECTED with a reader name reads its info. Any other state change returns to the first
		// tab and disables the pane until the next successful read.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			String readerName = (String) frame.cbReader.getSelectedItem();
			if (readerName != null) {
				getInfo(readerName);
			}
		} else {
			frame.tpPanels.setSelectedIndex(0);
			frame.tpPanels.setEnabled(false);
		}
	}

	private void addProperty(List<Property> p, String name, String value) {
		p.add(new Property(name, value));
	}

	/**
	 * Empties both tables and every PIN field and the key-exchange output, so nothing from the
	 * previous reader or card stays on screen.
	 */
	private void clearPropertiesTable() {
		fillPropertiesTable(new LinkedList<Property>());
		clearFilesTable();

		frame.pfNewPIN.setText("");
		frame.pfNewPIN2.setText("");

		frame.pfPIN.setText("");
		frame.pfPINSign.setText("");
		frame.pfPINFile.setText("");
		frame.pfPINKeyExchange.setText("");

		frame.tfDHKey.setText("");
	}

	private void fillPropertiesTable(List<Property> p) {
		// setModel rebuilds the columns from the new model, so the column 0 widths and icon
		// renderer must be reapplied on every fill.
		frame.tProperties.setModel(PropertiesTableModel.build(p));
		frame.tProperties.getColumnModel().getColumn(0).setMaxWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setMinWidth(150);
		frame.tProperties.getColumnModel().getColumn(0).setPreferredWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setCellRenderer(propertyIconRenderer);
	}

	private void clearFilesTable() {
		fillFilesTable(new LinkedList<FileInfo>());
		// Every button in the read/write group is disabled until valueChanged enables them for a
		// newly selected row.
		Enumeration<AbstractButton> en = frame.bgReadWrite.getElements();
		while (en.hasMoreElements()) {
			en.nextElement().setEnabled(false);
		}
	}

	private void fillFilesTable(List<FileInfo> files) {
		// Column 0 is fixed at 200 px with file icons, and column 1 at 100 px right-aligned. Both
		// are reapplied because setModel discards the old columns.
		frame.tFiles.setModel(FilesTableModel.build(files));
		frame.tFiles.getColumnModel().getColumn(0).setMaxWidth(200);
		frame.tFiles.getColumnModel().getColumn(0).setMinWidth(200);
		frame.tFiles.getColumnModel().getColumn(0).setPreferredWidth(200);
		frame.tFiles.getColumnModel().getColumn(0).setWidth(200);
		frame.tFiles.getColumnModel().getColumn(1).setMaxWidth(100);
		frame.tFiles.getColumnModel().getColumn(1).setMinWidth(100);
		frame.tFiles.getColumnModel().getColumn(1).setPreferredWidth(100);
		frame.tFiles.getColumnModel().getColumn(1).setWidth(100);
		frame.tFiles.getColumnModel().getColumn(0).setCellRenderer(fileIconRenderer);
		frame.tFiles.getColumnModel().getColumn(1).setCellRenderer(rightCellRenderer);
	}

	@Override
	public void run() {
		// Centres the frame on screen and shows it; main runs this on a new thread after init.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public static boolean useJnaSmartcardio = false;
	/**
	 * Set by initFixWin8Issue. When true, listCardTerminals and runCardCommand go through the
	 * JNA2PCSC provider instead of the JDK default factory.
	 */
	public static boolean fixWin8IssueEnabled = false;

	/**
	 * Enables that route on Windows when os.version has exactly two numeric parts at 6.2 or above.
	 * "6.2" and "10.0" enable it, "6.1" does not, and a three-part or non-numeric version leaves
	 * it false.
	 */
	public static void initFixWin8Issue() {
		String os = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		LOG.log(Level.INFO, "OS: {0}", os);
		LOG.log(Level.INFO, "OS version: {0}", version);
		if (os.toLowerCase().indexOf("win") >= 0) {
			String[] mmv = version.split("\\.");
			// Windows 8 reports version 6.2
			if (mmv.length == 2) {
				try {
					int major = Integer.parseInt(mmv[0]);
					int minor = Integer.parseInt(mmv[1]);
					if (major > 6) {
						fixWin8IssueEnabled = true;
					} else if (major == 6 && minor >= 2) {
						fixWin8IssueEnabled = true;
					}
				} catch (NumberFormatException e) {
					// ignore
				}
			}
		}
		LOG.log(Level.INFO, "fix win8 smartcard list issue enabled: {0}", fixWin8IssueEnabled);
	}

	public static void main(String[] args) {
		// Reuses a BouncyCastle provider that is already registered, or registers a new one after
		// YTProvider.configure. Either way it ends up in the static provider field, which the
		// digest, conversion and PKI code depend on.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			BouncyCastleProvider bcp = new BouncyCastleProvider();
			YTProvider.configure(bcp);
			Security.addProvider(bcp);
			provider = bcp;
		} else {
			provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
		}

		// The backend flag is settled here, before any reader is listed or connected.
		initFixWin8Issue();

		try {
			// The Nimbus look and feel is applied before Application builds its frame, so every
			// component picks it up. A missing or failing look and feel only logs a warning.
			for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (Throwable t) {
			LOG.log(Level.WARNING, t.getMessage(), t);
		}

		// Construction and init run on the main thread; the frame appears only when run executes
		// on the new thread.
		Application app = new Application();
		app.init();
		new Thread(app).start();
	}
}
