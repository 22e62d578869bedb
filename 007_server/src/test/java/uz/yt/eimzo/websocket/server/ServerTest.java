/*
 * Checks server replies before and after origin permission. version and apidoc answer any origin
 * without a dialog, an allowed origin reaches plugin functions, and a denied origin and a bad API
 * key get error statuses.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import uz.yt.eimzo.i18n.I18n;

public class ServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        start();
    }

    @Test
    public void answersVersionAndApidocWithoutPermission() throws Exception {
        // other.example is never allowed, and these requests carry no plugin field.
        JsonObject version = JsonParser.parseString(callText("http://other.example", "{\"name\":\"version\"}")).getAsJsonObject();
        assertEquals("1", version.get("major").getAsString());
        String apidoc = callText("http://other.example", "{\"name\":\"apidoc\"}");
        // apidoc must be a JSON array with more than ten entries that mentions "pfx".
        assertTrue(JsonParser.parseString(apidoc).getAsJsonArray().size() > 10);
        assertTrue(apidoc.contains("\"pfx\""));
    }

    @Test
    public void servesAnOriginTheUserAllows() throws Exception {
        allowOrigin();
        JsonObject reply = call("app", "get_jvm_version");
        assertTrue(reply.get("success").getAsBoolean());
        assertEquals(System.getProperty("java.version"), reply.get("message").getAsString());
        // An unknown function name gives status 0, and list_certificates with an empty disk
        // argument gives -1000.
        JsonObject unknown = call("app", "no_such_function");
        assertEquals(0, unknown.get("status").getAsInt());
        JsonObject missingArg = call("pfx", "list_certificates", "");
        assertEquals(-1000, missingArg.get("status").getAsInt());
    }

    @Test
    public void refusesADeniedOriginAndAnInvalidApiKey() throws Exception {
        // The Deny answer clicks the permission dialog that this new origin opens.
        answer(I18n.t("button.deny"));
        JsonObject denied = JsonParser.parseString(callText("http://denied.example",
                "{\"plugin\":\"app\",\"name\":\"get_jvm_version\",\"arguments\":[]}")).getAsJsonObject();
        assertEquals(-1022, denied.get("status").getAsInt());
        // The apikey arguments are a domain and the key "00".
        JsonObject apikey = JsonParser.parseString(callText("http://denied.example",
                "{\"name\":\"apikey\",\"arguments\":[\"denied.example\",\"00\"]}")).getAsJsonObject();
        assertEquals(-1020, apikey.get("status").getAsInt());
    }
}
