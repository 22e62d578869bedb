/*
 * Switches the device stand-ins on (java -javaagent:stubs.jar): the stand-in card reader becomes
 * the default terminal factory, and hid4java's HidApi calls the stand-in token's library instead
 * of the native hidapi. Their state is kept under the folder the system property "standin.dir"
 * names.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.security.Provider;
import java.security.Security;

import standin.card.StandInTerminalFactory;

public class Agent {

    public static void premain(String args, Instrumentation inst) {
        install();
        inst.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> c, ProtectionDomain pd, byte[] b) {
                if (!"org/hid4java/jna/HidApi".equals(name)) {
                    return null;
                }
                try {
                    return rename(b, "org/hid4java/jna/HidrawHidApiLibrary", "standin/token/StandInHidApi");
                } catch (IOException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        });
    }

    public static void install() {
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", StandInTerminalFactory.TYPE);
        Provider p = new Provider("StandIn", "1.0", "stand-in devices") {
        };
        p.put("TerminalFactory." + StandInTerminalFactory.TYPE, StandInTerminalFactory.class.getName());
        Security.addProvider(p);
    }

    /**
     * A device's saved state, or null when there is none yet.
     */
    public static Object load(String name) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public static void save(String name, Serializable state) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static File file(String name) {
        File dir = new File(System.getProperty("standin.dir", System.getProperty("user.home") + "/.standin"));
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * Replaces one name in a class file's constant pool.
     */
    static byte[] rename(byte[] b, String from, String to) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(in.readLong()); // magic and version
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            if (tag == 1) {
                String s = in.readUTF();
                out.writeUTF(s.equals(from) ? to : s);
                continue;
            }
            // Long and Double take two entries; the rest are indexes and small constants
            int size = tag == 5 || tag == 6 ? 8 : tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : 4;
            byte[] entry = new byte[size];
            in.readFully(entry);
            out.write(entry);
            i += size == 8 ? 1 : 0;
        }
        out.write(in.readAllBytes());
        return bytes.toByteArray();
    }
}
