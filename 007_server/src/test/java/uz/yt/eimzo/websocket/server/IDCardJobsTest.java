/*
 * Runs one long card scenario through the WebSocket API, and each step depends on the ones before
 * it. The card key loaded first gives the id used throughout. create_pkcs10 on that key yields a
 * request that TestCA certifies, and personalize writes the resulting chain to the card with PIN
 * 1234 before any signing happens. The test then checks signing, a wrong-PIN retry, PIN prompting
 * with remembering off, the ckc and CPLC calls, encryption both ways between the card and a PFX
 * peer, and the menu items. Every dialog a call opens is answered by answer threads queued just
 * before that call.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import standin.card.StandInTerminalFactory;
import uz.yt.baikey.pki.TestCA;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.gui.controller.CKCPINCodeDialogController;
import uz.yt.eimzo.websocket.server.menu.ext.CKCBaikTokenCheckBoxItem;

public class IDCardJobsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Both steps do nothing if another test class in the same JVM already started the server
        // or let the origin in.
        start();
        allowOrigin();
    }

    @Test
    public void personalizesTheCardAndSignsWithIt() throws Exception {
        // list_readers must report the reader named by StandInTerminalFactory.READER before the
        // card key is loaded.
        assertTrue(call("idcard", "list_readers").get("readers").getAsJsonArray().toString().contains(StandInTerminalFactory.READER));
        // The returned id names the card key in every later card call of this test.
        String id = call("idcard", "load_key", "/USB/", "", "IDCARD", "idcard").get("id").getAsString();

        // These two answer threads run at the same time, and each clicks the first newly opened
        // window showing its button: one OK window, then two windows with the current Swing look
        // and feel's Yes label.
        answer(I18n.t("button.ok"));
        answer(2, javax.swing.UIManager.getString("OptionPane.yesButtonText"));
        JsonObject request = call("pkcs10", "create_pkcs10", id, "CN=Card Holder,O=Org", "1.2.860.3.2.2.1.1.1");
        assertTrue(request.toString(), request.get("success").getAsBoolean());
        // The provider is set so the request's public key is built with the application's provider
        // before TestCA certifies it.
        JcaPKCS10CertificationRequest pkcs10 = new JcaPKCS10CertificationRequest(Base64.decode(request.get("pkcs10_64").getAsString()))
                .setProvider(Application.PROVIDER);
        TestCA ca = new TestCA();
        X509Certificate[] chain = ca.chain(ca.issue("CN=Card Holder,O=Org", pkcs10.getPublicKey()));
        answer(I18n.t("button.ok"));
        // The arguments are the PIN followed by the three certificates, in the order ca.chain
        // returned them.
        JsonObject personalized = call("idcard", "personalize", "1234",
                Base64.toBase64String(chain[0].getEncoded()), Base64.toBase64String(chain[1].getEncoded()), Base64.toBase64String(chain[2].getEncoded()));
        assertTrue(personalized.toString(), personalized.get("success").getAsBoolean());

        // The PIN is typed into the prompt that create_pkcs7 opens.
        answer(I18n.t("button.ok"), "1234");
        JsonObject signed = call("pkcs7", "create_pkcs7", Base64.toBase64String("document".getBytes()), id, "no");
        assertTrue(signed.toString(), signed.get("success").getAsBoolean());
        JsonObject info = call("pkcs7", "get_pkcs7_attached_info", signed.get("pkcs7_64").getAsString(), "");
        assertTrue(info.toString(), info.get("success").getAsBoolean());

        // a wrong PIN shows the tries left and asks again
        assertTrue(call("idcard", "clear_saved_pin_codes").get("success").getAsBoolean());
        answer(3, I18n.t("button.ok"), "9999", "", "1234");
        // This call passes "yes" where the one above passed "no"; KeyFileJobsTest reads the "yes"
        // form back as a detached signature.
        JsonObject retried = call("pkcs7", "create_pkcs7", Base64.toBase64String("document".getBytes()), id, "yes");
        assertTrue(retried.toString(), retried.get("success").getAsBoolean());

        // with the remember box off the typed PIN is not kept, so the next call asks again
        CKCPINCodeDialogController.saveRememberPIN(false);
        // Clearing the saved PINs makes the next card call prompt for the PIN.
        assertTrue(call("idcard", "clear_saved_pin_codes").get("success").getAsBoolean());
        answer(I18n.t("button.ok"), "1234");
        JsonObject certificates = call("x509", "get_certificate_chain", id);
        assertEquals(3, certificates.get("certificates").getAsJsonArray().size());
        // Cancelling this prompt makes the chain request fail with status -5001.
        answer(I18n.t("button.cancel"));
        assertEquals(-5001, call("x509", "get_certificate_chain", id).get("status").getAsInt());
        // Remembering is switched back on for the steps that follow.
        CKCPINCodeDialogController.saveRememberPIN(true);
        assertTrue(call("ckc", "supported_ckc").get("success").getAsBoolean());
        assertTrue(call("ckc", "list_ckc").toString().contains(StandInTerminalFactory.READER));
        assertTrue(call("idcard", "clear_saved_pin_codes").get("success").getAsBoolean());
        JsonObject cplc = call("idcard", "get_encrypted_signed_cplc", "0123456789abcdef");
        // Only the length of the returned value is checked, which must be more than 64 characters.
        assertTrue(cplc.toString(), cplc.get("encryptedSignedCPLC").getAsString().length() > 64);

        // documents to and from the card, trusting the run's CA
        java.io.File trust = new java.io.File(System.getProperty("user.dir"), "test-truststore.jks");
        java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
        // load(null, null) initialises an empty keystore, and setCertificateEntry throws without
        // it.
        ks.load(null, null);
        ks.setCertificateEntry("root", ca.root);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(trust)) {
            ks.store(out, "12345678".toCharArray());
        }
        // The finally block deletes the trust file even when a step fails.
        try {
            // The peer PFX is issued by the same TestCA. chain[1] from the card's chain is sent as
            // the CA certificate in both directions.
            String peer = issuedPfx(ca, "CARDPEER", "password123");
            answer(I18n.t("button.ok"), "password123");
            String peerCertificate = call("x509", "get_certificate_chain", peer).get("certificates").getAsJsonArray().get(0).getAsString();
            String data = Base64.toBase64String("secret".getBytes());
            String caCertificate = Base64.toBase64String(chain[1].getEncoded());
            answer(I18n.t("button.ok"), "1234");
            // Encrypts from the card key, with the PIN typed by the answer above, to the peer
            // certificate; the peer then decrypts the result and must get the original bytes back.
            JsonObject fromCard = call("cipher", "encrypt_document", data, id, peerCertificate, caCertificate, "", "");
            assertTrue(fromCard.toString(), fromCard.get("success").getAsBoolean());
            JsonObject decrypted = call("cipher", "decrypt_document", fromCard.get("encrypted_64").getAsString(), peer);
            assertEquals(decrypted.toString(), data, decrypted.get("data_64").getAsString());
            // In the reverse direction the peer key encrypts to the card's chain[0] certificate,
            // and the card decrypts after a PIN prompt.
            JsonObject toCard = call("cipher", "encrypt_document", data, peer, Base64.toBase64String(chain[0].getEncoded()), caCertificate, "", "");
            answer(I18n.t("button.ok"), "1234");
            JsonObject onCard = call("cipher", "decrypt_document", toCard.get("encrypted_64").getAsString(), id);
            assertEquals(onCard.toString(), data, onCard.get("data_64").getAsString());
        } finally {
            trust.delete();
        }

        // the menu's information and PIN check, with the token left out of the lists
        menuInfoAndPINCheck(new CKCBaikTokenCheckBoxItem(), "1234");
    }
}
