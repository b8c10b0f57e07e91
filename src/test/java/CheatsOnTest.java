import static org.junit.Assert.*;
import org.junit.Test;

/** Enable-Cheats: TRUE. The player types the codes: star, digits, hash. */
public class CheatsOnTest {
	@Test
	public void codesUnlockEverythingAndEndTheRace() throws Exception {
		Game.toMainMenu("Enable-Cheats: TRUE");
		// *1115#: the extras menu opens instead of the notice of what unlocks it (71)
		Game.type("*1115#");
		Game.choose(21);
		Game.waitBank(3, 2000);
		Game.choose(47);
		Game.waitBank(73, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(3, 2000);
		Game.press(Game.SOFT_RIGHT);
		// Two backs return to the main menu (7).
		Game.waitBank(7, 5000);
		// *1111# opens the ATV 450 class (not its lock notice 59), *1112# the second track
		Game.type("*1111#");
		Game.type("*1112#");
		Game.choose(20);
		Game.choose(38);
		Game.waitBank(70, 3000);
		Game.press(Game.FIRE);
		Game.waitBank(57, 2000);
		Game.choose(43);
		Game.waitBank(48, 2000);
		// RIGHT picks the second track, which only *1112# opened.
		Game.press(Game.RIGHT);
		Game.startRace();
		// *1113# wins the race, *1114# loses the next one
		Game.type("*1113#");
		// Bank 25 follows a finished race, whether won or lost.
		Game.waitBank(25, 2000);
		assertTrue(AppTHQMXTV.lastRaceWon);
		// after a time trial the track is loaded again
		Game.waitBank(43, 10000);
		Game.press(Game.FIRE);
		Game.waitBank(42, 6000);
		// Typed while the next race runs, so that race ends lost.
		Game.type("*1114#");
		Game.waitBank(25, 2000);
		assertFalse(AppTHQMXTV.lastRaceWon);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
