/*
 * Builds a YTKS key store once for the class, then checks its password and signs with it. Setup
 * makes a key pair, a PKCS#10 request for it that must verify, and a three-certificate chain from
 * TestCA for the request's public key, then saves them with save_ytks and loads the store to get
 * the id every test call uses. The test checks a wrong and a right password, signs, unloads the
 * key and expects status -1010 when the unloaded id is used again.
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

import uz.yt.baikey.pki.TestCA;
import uz.yt.eimzo.i18n.I18n;

public class YtksJobsTest {
    private static String id;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        allowOrigin();
        TestCA ca = new TestCA();
        // The pair id returned here names the generated key pair in create_pkcs10 and save_ytks.
        String pair = call("pkcs10", "generate_keypair", "OZDST-1092-2009-2", "").get("id").getAsString();
        JsonObject request = call("pkcs10", "create_pkcs10", pair, "CN=Ytks User,O=Org", "1.2.860.3.2.2.1.1.1");
        JsonObject info = call("pkcs10", "get_pkcs10_info", request.get("pkcs10_64").getAsString());
        assertTrue(info.toString(), info.get("info").getAsJsonObject().get("verified").getAsBoolean());
        // The request is decoded again outside the server, with Application.PROVIDER, only to get
        // the public key that TestCA certifies.
        JcaPKCS10CertificationRequest pkcs10 = new JcaPKCS10CertificationRequest(Base64.decode(request.get("pkcs10_64").getAsString()))
                .setProvider(Application.PROVIDER);
        X509Certificate[] chain = ca.chain(ca.issue("CN=Ytks User,O=Org", pkcs10.getPublicKey()));
        // All three chain certificates are passed in index order after the pair id and password;
        // disk comes from ServerTestSupport.
        JsonObject saved = call("ytks", "save_ytks", disk, "", "YTKSKEY", "key", pair, "password123",
                Base64.toBase64String(chain[0].getEncoded()), Base64.toBase64String(chain[1].getEncoded()), Base64.toBase64String(chain[2].getEncoded()));
        assertTrue(saved.toString(), saved.get("success").getAsBoolean());
        id = load("ytks", "YTKSKEY");
    }

    @Test
    public void checksTheYtksPasswordAndSignsWithIt() throws Exception {
        // The wrong password is given first so that verify_password must fail before the right one
        // succeeds.
        answer(I18n.t("button.ok"), "wrong-password");
        assertFalse(call("ytks", "verify_password", id).get("success").getAsBoolean());
        answer(I18n.t("button.ok"), "password123");
        assertTrue(call("ytks", "verify_password", id).get("success").getAsBoolean());
        JsonObject signed = call("pkcs7", "create_pkcs7", Base64.toBase64String("document".getBytes()), id, "no");
        assertTrue(signed.toString(), signed.get("success").getAsBoolean());
        assertTrue(call("ytks", "unload_key", id).get("success").getAsBoolean());
        // After unload_key the same id gives status -1010 and not success.
        assertEquals(-1010, call("ytks", "verify_password", id).get("status").getAsInt());
    }
}
