/*
 * Unit tests for HID framing and curve arithmetic. They cover splitting a command payload into
 * 64-byte numbered reports, refusing an oversized report, and checking ECMath.multiply against
 * Bouncy Castle on secp256k1, including rejection of a point off the curve.
 */
package uz.baik.token;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.List;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.Test;

import uz.baik.token.ecc.ECMath;
import uz.baik.token.ecc.UzECPoint;
import uz.baik.token.exceptions.BAIKTokenException;
import uz.baik.token.hid.HidCommand;
import uz.baik.token.hid.HidReport;

public class TokenFramingTest {

    @Test
    public void splitsPayloadIntoNumberedReports() throws Exception {
        // Bytes 1 to 130, so the first payload byte of each report shows which slice it carries.
        byte[] payload = new byte[130];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i + 1);
        }
        HidCommand command = new HidCommand((byte) 0x13, payload);
        List<HidReport> reports = command.toHidReports((byte) 0x13);
        // 130 bytes at 60 per report gives 60, 60 and 10, so three reports.
        assertEquals(3, reports.size());
        int[] lengths = {60, 60, 10};
        for (int i = 0; i < 3; i++) {
            byte[] data = reports.get(i).getData();
            assertEquals(0x13, reports.get(i).getReportId());
            assertEquals(64, data.length);
            // Each report starts with a header as asserted here: total report count, payload
            // length in this report, a byte that is zero here, and the 1-based report index; the
            // payload begins at byte 4.
            assertEquals(3, data[0]);
            assertEquals(lengths[i], data[1]);
            assertEquals(0, data[2]);
            assertEquals(i + 1, data[3]);
            // Byte 4 holds the slice's first payload byte: 1, 61 and 121 for the three reports.
            assertEquals(i * 60 + 1, data[4]);
        }
        // The last report's 10 bytes fill positions 4 to 13, so position 14 is padding and must be
        // zero.
        assertEquals(0, reports.get(2).getData()[14]);
        // Splitting does not change the command's data; getData still returns the whole payload.
        assertArrayEquals(payload, command.getData());
    }

    @Test
    public void emptyPayloadStillSendsOneReport() throws Exception {
        // A payload of zero bytes still produces one report, with count 1, length 0 and index 1.
        List<HidReport> reports = new HidCommand((byte) 0x03, new byte[0]).toHidReports((byte) 0x03);
        assertEquals(1, reports.size());
        byte[] data = reports.get(0).getData();
        assertEquals(1, data[0]);
        assertEquals(0, data[1]);
        assertEquals(1, data[3]);
    }

    @Test(expected = BAIKTokenException.class)
    public void reportOverSixtyFourBytesIsRefused() throws Exception {
        // 65 bytes is one over the 64-byte report size, so the constructor throws.
        new HidReport((byte) 1, new byte[65]);
    }

    @Test
    public void pointArithmeticMatchesBouncyCastle() {
        X9ECParameters x9 = CustomNamedCurves.getByName("secp256k1");
        BigInteger p = x9.getCurve().getField().getCharacteristic();
        ECPoint g = x9.getG().normalize();
        UzECPoint base = new UzECPoint(x9.getCurve().getA().toBigInteger(), x9.getCurve().getB().toBigInteger(), p);
        base.setX(g.getAffineXCoord().toBigInteger());
        base.setY(g.getAffineYCoord().toBigInteger());
        // Scalars 1, 6 and a multi-word value cover the base point itself, a small multiple and a
        // large one.
        for (BigInteger k : new BigInteger[]{BigInteger.ONE, BigInteger.valueOf(6), new BigInteger("123456789abcdef0123456789", 16)}) {
            // normalize gives affine coordinates to compare with UzECPoint's x and y.
            ECPoint expected = g.multiply(k).normalize();
            UzECPoint actual = ECMath.multiply(k, base);
            assertEquals(expected.getAffineXCoord().toBigInteger(), actual.getX());
            assertEquals(expected.getAffineYCoord().toBigInteger(), actual.getY());
        }
        // A copy with y plus one no longer satisfies the curve equation, so multiply must throw
        // IllegalArgumentException instead of returning a point.
        UzECPoint off = new UzECPoint(base);
        off.setY(off.getY().add(BigInteger.ONE));
        try {
            ECMath.multiply(BigInteger.TEN, off);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
