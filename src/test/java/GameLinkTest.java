/*
 * Drives the menus to the game-link page and the live page, checks each shows its local URL, and
 * checks that OK on each hands both URLs, in that order, to the host, whose reports Game collects
 * in requests.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The shipped descriptor enables the game link (item 30, bank 45) and names a VF-Live URL (bank 82). */
public class GameLinkTest {
	@Test
	public void okAsksTheHostToOpenTheLocalUrls() throws Exception {
		Game.toMainMenu();
		Game.choose(30);
		Game.waitBank(45, 2000);
		assertEquals("Open http://localhost:8080/game?", AppTHQMXTV.instance.getMenuText());
		Game.press(Game.FIRE);
		Game.waitBank(7, 2000);
		Game.choose(16);
		Game.waitBank(82, 2000);
		assertEquals("Visit http://localhost:8080/live", AppTHQMXTV.instance.getMenuText());
		Game.press(Game.FIRE);
		Game.waitBank(7, 2000);
		// Waits up to 2 s (40 polls of 50 ms) for both reports; the assertion below then shows
		// whatever did arrive.
		for (int i = 0; i < 40 && Game.requests.size() < 2; i++) {
			Thread.sleep(50);
		}
		assertEquals("[http://localhost:8080/game, http://localhost:8080/live]", Game.requests.toString());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
