/*
 * Test helpers that drive the signing tools' Swing windows from a test thread that is not the
 * event dispatch thread. They poll for showing windows and dialogs, and run every widget read and
 * write on the event dispatch thread through onEdt. Buttons that open modal dialogs are clicked
 * with invokeLater, which leaves the test thread free to answer those dialogs. signFile chains
 * click, answer, waitFor and written into one file-signing run and ends with verify. Reply keeps a
 * page reply as JSON for tests that call plugins directly.
 */
package uz.yt.eimzo.kernel.gui;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.google.gson.Gson;

import uz.yt.eimzo.kernel.gui.controller.dto.CKCType;
import uz.yt.eimzo.kernel.gui.controller.helper.SupportedTokenUIHelpers;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.ws.WSSession;

/**
 * Drives the two tools' windows from a test: their buttons, the dialogs they open, and checks of
 * the signatures they make.
 */
public class ToolTestSupport {

    /**
     * Polls Window.getWindows every 100 ms, up to 100 times (about ten seconds), and returns the
     * first showing window of the type; otherwise the test fails.
     */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window");
    }

    /**
     * Runs the callable on the event dispatch thread and returns its result; when already on that
     * thread it calls directly, because invokeAndWait must not be called from it.
     */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return c.call();
        }
        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final variables.
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception e) {
                // A checked exception is wrapped so the Runnable can throw it; invokeAndWait then
                // reports it to the caller as an InvocationTargetException.
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    /**
     * Re-reads the value on the EDT every 100 ms, up to 100 times, until it contains expected. It
     * returns the last value read even when the wait ran out, so the caller's assertion shows what
     * was there.
     */
    public static String waitFor(Callable<String> c, String expected) throws Exception {
        String value = null;
        for (int i = 0; i < 100; i++) {
            value = onEdt(c);
            if (value != null && value.contains(expected)) {
                break;
            }
            Thread.sleep(100);
        }
        return value;
    }

    /**
     * Clicks later, as the tools' dialogs are modal.
     */
    public static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Depth-first search that checks each child before descending into it and returns the first
     * component of the type, or null.
     */
    private static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Answers the next dialog: a file chooser gets the file, a PIN field the text, and a message is
     * said yes to; returns the message.
     */
    public static String answer(File file, String text) throws Exception {
        // Polls up to 200 times at 100 ms for any showing JDialog and answers the first one found;
        // a file chooser takes priority over a PIN field or a message pane.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return onEdt(() -> {
                        JFileChooser chooser = find(w, JFileChooser.class);
                        if (chooser != null) {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                            return file.getName();
                        }
                        JPasswordField pin = find(w, JPasswordField.class);
                        if (pin != null) {
                            pin.setText(text);
                        }
                        // When no chooser was found, the dialog must hold a JOptionPane; setting
                        // its value to YES_OPTION answers it, and its message text is returned.
                        JOptionPane pane = find(w, JOptionPane.class);
                        pane.setValue(JOptionPane.YES_OPTION);
                        return String.valueOf(pane.getMessage());
                    });
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    public static String answer(File file) throws Exception {
        return answer(file, null);
    }

    /**
     * One column of a table, a line per row.
     */
    public static String column(JTable table, int column) throws Exception {
        // Reads the table on the EDT; each cell goes through StringBuilder.append, so a null cell
        // shows as "null".
        return onEdt(() -> {
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < table.getRowCount(); r++) {
                sb.append(table.getValueAt(r, column)).append('\n');
            }
            return sb.toString();
        });
    }

    /**
     * A page's connection that keeps the last reply, as JSON.
     */
    public static class Reply implements WSSession {
        /**
         * Overwritten by each send, so only the latest reply is kept; null until the first one.
         */
        public String json;

        @Override
        public boolean sendText(String text) {
            json = text;
            return true;
        }

        @Override
        public boolean sendJson(Object response) {
            json = new Gson().toJson(response);
            return true;
        }
    }

    /**
     * A key made on a device through its helper's PKCS#10 path, as the request carries it.
     */
    public static PublicKey requestedKey(Provider provider, CKCType type, String device, String subject) throws Exception {
        JsonResponse[] resp = {null};
        // The helper puts its reply into the one-element array, and the test fails when it returns
        // false.
        assertTrue(SupportedTokenUIHelpers.get(type).createPkcs10(provider, device, subject, "1.2.860.3.2.2.1.1.1", resp));
        // The reply becomes a JSON tree to read its base64 pkcs10_64 field, which is decoded and
        // parsed so the public key comes from the request itself.
        String pkcs10 = new Gson().toJsonTree(resp[0]).getAsJsonObject().get("pkcs10_64").getAsString();
        return new JcaPKCS10CertificationRequest(Base64.decode(pkcs10)).setProvider(provider).getPublicKey();
    }

    public static String b64(X509Certificate c) throws Exception {
        return Base64.toBase64String(c.getEncoded());
    }

    public static String digest(String text) throws Exception {
        // Hashes the default-charset bytes with the named digest from the BC provider and returns
        // lowercase hex, the form compared with the tool's hash field.
        return Hex.toHexString(MessageDigest.getInstance("OZDST-1106-2009-2-A", Security.getProvider("BC")).digest(text.getBytes()));
    }

    /**
     * The bytes of a file the tool writes, once written.
     */
    public static byte[] written(File file) throws Exception {
        // Waits up to 50 times 100 ms while the file is still empty, then reads it in any case.
        for (int i = 0; i < 50 && file.length() == 0; i++) {
            Thread.sleep(100);
        }
        return Files.readAllBytes(file.toPath());
    }

    /**
     * A tool's signing of a file into a .p7: its file tab, the chooser, the file's hash, the sign
     * button and, when pin is given, the PIN dialog; then checks the saved signature.
     */
    public static void signFile(JTabbedPane from, AbstractButton choose, JTextField hash, AbstractButton sign, String pin) throws Exception {
        // The signature file sits beside the document as its name plus .p7, the path the save
        // chooser is given below.
        File document = File.createTempFile("document", ".txt");
        File p7 = new File(document.getPath() + ".p7");
        Files.write(document.toPath(), "file document".getBytes());
        String expected = digest("file document");
        onEdt(() -> {
            from.setSelectedIndex(1);
            return null;
        });
        click(choose);
        // Answers the open chooser with the document; the tool then shows its hash, which must
        // match the digest computed here.
        answer(document);
        assertEquals(expected, waitFor(hash::getText, expected));
        click(sign);
        if (pin != null) {
            // The PIN dialog gets the pin with no file, since a PIN field and not a chooser is
            // expected there.
            answer(null, pin);
        }
        // The save chooser comes last and gets the .p7 path; written then waits for the tool to
        // fill the file.
        answer(p7);
        verify(written(p7), "file document".getBytes());
        document.delete();
        p7.delete();
    }

    /**
     * Checks that the PKCS#7 carries the document and a valid signature by its certificate.
     */
    public static void verify(byte[] pkcs7, byte[] document) throws Exception {
        CMSSignedData signed = new CMSSignedData(pkcs7);
        // The signature must be attached: its signed content must equal the document bytes
        // exactly.
        assertArrayEquals(document, (byte[]) signed.getSignedContent().getContent());
        // Only the first signer is checked, against the first certificate whose id matches the
        // signer's, using the BC provider.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(Security.getProvider("BC")).build(certificate)));
    }
}
