/*
 * Stand-in ID card: what the card keeps, saved to a file under the folder the system property
 * "standin.dir" names.
 */
package standin.card;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.EnumMap;

import uz.baik.token.eimzo.interfaces.FileType;
import uz.baik.token.eimzo.interfaces.State;

class CardState implements Serializable {
    private static final long serialVersionUID = 1L;

    State state = State.BLANK;
    String pin;
    int maxTries = 10;
    int tries = maxTries;
    BigInteger privateKey;
    EnumMap<FileType, byte[]> files = new EnumMap<>(FileType.class);
    byte[] hardwareUID = new byte[8];
    byte[] cplc = new byte[42];

    static File file() {
        File dir = new File(System.getProperty("standin.dir", System.getProperty("user.home") + "/.standin"));
        dir.mkdirs();
        return new File(dir, "idcard.ser");
    }

    static CardState load() {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file()))) {
            return (CardState) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            CardState s = new CardState();
            new SecureRandom().nextBytes(s.hardwareUID);
            System.arraycopy(s.hardwareUID, 0, s.cplc, 0, 8);
            return s;
        }
    }

    void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
            out.writeObject(this);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
