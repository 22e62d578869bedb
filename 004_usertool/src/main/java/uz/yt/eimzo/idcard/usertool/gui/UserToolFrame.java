/*
 * Builds the ID card tool's window as public Swing fields for other code to wire and read; the
 * constructor only lays them out and adds no listeners. Unlike the USB token window, PINs are
 * typed into fields on each tab, and the files tab can also write and delete and shows free space.
 * A fifth tab takes a certificate and SHA-1 or SHA-256 for a shared key shown in tfDHKey. Each tab
 * is assembled by tab() from north, center and south parts through Forms.panel.
 */
package uz.yt.eimzo.idcard.usertool.gui;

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
 * The ID card tool's window. Tabs: information, PIN code, signature, files, key agreement.
 */
public class UserToolFrame extends JFrame {
    public JComboBox<String> cbReader = new JComboBox<>();
    public JButton bUpdate = new JButton("Обновить");
    public JTabbedPane tpPanels = new JTabbedPane();
    public JTable tProperties = new JTable();

    /**
     * Each tab has its own PIN field (change, sign, files, key agreement), so typing on one tab
     * does not fill another.
     */
    public JPasswordField pfPIN = new JPasswordField(10);
    public JPasswordField pfNewPIN = new JPasswordField(10);
    public JPasswordField pfNewPIN2 = new JPasswordField(10);
    public JButton bChangePIN = new JButton("Сменить PIN-код");

    /**
     * The addTab order below puts text at index 0 and file at index 1.
     */
    public JTabbedPane tpSignFrom = new JTabbedPane();
    public JTextArea taText1 = new JTextArea(4, 40);
    public JTextField tfFilePath1 = new JTextField(30);
    public JButton bChooseFile1 = new JButton("Выбрать файл");
    public JTextField tfHash = new JTextField(40);
    public JPasswordField pfPINSign = new JPasswordField(10);
    public JRadioButton rbPkcs7Attached = new JRadioButton("Прикреплённая", true);
    public JRadioButton rbPkcs7Detached = new JRadioButton("Отсоединённая");
    public JButton bCreatePkcs7 = new JButton("Подписать");
    public JTextArea taPkcs7Base64 = new JTextArea(6, 40);

    public JTable tFiles = new JTable();
    public JLabel lFullDesc = new JLabel(" ");
    /**
     * Shows free space on the files tab.
     */
    public JLabel lFreeSpaceLeft = new JLabel(" ");
    public JPasswordField pfPINFile = new JPasswordField(10);
    public JButton bFilesList = new JButton("Список файлов");
    public JButton bReadFile = new JButton("Прочитать");
    public JButton bWriteFile = new JButton("Записать");
    public JButton bDeleteFile = new JButton("Удалить");
    /**
     * The loop below puts the read, write and delete buttons in this group.
     */
    public ButtonGroup bgReadWrite = new ButtonGroup();

    public JPasswordField pfPINKeyExchange = new JPasswordField(10);
    public JTextField tfFilePath2 = new JTextField(30);
    public JButton bChooseCert1 = new JButton("Выбрать сертификат");
    public JRadioButton rbSHA1 = new JRadioButton("SHA-1");
    /**
     * SHA-256 starts selected; the group below makes the two choices exclusive.
     */
    public JRadioButton rbSHA256 = new JRadioButton("SHA-256", true);
    public JTextField tfDHKey = new JTextField(40);

    public UserToolFrame() {
        setTitle("E-IMZO ID-карта");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel("Считыватель: "), BorderLayout.WEST);
        top.add(cbReader, BorderLayout.CENTER);
        top.add(bUpdate, BorderLayout.EAST);

        tab("Информация", "card.png", Forms.form(), new JScrollPane(tProperties), null);
        // Current PIN, new PIN and its repeat are all on this form, unlike the USB token window,
        // which asks for the current PIN in a prompt.
        tab("PIN-код", "pin.png", Forms.form("PIN-код", pfPIN, "Новый PIN-код", pfNewPIN, "Повторите PIN-код", pfNewPIN2), null, Forms.row(bChangePIN));

        tpSignFrom.addTab("Текст", new JScrollPane(taText1));
        tpSignFrom.addTab("Файл", Forms.row(tfFilePath1, bChooseFile1));
        ButtonGroup attached = new ButtonGroup();
        attached.add(rbPkcs7Attached);
        attached.add(rbPkcs7Detached);
        // The signing PIN sits between the hash and the attached or detached choice.
        JPanel sign = Forms.panel(tpSignFrom, Forms.form("Хэш", tfHash, "PIN-код", pfPINSign, "Подпись", Forms.row(rbPkcs7Attached, rbPkcs7Detached)),
                new JScrollPane(taPkcs7Base64));
        tab("Подпись", "certificate.png", null, sign, Forms.row(bCreatePkcs7));

        for (JButton b : new JButton[]{bReadFile, bWriteFile, bDeleteFile}) {
            bgReadWrite.add(b);
        }
        // Files tab: PIN, free space and description on top, the file table in the center, four
        // action buttons at the bottom.
        tab("Файлы", "file.png", Forms.form("PIN-код", pfPINFile, "Свободно", lFreeSpaceLeft, "Описание", lFullDesc),
                new JScrollPane(tFiles), Forms.row(bFilesList, bReadFile, bWriteFile, bDeleteFile));

        ButtonGroup hash = new ButtonGroup();
        hash.add(rbSHA1);
        hash.add(rbSHA256);
        // The path field takes what the button leaves of the form's column.
        JPanel cert = new JPanel(new BorderLayout(4, 0));
        cert.add(tfFilePath2, BorderLayout.CENTER);
        cert.add(bChooseCert1, BorderLayout.EAST);
        // Key agreement tab puts everything in the north form and passes no center or south part.
        tab("Общий ключ", "locked_data.png", Forms.form("PIN-код", pfPINKeyExchange, "Сертификат", cert,
                "Хэш", Forms.row(rbSHA1, rbSHA256), "Ключ", tfDHKey), null, null);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(tpPanels, BorderLayout.CENTER);
        // Same fixed size as the USB token window.
        setSize(720, 520);
    }

    private void tab(String title, String icon, Component north, Component center, Component south) {
        // Icons are resolved next to this class on the classpath, so locked_data.png and the other
        // names must exist in this package.
        tpPanels.addTab(title, new ImageIcon(UserToolFrame.class.getResource(icon)), Forms.panel(north, center, south));
    }
}
