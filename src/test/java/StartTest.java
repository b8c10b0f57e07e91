import static org.junit.Assert.*;
import org.junit.Test;

/**
 * Starts the game, takes the first choice at bank 2, waits through bank 75 for the main menu (bank
 * 7), and checks that DOWN then UP moves the selection one row and back.
 */
public class StartTest {
	@Test
	public void startsToTheMainMenu() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(75, 2000);
		Game.waitBank(7, 20000);
		int row = AppTHQMXTV.getSelectedRow();
		Game.press(Game.DOWN);
		assertEquals(row + 1, AppTHQMXTV.getSelectedRow());
		Game.press(Game.UP);
		assertEquals(row, AppTHQMXTV.getSelectedRow());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
