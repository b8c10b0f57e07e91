/*
 * Round-trips the progress and language records through byte arrays, calling the static methods
 * without going through the menus. saveState(data, offset) writes and returns the offset just past
 * its last byte; loadState reads the same layout and returns the same end. writeRecordData and
 * readRecordData choose the layout by record name. The progress record is 301 bytes, or 337 with a
 * cup in progress.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The "mxtvgd" and "mxtvla" records: what saveState writes, loadState reads back. */
public class SaveRecordTest {
	@Test
	public void recordReadsBackWithTheCupInProgress() {
		AppTHQMXTV.setMusicVolume(2);
		AppTHQMXTV.firstVehicleCupProgress = 2;
		AppTHQMXTV.secondVehicleCupProgress = 2;
		AppTHQMXTV.lowGravityOn = false;
		AppTHQMXTV.highGravityOn = true;
		AppTHQMXTV.maxBoostOn = false;
		AppTHQMXTV.classUnlockBits = 5;
		AppTHQMXTV.trackUnlockBits = (short) 0x80ff;
		AppTHQMXTV.freestyleUnlockBits = (byte) 0x81;
		AppTHQMXTV.completedLessonBits = 63;
		AppTHQMXTV.wonCupBits = 6;
		for (int i = 0; i < 48; i++) {
			// Every slot gets its own value; raceTimes[0] = -1 checks that the all-ones value
			// survives the trip.
			AppTHQMXTV.raceTimes[i] = i * 0x01fe7f81;
		}
		AppTHQMXTV.raceTimes[0] = -1;
		for (int i = 0; i < 24; i++) {
			// Negative scores check that the sign comes back too.
			AppTHQMXTV.bestScores[i] = -i * 77777;
		}
		// after round 1 of cup 2 (flag 32: saveRound then advanceStage), round 2 is next
		AppTHQMXTV.cupInProgress = true;
		AppTHQMXTV.cupVehicleType = 1;
		AppTHQMXTV.cupVehicleClass = 1;
		AppTHQMXTV.cupIndex = 2;
		AppTHQMXTV.racedRoundIndex = 1;
		AppTHQMXTV.roundIndex = 2;
		for (int i = 0; i < 16; i++) {
			AppTHQMXTV.riderPoints[i] = (byte) (i * 3);
			if (i < 8) {
				AppTHQMXTV.roundFirstRiders[i] = (byte) i;
				AppTHQMXTV.roundSecondRiders[i] = (byte) (15 - i);
			}
		}
		byte[] saved = new byte[400];
		// Written from offset 5, so the returned end 342 is the offset plus the 337 bytes written
		// with a cup in progress.
		assertEquals(5 + 337, AppTHQMXTV.saveState(saved, 5));

		// a restart: other values everywhere
		AppTHQMXTV.loadState(new byte[400], 0);
		// The cup fields, the rider arrays and gravity are set away from the saved values, so the
		// asserts below need loadState to restore them.
		AppTHQMXTV.cupVehicleType = AppTHQMXTV.cupVehicleClass = AppTHQMXTV.cupIndex = AppTHQMXTV.racedRoundIndex = AppTHQMXTV.roundIndex = 0;
		Arrays.fill(AppTHQMXTV.roundFirstRiders, (byte) -1);
		Arrays.fill(AppTHQMXTV.roundSecondRiders, (byte) -1);
		Arrays.fill(AppTHQMXTV.riderPoints, (byte) 0);
		AppTHQMXTV.gravity = 0;

		assertEquals(5 + 337, AppTHQMXTV.loadState(saved, 5));
		byte[] again = new byte[400];
		// Saving again after the load must give the same bytes, so every field written is also
		// read back.
		AppTHQMXTV.saveState(again, 5);
		assertArrayEquals(saved, again);
		assertEquals(2, AppTHQMXTV.getMusicVolume());
		assertEquals(-1, AppTHQMXTV.raceTimes[0]);
		assertEquals(-23 * 77777, AppTHQMXTV.bestScores[23]);
		assertEquals((short) 0x80ff, AppTHQMXTV.trackUnlockBits);
		assertTrue(AppTHQMXTV.cupInProgress);
		// the unlocked extra comes back with its gravity
		assertTrue(AppTHQMXTV.highGravityOn);
		assertEquals(143360, AppTHQMXTV.gravity);
		// the cup resumes where it stood: cup 2, round 2 (loadStageConfig races cupIndex * 4 + roundIndex)
		assertEquals(2, AppTHQMXTV.cupIndex);
		assertEquals(2, AppTHQMXTV.roundIndex);
	}

	@Test
	public void recordWithoutCupIsLittleEndianAndKeepsExtrasLocked() {
		byte[] data = new byte[400];
		// writeInt returns the next free offset, 3 + 4, and stores the low byte first.
		assertEquals(7, AppTHQMXTV.writeInt(data, 3, 0x12345678));
		assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, Arrays.copyOfRange(data, 3, 7));
		// writeShort likewise returns 7 + 2, low byte first.
		assertEquals(9, AppTHQMXTV.writeShort(data, 7, 0xabcd));
		assertArrayEquals(new byte[] {(byte) 0xcd, (byte) 0xab}, Arrays.copyOfRange(data, 7, 9));

		AppTHQMXTV.firstVehicleCupProgress = 1;
		AppTHQMXTV.secondVehicleCupProgress = 2;
		AppTHQMXTV.lowGravityOn = true;
		AppTHQMXTV.trackUnlockBits = 0x0102;
		AppTHQMXTV.raceTimes[0] = 0x0a0b0c0d;
		AppTHQMXTV.cupInProgress = false;
		assertEquals(301, AppTHQMXTV.saveState(data, 0));
		// Bytes 7 and 8 hold trackUnlockBits 0x0102 low byte first; bytes 12 to 15 hold
		// raceTimes[0], running from 0x0d up to 0x0a.
		assertEquals(2, data[7]);
		assertEquals(1, data[8]);
		assertEquals(0x0d, data[12]);
		assertEquals(0x0a, data[15]);
		// The last of the 301 bytes is 0 when no cup is in progress.
		assertEquals(0, data[300]);

		// Both are set first, so the asserts show that loadState cleared the cup flag and left
		// gravity as it was.
		AppTHQMXTV.gravity = 94208;
		AppTHQMXTV.cupInProgress = true;
		assertEquals(301, AppTHQMXTV.loadState(data, 0));
		assertFalse(AppTHQMXTV.cupInProgress);
		// the extras stay off until both cup progress bytes reach 2
		assertFalse(AppTHQMXTV.lowGravityOn);
		assertEquals(94208, AppTHQMXTV.gravity);
	}

	@Test
	public void variantsWriteTheirOwnRecords() {
		byte[] data = new byte[400];
		AppTHQMXTV.selectedLocale = -1;
		AppTHQMXTV.firstVehicleCupProgress = 1;
		// mxtvla is one byte, the locale; reading it back sets selectedLocale to -1 and leaves the
		// cup progress untouched.
		assertEquals(1, AppTHQMXTV.writeRecordData("mxtvla", data, 0));
		AppTHQMXTV.selectedLocale = 1;
		assertEquals(1, AppTHQMXTV.readRecordData("mxtvla", data, 0));
		assertEquals(-1, AppTHQMXTV.selectedLocale);
		assertEquals(1, AppTHQMXTV.firstVehicleCupProgress);

		AppTHQMXTV.cupInProgress = false;
		// mxtvgd uses the saveState layout, 301 bytes here, and leaves selectedLocale alone.
		assertEquals(301, AppTHQMXTV.writeRecordData("mxtvgd", data, 0));
		AppTHQMXTV.firstVehicleCupProgress = 0;
		assertEquals(301, AppTHQMXTV.readRecordData("mxtvgd", data, 0));
		assertEquals(1, AppTHQMXTV.firstVehicleCupProgress);
		assertEquals(-1, AppTHQMXTV.selectedLocale);
	}
}
