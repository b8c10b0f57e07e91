/*
 * Walks from the main menu into two Help pages and back, checking each page against its
 * string-table entry and that the second one sets gameMode, then opens About and checks its
 * version; SOFT_RIGHT is the back key at each step.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class HelpAboutTest {
	@Test
	public void helpPagesAndAboutShowTheirTexts() throws Exception {
		Game.toMainMenu();

		// Help: "How to play", then the page of one mode
		Game.choose(25);
		Game.waitBank(81, 2000);
		Game.choose(35);
		Game.waitBank(97, 2000);
		assertEquals(AppTHQMXTV.getString(197), AppTHQMXTV.instance.getMenuText());
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(81, 2000);
		Game.choose(39);
		Game.waitBank(95, 2000);
		assertEquals(2, AppTHQMXTV.gameMode);
		assertEquals(AppTHQMXTV.getString(196), AppTHQMXTV.instance.getMenuText());
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(81, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 2000);

		// About: the version from the descriptor
		Game.choose(26);
		Game.waitBank(9, 2000);
		// The message doubles as the failure text, so a failing run prints the whole About text.
		assertTrue(AppTHQMXTV.instance.getMenuText(), AppTHQMXTV.instance.getMenuText().endsWith(" 1.0.0"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 2000);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
