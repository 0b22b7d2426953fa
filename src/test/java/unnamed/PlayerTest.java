/*
 * Builds Player objects directly on byte-array courses, with tables loaded once by tables(), and
 * steps them with advance(0) to check charge, crashes, falls, items and how a ride ends. ride()
 * advances until state 2, to() until the rider reaches a segment, and tillEnd() until advance
 * returns a nonzero result. The segment index is x shifted right by 10, so each segment spans 1024
 * units of x.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// the rider's rules on courses of their own
public class PlayerTest {
	@BeforeClass
	public static void tables() {
		Data.loadGroup(0);
	}

	private static Player ride(byte[] course) {
		Player p = new Player(course, 1, 0, 0);
		while (p.getState() != 2) {
			p.advance(0);
		}
		return p;
	}

	// rides until the rider passes segment s
	private static void to(Player p, int s) {
		// The loop stops at segment s or as soon as advance returns nonzero, so it cannot run on
		// past the end of the course; for example, an x of 7168 shifted right by 10 gives segment
		// 7.
		while ((p.getX() >> 10) < s && p.advance(0) == 0) {
		}
	}

	@Test
	public void aJumpNeedsItsChargeAndClearsObstaclesUpToItsTier() {
		Player p = ride(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0 });
		// Called here, with the charge still below 1024, the cheat leaves the rider unlocked;
		// called again after charging, it locks the rider and uses up charge.
		p.applyCheat(64);
		p.advance(0);
		assertFalse(p.isLocked());
		while (p.getCharge() < 1024) {
			p.advance(0);
		}
		to(p, 7);
		p.applyCheat(64);
		p.advance(0);
		assertTrue(p.isLocked());
		assertTrue(p.getCharge() < 1024);
		to(p, 9);
		assertTrue(p.hasEvent(8));
		assertEquals(20, p.getScore());
		assertEquals(3, p.getRemaining());
	}

	@Test
	public void aCrashCostsARideUnlessTrainingAndResetPassesTheObstacle() {
		byte[] course = { 0, 0, 0, 1, 0, 0, 1, 0, 0 };
		Player p = ride(course);
		to(p, 3);
		assertTrue(p.hasEvent(16) && p.needsReset());
		assertEquals(2, p.getRemaining());
		assertEquals(1, p.getWrongCount(true));
		p.reset();
		// After reset, the rider stands at segment 4, one past the nonzero byte at index 3 that
		// caused the crash.
		assertEquals(4, p.getX() >> 10);
		p.setFlag(2048);
		to(p, 6);
		assertTrue(p.hasEvent(16));
		assertEquals(2, p.getRemaining());
	}

	@Test
	public void landingDuringATrickIsAFall() {
		Player p = ride(new byte[40]);
		p.applyCheat(1024);
		p.advance(0);
		for (int i = 0; i < 10; i++) {
			p.advance(0);
		}
		p.applyCheat(512);
		while (p.isLocked()) {
			p.advance(0);
		}
		assertEquals(3, p.pollFall());
		assertEquals(-1, p.pollFall());
		assertEquals(0, p.getCombo());
	}

	@Test
	public void itemsAreCountedAndTheLastThreeKept() {
		byte[] course = new byte[12];
		for (int i = 1; i <= 4; i++) {
			// Writes 4, 8, 12 and 16 into bytes 2, 4, 6 and 8, one value for each i from 1 to 4.
			course[2 * i] = (byte) (i << 2);
		}
		Player p = ride(course);
		assertEquals(-1, tillEnd(p));
		assertEquals(1, p.getItems()[3]);
		assertEquals(3, p.iconCount);
		assertEquals(3, p.iconFrames[(p.iconStart + 2) % 3]);
		assertEquals(100, p.getScore());
		assertEquals(3, p.getState());
	}

	@Test
	public void survivalRepeatsTheCourseUntilTheRidesAreOut() {
		Player p = ride(new byte[] { 0, 0, 0, 1, 0, 0 });
		p.setMode(2);
		// The loop resets whenever needsReset is true, so only advance returning nonzero ends it.
		while (p.advance(0) == 0) {
			if (p.needsReset()) {
				p.reset();
			}
		}
		assertEquals(4, p.getState());
		assertEquals(0, p.getRemaining());
	}

	@Test
	public void timeAttackEndsAfterItsTime() {
		Player p = ride(new byte[1000]);
		p.setMode(4);
		assertEquals(-1, tillEnd(p));
		assertEquals(3, p.getState());
		// On a 1000-segment course the ride has to end before segment 999, so the end comes from
		// mode 4 and not from the course length.
		assertTrue(p.getX() >> 10 < 999);
	}

	@Test
	public void aComputerRiderJumpsByItself() {
		Player p = new Player(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0 }, 0, 0, 0);
		assertEquals(-1, tillEnd(p));
		assertEquals(3, p.getRemaining());
		assertEquals(2048, p.getTimeStep());
	}

	private static int tillEnd(Player p) {
		int r;
		while ((r = p.advance(0)) == 0) {
		}
		return r;
	}
}
