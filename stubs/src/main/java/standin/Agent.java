/*
 * Switches the device stand-ins on (java -javaagent:stubs.jar): the stand-in card reader becomes
 * the default terminal factory. Their state is kept under the folder the system property
 * "standin.dir" names.
 */
package standin;

import java.lang.instrument.Instrumentation;
import java.security.Provider;
import java.security.Security;

import standin.card.StandInTerminalFactory;

public class Agent {

    public static void premain(String args, Instrumentation inst) {
        install();
    }

    public static void install() {
        System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", StandInTerminalFactory.TYPE);
        Provider p = new Provider("StandIn", "1.0", "stand-in devices") {
        };
        p.put("TerminalFactory." + StandInTerminalFactory.TYPE, StandInTerminalFactory.class.getName());
        Security.addProvider(p);
    }
}
