import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, in this JVM, and plays it
 * with keys as a player would. The host paints the canvas itself, which runs the game.
 */
class Game {
	/**
	 * Arrows and soft keys are negative key codes. Digits, '*' and '#' are passed as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Gathers both stdout and stderr, so tests can look for exceptions.
	 */
	static final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/** Where the host keeps the RecordStores: "memory", or "file" (under user.home/.microemulator). */
	static String rms = "memory";
	/** The URLs the game asked the host to open (MicroEmulator only reports them, it opens nothing). */
	static final java.util.List<String> requests = new java.util.Vector<String>();

	/** Starts the game with the shipped descriptor plus the given lines ("Key: value"). */
	static void start(String... properties) throws Exception {
		// Reads the descriptor the build put in target/classes, so the classes must have been
		// built first.
		StringBuffer jad = new StringBuffer(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes/AppTHQMXTV.jad")), "UTF-8"));
		for (int i = 0; i < properties.length; i++) {
			jad.append(properties[i]).append('\n');
		}
		java.io.File file = java.io.File.createTempFile("game", ".jad");
		// The temporary descriptor is removed when the JVM exits.
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write(jad.toString());
		out.close();
		// Auto-flush makes output reach the console buffer at once.
		PrintStream both = new PrintStream(new Tee(System.out, console), true);
		System.setOut(both);
		System.setErr(new PrintStream(new Tee(System.err, console), true));
		org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
			public void showMessage(int level, String title, String text, Throwable thrown) {
				if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
					// The first ": " ends the fixed prefix; a URL holds "://" but no ": ".
					requests.add(text.substring(text.indexOf(": ") + 2));
				}
			}
		});
		// With the system class loader the game runs as the same classes the tests use, so their
		// static reads and writes reach the running game. The screen is 352 x 416.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", rms, "--resizableDevice", "352", "416", "--propertiesjad", file.getPath(), "AppTHQMXTV"});
	}

	/** Starts the game (see start), picks the first language and waits for the main menu. */
	static void toMainMenu(String... properties) throws Exception {
		start(properties);
		// Bank 2 is the language picker and SOFT_LEFT takes the first language. The main menu may
		// take up to 25 s to load.
		waitBank(2, 5000);
		press(SOFT_LEFT);
		waitBank(7, 25000);
	}

	/** From a track or lesson list: picks the highlighted one and starts the race (bank 42). */
	static void startRace() throws Exception {
		press(FIRE);
		// Bank 43 comes before the race. The second FIRE starts it.
		waitBank(43, 10000);
		press(FIRE);
		waitBank(42, 6000);
	}

	static int bank() {
		return AppTHQMXTV.bankIndex;
	}

	/** Waits until the game shows the bank; fails after the time-out. */
	static void waitBank(int bank, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (bank() != bank) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("bank " + bank() + ", expected " + bank);
			}
			Thread.sleep(20);
		}
		// Lets the new bank run a few frames before the next key reaches it.
		Thread.sleep(250);
	}

	/** Presses and releases a key, then lets a few frames run. */
	static void press(int key) throws Exception {
		AppTHQMXTV.pressKey(key);
		// The key is held for 100 ms, so at least one frame sees it down.
		Thread.sleep(100);
		AppTHQMXTV.releaseKey(key);
		Thread.sleep(250);
	}

	static void hold(int key, long millis) throws Exception {
		AppTHQMXTV.pressKey(key);
		Thread.sleep(millis);
		AppTHQMXTV.releaseKey(key);
	}

	/** Types a code such as "*1111#". */
	static void type(String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			// A char widens to its character code, which serves as the key code.
			press(keys.charAt(i));
		}
	}

	/** Moves the highlight of the current menu to the item and selects it. */
	static void choose(int item) throws Exception {
		// At most 20 DOWN presses. An item not reached by then fails below.
		for (int i = 0; i < 20 && AppTHQMXTV.getItemAt(AppTHQMXTV.getSelectedRow()) != item; i++) {
			press(DOWN);
		}
		if (AppTHQMXTV.getItemAt(AppTHQMXTV.getSelectedRow()) != item) {
			throw new AssertionError("item " + item + " not on bank " + bank());
		}
		press(FIRE);
	}

	/** Reads a static field of the game, private ones too. */
	static Object read(String name) throws Exception {
		java.lang.reflect.Field field = AppTHQMXTV.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Waits until the race clock has gone on by the ticks (one tick per frame). */
	static void waitTicks(int ticks) throws Exception {
		// Stops early once the race bank is left, since the clock may then stop.
		int end = AppTHQMXTV.clock + ticks;
		while (AppTHQMXTV.clock < end && bank() == 42) {
			Thread.sleep(10);
		}
	}

	/** The player's key for this frame of the race: UP on the ground; in the air UP is let go
	 *  (it would start a trick) and the bike is kept level with RIGHT (nose up) or LEFT. */
	static int rideKey() {
		if (!AppTHQMXTV.playerAirborne) {
			return UP;
		}
		// bodyAngle is a 20.12 angle in radians, and 57 is about 180/pi, giving degrees. For
		// example, 6434 (about pi/2) * 57 >> 12 = 89.
		int angle = AppTHQMXTV.bodyAngle[0] * 57 >> 12;
		// Between -5 and 15 degrees no key is held.
		return angle < -5 ? RIGHT : angle > 15 ? LEFT : 0;
	}

	/** Rides the race as above until the race bank is left or the time is up. */
	static void ride(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		int held = 0;
		while (bank() == 42 && System.currentTimeMillis() < end) {
			held = keep(held, rideKey());
			Thread.sleep(10);
		}
		keep(held, 0);
	}

	/** Releases the held key and presses the wanted one when they differ; returns the wanted. */
	static int keep(int held, int wanted) {
		// 0 stands for no key. Nothing is sent while the wanted key is already held.
		if (held != wanted) {
			if (held != 0) {
				AppTHQMXTV.releaseKey(held);
			}
			if (wanted != 0) {
				AppTHQMXTV.pressKey(wanted);
			}
		}
		return wanted;
	}

	/** How many pixels of the screen, as last painted, have the colour (0xRRGGBB). */
	static int pixels(int rgb) {
		org.microemu.device.j2se.J2SEDeviceDisplay display = (org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
		java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) display.getDisplayImage()).getImage();
		int[] data;
		// Holding the game's lock keeps a half-painted frame from being counted.
		synchronized (AppTHQMXTV.lock) {	// not while a frame is painted
			data = screen.getRGB(0, 0, screen.getWidth(), screen.getHeight(), null, 0, screen.getWidth());
		}
		int n = 0;
		for (int i = 0; i < data.length; i++) {
			// Alpha is masked off so only the colour is compared.
			n += (data[i] & 0xFFFFFF) == rgb ? 1 : 0;
		}
		return n;
	}

	/** Everything the game and the host printed; no exception may be in it. */
	static String console() {
		return console.toString();
	}

	static class Tee extends java.io.OutputStream {
		final java.io.OutputStream a, b;
		Tee(java.io.OutputStream a, java.io.OutputStream b) { this.a = a; this.b = b; }
		public void write(int c) throws java.io.IOException { a.write(c); b.write(c); }
	}
}
