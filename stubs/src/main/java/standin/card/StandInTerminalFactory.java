/*
 * Stand-in card reader: one reader holding the stand-in ID card, made the default terminal
 * factory by standin.Agent.
 */
package standin.card;

import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StandInTerminalFactory extends TerminalFactorySpi {
    public static final String TYPE = "StandIn";
    public static final String READER = "Stand-in Reader 0";

    public StandInTerminalFactory(Object parameter) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        CardTerminal terminal = new CardTerminal() {
            @Override
            public String getName() {
                return READER;
            }

            @Override
            public Card connect(String protocol) throws CardException {
                if (!"T=1".equals(protocol) && !"*".equals(protocol)) {
                    throw new CardException("protocol " + protocol + " is not supported");
                }
                // Each connect returns a new card with its state reloaded from file, whereas
                // javax.smartcardio returns the same Card for a repeat connect with one protocol.
                return new StandInCard();
            }

            @Override
            public boolean isCardPresent() {
                return true;
            }

            // Both waits return at once, ignoring the timeout.
            @Override
            public boolean waitForCardPresent(long timeout) {
                return true;
            }

            @Override
            public boolean waitForCardAbsent(long timeout) {
                return false;
            }
        };
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                return state == State.CARD_ABSENT ? Collections.emptyList() : Collections.singletonList(terminal);
            }

            @Override
            public boolean waitForChange(long timeout) {
                return false;
            }
        };
    }
}
