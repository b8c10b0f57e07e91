/*
 * Runs the physics step without the race loop: the class starts the host, then builds the sine
 * tables, clears the world and parses track-0, and each test places bodies and calls stepWorld by
 * hand with the game's own time step. Every block holds AppTHQMXTV.lock, the lock Game.pixels
 * takes to keep clear of a frame being painted.
 */
import static org.junit.Assert.*;
import org.junit.BeforeClass;
import org.junit.Test;

/** The physics step on the shipped track-0: gravity, ground contact, the settle ticks of spawnAndSettleVehicles. */
public class PhysicsTest {
	static final int DT = AppTHQMXTV.physicsTimeStep;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
		synchronized (AppTHQMXTV.lock) {
			// initPhysics comes first because it fills the sine tables that sin reads.
			AppTHQMXTV.initPhysics();
			AppTHQMXTV.resetWorld();
			AppTHQMXTV.readResource("/track-0");
			AppTHQMXTV.parseTrackData(131072);
		}
	}

	/** How far the bottom of the body is above the ground under it (1/256 pixel). */
	static int clearance(int body) {
		// Uses the terrain segment under the body's centre x, so on a slope this is the gap below
		// the centre rather than at the nearest ground point.
		int x = AppTHQMXTV.bodyX[body];
		return AppTHQMXTV.bodyY[body] - AppTHQMXTV.bodyRadius[body] - AppTHQMXTV.terrainHeightAt(x, AppTHQMXTV.findTerrainSegment(x));
	}

	@Test
	public void freeBodyFallsAndStaysOnTheGround() {
		synchronized (AppTHQMXTV.lock) {
			AppTHQMXTV.clearBodies();
			// a free body (the bike frame's kind) 40 pixels over the flat ground at the start
			AppTHQMXTV.addFirstVehicleChassis(AppTHQMXTV.markers[0].x, AppTHQMXTV.markers[0].y, 0);
			// Lifts the body so that its bottom is exactly 40 pixels (40 * 256 units) above the
			// ground.
			AppTHQMXTV.bodyY[0] += 40 * 256 - clearance(0);
			int y = AppTHQMXTV.bodyY[0];
			AppTHQMXTV.stepWorld(DT);
			// Worked: after one step from rest the speed is -gravity * DT, scaled by 4055/4096,
			// while the position moves by the unscaled fall times DT.
			int fall = -AppTHQMXTV.fixedMultiply(AppTHQMXTV.gravity, DT);
			assertEquals(AppTHQMXTV.fixedMultiply(fall, 4055), AppTHQMXTV.bodyVelY[0]);
			assertEquals(y + AppTHQMXTV.fixedMultiply(fall, DT), AppTHQMXTV.bodyY[0]);
			boolean landed = false;
			for (int tick = 0; tick < 100; tick++) {
				int speed = AppTHQMXTV.bodyVelY[0];
				AppTHQMXTV.stepWorld(DT);
				// 16 units is 1/16 pixel of tolerance on either side of the ground.
				assertTrue("sinks at tick " + tick, clearance(0) >= -16);
				if (landed) {
					assertTrue("leaves the ground at tick " + tick, clearance(0) <= 16);
				} else if (!(landed = AppTHQMXTV.bodyContact[0])) {
					assertTrue("falls faster", AppTHQMXTV.bodyVelY[0] < speed);
				}
			}
			assertTrue(landed);
			// A straight fall onto flat ground ends at the marker's x, with no sideways drift from
			// the landing.
			assertEquals(AppTHQMXTV.markers[0].x, AppTHQMXTV.bodyX[0]);
		}
	}

	@Test
	public void runStageSettlesTheBikeOnItsWheels() {
		synchronized (AppTHQMXTV.lock) {
			AppTHQMXTV.gameMode = 1;
			AppTHQMXTV.vehicleType = 0;
			AppTHQMXTV.resetRace();
			AppTHQMXTV.clearBodies();
			// For 20 ticks both wheels (bodies 1 and 2) must stay within 64 units (1/4 pixel) of
			// the ground, and the frame within 64 units of its settled height and above the
			// ground.
			AppTHQMXTV.spawnAndSettleVehicles();
			int height = AppTHQMXTV.bodyY[0];
			for (int tick = 0; tick < 20; tick++) {
				for (int wheel = 1; wheel <= 2; wheel++) {
					assertEquals("wheel " + wheel + " at tick " + tick, 0, clearance(wheel), 64);
				}
				assertEquals("frame at tick " + tick, height, AppTHQMXTV.bodyY[0], 64);
				assertTrue(clearance(0) > 0);
				AppTHQMXTV.stepWorld(DT);
			}
		}
	}

	@Test
	public void reverseForceAtSpeedIsCapped() {
		synchronized (AppTHQMXTV.lock) {
			AppTHQMXTV.gameMode = 1;
			AppTHQMXTV.resetRace();
			AppTHQMXTV.clearBodies();
			AppTHQMXTV.spawnAndSettleVehicles();
			AppTHQMXTV.stepWorld(DT);
			// Wheel 1 must touch ground with a non-zero contactNormalY, or the bound below would
			// be zero.
			assertTrue(AppTHQMXTV.bodyContact[1] && AppTHQMXTV.contactNormalY[1] != 0);
			// DOWN held for 1000 ticks at speed 30000: the force stays within forceTable[0]
			AppTHQMXTV.bodyVelX[0] = 30000;
			// A brake start 1000 ticks back makes DOWN look held that long.
			AppTHQMXTV.playerBrakeStartTick = AppTHQMXTV.clock - 1000;
			int speed = AppTHQMXTV.bodyVelX[1];
			AppTHQMXTV.moveCar(0, 1, 2, -1, 0, 0, 0, 0);
			// The change in wheel speed may be at most |contactNormalY| times forceTable[0].
			assertTrue(Math.abs(AppTHQMXTV.bodyVelX[1] - speed) <= Math.abs(AppTHQMXTV.contactNormalY[1]) * AppTHQMXTV.forceTable[0]);
		}
	}
}
