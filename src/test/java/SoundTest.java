/*
 * Plays the game to the main menu and into a time-trial race, and checks by the sound device that
 * the menu music (slot 0) and the race music (slot 1) are heard. A background thread polls every
 * mixer's source lines. Whenever a Clip is running while channels[0] holds a sound, it records
 * that sound's id in heard. The test then sets the pause-menu slider to 0, restarts the race and
 * expects slot 1 to stay unheard.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.junit.Test;

public class SoundTest {
	/** Sound slots whose sample was heard: a Clip of the sound device ran while the slot played. */
	static final Set<Integer> heard = new HashSet<Integer>();

	static void listen() {
		final Mixer.Info[] infos = AudioSystem.getMixerInfo();
		// Runs until interrupted, checking every 5 ms; a running Clip on any mixer is credited to
		// the sound of channel 0 only.
		Thread t = new Thread() {
			public void run() {
				while (true) {
					for (int i = 0; i < infos.length; i++) {
						Line[] lines = AudioSystem.getMixer(infos[i]).getSourceLines();
						for (int j = 0; j < lines.length; j++) {
							SoundChannel channel = AppTHQMXTV.channels[0];
							if (lines[j] instanceof Clip && ((Clip) lines[j]).isRunning() && channel != null && channel.sound != null) {
								synchronized (heard) {
									heard.add(channel.sound.id);
								}
							}
						}
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon it does not keep the JVM alive after the test.
		t.setDaemon(true);
		t.start();
	}

	static boolean heard(int slot, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Shares the lock with the listener, because HashSet is not thread-safe.
			synchronized (heard) {
				if (heard.contains(slot)) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void menuAndRaceMusicPlayAndLevelZeroSilencesThem() throws Exception {
		listen();
		Game.toMainMenu();
		assertTrue("menu music", heard(0, 2000));

		// Play, time trial, first class and track: the race plays the track's music (slot 1)
		Game.choose(20);
		Game.choose(38);
		Game.waitBank(70, 3000);
		Game.press(Game.FIRE);
		Game.choose(40);
		Game.waitBank(48, 2000);
		Game.startRace();
		assertTrue("race music", heard(1, 2000));

		// Pause menu: the sound slider down to 0, then restart the race
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(89, 2000);
		// Moves down at most 10 rows, until the selected row shows item 24.
		for (int i = 0; i < 10 && AppTHQMXTV.getItemAt(AppTHQMXTV.getSelectedRow()) != 24; i++) {
			Game.press(Game.DOWN);
		}
		// Three steps left are expected to reach level 0, as the next assert checks.
		for (int i = 0; i < 3; i++) {
			Game.press(Game.LEFT);
		}
		assertEquals(0, AppTHQMXTV.getMusicVolume());
		Game.choose(23);
		Game.waitBank(93, 2000);
		synchronized (heard) {
			// Forgets the slots heard so far, so the music of the first race cannot pass the check
			// below.
			heard.clear();
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitBank(43, 10000);
		Game.press(Game.FIRE);
		Game.waitBank(42, 6000);
		assertFalse("race music at level 0", heard(1, 1500));
		assertFalse(AppTHQMXTV.anyChannelBusy());
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
