/**
 * Particle effects of the race scene. Each ParticleEffect is one effect, drawn by one painter of the game
 * from the fields below; the painters replay the effect from its seed on every frame, so only
 * the spawn and the age are kept here. Time is the race effect clock given to setEffectTime.
 */
class ParticleEffect {
	private static final int RINGS = 1;		// dust burst around a body (drawDustBurst)
	private static final int EXHAUST = 2;		// exhaust puffs or boost flame of a bike (drawExhaust)
	private static final int SPRAY = 3;		// spray thrown back by a driving wheel (drawWheelSpray)
	private static final int FOUNTAIN = 4;		// finish-flag fountain, big sparks (drawFountainSparks)
	private static final int SPARKLE = 5;		// finish-flag fountain, small sparks (drawFountainSparkles)
	
	/**
	 * A fixed pool: nothing is allocated during a race, and a full pool takes over an old effect.
	 */
	private static final ParticleEffect[] pool = new ParticleEffect[48];
	private static int time;		// effect clock, ms
	private static int randomState;
	public static int wrapCount;		// player lap wraps; each moves the world back by trackLengthWorldUnits
	
	private int type;		// 0: free slot
	private int startTime;
	private int life;		// ms, > 0
	private boolean looped;		// plays again and again, until reset
	private int wraps = -1;		// wrapCount when baseX was placed, -1 when it does not move with the player
	
	// drawDustBurst: body baseX, angle baseY (degrees), reach sizeX, count particles, seed.
	// drawWheelSpray: point baseX, baseY, direction sizeX, seed (x1024), count, seed spraySeed.
	// drawFountainSparks, drawFountainSparkles: point baseX, baseY, sizeX particles, seed; drawFountainSparks: height count.
	public int count;
	public int spraySeed;
	public int seed;
	public int baseX;
	public int baseY;
	public int sizeX;
	// drawExhaust
	public int particleCount;
	public int heat;		// > 0: boost flame of that pressure; else exhaust puffs
	public int angle;		// direction in degrees, also the seed
	public int bodyIndex;
	public int spread;
	
	static {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new ParticleEffect();
		}
	}
	
	public static void reset() {
		for (int i = 0; i < pool.length; i++) {
			pool[i].type = 0;
		}
	}
	
	public static void setEffectTime(int t) {
		time = t;
	}
	
	public static void setSeed(int s) {
		randomState = s;
	}
	
	// 0..n-1 from the seeded sequence; 0 when n <= 0
	public static int nextRandom(int n) {
		if (n <= 0) {
			return 0;
		}
		randomState = randomState * 1103515245 + 12345;
		// The top 24 bits are scaled to 0..n-1, e.g. n = 10 and a state of 0x80000000 gives
		// 0x800000 * 10 >> 24 = 5. The product is taken as a long because 2^24 * n overflows an
		// int once n passes 127.
		return (int) ((long) (randomState >>> 8) * n >> 24);
	}
	
	// Dust thrown from a body along angle (degrees), span far
	public static void addBurst(int body, int angle, int span, int amount) {
		ParticleEffect effect = spawn(RINGS, 1000);
		if (effect != null) {
			effect.baseX = body;
			effect.baseY = angle;
			effect.sizeX = span;
			effect.count = amount;
			effect.seed = Clock.nextRandomInt();
		}
	}
	
	// Puffs blown out of the back of a bike
	public static void addExhaust(int car, int amount, int distance, int pressure) {
		ParticleEffect effect = spawn(EXHAUST, 600);
		if (effect != null) {
			effect.bodyIndex = car;
			effect.particleCount = amount;
			effect.spread = distance;
			effect.heat = pressure;
			// The painter's direction for angle a is (sin a, -cos a): a = heading + 270 points back
			effect.angle = (AppTHQMXTV.bodyAngle[car] * 57 >> 12) + 270;
		}
	}
	
	// Spray thrown back and up from the ground contact of a driving wheel
	public static void addSpray(int car, int wheel) {
		ParticleEffect effect = spawn(SPRAY, 500);
		if (effect != null) {
			int direction = (AppTHQMXTV.bodyAngle[car] * 57 >> 12) + 150;
			effect.baseX = AppTHQMXTV.bodyX[wheel];
			effect.baseY = AppTHQMXTV.bodyY[wheel] - AppTHQMXTV.bodyRadius[wheel];
			effect.sizeX = AppTHQMXTV.sinScaled(direction + 90, 512);
			effect.seed = AppTHQMXTV.sinScaled(direction, 512);
			effect.count = 4;
			effect.spraySeed = Clock.nextRandomInt();
			// Only the player's spray follows lap wraps; spawn leaves all others at -1.
			if (car == 0) {
				effect.wraps = wrapCount;
			}
		}
	}
	
	// Fountains of sparks at the finish flag, for the whole race
	public static void addFinishFountains(int x, int y) {
		ParticleEffect effect = spawn(FOUNTAIN, 1600);
		if (effect != null) {
			effect.looped = true;
			effect.baseX = x;
			effect.baseY = y;
			effect.sizeX = 6;
			effect.count = 40000;
			effect.seed = Clock.nextRandomInt();
		}
		// This spawn can fail while the first one succeeded, when every other slot loops.
		effect = spawn(SPARKLE, 1100);
		if (effect != null) {
			effect.looped = true;
			effect.baseX = x;
			effect.baseY = y;
			effect.sizeX = 8;
			effect.seed = Clock.nextRandomInt();
		}
	}
	
	// Draws every live effect; spent ones are freed
	public static void render() {
		for (int i = 0; i < pool.length; i++) {
			ParticleEffect effect = pool[i];
			if (effect.type == 0) {
				continue;
			}
			// Looped effects never expire here, only through reset.
			if (!effect.looped && time - effect.startTime >= effect.life) {
				effect.type = 0;
				continue;
			}
			// The player's wrap moved the world under the spray back by trackLengthWorldUnits
			if (effect.wraps >= 0 && effect.wraps != wrapCount) {
				effect.baseX -= (wrapCount - effect.wraps) * AppTHQMXTV.trackLengthWorldUnits;
				effect.wraps = wrapCount;
			}
			switch (effect.type) {
				case RINGS:
					AppTHQMXTV.drawDustBurst(effect);
					break;
				case EXHAUST:
					AppTHQMXTV.drawExhaust(effect);
					break;
				case SPRAY:
					AppTHQMXTV.drawWheelSpray(effect);
					break;
				case FOUNTAIN:
					AppTHQMXTV.drawFountainSparks(effect);
					break;
				// spawn only hands out types 1..5, so anything left here is SPARKLE.
				default:
					AppTHQMXTV.drawFountainSparkles(effect);
					break;
			}
		}
	}
	
	// A free slot, or else the most spent effect that does not loop
	private static ParticleEffect spawn(int type, int life) {
		ParticleEffect slot = null;
		// Starts at -1, so even a fresh effect (fraction 0) can be taken. Null comes back only
		// when all 48 loop.
		int spent = -1;
		for (int i = 0; i < pool.length; i++) {
			ParticleEffect effect = pool[i];
			if (effect.type == 0) {
				slot = effect;
				break;
			}
			if (!effect.looped) {
				int age = effect.getAge();
				// Age 300 of a 600 ms life gives (300 << 10) / 600 = 512. Ages past the life count
				// as 1024.
				int spentFraction = age >= effect.life ? 1024 : (age << 10) / effect.life;
				if (spentFraction > spent) {
					spent = spentFraction;
					slot = effect;
				}
			}
		}
		if (slot != null) {
			slot.type = type;
			slot.startTime = time;
			slot.life = life;
			slot.looped = false;
			slot.wraps = -1;
		}
		return slot;
	}
	
	// ms since the spawn, within the current round when it loops
	public int getAge() {
		int age = time - startTime;
		// setEffectTime may give a time before the spawn.
		if (age < 0) {
			age = 0;
		}
		// life > 0 for every spawned effect, so the modulo is safe.
		return looped ? age % life : age;
	}
	
	public int getLifetime() {
		return life;
	}
}
