import static org.junit.Assert.*;
import org.junit.Test;

/** The two check codes need no switch: *787# string-fit check, *368# charset viewer. */
public class CheckCodesTest {
	@Test
	public void stringFitCheckAndCharsetViewer() throws Exception {
		Game.toMainMenu();
		// an empty result is the green bar: every string in /$check fits its box
		Game.type("*787#");
		assertEquals("", Game.read("checkResult"));
		// The second *787# hides the result again, so null is not the same as an empty string.
		Game.type("*787#");
		assertNull(Game.read("checkResult"));
		// each *368# shows the next of the three fonts, the fourth hides the viewer
		for (int font = 0; font < 3; font++) {
			Game.type("*368#");
			assertEquals(font, AppTHQMXTV.charsetFontIndex);
			assertTrue(AppTHQMXTV.charset.indexOf('A') >= 0);
		}
		Game.type("*368#");
		assertNull(AppTHQMXTV.charset);
		// The codes never leave the main menu (7).
		assertEquals(7, Game.bank());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
