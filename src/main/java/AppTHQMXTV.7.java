import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet
        implements Runnable {
    public static Scene currentScene;

    public static AppTHQMXTV instance;

    public static Graphics graphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int eventCount;

    public static int frameCounter2;

    private static int[] groupLevel = new int[]{0, 3, 0};

    private static int[] groupSavedLevel = new int[]{0, 3, 0};

    private static int[] groupCurrentSound = new int[]{-1, -1, -1};

    public static final String[] messages = new String[219];

    public static int[] counters;

    public static int gameState2;

    public static int pageIndex;

    public static int cameraY2;

    private static long lastTickTime;

    public static int[][] fontTable;

    public static int[] itemCounts;

    public static int localeCount;

    public static int colCount;

    public static String availableLocales;

    public static int langIndex;

    public static int phase;

    public static Image[] carImages;

    public static int animFrame;

    public static int activeCount;

    public static int tickCounter;

    private static long[] hashValues;

    public static int[] lapTimes;

    public static final Clock renderer;

    public static int bankIndex;

    private static int[] keyBuffer;

    public static int[] animIndices;

    private static int pendingCount;

    public static int drawDepth;

    public static int elapsed;

    public static int frameIndex;

    public static boolean isPaused;

    private static boolean isHuman;

    private static boolean isSecondCar;

    public static Codec prompt;

    private static int listSize;

    private static int listIndex;

    public static boolean exitSaved;

    public static boolean secondFrameDone;

    public static boolean loaded;

    private static boolean hasTurbo;

    private static int lastScreenCode;

    private static int[] keyTable2;

    public static long endTime;

    public static int[] itemsX;

    public static int[] currentTick;

    public static int[] nowTick;

    public static int[] depths;

    public static int[] flagsB;

    public static byte majorVersion;

    public static byte ammo;

    public static boolean modeRace;

    public static byte difficulty;

    public boolean hasMenu;

    public static StringBuffer textBuffer;

    public static byte gameMode;

    public static byte phaseIndex;

    public static String currentText;

    public static byte difficulty2;

    public static byte bitLow;

    public static byte flags4;

    public static boolean hasPrevious;

    public static short[] objectX;

    public static boolean endingRace;

    public static boolean busy2;

    public static boolean canAct;

    public static boolean brakeLit;

    public static boolean dirtyFlag;

    public static boolean flagX;

    public static boolean flagA;

    public static String[] labels;

    public static boolean dirty;

    public static byte codeA;

    public static byte codeB;

    public static byte codeC;

    public static byte codeD;

    public static byte codeE;

    public static int bonusCount;

    public static int bestTime;

    public static int bannerTimer;

    public static int hillStep;

    public static int bandHeight;

    public static int gridX;

    public static int gridY;

    public static String blankLabel;

    public static boolean hasUndo2;

    public static int lastIndex;

    public static boolean demoMode;

    /**
     * Runs one action code. The negative codes are built-in commands, 0 does nothing and returns
     * false, and any other code is handed to runAction.
     */
    public static final boolean handleAction2(int code) {
        if (code == 0) return false;

        if (code == -3) return true;

        // -2 acts on the highlighted item, found through the state's saved position in
        // animIndices.
        if (code == -2) {
            int g = AppTHQMXTV.lapTimes[AppTHQMXTV.bankIndex];
            isKeyHeld2(AppTHQMXTV.animIndices[g]);
            return true;
        }

        // -1 closes the app: the state goes back to 0 and the pending items are cleared before the
        // MIDlet is destroyed.
        if (code == -1) {
            AppTHQMXTV.bankIndex = 0;
            clearPending();
            instance.destroyApp(true);
            instance.notifyDestroyed();
            return true;
        }

        if (code == -4) {
            int g = AppTHQMXTV.keyTable2[AppTHQMXTV.bankIndex];
            runAction(g, true);
            return true;
        }

        // Codes of 98 and up pick a rule chain in layer 2 instead of a direct action.
        if (code >= 98) {
            // Walk layer-2 records forward from (code-98) until a condition
            // passes, then apply its flags and run its action.
            for (int i = getMapCell(2, code - 98, 0); ; i++) {
                // A record packs the condition in bits 0-7, the flags in bits 8-15, and the next
                // action code from bit 16 up.
                int rec = getMapCell(3, i, 0);
                if (checkCondition(rec & 0xFF)) {
                    applyFlags((rec >> 8) & 0xFF);
                    // The action runs recursively, so chained records can nest.
                    handleAction2(rec >>> 16);
                    return true;
                }
            }
        }

        runAction(code, false);
        return true;
    }

    /**
     * Evaluates a condition code from the tables; unknown codes in the low 7 bits count as true.
     */
    public static final boolean checkCondition(int type) {
        boolean match = true;

        switch (type & 0x7F) {
            case 1: {
                readLocales();
                localeCount = countItems(availableLocales);
                colCount = -1;

                // With a single locale it is applied at once and the picker is skipped.
                if (localeCount == 1) {
                    setLocale(0);
                    match = false;
                } else {
                    loadState("mxtvla");
                    // A saved index outside 0 to localeCount-1 is treated as no choice: the device
                    // locale is tried first, then locale 0, and the picker is shown.
                    if (colCount < 0 || colCount >= localeCount) {
                        detectLocale();
                        if (colCount == -1) setLocale(0);
                        match = true;
                    } else {
                        setLocale(colCount);
                        match = false;
                    }
                }
                break;
            }
            case 2: {
                int i = getLocaleCount();
                match = i > 1;
                break;
            }
            case 3: {
                AppTHQMXTV dis = AppTHQMXTV.instance;
                match = dis.hasMenu;
                break;
            }
            case 4: {
                match = flagX;
                break;
            }
            case 5: {
                match = AppTHQMXTV.gameMode == 0
                        && (AppTHQMXTV.codeD == 3 || !hasPrevious);
                break;
            }
            case 6: {
                match = !dirty;
                break;
            }
            case 7: {
                match = hasPrevious;
                break;
            }
            case 8: {
                match = hasUndo2;
                break;
            }
            case 9: {
                match = dirty;
                break;
            }
            case 10: {
                match = AppTHQMXTV.gameMode == 0;
                break;
            }
            case 11: {
                match = AppTHQMXTV.gameMode == 2;
                break;
            }
            case 12: {
                match = AppTHQMXTV.gameMode == 1;
                break;
            }
            case 13: {
                match = isFlagSet(difficulty2, bitLow);
                break;
            }
            case 14: {
                match = isEnabled(phaseIndex);
                break;
            }
            case 15: {
                match = isSoundOn(phaseIndex);
                break;
            }
            case 16: {
                // Holds unless both majorVersion and ammo are at least 2.
                match = majorVersion < 2 || ammo < 2;
                break;
            }
            case 17: {
                match = AppTHQMXTV.gameMode == 3;
                break;
            }
            case 18: {
                match = demoMode;
                break;
            }
            case 19: {
                match = flagA;
                break;
            }
        }

        // Codes above 127 negate the condition.
        if (type > 127) {
            if (!match) return true;

            return false;
        }

        return match;
    }

    /**
     * Paints the screen for the current state. It returns early when there is nothing new to show.
     */
    public static final void paintScreen(javax.microedition.lcdui.Graphics g) {
        AppTHQMXTV.frameIndex = readTick();

        // A nonzero low byte in the state's second cell repaints every frame;
        // otherwise paint only when paused or active.
        boolean paintOnlyDirty = (getMapCell(0, bankIndex, 1) & 0xFF) != 0;
        if (!isPaused && !paintOnlyDirty && !isActive()) return;

        // One forced repaint clears the paused request.
        isPaused = false;

        // isHuman is moved into isSecondCar for this paint only, then reset at the end.
        AppTHQMXTV.isSecondCar = isHuman;
        AppTHQMXTV.isHuman = false;

        setGraphics(g);

        switch (AppTHQMXTV.bankIndex) {
            case 2: {
                // Draws the locale list, outlining the selected entry.
                Graphics screen = AppTHQMXTV.graphics;
                setClipArea(screen, 0, 0, 352, 416);
                screen.setColor(16777215);
                fillArea(screen, 0, 0, 352, 416);
                Font font = getMenuFont();
                int lineHeight = font.getHeight() + 2;
                int space = 416 - lineHeight;
                // The step shrinks below one line height when the locales don't fit; the divisor
                // is kept at least 1 so an empty list cannot divide by zero.
                int step = min(lineHeight, space / (localeCount == 0 ? 1 : localeCount));
                screen.setFont(font);
                // Centres the list in the space above the soft-key row. For example with a space
                // of 394, 4 locales and a step of 22, the first line is drawn at 197 - 44 = 153.
                int lineY = (space >> 1) - (localeCount * step >> 1);
                for (int i = 0; i < localeCount; i++) {
                    String name = getLocaleName(i);
                    if (AppTHQMXTV.colCount == i) {
                        screen.setColor(4473924);
                        // The selected name is drawn four times offset by one pixel in the dark
                        // colour, then once in the highlight colour on top, which gives it an
                        // outline.
                        screen.drawString(name, 176, lineY + 1 + 1, 17);
                        screen.drawString(name, 176, lineY + 1 - 1, 17);
                        screen.drawString(name, 177, lineY + 1, 17);
                        screen.drawString(name, 175, lineY + 1, 17);
                        screen.setColor(10027161);
                        screen.drawString(name, 176, lineY + 1, 17);
                    } else {
                        screen.setColor(4473924);
                        screen.drawString(name, 176, lineY + 1, 17);
                    }
                    lineY += step;
                }
                screen.setColor(4473924);
                String left = getLeftSoftLabel();
                String right = getRightSoftLabel();
                screen.drawString(left, 2, 414, 36);
                screen.drawString(right, 350, 414, 40);
                break;
            }
            case 3: {
                showTitledPanel(getString(162), null);
                break;
            }
            case 4: {
                showTitledPanel(getString(162), getString(168));
                break;
            }
            case 5: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 6: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 7: {
                showTitledPanel(null, null);
                break;
            }
            case 8: {
                showMessagePanel(getString(167), null, false, false);
                break;
            }
            case 9: {
                showOptionMessage(getString(167), null, false, false);
                break;
            }
            case 10: {
                showMessageAndRefresh(getString(5), true);
                break;
            }
            case 11: {
                showTwoLineMessage(getString(162), null, getString(134));
                break;
            }
            case 12: {
                showMessageAndRefresh(getString(5), true);
                break;
            }
            case 13: {
                showMessageAndRefresh(getString(5), true);
                break;
            }
            case 14: {
                showMessageAndRefresh(getString(5), true);
                break;
            }
            case 15: {
                // With difficulty2 of 0, bitLow selects string 181 or 182; otherwise string 183 or
                // 184.
                int id2 = (difficulty2 == 0) ? (181 + bitLow) : (183 + bitLow);
                showTitledPanel(getString(178), getString(id2));
                break;
            }
            case 16: {
                showPromptMessage(getString(35 + codeB), getString(38 + codeD), false);
                break;
            }
            case 17:
            case 18: {
                showFinalMessage(getString(178), getString(17));
                break;
            }
            case 19: {
                showMessagePanel(getString(178), null, false, false);
                break;
            }
            case 20: {
                showOptionMessage(getString(178), getString(18), false, false);
                break;
            }
            case 21: {
                showTitledPanel(getString(178), null);
                break;
            }
            case 22: {
                showTwoLineMessage(getString(178), null, getString(140));
                break;
            }
            case 23: {
                showTwoLineMessage(getString(178), null, getString(139));
                break;
            }
            case 24: {
                showTwoLineMessage(getString(178), null, getString(138));
                break;
            }
            case 25: {
                drawPlayScene();
                drawHud(-1, false);
                break;
            }
            case 26: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 27: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 28: {
                showTwoLineMessage(null, null, getString(133));
                break;
            }
            case 29: {
                showMessageAndRefresh((String) null, false);
                break;
            }
            case 30: {
                if (isDrawReady()) {
                    drawBackground(false);
                    drawProgressBox(AppTHQMXTV.graphics, 2, 1, 1);
                }
                break;
            }
            case 31: {
                showTitledPanel(getString(162), getString(55));
                break;
            }
            case 32: {
                showMessagePanel(getString(162), getString(55), false, false);
                break;
            }
            case 33: {
                showOptionMessage(getString(162), getString(55), false, false);
                break;
            }
            case 34: {
                showMessagePanel(getString(162), getString(55), false, false);
                break;
            }
            case 35: {
                showOptionMessage(getString(162), getString(55), false, false);
                break;
            }
            case 37: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 39: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 40: {
                showPromptMessage(getString(35 + codeC), getString(38 + codeE), true);
                break;
            }
            case 41: {
                refreshOnDirty2();
                if (AppTHQMXTV.gameMode == 0) {
                    AppTHQMXTV.textBuffer.setLength(0);
                    // Slot 0 gets the one-based phase index, slot 1 the fixed count 12.
                    AppTHQMXTV.textBuffer.append(getString(33)).append(' ').append(getString(52));
                    replaceArgument(AppTHQMXTV.textBuffer, 0, String.valueOf(phaseIndex + 1));
                    replaceArgument(AppTHQMXTV.textBuffer, 1, String.valueOf(12));
                    setLabelMask(6194124544933914L);
                    drawText(2, AppTHQMXTV.textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
                    finishFrame();
                }
                break;
            }
            case 42: {
                refreshOnDirty2();
                break;
            }
            case 43: {
                drawStartScreen();
                break;
            }
            case 44: {
                // Progress out of 128, with the elapsed time clamped to the span.
                counters[0] = 128;
                // For example a span of 2000 with 500 elapsed gives (500 << 7) / 2000 = 32 out of
                // 128; a span of zero would throw.
                counters[1] = (min(readNowTick(), getSpan()) << 7) / getSpan();
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 45: {
                showOptionMessage(AppTHQMXTV.blankLabel, null, false, false);
                break;
            }
            case 46: {
                showTitledPanel(getString(161), null);
                break;
            }
            case 47: {
                showTitledPanel(getString(178), null);
                break;
            }
            case 48: {
                drawSelectionItem(getString(179));
                break;
            }
            case 49: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 50: {
                showMessagePanel(formatLevelLabel(1 + phaseIndex), getString(179), true, false);
                break;
            }
            case 51: {
                showOptionMessage(formatLevelLabel(1 + phaseIndex), getString(179), true, false);
                break;
            }
            case 52: {
                drawSelectionItem(getString(180));
                break;
            }
            case 53: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 54: {
                showMessagePanel(formatLevelLabel(1 + phaseIndex), getString(180), true, false);
                break;
            }
            case 55: {
                showOptionMessage(formatLevelLabel(1 + phaseIndex), getString(180), true, false);
                break;
            }
            case 56: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 57: {
                showTitledPanel(getString(178 + gameMode), null);
                break;
            }
            case 58: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 59: {
                int id2 = (difficulty2 == 0) ? (181 + bitLow) : (183 + bitLow);
                showMessagePanel(getString(id2), null, true, false);
                break;
            }
            case 60: {
                int id2 = (difficulty2 == 0) ? (181 + bitLow) : (183 + bitLow);
                showOptionMessage(getString(id2), null, true, false);
                break;
            }
            case 61: {
                showTitledPanel(getString(166), null);
                break;
            }
            case 62: {
                showMessagePanel(getString(166), getCurrentName(), false, false);
                break;
            }
            case 63: {
                showOptionMessage(getString(166), getCurrentName(), false, false);
                break;
            }
            case 64: {
                showTwoLineMessage(getString(178), null, getString(137));
                break;
            }
            case 65: {
                showMessagePanel(getString(178), null, false, false);
                break;
            }
            case 66: {
                showOptionMessage(getString(178), null, false, false);
                break;
            }
            case 67: {
                showMessagePanel(getString(180), getString(15), false, false);
                break;
            }
            case 68: {
                showOptionMessage(getString(180), getString(15), false, false);
                break;
            }
            case 69: {
                showMessagePanel(getString(179), getString(15), false, false);
                break;
            }
            case 70: {
                showOptionMessage(getString(179), getString(15), false, false);
                break;
            }
            case 71: {
                showMessagePanel(getString(162), getString(188), true, false);
                break;
            }
            case 72: {
                showOptionMessage(getString(162), getString(188), true, false);
                break;
            }
            case 73: {
                showTitledPanel(getString(162), getString(188));
                break;
            }
            case 74: {
                refreshOnDirty();
                break;
            }
            case 75: {
                // Steps through the images every three seconds (up to index 2),
                // freeing the previous one.
                int now = readNowTick();
                int i = AppTHQMXTV.animFrame;
                // The frame moves on only once more than 3000 ticks have passed since the last
                // change; index 2 is the last.
                if (now - AppTHQMXTV.activeCount > 3000 && i < 2) i++;

                if (isDrawReady() || i != AppTHQMXTV.animFrame) {
                    clearScreen();
                    // The image is drawn centred on the 352x416 canvas, at (176, 208) with anchor
                    // 3.
                    graphics.drawImage(carImages[i], 176, 208, 3);
                    if (AppTHQMXTV.animFrame != i) {
                        AppTHQMXTV.animFrame = i;
                        AppTHQMXTV.activeCount = now;
                        // The image just replaced is dropped so that only the shown one stays
                        // referenced.
                        if (AppTHQMXTV.animFrame > 0)
                            AppTHQMXTV.carImages[AppTHQMXTV.animFrame - 1] = null;
                    }
                }
                break;
            }
            case 76: {
                showMessagePanel(getString(177), getString(15), false, false);
                break;
            }
            case 77: {
                showOptionMessage(getString(177), getString(15), false, false);
                break;
            }
            case 78: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 79: {
                boolean f = hasFlagA(getSelectionLevel());
                showMessagePanel(formatLevelLabel(1 + getSelectionLevel()), getString(177), false, f);
                break;
            }
            case 80: {
                drawSelectionItem(getString(177));
                break;
            }
            case 81: {
                showTitledPanel(getString(166), null);
                break;
            }
            case 82: {
                showOptionMessage(getString(214), getString(0), false, false);
                break;
            }
            case 83: {
                showMessageAndRefresh(getString(5), true);
                break;
            }
            case 84: {
                drawResultScreen(true);
                break;
            }
            case 85: {
                drawResultScreen(false);
                break;
            }
            case 86: {
                showMessageAndRefresh(getString(4), true);
                break;
            }
            case 87: {
                showMessageAndRefresh((String) null, false);
                break;
            }
            case 88: {
                if (isDrawReady()) {
                    drawBackground(true);
                    clearBackground2();
                    drawDialogFrame(getString(200));
                }
                break;
            }
            case 89: {
                showTitledPanel(getString(3), null);
                break;
            }
            case 90:
            case 91: {
                refreshOnDirty();
                break;
            }
            case 92: {
                showTwoLineMessage(getString(187), null, getString(135));
                break;
            }
            case 93: {
                showTwoLineMessage(getString(164), null, getString(136));
                break;
            }
            case 94: {
                int id2 = (gameMode == 3) ? 177 : (178 + gameMode);
                showMessagePanel(getString(166), getString(id2), false, false);
                break;
            }
            case 95: {
                int id2 = (gameMode == 3) ? 177 : (178 + gameMode);
                showOptionMessage(getString(166), getString(id2), false, false);
                break;
            }
            case 96: {
                showMessagePanel(getString(166), getString(176), false, false);
                break;
            }
            case 97: {
                showOptionMessage(getString(166), getString(176), false, false);
                break;
            }
            case 36: {
                refreshIfVisible(true);
                break;
            }
            case 38: {
                refreshIfVisible(true);
                break;
            }
            default: {
                break;
            }
        }


        // The Graphics is only valid during this paint call, so the reference is dropped.
        AppTHQMXTV.graphics = null;
        AppTHQMXTV.isSecondCar = false;
        // loaded marks that at least one paint has finished since enterState cleared it.
        AppTHQMXTV.loaded = true;
    }

    /**
     * Keeps the prompt's current code in step with the pending items; it returns early while that
     * code is unchanged.
     */
    public static final void refreshSprite() {
        if (prompt == null) return;

        int e = prompt.getCurrentCode();
        if (lastScreenCode == e) return;

        // keyBuffer slots 0 and 5 are cleared before the prompt's new item is added.
        removePending(keyBuffer[0]);
        removePending(keyBuffer[5]);
        // -128 means the prompt has no current code; the item list is then rebuilt instead of a
        // single item being added.
        if (e != -128) {
            lastScreenCode = e;
            addPending(e);
        } else {
            lastScreenCode = -128;
            refreshState();
        }
        refreshLabels(true);
    }

    /**
     * Rebuilds the pending items only when hasPending reports a difference.
     */
    public static final void refreshState() {
        // A state with hasTurbo set never rebuilds its pending items here.
        if (hasTurbo) return;
        if (!hasPending()) return;

        clearPending();
        applyStateFlags();
        refreshLabels(true);
    }

    /**
     * Sets up the state named by bankIndex from its layer-0 row. The flags are cleared first so
     * the paint and exit code start fresh for this visit.
     */
    private static final void enterState() {
        exitSaved = false;
        loaded = false;
        secondFrameDone = false;
        int w = getMapCell(0, bankIndex, 0);
        // Entry flags are taken from the third byte of the state's first cell.
        applyFlags(w >> 16 & 255);

        // The third cell's low byte gives the state's kind: 1 builds a prompt, 2 loads a list with
        // its size and selection.
        switch (getMapCell(0, bankIndex, 2) & 255) {
            case 1:
                prompt = createSpriteFromTable();
                break;
            case 2:
                listSize = readTypedInt();
                listIndex = getTypedValue();
                // The stored selection is clamped to the last entry and written back, so a shorter
                // list cannot leave it out of range.
                if (listIndex >= listSize) {
                    listIndex = listSize - 1;
                    setTypedValue(listIndex);
                }
                break;
        }
        applyStateFlags();

        renderer.reset();
        drawDepth = readTick();

        // Condition type 63 for this state decides whether it times out on its own; when it fails,
        // elapsed keeps its old value.
        if (checkCondition(getItemWidth(63) & 0xFF)) {
            // Auto-advance: the upper 16 bits of the state's second cell are the delay.
            int i = getMapCell(0, bankIndex, 1);

            // A delay of zero means the state never advances on its own, so elapsed is set to
            // Integer.MAX_VALUE.
            if ((i >>>= 16) > 0) elapsed = drawDepth + i;
            else elapsed = Integer.MAX_VALUE;
        }
    }

    /**
     * Leaves the current state and runs its exit flags; the prompt, the list and the pending items
     * are all reset, so enterState must rebuild them.
     */
    private static final void exitState() {
        int w = getMapCell(0, bankIndex, 0);

        if (!exitSaved) {
            // The top byte's flags are applied only once per state visit.
            applyFlags(w >>> 24);
            exitSaved = true;
        }
        // The second byte's flags are applied on every exit, after the once-only top byte.
        applyFlags(w >> 8 & 255);

        // Codec.current is cleared only when this state had set up a prompt.
        if (prompt != null) Codec.current = null;

        prompt = null;
        listSize = 0;
        listIndex = 0;
        clearPending();
        resetTimers();
    }

    /**
     * Searches layer 4 for a row whose first cell equals that key and returns its second cell, or
     * 0 when there is none; callers keep only the low byte as a condition code.
     */
    public static final int getItemWidth(int type) {
        // The lookup key packs the state in the low 16 bits and the type above them; for example
        // state 5 with type 63 gives 5 | 63 << 16 = 4128773.
        int w = bankIndex | type << 16;
        int i = getLayerHeight(4);

        for (int j = 0; j < i; j++) {
            if (getMapCell(4, j, 0) == w) return getMapCell(4, j, 1);
        }
        return 0;
    }

    /**
     * Resets the per-state item masks indexed by bankIndex; index 0 is not written here and keeps
     * whatever it held before.
     */
    public static void initStateMasks() {
        clearPending();
        AppTHQMXTV.hashValues[1] = 0L;
        AppTHQMXTV.hashValues[2] = 6917529027641081856L;
        AppTHQMXTV.hashValues[3] = 140738444656736L;
        AppTHQMXTV.hashValues[4] = 96L;
        AppTHQMXTV.hashValues[5] = 0L;
        AppTHQMXTV.hashValues[6] = 0L;
        AppTHQMXTV.hashValues[7] = 9768075808L;
        AppTHQMXTV.hashValues[8] = 64L;
        AppTHQMXTV.hashValues[9] = 64L;
        AppTHQMXTV.hashValues[10] = 0L;
        AppTHQMXTV.hashValues[11] = 12L;
        AppTHQMXTV.hashValues[12] = 0L;
        AppTHQMXTV.hashValues[13] = 0L;
        AppTHQMXTV.hashValues[14] = 0L;
        AppTHQMXTV.hashValues[15] = 52776558166048L;
        AppTHQMXTV.hashValues[16] = 1L;
        AppTHQMXTV.hashValues[17] = 1L;
        AppTHQMXTV.hashValues[18] = 64L;
        AppTHQMXTV.hashValues[19] = 1L;
        AppTHQMXTV.hashValues[20] = 1L;

        AppTHQMXTV.hashValues[21] = 458784L;
        AppTHQMXTV.hashValues[22] = 12L;
        AppTHQMXTV.hashValues[23] = 12L;
        AppTHQMXTV.hashValues[24] = 12L;
        AppTHQMXTV.hashValues[25] = 0L;
        AppTHQMXTV.hashValues[26] = 0L;
        AppTHQMXTV.hashValues[27] = 0L;
        AppTHQMXTV.hashValues[28] = 12L;
        AppTHQMXTV.hashValues[29] = 0L;
        AppTHQMXTV.hashValues[30] = 0L;
        AppTHQMXTV.hashValues[31] = 69206112L;
        AppTHQMXTV.hashValues[32] = 64L;
        AppTHQMXTV.hashValues[33] = 64L;
        AppTHQMXTV.hashValues[34] = 64L;
        AppTHQMXTV.hashValues[35] = 64L;
        AppTHQMXTV.hashValues[36] = 0L;
        AppTHQMXTV.hashValues[37] = 0L;
        AppTHQMXTV.hashValues[38] = 0L;
        AppTHQMXTV.hashValues[39] = 0L;
        AppTHQMXTV.hashValues[40] = 320L;
        AppTHQMXTV.hashValues[41] = 2048L;
        AppTHQMXTV.hashValues[42] = 2048L;
        AppTHQMXTV.hashValues[43] = 16385L;
        AppTHQMXTV.hashValues[44] = 0L;
        AppTHQMXTV.hashValues[45] = 1L;
        AppTHQMXTV.hashValues[46] = 1030792151136L;
        AppTHQMXTV.hashValues[47] = 589920L;
        AppTHQMXTV.hashValues[48] = 32800L;
        AppTHQMXTV.hashValues[49] = 0L;
        AppTHQMXTV.hashValues[50] = 64L;
        AppTHQMXTV.hashValues[51] = 64L;
        AppTHQMXTV.hashValues[52] = 32800L;
        AppTHQMXTV.hashValues[53] = 0L;
        AppTHQMXTV.hashValues[54] = 64L;
        AppTHQMXTV.hashValues[55] = 64L;
        AppTHQMXTV.hashValues[56] = 0L;
        AppTHQMXTV.hashValues[57] = 16492674416736L;
        AppTHQMXTV.hashValues[58] = 0L;
        AppTHQMXTV.hashValues[59] = 64L;
        AppTHQMXTV.hashValues[60] = 64L;
        AppTHQMXTV.hashValues[61] = 96L;
        AppTHQMXTV.hashValues[62] = 64L;
        AppTHQMXTV.hashValues[63] = 64L;
        AppTHQMXTV.hashValues[64] = 12L;
        AppTHQMXTV.hashValues[65] = 64L;
        AppTHQMXTV.hashValues[66] = 65L;
        AppTHQMXTV.hashValues[67] = 64L;
        AppTHQMXTV.hashValues[68] = 65L;
        AppTHQMXTV.hashValues[69] = 64L;
        AppTHQMXTV.hashValues[70] = 65L;
        AppTHQMXTV.hashValues[71] = 64L;
        AppTHQMXTV.hashValues[72] = 64L;
        AppTHQMXTV.hashValues[73] = 1970324836974688L;
        AppTHQMXTV.hashValues[74] = 0L;
        AppTHQMXTV.hashValues[75] = 0L;
        AppTHQMXTV.hashValues[76] = 64L;
        AppTHQMXTV.hashValues[77] = 65L;
        AppTHQMXTV.hashValues[78] = 0L;
        AppTHQMXTV.hashValues[79] = 32768L;
        AppTHQMXTV.hashValues[80] = 32800L;
        AppTHQMXTV.hashValues[81] = 1065151889504L;
        AppTHQMXTV.hashValues[82] = 1L;
        AppTHQMXTV.hashValues[83] = 0L;
        AppTHQMXTV.hashValues[84] = 65L;
        AppTHQMXTV.hashValues[85] = 32769L;
        AppTHQMXTV.hashValues[86] = 0L;
        AppTHQMXTV.hashValues[87] = 0L;
        AppTHQMXTV.hashValues[88] = 12L;
        AppTHQMXTV.hashValues[89] = 70368807092320L;
        AppTHQMXTV.hashValues[90] = 0L;
        AppTHQMXTV.hashValues[91] = 0L;
        AppTHQMXTV.hashValues[92] = 12L;
        AppTHQMXTV.hashValues[93] = 12L;
        AppTHQMXTV.hashValues[94] = 64L;
        AppTHQMXTV.hashValues[95] = 64L;
        AppTHQMXTV.hashValues[96] = 64L;
        AppTHQMXTV.hashValues[97] = 64L;
        // The masks are filled before action 1 runs, since any state entered from that action
        // reads its mask from hashValues.
        runAction(1, false);
    }

    private static final void applyStateFlags() {
        // Each set bit of the state's mask names an item that is added when
        // its condition holds.
        int i = 0;
        // Bit i of the 64-bit mask stands for item i, so at most 64 items per state; the loop
        // stops as soon as no higher bit remains.
        for (long bits = AppTHQMXTV.hashValues[AppTHQMXTV.bankIndex]; bits != 0; i++, bits >>= 1) {
            // bits % 2 tests the lowest bit; bits >>= 1 is a signed shift, so a mask with the top
            // bit set keeps that bit and the loop does not end on its own.
            if (bits % 2L != 0L &&
                    checkCondition(getItemWidth(i) & 0xFF))
                addPending(i);
        }
        int v = AppTHQMXTV.lapTimes[AppTHQMXTV.bankIndex];

        // Clamps the state's saved position so it stays below pendingCount; for example with 3
        // pending items a saved position of 5 becomes 2. A value of 0 or less is left as is.
        if (v > 0 && v > AppTHQMXTV.pendingCount - 1)
            AppTHQMXTV.lapTimes[AppTHQMXTV.bankIndex] = AppTHQMXTV.pendingCount - 1;

        // Setting -128 first forces refreshSprite to rebuild even when the prompt code has not
        // changed.
        AppTHQMXTV.lastScreenCode = -128;
        refreshSprite();
    }

    public static final void addPending(int i) {
        int v = getMapCell(1, i, 0);

        // Layer-1 cell 0 gives the item's kind; kind 2 items are appended to the animIndices list,
        // any other kind takes the single keyBuffer slot at that index, replacing what was there.
        if (v == 2) {
            // pendingCount has no bound check here; the list holds at most animIndices.length
            // items.
            AppTHQMXTV.animIndices[AppTHQMXTV.pendingCount++] = i;
        } else AppTHQMXTV.keyBuffer[v] = i;
    }

    /**
     * Undoes addPending: a kind-2 item is removed from animIndices, any other item clears its
     * kind's slot back to -128.
     */
    public static final void removePending(int item) {
        // -128 marks an empty slot, so removing it does nothing.
        if (item == -128) return;

        int v = getMapCell(1, item, 0);

        if (v == 2) {
            for (int i = 0; i < AppTHQMXTV.pendingCount; i++) {
                if (AppTHQMXTV.animIndices[i] == item) {
                    // Shifts the whole tail of the array left by one, not just the live entries,
                    // so the entry order is kept; the last array slot keeps its old value.
                    System.arraycopy(AppTHQMXTV.animIndices, i + 1, AppTHQMXTV.animIndices, i, AppTHQMXTV.animIndices.length - (i + 1));
                    AppTHQMXTV.pendingCount--;
                    return;
                }
            }
        } else AppTHQMXTV.keyBuffer[v] = -128;
    }

    /**
     * Reports whether the pending set would change if applyStateFlags were rerun for the current
     * state, so refreshState can skip a rebuild when nothing differs.
     */
    private static final boolean hasPending() {
        int i = 0;
        // Same bit walk as applyStateFlags: bit i of the state's mask stands for item i, and the
        // loop ends once no higher bit is set.
        for (long bits = AppTHQMXTV.hashValues[AppTHQMXTV.bankIndex]; bits != 0; i++, bits >>= 1) {
            if (bits % 2L != 0L) {
                // An item whose condition now holds counts as a change unless isPending already
                // reports it; an item whose condition fails counts as a change if isPending
                // reports it.
                if (checkCondition(getItemWidth(i) & 0xFF)) {
                    if (!isPending(i)) return true;
                    continue;
                }

                if (isPending(i)) return true;
            }
        }
        return false;
    }

    private static final boolean isPending(int i) {
        int v = getMapCell(1, i, 0);

        if (v == 2) {
            boolean match = false;

            for (int j = 0; j < AppTHQMXTV.pendingCount; j++) {
                if (AppTHQMXTV.animIndices[j] == i) {
                    match = true;
                    break;
                }
            }
            // This returns true when the item is absent from animIndices, the opposite of the slot
            // test below, so hasPending treats kind-2 items with inverted membership.
            return !match;
        }
        // For any other kind the item is pending exactly when it occupies its kind's slot in
        // keyBuffer.
        return (AppTHQMXTV.keyBuffer[v] == i);
    }

    public static final void clearPending() {
        AppTHQMXTV.pendingCount = 0;

        for (int i = 0; i < AppTHQMXTV.keyBuffer.length; i++)
            AppTHQMXTV.keyBuffer[i] = -128;
    }
}
