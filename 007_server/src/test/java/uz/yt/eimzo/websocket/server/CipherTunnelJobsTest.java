/*
 * Tests of the cipher and tunnel plugins through the running server. setUp writes a JKS truststore
 * holding the test CA root, issues a PFX key for a sender and one for a recipient, and reads the
 * recipient's certificate, which every encryption targets. Encryption uses the sender key and
 * decryption the recipient key, each preceded by answer with that key's password. The tunnel test
 * starts a TunnelServer on a free port and checks the status codes returned before and at the
 * server certificate check.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import uz.yt.baikey.pki.TestCA;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.tunnel.server.TunnelServer;

public class CipherTunnelJobsTest {
    /**
     * Written in the working directory and deleted in tearDown.
     */
    private static final File TEST_TRUSTSTORE = new File(System.getProperty("user.dir"), "test-truststore.jks");
    private static TestCA ca;
    private static String sender;
    private static String recipient;
    private static String recipientCertificate;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        allowOrigin();
        ca = new TestCA();
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("root", ca.root);
        try (FileOutputStream out = new FileOutputStream(TEST_TRUSTSTORE)) {
            ks.store(out, "12345678".toCharArray());
        }
        sender = issuedPfx(ca, "SENDER", "password123");
        recipient = issuedPfx(ca, "RECIPIENT", "password456");
        answer(I18n.t("button.ok"), "password456");
        // The first certificate of the recipient's chain, in base64, is the encryption target in
        // every test.
        recipientCertificate = call("x509", "get_certificate_chain", recipient).get("certificates").getAsJsonArray().get(0).getAsString();
    }

    @AfterClass
    public static void tearDown() {
        TEST_TRUSTSTORE.delete();
    }

    private static JsonObject encrypt(String data, String engine, String mode) throws Exception {
        answer(I18n.t("button.ok"), "password123");
        // The arguments are the data, the sender key, the recipient certificate, the CA
        // certificate in base64, the engine and the mode.
        return call("cipher", "encrypt_document", data, sender, recipientCertificate,
                Base64.toBase64String(ca.ca.getEncoded()), engine, mode);
    }

    @Test
    public void encryptsForTheRecipientWhoDecrypts() throws Exception {
        String data = Base64.toBase64String("secret".getBytes());
        // Both the empty engine and mode pair and GOST28147_E_B with OFB must round-trip, and the
        // decrypted result must name the sender.
        for (String[] em : new String[][]{{"", ""}, {"GOST28147_E_B", "OFB"}}) {
            JsonObject encrypted = encrypt(data, em[0], em[1]);
            assertTrue(encrypted.toString(), encrypted.get("success").getAsBoolean());
            answer(I18n.t("button.ok"), "password456");
            JsonObject decrypted = call("cipher", "decrypt_document", encrypted.get("encrypted_64").getAsString(), recipient);
            assertTrue(decrypted.toString(), decrypted.get("success").getAsBoolean());
            assertEquals(data, decrypted.get("data_64").getAsString());
            assertTrue(decrypted.get("sender").getAsJsonObject().get("subjectName").getAsString().contains("CN=SENDER"));
        }
        // A key of the ytks kind must also encrypt for the same recipient.
        String ytks = issued("ytks", ca, "YTKSSENDER", "password789");
        answer(I18n.t("button.ok"), "password789");
        JsonObject encrypted = call("cipher", "encrypt_document", data, ytks, recipientCertificate, Base64.toBase64String(ca.ca.getEncoded()), "", "");
        assertTrue(encrypted.toString(), encrypted.get("success").getAsBoolean());
        answer(I18n.t("button.ok"), "password456");
        assertEquals(data, call("cipher", "decrypt_document", encrypted.get("encrypted_64").getAsString(), recipient).get("data_64").getAsString());
    }

    @Test
    public void refusesAnUnknownEngineAndAKeyThatIsNotTheRecipients() throws Exception {
        // An unknown engine name must give status -2000.
        assertEquals(-2000, call("cipher", "encrypt_document", "AA==", sender, recipientCertificate,
                Base64.toBase64String(ca.ca.getEncoded()), "NO_SUCH", "").get("status").getAsInt());
        // a failure inside the function is answered under its own name, not the reflection wrapper's
        JsonObject failed = call("cipher", "encrypt_document", "AA==", sender, recipientCertificate,
                Base64.toBase64String(ca.ca.getEncoded()), null, null);
        assertTrue(failed.toString(), failed.toString().contains("NullPointerException"));
        JsonObject encrypted = encrypt(Base64.toBase64String("secret".getBytes()), "", "");
        answer(I18n.t("button.ok"), "password123");
        // Decrypting with the sender's key, which the document was not encrypted for, must give
        // -2007.
        assertEquals(-2007, call("cipher", "decrypt_document", encrypted.get("encrypted_64").getAsString(), sender).get("status").getAsInt());
    }

    @Test
    public void tunnelStopsAtTheServerCertificateCheck() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed before the tunnel
        // server binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String[] args = {"127.0.0.1", String.valueOf(port), "0=127.0.0.1:1"};
        Thread server = new Thread(() -> {
            try {
                TunnelServer.main(args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // A fixed two-second pause gives the tunnel server time to start listening.
        Thread.sleep(2000);
        // Before the tunnel property below is set, create_tunnel with 0 must give -1027.
        assertEquals(-1027, call("tunnel", "create_tunnel", "0", sender).get("status").getAsInt());
        // The property key is "tunnel." plus the hex of "localhost", and its value points at the
        // tunnel server started above.
        System.setProperty("tunnel." + Hex.toHexString("localhost".getBytes()), "127.0.0.1:" + port);
        // With the property set, 256 must give -1024.
        assertEquals(-1024, call("tunnel", "create_tunnel", "256", sender).get("status").getAsInt());
        answer(I18n.t("button.ok"), "password123");
        JsonObject refused = call("tunnel", "create_tunnel", "0", sender);
        assertFalse(refused.toString(), refused.get("success").getAsBoolean());
        // The call with 0 and the sender's password must fail with a reason containing
        // "ertificat", which matches both "Certificate" and "certificate".
        assertTrue(refused.toString(), refused.get("reason").getAsString().contains("ertificat"));
    }
}
