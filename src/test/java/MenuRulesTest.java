/*
 * Checks, in one game left on the main menu, the progress and language records and the options
 * rules: handleAction(1) writes the progress record, handleAction(2) reads it back, checkCondition
 * answers the menu's questions, and the options menu saves only after a change.
 */
import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: the save records, the language record, the options rules. */
public class MenuRulesTest {
	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		Game.toMainMenu();
	}

	/**
	 * Opened with false, so a store that was never written fails the test instead of being created
	 * empty.
	 */
	static byte[] record(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void progressRecordIsWrittenAndReadBack() throws Exception {
		AppTHQMXTV.setMusicVolume(2);
		AppTHQMXTV.firstVehicleCupProgress = 2;
		AppTHQMXTV.secondVehicleCupProgress = 2;
		AppTHQMXTV.selectMaxBoost();
		AppTHQMXTV.trackUnlockBits = 0x105;
		AppTHQMXTV.raceTimes[5] = 0x0102030;
		AppTHQMXTV.instance.handleAction(1);
		byte[] data = record("mxtvgd");
		// Here the record is 301 bytes: byte 0 holds the music level 2, and bytes 7 and 8 hold
		// trackUnlockBits 0x105 low byte first (0x05, then 0x01).
		assertEquals(301, data.length);
		assertEquals(2, data[0]);
		assertEquals(1, data[5]);
		assertEquals(5, data[7]);
		assertEquals(1, data[8]);

		// Each value is changed before the read, so the asserts below pass only if the read
		// restored it.
		AppTHQMXTV.setMusicVolume(0);
		AppTHQMXTV.selectLowGravity();
		AppTHQMXTV.trackUnlockBits = 1;
		AppTHQMXTV.raceTimes[5] = -1;
		AppTHQMXTV.instance.handleAction(2);
		assertEquals(2, AppTHQMXTV.getMusicVolume());
		assertTrue(AppTHQMXTV.maxBoostOn);
		assertFalse(AppTHQMXTV.lowGravityOn);
		assertEquals(94208, AppTHQMXTV.gravity);
		assertEquals(0x105, AppTHQMXTV.trackUnlockBits);
		assertEquals(0x0102030, AppTHQMXTV.raceTimes[5]);

		// Extras only load while both cups are won
		AppTHQMXTV.secondVehicleCupProgress = 1;
		AppTHQMXTV.instance.handleAction(1);
		AppTHQMXTV.instance.handleAction(2);
		assertFalse(AppTHQMXTV.maxBoostOn);
		assertTrue(AppTHQMXTV.checkCondition(16));
	}

	@Test
	public void savedLanguageSkipsThePicker() throws Exception {
		AppTHQMXTV.selectedLocale = 1;
		AppTHQMXTV.saveState("mxtvla");
		assertEquals(1, record("mxtvla")[0]);
		AppTHQMXTV.selectedLocale = 0;
		// With a language saved, checkCondition(1) is false and sets selectedLocale from the
		// record, here back to 1.
		assertFalse(AppTHQMXTV.checkCondition(1));
		assertEquals(1, AppTHQMXTV.selectedLocale);
		assertEquals("de", AppTHQMXTV.getLocaleCode());

		// No language saved: the picker is shown
		AppTHQMXTV.selectedLocale = -1;
		AppTHQMXTV.saveState("mxtvla");
		assertTrue(AppTHQMXTV.checkCondition(1));
		// Puts the first language back for the rest of the shared game.
		AppTHQMXTV.setLocale(0);
	}

	@Test
	public void theLastEntryOfAListIsFound() {
		// Entry 1 of "en,x" is the last one, with no comma after it; entry 2 does not exist, so
		// the result is null.
		assertEquals("x", AppTHQMXTV.splitAt("en,x", 1, ','));
		assertNull(AppTHQMXTV.splitAt("en,x", 2, ','));
	}

	@Test
	public void optionsLeftUnchangedAreNotSavedAndTheSliderWraps() throws Exception {
		Game.waitBank(7, 1000);
		Game.choose(21);
		Game.waitBank(3, 2000);
		// LEFT/RIGHT act on the slider row only
		Game.press(Game.DOWN);
		int level = AppTHQMXTV.getMusicVolume();
		Game.press(Game.RIGHT);
		assertEquals(level, AppTHQMXTV.getMusicVolume());
		// With no option changed, checkCondition(3) stays false and SOFT_RIGHT goes straight back
		// to bank 7.
		assertFalse(AppTHQMXTV.checkCondition(3));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(7, Game.bank());

		Game.choose(21);
		Game.waitBank(3, 2000);
		Game.press(Game.UP);
		AppTHQMXTV.setMusicVolume(4);
		// The slider wraps: RIGHT from 4 gives 0, and LEFT from 0 gives 4 again.
		Game.press(Game.RIGHT);
		assertEquals(0, AppTHQMXTV.getMusicVolume());
		Game.press(Game.LEFT);
		assertEquals(4, AppTHQMXTV.getMusicVolume());
		assertTrue(AppTHQMXTV.checkCondition(3));
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 5000);
		// Leaving the options after the change clears the changed flag once the save has run.
		assertFalse(AppTHQMXTV.checkCondition(3));
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
