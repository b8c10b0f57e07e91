import static org.junit.Assert.*;
import org.junit.Test;

/** Demo-Mode: TRUE adds the full-game screen (84) and the end screen on Exit (85). */
public class DemoModeTest {
	@Test
	public void fullGameScreenAndEndScreen() throws Exception {
		Game.toMainMenu("Demo-Mode: TRUE");
		Game.choose(19);
		Game.waitBank(84, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 2000);
		Game.choose(33);
		Game.waitBank(85, 2000);
		// OK ("Visit") asks the host to open the VF-Live URL and ends the game
		Game.press(Game.FIRE);
		// Bank 0: the game has ended.
		Game.waitBank(0, 2000);
		// The request arrives from another thread, so this waits up to 2 s for it.
		for (int i = 0; i < 40 && Game.requests.isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("[http://localhost:8080/live]", Game.requests.toString());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
