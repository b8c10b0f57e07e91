import static org.junit.Assert.*;
import org.junit.Test;

/** The shipped descriptor has no Enable-Cheats and no Demo-Mode: both stay off. */
public class SwitchesOffTest {
	@Test
	public void noDemoScreensAndCodesDoNothing() throws Exception {
		Game.toMainMenu();
		// no demo: no "Full game" entry (item 19), and Exit asks before it quits (28, not 85)
		for (int i = 0; i < 8; i++) {
			// Only the first 8 rows are checked.
			assertNotEquals(19, AppTHQMXTV.getItemAt(i));
		}
		Game.choose(33);
		Game.waitBank(28, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 2000);
		// no cheats: the extras, the ATV 450 class and the tracks stay locked
		Game.type("*1115#");
		Game.type("*1111#");
		Game.type("*1112#");
		Game.choose(21);
		Game.waitBank(3, 2000);
		Game.choose(47);
		// Bank 72, not the 73 reached in SaveTest after the same choice with *1115#, is the extras
		// screen while they are locked.
		Game.waitBank(72, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(3, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 5000);
		Game.choose(20);
		Game.choose(38);
		Game.waitBank(70, 3000);
		Game.press(Game.FIRE);
		Game.waitBank(57, 2000);
		Game.choose(43);
		Game.waitBank(60, 2000);
		// Only bit 0, the first track.
		assertEquals(1, AppTHQMXTV.trackUnlockBits);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
