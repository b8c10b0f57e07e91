import static org.junit.Assert.*;
import org.junit.Test;

public class ChampionshipTest {
	@Test
	public void wonRoundAdvancesTheBracket() throws Exception {
		Game.toMainMenu();
		Game.choose(20);		// Play
		Game.choose(37);		// Championship
		Game.waitBank(66, 3000);	// no cup yet: its instructions
		Game.press(Game.FIRE);		// new cup, class list with MX 125 highlighted
		Game.press(Game.FIRE);
		Game.waitBank(15, 2000);
		Game.press(Game.FIRE);		// the bracket of round 1
		Game.waitBank(16, 2000);
		assertEquals(0, AppTHQMXTV.roundIndex);
		Game.startRace();
		// The race must be won within 60 s of riding, or the later checks fail.
		Game.ride(60000);
		assertEquals(25, Game.bank());
		assertTrue("won the race", AppTHQMXTV.lastRaceWon);
		Game.waitBank(40, 12000);	// saved; the bracket of round 2
		assertEquals(1, AppTHQMXTV.roundIndex);
		// Index 0 is the player, so the first rider of round 2 shows the player went on.
		assertEquals(0, AppTHQMXTV.roundFirstRiders[0]);	// the player goes on
		// Bit 1 stands for the second track.
		assertTrue("next track unlocked", (AppTHQMXTV.trackUnlockBits & 2) != 0);
		assertFalse(Game.console(), Game.console().contains("Exception"));
	}
}
