import static org.junit.Assert.*;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the race: crash and respawn, the ghost, trick scoring. One game, each test from the main menu. */
public class RaceRulesTest {
	/**
	 * The last race tick handled. -1 makes the first nextTick take the current tick.
	 */
	static int tick;

	@BeforeClass
	public static void start() throws Exception {
		Game.toMainMenu();
	}

	@After
	public void backToMainMenu() throws Exception {
		// A test that stops mid-race leaves through the pause menu.
		if (Game.bank() == 42) {
			Game.press(Game.SOFT_RIGHT);	// pause menu
			Game.waitBank(89, 2000);
			Game.choose(46);		// quit the race
			Game.waitBank(92, 2000);
			Game.press(Game.FIRE);
		}
		// the result (25) and the save (13) pass on their own
		while (Game.bank() == 25 || Game.bank() == 13) {
			// Keys pressed now could act on the next screen.
			Thread.sleep(20);
		}
		// Up to 8 backs; the waitBank below fails if the main menu is still not reached.
		for (int i = 0; i < 8 && Game.bank() != 7; i++) {
			Game.press(Game.SOFT_RIGHT);
		}
		Game.waitBank(7, 3000);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}

	/** From the main menu to racing in a mode (item 36..39 of the play menu), on the track or
	 *  lesson rightPresses to the right of the first. */
	static void race(int mode, int instructions, int list, int rightPresses) throws Exception {
		Game.choose(20);
		Game.choose(mode);
		Game.waitBank(instructions, 3000);
		Game.press(Game.FIRE);
		// The lessons (item 36) have no class list.
		if (mode != 36) {
			Game.press(Game.FIRE);	// class MX 125
		}
		Game.waitBank(list, 2000);
		for (int i = 0; i < rightPresses; i++) {
			Game.press(Game.RIGHT);
		}
		Game.startRace();
		tick = -1;
	}

	/** Waits for the next race tick and lets its frame finish; false once the race bank is left. */
	static boolean nextTick() throws Exception {
		while (AppTHQMXTV.clock == tick && Game.bank() == 42) {
			Thread.sleep(2);
		}
		// Waits for this tick's frame to finish before bodies are read.
		AppTHQMXTV.waitForLock();
		tick = AppTHQMXTV.clock;
		return Game.bank() == 42;
	}

	@Test
	public void crashedRiderRespawnsAndTheGhostReplaysTheRun() throws Exception {
		race(38, 70, 48, 0);
		// Indexed by tick. A tick the loop missed stays 0.
		int[] x = new int[2000];
		int crash = -1;
		int held = 0;
		while (nextTick() && tick < 2000) {
			x[tick] = AppTHQMXTV.bodyX[0];
			// Body 3 is the rider and body 0 the bike frame.
			if (crash == -1 && AppTHQMXTV.playerCrashed) {
				crash = tick;
				assertEquals(0, AppTHQMXTV.bodyType[3]);	// the rider is off the bike
				assertEquals(0, AppTHQMXTV.bodyVelX[0]);	// which stopped
			}
			// 32 ticks after the crash the rider is back on the bike.
			if (crash != -1 && tick == crash + 32) {
				assertFalse(AppTHQMXTV.playerCrashed);			// back on the bike
				assertEquals(2, AppTHQMXTV.bodyType[3]);
			}
			// the first jump with UP held to the landing: a trick still going on, a crash
			held = Game.keep(held, crash == -1 ? Game.UP : Game.rideKey());
		}
		Game.keep(held, 0);
		assertTrue("crashed", crash > 0);
		// Needs the run to go on at least 60 ticks after the crash.
		assertTrue("rode on", x[crash + 60] > x[crash + 32]);
		// the track is loaded again; the ghost drives the run just made, and shows while the
		// player waits at the start (its rider is the only blue block)
		Game.waitBank(43, 12000);
		Game.press(Game.FIRE);
		Game.waitBank(42, 6000);
		// DOWN is held so the player waits at the start while the ghost drives off.
		AppTHQMXTV.pressKey(Game.DOWN);
		tick = -1;
		while (nextTick() && tick < crash) {
			if (tick == 15) {
				// By tick 15 the ghost is on the screen: more than 100 pixels of its rider's blue.
				assertTrue("ghost on the screen", Game.pixels(0x2850c8) > 100);
			}
			// Ticks missed in the first run have no position to compare; body 5 is the ghost's
			// frame.
			if (x[tick] != 0) {
				assertEquals(x[tick], AppTHQMXTV.bodyX[5]);
			}
		}
		AppTHQMXTV.releaseKey(Game.DOWN);
		// The loop must reach the crash tick with the race still running.
		assertEquals(crash, tick);
		assertTrue("the ghost crashes where the run did", AppTHQMXTV.opponentCrashed);
	}

	@Test
	public void trickScoresOnlyWhenLandedOnTheWheels() throws Exception {
		race(39, 68, 52, 0);
		int held = 0;
		int air = 0;
		int jumps = 0;
		int scoreAtCrash = -1;
		while (nextTick() && jumps < 2) {
			if (AppTHQMXTV.playerAirborne) {
				air++;
			} else {
				// At least 8 ticks in the air count as a jump. Shorter hops are ignored.
				jumps += air >= 8 ? 1 : 0;
				air = 0;
			}
			// The score is read on the first tick of the crash and must still be 0.
			if (AppTHQMXTV.playerCrashed && scoreAtCrash == -1) {
				scoreAtCrash = AppTHQMXTV.trickScore;
			}
			// first jump: UP held to the landing; second jump: UP for four ticks, let go until
			// the trick is done, then the bike is levelled
			int key = Game.UP;
			// On the second jump UP is let go after four air ticks.
			if (jumps == 1 && air > 4) {
				key = AppTHQMXTV.playerTrickState == 2 ? Game.rideKey() : 0;
			}
			held = Game.keep(held, key);
		}
		Game.keep(held, 0);
		assertEquals("crash on landing in the trick, no points", 0, scoreAtCrash);
		// The score posts a few ticks after the landing.
		Game.waitTicks(3);
		assertEquals(50, AppTHQMXTV.trickScore);
	}

	@Test
	public void backflipPassesTheFlipLesson() throws Exception {
		race(36, 77, 80, 4);		// lesson 5: the flip
		// Four RIGHT presses from the first lesson give lesson 5, track number 4.
		assertEquals(4, AppTHQMXTV.trackNumber);
		int held = 0;
		while (nextTick()) {
			// In degrees, as in Game.rideKey.
			int angle = AppTHQMXTV.bodyAngle[0] * 57 >> 12;
			// in the air RIGHT (nose up) round to the wheels again
			held = Game.keep(held, !AppTHQMXTV.playerAirborne ? Game.UP : angle < 320 ? Game.RIGHT : 0);
		}
		Game.keep(held, 0);
		// The lesson must end won within 200 ticks.
		assertTrue("lesson passed", AppTHQMXTV.lastRaceWon && tick < 200);
		// Bit 16 is 1 << 4, the fifth lesson.
		assertEquals(16, AppTHQMXTV.completedLessonBits & 16);
	}

	@Test
	public void hudMessagesShowTheTimeDeltaAndFullTurns() throws Exception {
		synchronized (AppTHQMXTV.lock) {
			// 0:10.05 against a stored 10.50 s (in ms): 0.45 s ahead
			String delta = AppTHQMXTV.getString(19).replace("{0}", AppTHQMXTV.formatTime(0, 0, 45));
			// 10.50 s - 10.05 s = 0.45 s, the delta formatted above.
			AppTHQMXTV.bestRunSplitMillis = 10500;
			AppTHQMXTV.minutes = 0;
			AppTHQMXTV.seconds = 10;
			AppTHQMXTV.hundredths = 5;
			// The message goes into the slot the queue head points to before the call.
			int slot = AppTHQMXTV.queueHead;
			AppTHQMXTV.drawTimeDelta();
			assertEquals(delta, AppTHQMXTV.messageTexts[slot]);
			// -1 clears the split, so later runs start without one.
			AppTHQMXTV.bestRunSplitMillis = -1;
			// a full turn as the first trick: no "+ " before it
			AppTHQMXTV.playerTrickCount = 0;
			// With no trick counted before, the text has no "+ " in front.
			slot = AppTHQMXTV.queueHead;
			AppTHQMXTV.recordPlayerTrick(6, 360);
			assertEquals("2 [ " + AppTHQMXTV.getString(66), AppTHQMXTV.messageTexts[slot]);
		}
	}
}
