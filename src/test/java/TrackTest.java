import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The track parser parseTrackData on the shipped track-0: terrain for the physics, road columns
 * for the painter, markers for the race rules, scenery records.
 */
public class TrackTest {
	static int length;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
	}

	/** What startNewRace does for track-0, with the bytes changed first by the test. */
	static void load(int labelByte, byte[] scenery) {
		// Physics and world are reset, and objectCount too, so objects from an earlier load do not
		// pile up.
		AppTHQMXTV.initPhysics();
		AppTHQMXTV.resetWorld();
		AppTHQMXTV.objectCount = 0;
		length = AppTHQMXTV.readResource("/track-0");
		byte[] data = AppTHQMXTV.ioBuffer;
		// the label nibbles stand between the road deltas and the markers (5 bytes each)
		data[length - data[3] * 5 - (AppTHQMXTV.readBigEndianShort(data, 1) + 1) / 2] = (byte) labelByte;
		// Byte 4 is the scenery record count; the test supplies either none or two.
		data[4] = (byte) (scenery.length > 0 ? 2 : 0);
		// The records are appended right after the file's own bytes.
		System.arraycopy(scenery, 0, data, length, scenery.length);
		AppTHQMXTV.parseTrackData(131072);
	}

	/** Height of the terrain in screen pixels (y down, as the road columns are drawn). */
	static int groundAt(int pixelX) {
		// Pixels to 1/256 pixel; 316 minus the height turns y downward.
		int x = pixelX << 8;
		return 316 - (AppTHQMXTV.terrainHeightAt(x, AppTHQMXTV.findTerrainSegment(x)) >> 8);
	}

	@Test
	public void terrainRoadAndMarkersAgree() {
		synchronized (AppTHQMXTV.lock) {
			load(0, new byte[0]);
			int points = AppTHQMXTV.ioBuffer[0];
			// Each span between two file points becomes 6 terrain points.
			assertEquals(6 * (points - 1), AppTHQMXTV.terrainPointCount);
			for (int i = 1; i < AppTHQMXTV.terrainPointCount; i++) {
				assertTrue("terrain x " + i, AppTHQMXTV.terrainX[i] > AppTHQMXTV.terrainX[i - 1]);
			}
			// one lap of 32-pixel road columns, each drawn where the physics has its ground (the
			// file's straight steps are a few pixels off the smoothed curve at the drop)
			assertEquals(AppTHQMXTV.readBigEndianShort(AppTHQMXTV.ioBuffer, 1), AppTHQMXTV.roadColumnCount);
			for (int i = 0; i < AppTHQMXTV.roadColumnCount; i++) {
				// Column i is checked at its centre, 32i + 16, within 6 pixels.
				assertEquals("column " + i, groundAt(32 * i + 16), AppTHQMXTV.roadColumnTopY[i], 6);
				assertEquals(0, AppTHQMXTV.roadColumnTypes[i]);
			}
			// start marker first and above the ground, lap line last and on it, x ascending
			int last = AppTHQMXTV.markerCount - 1;
			assertEquals(6, AppTHQMXTV.markerCount);
			assertEquals(0, AppTHQMXTV.markers[0].initialMarkerType);
			assertEquals(1, AppTHQMXTV.markers[last].initialMarkerType);
			// Marker y is a height, so the start marker must be more than 20 pixels above the
			// ground.
			assertTrue(AppTHQMXTV.markers[0].y >> 8 > 316 - groundAt(AppTHQMXTV.markers[0].x >> 8) + 20);
			assertEquals(316 - groundAt(AppTHQMXTV.markers[last].x >> 8), AppTHQMXTV.markers[last].y >> 8, 2);
			for (int i = 1; i <= last; i++) {
				assertTrue(AppTHQMXTV.markers[i].x > AppTHQMXTV.markers[i - 1].x);
			}
			assertEquals(0, AppTHQMXTV.objectCount);
		}
	}

	@Test
	public void labelsAndSceneryRecordsAreRead() {
		synchronized (AppTHQMXTV.lock) {
			// labels 9 and 5 (a byte with the top bit set); a wide kind-3 object with its extra
			// byte (bits 1 and 5), then a kind-1 object at a negative x
			load(0x95, new byte[] {0, 100, 0, 50, 0x13, 0x22, -1, -3, 0, 40, 1});
			// 0x95 gives column 0 the high nibble, 9, and column 1 the low nibble, 5.
			assertEquals(9, AppTHQMXTV.roadColumnTypes[0]);
			assertEquals(5, AppTHQMXTV.roadColumnTypes[1]);
			assertEquals(0, AppTHQMXTV.roadColumnTypes[2]);
			assertEquals(2, AppTHQMXTV.objectCount);
			assertEquals(3, AppTHQMXTV.objectKinds[0]);
			// File positions are doubled: x 100 and y 50 become 200 and 100.
			assertEquals(200, AppTHQMXTV.objectX[0]);
			assertEquals(100, AppTHQMXTV.objectY[0]);
			assertTrue(AppTHQMXTV.isObjectInBackground(0));
			assertEquals(1, AppTHQMXTV.getObjectSignSprite(0));
			assertEquals(1, AppTHQMXTV.getObjectPoleLean(0));
			assertEquals(1, AppTHQMXTV.objectKinds[1]);
			// The 16-bit x bytes -1, -3 read as -3, which doubles to -6.
			assertEquals(-6, AppTHQMXTV.objectX[1]);
			assertEquals(80, AppTHQMXTV.objectY[1]);
			assertFalse(AppTHQMXTV.isObjectInBackground(1));
			assertEquals(2, AppTHQMXTV.getObjectPoleLean(1));
		}
	}
}
