import static org.junit.Assert.*;
import org.junit.Test;

public class PauseTest {
	/** From the main menu into a time-trial race on the first track. */
	static void race() throws Exception {
		// The path from the main menu to the first track of the time trial (item 38).
		Game.choose(20);
		Game.waitBank(46, 2000);
		Game.choose(38);
		Game.waitBank(70, 3000);
		Game.press(Game.FIRE);
		Game.waitBank(57, 2000);
		Game.choose(40);
		Game.waitBank(48, 2000);
		Game.startRace();
	}

	@Test
	public void pauseMenuAndSystemPause() throws Exception {
		Game.toMainMenu();
		race();

		// The pause menu stops the race; the slider and the help topics work from it
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		// The clock must not move while the pause menu is shown.
		int clock = AppTHQMXTV.clock;
		// Two DOWNs reach the slider row. RIGHT from 4 wraps to 0.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		int level = AppTHQMXTV.getMusicVolume();
		Game.press(Game.RIGHT);
		assertEquals((level + 1) % 5, AppTHQMXTV.getMusicVolume());
		// Help from the pause menu opens bank 61, not the main menu's 81.
		Game.choose(25);
		Game.waitBank(61, 2000);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitBank(63, 2000);
		assertEquals(AppTHQMXTV.getString(193), AppTHQMXTV.instance.getMenuText());
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(61, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		// Going through help and the slider has not moved the clock.
		assertEquals(clock, AppTHQMXTV.clock);

		// Continue
		Game.choose(22);
		Game.waitBank(42, 2000);
		assertTrue(AppTHQMXTV.clock > clock);

		// Restart behind its confirm
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		Game.choose(23);
		Game.waitBank(93, 2000);
		// SOFT_RIGHT declines the restart and returns to the pause menu.
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		Game.choose(23);
		Game.waitBank(93, 2000);
		// SOFT_LEFT confirms. The race is set up again through bank 43, as at the start.
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(43, 10000);
		Game.press(Game.FIRE);
		Game.waitBank(42, 6000);

		// The system pause: the host pauses and restarts the MIDlet; the 'Paused' bar stays until the left soft key
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(AppTHQMXTV.instance);
		// A host pause followed by a start shows the 'Paused' bar over the race.
		host.pauseApp();
		host.startApp();
		assertTrue(AppTHQMXTV.isBarVisible());
		clock = AppTHQMXTV.clock;
		// While the bar is up, SOFT_RIGHT and FIRE change neither the bank nor the clock.
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.FIRE);
		assertEquals(42, Game.bank());
		assertEquals(clock, AppTHQMXTV.clock);
		Game.press(Game.SOFT_LEFT);
		assertFalse(AppTHQMXTV.isBarVisible());
		// 300 ms is enough for the clock to move again.
		Thread.sleep(300);
		assertTrue(AppTHQMXTV.clock > clock);

		// Quit the race behind its confirm: back to the track list
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		Game.choose(46);
		Game.waitBank(92, 2000);
		// Quitting returns to the track list (bank 48), not to the main menu.
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(48, 2000);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
