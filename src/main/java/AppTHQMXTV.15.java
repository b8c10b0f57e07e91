import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static AppTHQMXTV instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int eventCount;
    public static int frameCounter2;
    private static boolean[] groupDirty = new boolean[3];
    public static final String[] strings = new String[219];
    private static String checkResult;
    public static int[] counters;
    public static final byte[] packedData;
    public static int frameCount;
    public static int keyCode;
    public static int menuIndex;
    public static int scrollOffset;
    public static int timer;
    public static int cursorIndex;
    public static int itemCount;
    private static long[] timestamps;
    public static int fontHeight;
    public static boolean paused;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    public static int contentHeight;
    public static long startTime;
    public static long endTime;
    public static int trackIndex;
    public static int[] trackPositions;
    public static int[] angles;
    public static int[] bestTimes;
    public static byte majorVersion;
    public static byte ammo;
    public static boolean soundEnabled;
    public static StringBuffer textBuffer;
    public static byte gameMode;
    public static byte phaseIndex;
    public static byte selectedBike;
    public static byte selectedRider;
    public static byte difficulty2;
    public static byte bitLow;
    public static int pageOffset;
    public static int cameraX;
    public static int cameraY;
    public static boolean raceFinished;
    public static boolean raceStarted;
    public static boolean countdownActive;
    public static int carHalfWidth;
    public static int clipOffset;
    public static int divisor;
    public static int playerX;
    public static boolean invertX;
    public static int playerY;
    public static boolean crashed;
    public static boolean boosting;
    public static int lapCount;
    public static int lapTime;
    public static int bestLapTime;
    public static byte[] trackUnlocks;
    public static byte[] colorTableB;
    public static byte[] bikeUnlocks;
    public static byte codeB;
    public static byte codeC;
    public static byte codeD;
    public static byte codeE;
    public static boolean hasHint;
    public static boolean hasSkip;
    public static boolean hasUndo;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemCount;
    public static int hudLeft;
    public static boolean redrawCarB;
    public static boolean redrawLap;
    public static int trackLength;
    public static int segmentIndex;
    public static int segmentOffset;
    public static int segmentCount;
    public static int roadWidth;
    public static int roadOffset;
    public static int horizonY;
    public static int skyHeight;
    public static int groundHeight;
    public static int groundScroll;
    public static int skyScroll;
    public static boolean needsRepaint;
    public static int gridX;
    public static int gridY;
    public static String blankLabel;
    public static String linkUrl;
    public static boolean hasUndo2;
    public static boolean linkShown;
    public static int lastIndex;
    public static int gcPending;
    public static int theme;
    public static int roadColor;
    public static int bannerColor;
    public static int skyColorTop;
    public static int skyColorBottom;
    public static int bannerOffset;
    public static int shiftB;
    public static boolean busy;
    public static boolean liveUrlShown;
    public static boolean demoMode;

    /**
     * The outer bar is drawn in three steps and the inner bar in two, one pixel further in and two
     * narrower. Lap and second-car markers go on top of both.
     */
    public static final void drawStatusBar() {
        beginSection(11823529587376140L);
        Graphics graphics;
        drawSlantedBar(graphics = AppTHQMXTV.graphics, 0, 2, screenWidth, screenHeight - 4, 8289900, 3);
        drawSlantedBar(graphics, 1, 2, screenWidth - 2, screenHeight - 4, 3487021, 2);
        if (redrawLap) {
            drawColumnMarker(graphics, 5, 16763472);
        }
        if (redrawCarB) {
            drawColumnMarker(graphics, 0, 11144192);
        }
        endSection();
    }

    /**
     * Each pass moves the rectangle one pixel right and one up, takes 2 from its width and adds 2
     * to its height, so count passes stack into a stepped, bevelled outline.
     */
    public static final void drawSlantedBar(Graphics graphics, int x, int y, int left, int right, int color, int count) {
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            fillRect(graphics, x, y, left, right);
            x++;
            y--;
            left -= 2;
            right += 2;
        }
    }

    public static final void drawColumnMarker(Graphics graphics, int slot, int color) {
        // Slots whose angle lies beyond pageOffset pages of 8192 units are pulled back by
        // clipOffset, so the marker wraps onto the visible span instead of running off the bar.
        int value = angles[slot] > pageOffset << 13 ? angles[slot] - clipOffset : angles[slot];
        int copy1 = value;
        int copy2 = value;
        int shifted;
        int column;
        // The angle is scaled by 16, its top bits kept and moved into 16.16 fixed point, divided
        // by divisor and returned to an integer column. Columns at or past hudLeft are shifted
        // left by carHalfWidth.
        if ((column = ((shifted = value << 4) >> 12 << 16) / divisor >> 16) >= hudLeft) {
            column -= carHalfWidth;
        }

        // The marker is 12 pixels wide, so the column is clamped to screenWidth - 13 to keep it
        // fully on screen. Slot 5 is also forced to that right edge whenever invertX is set.
        int x = column <= screenWidth - 12 - 1 && (slot != 5 || !invertX) ? column : screenWidth - 12 - 1;
        graphics.setColor(3487021);
        fillRect(graphics, x, 0, 12, 12);
        graphics.setColor(color);
        fillRect(graphics, x + 1, 1, 10, 10);
    }

    public static final void drawTransition() {
        resetPanelA();
        // The panel is rebuilt on a phase change or when needsRepaint is set. The flag is cleared
        // before drawing, so a request made while drawing is kept for the next frame.
        if (isPhaseReady() || needsRepaint) {
            Graphics graphics = AppTHQMXTV.graphics;
            needsRepaint = false;
            beginSection(1666470379548L);
            selectColor(3487021);
            graphics.setColor(5855564);
            drawHLine(graphics, 0, 0, screenWidth);
            endSection();
            resetPanelB();
            beginSection(1666470379548L);
            graphics.setColor(0);
            fillRect(graphics, 332, 1, screenWidth - 332, screenHeight);

            // Each row ends one pixel further left than the one above it, which cuts a diagonal
            // edge left of column 332.
            for (int i = 1; i < screenHeight; i++) {
                drawVLine(graphics, 332 - i, i, screenHeight);
            }

            beginSection(93451418845511686L);
            clearToWhite();
            endSection();
            endSection();
        }
    }

    /**
     * Black crosses are filled first, then the corner notches are cut, then the outline lines and
     * inner fill are drawn over them. Changing this order lets the black show through the corners.
     */
    public static final void drawDialogFrame(String text) {
        beginSection(1126372375789746L);
        Graphics graphics;
        (graphics = AppTHQMXTV.graphics).setColor(0);
        fillRect(graphics, 0, 19, screenWidth, screenHeight - 40 + 1);
        fillRect(graphics, 19, 0, screenWidth - 40 + 2, screenHeight);

        int i;
        for (i = 0; i < 20; i++) {
            drawVLine(graphics, 324 + i, screenHeight - 20 - 1, screenHeight + 1 - i);
            drawVLine(graphics, 324 + i, i - 2, 20);
        }

        for (i = 0; i < 20; i++) {
            drawVLine(graphics, i, 20 - i - 3, 19);
            drawVLine(graphics, i, screenHeight - 20, screenHeight - 20 + i + 2);
        }

        graphics.setColor(9605778);
        drawHLine(graphics, 19, screenHeight - 10, 324);
        drawHLine(graphics, 20, 9, 323);
        drawVLine(graphics, 9, 19, screenHeight - 20);
        drawVLine(graphics, screenWidth - 10, 19, screenHeight - 20);
        drawLine(graphics, 19, screenHeight - 10, 9, screenHeight - 20);
        drawLine(graphics, 9, 19, 19, 9);
        drawLine(graphics, screenWidth - 10, 19, screenWidth - 20, 9);
        drawLine(graphics, screenWidth - 10, screenHeight - 20, screenWidth - 20, screenHeight - 10);
        graphics.setColor(5789784);

        // Each loop pass narrows both side columns by one pixel top and bottom, which bevels the
        // inner panel's left and right edges.
        for (i = 0; i < 10; i++) {
            drawVLine(graphics, 20 - i - 1, 10 + i, screenHeight - 10 - 1 - i);
            drawVLine(graphics, screenWidth - 20 + i, 10 + i, screenHeight - 10 - 1 - i);
        }

        fillRect(graphics, 20, 10, screenWidth - 40, screenHeight - 20);
        beginSection(6755957806727306L);
        drawTextBox(AppTHQMXTV.graphics, 0, 0, screenWidth, screenHeight, text, 1, 2, 3);
        endSection();
        endSection();
    }

    public static final void resetBackground() {
        fillBackground(3342336, true);
    }

    /**
     * A color of -1 means do nothing, and no section is opened for it. A full fill tiles frame 13
     * in rows 48 pixels high, with one extra row so a partial last row is covered.
     */
    public static final void fillBackground(int color, boolean full) {
        if (color == -1) {
            return;
        }
        beginSection(startTime);
        if (full) {
            Graphics graphics = AppTHQMXTV.graphics;
            int rows = contentHeight / 48 + 1;

            for (int row = 0; row < rows; row++) {
                drawFrame(graphics, 13, row * 48, 0);
            }
        } else {
            selectColor(color);
        }
        endSection();
    }

    public static final void clearBackground2() {
        drawInfoPanel(3342336, true);
    }

    /**
     * The label strings go through mapVersionString before drawing, so a few keys can be swapped
     * for other strings depending on getMusicCount.
     */
    public static final void drawInfoPanel(int color, boolean full) {
        beginSection(startTime);
        fillBackground(color, full);
        beginSection(endTime);
        String first = getFirstLabel();
        String second = getSecondLabel();

        String firstText = mapVersionString(first);
        String secondText = mapVersionString(second);
        drawLabel(1, firstText, 6);
        drawLabel(1, secondText, 10);
        endSection();
        endSection();
    }

    public static final void drawMessage(String text) {
        Graphics graphics = AppTHQMXTV.graphics;

        if (text != null) {
            beginSection(3378412706594844L);
            drawLabel(1, text, 3);
            endSection();
        }

        drawProgressBox(graphics, 2, counters[1], counters[0]);
    }

    public static final void drawProgressBox(Graphics graphics, int margin, int value, int max) {
        beginSection(14637536323829782L);
        selectColor(0);
        graphics.setColor(12124161);
        graphics.drawRect(margin, margin, screenWidth - (margin << 1) - 1, screenHeight - (margin << 1) - 1);
        int filled;
        int total;
        // A zero max gives an empty bar over a total of 1, which keeps the division below away
        // from zero.
        if (max == 0) {
            filled = 0;
            total = 1;
        } else {
            // The bar advances at double rate for the first half of max and at single rate after
            // it, against a total of 1.5 * max. For max = 100: value 50 gives 100 of 150, and
            // value 100 gives 150 of 150, a full bar.
            if (value <= max >> 1) {
                filled = value << 1;
            } else {
                filled = (max >> 1) + value;
            }
            total = max * 3 >> 1;
        }

        // The bar always shows at least a sixteenth of the screen width, and minOf caps the fill
        // at total so a value above max cannot overflow the frame.
        int barEnd = (margin << 1) + (screenWidth >> 4) + (screenWidth - (margin << 1) - (screenWidth >> 4)) * minOf(filled, total) / total;
        graphics.setColor(12124161);
        fillRect(graphics, margin << 1, margin << 1, barEnd - (margin << 2), screenHeight - (margin << 2));
        endSection();
    }

    public static final void drawSelectionItem(String text) {
        int selection = getSelectionLevel();
        // The list is redrawn only on a phase change or when the selection moves. gridY records
        // the last drawn selection for the next comparison.
        if (isPhaseReady() || gridY != selection) {
            resetLayout();
            drawHighScoreScreen();
            boolean flag = false;
            // Mode 1 takes the first flag from isEnabled and the other modes from isSoundOn. Mode
            // 3 then clears it and uses hasFlagA as the second flag.
            boolean flagA = gameMode == 1 ? isEnabled(selection) : isSoundOn(selection);

            if (gameMode == 3) {
                flagA = false;
                flag = hasFlagA(selection);
            }

            drawDialog(formatLevelLabel(1 + selection), text, true, flagA, flag);
            if (gameMode == 3) {
                drawTopSlots();
            } else {
                drawLevelList();
            }
            gridY = selection;
        }
    }

    public static final void showTitledPanel(String title, String body) {
        // gridX caches the last typed value, so the dialog is rebuilt only when that value or the
        // phase changes. The menu list is drawn on every call.
        if (isPhaseReady() || gridX != getTypedValue()) {
            gridX = getTypedValue();
            resetLayout();
            drawHighScoreScreen();
            drawDialog(title, body, false, false, false);
        }

        drawMenuList();
    }

    public static final void resetLayout() {
        drawBackground(true);
        clearBackground2();
    }

    public static final void showMessagePanel(String title, String body, boolean flagA, boolean flagB) {
        if (isPhaseReady()) {
            resetLayout();
            drawHighScoreScreen();
            drawDialog(title, body, false, flagA, flagB);
        }
    }

    public static final void showFinalMessage(String title, String body) {
        if (isPhaseReady()) {
            resetLayout();
            drawHighScoreScreen();
            drawDialog(title, body, false, false, false);
            drawGridList();
        }
    }

    public static final void showPromptMessage(String title, String body, boolean flag) {
        if (isPhaseReady()) {
            resetLayout();
            drawHighScoreScreen();
            drawDialog(title, body, false, false, false);
            drawSoundList(flag);
        }
    }

    public static final void showOptionMessage(String title, String body, boolean flagA, boolean flagB) {
        if (isPhaseReady()) {
            resetLayout();
            drawHighScoreScreen();
            drawDialog(title, body, false, flagA, flagB);
            drawTopSlots();
        }
    }

    public static final void showTwoLineMessage(String first, String second, String third) {
        if (isPhaseReady()) {
            resetLayout();
            drawHighScoreScreen();
            drawDialog(first, second, false, false, false);
            drawDialogFrame(third);
        }
    }

    public static final void refreshIfVisible(boolean flag) {
        if (isPhaseReady()) {
            drawBackground(flag);
        }
    }

    public static final void showMessageAndRefresh(String text, boolean flag) {
        if (isPhaseReady()) {
            drawBackground(flag);
        }
        drawMessage(text);
    }

    public static final void refreshOnDirty() {
        if (isActive()) {
            drawBackground(true);
        }
        resetBackground();
    }

    public static final void drawMainMenu() {
        drawScene();
        drawChangeIndicators();
        if (gameMode == 0 || gameMode == 1) {
            drawStatusBar();
        }
        drawTransition();
    }

    public static final void drawStartScreen() {
        drawScene();
        drawChangeIndicators();
        resetPanelA();
        resetPanelB();
        drawInfoPanel(3487021, false);
    }

    public boolean hasMenu;

    public static final void loadGameLink() {
        String appProperty;
        // The link is turned on only when GameLinkEnabled is exactly "TRUE". The URL and name are
        // read under keys that end in the locale code. A missing name leaves blankLabel as it was,
        // while a missing URL sets linkUrl to null.
        if ((appProperty = ((MIDlet)instance).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            hasUndo2 = true;
            String locale = getLocaleCode();
            linkUrl = ((MIDlet)instance).getAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName;
            if ((linkName = ((MIDlet)instance).getAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString())) != null) {
                blankLabel = decodeUnicodeEscapes(linkName);
            }
        } else {
            hasUndo2 = false;
        }
    }

    public static final int defaultIndex() {
        return 0;
    }

    public static String buildLinkText() {
        StringBuffer buffer = new StringBuffer();
        if (linkShown) {
            buffer.append(getString(212));
        } else {
            buffer.append(getString(211));
        }
        replaceArgument(buffer, 0, linkUrl);
        return buffer.toString();
    }

    public final void handleAction(int action) {
        switch (action) {
            case 1: saveState("mxtvgd"); break;
            case 2: loadState("mxtvgd"); break;
            case 4: startNewRace(); break;
            case 8: resetState(); saveState("mxtvgd"); break;
            case 16: loadLocale(timer); break;
            case 0x1000000:
                break;
            case 0x2000000:
                break;
            default: break;
        }
    }

    /**
     * Clears the masked bits of lastIndex and counts one more consumed flag in counters[1]. It
     * returns false, and changes nothing, when none of the bits is set.
     */
    public static boolean consumeKeyFlag(int mask) {
        boolean consumed;
        if ((consumed = (lastIndex & mask) != 0)) {
            lastIndex &= ~mask;
            counters[1]++;
        }
        return consumed;
    }
    public static final void resetCounters() {
        clearSlot(0);
        counters[1] = 0;
    }

    public static final int getLargeUnit() {
        return 1048576 << readValueA(gameMode, phaseIndex);
    }


    public static final int getSmallUnit() {
        return 8 << bannerOffset;
    }

    public static final int getTileSize() {
        if (difficulty2 == 0) {
            return 256 << shiftB;
        }
        return 8192 << shiftB;
    }

    /**
     * This toggles the state. While busy, a call clears busy and the counters. Otherwise it stores
     * pending, and if the state flag tests true it sets busy, runs the garbage collector, waits
     * 100 ms and queues action 65. Any exception from the sleep is ignored.
     */
    public static final void setBusyState(int state, int pending) {
        if (busy) {
            busy = false;
            resetCounters();
        } else {
            gcPending = pending;

            if (testFlag(state)) {
                busy = true;
                gcPending = 0;
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (Throwable t) {}
                setPendingAction(65);
            }
        }
    }

    /**
     * In mode 0, phaseIndex is packed as codeC * 4 + codeE. For example, codeC = 2 and codeE = 1
     * give 9, which is theme 2. The two lowest bits of colorTableB[0] set bannerOffset, and the
     * remaining bits set shiftB. Mode 2 picks the theme as phaseIndex / 2, mode 3 always uses
     * theme 0, and the other modes use phaseIndex / 4.
     */
    public static final void loadStageConfig() {
        int index;
        if (gameMode == 0) {
            phaseIndex = (byte)((codeC << 2) + codeE);
            codeB = codeC;
            codeD = codeE;
            bannerOffset = colorTableB[0] & 3;
            shiftB = colorTableB[0] >> 2;
            index = phaseIndex >> 2;
        } else {
            index = gameMode == 3 ? 0 : (gameMode == 2 ? (int)(byte)(phaseIndex >> 1) : (int)(byte)(phaseIndex >> 2));
        }

        theme = index;
        skyColorTop = ThemeData.skyTopColors[theme];
        skyColorBottom = ThemeData.skyBottomColors[theme];
        // The banner uses the sky-top color rather than a color of its own.
        bannerColor = ThemeData.skyTopColors[theme];
        roadColor = ThemeData.roadColors[theme];
    }
    public static String getTitleLabel() {
        return getString(202);
    }
    /**
     * The sections are separated by "|". Version 0 adds strings 181 and 182 and version 1 adds
     * only 182. Ammo works the same way with 183 and 184. Other values add nothing.
     */
    public static String buildStatusText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(8));
        textBuffer.append("|");

        if (majorVersion == 0) {
            textBuffer.append("|");
            textBuffer.append(getString(181));
            textBuffer.append("|");
            textBuffer.append(getString(182));
        } else if (majorVersion == 1) {
            textBuffer.append("|");
            textBuffer.append(getString(182));
        }

        if (ammo == 0) {
            textBuffer.append("|");
            textBuffer.append(getString(183));
            textBuffer.append("|");
            textBuffer.append(getString(184));
        } else if (ammo == 1) {
            textBuffer.append("|");
            textBuffer.append(getString(184));
        }

        return textBuffer.toString();
    }
    public static String buildLevelText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(10));
        // The level shown comes from readValueB at phaseIndex - 1. When phaseIndex is 0, this
        // passes -1.
        replaceArgument(textBuffer, 0, String.valueOf(readValueB(phaseIndex - 1)));
        return textBuffer.toString();
    }
    public static String getHeaderLabel() {
        return getString(9);
    }
    public static String getModeLabel() {
        return difficulty2 == 1 ? (bitLow == 0 ? getString(12) : getString(13)) : getString(14);
    }
    public static String getStateLabel() {
        return gameMode == 3 ? getString(56 + phaseIndex) : getString(194 + gameMode);
    }
    public static String getFooterLabel() {
        return getString(192);
    }
    public static String buildSettingsText() {
        textBuffer.setLength(0);
        int index = isMinimal() ? 46 : 47;
        textBuffer.append(getString(index));
        if (hasUndo) {
            textBuffer.append("||");
            textBuffer.append(getString(42));
        }
        if (hasHint) {
            textBuffer.append("||");
            textBuffer.append(getString(43));
        }
        if (hasSkip) {
            textBuffer.append("||");
            textBuffer.append(getString(44));
        }
        // Message 45 is added only once. soundEnabled is set as a side effect here, so later calls
        // leave the message out.
        if (majorVersion == 2 && ammo == 2 && !soundEnabled) {
            textBuffer.append("||");
            textBuffer.append(getString(45));
            soundEnabled = true;
        }
        return textBuffer.toString();
    }
    public static String getLabelA() {
        return getString(203);
    }
    public static String getVibrateLabel() {
        return getString(204);
    }
    /**
     * This writes into the shared textBuffer, so its result has to be used before another builder
     * runs.
     */
    public static final String formatLevelLabel(int i) {
        textBuffer.setLength(0);
        textBuffer.append(getString(33));
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(i));
        return textBuffer.toString();
    }

    public static final String mapVersionString(String key) {
        if (getMusicCount() == 85) {
            if (key.equals(getString(141))) {
                return getString(218);
            } else {
                return key;
            }
        } else {
            return key;
        }
    }

    public static final void drawResultScreen(boolean flag) {
        if (isPhaseReady()) {
            selectColor(8912896);
            beginSection(4503616828211288L);
            drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1);
            endSection();
            int lineH = getColumnIndex(0);
            // The first line starts two line-heights above the middle of the screen, plus 5
            // pixels. Each later line moves down by the spacing set below.
            int y = (screenHeight >> 1) - (lineH << 1) + 5;

            drawText(0, getString(0), screenWidth >> 1, y, 3);
            y += lineH << 1;
            drawText(1, getString(flag ? 213 : 214), screenWidth >> 1, y, 3);

            if (flag) {
                y += lineH << 1;
                drawText(1, getString(216), screenWidth >> 1, y, 3);
            } else {
                y += lineH;
                // The clip region opened by setRegion is closed by the endSection call after the
                // text box. The two have to stay paired.
                setRegion(2, y, screenWidth - 4, screenHeight - y - lineH);
                drawTextBox(graphics, 0, 0, screenWidth, screenHeight, getString(217), 2, 2, 3);
                endSection();
            }

            drawInfoPanel(8912896, false);
        }
    }

    public static final void loadDemoFlag() {
        String appProperty;
        // Demo mode is on only when Demo-Mode trims to exactly "TRUE". A missing property turns it
        // off.
        demoMode = (appProperty = ((MIDlet)instance).getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
    }

    public final String getLiveUrlText() {
        String appProperty;
        // When VF-Live-URL is missing, "N/A" is put into the message in place of a URL.
        if ((appProperty = ((MIDlet)this).getAppProperty("VF-Live-URL")) == null) {
            appProperty = "N/A";
        }

        StringBuffer buffer = new StringBuffer();
        if (liveUrlShown) {
            buffer.append(getString(212));
        } else {
            buffer.append(getString(211));
        }
        replaceArgument(buffer, 0, appProperty);
        return buffer.toString();
    }

    public static final String mapLabelKey(String key) {
        // This substitution happens only when getMusicCount returns 31. Any other key, or any
        // other count, returns the key as it is.
        if (getMusicCount() == 31) {
            if (key.equals(getString(162))) {
                return getString(1);
            }

            if (key.equals(getString(167))) {
                return getString(2);
            }
        }

        return key;
    }
}
