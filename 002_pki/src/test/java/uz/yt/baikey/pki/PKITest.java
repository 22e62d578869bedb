/*
 * Tests PKI.createPkcs7, which builds a PKCS#7 from a hash, a signature made elsewhere over signed
 * attributes, and a certificate chain; DocumentVerifier then checks the result. The steps run in
 * this order: digest the document, build signed attributes from that digest, sign those
 * attributes, then assemble. A second test checks that makeCertificatePolicyAttributes refuses a
 * list containing a malformed OID.
 */
package uz.yt.baikey.pki;

import static org.junit.Assert.*;

import java.io.IOException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.CMSException;
import org.junit.Test;

import uz.yt.cams.us.common.context.Context;
import uz.yt.cams.us.common.pki.DocumentVerifier;
import uz.yt.cams.us.common.pki.dto.Pkcs7Info;
import uz.yt.cams.us.common.pki.dto.Pkcs7SignerInfo;
import uz.yt.pkix.DefaultAlgParams;

public class PKITest {

    @Test
    public void createsPkcs7FromHashAndSignature() throws Exception {
        TestCA ca = new TestCA();
        KeyPair user = TestCA.generate();
        X509Certificate[] chain = ca.chain(ca.issue("CN=User", user.getPublic()));
        byte[] document = "document".getBytes();

        String digestAlg = DefaultAlgParams.getDefaultDigestAlg(TestCA.KEY_ALG);
        byte[] hash = MessageDigest.getInstance(digestAlg, TestCA.PROVIDER).digest(document);
        // The signature covers the signed attributes, not the document, so the hash has to be
        // built into them before signing.
        byte[] signedAttributes = PKI.buildSignedAttributes(new Date(), hash);
        Signature s = Signature.getInstance(DefaultAlgParams.getDefaultSignatureAlg(TestCA.KEY_ALG), TestCA.PROVIDER);
        s.initSign(user.getPrivate());
        s.update(signedAttributes);
        byte[] signature = s.sign();

        PKI pki = new PKI(null, TestCA.PROVIDER);
        byte[] pkcs7 = pki.createPkcs7(hash, signature, signedAttributes, chain, document, true);
        Pkcs7Info info = new DocumentVerifier(TestCA.PROVIDER, null).verifyPkcs7Attached(new Context(), pkcs7);
        Pkcs7SignerInfo signer = info.iterator().next();
        // The signer found in the PKCS#7 must be the leaf certificate and carry the exact
        // signature bytes passed in.
        assertEquals(chain[0].getSerialNumber(), signer.getSignerId().getSerialNumber());
        assertArrayEquals(signature, signer.getSignature());

        // Same hash and signature around different content: the content's digest no longer matches
        // the one in the signed attributes, so verification must throw CMSException.
        byte[] changed = pki.createPkcs7(hash, signature, signedAttributes, chain, "changed".getBytes(), true);
        try {
            new DocumentVerifier(TestCA.PROVIDER, null).verifyPkcs7Attached(new Context(), changed);
            fail("a signature over another document was accepted");
        } catch (CMSException expected) {
        }
    }

    @Test
    public void policyListWithMalformedOidIsRefused() throws Exception {
        // Two valid OIDs separated by a comma give a collection of size 1.
        assertEquals(1, PKI.makeCertificatePolicyAttributes("1.2.860.3.2.2.1.1.1,1.2.3").size());
        try {
            // Either exception type counts as a refusal.
            PKI.makeCertificatePolicyAttributes("1.2.860.3.2.2.1.1.1,not-an-oid");
            fail();
        } catch (IllegalArgumentException | IOException expected) {
        }
    }
}
