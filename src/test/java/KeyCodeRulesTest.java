/*
 * Types key codes on the main menu of one cheat-enabled game, started once for the class, and
 * checks the code buffer, the code dispatch and the key mark; all tests share that game, so its
 * fields carry over from one test to the next.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the codes: the key-code buffer of handleCodeEntryKey and the dispatch in applyCheatCode. */
public class KeyCodeRulesTest {
	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		Game.toMainMenu("Enable-Cheats: TRUE");
	}

	@Test
	public void eachDigitIsOneHexNibbleAndStarStartsAgain() throws Exception {
		// Worked: '*' restarts the buffer, '9','9' give 0x99, the second '*' restarts it, then
		// '7','8','7' shift in a nibble each to 0x787.
		Game.type("*99*787");
		assertEquals(0x787, Game.read("numberBuffer"));
		Game.type("*1111");
		assertEquals(0x1111, Game.read("numberBuffer"));
	}

	@Test
	public void onlyHashEndsACodeAndOnlyStarStartsOne() throws Exception {
		AppTHQMXTV.classUnlockBits = 0;
		Game.type("*1111");
		assertEquals(0, AppTHQMXTV.classUnlockBits);
		Game.type("#");
		assertEquals(7, AppTHQMXTV.classUnlockBits);
		// After '#' has run a code the buffer reads -1, and digits typed then are not collected,
		// as the "1111#" below shows.
		assertEquals(-1, Game.read("numberBuffer"));
		AppTHQMXTV.classUnlockBits = 0;
		Game.type("1111#");
		assertEquals(0, AppTHQMXTV.classUnlockBits);
	}

	@Test
	public void raceCodesActOnlyInTheRaceAndOtherCodesDoNothing() throws Exception {
		AppTHQMXTV.lastRaceWon = false;
		// On the main menu the race codes change nothing, whichever way lastRaceWon was set.
		Game.type("*1113#");
		assertFalse(AppTHQMXTV.lastRaceWon);
		AppTHQMXTV.lastRaceWon = true;
		Game.type("*1114#");
		assertTrue(AppTHQMXTV.lastRaceWon);
		AppTHQMXTV.classUnlockBits = 0;
		Game.type("*1110#");
		Game.type("*11111#");
		assertEquals(0, AppTHQMXTV.classUnlockBits);
		assertEquals(7, Game.bank());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}

	@Test
	public void theKeyMarkNamesTheLastKeyPressed() throws Exception {
		Game.press('5');
		// negated for the key itself, once released
		assertEquals(-'5', AppTHQMXTV.getKeyMark('5', 1000));
		assertEquals('5', AppTHQMXTV.getKeyMark('6', 1000));
	}
}
