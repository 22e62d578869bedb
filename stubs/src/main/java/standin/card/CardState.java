/*
 * Stand-in ID card: what the card keeps, saved to a file under the folder the system property
 * "standin.dir" names.
 */
package standin.card;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.EnumMap;

import standin.Agent;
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

    static CardState load() {
        CardState s = (CardState) Agent.load("idcard.ser");
        if (s == null) {
            s = new CardState();
            new SecureRandom().nextBytes(s.hardwareUID);
            System.arraycopy(s.hardwareUID, 0, s.cplc, 0, 8);
        }
        return s;
    }

    void save() {
        Agent.save("idcard.ser", this);
    }
}
