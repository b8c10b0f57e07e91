import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
  public static boolean cheatsEnabled;
  public static int baseSpeed = 80;
  public static Display display;
  public static Graphics graphics;
  public static int cameraX;
  public static int cameraY;
  public static int screenWidth;
  public static final String[] strings = new String[219];
  public static int phase;
  public static byte[][] frameData;
  public static boolean debugLogging;
  public static int frameCounter;
  public static int elapsed;
  public static int eventCount;
  public static int tickCount;
  public static final int horizon;
  public static int baseRate;
  public static int viewX;
  public static int viewY;
  public static byte[] flags2;
  public static int[] heightMap;
  public static int[] angles;
  public static int[] depths;
  public static byte majorVersion;
  public static byte ammo;
  public static boolean enabled;
  public static boolean demoMode2;
  public static int[] raceTimes;
  public static int[] bestTimes;
  public static StringBuffer textBuffer;
  public static byte gameMode;
  public static byte phaseIndex;
  public static short enabledMask;
  public static byte maskLow;
  public static byte difficulty2;
  public static byte bitLow;
  public static byte flags4;
  public static boolean hasPrevious;
  public static Clock codec;
  public static String label;
  public static int colorPrimary;
  public static int trackFlag;
  public static int pendingAction;
  public static int clock;
  public static boolean hasBest;
  public static int[] keyTable;
  public static int hitCount;
  public static int accumulatedA;
  public static int accumulatedB;
  public static int columnOffset;
  public static int cellSize;
  public static int spawnDelay;
  public static int beatCount;
  public static int beatTotal;
  public static int sortedCount;
  public static boolean bonusActive;
  public static int lapCount;
  public static int lapTotal;
  public static int positionIndex;
  public static int rivalCount;
  public static int crashTimer;
  public static int stateKind;
  public static int stateTimer;
  public static boolean inverted;
  public static int speedLevel;
  public static int queueLength;
  public static int pressure;
  public static int energy;
  public static int dayNight;
  public static int energyStart;
  public static int hillOffset;
  public static int energyTimeout;
  public static boolean dirty;
  public static byte codeA;
  public static byte savedCar;
  public static byte[] iconTable;
  public static byte[] frameTable;
  public static byte[] colorTableA;
  public static byte[] colorTableB;
  public static byte[] altColorTableA;
  public static byte[] altColorTableB;
  public static byte[] flagTable;
  public static byte codeB;
  public static byte codeC;
  public static byte codeD;
  public static byte codeE;
  public static boolean hasHint;
  public static boolean hasSkip;
  public static boolean hasUndo;
  public static int lastPhase;
  public static int bannerTimer;
  public static int rowI;
  public static int theme;

  /**
   * Rebuilds textBuffer from empty each call. The "+ " prefix is only added while queueLength > 0
   * and inverted is false.
   */
  public static final void appendStatus(int kind, int value) {
    textBuffer.setLength(0);
    if (queueLength > 0 && !inverted) textBuffer.append("+ ");
    switch (kind) {
      case 11:
        textBuffer.setLength(0);
        // Passing 1 to addPressure only restarts bannerTimer; the early return skips the pressure
        // change.
        addPressure(1);
        appendTimedText(68, 11, value);
        break;
      case 6:
        addPressure(1);
        appendTimedText(66, 6, value);
        break;
      case 8:
        addPressure(1);
        textBuffer.append(getString(64));
        showEffect(4, 0);
        showText(textBuffer.toString(), 1, 800, false);
        break;
      case 7:
        addPressure(1);
        textBuffer.append(getString(63));
        showEffect(3, 0);
        showText(textBuffer.toString(), 1, 800, false);
        break;
      case 5:
        addPressure(1);
        appendTimedText(65, 5, value);
        break;
      case 2:
        addPressure(1);
        appendTimedText(62, 2, value);
        break;
      case 0:
        showEffect(0, value);
        break;
    }
  }

  public static final void appendTimedText(int stringId, int effect, int value) {
    // Truncating division, so only values of 360 or more give laps >= 1. Values from -359 to 359
    // give 0, and only -360 or less gives a negative count.
    int laps = value / 360;
    if (laps >= 1) {
      // Assumes the "+ " prefix from appendStatus is present. It drops the first character and
      // puts a digit in its place. On an empty buffer deleteCharAt throws
      // StringIndexOutOfBoundsException.
      textBuffer.deleteCharAt(0);
      // Shows laps + 1 as one digit, e.g. value 720 gives laps 2 and the character '3'. Above laps
      // 8 the character is no longer a digit.
      textBuffer.append((char)(48 + (laps + 1)));
      textBuffer.append(' ');
      textBuffer.append('[');
      textBuffer.append(' ');
      textBuffer.append(getString(stringId));
      showText(textBuffer.toString(), 0, 800, false);
      showEffect(effect, laps);
    } else if (laps < 0) {
      // A negative count discards any prefix, so only the plain string is shown.
      textBuffer.setLength(0);
      textBuffer.append(getString(stringId));
      showText(textBuffer.toString(), 0, 800, false);
      showEffect(effect, laps);
    } else {
      textBuffer.append(getString(stringId));
      showText(textBuffer.toString(), 1, 800, false);
      showEffect(effect, laps);
    }
  }

  public static final void addPressure(int delta) {
    bannerTimer = 2;
    // A delta of exactly 1 never changes pressure; it only restarts the banner.
    if (delta == 1) return;
    pressure += delta;
    // Only the upper bound is clamped, so a negative delta can push pressure below zero.
    pressure = pressure > 100 ? 100 : pressure;
    // Expiry window grows with pressure: 0 gives 30, 50 gives 30 + 45 = 75, and 100 gives 30 + 90
    // = 120 clock ticks.
    hillOffset = 30 + pressure * 100 / 100 * 90 / 100;
    // Records when pressure last rose; expireStats measures the window from here.
    dayNight = clock;
    textBuffer.setLength(0);
    textBuffer.append(getString(31));
    replaceArgument(textBuffer, 0, String.valueOf(pressure));
    showText(textBuffer.toString(), 1, 800, false);
  }

  public static final void addEnergy(int delta) {
    if (delta == 1) return;
    energy += delta;
    energy = energy > 100 ? 100 : energy;
    // Same window formula as pressure, e.g. energy 100 gives 30 + 90 = 120 ticks.
    energyTimeout = 30 + energy * 100 / 100 * 90 / 100;
    energyStart = clock;
  }

  public static final void resetPressure() {
    pressure = 0;
    // -1 marks "no pressure running", so expireStats skips the timeout check.
    dayNight = -1;
  }

  public static final void resetEnergy() {
    energy = 0;
    energyStart = -1;
  }

  public static final void expireStats() {
    // Each stat resets only once its own window has passed since it last grew.
    if (dayNight != -1 && clock - dayNight > hillOffset) resetPressure();
    if (energyStart != -1 && clock - energyStart > energyTimeout) resetEnergy();
  }

  public static final int getCellIndex(int value) {
    if (demoMode2) return 3;
    // Maps 0..100 to 0..3. Any positive value is raised to at least 1, e.g. 10 gives 30 / 100 = 0,
    // which becomes 1.
    int scaled = value * 3 / 100;
    return value > 0 && scaled == 0 ? 1 : scaled;
  }

  public static final int scaleToRange(int value) {
    if (demoMode2) return 18000;
    // Maps 0..100 to 0..18000 with a floor of 4000 for positive input, e.g. 10 gives 1800, raised
    // to 4000; 50 gives 9000. Zero stays 0.
    int scaled = value * 18000 / 100;
    return value > 0 && scaled < 4000 ? 4000 : scaled;
  }

  public static final void updateDirection(boolean grounded, int dir) {
    if (grounded) {
      // For two ticks after crashTimer the state shows the alternate colour (3 or 5), then settles
      // on 4 or 6.
      if (stateKind == 4 || stateKind == 6) colorPrimary = clock - crashTimer < 2 ? 3 : 4;
      else if (stateKind == 8 || stateKind == 10) colorPrimary = 3;
      else if (stateKind == 3 || stateKind == 5) colorPrimary = clock - crashTimer < 2 ? 5 : 6;
      else if (stateKind == 1 || stateKind == 7 || stateKind == 9) colorPrimary = 5;
      else if (stateKind == 12) colorPrimary = 0;
      else if (dir < 0) colorPrimary = 1;
      else if (dir > 0) colorPrimary = 2;
      else colorPrimary = 0;
      // When grounded, colorPrimary is set and trackFlag keeps its old value. When airborne, only
      // trackFlag changes.
      return;
    }
    if (dir < 0) trackFlag = 1;
    else if (dir > 0) trackFlag = 2;
    else trackFlag = 0;
  }

  public static final void saveRound() {
    for (int i = 0; i < 8; i++) {
      // Snapshots the live pairing into the alt tables, which countSide and scoreHand read later.
      altColorTableA[i] = colorTableA[i];
      altColorTableB[i] = colorTableB[i];
    }
    codeB = codeC;
    codeD = codeE;
  }

  public static final void resetRound() {
    codeA = 0;
    savedCar = 0;
    codeC = 0;
    codeE = 0;
    // Keeps the saved codes equal to the freshly zeroed live codes.
    codeB = codeC;
    codeD = codeE;
    for (int i = 0; i < 16; i++) iconTable[i] = 0;
    clearPairs();
    dirty = false;
  }

  public static final void clearPairs() {
    for (int i = 0; i < 8; i++) {
      colorTableA[i] = -1;
      colorTableB[i] = -1;
    }
  }

  public static final void clearRoll() {
    codeB = 0;
    codeD = 0;
    for (int i = 0; i < 8; i++) flagTable[i] = -1;
    hasHint = false;
    hasSkip = false;
    hasUndo = false;
  }

  public static final void shufflePairs() {
    // Here true marks a value that is still free. The 8 pairs use up all 16 values, each exactly
    // once, so the retry loops always end.
    boolean[] taken = new boolean[16];
    for (int i = 0; i < 16; i++) taken[i] = true;
    for (int i = 0; i < 8; i++) {
      int pick = randomMod(16);
      // Value 0 is always placed first, in colorTableA[0].
      if (i == 0) pick = 0;
      while (!taken[pick]) pick = randomMod(16);
      taken[pick] = false;
      colorTableA[i] = (byte)pick;
      int second = randomMod(16);
      while (!taken[second]) second = randomMod(16);
      taken[second] = false;
      colorTableB[i] = (byte)second;
    }
  }

  public static final void advanceStage() {
    // Read before scoreHand, which uses codeD and hasPrevious as they stand before this stage
    // advances.
    boolean atEnd = gameMode == 0 && (codeD == 3 || !hasPrevious);
    scoreHand();
    if (codeE < 3 && !atEnd) {
      codeE++;
      // Number of pairs for the next stage: codeE 1 gives 4, 2 gives 2, 3 gives 1. Winners in
      // flagTable are paired off in order.
      int half = 16 >> codeE >> 1;
      int k = 0;
      for (int n = 0; n < half; n++) {
        colorTableA[n] = flagTable[k];
        k++;
        colorTableB[n] = flagTable[k];
        k++;
      }
      return;
    }
    // After the last stage of a set, a new set starts with a fresh shuffle. This happens at most
    // while codeC is below 2.
    if (codeC < 2 && atEnd) {
      codeC++;
      codeE = 0;
      clearPairs();
      shufflePairs();
      return;
    }
    dirty = false;
    finishTurn();
  }

  public static final void finishTurn() {
    boolean minimal = isMinimal();
    if (flags4 == 0) {
      // flags4 bits 2, 1 and 4 each award their bonus only once; they are never cleared here.
      flags4 |= 2;
      hasHint = true;
    }
    // "minimal" is true when entry 0 has a count at least as high as every other entry.
    if (difficulty2 == 0 && bitLow == 0 && minimal && (flags4 & 1) == 0) {
      majorVersion = 1;
      flags4 |= 1;
      hasUndo = true;
    } else if (difficulty2 == 0 && bitLow == 1 && minimal && majorVersion < 2) majorVersion = 2;
    else if (difficulty2 == 1 && bitLow == 0 && minimal && (flags4 & 4) == 0) {
      ammo = 1;
      flags4 |= 4;
      hasSkip = true;
    } else if (difficulty2 == 1 && bitLow == 1 && minimal && ammo < 2) ammo = 2;
    if (minimal) setFlagB((difficulty2 << 1) + bitLow);
  }

  public static final boolean isMinimal() {
    byte first = iconTable[0];
    // Returns false as soon as any entry exceeds entry 0. Ties still count as true.
    for (int i = 1; i < 16; i++) if (first < iconTable[i]) return false;
    return true;
  }

  public static final void countSide(int i) {
    // Credits whichever side of saved pair i matches the winner in flagTable[i]; otherwise it
    // credits the B side.
    if (flagTable[i] == altColorTableA[i]) {
      iconTable[altColorTableA[i]]++;
      return;
    }
    iconTable[altColorTableB[i]]++;
  }

  public static final void scoreHand() {
    // With hasPrevious set, entry 0 gets a point plus the recorded winners, and no new winners are
    // drawn.
    if (hasPrevious) {
      iconTable[0]++;
      if (codeD == 2) {
        countSide(1);
        return;
      }
      if (codeD == 1) {
        for (int i = 1; i < 4; i++) countSide(i);
        return;
      }
      if (codeD == 0) for (int i = 1; i < 8; i++) countSide(i);
      return;
    }
    iconTable[altColorTableB[0]]++;
    if (codeD == 3) return;
    if (codeD == 2) {
      countSide(1);
      pickBetter(flagTable[0], flagTable[1]);
      return;
    }
    if (codeD == 1) {
      for (int i = 1; i < 4; i++) countSide(i);
      // Knockout bracket. codeD 2, 1 and 0 resolve 2, 4 and 8 slots; pickBetter adds one more
      // count for each match winner.
      pickBetter(pickBetter(flagTable[0], flagTable[1]), pickBetter(flagTable[2], flagTable[3]));
      return;
    }
    if (codeD == 0) {
      for (int i = 1; i < 8; i++) countSide(i);
      pickBetter(pickBetter(pickBetter(flagTable[0], flagTable[1]), pickBetter(flagTable[2], flagTable[3])), pickBetter(pickBetter(flagTable[4], flagTable[5]), pickBetter(flagTable[6], flagTable[7])));
    }
  }

  // Random pick between two entries, weighted toward the one with the higher count
  public static final byte pickBetter(byte b1, byte b2) {
    int limit = 128;
    if (iconTable[b2] < iconTable[b1]) limit = 32;
    else if (iconTable[b2] > iconTable[b1]) limit = 224;
    // A random value above limit picks b1. When b1 leads, limit 32 gives b1 a 223/256 chance; when
    // b2 leads, limit 224 gives b1 31/256; on a tie it is 127/256.
    if (randomMod(256) > limit) {
      iconTable[b1]++;
      return b1;
    }
    iconTable[b2]++;
    return b2;
  }

  public static final void sortVoters() {
    int i;
    byte tmp;
    // Fills frameTable with indices, then bubble-sorts them by iconTable count, highest first.
    // Each index must be a valid iconTable position.
    for (i = 0; i < frameTable.length; i++) frameTable[i] = (byte)i;
    for (int limit = frameTable.length; limit > 0; limit--) {
      for (i = 0; i < limit - 1; i++) {
        if (iconTable[frameTable[i]] < iconTable[frameTable[i + 1]]) {
          tmp = frameTable[i];
          frameTable[i] = frameTable[i + 1];
          frameTable[i + 1] = tmp;
        }
      }
    }
  }

  public static final void triggerPhase1() {
    if (phaseIndex == 1) endRace(true);
  }

  public static final void triggerPhase0() {
    if (phaseIndex == 0) endRace(true);
  }

  public static final void triggerPhase2() {
    if (phaseIndex == 2) endRace(true);
  }

  public static final void triggerPhase3() {
    if (phaseIndex == 3) endRace(true);
  }

  public static final void triggerPhase4() {
    if (phaseIndex == 4) endRace(true);
  }

  public static final void triggerPhase5() {
    if (phaseIndex == 5) endRace(true);
  }

  public static final void showStartBanner() {
    int index;
    if (hasPrevious) index = 21;
    else index = 22;
    String bannerText = getString(index);
    showText(bannerText, 2, 2000, true);
  }

  public static String getHelpText() {
    return getString(197);
  }

  public static String getVariantText() {
    return getString(56 + rowI);
  }

  public static void handleKey(int key) {
    int max;
    if (cheatsEnabled) {
      max = getMusicCount();
      switch (key) {
        case 4369:
          flags4 = 7;
          return;
        case 4370:
          enabledMask = 4095;
          maskLow = 63;
          return;
        case 4371:
          // These debug keys act only when getMusicCount() returns 42.
          if (max == 42) endRace(true);
          return;
        case 4372:
          if (max == 42) endRace(false);
          return;
        case 4373:
          enabled = true;
          majorVersion = 2;
          ammo = 2;
          break;
      }
    }
  }

  public static final int getStateValue() {
    return codec.value;
  }

  public static final void resetPhase() {
    if (lastPhase >= 3) releaseScene();
    lastPhase = 1;
  }

  public static final void drawSparks(Car car) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = car.count;
    int scale = 16;
    // Re-seeding from the car each frame replays the same random sequence, so every particle keeps
    // its path from frame to frame.
    Car.setSeed(car.seedOffset);
    // step is the effect's progress in 1/1024 units. A particle with radius r (512..1023) is drawn
    // only while step < r, so particles die out at different times.
    int step = (car.getScaleNum() << 10) / car.getScaleDen();
    int baseX = car.baseX;
    int baseY = car.baseY;
    int sizeX = car.sizeX;
    int sizeY = car.seed;

    if (theme == 1) scale = 9;

    for (int n = 0; n < count; n++) {
      int rnd = Car.nextRandom(50000);
      int radius = 512 + Car.nextRandom(512);
      int dx = (rnd * sizeX >> 10) * step >> 10;
      int dy = (rnd * sizeY >> 10) * step >> 10;
      int spin = -256 + Car.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= radius) continue;

      // Particle age as a 10-bit fraction of its own lifetime; 1024 would mean fully spent.
      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int dot = scale * size >> 10;

      // Dot size rises and then falls over the lifetime. With scale 16, size 512 gives 8, which is
      // mirrored to 7.
      if (dot > (scale - 1) >> 1) {
        dot = scale - 1 - dot;
      }

      // 6 * size >> 10 spans 0..5. Values above 2 fold back to 1, keeping the index inside this
      // theme's 3 fireColors entries.
      int colorIdx = 6 * size >> 10;

      if (colorIdx > 2) {
        colorIdx = 1;
      }
      graphics.setColor(Palette.fireColors[theme * 3 + colorIdx]);
      // world coordinates to screen pixels
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

  public static final void drawRings(Car car) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = car.count;
    Car.setSeed(car.seed);
    int step = (car.getScaleNum() << 10) / car.getScaleDen();
    int index = car.baseX;
    int angle = angles[index];
    int depth = depths[index] + 1000;
    int baseY = car.baseY;
    int sizeX = car.sizeX;
    int dirX = -sinScaled(baseY, 1024);
    int dirY = -sinScaled(baseY + 90, 1024);


    for (int n = 0; n < count; n++) {
      int spanX = (sizeX >> 1) + Car.nextRandom(sizeX >> 1);
      int radius = 512 + Car.nextRandom(512);
      graphics.setColor(Palette.dustColors[theme]);
      int dx = (spanX * dirX >> 10) * step >> 10;
      int dy = (spanX * dirY >> 10) * step >> 10;
      int spin = Car.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = angle + dx + ox;
      dy = depth + dy + oy;

      if (step >= radius) continue;

      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int w = 6 * size >> 10;
      // Width climbs to 2 and then shrinks as 5 - w, so 3 gives 2, 4 gives 1 and 5 gives 0.
      if (w > 2) w = 5 - w;

      fillRect(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12, w, w);
    }
  }

  public static final void drawDebris(Car car) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = car.sizeX;
    Car.setSeed(car.seed);
    int step = (car.getScaleNum() << 10) / car.getScaleDen();
    int baseX = car.baseX;
    int baseY = car.baseY;


    for (int n = 0; n < count; n++) {
      int rnd = 10000 + Car.nextRandom(car.count);
      int radius = 512 + Car.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -400 + Car.nextRandom(800);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      int px = baseX + dx + ox;
      int py = baseY + dy + oy;
      int w = fixedMultiply(baseRate, horizon) * step >> 10;
      // Lift grows with step squared, scaled by 15, so streaks rise faster as the effect ages.
      int lift = ((w * step) >> 10) * 15;
      int ly = py - lift;
      if (step >= radius) continue;

      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int s3 = 3 * size >> 10;
      // The streak tail trails one fifth of the offset and shortens to nothing as size nears 1024.
      int midX = px + (((dx + ox) / 5) * (1024 - size) >> 10);
      int midY = ly + ((((dy + oy) - lift) / 5) * (1024 - size) >> 10);

      // 3 * size >> 10 is 0..2, so sparkColors needs at least 3 entries.
      graphics.setColor(Palette.sparkColors[s3]);
      drawLine(
          graphics,
          (px - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - ly) << 4) >> 12,
          (midX - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - midY) << 4) >> 12
      );
    }

    for (int n = 0; n < count; n++) {
      int rnd = Car.nextRandom(car.count);
      int radius = 512 + Car.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -256 + Car.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= radius) continue;

      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int dot = 18 * size >> 10;

      if (dot > 8) dot = 17 - dot;

      // 6 * size >> 10 is 0..5, so debrisColors needs at least 6 entries.
      graphics.setColor(Palette.debrisColors[6 * size >> 10]);
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

  public static final void drawBurst(Car car) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = car.sizeX;
    Car.setSeed(car.seed);
    int step = (car.getScaleNum() << 10) / car.getScaleDen();
    int baseX = car.baseX;
    int baseY = car.baseY;


    for (int n = 0; n < count; n++) {
      int rnd = 15000 + Car.nextRandom(45000);
      int radius = 512 + Car.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -400 + Car.nextRandom(800);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      int px = baseX + dx + ox;
      int py = baseY + dy + oy;
      int w = fixedMultiply(baseRate, horizon) * step >> 10;
      int lift = ((w * step) >> 10) * 15;
      int ly = py - lift;
      if (step >= radius) continue;

      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int s3 = 3 * size >> 10;
      int midX = px + (((dx + ox) / 5) * (1024 - size) >> 10);
      int midY = ly + ((((dy + oy) - lift) / 5) * (1024 - size) >> 10);

      graphics.setColor(Palette.sparkColors[s3]);
      drawLine(
          graphics,
          (px - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - ly) << 4) >> 12,
          (midX - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - midY) << 4) >> 12
      );
    }

    // Draws twice as many dots as streaks.
    for (int n = 0; n < (count << 1); n++) {
      int rnd = Car.nextRandom(35000);
      int radius = 512 + Car.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -256 + Car.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= radius) continue;

      int size = (step << 10) / radius;

      if (size >= 1024) continue;

      int dot = 5 * size >> 10;

      // Dot radius follows 0, 1, then 4 - dot for 2..4, giving 2, 1 and 0.
      if (dot > 1) dot = 4 - dot;

      graphics.setColor(Palette.debrisColors[6 * size >> 10]);
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

}
