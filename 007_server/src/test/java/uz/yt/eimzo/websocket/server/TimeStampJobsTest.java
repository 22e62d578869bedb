/*
 * Runs the server's tsaclient and pkcs7 jobs through ServerTestSupport's call helper. A
 * TimeStampServer started for the class acts as the TSA, and both tests share it. The first test
 * builds token requests, fetches tokens and reads their info, then signs with a new PFX key and
 * attaches a token made over that signature. The second test checks that an unreachable TSA and a
 * value that is not a token are both refused.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import standin.tsa.TimeStampServer;
import uz.yt.eimzo.i18n.I18n;

public class TimeStampJobsTest {
    private static TimeStampServer tsa;
    private static String url;

    @BeforeClass
    public static void startServers() throws Exception {
        start();
        tsa = new TimeStampServer();
        // The TSA URL uses the port that start(0) returns, so no port is fixed here; every call
        // that passes url reaches this server.
        url = "http://127.0.0.1:" + tsa.start(0) + "/";
        allowOrigin();
    }

    @AfterClass
    public static void stopTsa() {
        // Only the TSA is stopped here; it stays up for both tests until the class ends.
        tsa.stop();
    }

    @Test
    public void requestsGetsAndReadsTimeStampTokens() throws Exception {
        // The job input is the Base64 text of the bytes of "document"; the second test builds the
        // same value.
        String data = Base64.toBase64String("document".getBytes());
        JsonObject request = call("tsaclient", "get_timestamp_token_request_for_data", data);
        assertTrue(request.toString(), request.get("success").getAsBoolean());
        // The hex string "0a0b0c" stands as the signature here, and only the success flags of
        // these calls are checked, not their content.
        assertTrue(call("tsaclient", "get_timestamp_token_request_for_signature", "0a0b0c").get("success").getAsBoolean());
        assertTrue(call("tsaclient", "get_timestamp_token_for_signature", "0a0b0c", url).get("success").getAsBoolean());

        JsonObject token = call("tsaclient", "get_timestamp_token_for_data", data, url);
        assertTrue(token.toString(), token.get("success").getAsBoolean());
        JsonObject info = call("tsaclient", "get_timestamp_token_info", token.get("timestampToken_64").getAsString()).get("info").getAsJsonObject();
        assertTrue(info.toString(), info.get("verified").getAsBoolean());
        assertEquals("CN=Stand-in TSA", info.get("certificates").getAsJsonArray().get(0).getAsJsonObject().get("subjectName").getAsString());

        String id = newPfx("TSKEY", "password123");
        // answer is given the OK label and the password before create_pkcs7, which signs with the
        // password-protected key.
        answer(I18n.t("button.ok"), "password123");
        JsonObject signed = call("pkcs7", "create_pkcs7", data, id, "no");
        // The stamp is taken over this signature's signature_hex, so it matches the signer named
        // by signer_serial_number.
        JsonObject stamp = call("tsaclient", "get_timestamp_token_for_signature", signed.get("signature_hex").getAsString(), url);
        JsonObject attached = call("pkcs7", "attach_timestamp_token_pkcs7", signed.get("pkcs7_64").getAsString(),
                signed.get("signer_serial_number").getAsString(), stamp.get("timestampToken_64").getAsString());
        assertTrue(attached.toString(), attached.get("success").getAsBoolean());
        // Attaching token, which was made over the document data and not over this signature, must
        // fail; only a token over the signature is accepted.
        assertFalse(call("pkcs7", "attach_timestamp_token_pkcs7", signed.get("pkcs7_64").getAsString(),
                signed.get("signer_serial_number").getAsString(), token.get("timestampToken_64").getAsString()).get("success").getAsBoolean());
    }

    @Test
    public void refusesAnUnreachableTsaAndANonToken() throws Exception {
        String data = Base64.toBase64String("document".getBytes());
        // Loopback port 1 is used as a TSA address where no server is expected, so fetching a
        // token must fail.
        assertFalse(call("tsaclient", "get_timestamp_token_for_data", data, "http://127.0.0.1:1/").get("success").getAsBoolean());
        // Plain Base64 data that is not a token gives no info.
        assertFalse(call("tsaclient", "get_timestamp_token_info", data).get("success").getAsBoolean());
    }
}
