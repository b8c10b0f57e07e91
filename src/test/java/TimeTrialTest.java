import static org.junit.Assert.*;
import org.junit.Test;

public class TimeTrialTest {
	@Test
	public void raceTimeShowsInTheTrackList() throws Exception {
		Game.toMainMenu();
		Game.choose(20);		// Play
		Game.choose(38);		// Time trial
		Game.waitBank(70, 3000);	// its instructions
		Game.press(Game.FIRE);		// class list, MX 125 highlighted
		Game.press(Game.FIRE);
		Game.waitBank(48, 2000);	// track list
		int track = AppTHQMXTV.trackChoice;
		Game.startRace();
		// the clock starts at GO, and the bike is free to go
		assertTrue("clock " + AppTHQMXTV.clock, AppTHQMXTV.clock < 10);
		assertFalse(AppTHQMXTV.bodyFrozen[0]);
		// Two laps: each pass of the lap line counts one, the second pass ends the race.
		int held = 0;
		// playerLap counts from 1; the first pass of the lap line makes it 2.
		int laps = 1;
		long end = System.currentTimeMillis() + 60000;
		while (Game.bank() == 42 && System.currentTimeMillis() < end) {
			held = Game.keep(held, Game.rideKey());
			// read between frames: the pass that ends the race raises the count in the frame
			// that starts the ending, and the bank is left a few frames later
			synchronized (AppTHQMXTV.lock) {
				// Passes are not counted once endingRace is set, so the final pass shows only in
				// playerLap (3) and not in laps (2).
				if (AppTHQMXTV.playerLap != laps && !AppTHQMXTV.endingRace) {
					assertEquals(laps + 1, AppTHQMXTV.playerLap);
					laps++;
				}
			}
			// the camera keeps the bike in the 316-pixel view, over the jumps too
			int y = 158 + AppTHQMXTV.cameraLead / 256;
			assertTrue("bike at y " + y, y > 0 && y < 316);
			Thread.sleep(10);
		}
		Game.keep(held, 0);
		// Bank 25 follows the end of a race (see TutorialTest).
		assertEquals(25, Game.bank());
		assertEquals(2, laps);			// the first pass, seen while racing
		assertEquals(3, AppTHQMXTV.playerLap);	// the second one, which ended the race
		String time = AppTHQMXTV.clockText;
		// Packed the same way as getBestTimeAt: 1:05.32 gives 1 << 16 | 5 << 8 | 32 = 0x010520.
		int packed = AppTHQMXTV.minutes << 16 | AppTHQMXTV.seconds << 8 | AppTHQMXTV.hundredths;
		// the result is saved and the track is loaded again, to race the ghost or go back
		Game.waitBank(43, 12000);
		assertEquals(time, AppTHQMXTV.recordText);
		Game.press(Game.SOFT_RIGHT);
		Game.waitBank(48, 3000);
		assertEquals(packed, AppTHQMXTV.getBestTimeAt(0, track));
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
