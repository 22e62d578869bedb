/*
 * Stand-in ID card in the stand-in reader: answers SELECT and GET DATA 9F7F over T=1, and serves
 * its applet to EImzoAppletFactory.
 */
package standin.card;

import java.nio.ByteBuffer;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import uz.yt.idcard.applet.EImzoApplet;

public class StandInCard extends Card {
    private static final byte[] ATR_BYTES = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, 0x45, 0x2D, 0x49, 0x4D, 0x5A, 0x4F, 0x2D, 0x53, 0x49, 0x01, 0x10};

    private final CardState state = CardState.load();
    private final StandInApplet applet = new StandInApplet(state);
    private boolean connected = true;

    /**
     * Selects the applet; the same applet serves until the card is reset.
     */
    public EImzoApplet select() throws CardException {
        check();
        return applet;
    }

    public void deselect() {
    }

    private void check() {
        if (!connected) {
            throw new IllegalStateException("card is disconnected");
        }
    }

    @Override
    public ATR getATR() {
        return new ATR(ATR_BYTES);
    }

    @Override
    public String getProtocol() {
        return "T=1";
    }

    @Override
    public CardChannel getBasicChannel() {
        return new CardChannel() {
            @Override
            public Card getCard() {
                return StandInCard.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                check();
                if (command.getINS() == 0xA4) {
                    return new ResponseAPDU(new byte[]{(byte) 0x90, 0x00});
                }
                if (command.getINS() == 0xCA && command.getP1() == 0x9F && command.getP2() == 0x7F) {
                    byte[] cplc = state.cplc;
                    byte[] r = new byte[cplc.length + 5];
                    r[0] = (byte) 0x9F;
                    r[1] = 0x7F;
                    r[2] = (byte) cplc.length;
                    System.arraycopy(cplc, 0, r, 3, cplc.length);
                    r[r.length - 2] = (byte) 0x90;
                    return new ResponseAPDU(r);
                }
                return new ResponseAPDU(new byte[]{0x6D, 0x00});
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] c = new byte[command.remaining()];
                command.get(c);
                byte[] r = transmit(new CommandAPDU(c)).getBytes();
                response.put(r);
                return r.length;
            }

            // Closing this basic channel does nothing, whereas javax.smartcardio's
            // CardChannel.close throws IllegalStateException for the basic channel.
            @Override
            public void close() {
            }
        };
    }

    @Override
    public CardChannel openLogicalChannel() throws CardException {
        throw new CardException("no logical channels");
    }

    /**
     * No lock is taken, so unlike a real Card, beginExclusive and endExclusive keep no other
     * caller out.
     */
    @Override
    public void beginExclusive() {
    }

    @Override
    public void endExclusive() {
    }

    @Override
    public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
        throw new CardException("no control commands");
    }

    /**
     * With reset, the PIN validation is gone.
     */
    @Override
    public void disconnect(boolean reset) {
        // The reset flag is ignored: PIN validation is dropped either way, whereas
        // javax.smartcardio resets the card only when reset is true.
        connected = false;
        applet.validated = false;
    }
}
