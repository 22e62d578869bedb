/*
 * Runs the user tool's window end to end against a card reader. Setup makes a key on the card, has
 * a new test CA certify it, personalizes the card with that chain and opens the tool. Each test
 * then fills fields on the Swing event thread, clicks buttons and polls widgets until the expected
 * text appears. All tests share the static CA, card certificate, frame and PIN, so any test that
 * changes the PIN must set it back.
 */
package uz.yt.eimzo.idcard.usertool;

import static org.junit.Assert.*;
import static uz.yt.eimzo.kernel.gui.ToolTestSupport.*;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.card.StandInTerminalFactory;
import uz.yt.baikey.pki.TestCA;
import uz.yt.cipher.CipherUtil;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.idcard.usertool.gui.UserToolFrame;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;

public class CardToolTest {
    /**
     * The PIN the card is personalized with; every PIN field below is filled with it.
     */
    private static final String PIN = "12345678";
    private static TestCA ca;
    private static X509Certificate cardCertificate;
    private static UserToolFrame frame;

    /**
     * A fresh card with a key made on it, personalized with a chain from the run's CA, then the tool.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Deleting idcard.ser under the standin.dir directory starts the run with a fresh card, so
        // card state from an earlier run is not carried over.
        new File(System.getProperty("standin.dir"), "idcard.ser").delete();
        ca = new TestCA();
        // The key is made on the card through requestedKey and certified with the same subject;
        // its holder name and serial are checked later in the properties table.
        cardCertificate = ca.issue("CN=Card Holder,O=Org", requestedKey(TestCA.PROVIDER, CKCType.EIMZO, StandInTerminalFactory.READER, "CN=Card Holder,O=Org"));
        IDCardPlugin plugin = new IDCardPlugin();
        plugin.setProvider(TestCA.PROVIDER);
        Reply reply = new Reply();
        plugin.personalize(reply, PIN, b64(cardCertificate), b64(ca.ca), b64(ca.root));
        // The reply is JSON; it is checked for "success":true and shown whole when the check
        // fails.
        assertTrue(reply.json, reply.json.contains("\"success\":true"));

        Application.main(new String[0]);
        frame = window(UserToolFrame.class);
        click(frame.bUpdate);
        // Clicking update reads the card; more than five property rows means the read has
        // finished.
        waitFor(() -> String.valueOf(frame.tProperties.getRowCount() > 5), "true");
    }

    @Test
    public void listsTheReaderAndShowsThePersonalizedCard() throws Exception {
        assertEquals(StandInTerminalFactory.READER, onEdt(() -> String.valueOf(frame.cbReader.getSelectedItem())));
        String properties = column(frame.tProperties, 1);
        // The serial is compared as BigInteger.toString(16) gives it: lowercase hex with no
        // leading zeros.
        assertTrue(properties, properties.contains("v1.02") && properties.contains("Card Holder")
                && properties.contains(cardCertificate.getSerialNumber().toString(16)));
    }

    @Test
    public void hashesTheText() throws Exception {
        onEdt(() -> {
            frame.taText1.setText("text to hash");
            return null;
        });
        String expected = digest("text to hash");
        // Typing makes the tool hash the text; waitFor polls the field until it equals the digest
        // computed here.
        assertEquals(expected, waitFor(() -> frame.tfHash.getText(), expected));
    }

    @Test
    public void changesThePINAfterAWrongOne() throws Exception {
        // Order matters: the wrong old PIN is refused with 9 tries left, the right one changes it
        // to 11112222, and the last round restores PIN.
        for (String[] oldNew : new String[][]{{"87654321", "11112222"}, {PIN, "11112222"}, {"11112222", PIN}}) {
            onEdt(() -> {
                frame.pfPIN.setText(oldNew[0]);
                frame.pfNewPIN.setText(oldNew[1]);
                frame.pfNewPIN2.setText(oldNew[1]);
                return null;
            });
            click(frame.bChangePIN);
            String message = answer(null);
            assertEquals(oldNew[0].equals("87654321") ? String.format(I18n.t("pin.code.is.incorrect.device.will.lock.after.d.tries"), 9)
                    : I18n.t("new.pin.code.set"), message);
        }
    }

    @Test
    public void signsTheTextInBase64() throws Exception {
        String expected = digest("document");
        onEdt(() -> {
            frame.tpSignFrom.setSelectedIndex(0);
            // Clearing the area first means only a new signature can satisfy the wait below.
            frame.taPkcs7Base64.setText("");
            // a long text first: its slower digest must not replace the newer one
            frame.taText1.setText(new String(new char[1 << 21]).replace('\0', 'x'));
            frame.taText1.setText("document");
            frame.pfPINSign.setText(PIN);
            frame.rbPkcs7Attached.setSelected(true);
            return null;
        });
        // The hash must be the one of "document" before signing, or the signature would cover the
        // long text.
        waitFor(() -> frame.tfHash.getText(), expected);
        click(frame.bCreatePkcs7);
        // DER data begins with byte 0x30, so its Base64 begins with "M"; the result is then
        // verified as attached over the bytes of "document".
        String pkcs7 = waitFor(() -> frame.taPkcs7Base64.getText(), "M");
        verify(Base64.decode(pkcs7), "document".getBytes());
    }

    @Test
    public void hashesAndSignsAFileIntoP7() throws Exception {
        onEdt(() -> {
            frame.pfPINSign.setText(PIN);
            return null;
        });
        signFile(frame.tpSignFrom, frame.bChooseFile1, frame.tfHash, frame.bCreatePkcs7, null);
    }

    /**
     * USER_DATA_1 is open to all; USER_SECRET_1 is read with the PIN in the field too.
     */
    @Test
    public void writesReadsAndDeletesAFile() throws Exception {
        click(frame.bFilesList);
        // Thirteen rows means the file list has been read from the card.
        waitFor(() -> String.valueOf(frame.tFiles.getRowCount()), "13");
        File in = File.createTempFile("userdata", ".txt");
        File out = new File(in.getPath() + ".read");
        Files.write(in.toPath(), "user data".getBytes());
        for (int row : new int[]{6, 10}) {
            onEdt(() -> {
                frame.tFiles.setRowSelectionInterval(row, row);
                frame.pfPINFile.setText(PIN);
                return null;
            });
            String name = String.valueOf(onEdt(() -> frame.tFiles.getValueAt(row, 0)));
            click(frame.bWriteFile);
            answer(in);
            // "user data" is 9 bytes, so the size column shows 9 bytes once written and 0 after
            // deleting.
            String size = String.format(I18n.t("d.byte"), 9);
            assertEquals(size, waitFor(() -> String.valueOf(frame.tFiles.getValueAt(row, 1)), size));

            click(frame.bReadFile);
            answer(out);
            assertArrayEquals(name, "user data".getBytes(), written(out));
            out.delete();

            click(frame.bDeleteFile);
            assertEquals(String.format(I18n.t("delete.file.s"), name), answer(null));
            String deleted = String.format(I18n.t("d.byte"), 0);
            assertEquals(deleted, waitFor(() -> String.valueOf(frame.tFiles.getValueAt(row, 1)), deleted));
        }
        in.delete();
    }

    @Test
    public void makesTheECDHKeyWithACertificate() throws Exception {
        KeyPair peer = TestCA.generate();
        File certificate = File.createTempFile("peer", ".cer");
        Files.write(certificate.toPath(), ca.issue("CN=Peer", peer.getPublic()).getEncoded());
        onEdt(() -> {
            frame.pfPINKeyExchange.setText(PIN);
            frame.rbSHA256.setSelected(true);
            return null;
        });
        // At the window's default size the button shows whole in its tab.
        Rectangle visible = onEdt(() -> {
            frame.tpPanels.setSelectedIndex(4);
            // validate lays out the newly selected tab so the button's visible rectangle is
            // measured where it really sits.
            frame.validate();
            return frame.bChooseCert1.getVisibleRect();
        });
        // The visible part must equal the whole button; a positive width keeps an empty button
        // from passing.
        assertEquals(new Rectangle(frame.bChooseCert1.getSize()), visible);
        assertTrue(visible.width > 0);
        click(frame.bChooseCert1);
        answer(certificate);
        // ECDH gives both sides the same secret, so the peer's private key with the card
        // certificate yields what the tool computes on the card.
        String expected = Hex.toHexString(CipherUtil.makeSharedSecretKey(peer.getPrivate(), cardCertificate, null));
        assertEquals(expected, waitFor(() -> frame.tfDHKey.getText(), expected));
        certificate.delete();
    }
}
