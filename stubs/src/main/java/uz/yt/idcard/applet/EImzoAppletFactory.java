/*
 * Stand-in for the maker's ID card applet library: serves the applet of the stand-in card (see
 * standin.card); a channel to any other card has no applet library here.
 */
package uz.yt.idcard.applet;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

import standin.card.StandInCard;
import uz.yt.idcard.applet.exception.ISO7816Exception;

public class EImzoAppletFactory {

    public EImzoApplet get(CardChannel channel) throws CardException, ISO7816Exception {
        if (channel.getCard() instanceof StandInCard) {
            return ((StandInCard) channel.getCard()).select();
        }
        throw new ISO7816Exception("6A82: applet is not found");
    }

    public void deselect(CardChannel channel) throws CardException, ISO7816Exception {
        if (channel.getCard() instanceof StandInCard) {
            ((StandInCard) channel.getCard()).deselect();
        }
    }
}
