import static org.junit.Assert.*;
import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsSetSoundLanguageShowLockedExtrasAndResetData() throws Exception {
		Game.toMainMenu();
		Game.choose(21);
		Game.waitBank(3, 2000);

		// Language: the list opens on English; Deutsch is loaded and its strings read anew
		String select = AppTHQMXTV.strings[146];
		// The old string is kept to show that the load replaces the table with new objects.
		Game.choose(27);
		Game.waitBank(4, 2000);
		// The list opens on entry 0, which is English.
		assertEquals(0, AppTHQMXTV.languageListSelection);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		// Bank 6 appears while the language loads; then the options (bank 3) come back.
		Game.waitBank(6, 5000);
		Game.waitBank(3, 5000);
		assertEquals(1, AppTHQMXTV.selectedLocale);
		assertEquals("de", AppTHQMXTV.getLocaleCode());
		assertNotNull(AppTHQMXTV.strings[146]);
		assertNotSame(select, AppTHQMXTV.strings[146]);

		// Extras stay locked until both cups are won: their info page lists what is left
		Game.choose(47);
		Game.waitBank(72, 2000);
		// The locked page starts with text 8, followed by what is still to do.
		assertTrue(AppTHQMXTV.instance.getMenuText().startsWith(AppTHQMXTV.getString(8)));
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(3, 2000);

		// Reset of the saved data, behind its confirm
		AppTHQMXTV.trackUnlockBits = 7;
		Game.choose(28);
		Game.waitBank(11, 2000);
		// SOFT_RIGHT declines the reset, and the data stays.
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(3, 2000);
		assertEquals(7, AppTHQMXTV.trackUnlockBits);
		Game.choose(28);
		Game.waitBank(11, 2000);
		// SOFT_LEFT confirms. Bank 14 is shown before the options come back.
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(14, 2000);
		Game.waitBank(3, 5000);
		// After a reset only the first track is unlocked.
		assertEquals(1, AppTHQMXTV.trackUnlockBits);

		// Sound level: the slider sets the group-1 level; leaving after the change saves it
		while (AppTHQMXTV.getItemAt(AppTHQMXTV.getSelectedRow()) != 24) {
			Game.press(Game.UP);
		}
		int level = AppTHQMXTV.getMusicVolume();
		Game.press(Game.LEFT);
		// (level + 4) % 5 is one step down with a wrap: 0 becomes 4.
		assertEquals((level + 4) % 5, AppTHQMXTV.getMusicVolume());
		Game.press(Game.SOFT_RIGHT);
		// After the change, leaving passes through bank 10 before the main menu.
		Game.waitBank(10, 2000);
		Game.waitBank(7, 5000);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("mxtvgd", false);
		// The progress record holds the new level in byte 0.
		assertEquals((level + 4) % 5, store.getRecord(1)[0]);
		store.closeRecordStore();
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
