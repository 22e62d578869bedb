/*
 * End-to-end test of token jobs through the running server. It lists the one token, loads its key,
 * makes a PKCS#10 request, has a test CA issue a three-certificate chain, and personalizes the
 * token with it. It then signs, signs again after a wrong PIN and reads the chain back. Each call
 * that needs confirmation is preceded by answer with the OK button's text and, where needed, the
 * PIN. It ends with the menu's token toggle and the list_ckc checks.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import java.io.File;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import uz.yt.baikey.pki.TestCA;
import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.websocket.server.menu.ext.CKCBaikTokenCheckBoxItem;
import uz.yt.eimzo.websocket.server.menu.ext.CKCIDCardCheckBoxItem;

public class BAIKTokenJobsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // Removes token.ser from the standin.dir directory before the server starts, so state
        // saved by an earlier run is not picked up.
        new File(System.getProperty("standin.dir"), "token.ser").delete();
        start();
        allowOrigin();
    }

    @Test
    public void personalizesTheTokenAndSignsWithIt() throws Exception {
        JsonObject tokens = call("baikey", "list_tokens");
        // Exactly one token must be listed, and the JSON serves as the failure message; its serial
        // is kept for the list_ckc checks.
        assertEquals(tokens.toString(), 1, tokens.get("tokens").getAsJsonArray().size());
        String serial = tokens.get("tokens").getAsJsonArray().get(0).getAsString();
        // The returned id names the loaded key in the later pkcs10, pkcs7 and x509 calls.
        String id = call("baikey", "load_key", "/USB/", "", "BAIKToken", "baikey").get("id").getAsString();

        answer(I18n.t("button.ok"));
        JsonObject request = call("pkcs10", "create_pkcs10", id, "CN=Token Holder,O=Org", "1.2.860.3.2.2.1.1.1");
        assertTrue(request.toString(), request.get("success").getAsBoolean());
        JcaPKCS10CertificationRequest pkcs10 = new JcaPKCS10CertificationRequest(Base64.decode(request.get("pkcs10_64").getAsString()))
                .setProvider(Application.PROVIDER);
        TestCA ca = new TestCA();
        // The chain goes to personalize as chain[0], chain[1] and chain[2], after 1234, the same
        // value later given at the PIN prompts.
        X509Certificate[] chain = ca.chain(ca.issue("CN=Token Holder,O=Org", pkcs10.getPublicKey()));
        JsonObject personalized = call("baikey", "personalize", "1234",
                Base64.toBase64String(chain[0].getEncoded()), Base64.toBase64String(chain[1].getEncoded()), Base64.toBase64String(chain[2].getEncoded()));
        assertTrue(personalized.toString(), personalized.get("success").getAsBoolean());

        answer(I18n.t("button.ok"), "1234");
        JsonObject signed = call("pkcs7", "create_pkcs7", Base64.toBase64String("document".getBytes()), id, "no");
        assertTrue(signed.toString(), signed.get("success").getAsBoolean());
        // The signer serial is compared as lowercase hex without leading zeros, as
        // BigInteger.toString(16) gives it.
        assertEquals(chain[0].getSerialNumber().toString(16), signed.get("signer_serial_number").getAsString());

        // a wrong PIN shows the tries left and asks again
        assertTrue(call("baikey", "clear_saved_pin_codes").get("success").getAsBoolean());
        answer(3, I18n.t("button.ok"), "9999", "", "1234");
        JsonObject retried = call("pkcs7", "create_pkcs7", Base64.toBase64String("document".getBytes()), id, "yes");
        assertTrue(retried.toString(), retried.get("success").getAsBoolean());

        answer(I18n.t("button.ok"), "1234");
        JsonObject certificates = call("x509", "get_certificate_chain", id);
        // The chain read back from the token must hold all three certificates written by
        // personalize.
        assertEquals(certificates.toString(), 3, certificates.get("certificates").getAsJsonArray().size());

        // the menu's token toggle, information and PIN check, with the card left out of the lists
        CKCBaikTokenCheckBoxItem token = new CKCBaikTokenCheckBoxItem();
        // Turning the token item off must hide its serial from list_ckc, and turning it on must
        // show it again.
        toggle(token, false);
        assertFalse(call("ckc", "list_ckc").toString().contains(serial));
        toggle(token, true);
        assertTrue(call("ckc", "list_ckc").toString().contains(serial));
        menuInfoAndPINCheck(new CKCIDCardCheckBoxItem(), "1234");
    }
}
