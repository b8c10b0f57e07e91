/*
 * Takes Exit from the main menu to its confirm (bank 28): SOFT_RIGHT backs out to bank 7, and
 * SOFT_LEFT confirms, after which the loop thread is cleared, the host holds another MIDlet and
 * the store keeps one record.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class ExitTest {
	@Test
	public void exitFromTheMainMenuBehindItsConfirm() throws Exception {
		Game.toMainMenu();
		Game.choose(33);
		Game.waitBank(28, 2000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 2000);
		Game.choose(33);
		Game.waitBank(28, 2000);
		Game.press(Game.SOFT_LEFT);
		// destroyApp stopped the game loop; notifyDestroyed handed the host back to its launcher
		assertEquals(0, Game.bank());
		assertNull(AppTHQMXTV.threads[0]);
		assertNotSame(AppTHQMXTV.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
		// Opened with false, so the call throws rather than creating an empty store when none
		// exists.
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("mxtvgd", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
