/*
 * Stand-in for the maker's tunnel library: the last step of the handshake, over the encrypted
 * connection; a status message is a code byte and a UTF text.
 */
package uz.yt.eimzo.tunnel.common.handshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.dto.Agreement;

public abstract class FinishMessageHandler<T> {

    public abstract void handle(Context context, InputOutputStream ios, Agreement<T> agreement) throws Exception;

    public Message read(InputStream in) throws IOException {
        DataInputStream dis = new DataInputStream(in);
        byte code = dis.readByte();
        return new Message(code, dis.readUTF());
    }

    public void write(OutputStream out, byte code, String text) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeByte(code);
        dos.writeUTF(text);
        dos.flush();
    }

    public static class Message {
        private final byte code;
        private final String message;

        public Message(byte code, String message) {
            this.code = code;
            this.message = message;
        }

        public byte getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
