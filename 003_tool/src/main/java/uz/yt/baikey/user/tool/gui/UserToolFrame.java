/*
 * Builds the USB token tool's window as public Swing fields that other code and the UI tests reach
 * directly; the constructor only lays them out and attaches no listeners. A top bar holds the
 * token chooser and the refresh button. A tabbed pane holds four tabs, each assembled by tab()
 * from north, center and south parts through Forms.panel. There is no field for the current PIN:
 * TokenToolTest enters it in a dialog after pressing a button.
 */
package uz.yt.baikey.user.tool.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import uz.yt.eimzo.kernel.gui.Forms;

/**
 * The USB token tool's window. Tabs: information, PIN code, signature, files.
 */
public class UserToolFrame extends JFrame {
    /**
     * TokenToolTest expects the token serial as the selected item.
     */
    public JComboBox<String> cbReader = new JComboBox<>();
    public JButton bUpdate = new JButton("Обновить");
    public JTabbedPane tpPanels = new JTabbedPane();
    public JTable tProperties = new JTable();

    /**
     * Only the new PIN and its repeat; the current PIN is answered in a prompt after bChangePIN is
     * pressed.
     */
    public JPasswordField pfNewPIN = new JPasswordField(10);
    public JPasswordField pfNewPIN2 = new JPasswordField(10);
    public JButton bChangePIN = new JButton("Сменить PIN-код");

    /**
     * The addTab order below puts text at index 0 and file at index 1; TokenToolTest selects index
     * 0 to sign text.
     */
    public JTabbedPane tpSignFrom = new JTabbedPane();
    public JTextArea taText1 = new JTextArea(4, 40);
    public JTextField tfFilePath1 = new JTextField(30);
    public JButton bChooseFile1 = new JButton("Выбрать файл");
    /**
     * Shows the digest of the chosen input; the test expects the newest input's digest here.
     */
    public JTextField tfHash = new JTextField(40);
    public JRadioButton rbPkcs7Attached = new JRadioButton("Прикреплённая", true);
    public JRadioButton rbPkcs7Detached = new JRadioButton("Отсоединённая");
    public JButton bCreatePkcs7 = new JButton("Подписать");
    /**
     * Receives the PKCS#7 in Base64.
     */
    public JTextArea taPkcs7Base64 = new JTextArea(6, 40);

    public JTable tFiles = new JTable();
    public JLabel lFullDesc = new JLabel(" ");
    public JButton bFilesList = new JButton("Список файлов");
    public JButton bReadFile = new JButton("Прочитать");
    /**
     * Filled by the loop below, which here adds bReadFile alone.
     */
    public ButtonGroup bgReadWrite = new ButtonGroup();


    public UserToolFrame() {
        setTitle("USB-токен BAIK");
        // Closing the window exits the JVM.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel("Токен: "), BorderLayout.WEST);
        top.add(cbReader, BorderLayout.CENTER);
        top.add(bUpdate, BorderLayout.EAST);

        // Empty form on top, properties table in the center; the test reads column 1 for the
        // version, holder name and certificate serial.
        tab("Информация", "card.png", Forms.form(), new JScrollPane(tProperties), null);
        tab("PIN-код", "pin.png", Forms.form("Новый PIN-код", pfNewPIN, "Повторите PIN-код", pfNewPIN2), null, Forms.row(bChangePIN));

        tpSignFrom.addTab("Текст", new JScrollPane(taText1));
        tpSignFrom.addTab("Файл", Forms.row(tfFilePath1, bChooseFile1));
        // A separate group makes attached and detached exclusive, with attached selected at start.
        ButtonGroup attached = new ButtonGroup();
        attached.add(rbPkcs7Attached);
        attached.add(rbPkcs7Detached);
        JPanel sign = Forms.panel(tpSignFrom, Forms.form("Хэш", tfHash, "Подпись", Forms.row(rbPkcs7Attached, rbPkcs7Detached)),
                new JScrollPane(taPkcs7Base64));
        tab("Подпись", "certificate.png", null, sign, Forms.row(bCreatePkcs7));

        for (JButton b : new JButton[]{bReadFile}) {
            bgReadWrite.add(b);
        }
        // Files tab: description on top, file table in the center, list and read buttons at the
        // bottom.
        tab("Файлы", "file.png", Forms.form("Описание", lFullDesc),
                new JScrollPane(tFiles), Forms.row(bFilesList, bReadFile));

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(tpPanels, BorderLayout.CENTER);
        setSize(720, 520);
    }

    private void tab(String title, String icon, Component north, Component center, Component south) {
        // Icons are resolved next to this class on the classpath, so each name such as card.png
        // must exist in the same package.
        tpPanels.addTab(title, new ImageIcon(UserToolFrame.class.getResource(icon)), Forms.panel(north, center, south));
    }
}
