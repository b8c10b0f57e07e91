import java.io.DataInputStream;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static AppTHQMXTV instance;
    public static int screenWidth;
    public static int screenHeight;
    public static int eventCount;
    private static boolean soundsLoaded;
    private static boolean paused;
    public static final String[] messages = new String[219];
    private static String currentLabel;
    public static final byte[] packedData;
    public static DataInputStream dataStream;
    public static int cameraX;
    public static int cameraY;
    public static int gameState2;
    private static boolean finished;
    public static byte[][] rawTables;
    public static int pageIndex;
    public static int cameraY2;
    public static int imageHeight;
    private static long lastTime2;
    private static long checkResult;
    public static int activeCount;
    public static volatile int gameState;
    public static int[] slotValues;
    public static final Clock view;
    public static int currentSlot;
    public static int flags;
    public static AnimFrame[] segments;
    public static int modeRace;
    public static int stageIndex;
    public static int lastViewX;
    public static int prevLevel;
    public static int baseX;
    public static int baseY;
    public static byte[] tileData;
    public static int[] angles;
    public static int[] depths;
    public static int[] waveDelays;
    public static int[] carAccel;
    public static int[] carSteer;
    public static int menuIndex;
    public static int frame;
    public static byte majorVersion;
    public static byte ammo;
    public static boolean enabled;
    public static boolean hardMode;
    public static boolean musicOn;
    public static boolean vibrateOn;
    public static byte colorMode;
    public static byte difficulty;
    public static int score;
    public static int limits[];
    public static int forceTable[];
    public static int gearThresholds[];
    public static int raceTimes[];
    public static int bestTimes[];
    public static StringBuffer textBuffer;
    public static byte mode;
    public static byte difficulty_f;
    public static short seed;
    public static byte fuel;
    public static byte ammoHeld;
    public static byte checkpointNumber;
    public static byte health;
    public static String currentText;
    public static byte difficulty2;
    public static byte luck;
    public static boolean hasBonus;
    public static short pointData[];
    public static byte labelIndices[];
    public static int xpTotal;
    public static byte kinds[];
    public static short objectX[];
    public static short objectY[];
    public static byte flags3[];
    public static int goldTotal;
    public static String secondaryLabel;
    public static int outputCount;
    public static int colorPrimary;
    public static int trackFlag;
    public static int aiGearIndex;
    public static boolean busy2;
    public static boolean endingRace;
    public static boolean showSky;
    public static boolean canAct;
    public static boolean brakeLit;
    public static int clipOffset;
    public static String rightValue;
    public static boolean armed;
    public static boolean wideScreen;
    public static int minutes;
    public static int seconds;
    public static int hundredths;
    public static boolean skipRequested;
    public static boolean hitCheckpointB;
    public static int bgIndex;
    public static int lapsDone;
    public static int carDrawIndex;
    public static int raceStep;
    public static int drawFlag;
    public static boolean multiplayer;
    public static int lapCountTotal;
    public static String thirdValue;
    public static int waveIndex;
    public static short cameraSpeeds[];
    public static boolean pendingRefresh;
    public static byte defaultMode;
    public static byte defaultDifficulty;
    public static byte iconTable[];
    public static byte keyMap[];
    public static byte upMap[];
    public static byte downMap[];
    public static byte orientation;
    public static byte codeC;
    public static byte zoom;
    public static boolean needsRedraw;
    public static int byteCount;
    public static boolean labelDirty;
    public static String blankLabel;
    public static String homepageUrl;

    public static final boolean stepSegment(AnimFrame lb, boolean z) {
        int event;
        // z selects the primary event, and !z selects the secondary one.
        switch (event = z ? lb.primaryEvent : lb.secondaryEvent) {
        case 0:
            if (!z)
                AppTHQMXTV.menuIndex = AppTHQMXTV.limits[0];
            break;
        case 1:
            if (AppTHQMXTV.mode == 0 || AppTHQMXTV.mode == 1) {
                // Once the race is ending, a primary event is ignored and the call reports false.
                if (z && AppTHQMXTV.endingRace)
                    return false;
                if (z) {
                    AppTHQMXTV.ammoHeld++;
                    // Passing health ends the race. In mode 1 the result also depends on
                    // compareTimes against the recorded lap time, which sets wideScreen before
                    // endRace reads it.
                    if (AppTHQMXTV.ammoHeld > AppTHQMXTV.health) {
                        if (AppTHQMXTV.mode == 1)
                            AppTHQMXTV.wideScreen = AppTHQMXTV.multiplayer
                                    && AppTHQMXTV.compareTimes(
                                            AppTHQMXTV.minutes,
                                            AppTHQMXTV.seconds,
                                            AppTHQMXTV.hundredths,
                                            AppTHQMXTV.lapsDone,
                                            AppTHQMXTV.carDrawIndex,
                                            AppTHQMXTV.raceStep) >= 0;
                        AppTHQMXTV.endRace(!AppTHQMXTV.wideScreen);
                    } else {
                        AppTHQMXTV.updateStatus();
                        if (AppTHQMXTV.mode == 1) {
                            // Folds the time into a single count as minutes*60000 + seconds*1000 +
                            // hundredths. For example 1:02:05 gives 62005.
                            AppTHQMXTV.drawFlag = AppTHQMXTV.minutes * 60000
                                    + AppTHQMXTV.seconds * 1000
                                    + AppTHQMXTV.hundredths;
                            AppTHQMXTV.drawTimeDelta();
                        }
                    }
                } else {
                    AppTHQMXTV.checkpointNumber++;
                    if (AppTHQMXTV.checkpointNumber > AppTHQMXTV.health) {
                        AppTHQMXTV.wideScreen = true;
                        AppTHQMXTV.needsRedraw = false;
                        AppTHQMXTV.resetEnergy();
                        AppTHQMXTV.resetBoost();
                    }
                }
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            if (!z)
                AppTHQMXTV.menuIndex = AppTHQMXTV.limits[event - 2];
            break;
        }
        return true;
    }

    public static final void runStage() {
        drawSliceA();
        drawSliceB();
        // Runs 20 ticks with the same step so the first frame starts from a settled state.
        for (int i = 0; i < 20; i++)
            tick(fixedDivideSimple(60, 1000));
        updateCurveFromSlot();
    }

    public static final void drawSliceA() {
        int baseLine = segments[0].posY;
        // Mode 0 moves the start 20480 units along X, which is 16384 + 4096.
        int top = mode == 0 ? segments[0].posX + 16384
                + 4096 : segments[0].posX;
        if (difficulty2 == 1) {
            setCameraFar(top, baseLine, 0);
            setCameraRightOrdered(0, 1);
            setCameraRight(0, 2);
            setCameraLow(0, 3);
            setCameraHigh(0, 4);
        } else {
            setCameraNear(top, baseLine, 0);
            setCameraLeft(0, 1);
            setCameraBackLeft(0, 2);
            setCameraTop(0, 3);
            setCameraBottom(0, 4);
        }
    }

    public static final void drawSliceB() {
        if (mode == 0 || (mode == 1 && multiplayer)) {
            int d1;
            int i3;
            if (mode == 0) {
                updateMaxSpeed();
                d1 = segments[0].posX;
                i3 = segments[0].posY + 4096;
            } else {
                frame = 0;
                d1 = segments[0].posX;
                i3 = segments[0].posY;
            }
            if (difficulty2 == 1) {
                setCameraFar(d1, i3, 5);
                setCameraRightOrdered(5, 6);
                setCameraRight(5, 7);
                setCameraLow(5, 8);
                setCameraHigh(5, 9);
            } else {
                setCameraNear(d1, i3, 5);
                setCameraLeft(5, 6);
                setCameraBackLeft(5, 7);
                setCameraTop(5, 8);
                setCameraBottom(5, 9);
            }
        }
    }

    public static final void resetSliceA() {
        // Index 3 feeds slots 0-4 and index 8 feeds slots 5-9. Each reset clears only the tileData
        // entries for its own five slots.
        int a = angles[3];
        int b = depths[3];
        tileData[0] = 0;
        tileData[1] = 0;
        tileData[2] = 0;
        tileData[3] = 0;
        tileData[4] = 0;
        if (difficulty2 == 1) {
            setCameraFar(a, b, 0);
            setCameraRightOrdered(0, 1);
            setCameraRight(0, 2);
            setCameraLow(0, 3);
            setCameraHigh(0, 4);
        } else {
            setCameraNear(a, b, 0);
            setCameraLeft(0, 1);
            setCameraBackLeft(0, 2);
            setCameraTop(0, 3);
            setCameraBottom(0, 4);
        }
    }

    public static final void resetSliceB() {
        int a = angles[8];
        int b = depths[8];
        tileData[5] = 0;
        tileData[6] = 0;
        tileData[7] = 0;
        tileData[8] = 0;
        tileData[9] = 0;
        if (difficulty2 == 1) {
            setCameraFar(a, b, 5);
            setCameraRightOrdered(5, 6);
            setCameraRight(5, 7);
            setCameraLow(5, 8);
            setCameraHigh(5, 9);
        } else {
            setCameraNear(a, b, 5);
            setCameraLeft(5, 6);
            setCameraBackLeft(5, 7);
            setCameraTop(5, 8);
            setCameraBottom(5, 9);
        }
    }

    /**
     * Slot layouts come in two variants chosen by difficulty2. Each root slot takes parent -1 and
     * the child slots refer to it by index.
     */
    public static final void setCameraFar(int x, int y, int slot) {
        addSlot(4, -1, 4096000, 5324, x, y, slot);
    }

    public static final void setCameraRightOrdered(int parent, int slot) {
        addSlot(3, parent, 409600, 3500, -7000, -4000, slot);
    }

    public static final void setCameraRight(int parent, int slot) {
        addSlot(3, parent, 409600, 3500, 5000, -4000, slot);
    }

    public static final void setCameraLow(int parent, int slot) {
        addSlot(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void setCameraHigh(int parent, int slot) {
        addSlot(2, parent, 1, 2000, 2500, 3500, slot);
    }

    public static final void setCameraNear(int x, int y, int slot) {
        addSlot(4, -1, 4096000, 6000, x, y, slot);
    }

    public static final void setCameraLeft(int parent, int slot) {
        addSlot(3, parent, 409600, 4000, -5500, -6000, slot);
    }

    public static final void setCameraBackLeft(int parent, int slot) {
        addSlot(3, parent, 409600, 4000, 7000, -5200, slot);
    }

    public static final void setCameraTop(int parent, int slot) {
        addSlot(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void setCameraBottom(int parent, int slot) {
        addSlot(2, parent, 1, 2000, 3200, 3000, slot);
    }

    public static final boolean isSlow(int index) {
        // Indices 0-4 belong to the first group of five slots.
        return (index < 5) ? true : false;
    }

    public static boolean isReadyA(boolean first) {
        if (isKeyPressed(6) || isKeyLatched(56))
            return true;
        else {
            return false;
        }
    }

    public static boolean isReadyB(boolean first) {
        if (isKeyPressed(1) || isKeyLatched(50))
            return true;
        else {
            return false;
        }
    }

    public static boolean isReadyC(boolean first) {
        if (isKeyPressed(2) || isKeyLatched(52))
            return true;
        else {
            return false;
        }
    }

    public static boolean isReadyD(boolean first) {
        if (isKeyPressed(5) || isKeyLatched(54))
            return true;
        else
            return false;
    }

    public static final void setCameraAuto() {
        AppTHQMXTV.queueEvent(5, 100, 0);
    }

    public static final void setCameraFixed() {
        AppTHQMXTV.queueEvent(4, 100, 0);
    }

    public static final boolean hasMode() {
        return (AppTHQMXTV.hardMode || AppTHQMXTV.musicOn || AppTHQMXTV.vibrateOn);
    }

    public static final boolean hasFlagA(int index) {
        // Bit flags held in a byte: index must be 0..7, and setting bit 7 makes the byte negative.
        return (colorMode & 1 << index) != 0;
    }

    public static final void setFlagA(int index) {
        colorMode |= 1 << index;
    }

    public static final boolean hasFlagB(int index) {
        return (difficulty & 1 << index) != 0;
    }

    public static final void setFlagB(int index) {
        difficulty |= 1 << index;
    }

    public static final void setModeSprint() {
        AppTHQMXTV.hardMode = true;
        AppTHQMXTV.musicOn = false;
        AppTHQMXTV.vibrateOn = false;
        AppTHQMXTV.flags = 61440;
    }

    public static final void setModeRace() {
        AppTHQMXTV.musicOn = true;
        AppTHQMXTV.hardMode = false;
        AppTHQMXTV.vibrateOn = false;
        AppTHQMXTV.flags = 143360;
    }

    public static final void setModeTime() {
        AppTHQMXTV.vibrateOn = true;
        AppTHQMXTV.hardMode = false;
        AppTHQMXTV.musicOn = false;
        AppTHQMXTV.flags = 94208;
    }

    /**
     * Writes a fixed block of 11 header bytes plus 288 bytes of times, then a flag byte and, when
     * pendingRefresh is set, 36 more bytes. loadState reads the same order, and the caller must
     * size data for the largest case. Returns the next free offset.
     */
    public static final int saveState(byte[] data, int offset) {
        int next = offset;
        data[next++] = (byte) getVersion();
        data[next++] = AppTHQMXTV.majorVersion;
        data[next++] = AppTHQMXTV.ammo;
        data[next++] = (byte) (AppTHQMXTV.hardMode ? 1 : 0);
        data[next++] = (byte) (AppTHQMXTV.musicOn ? 1 : 0);
        data[next++] = (byte) (AppTHQMXTV.vibrateOn ? 1 : 0);
        data[next++] = luck;
        next = writeShort(data, next, seed);
        data[next++] = fuel;
        data[next++] = colorMode;
        data[next++] = difficulty;
        // 48 race slots of 4 bytes each, then 24 best slots of 4 bytes each.
        for (int i = 0; i < 48; i++)
            next = writeInt(data, next, AppTHQMXTV.raceTimes[i]);
        for (int i = 0; i < 24; i++)
            next = writeInt(data, next, AppTHQMXTV.bestTimes[i]);
        data[next++] = (byte) (pendingRefresh ? 1 : 0);
        if (pendingRefresh) {
            data[next++] = defaultMode;
            data[next++] = defaultDifficulty;
            data[next++] = codeC;
            data[next++] = zoom;
            for (int i = 0; i < 8; i++) {
                data[next++] = upMap[i];
                data[next++] = downMap[i];
            }
            for (int i = 0; i < 16; i++)
                data[next++] = iconTable[i];
        }
        return next;
    }

    public static final int loadState(byte[] data, int offset) {
        int next = offset;
        AppTHQMXTV.applyVersion(data[next++]);
        AppTHQMXTV.majorVersion = data[next++];
        AppTHQMXTV.ammo = data[next++];
        // The three mode flags survive a load only when both version bytes are at least 2;
        // otherwise they load as false and flags keeps its earlier value.
        AppTHQMXTV.enabled = (AppTHQMXTV.majorVersion >= 2)
                && (AppTHQMXTV.ammo >= 2);
        AppTHQMXTV.hardMode = (data[next++] != 0) && AppTHQMXTV.enabled;
        AppTHQMXTV.musicOn = (data[next++] != 0) && AppTHQMXTV.enabled;
        AppTHQMXTV.vibrateOn = (data[next++] != 0) && AppTHQMXTV.enabled;
        // Only one mode is applied, in priority order sprint, race, time, even if the stored data
        // sets more than one flag.
        if (AppTHQMXTV.hardMode)
            setModeSprint();
        else if (AppTHQMXTV.musicOn)
            setModeRace();
        else if (AppTHQMXTV.vibrateOn)
            setModeTime();
        AppTHQMXTV.luck = data[next++];
        // Low byte first. The high byte is masked after the shift, so a negative byte does not
        // sign-extend into the low byte.
        AppTHQMXTV.seed = (short) ((data[next++] & 0xFF)
                | ((data[next++] << 8) & 0xFF00));
        AppTHQMXTV.fuel = data[next++];
        AppTHQMXTV.colorMode = data[next++];
        AppTHQMXTV.difficulty = data[next++];
        // Little-endian 32-bit values. The masks drop sign extension from the lower bytes, so -1
        // written by saveState reads back as -1.
        for (int i = 0; i < 48; i++)
            AppTHQMXTV.raceTimes[i] = (data[next++] & 0xFF)
                    | ((data[next++] << 8) & 0xFF00)
                    | ((data[next++] << 16) & 0xFF0000)
                    | ((data[next++] << 24) & 0xFF000000);
        for (int i = 0; i < 24; i++)
            AppTHQMXTV.bestTimes[i] = (data[next++] & 0xFF)
                    | ((data[next++] << 8) & 0xFF00)
                    | ((data[next++] << 16) & 0xFF0000)
                    | ((data[next++] << 24) & 0xFF000000);
        // The block that follows exists only when this byte is nonzero. Its layout must match
        // saveState exactly, or every later offset shifts.
        pendingRefresh = data[next++] != 0;
        if (pendingRefresh) {
            defaultMode = data[next++];
            defaultDifficulty = data[next++];
            codeC = data[next++];
            zoom = data[next++];
            for (int i = 0; i < 8; i++) {
                upMap[i] = data[next++];
                downMap[i] = data[next++];
            }
            for (int i = 0; i < 16; i++)
                iconTable[i] = data[next++];
        }
        return next;
    }

    public static final void resetState() {
        AppTHQMXTV.majorVersion = AppTHQMXTV.ammo = 0;
        AppTHQMXTV.enabled = false;
        AppTHQMXTV.hardMode = AppTHQMXTV.musicOn = AppTHQMXTV.vibrateOn = false;
        AppTHQMXTV.flags = 94208;
        AppTHQMXTV.luck = 0;
        AppTHQMXTV.seed = 1;
        AppTHQMXTV.fuel = 1;
        AppTHQMXTV.colorMode = 0;
        AppTHQMXTV.difficulty = 0;
        resetMasks();
        resetRound();
    }

    public static int getLapCount() {
        return getLocaleCount();
    }

    public static String getTrackName(int index) {
        return getLocaleNames()[index];
    }

    public static final byte readByte(byte b1) {
        return (byte) getMapCell(8, b1, 0);
    }

    public static final int readValueA(int a, int b) {
        if (a == 3)
            return 0;
        // Kind 3 always yields 0. Kind 2 reads map 9 column 0, and every other kind reads map 8
        // column 1.
        return getMapCell(a == 2 ? 9 : 8, b, a == 2 ? 0 : 1);
    }

    public static final int readValueB(int b) {
        return getMapCell(9, b, 1);
    }

    public static final void loadLimits(int a, int b) {
        // Row c is 0..3 from (a, b), the same as slotIndex without c. Columns 0-5 hold limits, 6
        // score, 7-10 forceTable and 11-13 gearThresholds.
        int c = a == 0 ? 0 : 2;
        c = b != 1 ? c : (c + 1);
        AppTHQMXTV.score = getMapCell(10, c, 6);
        for (int i = 0; i < 4; i++) {
            forceTable[i] = getMapCell(10, c, 7 + i);
            if (i != 3)
                gearThresholds[i] = getMapCell(10, c, 11 + i);
        }
        for (int i = 0; i < 6; i++)
            limits[i] = getMapCell(10, c, 0 + i);
    }

    public static final void resetMasks() {
        for (int i = 0; i < 48; i++)
            AppTHQMXTV.raceTimes[i] = -1;
        // Each group of four slots shares one default, read from map row i >> 2, so slots 0-3 take
        // row 0 and 20-23 take row 5.
        for (int i = 0; i < 24; i++)
            AppTHQMXTV.bestTimes[i] = readValueB(i >> 2);
    }

    public static final int getBest(int a, int b, int c) {
        return AppTHQMXTV.bestTimes[slotIndex(a, b, c)];
    }

    public static final int getBestAt(int a, int b) {
        return AppTHQMXTV.bestTimes[a + (b << 2)];
    }

    public static final boolean isBestSlot(int a, int b, int c, int d) {
        int i;
        // -1 marks an empty best slot, and in that case any d is accepted.
        if ((i = AppTHQMXTV.bestTimes[slotIndex(a, b, c)]) != -1)
            return d > i ? true : false;
        else
            return true;
    }

    public static final void setBest(int a, int b, int c, int d) {
        AppTHQMXTV.bestTimes[slotIndex(a, b, c)] = d;
    }

    public static final int getRace(int a, int b, int c) {
        return AppTHQMXTV.raceTimes[slotIndex(a, b, c)];
    }

    public static final int getRaceAt(int a, int b) {
        return AppTHQMXTV.raceTimes[a + (b << 2)];
    }

    // Packs the three time parts into one int, one byte each.
    public static final void setRace(int a, int b, int c, int d, int e, int f) {
        // Slot value keeps d in bits 16 and up, e in bits 8-15 and f in bits 0-7, the same layout
        // compareTimes and isBetter rebuild with redOf, greenOf and blueOf. An e or f of 256 or
        // more would spill into the next field.
        AppTHQMXTV.raceTimes[slotIndex(a, b, c)] = f | (e << 8) | (d << 16);
    }

    public static final int redOf(int color) {
        return (0xFF0000 & color) >> 16;
    }

    public static final int greenOf(int color) {
        return (0xFF00 & color) >> 8;
    }

    public static final int blueOf(int color) {
        return 0xFF & color;
    }

    public static final int slotIndex(int a, int b, int c) {
        int d;
        // Maps (a, b) to 0..3 and c to groups of four. For example a=1, b=1, c=2 gives 3 + 8 = 11,
        // so c must stay below 12 for raceTimes (48) and below 6 for bestTimes (24).
        d = a == 0 ? 0 : 2;
        d = b == 1 ? (d + 1) : d;
        return d + (c << 2);
    }

    public static final boolean isBetter(int a, int b, int c, int d, int e,
            int f) {
        int g;
        // A stored value of -1 means no time has been recorded yet, so any time counts as better.
        // resetMasks fills raceTimes with -1.
        if ((g = AppTHQMXTV.raceTimes[slotIndex(a, b, c)]) != -1)
            return compareTimes(d, e, f, redOf(g), greenOf(g), blueOf(g)) < 0 ? true
                    : false;
        else
            return true;
    }

    public static final int compareTimes(int a1, int a2, int a3, int a4, int a5,
            int a6) {
        // Each argument triple is weighted 65536, 256 and 1 before the two are subtracted, and the
        // difference is clamped to -1, 0 or 1. For example (1,2,3) against (1,2,5) gives 66051 -
        // 66053 = -2, clamped to -1.
        return clampValue((((a1 << 16) + (a2 << 8) + a3)
                - ((a4 << 16) + (a5 << 8) + a6)), -1, 1);
    }

    public static final void setFlag(int index, boolean value) {
        // Bit 0 of flags3 holds the boolean; -2 clears only that bit.
        flags3[index] = (byte) (value ? flags3[index] | 1 : flags3[index] & -2);
    }

    public static final boolean isFlagged(int index) {
        return (flags3[index] & 1) != 0;
    }

    public static final void setLevelA(int index, int level2) {
        // -7 clears bits 1-2 before the new level goes in. level2 must fit in 0..3 or it
        // overwrites the bits above.
        flags3[index] &= -7;
        flags3[index] |= level2 << 1;
    }

    public static final int getLevelA(int index) {
        return (flags3[index] >> 1) & 3;
    }

    public static final void setLevelB(int index, int level2) {
        // -25 clears bits 3-4. As with setLevelA, level2 must fit in 0..3.
        flags3[index] &= -25;
        flags3[index] |= level2 << 3;
    }

    public static final int getLevelB(int index) {
        return (flags3[index] >> 3) & 3;
    }

    public static final void startNewRace() {
        initLevel(0);
        initTrack();
        resetCounters();
        String s;
        loadTrackFile(s = buildTrackKey());
        int i = 131072;
        loadSamples(i);
        resetRace();
        runStage();
        initLayout(false);
    }

    public static final void loadSamples(int widthScaler) {
        int i = 0;
        byte trackPtCount = AppTHQMXTV.packedData[i++];

        xpTotal = readShort2(AppTHQMXTV.packedData, i);
        i += 2;

        byte objPtCount = AppTHQMXTV.packedData[i++];
        byte miniMapTricks = AppTHQMXTV.packedData[i++];

        /*
         * Read the point pairs
         */
        for (int j = 0; j < trackPtCount; j++) {
            // Read the two 16-bit values
            int halfVecX = readShort2(AppTHQMXTV.packedData, i);
            i += 2;
            int halfVecY = readShort2(AppTHQMXTV.packedData, i);
            i += 2;

            // Amplification
            int vecX = (widthScaler * halfVecX) >> 16;
            int vecY = (widthScaler * halfVecY) >> 16;
            short vecX3 = (short) vecX;
            short vecY3 = (short) vecY;

            pointData[j] = vecX3;
            // X values fill the first trackPtCount entries and Y values follow them. This block is
            // overwritten by the z values loaded after buildBreaks runs.
            pointData[j + trackPtCount] = vecY3;
        }

        // Must run before the z values are written, because those reuse pointData from index 0.
        buildBreaks(trackPtCount, pointData);

        /*
         * Read the delta-encoded values
         */
        // The first value is stored in full
        short firstZ = readShort2(AppTHQMXTV.packedData, i);
        i += 2;
        pointData[0] = firstZ;
        // Each following value is a signed byte subtracted from the previous one
        for (int j = 1; j < xpTotal; j++) {
            // Read delta
            int delta = AppTHQMXTV.packedData[i++];

            // Apply it
            short z2 = pointData[j - 1];
            // The stored delta is subtracted, so a positive byte lowers the value. For example 500
            // followed by deltas 10 and -4 gives 500, 490, 494.
            short newZ = (short) (z2 - delta);
            pointData[j] = newZ;
        }

        // Amplifier
        for (int j = 0; j < xpTotal; j++) {
            int res = (widthScaler * pointData[j]) >> 16;
            pointData[j] = (short) res;
        }

        /*
         * Read the 4-bit labels, two per byte
         */
        for (int j = 0; j < xpTotal; j++) {
            // A byte read from the array is sign-extended, so bits 8-15 copy bit 7 and this branch
            // runs for any byte of 0x80 or more. It leaves the low 8 bits as they were, so the
            // nibbles below come out the same.
            int twoSnds = AppTHQMXTV.packedData[i++];
            if ((twoSnds & 0x8000) != 0)
                twoSnds = -1 * ((0xFFFF & ~twoSnds) + 1);

            // High nibble first
            labelIndices[j] = (byte) ((twoSnds & 0xFF) >> 4 & 0xF);

            // With an odd count the last byte holds only one label
            if ((j + 1) < xpTotal) {
                labelIndices[j + 1] = (byte) (twoSnds & 0xF);
                j++;
            }
        }

        /*
         * Compose objects from data
         */
        for (int j = 0; j < objPtCount; j++) {
            // Read next point
            int snd = AppTHQMXTV.packedData[i++];
            short x = readShort2(AppTHQMXTV.packedData, i);
            i += 2;
            short y = readShort2(AppTHQMXTV.packedData, i);
            i += 2;
            // Add it
            addNode(snd, (widthScaler * x) >> 16, (widthScaler * y) >> 16);
        }

        /*
         * Compose segments from data
         */
        for (int j = 0; j < miniMapTricks; j++) {
            // Read next segment
            int x = readShort2(AppTHQMXTV.packedData, i);
            i += 2;
            int y = readShort2(AppTHQMXTV.packedData, i);
            i += 2;
            int flags = AppTHQMXTV.packedData[i++];

            int aBits = 0;
            int bBits = 0;

            // Unpack flags
            boolean wide = (flags & 0x10) != 0;
            int levelA = flags & 0xF;
            // Only level 3 carries an extra byte. Bits 0-2 pick aBits and bits 3-5 pick bBits; the
            // highest set bit wins, and the value stays 0 when no bit is set.
            if (levelA == 3) {
                int beef = AppTHQMXTV.packedData[i++];
                for (int k = 0; k < 3; k++) {
                    if ((beef & 1) != 0)
                        aBits = k;
                    beef = beef >> 1;
                }
                for (int k = 0; k < 3; k++) {
                    if ((beef & 1) != 0)
                        bBits = k;
                    beef = beef >> 1;
                }
            }

            // Add
            addSegment((byte) levelA, (short) ((widthScaler * x) >> 16),
                    (short) ((widthScaler * y) >> 16), wide, aBits, bBits);
        }
    }

    public static final void initTrack() {
        goldTotal = 0;
        // Mode 0 takes the limit from the map for the current track, and every other mode uses 2.
        health = mode == 0 ? readByte(difficulty_f) : (byte) 2;
        ammoHeld = 1;
        Car.baseSpeed = 1;
        updateStatus();
        checkpointNumber = 1;
        hasBonus = false;

    }

    public static final void updateStatus() {
        textBuffer.setLength(0);
        textBuffer.append(AppTHQMXTV.getString(52));
        replaceArgument(textBuffer, 0, String.valueOf(ammoHeld));
        replaceArgument(textBuffer, 1, String.valueOf(health));
        currentText = textBuffer.toString();
        labelDirty = true;
    }

    public static final int addSegment(byte levelA, short x, short y,
            boolean flag, int level2A, int finalLap) {
        AppTHQMXTV.kinds[goldTotal] = levelA;
        AppTHQMXTV.objectX[goldTotal] = x;
        AppTHQMXTV.objectY[goldTotal] = y;
        setFlag(goldTotal, flag);
        setLevelA(goldTotal, level2A);
        // finalLap 0 stores level 2, 1 stores 0, and any other value stores 1.
        if (finalLap == 0)
            setLevelB(goldTotal, 2);
        else if (finalLap == 1)
            setLevelB(goldTotal, 0);
        else
            setLevelB(goldTotal, 1);
        // Returns the index just used and advances goldTotal. initTrack resets goldTotal to 0
        // before the track is loaded.
        return goldTotal++;
    }

    public static final String buildTrackKey() {
        textBuffer.setLength(0);
        // The key prefix depends on mode, and the track number is appended; loadTrackFile receives
        // this key.
        if (AppTHQMXTV.mode == 3)
            AppTHQMXTV.textBuffer.append("tutorial-track-");
        else
            textBuffer.append(
                    AppTHQMXTV.mode == 2 ? "freestyle-track-" : "track-");
        textBuffer.append(String.valueOf(difficulty_f));
        return textBuffer.toString();
    }

    public static final boolean isEnabled(int index) {
        // A cleared bit means enabled, and enable() sets the bit, so calling it switches the index
        // off. seed starts at 1 after resetState, which leaves index 0 off.
        return (seed & 1 << index) == 0;
    }

    public static final void enable(int index) {
        seed |= 1 << index;
    }

    public static final boolean isSoundOn(int index) {
        // Same inverted sense as isEnabled: a set bit in fuel means off.
        return (fuel & 1 << index) == 0;
    }

    public static final void turnSoundOn(int index) {
        fuel |= 1 << index;
    }

}
