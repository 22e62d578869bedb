/*
 * Runs one scenario against the first token the library lists and checks the exception class each
 * error comes back as. It covers operations refused without a session, the retry counter after
 * wrong and right PINs, locking after repeated wrong PINs, and a PIN change refused after
 * validation is reset. Step and refused let each expected failure be written as a lambda and
 * compared by exact class.
 */
package uz.baik.token;

import static org.junit.Assert.*;

import org.junit.Test;

import uz.baik.token.dto.BAIKTokenUserData;
import uz.baik.token.eimzo.BAIKTokenEIMZOIntegration;
import uz.baik.token.eimzo.exceptions.InvalidUserPINException;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.baik.token.exceptions.BAIKTokenLockedException;
import uz.baik.token.exceptions.BAIKTokenNoSessionException;
import uz.yt.baikey.pki.TestCA;
import uz.yt.pkix.asn1.yt.ECOzDSTNamedCurves;
import uz.yt.pkix.jce.ECOzDSTNamedCurveTable;

/**
 * The token's error answers as BAIKToken reads them, on the stand-in token.
 */
public class TokenErrorsTest {

    private interface Step {
        void run() throws BAIKTokenException;
    }

    /**
     * Fails if the step returns normally. Classes are compared with equals, so a subclass of the
     * expected class also fails; other exception types pass through.
     */
    private static void refused(Class<? extends BAIKTokenException> expected, Step step) throws BAIKTokenException {
        try {
            step.run();
            fail("no " + expected.getSimpleName());
        } catch (BAIKTokenException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void refusesWithoutASessionCountsWrongPINsAndLocks() throws Exception {
        BAIKToken token = new BAIKTokenLibrary(TestCA.PROVIDER, ECOzDSTNamedCurveTable.getParameterSpec("OZMST-286-2024-2-B"),
                ECOzDSTNamedCurves.getByName("OZMST-286-2024-2-B")).getConnectedTokens().get(0);
        // Starts from an erased token.
        assertTrue(token.erase());
        // Without a session, generating a key pair, reading sector 5 and writing the user
        // certificate are each refused with BAIKTokenNoSessionException.
        refused(BAIKTokenNoSessionException.class, token::generateKeyPair);
        refused(BAIKTokenNoSessionException.class, () -> token.readUserData(BAIKTokenUserData.ExtraPrivateKey, true));
        refused(BAIKTokenNoSessionException.class, () -> token.writeUserData(BAIKTokenUserData.UserCertificate, new byte[10]));

        // On the erased token an empty PIN opens a session, which allows setting the first
        // password.
        assertTrue(token.createSession(new char[0]));
        assertTrue(token.changePassword("1234".toCharArray()));
        assertFalse(token.createSession("9999".toCharArray()));
        // One wrong PIN takes the remaining tries from 10 to 9; the correct PIN then restores 10.
        assertEquals(9, token.getState().getRemainingTries());
        assertTrue(token.createSession("1234".toCharArray()));
        assertEquals(10, token.getState().getRemainingTries());
        // Ten more wrong PINs use up all tries, so even the correct PIN then raises
        // BAIKTokenLockedException.
        for (int i = 0; i < 10; i++) {
            assertFalse(token.createSession("9999".toCharArray()));
        }
        refused(BAIKTokenLockedException.class, () -> token.createSession("1234".toCharArray()));
        // Erase succeeds on the locked token and leaves it empty again.
        assertTrue(token.erase());

        // once the session is closed, a PIN change checks the current PIN again
        assertTrue(token.createSession(new char[0]));
        assertTrue(token.changePassword("1234".toCharArray()));
        BAIKTokenEIMZOIntegration applet = new BAIKTokenEIMZOIntegration(token);
        applet.validatePIN("1234");
        applet.resetValidation();
        // The wrapper must turn the token's refusal into InvalidUserPINException.
        refused(InvalidUserPINException.class, () -> applet.changePIN("9999", "5678"));
        // The refused change left the password at 1234.
        assertTrue(token.createSession("1234".toCharArray()));
        assertTrue(token.erase());
    }
}
