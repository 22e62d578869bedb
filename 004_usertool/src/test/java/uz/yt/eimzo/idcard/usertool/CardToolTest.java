package uz.yt.eimzo.idcard.usertool;

import static org.junit.Assert.*;

import java.awt.Window;
import java.security.MessageDigest;
import java.security.Security;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.card.StandInTerminalFactory;
import uz.yt.eimzo.idcard.usertool.gui.UserToolFrame;

public class CardToolTest {
    private static UserToolFrame frame;

    @BeforeClass
    public static void start() throws Exception {
        Application.main(new String[0]);
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof UserToolFrame && w.isShowing()) {
                    frame = (UserToolFrame) w;
                }
            }
        }
        assertNotNull(frame);
    }

    private static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) r[0];
        return t;
    }

    private static String waitFor(Callable<String> c, String expected) throws Exception {
        String value = null;
        for (int i = 0; i < 100; i++) {
            value = onEdt(c);
            if (value != null && value.contains(expected)) {
                break;
            }
            Thread.sleep(100);
        }
        return value;
    }

    @Test
    public void listsTheReaderAndShowsTheCard() throws Exception {
        onEdt(() -> {
            frame.bUpdate.doClick();
            return null;
        });
        assertEquals(StandInTerminalFactory.READER, waitFor(() -> String.valueOf(frame.cbReader.getSelectedItem()), StandInTerminalFactory.READER));
        String properties = waitFor(() -> {
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < frame.tProperties.getRowCount(); r++) {
                sb.append(frame.tProperties.getValueAt(r, 1)).append('\n');
            }
            return sb.toString();
        }, "v1.02");
        assertTrue(properties, properties.contains("v1.02"));
    }

    @Test
    public void hashesTheText() throws Exception {
        onEdt(() -> {
            frame.taText1.setText("text to hash");
            return null;
        });
        String expected = Hex.toHexString(MessageDigest.getInstance("OZDST-1106-2009-2-A", Security.getProvider("BC")).digest("text to hash".getBytes()));
        assertEquals(expected, waitFor(() -> frame.tfHash.getText(), expected));
    }
}
