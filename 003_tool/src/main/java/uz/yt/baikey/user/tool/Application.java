/*
 * A Swing desktop tool for hardware tokens reached through the token library: it lists connected
 * tokens by serial number, shows a token's properties, lists and exports its certificate files,
 * changes the user PIN, and signs a digest of typed text or a chosen file into a PKCS#7. main
 * registers the crypto provider and builds the token library before the window is created, then
 * init wires this object as the listener for the buttons, combo box, text area and file table.
 * Every card operation passes a Callback to runCardCommand, which finds the token by serial and
 * closes its session afterwards. The digest worker leaves hash and document in fields that
 * createPkcs7 later reads, and currentDirectory is shared by the file choosers.
 */
package uz.yt.baikey.user.tool;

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
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.baik.token.BAIKToken;
import uz.baik.token.BAIKTokenLibrary;
import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.eimzo.interfaces.AppletStateInfo;
import uz.baik.token.eimzo.interfaces.CardIDInfo;
import uz.baik.token.eimzo.interfaces.FileSystemInfo;
import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.State;
import uz.baik.token.eimzo.interfaces.UserPINInfo;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.yt.baikey.pki.PKI;
import uz.baik.token.Functions;
import uz.yt.baikey.user.tool.dto.FileInfo;
import uz.yt.eimzo.kernel.gui.controller.dto.Property;
import uz.yt.baikey.user.tool.gui.UserToolFrame;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.pkix.DefaultAlgParams;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jcajce.provider.YTProvider;
import uz.yt.pkix.jce.ECOzDSTNamedCurveTable;

/**
 * One object serves as the window's controller and as every listener it registers, so each handler
 * method first checks the event source before acting.
 */
public class Application implements Runnable, ActionListener, ItemListener, DocumentListener, ListSelectionListener {

	private final static Logger LOG = Logger.getLogger(Application.class.getName());

	/**
	 * The generated window whose public component fields (buttons, tables, text fields) are read
	 * and wired directly throughout this class.
	 */
	private final UserToolFrame frame;
	/**
	 * Holds the serial-number strings of connected tokens, and its selected item is the device ID
	 * that every card command is given.
	 */
	private final DefaultComboBoxModel comboBoxModel;
	private final Icon usbDevice;
	private final Image appIcon;
	private final Icon fileItem;
	/**
	 * Static because checkPassword is static and shows this icon in its PIN prompt without an
	 * Application instance.
	 */
	private final static Icon passwordIcon;

	public static final int MAX_FILE_SIZE = 16256;
	public static final int RESERVED_SIZE = 12288;

	/**
	 * Starting folder for the open and save dialogs, updated when the user approves the
	 * file-chooser or the device-file save dialog.
	 */
	private File currentDirectory = new File(".");

	/**
	 * Set once in main before any window exists; both the digest workers and the PKI signing code
	 * look algorithms up through it.
	 */
	private static Provider provider;
	private static ECNamedCurveParameterSpec spec;
	private static ECDomainParameters ecParams;
	/**
	 * Stays null if its construction in main throws, and then listDevices returns an empty list
	 * and runCardCommand returns false without a dialog.
	 */
	private static BAIKTokenLibrary tokenLibrary;

	/**
	 * The same object is installed on the files table before init sets its right alignment; the
	 * alignment still applies because the table keeps a reference to this instance.
	 */
	private final DefaultTableCellRenderer rightCellRenderer;


	static {
		passwordIcon = new ImageIcon(UserToolFrame.class.getResource("password.png"));
	}

	/**
	 * Draws first-column cells of the files table as a label with an icon looked up by the cell
	 * text, falling back to the generic file icon when the text is not a key.
	 */
	class FileIconRenderer extends DefaultTableCellRenderer {
		Map<String, Icon> icons;

		public FileIconRenderer(Map<String, Icon> icons) {
			this.icons = icons;
		}

		/**
		 * One label is reused for every cell, so each call must reset its text, icon, opacity and
		 * colours, or a previous cell's look would leak into the next.
		 */
		JLabel lbl = new JLabel();

		/**
		 * The label must be opaque for the selection background to be painted; when not selected
		 * it is made transparent so the table background shows through.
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
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// The cast assumes the model puts a String in this column; a non-String value would
			// throw ClassCastException during painting.
			lbl.setText((String)value);
			Icon icon = icons.get(value);
			if (icon != null){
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
	 * Same drawing scheme as FileIconRenderer, but keyed by property names, so a key must match
	 * the name passed to addProperty exactly, including its leading spaces.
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
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			lbl.setText((String)value);
			Icon icon = icons.get(value);
			if (icon != null){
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
	 * Loads all icons from resources next to the frame class; a missing resource makes getResource
	 * return null and the ImageIcon constructor fail here, before the window appears.
	 */
	public Application() {
		this.frame = new UserToolFrame();
		this.comboBoxModel = new DefaultComboBoxModel<>();
		this.usbDevice = new ImageIcon(UserToolFrame.class.getResource("usb-device.png"));
		this.appIcon = new ImageIcon(UserToolFrame.class.getResource("icon.png")).getImage();
		this.fileItem = new ImageIcon(UserToolFrame.class.getResource("file.png"));

		this.rightCellRenderer = new DefaultTableCellRenderer();

		// Keyed by FileType constant names, which match the names getFilesList gives its rows, so
		// the three certificate rows get the certificate icon.
		Map<String, Icon> fileIcons = new HashMap<String, Icon>();
		fileIcons.put(FileType.USER_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		fileIcons.put(FileType.CA_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		fileIcons.put(FileType.ROOT_CERTIFICATE.name(), new ImageIcon(UserToolFrame.class.getResource("certificate.png")));

		this.fileIconRenderer = new FileIconRenderer(fileIcons);

		// The indented keys mark the parts split out of the X.500 name; getInfo adds them with the
		// same two leading spaces so the icons are found.
		Map<String, Icon> propertyIcons = new HashMap<String, Icon>();
		propertyIcons.put("Версия", new ImageIcon(UserToolFrame.class.getResource("version.png")));
		propertyIcons.put("Сер.№ устройства", new ImageIcon(UserToolFrame.class.getResource("cpu.png")));
		propertyIcons.put("Состояние токена", new ImageIcon(UserToolFrame.class.getResource("uid.png")));
		propertyIcons.put("№ Сертификата", new ImageIcon(UserToolFrame.class.getResource("certificate.png")));
		propertyIcons.put("Срок действия", new ImageIcon(UserToolFrame.class.getResource("expires.png")));
		propertyIcons.put("X.500 имя", new ImageIcon(UserToolFrame.class.getResource("x500.png")));
		propertyIcons.put("  Ф.И.О.", new ImageIcon(UserToolFrame.class.getResource("user.png")));
		propertyIcons.put("  ПИН ФЛ", new ImageIcon(UserToolFrame.class.getResource("passport.png")));
		propertyIcons.put("  Физ.ИНН", new ImageIcon(UserToolFrame.class.getResource("card.png")));
		propertyIcons.put("  Юр.ИНН", new ImageIcon(UserToolFrame.class.getResource("card.png")));
		propertyIcons.put("  Организация", new ImageIcon(UserToolFrame.class.getResource("organization.png")));
		propertyIcons.put("ПИН-код", new ImageIcon(UserToolFrame.class.getResource("pin.png")));
		propertyIcons.put("Сессия", new ImageIcon(UserToolFrame.class.getResource("pin.png")));
		propertyIcons.put("Своб.пост. память", new ImageIcon(UserToolFrame.class.getResource("flash-disk.png")));
		propertyIcons.put("Своб.врем. память", new ImageIcon(UserToolFrame.class.getResource("ram.png")));

		this.propertyIconRenderer = new PropertyIconRenderer(propertyIcons);
	}

	/**
	 * Must run once after construction and before the frame is shown; it installs models and
	 * listeners, and leaves the tabs disabled until getInfo succeeds for a device.
	 */
	private void init() {
		frame.setIconImage(appIcon);

		frame.cbReader.setModel(comboBoxModel);
		frame.cbReader.addItemListener(this);
		// The dropdown items show the USB icon; index -1 is the closed combo box's own display,
		// which keeps the default look.
		frame.cbReader.setRenderer(new DefaultListCellRenderer(){

			@Override
			public Component getListCellRendererComponent(
					@SuppressWarnings("rawtypes") final JList list,
					Object value,
					int index,
					boolean isSelected,
					boolean cellHasFocus) {
				if (index == -1)
					return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				setText((String) value);
				setIcon(usbDevice);
				return this;
			}
		});
		frame.bUpdate.addActionListener(this);
		frame.bChangePIN.addActionListener(this);
		frame.bChooseFile1.addActionListener(this);
		frame.bCreatePkcs7.addActionListener(this);
		frame.bReadFile.addActionListener(this);
		frame.bFilesList.addActionListener(this);

		// Going back to the first tab and disabling the tab pane keeps the card tabs unreachable
		// until a token's details have been read.
		frame.tpPanels.setSelectedIndex(0);
		frame.tpPanels.setEnabled(false);

		frame.taText1.getDocument().addDocumentListener(this);

		// Installs empty table models so the tables have columns and renderers from the start, and
		// disables the read/write radio buttons.
		clearPropertiesTable();

		// Replaces each tab header with a label showing the same title and icon, with the text
		// placed after the icon.
		for (int i = 0; i < frame.tpPanels.getTabCount(); i++) {
			JLabel label = new JLabel(frame.tpPanels.getTitleAt(i));
			label.setHorizontalTextPosition(SwingConstants.TRAILING);
			label.setIcon(frame.tpPanels.getIconAt(i));
			frame.tpPanels.setTabComponentAt(i, label);
		}

		rightCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

		// Single selection matches valueChanged and the read button, which both use only
		// getSelectedRow.
		frame.tFiles.getSelectionModel().addListSelectionListener(this);
		frame.tFiles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}


	/**
	 * Shows the selected file's long description and enables the read button only when that file
	 * is readable by everyone or by the user. Events fired while the selection is still changing
	 * are skipped, so each finished change is handled once.
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting())
			return;

		if(frame.tFiles.getSelectedRow() != -1){
			FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
			// Reads the model's files list directly by row index; this matches only while the
			// table is not sorted or filtered.
			FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
			frame.bReadFile.setEnabled((fi.isAllCanRead() || fi.isUserCanReadWrite()));
			frame.lFullDesc.setText(fi.getFullDescription());
		}
	}

	/**
	 * Every change to the text area recomputes the digest over the whole text, so each keystroke
	 * starts a new background worker.
	 */
	@Override
	public void insertUpdate(DocumentEvent e) {
		if (e.getDocument() == frame.taText1.getDocument()){
			// getBytes uses the platform default charset, so the same text can give a different
			// hash on a machine with another default encoding.
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		if (e.getDocument() == frame.taText1.getDocument()){
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	@Override
	public void changedUpdate(DocumentEvent e) {
		if (e.getDocument() == frame.taText1.getDocument()){
			showDigest(frame.taText1.getText().getBytes());
		}
	}

	/**
	 * Digest of the last input whose worker finished; createPkcs7 signs over it and builds the
	 * signed attributes from it.
	 */
	private byte[] hash;
	/**
	 * Full bytes of that same input, kept so createPkcs7 can pass them for an attached signature.
	 */
	private byte[] document;
	// The latest digest worker. Older ones still running show no progress and set no hash.
	private SwingWorker<byte[][], Integer> digestWorker;

	/**
	 * Hashes the stream on a worker thread while copying it into memory, reports progress in the
	 * hash field, and on success stores hash and document and re-enables the file and sign
	 * buttons. The two buttons are disabled first so signing cannot start until this input's
	 * digest exists.
	 */
	private void showStreamDigest(InputStream is){
		frame.bChooseFile1.setEnabled(false);
		frame.bCreatePkcs7.setEnabled(false);

		// A copy of the default locale's symbols with a space as grouping separator, so large
		// counts print like 1 024.00.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		symbols.setGroupingSeparator(' ');

		final DecimalFormat formatter = new DecimalFormat("###,###.00", symbols);

		SwingWorker<byte[][], Integer> worker = new SwingWorker<byte[][], Integer>(){

			@Override
			protected byte[][] doInBackground() throws Exception {
				try {
					// The algorithm name is resolved through the provider set in main; if that
					// provider does not offer it, getInstance throws and done reports the error.
					MessageDigest digest = MessageDigest.getInstance("OZDST-1106-2009-2-A", provider);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					byte[] buffer = new byte[8192];

					int len = 0;
					int totalLen = 0;
					// The stream is read once, with each chunk going to both the digest and the
					// byte buffer, so the hash always matches the kept document bytes.
					while ((len = bis.read(buffer)) != -1) {
						digest.update(buffer, 0, len);
						baos.write(buffer, 0, len);
						totalLen += len;
						// Publishing the running total after each chunk lets process show
						// progress; an empty input publishes nothing and finishes with the digest
						// of zero bytes.
						publish(totalLen);
					}
					return new byte[][]{digest.digest(), baos.toByteArray()};
				} finally {
					// Closing in finally releases the file handle even when reading or hashing
					// throws.
					is.close();
				}
			}

			// Runs on the event thread with totals that may have been merged, so the last one
			// shown wins.
			protected void process(List<Integer> chunks) {
				// A worker replaced by a newer one still finishes its reading but no longer
				// touches the field.
				if (this != digestWorker)
					return;
				for (int processedBytes : chunks) {
					// Example: 2 500 000 bytes is above 1 048 576, so it shows 2 500 000 / 1 048
					// 576 ≈ 2.38 megabytes; exactly 1024 bytes is not above 1024, so it shows 1
					// 024.00 bytes.
					if (processedBytes > 1024*1024)
						frame.tfHash.setText(String.format("вычислено %s MБайт", formatter.format(processedBytes / (1024.0 * 1024))));
					else if (processedBytes > 1024)
						frame.tfHash.setText(String.format("вычислено %s кБайт", formatter.format(processedBytes / 1024.0)));
					else
						frame.tfHash.setText(String.format("вычислено %s Байт", formatter.format(processedBytes)));
				}
			};

			// Only the newest worker may store its result, so a slow older digest cannot overwrite
			// the hash of newer text.
			@Override
			protected void done() {
				if (this != digestWorker)
					return;
				try {
					// get rethrows a failure from doInBackground wrapped in an ExecutionException;
					// then the dialog shows that wrapper's message and both buttons stay disabled.
					byte[][] result = get();
					hash = result[0];
					document = result[1];
					frame.tfHash.setText(Hex.toHexString(hash));
					frame.bChooseFile1.setEnabled(true);
					frame.bCreatePkcs7.setEnabled(true);
				} catch (final Throwable t) {
					JOptionPane.showMessageDialog(frame, t.getMessage(),
							t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
					LOG.log(Level.WARNING, t.getMessage(), t);
				}
			}
		};
		// The field is set before execute, so this worker's process and done calls already see
		// themselves as the current worker.
		digestWorker = worker;
		worker.execute();
	}

	/**
	 * The bytes are wrapped in a stream so typed text and chosen files share one digest path.
	 */
	private void showDigest(byte[] message) {
		showStreamDigest(new ByteArrayInputStream(message));
	}

	/**
	 * Dispatches on the event source; the checks are independent ifs, but each button matches at
	 * most one of them.
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == frame.bUpdate) {
			// The item listener is removed while the model is emptied so that clearing the
			// selection does not start a card read.
			frame.cbReader.removeItemListener(this);
			comboBoxModel.removeAllElements();
			clearPropertiesTable();

			try {
				// A failure to enumerate tokens leaves the model empty with the listener still
				// detached until the next refresh.
				List<String> readers = listDevices();

				frame.cbReader.removeItemListener(this);
				for (String deviceID : readers) {
					comboBoxModel.addElement(deviceID);
				}
				frame.cbReader.addItemListener(this);

				// Adding the first element to an empty DefaultComboBoxModel selects it while the
				// listener is detached, so no event was fired for that selection.
				if (comboBoxModel.getSize() == 1) {
					// NOTE Automatically select first device
					frame.cbReader.setSelectedIndex(-1);
					// Clearing the selection and then choosing index 0 fires DESELECTED and then
					// SELECTED, so itemStateChanged reads the single device's info.
					frame.cbReader.setSelectedIndex(0);
				} else {
					// With several devices the automatic selection is dropped so the user must
					// pick one, which then loads its info.
					frame.cbReader.setSelectedItem(null);
				}
			} catch (final Throwable t) {
				JOptionPane.showMessageDialog(frame, t.getMessage(),
						t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
		if (e.getSource() == frame.bChangePIN) {
			// The new PIN must be 1 to 8 digits and typed identically twice before the card is
			// touched at all.
			if (!validPINCode(frame.pfNewPIN.getPassword(), 8)) {
				JOptionPane.showMessageDialog(frame,
						"Новый PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)",
						"Внимание", JOptionPane.WARNING_MESSAGE);
				return;
			}
			if (!Arrays.equals(frame.pfNewPIN.getPassword(), frame.pfNewPIN2.getPassword())) {
				JOptionPane.showMessageDialog(frame, "Новые PIN-коды несоответствуют",
						"Внимание", JOptionPane.WARNING_MESSAGE);
				return;
			}
			// The current PIN is asked for inside changePIN only if the token has no open session.
			changePIN((String) comboBoxModel.getSelectedItem());
		}
		if (e.getSource() == frame.bChooseFile1) {
			frame.tfHash.setText("");
			// Clearing the hash field first leaves no digest of the previous input on screen while
			// the new file is being read.
			JFileChooser chooser = new JFileChooser(currentDirectory);
			chooser.setDialogTitle("Выберите файл для подписи");
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				frame.tfFilePath1.setText(chooser.getSelectedFile().getAbsolutePath());
				currentDirectory = chooser.getCurrentDirectory();
				try {
					// The stream is handed to the worker, which closes it when reading ends; only
					// a failure to open the file is caught here.
					InputStream is = new FileInputStream(chooser.getSelectedFile());
					showStreamDigest(is);
				} catch (final Throwable t) {
					JOptionPane.showMessageDialog(frame, t.getMessage(),
							t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
					LOG.log(Level.WARNING, t.getMessage(), t);

				}
			}
		}

		if (e.getSource() == frame.bCreatePkcs7) {
			createPkcs7((String) comboBoxModel.getSelectedItem());
		}
		if (e.getSource() == frame.bFilesList) {
			getFilesList((String) comboBoxModel.getSelectedItem());
		}
		if (e.getSource() == frame.bReadFile) {
			// Without a selected row the read button does nothing.
			if(frame.tFiles.getSelectedRow() != -1){
				FilesTableModel filesTableModel = (FilesTableModel) frame.tFiles.getModel();
				FileInfo fi = filesTableModel.files.get(frame.tFiles.getSelectedRow());
				saveReadFile((String) comboBoxModel.getSelectedItem(), fi);
			}
		}
	}

	/**
	 * Get list of the device ids
	 *
	 * @return Read device ids
	 * @throws BAIKTokenException
	 */
	public static List<String> listDevices() throws BAIKTokenException {
		// A LinkedList is returned even when the library was never built, so callers always get a
		// list, possibly empty.
		List<String> devices = new LinkedList<>();
		if(tokenLibrary == null){
			return devices;
		}

		List<BAIKToken> tokens = tokenLibrary.getConnectedTokens();

		for (BAIKToken token: tokens) {
			try {
				// A token whose serial number cannot be read is logged and left out, so it cannot
				// be selected.
				devices.add(token.getSerialNumber());
			} catch (final Throwable t) {
				LOG.log(Level.WARNING, t.getMessage(), t);
			}
		}
		return devices;
	}

	/**
	 * True only when every character is an ASCII digit and the length is from 1 to size. Example
	 * with size 8: "1234" passes, an empty PIN and nine digits fail on length, and "12a4" fails on
	 * the letter.
	 */
	private static boolean validPINCode(char[] password, int size) {
		for (char c : password)
			if (c < '0' || c > '9')
				return false;
		return password.length <= size && password.length > 0;
	}

	/**
	 * One card operation; the boolean it returns becomes the result of runCardCommand.
	 */
	public interface Callback {
		boolean run(BAIKTokenEIMZOIntegration eimzoIntegration) throws BAIKTokenException;
	}

	/**
	 * Finds the connected token whose serial number equals deviceID, wraps it, runs the callback
	 * and closes the token's session even if the callback throws. A null ID or an unmatched one
	 * shows a warning, clears the tables and disables the tabs, and then the result is false.
	 */
	public boolean runCardCommand(final String deviceID, Callback callback) throws BAIKTokenException {
		boolean flag = false;
		if (deviceID == null){
			JOptionPane.showMessageDialog(frame,
					"Считыватель не найден. Обновите список.",
					"Внимание", JOptionPane.WARNING_MESSAGE);
			clearPropertiesTable();
			frame.tpPanels.setEnabled(false);
			return flag;
		}
		boolean found = false;

		// Returns false silently, without the warning the other failures show.
		if(tokenLibrary == null){
			return false;
		}

		// Tokens are enumerated again on each command, so a token unplugged since the last refresh
		// ends up in the not-found branch.
		List<BAIKToken> tokens = tokenLibrary.getConnectedTokens();

		for (BAIKToken token: tokens) {
			// A serial that cannot be read stays null and never equals the non-null deviceID, so
			// that token is skipped.
			String sn = null;
			try {
				sn = token.getSerialNumber();
			} catch (final Throwable t) {
				LOG.log(Level.WARNING, t.getMessage(), t);
			}

			if (deviceID.equals(sn)) {
				found = true;
				LOG.log(Level.FINE, "DeviceID {0}", sn);

				BAIKTokenEIMZOIntegration applet = new BAIKTokenEIMZOIntegration(token);
				try {
					flag = callback.run(applet);
				} finally {
					// Closed in finally, so a PIN session opened during the callback does not
					// outlast this one command.
					token.closeSession();
				}
				break;
			}
		}

		if (!found) {
			JOptionPane.showMessageDialog(frame,
					"Считыватель не найден. Обновите список.",
					"Внимание", JOptionPane.WARNING_MESSAGE);

			clearPropertiesTable();
			frame.tpPanels.setEnabled(false);
		}
		return flag;
	}

	public final static String VALIDITY_DATE_FORMAT = "yyyyMMddHHmmss";

	/**
	 * Reads two timestamps stored so that the hex form of the bytes spells the digits of
	 * yyyyMMddHHmmss. Each byte gives two hex digits, so the first 7 bytes give the first
	 * 14-character stamp and the next 7 bytes the second. Data shorter than 14 bytes makes
	 * substring throw, and a non-digit hex letter makes parse throw ParseException.
	 */
	public static Date[] parseValidity(byte[] data) throws ParseException{
		SimpleDateFormat dateFormat = new SimpleDateFormat(VALIDITY_DATE_FORMAT);
		String s = Hex.toHexString(data);
		// A fresh SimpleDateFormat per call, since instances of that class are not safe to share
		// between threads.
		return new Date[]{
				dateFormat.parse(s.substring(0, VALIDITY_DATE_FORMAT.length())),
				dateFormat.parse(s.substring(VALIDITY_DATE_FORMAT.length(), VALIDITY_DATE_FORMAT.length()*2))
		};
	}

	/**
	 * Reads the selected token's state and personal data into the properties table and enables the
	 * tabs only when every read succeeds.
	 */
	private void getInfo(final String deviceID) {
		if (deviceID == null)
			return;
		try {
			runCardCommand(deviceID, new Callback() {

				@Override
				public boolean run(BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
					try {
						List<Property> p = new LinkedList<>();
						// Version and hardware ID are read before the state check, so they are
						// shown even for a token that is not personalized.
						AppletStateInfo asi = applet.getAppletStateInfo();

						short version = asi.getVersion();
						// High byte is major and low byte minor; example 0x0112 is 274, giving
						// major 1 and minor 18, shown as v1.18.
						short major = (short) (version >> 8);
						short minor = (short) (version & 0xFF);
						addProperty(p, "Версия", String.format("v%d.%02d", major, minor));
						CardIDInfo ci = applet.getCardIDInfo();

						if (ci.getHardwareUID() != null) {
							addProperty(p, "Сер.№ устройства", new String(ci.getHardwareUID()));
						}

						// A token that is not personalized has no certificate files, so the table
						// shows only what was read so far and false keeps the tabs disabled.
						if (asi.getState() != State.PERSONALIZED) {
							addProperty(p, "Состояние токена", "НЕПЕРСОНАЛИЗИРОВАН");
							fillPropertiesTable(p);
							return false;
						}
						// One buffer is reused for several files, so it must be reset between
						// reads or the contents would run together.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						applet.readFile(FileType.SERIAL_NUMBER, baos);
						addProperty(p, "№ Сертификата", Hex.toHexString(baos.toByteArray()));
						baos.reset();
						applet.readFile(FileType.VALIDITY, baos);
						// The validity file must hold at least 14 bytes or parseValidity throws
						// and the catch below reports it.
						Date[] dates = parseValidity(baos.toByteArray());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						addProperty(p, "Срок действия", sdf.format(dates[0]) + " - " + sdf.format(dates[1]));
						baos.reset();
						applet.readFile(FileType.X500_NAME, baos);
						Application.this.addProperty(p, "X.500 имя", new String(baos.toByteArray()));

						// The name is split into attributes; CN is always added, while the others
						// are added only when present.
						String[] splitted = X500NameUtil.split(new String(baos.toByteArray()));
						Application.this.addProperty(p, "  Ф.И.О.", X500NameUtil.get(splitted, "CN"));
						if (X500NameUtil.get(splitted, "1.2.860.3.16.1.2") != null)
							Application.this.addProperty(p, "  ПИН ФЛ", X500NameUtil.get(splitted, "1.2.860.3.16.1.2"));
						if (X500NameUtil.get(splitted, "1.2.860.3.16.1.1") != null)
							Application.this.addProperty(p, "  Юр.ИНН", X500NameUtil.get(splitted, "1.2.860.3.16.1.1"));
						if (X500NameUtil.get(splitted, "UID") != null)
							Application.this.addProperty(p, "  Физ.ИНН", X500NameUtil.get(splitted, "UID"));
						if (X500NameUtil.get(splitted, "O") != null)
							Application.this.addProperty(p, "  Организация", X500NameUtil.get(splitted, "O"));

						baos.reset();

						// Session state tells whether a PIN was already verified; zero tries
						// remaining shows the PIN as blocked instead of a count.
						UserPINInfo upini = applet.getUserPINInfo();
						Application.this.addProperty(p, "Сессия", (upini.isValidated() ? "ОТКРЫТА" : "ЗАКРЫТА"));
						Application.this.addProperty(p, "ПИН-код", (upini.getTriesRemaining() == 0 ? "ЗАБЛОКИРОВАН" : (" есть " + upini.getTriesRemaining() + " попыток ввода")));
						fillPropertiesTable(p);
						// This is the only place the tab pane is enabled.
						frame.tpPanels.setEnabled(true);
						return true;
					} catch (CertificateException | ParseException | IOException t) {
						JOptionPane.showMessageDialog(Application.this.frame, t.getMessage(),
								t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
						LOG.log(Level.WARNING, t.getMessage(), t);
						return false;
					}
				}

			});
		} catch (final Throwable t) {
			JOptionPane.showMessageDialog(frame, t.getMessage(),
					t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
	}

	/**
	 * Shows the three certificate files in a fixed order with sizes taken from the token's file
	 * system info.
	 */
	private void getFilesList(final String deviceID) {
		if (deviceID == null) {
			return;
		}
		try {
			runCardCommand(deviceID, new Callback() {

				@Override
				public boolean run(BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
					LinkedList<FileInfo> list = new LinkedList<FileInfo>();

					// LinkedHashMap keeps the insertion order, which becomes the row order; the
					// names equal FileType constant names, which saveReadFile and the icon
					// renderer rely on.
					Map<FileType, FileInfo> files = new LinkedHashMap<FileType, FileInfo>();
					files.put(FileType.USER_CERTIFICATE, new FileInfo("USER_CERTIFICATE",
							"Сертификат пользователя", 0, "В файле хранится Сертификат пользователя выданный ЦРК. Файл доступен только для чтения.",
							true, false));
					files.put(FileType.CA_CERTIFICATE, new FileInfo("CA_CERTIFICATE",
							"Сертификат ЦРК", 0, "В файле хранится Сертификат ЦРК. Файл доступен только для чтения.",
							true, false));
					files.put(FileType.ROOT_CERTIFICATE, new FileInfo("ROOT_CERTIFICATE",
							"Корневой сертификат", 0, "В файле хранится Корневой сертификат ЦРК. Файл доступен только для чтения.",
							true, false));

					FileSystemInfo fsi = applet.getFileSystemInfo();
					for(FileType ft : files.keySet()) {
						int size = 0;
						// If a type occurs more than once the last size wins, and a type the token
						// does not report keeps size 0.
						for(uz.baik.token.eimzo.interfaces.FileInfo fi : fsi.getAllFileInfos()) {
							if (fi.getFileType().equals(ft)) {
								size = fi.getSize();
							}
						}
						files.get(ft).setSize(size);
						list.add(files.get(ft));
					}

					fillFilesTable(list);
					return true;
				}
			});
		} catch (final Throwable t) {
			JOptionPane.showMessageDialog(frame, t.getMessage(),
					t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
	}

	/**
	 * Reads the chosen file from the token into memory and offers to save it, asking for the PIN
	 * first when the file's flags require it.
	 */
	private void saveReadFile(final String deviceID, final FileInfo fileInfo) {
		if (deviceID == null) {
			return;
		}
		try {
			runCardCommand(deviceID, new Callback() {

				@Override
				public boolean run(BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
					try {
						// A PIN is asked for only when the file is not readable by everyone but is
						// readable by the user.
						boolean pinRequired = (!fileInfo.isAllCanRead() && fileInfo.isUserCanReadWrite());

						if (pinRequired) {
							if (!checkPassword(applet, frame)) {
								return false;
							}
						}

						// The row is matched to a FileType by name; if no constant matches,
						// nothing is read or saved and the result is still true.
						for (FileType ft: FileType.values()) {
							if (ft.name().equals(fileInfo.getName())) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The whole file is read before the save dialog opens, so
								// cancelling the dialog discards data that was already read.
								applet.readFile(ft, baos);
								JFileChooser chooser = new JFileChooser(currentDirectory);
								chooser.setDialogTitle("Сохранить файл из устройства");
								chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
								chooser.setMultiSelectionEnabled(false);

								// Names containing CERTIFICATE get the crt extension, all others
								// txt; the same extension is used in the suggested name and the
								// dialog filter.
								String ext = "";
								if (fileInfo.getName().contains("CERTIFICATE")) {
									ext = "crt";
								} else {
									ext = "txt";
								}

								File f = new File(currentDirectory, fileInfo.getName() + "." + ext);
								chooser.setSelectedFile(f);
								chooser.setFileFilter(new FileNameExtensionFilter("Файлы (*." + ext + ")", ext));
								// A cancelled save dialog writes nothing and still counts as
								// success.
								if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
									currentDirectory = chooser.getCurrentDirectory();
									try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
										fos.write(baos.toByteArray());
										fos.flush();
									}
								}
								break;
							}
						}
					} catch (final Throwable t) {
						JOptionPane.showMessageDialog(frame, t.getMessage(),
								t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
						LOG.log(Level.WARNING, t.getMessage(), t);
						return false;
					}
					return true;
				}
			});
		} catch (final Throwable t) {
			JOptionPane.showMessageDialog(frame, t.getMessage(),
					t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
	}

	/**
	 * Sets a new user PIN; format and the second entry were checked in actionPerformed before this
	 * is reached.
	 */
	private void changePIN(final String deviceID) {
		if (deviceID == null)
			return;
		try {
			runCardCommand(deviceID, new Callback() {

				@Override
				public boolean run(BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
					try {
						// The current PIN is asked for only when the token has no verified
						// session.
						if (!checkPassword(applet, frame)) {
							return false;
						}
						applet.changePIN(new String(frame.pfNewPIN.getPassword()),
								new String(frame.pfNewPIN.getPassword()));
						JOptionPane.showMessageDialog(frame, "Новый PIN-код установлен",
								"Успешно", JOptionPane.INFORMATION_MESSAGE);
					} catch (final Throwable t) {
						JOptionPane.showMessageDialog(frame, t.getMessage(),
								t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
						LOG.log(Level.WARNING, t.getMessage(), t);
						return false;
					}
					return true;
				}
			});
		} catch (final Throwable t) {
			JOptionPane.showMessageDialog(frame, t.getMessage(),
					t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
	}


	/**
	 * Hands the display update to the event thread; a null pkcs7 updates the hash field and leaves
	 * the PKCS#7 text area as it was.
	 */
	private void showPkcs7(final byte[] hash, final byte[] pkcs7) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					frame.tfHash.setText(Hex.toHexString(hash));
					if (pkcs7 != null)
						frame.taPkcs7Base64.setText(Base64.toBase64String(pkcs7));
				} catch (final Throwable t) {
					LOG.log(Level.WARNING, t.getMessage(), t);
					frame.tfHash.setText("ошибка: " + t.getMessage());
				}
			}
		});
	}

	/**
	 * Recursively sets the enabled state on the panel and every component inside it, descending
	 * into nested panels and tabbed panes.
	 */
	private void setPanelEnabled(final JPanel panel, final Boolean isEnabled) {
		panel.setEnabled(isEnabled);
		Component[] components = panel.getComponents();
		for (Component component : components) {
			if (component instanceof JPanel)
				setPanelEnabled((JPanel) component, isEnabled);
			if (component instanceof JTabbedPane)
				setPanelEnabled((JTabbedPane) component, isEnabled);
			component.setEnabled(isEnabled);
		}
	}

	/**
	 * Same walk as the JPanel overload, so panels inside tabs and tabs inside panels are all
	 * reached.
	 */
	private void setPanelEnabled(final JTabbedPane panel, final Boolean isEnabled) {
		panel.setEnabled(isEnabled);
		Component[] components = panel.getComponents();
		for (Component component : components) {
			if (component instanceof JPanel)
				setPanelEnabled((JPanel) component, isEnabled);
			if (component instanceof JTabbedPane)
				setPanelEnabled((JTabbedPane) component, isEnabled);
			component.setEnabled(isEnabled);
		}
	}

	/**
	 * Returns true at once when the token already has a session; otherwise it prompts for the PIN
	 * and verifies it on the card. Cancel or a PIN that is not 1 to 8 digits returns false; a PIN
	 * the card rejects makes validatePIN throw, and that exception goes to the caller.
	 */
	public static boolean checkPassword(BAIKTokenEIMZOIntegration applet, JFrame frame)
			throws NumberFormatException, BAIKTokenException, IllegalAccessException {
		if (applet.getToken().getState().isHasSession())
			return true;
		// 8 is the field's display width in columns and does not limit how many characters can be
		// typed.
		JPasswordField pf = new JPasswordField(8);
		// The prompt has no parent window, so it is centred on the screen rather than over the
		// frame.
		if (JOptionPane.showConfirmDialog(null, pf, "Введите PIN-код", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
				passwordIcon) != JOptionPane.OK_OPTION) {
			return false;
		}
		String password = new String(pf.getPassword());
		// Surrounding whitespace is removed before the check, so " 1234 " is accepted as 1234.
		password = password.trim();

		if (!validPINCode(password.toCharArray(), 8)) {
			JOptionPane.showMessageDialog(frame,
					"PIN-код должен состоять из цифр длинной от 1 до 8 (включительно)",
					"Внимание", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		applet.validatePIN(password);
		return true;
	}

	/**
	 * Signs the current digest with the token's key and builds a PKCS#7 containing the
	 * three-certificate chain, either showing it as Base64 or saving it to a file. It uses hash
	 * and document as the last finished digest worker left them.
	 */
	private void createPkcs7(final String deviceID) {
		if (deviceID == null)
			return;
		try {
			runCardCommand(deviceID, new Callback() {

				@Override
				@SuppressWarnings("deprecation")
				public boolean run(BAIKTokenEIMZOIntegration applet) throws BAIKTokenException {
					try {
						if (!checkPassword(applet, frame)) {
							return false;
						}

						// All three certificates are read before any signing, so a missing or
						// unreadable file fails the whole operation through the catch below.
						PKI pki = new PKI(applet, provider);
						byte[] userCertRaw = pki.readFile(FileType.USER_CERTIFICATE);
						byte[] caCertRaw = pki.readFile(FileType.CA_CERTIFICATE);
						byte[] rootCertRaw = pki.readFile(FileType.ROOT_CERTIFICATE);

						X509CertificateHolder userCert = new X509CertificateHolder(userCertRaw);
						X509CertificateHolder caCert = new X509CertificateHolder(caCertRaw);
						X509CertificateHolder rootCert = new X509CertificateHolder(rootCertRaw);

						// Order is user, CA, root; chain[0] must be the signer's certificate
						// because its key algorithm picks the digest below.
						X509Certificate[] chain = new X509Certificate[] {
								new JcaX509CertificateConverter().setProvider(provider).getCertificate(userCert),
								new JcaX509CertificateConverter().setProvider(provider).getCertificate(caCert),
								new JcaX509CertificateConverter().setProvider(provider).getCertificate(rootCert),
						};

						// The signing time comes from the local clock and goes into the signed
						// attributes.
						Date now = new Date();
						byte[] signedAttributes = PKI.buildSignedAttributes(now, hash);

						// The digest used over the signed attributes follows the signer key's
						// algorithm, not necessarily the one used for the document hash.
						String digestAlgName = DefaultAlgParams.getDefaultDigestAlg(chain[0].getPublicKey().getAlgorithm());
						MessageDigest digest = MessageDigest.getInstance(digestAlgName, provider);
						digest.reset();
						digest.update(signedAttributes);
						byte[] saHash = digest.digest();
						// reverseByteArray works on saHash itself, so the token signs the bytes it
						// leaves there, not the raw digest. signedAttributes is not touched and
						// goes into the PKCS#7 as built.
						Functions.reverseByteArray(saHash);

						byte[] signature = applet.signHash(saHash);
						// The document bytes are always passed, and the attached radio button
						// decides how they are used.
						byte[] pkcs7 = pki.createPkcs7(hash, signature, signedAttributes, chain, document, frame.rbPkcs7Attached.isSelected());

						// The first sign-from tab shows the result on screen; any other tab saves
						// it to a file.
						if (frame.tpSignFrom.getSelectedIndex() == 0) {
							showPkcs7(hash, pkcs7);
							return true;
						}
						showPkcs7(hash, null);
						// curDir is local, so the folder chosen in this dialog is not stored in
						// currentDirectory.
						File curDir = currentDirectory;
						// Repeats the save dialog after each write failure until the write
						// succeeds, the user cancels, or the user answers No.
						do {
							JFileChooser chooser = new JFileChooser(curDir);
							chooser.setDialogTitle("Сохранить файл подписи");
							chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
							chooser.setMultiSelectionEnabled(false);
							// The suggested name is the signed file's name from the path field
							// plus .p7, placed in the current folder.
							File f = new File(frame.tfFilePath1.getText());
							chooser.setSelectedFile(new File(curDir, f.getName() + ".p7"));
							chooser.setFileFilter(new FileNameExtensionFilter("Файлы pkcs#7 (*.p7)", "p7"));
							// Cancelling after the signature was made still returns true, and the
							// PKCS#7 is then not kept anywhere.
							if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION)
								return true;
							curDir = chooser.getCurrentDirectory();
							// try-with-resources closes the stream whether or not the write
							// succeeds.
							try (FileOutputStream fos = new FileOutputStream(chooser.getSelectedFile())) {
								fos.write(pkcs7);
								fos.flush();
								return true;
							} catch (final Throwable t) {
								LOG.log(Level.WARNING, t.getMessage(), t);
								// Answering No breaks out of the loop, which ends at the final
								// return true.
								if (JOptionPane.showConfirmDialog(frame,
										"Ошибка сохранение файла " + t.getMessage() + ".\nПовторить сохранение ?", "Ошибка",
										JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
									break;
								}
							}

						} while (true);

					} catch (final Throwable t) {
						JOptionPane.showMessageDialog(frame, t.getMessage(),
								t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
						LOG.log(Level.WARNING, t.getMessage(), t);
						return false;
					}
					return true;
				}
			});
		} catch (final Throwable t) {
			JOptionPane.showMessageDialog(frame, t.getMessage(),
					t.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
	}

	/**
	 * Selecting a device reads its info; deselection resets to the first tab and disables the
	 * tabs. Switching devices fires DESELECTED for the old one before SELECTED for the new one.
	 */
	@Override
	public void itemStateChanged(final ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			String deviceID = (String) frame.cbReader.getSelectedItem();
			if (deviceID != null)
				getInfo(deviceID);
		} else {
			frame.tpPanels.setSelectedIndex(0);
			frame.tpPanels.setEnabled(false);
		}
	}

	/**
	 * The name must match a propertyIcons key for its icon to appear.
	 */
	private void addProperty(final List<Property> p, String name, String value) {
		p.add(new Property(name, value));
	}

	/**
	 * Empties both tables and the new-PIN fields, used whenever no device is usable.
	 */
	private void clearPropertiesTable() {
		fillPropertiesTable(new LinkedList<Property>());
		clearFilesTable();
		frame.pfNewPIN.setText("");
		frame.pfNewPIN2.setText("");
	}

	/**
	 * setModel rebuilds the table's columns, so widths and the icon renderer must be set again
	 * after every new model.
	 */
	private void fillPropertiesTable(List<Property> p) {
		frame.tProperties.setModel(PropertiesTableModel.build(p));
		frame.tProperties.getColumnModel().getColumn(0).setMaxWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setMinWidth(150);
		frame.tProperties.getColumnModel().getColumn(0).setPreferredWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setWidth(230);
		frame.tProperties.getColumnModel().getColumn(0).setCellRenderer(propertyIconRenderer);
	}
	/**
	 * Also disables every button in the read/write group.
	 */
	private void clearFilesTable() {
		fillFilesTable(new LinkedList<FileInfo>());
		Enumeration<AbstractButton> en = frame.bgReadWrite.getElements();
		while(en.hasMoreElements()) {
			en.nextElement().setEnabled(false);
		}
	}
	/**
	 * As with the properties table, the column widths and both renderers are set again after every
	 * model change.
	 */
	private void fillFilesTable(List<FileInfo> files) {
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

	/**
	 * Only makes the frame visible; main calls it on a newly started thread after init.
	 */
	@Override
	public void run() {
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Startup order matters: the provider and token library must exist before the window is built,
	 * because card and digest actions use the static fields.
	 */
	public static void main(String[] args) {
		// An already registered provider under this name is reused as is and is not passed to
		// YTProvider.configure here.
		if (Security.getProvider("BC") == null) {
			final BouncyCastleProvider bcp = new BouncyCastleProvider();
			// The provider is configured before it is registered.
			YTProvider.configure(bcp);
			Security.addProvider(bcp);
			provider = bcp;
		} else {
			provider = Security.getProvider("BC");
		}

		// spec and ecParams must name the same curve, since both go to the token library.
		spec = ECOzDSTNamedCurveTable.getParameterSpec(PKI.CURVE_NAME);
		ecParams = ECOzDSTNamedCurves.getByName(PKI.CURVE_NAME);

		try{
			tokenLibrary = new BAIKTokenLibrary(provider, spec, ecParams);
		} catch (final Throwable t) {
			// A failed library setup is only logged; the tool still opens but lists no devices.
			LOG.log(Level.WARNING, t.getMessage(), t);
		}

		// Nimbus is used only if installed; otherwise the default look and feel stays, and an
		// error setting it is only logged.
		try {
			for (final LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (final Throwable t) {
			LOG.log(Level.WARNING, t.getMessage(), t);
		}
		// init must run before the frame is shown, so it is called here and run is started only
		// afterwards.
		Application app = new Application();
		app.init();
		new Thread(app).start();
	}
}
