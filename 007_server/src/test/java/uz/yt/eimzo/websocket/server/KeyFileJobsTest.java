/*
 * Signs with PFX keys that newPfx makes on the shared temporary disk, and checks the error
 * statuses for an unknown key id and for a file name already in use. The server and the disk
 * folder are shared by every test class in the JVM, so each key file name used here must not be
 * used anywhere else.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import uz.yt.eimzo.i18n.I18n;

public class KeyFileJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        start();
        allowOrigin();
        // The disk listing must include the temporary folder that start created.
        assertTrue(call("pfx", "list_disks").get("disks").getAsJsonArray().toString().contains(disk));
    }

    @Test
    public void signsWithATemporaryPfxAndReadsTheSignature() throws Exception {
        String id = newPfx("SIGNKEY", "password123");
        String data = Base64.toBase64String("document".getBytes());
        answer(I18n.t("button.ok"), "password123");
        JsonObject signed = call("pkcs7", "create_pkcs7", data, id, "no");
        assertTrue(signed.toString(), signed.get("success").getAsBoolean());
        JsonObject info = call("pkcs7", "get_pkcs7_attached_info", signed.get("pkcs7_64").getAsString(), "");
        assertTrue(info.toString(), info.get("success").getAsBoolean());
        // The serial number in the reply must equal the signerId of the first signer parsed back
        // from the signature.
        assertEquals(signed.get("signer_serial_number").getAsString(),
                info.get("pkcs7Info").getAsJsonObject().get("signers").getAsJsonArray().get(0).getAsJsonObject().get("signerId").getAsString());

        answer(I18n.t("button.ok"), "password123");
        JsonObject detached = call("pkcs7", "create_pkcs7", data, id, "yes");
        assertTrue(detached.toString(), detached.get("success").getAsBoolean());
        // A "yes" signature checked against different data must not succeed.
        JsonObject other = call("pkcs7", "get_pkcs7_detached_info", Base64.toBase64String("other".getBytes()), detached.get("pkcs7_64").getAsString(), "");
        assertFalse(other.toString(), other.get("success").getAsBoolean());

        JsonObject chain = call("x509", "get_certificate_chain", id);
        assertTrue(chain.toString(), chain.get("success").getAsBoolean());
        String certificate = chain.get("certificates").getAsJsonArray().get(0).getAsString();
        JsonObject certInfo = call("x509", "get_certificate_info", certificate);
        // "Test User" comes from the subject DN that newPfx uses.
        assertTrue(certInfo.get("certificateInfo").getAsJsonObject().get("subjectName").getAsString().contains("Test User"));
    }

    @Test
    public void refusesAnUnknownKeyIdAndAnExistingFileName() throws Exception {
        // A key id that was never loaded gives status -1010.
        assertEquals(-1010, call("pkcs7", "create_pkcs7", "AA==", "no-such-id", "no").get("status").getAsInt());
        newPfx("TAKEN", "password123");
        JsonObject pair = call("pkcs10", "generate_keypair", "OZMST-286-2024-2", "");
        // Saving a second file named TAKEN on the same disk is refused with status -2009.
        JsonObject again = call("pfx", "save_temporary_pfx", disk, "", "TAKEN", "key", pair.get("id").getAsString(), "password123", "CN=Other");
        assertEquals(-2009, again.get("status").getAsInt());
    }
}
