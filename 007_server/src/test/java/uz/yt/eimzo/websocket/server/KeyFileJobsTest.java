package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import uz.yt.eimzo.i18n.I18n;
import uz.yt.eimzo.kernel.utils.CommonUtils;

public class KeyFileJobsTest {
    private static String disk;

    @BeforeClass
    public static void startServer() throws Exception {
        start();
        File dir = Files.createTempDirectory("disk").toFile();
        CommonUtils.DEFAULT_NIX_PFX_DIRECTORY = dir.getAbsolutePath();
        disk = dir.getAbsolutePath() + File.separator;
        answer(I18n.t("button.allow"));
        assertTrue(call("pfx", "list_disks").get("disks").getAsJsonArray().toString().contains(disk));
    }

    private static String newPfx(String name, String password) throws Exception {
        JsonObject pair = call("pkcs10", "generate_keypair", "OZMST-286-2024-2", "");
        assertTrue(pair.toString(), pair.get("success").getAsBoolean());
        JsonObject saved = call("pfx", "save_temporary_pfx", disk, "", name, "key", pair.get("id").getAsString(), password, "CN=Test User,O=Org");
        assertTrue(saved.toString(), saved.get("success").getAsBoolean());
        JsonArray list = call("pfx", "list_certificates", disk).get("certificates").getAsJsonArray();
        for (int i = 0; i < list.size(); i++) {
            JsonObject k = list.get(i).getAsJsonObject();
            if (k.get("name").getAsString().equals(name)) {
                JsonObject loaded = call("pfx", "load_key", disk, k.get("path").getAsString(), name, k.get("alias").getAsString());
                assertTrue(loaded.toString(), loaded.get("success").getAsBoolean());
                return loaded.get("id").getAsString();
            }
        }
        throw new AssertionError(name + " is not listed: " + list);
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
        assertEquals(signed.get("signer_serial_number").getAsString(),
                info.get("pkcs7Info").getAsJsonObject().get("signers").getAsJsonArray().get(0).getAsJsonObject().get("signerId").getAsString());

        answer(I18n.t("button.ok"), "password123");
        JsonObject detached = call("pkcs7", "create_pkcs7", data, id, "yes");
        assertTrue(detached.toString(), detached.get("success").getAsBoolean());
        JsonObject other = call("pkcs7", "get_pkcs7_detached_info", Base64.toBase64String("other".getBytes()), detached.get("pkcs7_64").getAsString(), "");
        assertFalse(other.toString(), other.get("success").getAsBoolean());

        JsonObject chain = call("x509", "get_certificate_chain", id);
        assertTrue(chain.toString(), chain.get("success").getAsBoolean());
        String certificate = chain.get("certificates").getAsJsonArray().get(0).getAsString();
        JsonObject certInfo = call("x509", "get_certificate_info", certificate);
        assertTrue(certInfo.get("certificateInfo").getAsJsonObject().get("subjectName").getAsString().contains("Test User"));
    }

    @Test
    public void refusesAnUnknownKeyIdAndAnExistingFileName() throws Exception {
        assertEquals(-1010, call("pkcs7", "create_pkcs7", "AA==", "no-such-id", "no").get("status").getAsInt());
        newPfx("TAKEN", "password123");
        JsonObject pair = call("pkcs10", "generate_keypair", "OZMST-286-2024-2", "");
        JsonObject again = call("pfx", "save_temporary_pfx", disk, "", "TAKEN", "key", pair.get("id").getAsString(), "password123", "CN=Other");
        assertEquals(-2009, again.get("status").getAsInt());
    }
}
