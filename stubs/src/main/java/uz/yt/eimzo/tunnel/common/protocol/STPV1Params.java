/*
 * Stand-in for the maker's tunnel library: the STPV1 parameters, and the framing both sides
 * share (length-prefixed blobs and the two cipher streams).
 */
package uz.yt.eimzo.tunnel.common.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;

import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.tunnel.common.InputOutputStream;

public class STPV1Params {
    public static final String PROTOCOL = "STPV1";

    private final KeyExchange keyExchange;
    private final CipherEngine engine;
    private final Mode mode;
    private final byte[] dst;

    public STPV1Params(KeyExchange keyExchange, CipherEngine engine, Mode mode, byte[] dst) {
        this.keyExchange = keyExchange;
        this.engine = engine;
        this.mode = mode;
        this.dst = dst;
    }

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public byte[] getDst() {
        return dst;
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(PROTOCOL);
        out.writeUTF(keyExchange.name());
        out.writeUTF(engine.name());
        out.writeUTF(mode.name());
        writeBlob(out, dst);
    }

    public static STPV1Params read(DataInputStream in) throws IOException {
        if (!PROTOCOL.equals(in.readUTF())) {
            throw new IOException("not an " + PROTOCOL + " peer");
        }
        return new STPV1Params(KeyExchange.valueOf(in.readUTF()), CipherEngine.valueOf(in.readUTF()), Mode.valueOf(in.readUTF()), readBlob(in));
    }

    /**
     * The client writes with the first 8 bytes of iv and reads with the next 8; the server the
     * other way round.
     */
    public InputOutputStream encrypt(InputStream in, OutputStream out, byte[] key, byte[] iv, boolean client) {
        byte[] up = Arrays.copyOfRange(iv, 0, 8);
        byte[] down = Arrays.copyOfRange(iv, 8, 16);
        return new InputOutputStream(
                new CipherInputStream(in, CipherUtil.makeStreamCipher(engine, mode, key, client ? down : up, false)),
                new CipherOutputStream(out, CipherUtil.makeStreamCipher(engine, mode, key, client ? up : down, true)));
    }

    public static void writeBlob(DataOutputStream out, byte[] blob) throws IOException {
        out.writeInt(blob.length);
        out.write(blob);
        out.flush();
    }

    public static byte[] readBlob(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 65536) {
            throw new IOException("bad length " + n);
        }
        byte[] blob = new byte[n];
        in.readFully(blob);
        return blob;
    }
}
