/*
 * Mutable affine curve point that keeps a, b and p with its coordinates, so code handed only a
 * point can do arithmetic on its curve, as ECMath.multiply does in the tests. x and y start null
 * and are set afterwards. The copy constructor shares the same BigInteger objects, which are
 * immutable, so setting the copy's x or y leaves the original alone.
 */
package uz.baik.token.ecc;

import java.math.BigInteger;

/**
 * An affine point on y^2 = x^3 + a*x + b mod p that carries its curve parameters.
 */
public class UzECPoint {
    private final BigInteger a;
    private final BigInteger b;
    private final BigInteger p;
    private BigInteger x;
    private BigInteger y;

    public UzECPoint(BigInteger a, BigInteger b, BigInteger p) {
        this.a = a;
        this.b = b;
        this.p = p;
    }

    public UzECPoint(UzECPoint other) {
        this(other.a, other.b, other.p);
        this.x = other.x;
        this.y = other.y;
    }

    public BigInteger getA() {
        return a;
    }

    public BigInteger getB() {
        return b;
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getX() {
        return x;
    }

    public void setX(BigInteger x) {
        this.x = x;
    }

    public BigInteger getY() {
        return y;
    }

    public void setY(BigInteger y) {
        this.y = y;
    }
}
