import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQMXTV extends MIDlet implements Runnable {
    public static int baseSpeed = 80;
    public static Scene currentScene;
    public static Display display;
    public static AppTHQMXTV instance;
    public static int gameState;
    public static int subState;
    public static int stateTimer;
    private static int[] groupLevel = {0, 3, 0};
    private static int[] groupCurrentSound = {-1, -1, -1};
    public static final String[] strings = new String[219];
    public static final int[] chunkOffsets = new int[219];
    public static final byte[] ioBuffer;
    public static int keyState;
    public static int lastKey;
    public static int repeatKey;
    public static int repeatTimer;
    private static byte[] dataBuffer;
    public static int frameCounter2;
    public static int[][] fontTable;
    public static int[] itemCounts;
    private static String currentLocale;
    public static String availableLocales;
    private static final Codec[] screens;
    private static short[] lineWidths;
    private static char alignMode;
    private static int maxLineWidth;
    public static int[] palette;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static Thread[] threads;
    public static int threadCount;
    private static long[] timestamps;
    public static int[] stateStack;
    public static final Clock renderer;
    public static int bankIndex;
    public static int[] bankOffsets;
    public static int bankCount;
    public static int timeLimit;
    public static int timer;
    public static boolean isPaused;
    public static Codec activeScreen;
    public static boolean exitSaved;
    public static boolean secondFrameDone;
    public static boolean loaded;
    public static long endTime;
    public static long startTime;
    public static int[] soundQueue;
    public static int[] musicList;
    public static boolean[] keysDown;
    public static boolean[] keysHeld;
    public static boolean quitRequested;
    public static byte ammo;
    public static byte colorMode;
    public static byte bitLow;
    public static String inputText;
    public static byte difficulty;
    public static boolean soundEnabled;
    public static short[] tileData;
    public static int[] codeHistory;
    public static byte[] saveData;
    public static int cursor;

    public static final int getGameAction(int keyCode) {
        if (keyCode == 0) {
            return 8;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        if (keyCode == 55) {
            return 9;
        }
        if (keyCode == 57) {
            return 10;
        }
        if (keyCode == 49) {
            return 11;
        }
        if (keyCode == 51) {
            return 12;
        }
        if (keyCode == -5) {
            return 8;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 6;
        }
        if (keyCode == -3) {
            return 2;
        }
        if (keyCode == -4) {
            return 5;
        }
        return 0;
    }

    // '*' starts a code, digits are packed as nibbles, '#' submits it
    private static final void handleKey2(int keyCode) {
        if (keyCode == 42) {
            numberBuffer = 0;
            return;
        }
        if (keyCode == 35) {
            handleKey(numberBuffer);
            if (numberBuffer == 1927 && getLocaleCode() != null) {
                buildCheckResult();
            }
            if (numberBuffer == 872) {
                // Typing 1927 only starts this when a locale is selected; the 872 check below has
                // no such precondition.
                buildCharset();
            }
            // -1 is all ones, so further digits shift into it and the code cannot match again
            // until '*' resets it to 0.
            numberBuffer = -1;
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            // Each digit takes one hex nibble, so "*1234#" yields 0x1234. A value like 1927 is
            // reached by typing its hex digits, 0x787 = "787".
            numberBuffer <<= 4;
            numberBuffer |= keyCode - 48;
        }
    }

    public static final void loadState(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                resetSettings(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                resetSettings(name);
                return;
            }
            // The record must fit in ioBuffer. Any failure, including a missing store, falls back
            // to default settings.
            store.getRecord(1, ioBuffer, 0);
            readSettings(name, ioBuffer, 0);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            resetSettings(name);
            return;
        }
    }

    public static final void saveState(String name) {
        try {
            int unused = 0;
            int len = writeSettings(name, ioBuffer, 0);
            RecordStore store;
            // The settings always live in record 1. The first save adds it, and later saves
            // overwrite it in place.
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(ioBuffer, 0, len);
            } else {
                store.setRecord(1, ioBuffer, 0, len);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final int writeShort(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) (value >> 8 & 0xff);
        return pos;
    }

    public static final int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        int second = value >> 8;
        buf[pos++] = (byte) (second & 0xff);
        int third = second >> 8;
        buf[pos++] = (byte) (third & 0xff);
        buf[pos++] = (byte) (third >> 8 & 0xff);
        return pos;
    }

    public static final short readShort2(byte[] buf, int pos) {
        // This reads big-endian, while writeShort and writeInt write little-endian. The two are
        // not inverses.
        return (short) (buf[pos] << 8 | buf[pos + 1] & 0xff);
    }

    public static final int getMapCell(int layer, int row, int col) {
        // Each layer is a row-major grid whose row length is itemCounts[layer].
        return fontTable[layer][itemCounts[layer] * row + col];
    }

    public static final int getLayerHeight(int layer) {
        return fontTable[layer].length / itemCounts[layer];
    }

    // 20.12 fixed-point arithmetic
    public static final int fixedMultiply(int x, int y) {
        // The long intermediate avoids overflow. For example 0x2000 (2.0) times 0x1800 (1.5) gives
        // 0x3000 (3.0).
        return (int) ((long) x * y >> 12);
    }

    public static final int fixedDivide(int x, int y) {
        return (int) (((long) x << 12) / y);
    }

    public static final int fixedDivideSimple(int x, int y) {
        int copy = x;
        // This skips the long widening, so x above about 2^19 overflows before the divide.
        return (x << 12) / y;
    }

    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public static final Image loadImageBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int w, int h) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, w, h);
    }

    public static final void drawImageFrame(Graphics graphics, int x, int y, int frameW, int frameH, Image image,
            int frame, int flags) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int height = image.getHeight();
        // frameW must be no wider than the image, or cols is 0 and the modulo throws.
        int cols = width / frameW;
        int srcX = frame % cols * frameW;
        int srcY = frame / cols * frameH;
        int startX = maxOf(x, clipX);
        int startY = maxOf(y, clipY);
        // The clip is narrowed to the frame cell so only one frame of the sheet shows. It is
        // restored at the end, so callers keep their own clip.
        setClip(graphics, startX, startY, minOf(x + frameW, clipX + clipWidth) - startX,
                minOf(y + frameH, clipY + clipHeight) - startY);
        int rotated = 0;
        // A 90 or 270 degree turn swaps the roles of width and height. The source rectangle is
        // remapped into rotated image space, and rotated is set so the flip offsets below use the
        // swapped axes.
        switch (flags & 3) {
            case 1:
                {
                    int tmp = srcY;
                    srcY = width - srcX - frameW;
                    srcX = tmp;
                    rotated = 1;
                    break;
                }
            case 2:
                srcX = width - srcX - frameW;
                srcY = height - srcY - frameH;
                break;
            case 3:
                {
                    int tmp = height - srcY - frameH;
                    srcY = srcX;
                    srcX = tmp;
                    rotated = 1;
                    break;
                }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (flags & 0xc) {
            case 4:
                // Flipping mirrors the whole sheet, so the frame's offset is measured from the
                // opposite edge. The formula switches between width and height depending on
                // whether the sheet was rotated.
                drawX = x - (rotated != 0 ? height - (srcX + frameH) : width - (srcX + frameW));
                drawY = y - srcY;
                break;
            case 8:
                drawX = x - srcX;
                drawY = y - (rotated != 0 ? width - (srcY + frameW) : height - (srcY + frameH));
                break;
            case 12:
                drawX = x - (rotated != 0 ? height - (srcX + frameH) : width - (srcX + frameW));
                drawY = y - (rotated != 0 ? width - (srcY + frameW) : height - (srcY + frameH));
                break;
            default:
                drawX = x - srcX;
                drawY = y - srcY;
                break;
        }
        int angle;
        // The low two bits become 0, 90, 180 or 270 degrees, and the flip bits 4 and 8 move up to
        // 0x2000 and 0x4000. Zero means no transform, so the plain drawImage path is enough.
        if ((angle = (flags & 3) * 90 | (flags & 0xc) << 11) == 0) {
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            drawImageDirect(graphics, image, drawX, drawY, 20, angle);
        }
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    private static int numberBuffer;

    public static int colCount;
    public static int localeCount;

    public static void gameLoop() {
        while (!isFinished(0)) {
            long start = Clock.now();
            bumpTickAndRefresh();
            long end;
            int elapsedTime = (int) ((end = Clock.now()) - start);
            currentScene.refresh();
            // The loop aims at one tick every baseSpeed ms (80 by default). It always sleeps at
            // least 10 ms, even when a tick overran.
            int sleepTime = maxOf(10, baseSpeed - elapsedTime);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {}
        }
    }

    public static void paintFrame(Graphics graphics, int width, int height) {
        // The simulation only advances while not active. Painting below still runs every call, so
        // a paused game keeps redrawing.
        if (!isActive()) {
            renderer.tick();
            if (timer >= timeLimit) {
                triggerEvent(63);
            }
            int word;
            // The low byte of the bank's first map word is applied every frame. The top byte is
            // applied only once after loading, and exitSaved guards that.
            applyFlags((word = getMapCell(0, bankIndex, 0)) & 0xff);
            if (loaded) {
                if (!exitSaved) {
                    exitSaved = true;
                    applyFlags(word >>> 24);
                }
                if (!secondFrameDone) {
                    secondFrameDone = true;
                    int soundValue;
                    // 255 in this byte means the bank has no sound to start.
                    if ((soundValue = getMapCell(0, bankIndex, 1) >> 8 & 0xff) != 255) {
                        playSound(soundValue);
                    }
                }
            }
            if (activeScreen != null) {
                activeScreen.update();
                refreshSprite();
            }
            clearTransient();
        }
        setClip(graphics, 0, 0, width, height);
        paintScreen(graphics);
        releaseImages();
    }

    public static String getLocaleCode() {
        return currentLocale;
    }

    public static int getLocaleIndex() {
        return colCount;
    }

    public static int getLocaleCount() {
        return localeCount;
    }

    public static void loadLocale(int index) {
        try {
            int wasUnset = currentLocale == null ? 1 : 0;
            setLocale(index);
            saveState("mxtvla");
            // The chunk index is rebuilt only when switching from an existing locale. On first
            // selection currentLocale was null, so no locale file is read here.
            if (wasUnset == 0) {
                DataInputStream stream;
                (stream = new DataInputStream(((Object) instance).getClass()
                        .getResourceAsStream(new StringBuffer().append('/').append(getLocaleCode()).toString())))
                        .readUnsignedByte();
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int count = stream.readUnsignedShort();
                // Offsets count bytes from the file start: three single bytes plus the 2-byte
                // count make 5. Each entry then adds a 2-byte id and a 2-byte length before its
                // payload.
                int offset = 5;
                // index the start of every string chunk in the locale file
                for (int n = 0; n < count; n++) {
                    int id = stream.readUnsignedShort();
                    offset += 2;
                    // The stored offset points at the chunk's length field, just after its id. Ids
                    // must be below 219.
                    chunkOffsets[id] = offset;
                    int len = stream.readUnsignedShort();
                    stream.skipBytes(len);
                    offset += 2 + len;
                }
                stream.close();
                // Cached strings belong to the previous language, so they are dropped and reloaded
                // from the new chunk offsets.
                for (int n = 0; n < 219; n++) {
                    strings[n] = null;
                }
                System.gc();
            }
        } catch (Throwable thrown) {
            // Any failure, including a missing locale file, escapes as an unchecked throwable
            // instead of being swallowed.
            throw rethrowUnchecked(thrown);
        }
    }

    public static String getResumeText() {
        return splitAt("Resume,Weiter,Seguir,Retour,Riprendi", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getPausedText() {
        return splitAt("Paused,Pausiert,En pausa,Pause,In pausa", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getExitText() {
        return splitAt("Exit,Been.,Salir,Quit.,Esci", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getSelectText() {
        return splitAt("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfItem("en,de,es,fr,it", currentLocale),
                ',');
    }

    public static final String getLanguageName(int index) {
        return splitAt("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
                indexOfItem("en,de,es,fr,it", splitAt(availableLocales, index, ',')), ',');
    }

    public static String[] getLocaleNames() {
        String[] names = new String[localeCount];
        for (int index = 0; index < localeCount; index++) {
            names[index] = getLanguageName(index);
        }
        return names;
    }

    public static final void readLocales() {
        String property;
        if ((property = ((MIDlet) instance).getAppProperty("Multi-Language-Options")) == null) {
            availableLocales = "en,de,es,fr,it";
            return;
        }
        String list;
        int count = countItems(list = property.trim());
        // Only codes found in "en,de,es,fr,it" are kept, in the order the property lists them. If
        // none match, the result is an empty string.
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < count; index++) {
            String item = splitAt(list, index, ',');
            if (indexOfItem("en,de,es,fr,it", item) != -1) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append(item);
            }
        }
        availableLocales = buffer.toString();
    }

    private static int indexOfItem(String items, String target) {
        int count = countItems(items);
        for (int index = 0; index < count; index++) {
            String item;
            if ((item = splitAt(items, index, ',')).equals(target)) {
                return index;
            }
        }
        return -1;
    }

    public static final int countItems(String items) {
        int count = 0;
        int pos = -1;
        do {
            // The count is one more than the number of commas, except that a comma at position 0
            // is not counted. For example "en,de,es" gives 3.
            if ((pos = items.indexOf(",", pos + 1)) != 0) {
                count++;
            }
        } while (pos != -1);
        return count;
    }

    public static final void detectLocale() {
        String locale;
        if ((locale = getSystemLocale()) != null) {
            for (int index = 0; index < localeCount; index++) {
                String item;
                if ((item = splitAt(availableLocales, index, ',')).equals(locale)) {
                    setLocale(index);
                    return;
                }
            }
        }
        // -1 marks that no system locale matched, so the locale is still unchosen.
        AppTHQMXTV.colCount = -1;
    }

    private static String getSystemLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception ex) {}
        if (locale != null && !locale.equals("")) {
            int sep;
            // 45 is '-' and 95 is '_'. Only the language part before the separator is kept, so
            // "de-DE" becomes "de".
            if ((sep = locale.indexOf(45)) == -1) {
                sep = locale.indexOf(95);
            }
            if (sep != -1) {
                locale = locale.substring(0, sep);
            }
            // This is a substring test, not an item test, so fragments like "e" or "n," would also
            // pass. The "ml" mapping can never trigger, because "ml" is not a substring of that
            // list.
            if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
                if (locale.equals("ml")) {
                    locale = "en";
                }
                return locale;
            }
        }
        return null;
    }

    public static void setLocale(int index) {
        // Out-of-range indices wrap around, so menu left and right cycle: -1 selects the last
        // locale, and localeCount selects the first.
        if (index < 0) {
            index = localeCount - 1;
        }
        if (index >= localeCount) {
            index = 0;
        }
        AppTHQMXTV.colCount = index;
        currentLocale = splitAt(availableLocales, AppTHQMXTV.colCount, ',');
    }

    public static void clearLocale() {
        colCount = -1;
    }

    public static int readLocale(byte[] buf, int pos) {
        // The stored byte is signed, so a saved -1 (no locale chosen) reads back as -1.
        colCount = buf[pos++];
        return pos;
    }

    public static int writeLocale(byte[] buf, int pos) {
        buf[pos++] = (byte) colCount;
        return pos;
    }

    public static final void setClip(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static final void drawHLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    // blends red/blue and green channels separately; alpha is 0..256
    public static final int blendColor(int from, int to, int alpha) {
        // Red and blue share one multiply because they are 16 bits apart. Their 8-bit deltas times
        // alpha up to 256 cannot spill into each other. Alpha 0 returns from, and alpha 256
        // returns to. The top byte is dropped from the result.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * alpha >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * alpha >> 8) & 0xff00;
    }

    public static final Codec findSprite() {
        int word;
        // A type byte of 1 in column 2 marks an entry that names a screen slot in its second byte.
        // Anything else means there is no sprite.
        if (((word = getMapCell(0, getMusicCount(), 2)) & 0xff) != 1) {
            return null;
        }
        return screens[word >> 8 & 0xff];
    }

    public static final Codec createSpriteFromTable() {
        // findSprite can return null, and this method then throws on setText. Callers must check
        // findSprite first.
        Codec sprite = findSprite();
        int index = getMapCell(0, getMusicCount(), 2) >> 16 & 0xff;
        // Index 0 takes the typed-in text. Any other value n selects string 191 + n.
        sprite.setText(index == 0 ? AppTHQMXTV.instance.readTypedString() : getString(191 + index));
        return sprite;
    }

    public static final void initSprite(Codec sprite, int slot, long time, int x, int y, int flags) {
        Codec target = sprite;
        long timeValue = time;
        int posX = x;
        int posY = y;
        int flagValue = flags;
        target.packed = timeValue;
        target.high = highPart(timeValue);
        target.low = lowPart(timeValue);
        target.x = posX;
        target.y = posY;
        Codec.frameIndex = 0;
        Codec.frameTime = 0;
        Codec.dirty = true;
        target.flags = flagValue;
        Codec.invalidate();
        screens[slot] = sprite;
    }

    public static final void drawText(Graphics graphics, int x, int y, int width, int height, String text,
            int hitWidth, int missWidth, int flags) {
        int unused = 0;
        boolean underscore = hasUnderscore(text);
        int total = measureLines(width, height, text, hitWidth, missWidth);
        int offset = 0;
        int brk = -1;
        for (int line = 0; line < 20; line++) {
            short lineLen;
            // lineWidths must already be filled by measureLines. A negative entry marks the end of
            // the measured lines.
            if ((lineLen = lineWidths[line]) < 0) {
                return;
            }
            int spacing = getColumnIndex(brk = getBreakOffset(brk, text, offset, hitWidth, missWidth)) + 0;
            if (line == 0) {
                // Flag 2 centres the block vertically, and flag 0x20 aligns it to the bottom. Both
                // use the total from measureLines and are adjusted only once, on the first line.
                if ((flags & 2) != 0) {
                    y = y + (height >> 1) - (total >> 1) + (spacing >> 1);
                } else if ((flags & 0x20) != 0) {
                    y = height - total + spacing;
                }
            }
            drawWrappedText(graphics, brk, text, offset, lineLen, -1, x, y, flags, underscore, width);
            y += spacing;
            offset += lineLen;
        }
    }

    // fills lineWidths with up to 20 line lengths; returns height + 1 when the text does not fit
    public static final int measureLines(int width, int height, String text, int hitWidth, int missWidth) {
        int total = 0;
        int offset = 0;
        int line = 0;
        int brk = -1;
        int length = text.length();
        while (line < 20 && offset < length && total < height) {
            int spacing = getColumnIndex(brk = getBreakOffset(brk, text, offset, hitWidth, missWidth)) + 0;
            lineWidths[line] = (short) measureLine(brk, width, text, offset);
            total += spacing;
            offset += lineWidths[line];
            line++;
        }
        // Running out of the 20 line slots returns height + 1, so the caller sees the text as too
        // tall. Only in the other case is the rest of the array marked -1.
        if (line >= 20) {
            return height + 1;
        }
        for (; line < 20; line++) {
            lineWidths[line] = -1;
        }
        return total;
    }

    // returns how many characters from offset fit into one line of maxWidth
    public static final int measureLine(int brk, int maxWidth, String text, int offset) {
        int length;
        if ((length = text.length()) >= 1 && offset < length) {
            int lastBreak = -1;
            int done = 0;
            int pos = offset;
            int unused = 0;
            int spacing = 0;
            scanAlignTag(text, offset - 2);
            // An 'i' align mode indents the line by one 35-pixel tab stop.
            int sum = 'i' == alignMode ? 35 : 0;
            while (done == 0 && sum < maxWidth && pos < length) {
                sum += spacing;
                char ch = text.charAt(pos);
                spacing = charSpacing(brk, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            // A {t} tag jumps to the next multiple of 35. For example a sum of 50
                            // becomes 70.
                            sum = (sum / 35 + 1) * 35;
                        }
                    }
                    if (pos < length) {
                        sum += spacing;
                        ch = text.charAt(pos);
                        spacing = charSpacing(brk, ch);
                        sum += charAdvance(brk, ch);
                    }
                } else {
                    sum += charAdvance(brk, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen is a break point that stays on the line. An underscore is an
                    // invisible break point: it is also recorded, but its width is removed again.
                    if (ch == '-' && sum < maxWidth) {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                        pos++;
                        continue;
                    }
                    if (ch == '_' && sum < maxWidth) {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                        pos++;
                        sum -= charAdvance(brk, ch) + spacing;
                        continue;
                    }
                    // '|' forces a line end and is consumed as part of this line.
                    if (ch == '|') {
                        done = 1;
                        pos++;
                        continue;
                    }
                    if (0 < sum && sum < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    // A space before a digit is a break point only when the preceding character is
                    // not a digit, so numbers grouped with spaces stay together. Spaces before
                    // ':', '?' or '!' never allow a break.
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            lastBreak = pos;
                            if (sum > maxLineWidth) {
                                maxLineWidth = sum;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                    }
                } else {
                    lastBreak = pos;
                    if (sum > maxLineWidth) {
                        maxLineWidth = sum;
                    }
                }
                pos++;
            }
            trim: {
                // When the line overflowed mid-word, it is cut back to just after the last break
                // point. If the overflow falls on whitespace, that whitespace run is swallowed
                // instead.
                if (done == 0 && pos < length) {
                    char ch2;
                    if ((ch2 = text.charAt(pos)) == ' ' || ch2 == '\t') {
                        while (true) {
                            if (ch2 != ' ' && ch2 != '\t' || pos >= length) {
                                break trim;
                            }
                            ch2 = text.charAt(pos);
                            pos++;
                        }
                    }
                    if (lastBreak > -1) {
                        pos = lastBreak + 1;
                    }
                }
            }
            if (sum < maxWidth && sum > maxLineWidth) {
                maxLineWidth = sum;
            }
            // The count always includes consumed separators. An empty text or an offset past the
            // end gives 0.
            return pos - offset;
        }
        return 0;
    }

    public static final void drawGlyphs(Graphics graphics, int x, int y, String text, int offset, short[] lens,
            int colorIndex, int start, int count, int hitWidth, int missWidth, int flags, boolean bold) {
        int pos = offset;
        int brk = -1;
        for (int i = 0; i < count; i++) {
            short len = lens[start + i];
            scanAlignTag(text, pos + len - 2);
            brk = getBreakOffset(brk, text, pos, hitWidth, missWidth);
            drawWrappedText(graphics, brk, text, pos, len, colorIndex, x, y, flags, bold, highPart(packedValue()));
            y = y + getColumnIndex(brk) + 0;
            pos += len;
        }
    }

    // picks hitValue for lines that start with a "{h}" tag, missValue otherwise
    public static final int getBreakOffset(int prev, String text, int pos, int hitValue, int missValue) {
        int length = text.length();
        if (prev < 0) {
            if (length - pos > 2) {
                char ch = text.charAt(pos + 1);
                char ch2 = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char ch3;
                    // The scan walks backwards to the start of the logical line, which is after
                    // the previous '|' or at index 0. It checks whether that line opens with
                    // "{h}".
                    if ((ch3 = text.charAt(i)) == '{' && ch == 'h' && ch2 == '}'
                            && (i == 0 || text.charAt(i - 1) == '|')) {
                        return hitValue;
                    }
                    if (ch3 == '|') {
                        return missValue;
                    }
                    ch2 = ch;
                    ch = ch3;
                }
            }
            return missValue;
        }
        // In the middle of a logical line the previous choice carries over, so a wrapped
        // continuation keeps its first line's value.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return prev;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return hitValue;
        }
        return missValue;
    }
}
