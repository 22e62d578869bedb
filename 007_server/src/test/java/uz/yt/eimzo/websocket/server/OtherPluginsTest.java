/*
 * Exercises the pkcs7, x509, pkcs10, pfx, pki, fileio and several smaller plugins through the
 * shared server. The first test uses two PFX keys from one TestCA, FIRST and SECOND, with
 * different passwords. Their ids carry through signer appends, certificate checks, a renewal
 * request, a password change and an unload. The enrolment test links its two steps by the id
 * "enroll-1" and the ENROLLED file name. The last test checks file calls and the statuses returned
 * by the other plugins.
 */
package uz.yt.eimzo.websocket.server;

import static org.junit.Assert.*;
import static uz.yt.eimzo.websocket.server.ServerTestSupport.*;

import java.io.File;
import java.nio.file.Files;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

import uz.yt.baikey.pki.TestCA;
import uz.yt.eimzo.i18n.I18n;

public class OtherPluginsTest {

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        allowOrigin();
    }

    @Test
    public void appendsSignersAndChecksAnIssuer() throws Exception {
        TestCA ca = new TestCA();
        String first = issuedPfx(ca, "FIRST", "password123");
        String second = issuedPfx(ca, "SECOND", "password456");
        String data = Base64.toBase64String("document".getBytes());
        answer(I18n.t("button.ok"), "password123");
        JsonObject attached = call("pkcs7", "create_pkcs7", data, first, "no");
        answer(I18n.t("button.ok"), "password456");
        // SECOND's password is typed for the appended signature, and parsing the result back must
        // then show two signers.
        JsonObject twice = call("pkcs7", "append_pkcs7_attached", attached.get("pkcs7_64").getAsString(), second);
        assertTrue(twice.toString(), twice.get("success").getAsBoolean());
        assertEquals(2, call("pkcs7", "get_pkcs7_attached_info", twice.get("pkcs7_64").getAsString(), "")
                .get("pkcs7Info").getAsJsonObject().get("signers").getAsJsonArray().size());
        JsonObject detached = call("pkcs7", "create_pkcs7", data, first, "yes");
        // The detached form takes the original data along with the signature.
        JsonObject both = call("pkcs7", "append_pkcs7_detached", data, detached.get("pkcs7_64").getAsString(), second);
        assertTrue(both.toString(), both.get("success").getAsBoolean());
        // Verifying the attached signature with empty second and third arguments returns status
        // -1102.
        assertEquals(-1102, call("pkcs7", "verify_pkcs7_attached", attached.get("pkcs7_64").getAsString(), "", "").get("status").getAsInt());

        // ca.ca must verify with ca.root given as the second argument; the swapped pair must fail.
        assertTrue(call("x509", "verify_certificate", Base64.toBase64String(ca.ca.getEncoded()), Base64.toBase64String(ca.root.getEncoded())).get("success").getAsBoolean());
        assertFalse(call("x509", "verify_certificate", Base64.toBase64String(ca.root.getEncoded()), Base64.toBase64String(ca.ca.getEncoded())).get("success").getAsBoolean());
        answer(I18n.t("button.ok"), "password123");
        JsonObject request = call("pkcs10", "create_pkcs10_from_key", first, "CN=Renewed", "");
        assertTrue(request.toString(), request.get("success").getAsBoolean());
        // list_all_certificates takes no disk argument and must still list SECOND.
        assertTrue(call("pfx", "list_all_certificates").toString().contains("SECOND"));
        // change_password opens an agree window, then three OK windows. One text goes to each
        // window: the old password first, then the new one twice.
        answer(I18n.t("button.agree"));
        answer(3, I18n.t("button.ok"), "password456", "newpass12345", "newpass12345");
        JsonObject changed = call("pfx", "change_password", second);
        assertTrue(changed.toString(), changed.get("success").getAsBoolean());
        // SECOND is loaded again and checked with its new password.
        String reloaded = load("pfx", "SECOND");
        answer(I18n.t("button.ok"), "newpass12345");
        JsonObject verified = call("pfx", "verify_password", reloaded);
        assertTrue(verified.toString(), verified.get("success").getAsBoolean());
        assertTrue(call("pfx", "unload_key", first).get("success").getAsBoolean());
        // After the unload, FIRST's id gives -1010, the same status KeyFileJobsTest gets for an id
        // that was never loaded.
        assertEquals(-1010, call("pfx", "verify_password", first).get("status").getAsInt());
    }

    @Test
    public void enrollsANewPfx() throws Exception {
        String data = Base64.toBase64String("application".getBytes());
        // The password is typed twice, into the fields of the window that step1 opens.
        answer(I18n.t("button.ok"), "ABcdef123456", "ABcdef123456");
        // The arguments are the enrolment id, the algorithm name as given, "seed", the subject,
        // the OID as given, the file name and the data.
        JsonObject step1 = call("pki", "enroll_pfx_step1", "enroll-1", "OZMST-286-2024-2", "seed", "CN=Enrolled,O=Org", "1.2.860.3.2.2.1.1.1", "ENROLLED", data);
        assertTrue(step1.toString(), step1.get("success").getAsBoolean());
        org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest pkcs10 = new org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest(
                Base64.decode(step1.get("pkcs10_64").getAsString())).setProvider(Application.PROVIDER);
        TestCA ca = new TestCA();
        java.security.cert.X509Certificate[] chain = ca.chain(ca.issue("CN=Enrolled,O=Org", pkcs10.getPublicKey()));
        // Reusing the enrolment id links step2 to step1's key. step2 takes the chain TestCA issued
        // plus the data, and returns a signature.
        JsonObject step2 = call("pki", "enroll_pfx_step2", "enroll-1", Base64.toBase64String(chain[0].getEncoded()),
                Base64.toBase64String(chain[1].getEncoded()), Base64.toBase64String(chain[2].getEncoded()), data);
        assertTrue(step2.toString(), step2.get("success").getAsBoolean());
        assertTrue(call("pkcs7", "get_pkcs7_attached_info", step2.get("pkcs7_64").getAsString(), "").get("success").getAsBoolean());
        // Enrolment leaves ENROLLED.pfx under DSKEYS in the temporary disk folder.
        assertTrue(new File(disk, "DSKEYS/ENROLLED.pfx").exists());
    }

    @Test
    public void filesSeedsAndDeprecatedPlugins() throws Exception {
        File f = new File(disk, "file.txt");
        Files.write(f.toPath(), "text".getBytes());
        assertTrue(call("fileio", "load_file", f.getAbsolutePath()).get("success").getAsBoolean());
        // Loading a file that does not exist gives status -2003.
        assertEquals(-2003, call("fileio", "load_file", new File(disk, "none.txt").getAbsolutePath()).get("status").getAsInt());
        // Writing 22 zero bytes into the disk folder with "00" gives status -4000.
        assertEquals(-4000, call("fileio", "write_file", disk, Base64.toBase64String(new byte[22]), "00").get("status").getAsInt());
        assertTrue(call("randseed", "get", "netconf").get("success").getAsBoolean());
        assertTrue(call("certkey", "list_disks").get("success").getAsBoolean());
        // The cryptoauth and crl calls here both return -1101.
        assertEquals(-1101, call("cryptoauth", "get_digest_hex", "AA==").get("status").getAsInt());
        assertEquals(-1101, call("crl", "open_crl", "AA==").get("status").getAsInt());
    }
}
