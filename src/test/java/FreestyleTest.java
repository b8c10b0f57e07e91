import static org.junit.Assert.*;
import org.junit.Test;

public class FreestyleTest {
	@Test
	public void trickScoreShowsInTheTrackList() throws Exception {
		// The cheat property lets "*1113#" end the run further down.
		Game.toMainMenu("Enable-Cheats: TRUE");
		Game.choose(20);		// Play
		Game.choose(39);		// Freestyle
		Game.waitBank(68, 3000);	// its instructions
		Game.press(Game.FIRE);		// class list, MX 125 highlighted
		Game.press(Game.FIRE);
		Game.waitBank(52, 2000);	// track list
		int track = AppTHQMXTV.trackChoice;
		Game.startRace();
		// Over the jump: UP tapped twice in the air, then let go until the trick is done.
		int held = 0;
		int air = 0;
		int tick = -1;
		long end = System.currentTimeMillis() + 30000;
		// The loop acts once per game tick. The 30 s limit stops the test if no trick ever scores.
		while (AppTHQMXTV.trickScore == 0 && System.currentTimeMillis() < end) {
			// The clock has not moved yet, so this tick's key is already set.
			if (AppTHQMXTV.clock == tick) {
				Thread.sleep(5);
				continue;
			}
			tick = AppTHQMXTV.clock;
			air = AppTHQMXTV.playerAirborne ? air + 1 : 0;
			int key = Game.UP;
			if (air > 0) {
				// UP goes down on the 1st and 3rd air ticks with nothing between them: two taps.
				// After that nothing is held until the trick is done (state 2), and then the bike
				// is levelled.
				key = air == 1 || air == 3 ? Game.UP : AppTHQMXTV.playerTrickState == 2 ? Game.rideKey() : 0;
			}
			held = Game.keep(held, key);
		}
		// Releases any key still held.
		Game.keep(held, 0);
		assertEquals(150, AppTHQMXTV.trickScore);
		Game.type("*1113#");		// ends the run (cheat)
		Game.waitBank(52, 12000);
		// The score stays stored after the run has ended.
		assertEquals(150, AppTHQMXTV.getBestScoreAt(0, track));
		// + binds tighter than <<, so this is bit track + 1: the track after the one ridden.
		assertTrue("next track unlocked", (AppTHQMXTV.freestyleUnlockBits & 1 << track + 1) != 0);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
