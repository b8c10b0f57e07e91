/*
 * Tests AppTHQMXTV's sound command queue directly, with no game running. Private members
 * (queueCommand, resolveCommands, the commands array and commandCount) are reached by reflection,
 * and public calls such as playMusic, setMusicVolume and flushCommands are used alongside them.
 * Queued entries are compared as packed ints built by command(). Each test starts from emptyQueue,
 * so the queue is empty and the music volume is 3. The first tests check which earlier entries
 * resolveCommands cancels and the 16-entry limit. The last two check what a channel does when the
 * music is switched off, turned down or paused.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;

/** The sound command queue and the music group switch, without the game running. */
public class SoundQueueTest {
	/**
	 * PLAY, STOP and CLEAR are the type codes that command() puts in the top four bits; ALL is 63,
	 * the largest value the six-bit slot field (bits 22 to 27) can hold.
	 */
	static final int PLAY = 2, STOP = 5, CLEAR = 7, ALL = 63;

	/**
	 * Every argument is taken as an int parameter, so only Integer arguments work; the method is
	 * invoked on null, so it must be static.
	 */
	static Object call(String name, Object... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
		}
		Method m = AppTHQMXTV.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static Object field(String name) throws Exception {
		Field f = AppTHQMXTV.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void queue(int type, int slot, int volume) throws Exception {
		// The last of queueCommand's four int arguments is passed as 0 in every test here.
		call("queueCommand", type, slot, volume, 0);
	}

	static int command(int type, int slot, int volume) {
		// Must match the layout queueCommand stores. For example, command(PLAY, 3, 30) = 2<<28 |
		// 3<<22 | 30<<15 = 0x20CF0000; the volume field has seven bits, so 0 to 127.
		return type << 28 | slot << 22 | volume << 15;
	}

	/** The queued commands, 0 where one was cancelled */
	static int[] queued() throws Exception {
		int[] all = (int[]) field("commands");
		// The backing array can be longer than the queue, so only the first commandCount entries
		// are copied; cancelled entries keep their place as 0.
		int[] out = new int[(Integer) field("commandCount")];
		System.arraycopy(all, 0, out, 0, out.length);
		return out;
	}

	static byte[] wav() {
		// A 44-byte PCM header (mono, 8000 Hz, 8-bit, one byte per frame) plus 800 samples of the
		// unsigned midpoint 128 gives a silent sound 100 ms long.
		ByteBuffer b = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
		b.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
		while (b.hasRemaining()) {
			b.put((byte) 128);
		}
		return b.array();
	}

	@Before
	public void emptyQueue() throws Exception {
		// The tests fill soundTable slots 0 to 5, so these are cleared; the volume of 3 keeps
		// music on before the queue is flushed empty.
		for (int i = 0; i < 6; i++) {
			AppTHQMXTV.soundTable[i] = null;
		}
		AppTHQMXTV.setMusicVolume(3);
		AppTHQMXTV.flushCommands();
		assertEquals(0, queued().length);
	}

	@Test
	public void aLaterPlayCancelsAnEarlierPlayOfItsSlotOnly() throws Exception {
		queue(PLAY, 3, 10);
		queue(PLAY, 4, 20);
		queue(PLAY, 3, 30);
		call("resolveCommands");
		// Only the first play of slot 3 is zeroed; the play of slot 4 between the two keeps its
		// place.
		assertArrayEquals(new int[] {0, command(PLAY, 4, 20), command(PLAY, 3, 30)}, queued());
	}

	@Test
	public void aStopRemovesEveryEarlierPlayAndTheEarlierStopsOfItsSlot() throws Exception {
		queue(STOP, 3, 0);
		queue(STOP, 4, 0);
		queue(PLAY, 3, 10);
		queue(PLAY, 4, 20);
		queue(STOP, 3, 0);
		queue(PLAY, 4, 30);
		call("resolveCommands");
		// The first stop of slot 3 is replaced by its later stop, and both earlier plays are gone,
		// while slot 4's stop survives.
		assertArrayEquals(new int[] {0, command(STOP, 4, 0), 0, 0, command(STOP, 3, 0), command(PLAY, 4, 30)}, queued());
		// the group's stop (slot 63) removes the earlier stops of every slot
		queue(STOP, ALL, 0);
		call("resolveCommands");
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, command(STOP, ALL, 0)}, queued());
	}

	@Test
	public void aClearWipesEverythingQueuedBeforeIt() throws Exception {
		// Entries before the CLEAR become 0; the CLEAR itself and the play after it stay.
		queue(PLAY, 3, 10);
		queue(STOP, 4, 0);
		queue(CLEAR, ALL, 0);
		queue(PLAY, 5, 20);
		call("resolveCommands");
		assertArrayEquals(new int[] {0, 0, command(CLEAR, ALL, 0), command(PLAY, 5, 20)}, queued());
	}

	@Test
	public void theQueueHoldsSixteenAndAFlushKeepsThePlaysThatMustWait() throws Exception {
		for (int i = 0; i < 17; i++) {
			queue(PLAY, i % 6, i);
		}
		// The seventeenth command (i = 16) is dropped, so the last kept entry is i = 15: slot 15 %
		// 6 = 3, volume 15.
		assertEquals(16, queued().length);
		assertEquals(command(PLAY, 3, 15), queued()[15]);
		AppTHQMXTV.flushCommands();
		assertEquals(0, queued().length);
		// looped music waits in the queue while its group is off; a stop is done at once
		AppTHQMXTV.soundTable[1] = new SoundData(1, 1, 1, 1, true, false, 1, 0);
		AppTHQMXTV.soundTable[2] = new SoundData(2, 1, 1, 2, true, false, 2, 0);
		AppTHQMXTV.setMusicVolume(0);
		AppTHQMXTV.playMusic(1, 10, 0);
		AppTHQMXTV.stopMusic(0);
		AppTHQMXTV.playMusic(2, 20, 0);
		AppTHQMXTV.playMusic(1, 30, 0);
		AppTHQMXTV.flushCommands();
		// The first play of slot 1 does not survive the stop, while the two later plays stay
		// queued, in order, at volume 0.
		assertArrayEquals(new int[] {command(PLAY, 2, 20), command(PLAY, 1, 30)}, queued());
	}

	@Test
	public void switchingTheMusicOffEndsAShortSoundAndPausesALoopedOne() throws Exception {
		AppTHQMXTV.channels[0] = AppTHQMXTV.createChannel();
		AppTHQMXTV.soundTable[0] = new SoundData(0, 1, 1, 0, false, false, 0, 0);
		AppTHQMXTV.soundTable[1] = new SoundData(1, 1, 1, 1, true, false, 1, 0);
		// Both slots share the same 100 ms silent WAV, so the two cases differ only in their
		// SoundData.
		AppTHQMXTV.slotObjects[0] = AppTHQMXTV.slotObjects[1] = wav();
		AppTHQMXTV.playMusic(0, 100, 0);
		AppTHQMXTV.flushCommands();
		assertTrue(AppTHQMXTV.anyChannelBusy());
		AppTHQMXTV.setMusicEnabled(false);
		AppTHQMXTV.flushCommands();
		// loading goes on
		assertFalse(AppTHQMXTV.anyChannelBusy());

		AppTHQMXTV.setMusicEnabled(true);
		AppTHQMXTV.playMusic(1, 100, 0);
		AppTHQMXTV.flushCommands();
		SoundChannel channel = AppTHQMXTV.channels[0];
		// At volume 0 the looped sound must stay active with its elapsed time frozen, even across
		// another flush.
		AppTHQMXTV.setMusicVolume(0);
		AppTHQMXTV.flushCommands();
		long elapsed = channel.getElapsed();
		Thread.sleep(100);
		AppTHQMXTV.flushCommands();
		assertTrue(channel.isActive());
		assertEquals(elapsed, channel.getElapsed());
		AppTHQMXTV.setMusicVolume(2);
		Thread.sleep(100);
		// The elapsed time advances again after setMusicVolume(2) with no flush in between.
		assertTrue(channel.getElapsed() > elapsed);
		AppTHQMXTV.stopAllSounds();
		AppTHQMXTV.flushCommands();
		assertFalse(AppTHQMXTV.anyChannelBusy());
	}

	@Test
	public void aSoundSuspendedWithTheGameHoldsItsTimeAndEndsAfterTheResume() throws Exception {
		AppTHQMXTV.channels[0] = AppTHQMXTV.createChannel();
		AppTHQMXTV.soundTable[0] = new SoundData(0, 1, 1, 0, false, false, 0, 0);
		AppTHQMXTV.slotObjects[0] = wav();
		AppTHQMXTV.playMusic(0, 100, 0);
		AppTHQMXTV.flushCommands();
		// The sound is paused about halfway through its 100 ms.
		Thread.sleep(50);
		AppTHQMXTV.pauseAll();
		long elapsed = AppTHQMXTV.channels[0].getElapsed();
		Thread.sleep(100);
		AppTHQMXTV.flushCommands();
		assertTrue(AppTHQMXTV.anyChannelBusy());
		assertEquals(elapsed, AppTHQMXTV.channels[0].getElapsed());
		AppTHQMXTV.resumeAll();
		// Flushes every 50 ms for up to 60 rounds (3 s) until the resumed sound ends.
		for (int i = 0; i < 60 && AppTHQMXTV.anyChannelBusy(); i++) {
			Thread.sleep(50);
			AppTHQMXTV.flushCommands();
		}
		assertFalse(AppTHQMXTV.anyChannelBusy());
	}
}
