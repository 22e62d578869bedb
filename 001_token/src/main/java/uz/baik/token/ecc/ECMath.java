/*
 * Does point arithmetic on the curve y^2 = x^3 + ax + b over the prime field p, as isOnCurve tests
 * it. add and makeDouble each build a new point that carries the first operand's a, b and p.
 * multiply checks its input once, then combines add and makeDouble in a double-and-add loop.
 */
package uz.baik.token.ecc;

import java.math.BigInteger;

public class ECMath {
    /**
     * Uses the chord rule: m = (y2 - y1)/(x2 - x1) mod p, then x3 = m^2 - x1 - x2 and y3 = m(x1 -
     * x3) - y1. The x values must differ mod p, because modInverse throws ArithmeticException when
     * dx has no inverse.
     */
    public static UzECPoint add(UzECPoint point1, UzECPoint point2) {
        UzECPoint pointResult = new UzECPoint(point1.getA(), point1.getB(), point1.getP());
        BigInteger dy = point2.getY().subtract(point1.getY());
        BigInteger dx = point2.getX().subtract(point1.getX());
        if (dx.compareTo(BigInteger.ZERO) == -1) {
            dx = dx.add(point1.getP());
        }
        if (dy.compareTo(BigInteger.ZERO) == -1) {
            dy = dy.add(point1.getP());
        }
        BigInteger m = dy.multiply(dx.modInverse(point1.getP())).mod(point1.getP());
        if (m.compareTo(BigInteger.ZERO) == -1) {
            m = m.add(point1.getP());
        }
        pointResult.setX(m.multiply(m).subtract(point1.getX()).subtract(point2.getX()).mod(point1.getP()));
        pointResult.setY(m.multiply(point1.getX().subtract(pointResult.getX())).subtract(point1.getY()).mod(point1.getP()));
        if (pointResult.getX().compareTo(BigInteger.ZERO) == -1) {
            pointResult.setX(pointResult.getX().add(point1.getP()));
        }
        if (pointResult.getY().compareTo(BigInteger.ZERO) == -1) {
            pointResult.setY(pointResult.getY().add(point1.getP()));
        }
        return pointResult;
    }

    /**
     * Uses the tangent rule: m = (3x^2 + a)/(2y) mod p, then x3 = m^2 - 2x and y3 = m(x - x3) - y.
     * A point with y = 0 makes 2y non-invertible, so modInverse throws.
     */
    public static UzECPoint makeDouble(UzECPoint point) {
        UzECPoint pointResult = new UzECPoint(point.getA(), point.getB(), point.getP());
        BigInteger dy = point.getX().pow(2).multiply(BigInteger.valueOf(3)).add(point.getA());
        BigInteger dx = point.getY().multiply(BigInteger.TWO);
        if (dx.compareTo(BigInteger.ZERO) == -1) {
            dx = dx.add(point.getP());
        }
        if (dy.compareTo(BigInteger.ZERO) == -1) {
            dy = dy.add(point.getP());
        }
        BigInteger m = dy.multiply(dx.modInverse(point.getP())).mod(point.getP());
        pointResult.setX(m.multiply(m).subtract(point.getX()).subtract(point.getX()).mod(point.getP()));
        pointResult.setY(m.multiply(point.getX().subtract(pointResult.getX())).subtract(point.getY()).mod(point.getP()));
        if (pointResult.getX().compareTo(BigInteger.ZERO) == -1) {
            pointResult.setX(pointResult.getX().add(point.getP()));
        }
        if (pointResult.getY().compareTo(BigInteger.ZERO) == -1) {
            pointResult.setY(pointResult.getY().add(point.getP()));
        }
        return pointResult;
    }

    /**
     * Expects nP of at least 1. The result starts as one multiple of point, so nP drops by one to
     * count it. Each pass adds the current doubled point when the low bit is set, then halves nP
     * and doubles point. For 5: nP goes 4, then 2 with 2P, then 1 with 4P, and the result is P +
     * 4P = 5P.
     */
    public static UzECPoint multiply(BigInteger nP, UzECPoint point) {
        if (!isOnCurve(point)) {
            throw new IllegalArgumentException("Point is not on the curve");
        }
        UzECPoint resultPoint = new UzECPoint(point);
        nP = nP.subtract(BigInteger.ONE);
        while (!nP.equals(BigInteger.ZERO)) {
            if (!nP.mod(BigInteger.TWO).equals(BigInteger.ZERO)) {
                // With equal x, doubling is used because add cannot take two points with equal x.
                if (!resultPoint.getX().equals(point.getX())) {
                    resultPoint = ECMath.add(resultPoint, point);
                } else {
                    resultPoint = ECMath.makeDouble(resultPoint);
                }
                nP = nP.subtract(BigInteger.ONE);
            }
            nP = nP.divide(BigInteger.TWO);
            point = ECMath.makeDouble(point);
        }
        return resultPoint;
    }

    /**
     * Tests whether y^2 and x^3 + ax + b are equal mod p.
     */
    private static boolean isOnCurve(UzECPoint point) {
        BigInteger p = point.getP();
        BigInteger left = point.getY().pow(2).mod(p);
        BigInteger right = point.getX().pow(3).add(point.getA().multiply(point.getX())).add(point.getB()).mod(p);
        return left.equals(right);
    }
}
