/*
 * Stand-in USB token: answers the token's HID report protocol (session and PIN with tries, key pair
 * on the curve the host sends, signatures of the reversed hash, ECDH, sectors, serial, firmware
 * version and name). Its state is saved to a file under the folder the system property
 * "standin.dir" names; the session lasts as long as this process.
 */
package standin.token;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECGOST3410_2012Signer;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import standin.Agent;
import uz.baik.token.Functions;

public class StandInToken {
    static final int SECTORS = 8;
    static final int SECTOR_DATA_SIZE = 8 * 1024 - 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What the token keeps.
     */
    static class State implements Serializable {
        private static final long serialVersionUID = 1L;

        String password;
        int maxTries = 10;
        int tries = maxTries;
        BigInteger[] curve; // a, b, p, n, Gx, Gy
        BigInteger privateKey;
        byte[][] sectors = new byte[SECTORS][0];
        byte[] serial = new byte[8];
        String name = "BAIK-Token";

        static State load() {
            State s = (State) Agent.load("token.ser");
            if (s == null) {
                s = new State();
                RANDOM.nextBytes(s.serial);
                s.save();
            }
            return s;
        }

        void save() {
            Agent.save("token.ser", this);
        }
    }

    /**
     * A command's outcome: the confirmation of its last report, then the response, if any.
     */
    private static class Answer {
        final byte[] confirmation;
        final int code;
        final byte[] data;

        Answer(byte[] confirmation, int code, byte[] data) {
            this.confirmation = confirmation;
            this.code = code;
            this.data = data;
        }
    }

    private static final byte[] OK = report(0x05, new byte[]{1, 0, 0, 1, 0});
    private static final byte[] NO_SESSION = report(0x12, new byte[]{1, 0, 0, 1});

    private final Deque<byte[]> input = new ArrayDeque<>();
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();
    private boolean session;

    private static byte[] report(int id, byte[] data) {
        byte[] r = new byte[65];
        r[0] = (byte) id;
        System.arraycopy(data, 0, r, 1, data.length);
        return r;
    }

    private static Answer fail(int error) {
        return new Answer(report(0x05, new byte[]{1, 0, 0, 1, 1, (byte) error}), 0, null);
    }

    private static Answer respond(int code, byte[] data) {
        return new Answer(OK, code, data);
    }

    /**
     * Takes one report from the host: [code, count, length low, length high, index, chunk...].
     */
    public synchronized int write(byte[] buffer, int length) {
        int count = buffer[1] & 0xff;
        int chunk = (buffer[2] & 0xff) | (buffer[3] & 0xff) << 8;
        request.write(buffer, 5, Math.min(chunk, 60));
        if ((buffer[4] & 0xff) < count) {
            input.add(OK);
            return length;
        }
        byte[] payload = request.toByteArray();
        request.reset();
        Answer a = execute(buffer[0] & 0xff, payload);
        input.add(a.confirmation);
        if (a.data != null) {
            int reports = Math.max(1, (a.data.length + 59) / 60);
            for (int i = 0; i < reports; i++) {
                int len = Math.min(60, a.data.length - i * 60);
                byte[] data = new byte[64];
                data[0] = (byte) reports;
                data[2] = (byte) len;
                data[3] = (byte) (i + 1);
                System.arraycopy(a.data, i * 60, data, 4, len);
                input.add(report(a.code, data));
            }
        }
        return length;
    }

    /**
     * Gives the next report to the host, or 0 when there is none.
     */
    public synchronized int read(byte[] buffer) {
        byte[] r = input.poll();
        if (r == null) {
            return 0;
        }
        System.arraycopy(r, 0, buffer, 0, Math.min(r.length, buffer.length));
        return r.length;
    }

    private Answer execute(int code, byte[] p) {
        State s = State.load();
        switch (code) {
            case 0x10:
                return respond(0x11, new byte[]{createSession(s, new String(p, StandardCharsets.ISO_8859_1))});
            case 0x13:
                return subcommand(s, p[0], Arrays.copyOfRange(p, 1, p.length));
            case 0x01:
                if (!session) {
                    return respond(0x12, new byte[0]);
                }
                s.curve = fields(p, 6);
                s.privateKey = BigIntegers.createRandomInRange(BigInteger.ONE, s.curve[3].subtract(BigInteger.ONE), RANDOM);
                s.save();
                return respond(0x06, new byte[0]);
            case 0x02:
                if (!session) {
                    return respond(0x12, new byte[0]);
                }
                if (s.privateKey == null) {
                    return fail(1);
                }
                byte[] digest = Arrays.copyOfRange(p, 1, 1 + (p[0] & 0xff));
                Functions.reverseByteArray(digest);
                ECGOST3410_2012Signer signer = new ECGOST3410_2012Signer();
                signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(s.privateKey, domain(s)), RANDOM));
                BigInteger[] rs = signer.generateSignature(digest);
                return respond(0x07, (rs[0].toString(16) + "\n" + rs[1].toString(16)).getBytes(StandardCharsets.US_ASCII));
            case 0x03:
                if (s.privateKey == null) {
                    return respond(0x08, new byte[0]);
                }
                ECPoint q = domain(s).getG().multiply(s.privateKey).normalize();
                return respond(0x08, (q.getAffineXCoord().toBigInteger() + "\n" + q.getAffineYCoord().toBigInteger()).getBytes(StandardCharsets.US_ASCII));
            case 0x15:
                if (!session) {
                    return respond(0x12, new byte[0]);
                }
                if (s.privateKey == null) {
                    return fail(1);
                }
                BigInteger[] xy = fields(p, 2);
                ECPoint shared = domain(s).getCurve().createPoint(xy[0], xy[1]).multiply(s.privateKey).normalize();
                return respond(0x16, (shared.getAffineXCoord().toBigInteger().toString(16) + "\n"
                        + shared.getAffineYCoord().toBigInteger().toString(16)).getBytes(StandardCharsets.UTF_8));
            case 0x04:
                if (!session) {
                    return new Answer(NO_SESSION, 0, null);
                }
                if ((p[0] & 0xff) >= SECTORS || p.length - 1 > SECTOR_DATA_SIZE) {
                    return fail(2);
                }
                s.sectors[p[0]] = Arrays.copyOfRange(p, 1, p.length);
                s.save();
                return new Answer(OK, 0, null);
            case 0x09:
                if ((p[0] & 0xff) >= SECTORS) {
                    return fail(2);
                }
                if (p[0] >= 5 && !session) {
                    return respond(0x12, new byte[0]);
                }
                return respond(0x08, s.sectors[p[0]]);
            default:
                return fail(3);
        }
    }

    /**
     * An empty password opens a session while none is set; a wrong one uses up a try.
     */
    private byte createSession(State s, String password) {
        if (s.tries == 0) {
            session = false;
            return 0x02;
        }
        session = password.equals(s.password == null ? "" : s.password);
        if (session) {
            s.tries = s.maxTries;
        } else if (s.password != null) {
            s.tries--;
        }
        s.save();
        return (byte) (session ? 0x01 : 0x00);
    }

    private Answer subcommand(State s, int sub, byte[] p) {
        switch (sub) {
            case 0x01:
                boolean userData = false;
                for (byte[] sector : s.sectors) {
                    userData |= sector.length > 0;
                }
                return respond(0x14, new byte[]{(byte) (session ? 1 : 0), (byte) (s.privateKey != null ? 1 : 0),
                        (byte) (s.password == null ? 0 : s.password.length()), (byte) (userData ? 1 : 0), (byte) s.maxTries, (byte) s.tries});
            case 0x02:
                if (!session) {
                    return respond(0x14, new byte[]{0});
                }
                s.password = p.length == 0 ? null : new String(p, StandardCharsets.ISO_8859_1);
                s.tries = s.maxTries;
                s.save();
                return respond(0x14, new byte[]{1});
            case 0x03:
                session = false;
                return respond(0x14, new byte[]{1});
            case 0x04:
                State blank = new State();
                blank.serial = s.serial;
                blank.save();
                session = false;
                return respond(0x14, new byte[]{1});
            case 0x05:
                return respond(0x14, s.serial);
            case 0x06:
                return respond(0x14, new byte[]{1, 0});
            case 0x09:
                s.name = new String(p, StandardCharsets.US_ASCII);
                s.save();
                return respond(0x14, new byte[]{1});
            case 0x0a:
                return respond(0x14, s.name.getBytes(StandardCharsets.US_ASCII));
            case 0x0d:
                byte[] sizes = new byte[1 + 4 * SECTORS];
                sizes[0] = SECTORS;
                for (int i = 0; i < SECTORS; i++) {
                    int n = s.sectors[i].length;
                    sizes[1 + 4 * i] = (byte) n;
                    sizes[2 + 4 * i] = (byte) (n >> 8);
                }
                return respond(0x14, sizes);
            default:
                return fail(3);
        }
    }

    /**
     * Reads the first n fields, each [length, ASCII decimal].
     */
    private static BigInteger[] fields(byte[] p, int n) {
        BigInteger[] values = new BigInteger[n];
        int at = 0;
        for (int i = 0; i < n; i++) {
            int len = p[at] & 0xff;
            values[i] = new BigInteger(new String(p, at + 1, len, StandardCharsets.US_ASCII));
            at += 1 + len;
        }
        return values;
    }

    private static ECDomainParameters domain(State s) {
        BigInteger[] c = s.curve;
        ECCurve curve = new ECCurve.Fp(c[2], c[0], c[1], c[3], BigInteger.ONE);
        return new ECDomainParameters(curve, curve.createPoint(c[4], c[5]), c[3]);
    }
}
