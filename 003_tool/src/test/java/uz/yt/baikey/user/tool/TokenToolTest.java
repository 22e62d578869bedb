/*
 * End-to-end test of the USB token tool. It starts from a fresh token, personalizes it through
 * BAIKTokenPlugin with a chain from a test CA, launches the application and drives UserToolFrame's
 * public components. ToolTestSupport helpers run code on the event thread, click buttons, answer
 * dialogs and wait for field values. All tests share the static fields set in start() and the one
 * token, so each test that changes the PIN leaves it as PIN when it ends.
 */
package uz.yt.baikey.user.tool;

import static org.junit.Assert.*;
import static uz.yt.eimzo.kernel.gui.ToolTestSupport.*;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import uz.yt.baikey.pki.TestCA;
import uz.yt.baikey.user.tool.gui.UserToolFrame;
import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.plugin.baikey.BAIKTokenPlugin;

public class TokenToolTest {
    private static final String PIN = "12345678";
    private static X509Certificate[] chain;
    private static String serial;
    private static UserToolFrame frame;

    /**
     * A fresh token with a key made on it, personalized with a chain from the run's CA, then the tool.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Removing token.ser first makes each run start with an empty token.
        new File(System.getProperty("standin.dir"), "token.ser").delete();
        BAIKTokenPlugin plugin = new BAIKTokenPlugin();
        plugin.setProvider(TestCA.PROVIDER);
        // The first listed serial is what cbReader should show later.
        serial = BAIKTokenPlugin.listTokens().get(0);
        TestCA ca = new TestCA();
        // requestedKey yields the public key that the CA certifies, under the same subject that is
        // passed to it.
        chain = ca.chain(ca.issue("CN=Token Holder,O=Org", requestedKey(TestCA.PROVIDER, CKCType.BAIK, serial, "CN=Token Holder,O=Org")));
        Reply reply = new Reply();
        // Writes the PIN and the three certificates, leaf, CA and root, as Base64; the JSON reply
        // must report success.
        plugin.personalize(reply, PIN, b64(chain[0]), b64(chain[1]), b64(chain[2]));
        assertTrue(reply.json, reply.json.contains("\"success\":true"));

        Application.main(new String[0]);
        frame = window(UserToolFrame.class);
        click(frame.bUpdate);
        // Waits for the value to show the given text: more than five property rows means the token
        // information has loaded.
        waitFor(() -> String.valueOf(frame.tProperties.getRowCount() > 5), "true");
    }

    @Test
    public void listsTheTokenAndShowsItsInformation() throws Exception {
        assertEquals(serial, onEdt(() -> String.valueOf(frame.cbReader.getSelectedItem())));
        String properties = column(frame.tProperties, 1);
        // toByteArray keeps a leading zero byte for a serial with its top bit set, so the hex is
        // built in the same form the tool shows; serial 3 gives "03".
        assertTrue(properties, properties.contains("v1.00") && properties.contains("Token Holder")
                && properties.contains(Hex.toHexString(chain[0].getSerialNumber().toByteArray())));
    }

    @Test
    public void changesThePINAfterAWrongOne() throws Exception {
        // Three rounds: a wrong old PIN is refused, the right one changes the PIN to 11112222,
        // then it goes back to PIN so later tests still sign with it.
        for (String[] oldNew : new String[][]{{"87654321", "11112222"}, {PIN, "11112222"}, {"11112222", PIN}}) {
            onEdt(() -> {
                frame.pfNewPIN.setText(oldNew[1]);
                frame.pfNewPIN2.setText(oldNew[1]);
                return null;
            });
            click(frame.bChangePIN);
            // The old PIN goes into the prompt that follows the click; the next dialog's message
            // reports success or the not-confirmed error.
            answer(null, oldNew[0]);
            assertEquals(oldNew[0].equals("87654321") ? "PIN-код пользователя не подтвержден." : "Новый PIN-код установлен", answer(null));
        }
    }

    @Test
    public void hashesAndSignsTheTextInBase64() throws Exception {
        String expected = digest("document");
        onEdt(() -> {
            frame.tpSignFrom.setSelectedIndex(0);
            frame.taPkcs7Base64.setText("");
            // a long text first: its slower digest must not replace the newer one
            frame.taText1.setText(new String(new char[1 << 21]).replace('\0', 'x'));
            frame.taText1.setText("document");
            frame.rbPkcs7Attached.setSelected(true);
            return null;
        });
        assertEquals(expected, waitFor(() -> frame.tfHash.getText(), expected));
        click(frame.bCreatePkcs7);
        answer(null, PIN);
        // A Base64 DER SEQUENCE begins with M, so waiting for M means the signature is in; verify
        // then checks it against the text's bytes.
        verify(Base64.decode(waitFor(() -> frame.taPkcs7Base64.getText(), "M")), "document".getBytes());
    }

    @Test
    public void hashesAndSignsAFileIntoP7() throws Exception {
        // signFile drives the file tab through the chooser, the hash field and the sign button
        // with the PIN.
        signFile(frame.tpSignFrom, frame.bChooseFile1, frame.tfHash, frame.bCreatePkcs7, PIN);
    }

    @Test
    public void listsTheFilesAndReadsOne() throws Exception {
        click(frame.bFilesList);
        // After personalization the three certificate sectors are listed, one per row.
        assertEquals("USER_CERTIFICATE\nCA_CERTIFICATE\nROOT_CERTIFICATE\n", waitFor(() -> column(frame.tFiles, 0), "ROOT"));
        File out = File.createTempFile("user", ".crt");
        onEdt(() -> {
            frame.tFiles.setRowSelectionInterval(0, 0);
            return null;
        });
        click(frame.bReadFile);
        // The save dialog gets the temporary file; the bytes written must equal the leaf
        // certificate's DER encoding.
        answer(out);
        assertArrayEquals(chain[0].getEncoded(), written(out));
        out.delete();
    }
}
