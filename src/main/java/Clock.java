import java.util.Random;

// Millisecond clock that counts only while it runs. The root clock counts the system time;
// a child counts its parent's time, so it also stands still while the parent does.
class Clock {
	/**
	 * A child sees its parent's time as of the parent's last tick, so the parent must tick first
	 * or the child lags one tick behind.
	 */
	private static final Random random = new Random();
	
	private final Clock parent;
	private boolean running = true;
	private long last;		// source time at the last tick
	public int time;		// ms counted
	public int timeAtTick;		// the same ms (read by getEffectClockMillis)
	
	public static long now() {
		return System.currentTimeMillis();
	}
	
	// Any int, negative ones included
	public static int nextRandomInt() {
		return random.nextInt();
	}
	
	public Clock(Clock parent) {
		this.parent = parent;
		last = source();
	}
	
	private long source() {
		return parent == null ? now() : parent.time;
	}
	
	public void tick() {
		long t = source();
		long passed = t - last;
		if (running) {
			// A gap wider than an int (about 24.8 days) would wrap.
			time += (int) passed;
		}
		// last moves on even while held, so time that passed while held is never added later.
		last = t;
		timeAtTick = time;
	}
	
	// A new state (enterState): counting goes on from now, without the time taken to set it up.
	// The count itself goes on, since the states measure from stateEntryTime = the time at entry.
	public void reset() {
		last = source();
	}
	
	// Counting goes on from now; time that passed while held is not added
	private void go() {
		last = source();
		running = true;
	}
	
	private void hold() {
		running = false;
	}
	
	// suspendGame: the clock stands still while the game is suspended
	public void pause() {
		hold();
	}
	
	// resumeGame: the clock goes on after the suspend, without the suspended time
	public void resume() {
		go();
	}
	
	// stopRendering: the game is destroyed
	public void stop() {
		hold();
	}
	
	// Race start (resumeEffectClock)
	public void startForRace() {
		go();
	}
	
	// Race end (holdEffectClock): the race effects stand still
	public void holdAtRaceEnd() {
		hold();
	}
	
	// Leaving the race (restartEffectClock): counting from now
	public void resumeAfterRace() {
		reset();
		go();
	}
}
