/*
 * Checks FixedPoint, which keeps value as the integer part times 10000 plus a fraction in
 * ten-thousandths and intPart as that value truncated toward zero.
 */
package cymeRel;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedPointTest {
    @Test
    public void partsCombineWithTheSignOfTheFractionWhenTheIntegerIsZero() {
        assertEquals(32500, new FixedPoint(3, 2500).value);
        // With an integer part of 0 the fraction carries the sign: (0, -5000) is -0.5, and intPart
        // is 0.
        assertEquals(-5000, new FixedPoint(0, -5000).value);
        assertEquals(0, new FixedPoint(0, -5000).intPart);
        assertEquals(-30000, new FixedPoint(-3).value);
        FixedPoint p = new FixedPoint(0);
        p.set(-2, 0);
        assertEquals(-2, p.intPart);
    }

    @Test
    public void arithmeticKeepsFourDecimalPlacesAndTruncatesTowardZero() {
        FixedPoint p = new FixedPoint(2, 5000);
        p.multiply(new FixedPoint(1, 5000));
        // 2.5 × 1.5: 25000 × 15000 / 10000 = 37500, so intPart is 3.
        assertEquals(37500, p.value);
        assertEquals(3, p.intPart);
        p.scale(-2);
        // scale multiplies by a plain int: 37500 × -2 = -75000, and intPart truncates -7.5 to -7.
        assertEquals(-75000, p.value);
        assertEquals(-7, p.intPart);
        p.add(new FixedPoint(7, 6000));
        // -75000 + 76000 = 1000, that is 0.1, so intPart is 0.
        assertEquals(1000, p.value);
        assertEquals(0, p.intPart);
        FixedPoint q = new FixedPoint(0);
        q.copyFrom(p);
        // toString gives the raw stored value, not a decimal.
        assertEquals("1000", q.toString());
    }
}
