import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV
extends MIDlet
implements Runnable {
    public static Scene canvas;
    public static Display display;
    public static AppTHQMXTV instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int horizon2;
    public static int screenHeight;
    private static final int[] commands = new int[16];
    private static int[] groupLevel = new int[]{0, 3, 0};
    private static int[] groupCurrentSound = new int[]{-1, -1, -1};
    public static final String[] strings = new String[219];
    private static String currentLabel;
    public static final byte[] ioBuffer;
    private static boolean crashed;
    private static boolean maskReady;
    private static boolean dirtyFlag;
    public static byte[][] resourceBlocks;
    public static int resourceCount;
    public static byte[][] imageData;
    public static int inputMode;
    private static long lastTickTime;
    private static long startTime;
    public static int pressedKey;
    public static int heldKey;
    public static int[][] fontTable;
    public static int[] itemCounts;
    public static int selectedRow;
    private static String title;
    public static int colCount;
    public static String statusText;
    private static char alignMode;
    public static int[] localeIds;
    public static Image[] carImages;
    public static int stateFlags;
    public static volatile int gameState;
    public static boolean stopped;
    public static int[] lapTimes;
    public static final Clock renderer;
    public static int bankIndex;
    private static int pendingAction;
    private static int[] keyBuffer;
    public static int[] animIndices;
    private static int itemCount;
    public static int drawDepth;
    public static int elapsed;
    public static boolean isPaused;
    private static boolean isHuman;
    private static boolean isSecondCar;
    public static Popup dialog;
    private static int listSize;
    private static int listIndex;
    public static boolean enabled;
    private static boolean hasTurbo;
    private static int[] descQueue;
    public static final int horizon;
    public static int baseRate;
    public static int[] splitTimes;
    public static int[] bestSplits;
    public static byte[] trackData;
    public static int[] positions;
    public static int[] laneOffsets;
    public static int[] speedTable;
    public static int[] gripTable;
    public static int[] steerTable;
    public static boolean musicOn;
    public static boolean modeSprint;
    public static boolean modeRace;
    public static boolean demoMode2;
    public boolean hasMenu;
    public static int sprintBest;
    public static byte gameMode;
    public static byte level;
    public static short bestRecord;
    public static byte ai;
    public static byte bit;
    public static byte option;
    public static byte type;
    public static byte subType;
    public static byte variant;
    public static boolean hasPrevious;
    public static int raceBest;
    public static int timeBest;
    public static Clock codec;
    public static boolean unlocked;
    public static int raceTime;
    public static int lapCount;
    public static int racePosition;
    public static int fuel;
    public static int clock;
    public static boolean won;
    public static boolean invertX;
    public static int menuCount;
    public static boolean confirmed;
    public static boolean timerRunning;
    public static boolean raceStarted;
    public static String[] menuLabels;
    public static int[] scores;
    public static int lifeCount;
    public static boolean hasBest;
    public static byte[] saveData;
    public static int statTimer;
    public static int roundCount;
    public static int pairCount;
    public static int shuffleCount;
    public static int stageIndex;
    public static int voterCount;
    public static int bannerTime;
    public static int phaseTime;
    public static boolean changed;
    public static byte defaultType;
    public static byte defaultSubType;
    public static byte[] valueTable;
    public static byte[] upMap;
    public static byte[] downMap;
    public static byte[] flagMap;
    public static byte[] resultMap;
    public static byte orientation;
    public static byte zoom;
    public static int lastPhase;
    public static boolean redrawHud;
    public static int bonus;
    public static int boostTime;
    public static int rowI;
    public static int rowJ;
    public static int rowK;
    public static int subMenuIndex;
    public static int lastMenuIndex;
    public static int scrollColumn;
    public static int indexPointer;
    public static int enterCount;
    public static int exitCount;
    public static String linkUrl;
    public static boolean linkShown;
    public static int carIndex;
    public static boolean liveUrlShown;

    /**
     * This only acts in state 2, moving it to 1. Keys are cleared in every case, so a key held
     * across the suspend does not fire after it.
     */
    public static final void resumeGame() {
        AppTHQMXTV.clearPressed();
        AppTHQMXTV.clearHeld();
        if (gameState == 2) {
            gameState = 1;
            renderer.pause();
            AppTHQMXTV.playSound(0);
            AppTHQMXTV.resumeAll();
            AppTHQMXTV.requestRepaint(true);
            canvas.refresh();
        }
    }

    /**
     * This does nothing once stopped is set, or when the state is not 1. It is the reverse of
     * resumeGame, moving state 1 to 2.
     */
    public static final void suspendGame() {
        if (stopped) {
            return;
        }
        if (gameState == 1) {
            gameState = 2;
            AppTHQMXTV.clearPressed();
            AppTHQMXTV.clearHeld();
            AppTHQMXTV.pauseAll();
            AppTHQMXTV.requestRepaint(true);
            renderer.resume();
            AppTHQMXTV.clearThread(0);
            canvas.refresh();
        }
    }

    /**
     * This runs under the shared lock, so it cannot interleave with the loading in startGame. It
     * skips the final render when bankIndex is 75.
     */
    public final void stopRendering() {
        Object object = lock;
        synchronized (object) {
            renderer.stop();
            AppTHQMXTV.clearThread(0);
            if (AppTHQMXTV.getMusicCount() != 75) {
                this.render();
            }
            return;
        }
    }

    public final void startGame() {
        Object object = lock;
        synchronized (object) {
            // The loading only runs from state 0, so a second start call does nothing. The state
            // is set to 2 before loading so that the resumeGame call below passes its check for
            // state 2 and moves the game to state 1.
            if (gameState == 0) {
                gameState = 2;
                AppTHQMXTV.initApp(this);
                AppTHQMXTV.readResource("/db");
                // Byte 3 holds the table count; each table then lists its column widths,
                // a two-byte row count and the packed values (first byte signed, rest unsigned).
                int offset = 3;
                byte[] buffer = ioBuffer;
                ++offset;
                byte tableCount = buffer[3];
                fontTable = new int[tableCount][];
                itemCounts = new int[tableCount];
                for (int q = 0; q < tableCount; ++q) {
                    byte columns = ioBuffer[offset++];
                    byte[] dim = new byte[columns];
                    for (int s = 0; s < columns; ++s) {
                        dim[s] = ioBuffer[offset++];
                    }
                    // The row count is unsigned, from 0 to 65535. The data array holds rows *
                    // columns ints, stored row by row.
                    int size = (ioBuffer[offset++] & 0xFF) << 8 | ioBuffer[offset++] & 0xFF;
                    int[] data = new int[size * columns];
                    int woff = 0;
                    for (int s = 0; s < size; ++s) {
                        for (int k = 0; k < columns; ++k) {
                            int value = 0;
                            // A value of width w is built from w bytes, most significant byte
                            // first. Only the first byte keeps its sign, so a width of 1 gives
                            // -128..127 and a width of 2 gives -32768..32767. For example, the
                            // bytes FF 10 give (-1 << 8) | 0x10 = -240. A width of 0 stores 0, and
                            // a width of 5 or more loses the high bytes when they shift out of the
                            // int.
                            for (int v = 0; v < dim[k]; ++v) {
                                int next = ioBuffer[offset++];
                                if (v > 0) {
                                    next &= 0xFF;
                                }
                                value = value << 8 | next;
                            }
                            data[woff++] = value;
                        }
                    }
                    fontTable[q] = data;
                    // itemCounts holds the column count of each table, which is the row stride in
                    // fontTable[q].
                    itemCounts[q] = columns;
                }
                AppTHQMXTV.resumeGame();
                display.setCurrent(canvas);
                carImages = new Image[3];
                carImages[0] = AppTHQMXTV.loadImage("/logo.png");
                // The extra logos are named with the suffixes 2 and 3, so they load "/logo.png2"
                // and "/logo.png3", because q + 1 is appended after the extension.
                for (int q = 1; q < 3; ++q) {
                    carImages[q] = AppTHQMXTV.loadImage(new StringBuffer().append("/logo.png").append(q + 1).toString());
                }
                AppTHQMXTV.initStateMasks();
            }
        }
    }

    public static final int getCurrentTime() {
        return renderer.time;
    }

    public static final int getProgress() {
        // This is the time passed since drawDepth, given to limit together with the span from
        // drawDepth to elapsed.
        return AppTHQMXTV.limit(AppTHQMXTV.getCurrentTime() - drawDepth, elapsed - drawDepth);
    }

    public static final int getDuration() {
        return elapsed - drawDepth;
    }

    public static final int getMusicCount() {
        return bankIndex;
    }

    public static final Clock getView() {
        return renderer;
    }

    /**
     * -128 in keyBuffer marks an empty slot. Slot 0 falls back to slot 5, and this returns null
     * when both are empty.
     */
    public static final String getPrimaryLabel() {
        int key = AppTHQMXTV.keyBuffer[0];
        if (key == -128) {
            key = AppTHQMXTV.keyBuffer[5];
        }
        if (key == -128) {
            return null;
        }
        return AppTHQMXTV.getHint(key);
    }

    /**
     * Slot 1 falls back to slot 3. It returns null when both hold -128.
     */
    public static final String getSecondaryLabel() {
        int key = AppTHQMXTV.keyBuffer[1];
        if (key == -128) {
            key = AppTHQMXTV.keyBuffer[3];
        }
        if (key == -128) {
            return null;
        }
        return AppTHQMXTV.getHint(key);
    }

    /**
     * This returns false for an empty (-128) slot. Otherwise it runs the key's action, ignores
     * that result, and reports true.
     */
    public static final boolean consumeKey(int index) {
        int key = AppTHQMXTV.keyBuffer[index];
        if (key == -128) {
            return false;
        }
        AppTHQMXTV.isKeyHeld2(key);
        return true;
    }

    public static final int getItemCount() {
        return itemCount;
    }

    public static final int getLapTime() {
        return lapTimes[bankIndex];
    }

    public static final void setLapTime(int lap) {
        lapTimes[bankIndex] = lap;
        AppTHQMXTV.requestRepaint(false);
    }

    public static final String getItemLabel(int index) {
        return AppTHQMXTV.getHint(animIndices[index]);
    }

    /**
     * Indexes at or past itemCount give the empty marker -128 rather than reading animIndices.
     */
    public static final int getItemAt(int index) {
        if (itemCount <= index) {
            return -128;
        }
        return animIndices[index];
    }

    /**
     * The dirty flag is sticky: a false request never clears an earlier true one.
     */
    public static final void requestRepaint(boolean dirty) {
        isPaused = true;
        isHuman = isHuman || dirty;
    }

    public static final boolean needsUpdate() {
        if (!(isSecondCar || AppTHQMXTV.isActive())) {
            return false;
        }
        return true;
    }

    /**
     * descQueue links each bank to the bank it was entered from, with 0 ending a chain. When the
     * target bank is not yet linked, it records the current bank as its predecessor. When it is
     * already linked, the chain from the current bank is unlinked up to the target or to 0. With
     * set true, only the current bank's link is cleared. hasTurbo is true only while the exit and
     * enter hooks run.
     */
    private static final void toggleLink(int index, boolean set) {
        int pred = bankIndex;
        if (!set) {
            if (AppTHQMXTV.descQueue[index] != 0) {
                int nil = 0;
                int n = pred;
                while (n != index && n != 0) {
                    nil = n;
                    n = AppTHQMXTV.descQueue[n];
                    AppTHQMXTV.descQueue[nil] = 0;
                }
            } else {
                AppTHQMXTV.descQueue[index] = pred;
            }
        } else {
            AppTHQMXTV.descQueue[pred] = 0;
        }
        AppTHQMXTV.hasTurbo = true;
        AppTHQMXTV.exitState();
        bankIndex = index;
        AppTHQMXTV.enterState();
        AppTHQMXTV.hasTurbo = false;
        // The repaint is only marked dirty when the bank actually changed.
        AppTHQMXTV.requestRepaint(pred != index);
    }

    public static final boolean pressKey(int index) {
        if (AppTHQMXTV.keyBuffer[index] != -128) {
            AppTHQMXTV.consumeKey(index);
            AppTHQMXTV.clearHeld();
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * -1 means no action is pending. isKeyHeld2 resets it to -1, so a pending action runs at most
     * once.
     */
    public static final boolean runPendingAction() {
        if (pendingAction != -1) {
            return AppTHQMXTV.isKeyHeld2(pendingAction);
        }
        return false;
    }

    /**
     * This first steps the list selection when a list is shown. An open dialog whose id matches
     * the key takes the key. Otherwise getItemWidth packs a condition in bits 0-7, flags in bits
     * 8-15 and an action in the bits above. The action only runs when the flags did not switch
     * banks.
     */
    public static final boolean isKeyHeld2(int key) {
        pendingAction = -1;
        if (listSize > 0) {
            int prev = listIndex;
            listIndex = AppTHQMXTV.wrapIndexDefault(listIndex, listSize, true);
            if (listIndex != prev) {
                AppTHQMXTV.requestRepaint(false);
                AppTHQMXTV.setTypedValue(listIndex);
            }
        }
        if (dialog != null && dialog.getId() == key) {
            dialog.close();
            AppTHQMXTV.updateSelection();
            return true;
        }
        int bank = bankIndex;
        int packed = AppTHQMXTV.getItemWidth(key);
        if (!AppTHQMXTV.checkCondition(packed & 0xFF)) {
            return false;
        }
        AppTHQMXTV.applyFlags(packed >> 8 & 0xFF);
        if (bank == bankIndex) {
            return AppTHQMXTV.handleAction2(packed >> 16);
        }
        return false;
    }

    /**
     * This dispatches a flag code read from an item's packed value. Unknown codes do nothing.
     */
    public static final void applyFlags(int flags) {
        switch (flags) {
            case 1: {
                AppTHQMXTV.instance.loadLocale(colCount);
                return;
            }
            case 2: {
                int dy = AppTHQMXTV.dirY(AppTHQMXTV.getPressedDirection());
                if (dy == 0) {
                    return;
                }
                AppTHQMXTV.instance.setLocale(colCount + dy);
                AppTHQMXTV.clearHeld();
                AppTHQMXTV.clearPressed();
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 4: {
                AppTHQMXTV.setBusyState(AppTHQMXTV.getFrameCounter(), 0);
                return;
            }
            case 3: {
                AppTHQMXTV.setBusyState(AppTHQMXTV.getFrameCounter(), 16);
                return;
            }
            case 5: {
                AppTHQMXTV.markDirty();
                return;
            }
            case 6: {
                AppTHQMXTV.setTypedValue(AppTHQMXTV.instance.getLocaleIndex());
                return;
            }
            case 7: {
                AppTHQMXTV.loadGameLink();
                return;
            }
            case 32: {
                if (hasPrevious && AppTHQMXTV.level < 11) {
                    AppTHQMXTV.enable(AppTHQMXTV.level + 1);
                } else if (!hasPrevious && orientation < 2) {
                    // Without a previous round, the next orientation is unlocked as a multiple of
                    // 4: orientation 0 gives 4 and orientation 1 gives 8.
                    AppTHQMXTV.enable(orientation + 1 << 2);
                }
                changed = true;
                // Each step of zoom halves the slot count: zoom 0 gives 8 slots, zoom 1 gives 4
                // and zoom 2 gives 2.
                int n = 16 >> AppTHQMXTV.zoom >> 1;
                for (int i2 = 0; i2 < n; ++i2) {
                    byte picked;
                    // When both maps fill a slot, one of the two is picked at random. When only
                    // one does, that one is used, unless hasPrevious is set, in which case 0 is
                    // used.
                    if (upMap[i2] != 0 && downMap[i2] != 0) {
                        picked = AppTHQMXTV.randomMod(2) > 0 ? upMap[i2] : downMap[i2];
                    } else {
                        byte result = upMap[i2] == 0 ? downMap[i2] : upMap[i2];
                        picked = (byte)(hasPrevious ? 0 : result);
                    }
                    resultMap[i2] = picked;
                }
                AppTHQMXTV.saveRound();
                AppTHQMXTV.advanceStage();
                return;
            }
            case 24: {
                // This loop runs exactly once.
                for (int i = 0; i < 1; ++i) {
                    codec.tick();
                    AppTHQMXTV.setClock(++clock);
                    AppTHQMXTV.expireStats();
                    AppTHQMXTV.wrapLeadPositions();
                    // Rival positions only wrap in mode 0, or in mode 1 once a best exists.
                    if (gameMode == 0 || gameMode == 1 && hasBest) {
                        AppTHQMXTV.wrapPositions();
                    }
                    if (invertX && redrawHud) {
                        redrawHud = AppTHQMXTV.overlapsView();
                    }
                    AppTHQMXTV.tick(horizon);
                    AppTHQMXTV.updateRaceStart();
                    if (gameMode == 0 && !invertX) {
                        AppTHQMXTV.updateSecondCar();
                        AppTHQMXTV.updateRefuel();
                    } else if (gameMode == 1 && hasBest && !invertX) {
                        AppTHQMXTV.updateLives();
                    }
                    AppTHQMXTV.updateCurveFromSlot();
                    Car.applyState(AppTHQMXTV.getStateValue());
                }
                return;
            }
            case 30: {
                if (lastPhase >= 2) {
                    AppTHQMXTV.resetPhase();
                }
                lastPhase = 0;
                return;
            }
            case 18: {
                AppTHQMXTV.setDelay(1000);
                return;
            }
            case 29: {
                raceStarted = true;
                return;
            }
            case 17: {
                AppTHQMXTV.scheduleTimed(0, 100, 1000);
                return;
            }
            case 21: {
                lastPhase = 1;
                return;
            }
            case 23: {
                AppTHQMXTV.scheduleTimed(1 + AppTHQMXTV.readValueA(gameMode, level), 100, 0);
                return;
            }
            case 19: {
                AppTHQMXTV.setBusyState(3, 0);
                return;
            }
            case 20: {
                AppTHQMXTV.setBusyState(536870912, 0);
                return;
            }
            case 8: {
                AppTHQMXTV.setBusyState(AppTHQMXTV.getFrameCounter(), 8);
                return;
            }
            case 11: {
                AppTHQMXTV.indexPointer = 0;
                AppTHQMXTV.sortVoters();
                return;
            }
            case 12: {
                int next = AppTHQMXTV.indexPointer;
                // The index clamps at 0. It only repaints when it actually moved.
                AppTHQMXTV.indexPointer = AppTHQMXTV.indexPointer > 0 ? AppTHQMXTV.indexPointer - 1 : AppTHQMXTV.indexPointer;
                if (next != AppTHQMXTV.indexPointer) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 13: {
                int next = AppTHQMXTV.indexPointer;
                // The index stops advancing once 8 rows past it would reach the grid end, which
                // keeps a page of 8 rows filled.
                AppTHQMXTV.indexPointer = AppTHQMXTV.indexPointer + 8 < AppTHQMXTV.instance.getGridRows() ? AppTHQMXTV.indexPointer + 1 : AppTHQMXTV.indexPointer;
                if (next != AppTHQMXTV.indexPointer) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 33: {
                AppTHQMXTV.scrollColumn = 0;
                return;
            }
            case 34: {
                int next = AppTHQMXTV.scrollColumn;
                AppTHQMXTV.scrollColumn = AppTHQMXTV.scrollColumn > 0 ? AppTHQMXTV.scrollColumn - 1 : AppTHQMXTV.scrollColumn;
                if (next != AppTHQMXTV.scrollColumn) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 35: {
                int next = AppTHQMXTV.scrollColumn;
                // This column clamps so 3 columns past it stay inside the visible columns.
                AppTHQMXTV.scrollColumn = AppTHQMXTV.scrollColumn + 3 < AppTHQMXTV.instance.getVisibleColumns() ? AppTHQMXTV.scrollColumn + 1 : AppTHQMXTV.scrollColumn;
                AppTHQMXTV.requestRepaint(true);
                if (next != AppTHQMXTV.scrollColumn) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 14: {
                confirmed = true;
                return;
            }
            case 15: {
                AppTHQMXTV.setDelay(1000);
                AppTHQMXTV.setTypedValue(hasPrevious ? 0 : 1);
                return;
            }
            case 22: {
                // This walks lastPhase up through 1 and 2 before updateScene, then leaves it at 3
                // afterwards.
                if (lastPhase < 2) {
                    if (lastPhase < 1) {
                        lastPhase = 1;
                    }
                    lastPhase = 2;
                }
                AppTHQMXTV.updateScene();
                lastPhase = 3;
                return;
            }
            case 9: {
                AppTHQMXTV.instance.hasMenu = false;
                AppTHQMXTV.setBusyState(3, 1);
                return;
            }
            case 36: {
                try {
                    // linkShown stays unchanged when the device cannot open the link.
                    linkShown = AppTHQMXTV.instance.platformRequest(AppTHQMXTV.linkUrl);
                }
                catch (ConnectionNotFoundException e) {
                    // the link cannot be opened on this device
                }
                return;
            }
            case 63: {
                String url = AppTHQMXTV.instance.getAppProperty("VF-Live-URL");
                // When the property is absent, nothing is requested.
                if (url == null) return;
                try {
                    liveUrlShown = AppTHQMXTV.instance.platformRequest(url);
                }
                catch (ConnectionNotFoundException e) {
                    // the link cannot be opened on this device
                }
                return;
            }
            case 28: {
                AppTHQMXTV.renderScene();
                lastPhase = 4;
                return;
            }
            case 10: {
                AppTHQMXTV.setBusyState(AppTHQMXTV.getFrameCounter(), 1);
                return;
            }
            case 26: {
                ++clock;
                codec.tick();
                AppTHQMXTV.wrapLeadPositions();
                AppTHQMXTV.updateRacePlayer();
                if (redrawHud && (gameMode == 0 || gameMode == 1 && hasBest)) {
                    AppTHQMXTV.wrapPositions();
                    AppTHQMXTV.updateSecondCar();
                    redrawHud = AppTHQMXTV.overlapsView();
                }
                AppTHQMXTV.tick(horizon);
                AppTHQMXTV.markIdle();
                AppTHQMXTV.updateCurveFromSlot();
                Car.applyState(AppTHQMXTV.getStateValue());
                return;
            }
            case 25: {
                raceStarted = false;
                AppTHQMXTV.resetClock();
                AppTHQMXTV.showTimedMessage("", 0, 500, true);
                int i = 0;
                do {
                    // The empty message clears the screen first. Then strings 48 to 51 are queued
                    // at 700 each.
                    if (i >= 4) return;
                    AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(48 + i), 1, 700, true);
                    ++i;
                } while (true);
            }
            case 27: {
                int id;
                if (AppTHQMXTV.isJustDone()) {
                    AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(7), 1, 2500, true);
                }
                if (gameMode == 0) {
                    id = hasPrevious ? 23 : 24;
                    AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(id), 2, 2000, true);
                    return;
                }
                if (gameMode == 2) {
                    id = won ? 25 : 26;
                    AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(id), 2, 2000, true);
                    return;
                }
                if (gameMode == 1) {
                    if (!hasBest) {
                        AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(29), 1, 2500, true);
                        AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(30), 2, 2000, true);
                        return;
                    }
                    if (won) {
                        AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(27), 1, 2500, true);
                        id = 28;
                    } else {
                        id = hasPrevious ? 27 : 30;
                    }
                    AppTHQMXTV.showTimedMessage(AppTHQMXTV.getString(id), 2, 2000, true);
                    return;
                }
                if (gameMode != 3) return;
                AppTHQMXTV.showStartBanner();
                return;
            }
            case 39: {
                gameMode = 0;
                type = defaultType;
                subType = defaultSubType;
                return;
            }
            case 53: {
                gameMode = 1;
                AppTHQMXTV.refreshMenu();
                return;
            }
            case 54: {
                gameMode = 2;
                return;
            }
            case 59: {
                gameMode = 3;
                AppTHQMXTV.setInput(0, 0);
                return;
            }
            case 40: {
                level = (byte)AppTHQMXTV.getSelectionLevel();
                return;
            }
            case 49: {
                int next = AppTHQMXTV.rowJ;
                AppTHQMXTV.rowJ = AppTHQMXTV.rowJ > 0 ? AppTHQMXTV.rowJ - 1 : AppTHQMXTV.rowJ;
                if (next != AppTHQMXTV.rowJ) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 50: {
                int next = AppTHQMXTV.rowJ;
                // The row scroll keeps 6 rows past rowJ inside the visible rows.
                AppTHQMXTV.rowJ = AppTHQMXTV.rowJ + 6 < AppTHQMXTV.instance.getVisibleRows() ? AppTHQMXTV.rowJ + 1 : AppTHQMXTV.rowJ;
                if (next != AppTHQMXTV.rowJ) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 48: {
                AppTHQMXTV.scheduleTimed(0, 100, 1000);
                AppTHQMXTV.rowJ = 0;
                AppTHQMXTV.rowI = gameMode == 2 ? AppTHQMXTV.rowK : AppTHQMXTV.subMenuIndex;
                if (gameMode == 3) {
                    AppTHQMXTV.rowI = AppTHQMXTV.lastMenuIndex;
                }
                AppTHQMXTV.refreshMenu();
                return;
            }
            case 47: {
                changed = true;
                return;
            }
            case 58: {
                AppTHQMXTV.carImages = null;
                return;
            }
            case 52: {
                // Mode 1 has 12 entries and the other modes have 6. The index wraps at both ends.
                int n = gameMode == 1 ? 12 : 6;
                if (AppTHQMXTV.rowI < n - 1) {
                    ++AppTHQMXTV.rowI;
                } else {
                    AppTHQMXTV.rowI = 0;
                }
                // Mode 2 keeps its own selection in rowK. Other modes use subMenuIndex, so each
                // mode keeps its row.
                if (gameMode == 2) {
                    AppTHQMXTV.rowK = AppTHQMXTV.rowI;
                    return;
                }
                AppTHQMXTV.subMenuIndex = AppTHQMXTV.rowI;
                return;
            }
            case 51: {
                if (AppTHQMXTV.rowI > 0) {
                    --AppTHQMXTV.rowI;
                } else {
                    int n = gameMode == 1 ? 12 : 6;
                    AppTHQMXTV.rowI = n - 1;
                }
                if (gameMode == 2) {
                    AppTHQMXTV.rowK = AppTHQMXTV.rowI;
                    return;
                }
                AppTHQMXTV.subMenuIndex = AppTHQMXTV.rowI;
                return;
            }
            case 46: {
                AppTHQMXTV.loadStageConfig();
                int lap = AppTHQMXTV.getLargeUnit();
                // The packed value combines the constant 5, the mode bit from 0x800000, the car
                // bit from 0x20000, the type bit from 0x8000000 and the large unit. For example,
                // mode 1, car 0 and type 0 give 5 | 0x1000000 | 0x20000 | 0x8000000 | lap.
                AppTHQMXTV.setBusyState(5 | 0x800000 << gameMode | 0x20000 << AppTHQMXTV.carIndex | 0x8000000 << AppTHQMXTV.type | lap, 1);
                return;
            }
            case 31: {
                AppTHQMXTV.loadStageConfig();
                int lap = AppTHQMXTV.getLargeUnit();
                lap = 5 | 0x800000 << gameMode | 0x20000 << AppTHQMXTV.carIndex | 0x8000000 << AppTHQMXTV.type | lap;
                // Mode 1 adds 128 for type 0 and 4096 for other types. Mode 0 adds the small unit
                // and the tile size.
                if (gameMode == 1) {
                    if (type == 0) {
                        lap |= 128;
                    } else {
                        lap |= 4096;
                    }
                } else if (gameMode == 0) {
                    lap |= AppTHQMXTV.getSmallUnit();
                    lap |= AppTHQMXTV.getTileSize();
                }
                AppTHQMXTV.setBusyState(lap, 4);
                return;
            }
            case 68: {
                AppTHQMXTV.instance.hasMenu = true;
                AppTHQMXTV.setFullscreen(!AppTHQMXTV.isWindowed());
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 37: {
                AppTHQMXTV.setDelay(0);
                stopped = true;
                return;
            }
            case 38: {
                stopped = false;
                AppTHQMXTV.scheduleTimed(0, 100, 1000);
                return;
            }
            case 45: {
                AppTHQMXTV.resetRound();
                AppTHQMXTV.shufflePairs();
                return;
            }
            case 61: {
                // rowI cycles through 0 to 5, and the choice is also kept in lastMenuIndex.
                AppTHQMXTV.rowI = AppTHQMXTV.rowI < 5 ? AppTHQMXTV.rowI + 1 : 0;
                lastMenuIndex = AppTHQMXTV.rowI;
                return;
            }
            case 67: {
                int key;
                int dx = AppTHQMXTV.dirX(AppTHQMXTV.getPressedDirection());
                if (dx == 0) return;
                // Horizontal input only acts on item 24. The menu index wraps within 0 to 4.
                if ((key = AppTHQMXTV.getItemAt(AppTHQMXTV.getLapTime())) != 24) return;
                AppTHQMXTV.instance.hasMenu = true;
                int index = AppTHQMXTV.getMenuIndex();
                if ((index += dx) >= 5) {
                    index = 0;
                }
                if (index < 0) {
                    index = 4;
                }
                AppTHQMXTV.setSelection(index);
                AppTHQMXTV.setPendingAction(70);
                AppTHQMXTV.clearPressed();
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 43: {
                AppTHQMXTV.setInput(1, 0);
                return;
            }
            case 44: {
                AppTHQMXTV.setInput(1, 1);
                return;
            }
            case 41: {
                AppTHQMXTV.setInput(0, 0);
                return;
            }
            case 42: {
                AppTHQMXTV.setInput(0, 1);
                return;
            }
            case 16: {
                AppTHQMXTV.instance.hasMenu = false;
                AppTHQMXTV.initTables();
                AppTHQMXTV.loadCheatFlag();
                AppTHQMXTV.loadGameLink();
                Car.reset();
                AppTHQMXTV.loadDemoFlag();
                return;
            }
            case 64: {
                AppTHQMXTV.setBusyState(1, 2);
                return;
            }
            case 56: {
                AppTHQMXTV.instance.hasMenu = true;
                modeRace = !modeRace;
                // Switching any of the three modes resets baseRate to 94208 before its setter
                // runs. The setter runs only when the mode is switched on.
                baseRate = 94208;
                if (modeRace) {
                    AppTHQMXTV.setModeRace();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 57: {
                AppTHQMXTV.instance.hasMenu = true;
                demoMode2 = !demoMode2;
                baseRate = 94208;
                if (demoMode2) {
                    AppTHQMXTV.setModeTime();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 55: {
                AppTHQMXTV.instance.hasMenu = true;
                modeSprint = !modeSprint;
                baseRate = 94208;
                if (modeSprint) {
                    AppTHQMXTV.setModeSprint();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 66: {
                AppTHQMXTV.setFullscreen(false);
                return;
            }
            case 65: {
                AppTHQMXTV.setFullscreen(true);
                return;
            }
            case 62: {
                gameMode = 2;
                level = 0;
                AppTHQMXTV.setInput(0, 0);
                return;
            }
            case 60: {
                // Stepping back from 0 wraps to 5.
                AppTHQMXTV.rowI = AppTHQMXTV.rowI > 0 ? AppTHQMXTV.rowI - 1 : 5;
                lastMenuIndex = AppTHQMXTV.rowI;
                return;
            }
        }
    }
}
