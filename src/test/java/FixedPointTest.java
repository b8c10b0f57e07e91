import static org.junit.Assert.*;
import org.junit.Test;

/** The 20.12 fixed-point maths, the two sine tables and the small integer helpers. */
public class FixedPointTest {
	@Test
	public void multiplyKeepsTwelveFractionBits() {
		// In 20.12, 0x2000 is 2.0 and 0x1800 is 1.5, so their product 3.0 is 0x3000.
		assertEquals(0x3000, AppTHQMXTV.fixedMultiply(0x2000, 0x1800));
		// The sign of the product follows the operands.
		assertEquals(-0x3000, AppTHQMXTV.fixedMultiply(-0x2000, 0x1800));
		// 300.0 * 300.0: the product of the raw values needs more than 32 bits
		assertEquals(90000 << 12, AppTHQMXTV.fixedMultiply(300 << 12, 300 << 12));
	}

	@Test
	public void divideKeepsTwelveFractionBits() {
		// The quotient 3.0 / 1.5 = 2.0 is 0x2000.
		assertEquals(0x2000, AppTHQMXTV.fixedDivide(0x3000, 0x1800));
		// -1.0 / 3.0 is -4096 / 3 = -1365.33 raw, which truncates toward zero to -1365, not -1366.
		assertEquals(-1365, AppTHQMXTV.fixedDivide(-0x1000, 3 << 12));
		// 1000.0 / 2.0: the dividend shifted by 12 needs more than 32 bits
		assertEquals(500 << 12, AppTHQMXTV.fixedDivide(1000 << 12, 2 << 12));
		// the plain-int divide gives the same for the small values it is called with
		assertEquals(245, AppTHQMXTV.fixedDivideSimple(60, 1000));
		// 60 / 1000 is 60 * 4096 / 1000 = 245.76, kept as 245. Steps 0..5 over 6 check that both
		// divides round alike.
		for (int step = 0; step < 6; step++) {
			assertEquals(AppTHQMXTV.fixedDivide(step, 6), AppTHQMXTV.fixedDivideSimple(step, 6));
		}
	}

	@Test
	public void sinTurnsOnceInFiveHundredTwelveUnits() {
		// The sine table is filled here and must be ready before sin is called.
		AppTHQMXTV.initPhysics();
		// One turn is 512 units: 256 is half a turn and 128 a quarter. The result scale is 65536
		// for 1.0, not the 4096 of 20.12.
		assertEquals(0, AppTHQMXTV.sin(0));
		assertEquals(0, AppTHQMXTV.sin(256));
		assertTrue(AppTHQMXTV.sin(128) > 65536 * 99 / 100);
		for (int a = 0; a < 512; a++) {
			// Half a turn on negates the value, and a negative angle wraps a whole turn.
			assertEquals(a + "", -AppTHQMXTV.sin(a), AppTHQMXTV.sin(a + 256));
			assertEquals(a + "", AppTHQMXTV.sin(a), AppTHQMXTV.sin(a - 512));
			// The table rises strictly over the first quarter, with no flat steps.
			if (a < 127) {
				assertTrue(a + "", AppTHQMXTV.sin(a + 1) > AppTHQMXTV.sin(a));
			}
			// the bodies rotate offsets by (sin(a + 128), sin(a)): the length must stay
			double length = Math.hypot(AppTHQMXTV.sin(a), AppTHQMXTV.sin(a + 128));
			// The rotated offset may stretch or shrink by at most 1%.
			assertEquals(a + "", 65536, length, 65536 / 100);
		}
	}

	@Test
	public void sinScaledTakesDegreesOfAnyTurn() {
		// The angle is in degrees and the result is scaled by the second argument.
		assertEquals(1000, AppTHQMXTV.sinScaled(90, 1000));
		assertEquals(-1000, AppTHQMXTV.sinScaled(270, 1000));
		// 30 degrees may be off by one from rounding.
		assertEquals(500, AppTHQMXTV.sinScaled(30, 1000), 1);
		for (int a = -720; a <= 720; a++) {
			assertEquals(a + "", AppTHQMXTV.sinScaled(a, 1000), AppTHQMXTV.sinScaled(a + 360, 1000));
			// Any angle, even a negative one, wraps by 360 and mirrors around 90 degrees.
			assertEquals(a + "", AppTHQMXTV.sinScaled(a, 1000), AppTHQMXTV.sinScaled(180 - a, 1000));
		}
		assertEquals(0, AppTHQMXTV.sinScaled(180, 1000));
	}

	@Test
	public void signMinMaxAndClamp() {
		// MIN_VALUE has no positive counterpart, yet its sign must still read as -1.
		assertEquals(-1, AppTHQMXTV.signum(Integer.MIN_VALUE));
		assertEquals(0, AppTHQMXTV.signum(0));
		assertEquals(1, AppTHQMXTV.signum(7));
		assertEquals(2, AppTHQMXTV.maxOf(-3, 2));
		assertEquals(2, AppTHQMXTV.maxOf(2, -3));
		assertEquals(-3, AppTHQMXTV.minOf(-3, 2));
		assertEquals(-3, AppTHQMXTV.minOf(2, -3));
		assertEquals(0, AppTHQMXTV.clampValue(-5, 0, 10));
		assertEquals(10, AppTHQMXTV.clampValue(15, 0, 10));
		assertEquals(7, AppTHQMXTV.clampValue(7, 0, 10));
	}
}
