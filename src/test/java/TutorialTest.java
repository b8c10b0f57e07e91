import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Runs the first tutorial lesson. The test accelerates until bodyVelX[0] reaches 30000, then
 * brakes until race bank 42 is left. It checks that the lesson is won before clock 750 and that
 * bit 0 of completedLessonBits is set.
 */
public class TutorialTest {
	@Test
	public void brakeLessonEndsWhenItsGoalIsMet() throws Exception {
		Game.toMainMenu();
		Game.choose(20);		// Play
		Game.choose(36);		// Tutorial
		Game.waitBank(77, 3000);	// its instructions
		Game.press(Game.FIRE);
		Game.waitBank(80, 2000);	// lesson list, lesson 1 (brake)
		assertEquals(0, AppTHQMXTV.trackChoice);
		Game.startRace();
		AppTHQMXTV.pressKey(Game.UP);
		// The wait also stops if the race ends early.
		while (AppTHQMXTV.bodyVelX[0] < 30000 && Game.bank() == 42) {
			Thread.sleep(10);
		}
		AppTHQMXTV.releaseKey(Game.UP);
		AppTHQMXTV.pressKey(Game.DOWN);	// brake to a stop: the lesson's goal
		// The 10 s limit keeps the loop from hanging if the goal is never met.
		long end = System.currentTimeMillis() + 10000;
		while (Game.bank() == 42 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		AppTHQMXTV.releaseKey(Game.DOWN);
		assertEquals(25, Game.bank());
		assertTrue("lesson passed before its minute", AppTHQMXTV.lastRaceWon && AppTHQMXTV.clock < 750);
		Game.waitBank(80, 12000);
		assertEquals(1, AppTHQMXTV.completedLessonBits & 1);	// lesson 1 done
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
