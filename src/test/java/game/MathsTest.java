/*
 * Checks common.Display's static integer helpers directly, with no emulator: floor square root,
 * scaling a vector to a length in 1024ths, a unit perpendicular in 1024ths, and a bounded random
 * int.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

import common.Display;

/** The engine's integer maths that movement, aiming and collision rest on. */
public class MathsTest {

    @Test
    public void squareRootRoundsDown() {
        assertEquals(0, Display.isqrt(0));
        assertEquals(1, Display.isqrt(3));
        assertEquals(12, Display.isqrt(144));
        // 13 * 13 = 169 exceeds 168, so the floor is 12.
        assertEquals(12, Display.isqrt(168));
        // 1001 squared is 1002001, above 1000999, so the result is 1000.
        assertEquals(1000, Display.isqrt(1000999));
    }

    @Test
    public void moveTowardsScalesToLengthTimes1024() {
        // (3, 4) has length 5, so scaling to 10 doubles it to (6, 8), each times 1024.
        assertArrayEquals(new int[] {6 * 1024, 8 * 1024}, Display.moveTowards(3, 4, 10));
        assertArrayEquals(new int[] {-40 * 1024, 0}, Display.moveTowards(-10, 0, 40));
        // A zero vector gives zeros rather than a division by zero.
        assertArrayEquals(new int[] {0, 0}, Display.moveTowards(0, 0, 40));
        // long frames and far targets must not overflow
        int[] far = Display.moveTowards(600, 0, 5300);
        assertEquals(5300 * 1024, far[0]);
    }

    @Test
    public void perpendicularIsAtRightAnglesAndUnitLong() {
        int[] v = Display.perpendicular(3, 4);
        // The dot product may miss zero by up to 8, and the length may miss 1024 by up to 2,
        // allowing for integer rounding.
        assertEquals(0, 3 * v[0] + 4 * v[1], 8);
        assertEquals(1024, Display.isqrt(v[0] * v[0] + v[1] * v[1]), 2);
        assertArrayEquals(new int[] {0, 0}, Display.perpendicular(0, 0));
    }

    @Test
    public void randomIntCoversItsWholeRangeOnly() {
        boolean[] seen = new boolean[8];
        // With 1000 draws over eight values, every value is expected to appear at least once.
        for (int i = 0; i < 1000; i++) {
            int r = Display.randomInt(8);
            assertTrue(r >= 0 && r < 8);
            seen[r] = true;
        }
        for (int i = 0; i < 8; i++) {
            assertTrue("value " + i, seen[i]);
        }
    }
}
