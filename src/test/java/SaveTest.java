import static org.junit.Assert.*;
import java.io.File;
import org.junit.Test;

/**
 * Progress, options and language are saved in file RecordStores and are back after the MIDlet
 * is started again in a second JVM (the same as closing MicroEmulator and opening it again).
 */
public class SaveTest {
	@Test
	public void progressOptionsAndLanguageSurviveARestart() throws Exception {
		// The file RecordStores go under user.home, so each run starts from an empty temporary
		// directory; the second JVM is pointed at the same directory through -Duser.home.
		File home = java.nio.file.Files.createTempDirectory("rms").toFile();
		System.setProperty("user.home", home.getPath());
		Game.rms = "file";
		// Enable-Cheats must be on, or the codes typed below have no effect (see SwitchesOffTest)
		// and the extras and the won round never happen.
		Game.start("Enable-Cheats: TRUE");
		Game.waitBank(2, 5000);
		Game.press(Game.DOWN);
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(7, 20000);

		// Options: sound level 4, and with the extras unlocked (cheat *1115#) low gravity on
		Game.choose(21);
		Game.waitBank(3, 2000);
		// One level step per RIGHT press; the second start expects to read level=4 back.
		while (AppTHQMXTV.getMusicVolume() != 4) {
			Game.press(Game.RIGHT);
		}
		Game.type("*1115#");
		Game.choose(47);
		Game.waitBank(73, 2000);
		Game.choose(49);
		assertTrue(AppTHQMXTV.lowGravityOn);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(83, 2000);
		Game.waitBank(3, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(7, 5000);

		// A won championship round unlocks the next track and records the cup in progress
		Game.choose(20);
		Game.waitBank(46, 2000);
		Game.choose(37);
		Game.waitBank(66, 3000);
		Game.press(Game.FIRE);
		Game.waitBank(57, 2000);
		Game.choose(40);
		Game.waitBank(15, 2000);
		Game.press(Game.FIRE);
		Game.waitBank(16, 2000);
		Game.startRace();
		Game.type("*1113#");
		Game.waitBank(12, 8000);
		Game.waitBank(40, 5000);
		// Bit 0 is the first track, the only one open without cheats (SwitchesOffTest reads 1);
		// the won round adds bit 1, giving 3.
		assertEquals(3, AppTHQMXTV.trackUnlockBits);

		// Leave the cup (kept) and exit the game
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(21, 2000);
		Game.choose(18);
		Game.waitBank(24, 2000);
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(7, 2000);
		Game.choose(33);
		Game.waitBank(28, 2000);
		Game.press(Game.SOFT_LEFT);
		// Bank 0 after the Exit confirmation means the MIDlet has ended, so its stores are written
		// before the second JVM reads them.
		assertEquals(0, Game.bank());
		assertFalse(Game.console(), Game.console().contains("Exception"));

		// The second start: no language picker, everything as it was left
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Duser.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), "SaveTest")
				.redirectErrorStream(true).start();
		// All output is read before waitFor, so a child that fills the pipe cannot block on it
		// while this thread waits.
		String out = new String(readAll(second.getInputStream()), "UTF-8");
		assertEquals(out, 0, second.waitFor());
		assertTrue(out, out.contains("state: picker=false language=1 level=4 lowGravity=true seed=3 cup=true"));
	}

	static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// read blocks until data arrives and returns -1 at the end of the stream, which ends the
		// loop.
		for (int n; (n = in.read(buf)) > 0; ) {
			all.write(buf, 0, n);
		}
		return all.toByteArray();
	}

	/** The second start (own JVM): reaches the main menu and prints what it loaded. */
	public static void main(String[] args) throws Exception {
		Game.rms = "file";
		Game.start();
		boolean picker = false;
		long end = System.currentTimeMillis() + 25000;
		while (Game.bank() != 7 && System.currentTimeMillis() < end) {
			// Nobody presses a key in this JVM, so a language picker shown here would stay up and
			// be seen by this poll.
			picker |= Game.bank() == 2;
			Thread.sleep(20);
		}
		// The loop can also end on its deadline; this last wait is what requires the main menu to
		// be reached.
		Game.waitBank(7, 1000);
		System.out.println("state: picker=" + picker + " language=" + AppTHQMXTV.selectedLocale + " level=" + AppTHQMXTV.getMusicVolume()
				+ " lowGravity=" + AppTHQMXTV.lowGravityOn + " seed=" + AppTHQMXTV.trackUnlockBits + " cup=" + AppTHQMXTV.cupInProgress);
		// The exit code is what the test's waitFor checks: 1 when the console shows an exception.
		System.exit(Game.console().contains("Exception") ? 1 : 0);
	}
}
