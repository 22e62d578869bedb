/*
 * Stand-in for the maker's cipher library: the encrypted document is a DER sequence of the sender
 * and receiver certificates, the key exchange, the certificate store, the S-box, the mode, the IV,
 * the cipher text and a GOST 28147-89 MAC of the cipher text.
 */
package uz.yt.cipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithSBox;
import org.bouncycastle.util.Arrays;

import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.CipherInfo;
import uz.yt.cipher.dto.Content;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.cipher.dto.Participants;
import uz.yt.cipher.dto.StreamModeInfo;

public class DocumentCipher {
    private final Provider provider;

    public DocumentCipher(Provider provider) {
        this.provider = provider;
    }

    public byte[] encrypt(Content content, Participants participants, CipherInfo cipherInfo, byte[] key) throws Exception {
        StreamModeInfo smi = cipherInfo.getStreamModeInfo();
        StreamCipher cipher = CipherUtil.makeStreamCipher(cipherInfo.getEngine(), smi.getMode(), key, smi.getIv(), true);
        byte[] data = content.getData();
        byte[] encrypted = new byte[data.length];
        cipher.processBytes(data, 0, data.length, encrypted, 0);
        ASN1EncodableVector store = new ASN1EncodableVector();
        for (X509Certificate c : participants.getCertificateStore()) {
            store.add(new DEROctetString(c.getEncoded()));
        }
        return new DERSequence(new ASN1Encodable[]{
                new DEROctetString(participants.getSender().getEncoded()),
                new DEROctetString(participants.getReceiver().getEncoded()),
                new DERUTF8String(participants.getKeyExchange().name()),
                new DERSequence(store),
                new DERUTF8String(cipherInfo.getEngine().name()),
                new DERUTF8String(smi.getMode().name()),
                new DEROctetString(smi.getIv()),
                new DEROctetString(encrypted),
                new DEROctetString(mac(cipherInfo.getEngine(), key, encrypted))
        }).getEncoded();
    }

    public EncryptedDocument read(byte[] encoded) throws Exception {
        ASN1Sequence seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(encoded));
        List<X509Certificate> store = new ArrayList<>();
        for (ASN1Encodable c : ASN1Sequence.getInstance(seq.getObjectAt(3))) {
            store.add(certificate(c));
        }
        Participants participants = new Participants(certificate(seq.getObjectAt(0)), certificate(seq.getObjectAt(1)),
                KeyExchange.valueOf(text(seq.getObjectAt(2))), store);
        CipherInfo cipherInfo = new CipherInfo(CipherEngine.valueOf(text(seq.getObjectAt(4))),
                new StreamModeInfo(Mode.valueOf(text(seq.getObjectAt(5))), octets(seq.getObjectAt(6))));
        return new EncryptedDocument(participants, cipherInfo, octets(seq.getObjectAt(7)), octets(seq.getObjectAt(8)));
    }

    public byte[] decrypt(byte[] key, EncryptedDocument document) throws IOException {
        CipherInfo ci = document.getCipherInfo();
        if (!Arrays.constantTimeAreEqual(mac(ci.getEngine(), key, document.getEncrypted()), document.getMac())) {
            throw new IOException("the key does not decrypt this document");
        }
        StreamCipher cipher = CipherUtil.makeStreamCipher(ci.getEngine(), ci.getStreamModeInfo().getMode(), key, ci.getStreamModeInfo().getIv(), false);
        byte[] data = new byte[document.getEncrypted().length];
        cipher.processBytes(document.getEncrypted(), 0, data.length, data, 0);
        return data;
    }

    private static byte[] mac(CipherEngine engine, byte[] key, byte[] data) {
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new ParametersWithSBox(new KeyParameter(key), CipherUtil.sbox(engine)));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    private X509Certificate certificate(ASN1Encodable o) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", provider).generateCertificate(new ByteArrayInputStream(octets(o)));
    }

    private static byte[] octets(ASN1Encodable o) {
        return ASN1OctetString.getInstance(o).getOctets();
    }

    private static String text(ASN1Encodable o) {
        return DERUTF8String.getInstance(o).getString();
    }
}
