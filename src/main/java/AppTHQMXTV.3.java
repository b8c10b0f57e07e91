import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {

	public static int BASE_SPEED = 80;
	public static AppTHQMXTV instance;
	public static final Object LOCK = new Object();

	public static Graphics g;
	public static int SW;
	public static int SH;
	public static int displayMode;
	private static int[] channelSlots = {
		-1, -1, -1
	};

	private static String checkResult;

	public static int[] counters;
	public static final byte[] ioBuffer;
	public static DataInputStream dataStream;

	public static int cameraX;
	public static int cameraY;

	public static int loadStage;
	public static int gameState2;

	private static boolean fontsReady;
	private static boolean finished;
	private static boolean crashed;
	private static boolean maskReady;
	private static long lastTime;
	private static boolean initDone;

	private static boolean dirty2;

	public static byte[][] imageHeaders;
	public static byte[][] frameData;
	public static byte[][] paletteData;
	public static Image[] images;
	public static byte[] imageFlags;
	public static int pageIndex;
	public static boolean firstInRun;

	public static int cameraY2;
	public static int imageHeight;
	private static byte[] pixelBuffer;
	public static boolean inRun;

	public static byte[][] glyphMap;
	public static byte[][] fontData;
	public static Font[] fonts;
	public static String charset;
	public static int cursor;

	private static long frameCounter;
	private static long pressedClearMask;
	private static long heldKeys;
	private static long heldNegKeys;
	private static long lastTime2;
	private static long lastTickTime;
	public static int lastPressTime;
	public static int lastReleaseTime;
	private static int stateSnapshot;

	public static int[][] fontTable;
	public static int localeCount;
	public static int colCount;

	private static final Codec[] screens;
	private static short[] lineWidths;

	public static Thread[] threads;
	public static int activeCount;
	public static int tickCounter;

	public static boolean isPaused;
	public static int bankIndex;
	public static int actionCode;
	public static boolean active;
	private static int[] keyTable2;
	public static int lineCount;
	public static int[] tickValues;
	public static boolean altKeysEnabled;
	public static boolean softKeysSwapped;
	public static byte keyMode;
	public static String[] labels;
	public static byte[] saveData;
	public static byte[] settingsData;
	public static int bufferSize;
	public static int lastIndex;
	public static int requestedActions;

	public static final void markDirty()
	{
		dirty2 = true;
	}

	public static final int readResource(String path)
	{
		int read = 0;
		try {
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
			read = in.read(ioBuffer);
			in.close();
		} catch (Exception ex) {
		}
		return read;
	}

	public static final int readChunk(DataInputStream stream, byte[] buf, int offset, int length) throws Exception
	{
		stream.readFully(buf, offset, length);
		return length;
	}

	/**
	 * Called each frame; returns true only once every loading stage is finished and at least 1000
	 * ms have passed since loading began, then re-arms for the next call.
	 */
	private static final boolean prepareFrame(int openFlags, int openMode, int delay, boolean animate, boolean clear)
	{
		// While a channel is busy, loading waits and the progress counters show 0 of 1.
		if (anyChannelBusy()) {
			counters[0] = 1;
			counters[1] = 0;
			return false;
		}
		long time = Clock.now();
		// The first call of a load gathers requested and pending action bits into lastIndex; their
		// count is added to the progress total.
		if (!initDone) {
			lastTime = time;
			int issued = 0;
			// Only the low 24 bits of requestedActions are taken as actions.
			int matching = requestedActions & 16777215;
			if (matching != 0) {
				lastIndex |= matching;
				issued += bitCount(matching);
			}
			matching = pendingActionMask();
			if (matching != 0) {
				lastIndex |= matching;
				issued += bitCount(matching);
			}
			maskReady = issued == 0;
			if (!maskReady) {
				counters[0] = issued;
				counters[1] = 0;
			}
			initDone = true;
		}
		// A change of scene parameters, or markDirty(), restarts the scan of which images are
		// needed; this call only sets up the counters and never loads.
		if (dirty2 || openFlags != cameraX || openMode != loadStage || delay != gameState2) {
			dirty2 = false;
			cameraX = openFlags;
			loadStage = openMode;
			gameState2 = delay;
			if (maskReady) {
				counters[0] = 0;
				counters[1] = 0;
			}
			int pending = 0;
			// Images no longer referenced by a visible group are dropped, and images still needed
			// but absent are counted as pending.
			for (int i = 0; i < pageIndex; i++) {
				imageFlags[i] = 0;
			}
			// Group indices 0..106 are scanned; every frame of a visible group marks its image
			// slot as needed.
			for (int i = 0; i < 107; i++) {
				if (isVisible(i)) {
					int frameCount = getFrameCount(i);
					for (int fi = 0; fi < frameCount; fi++) {
						int idx = getFrameIndex(i, fi);
						imageFlags[idx] = 1;
					}
				}
			}
			for (int i = 0; i < pageIndex; i++) {
				if (imageFlags[i] == 0) {
					images[i] = null;
				} else if (images[i] == null) {
					pending++;
				}
			}
			cameraY = 0;
			firstInRun = true;
			finished = pending == 0;
			int readyCount = countReady();
			crashed = readyCount == 0;
			int missingText = countMissingText();
			fontsReady = missingText == 0;
			// counters[0] is the progress total and counters[1] the progress so far, which
			// loadImage increments.
			counters[0] += pending + readyCount + missingText;
			if (clear) {
				System.gc();
			}
			return false;
		}
		// Note that crashed is true when the stage behind it is complete, so all four flags must
		// be true to leave loading.
		if (!fontsReady || !finished || !crashed || !maskReady) {
			int budget = BASE_SPEED;
			// Loading runs in steps until BASE_SPEED ms of this frame are used; with animate false
			// only one step runs.
			while (loadStep()) {
				if (!animate || Clock.now() - time >= budget) {
					break;
				}
			}
			return false;
		}
		// Holds the finished state for at least one second so the loading screen is not just
		// flashed.
		if (time - lastTime < 1000) {
			return false;
		}
		initDone = false;
		return true;
	}

	// Runs one loading step; returns false once every stage is done.
	private static boolean loadStep()
	{
		try {
			if (!finished) {
				int bytesToRead = 0;
				// Slots are walked in file order even when skipped, because the resource stream is
				// read strictly sequentially.
				while (cameraY < pageIndex && bytesToRead == 0) {
					boolean loadedImage = false;
					if (dataStream == null) {
						dataStream = new DataInputStream(
								instance.getClass().getResourceAsStream("/images"));
						// The first 5 bytes of "/images" are a header and are not read as image
						// data.
						dataStream.skipBytes(5);
					}
					int key = getFrameKey(cameraY);
					// When the source key changes and no slot of the previous run was loaded, that
					// run's pixel block (width*height bytes after two shorts) is skipped to reach
					// the next one.
					if (cameraY != 0 && key != getFrameKey(cameraY - 1)) {
						inRun = false;
						if (firstInRun) {
							cameraY2 = dataStream.readUnsignedShort();
							imageHeight = dataStream.readUnsignedShort();
							int bytesToSkip = cameraY2 * imageHeight;
							dataStream.skipBytes(bytesToSkip);
						}
						firstInRun = true;
					}
					// Slots sharing a key with an earlier loaded slot reuse pixelBuffer instead of
					// reading it again.
					boolean copyFromPrevious = sameAsPrevious(key, cameraY);
					if (imageFlags[cameraY] == 1 && images[cameraY] == null) {
						firstInRun = false;
						images[cameraY] = loadImage(copyFromPrevious);
						loadedImage = true;
					}
					cameraY++;
					bytesToRead = loadedImage ? 1 : 0;
				}
				// The stream is closed only after every slot is passed; otherwise the next call
				// continues from cameraY.
				if (cameraY == pageIndex) {
					dataStream.close();
					dataStream = null;
					finished = true;
				} else {
					finished = false;
				}
				return true;
			} else if (!crashed) {
				openStream();
				crashed = advance();
				return true;
			} else if (!fontsReady) {
				loadLevel();
				fontsReady = readNextText();
				return true;
			} else if (!maskReady) {
				AppTHQMXTV midlet = instance;
				// At most one queued action bit, the lowest set, is handled per step.
				for (int i = 0; i < 32; i++) {
					int key = 1 << i;
					if (consumeKeyFlag(key)) {
						midlet.handleAction(key);
						break;
					}
				}
				maskReady = lastIndex == 0;
				return true;
			} else {
				return false;
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static final void drawFrame(Graphics g, int key, int x, int y)
	{
		drawFrameI0(g, key, x, y, 0);
	}

	public static final void drawFrameI0(Graphics g, int key, int x, int y, int frameIndex)
	{
		byte[] frame = imageHeaders[key];
		drawSprite(g, key, frame, x, y, frameIndex);
	}

	public static final int getFrameAnchorX(int frame)
	{
		byte[] data = imageHeaders[frame];
		return data[6] & 255;
	}

	public static final int getFrameAnchorY(int frame)
	{
		byte[] data = imageHeaders[frame];
		return data[7] & 255;
	}

	public static final Image getImage(int key, int index)
	{
		int slot = getFrameIndex(key, index);
		return images[slot];
	}

	public static final boolean isVisible(int groupIndex)
	{
		boolean inScene = imageHeaders[groupIndex] != null && ((getMapCell(6, groupIndex, 0) & cameraX) != 0
				|| (loadStage <= groupIndex && groupIndex <= gameState2));
		return inScene;
	}

	/**
	 * True when an earlier slot in the same run of keys already read the pixels, directly or
	 * through its own predecessor.
	 */
	public static final boolean sameAsPrevious(int key, int i)
	{
		return inRun && i > 0 && key == getFrameKey(i - 1)
				&& (images[i - 1] != null || sameAsPrevious(key, i - 1));
	}

	public static final int getFrameKey(int key)
	{
		byte[] key2 = frameData[key];
		int high = key2[3] & 255;
		int low = key2[4] & 255;
		return high << 8 | low;
	}

	public static final int getFrameCount(int key)
	{
		byte[] frame = imageHeaders[key];
		// The frame table follows 10 header bytes and 4 bytes per subframe; its first two bytes
		// give the frame count, big-endian.
		int frameBase = 10 + ((frame[9] & 255) << 2);
		int high = frame[frameBase] & 255;
		int low = frame[frameBase + 1] & 255;
		return high << 8 | low;
	}

	public static final int getFrameIndex(int key, int index)
	{
		byte[] frame = imageHeaders[key];
		int entryIndex = 10 + ((frame[9] & 255) << 2);
		// Each entry is a big-endian short after the count; for 3 subframes, entry 1 starts at 10
		// + 12 + 2 + 2 = 26.
		int imageIndex = entryIndex + 2 + (index << 1);
		int value = frame[imageIndex] & 255;
		int value2 = frame[imageIndex + 1] & 255;
		return value << 8 | value2;
	}

	public static final Image loadImage(boolean copyFromPrevious) throws Exception
	{
		Object result = null;
		result = decodeImage(copyFromPrevious);
		counters[1]++;
		return (Image) result;
	}

	private static final Image decodeImage(boolean copyFromPrevious) throws Exception
	{
		byte[] frame = frameData[cameraY];
		int low = frame[0] & 255;
		int high = frame[1] & 255;
		int index = low << 8 | high;
		int paletteIndex = frame[2] & 255;
		DataInputStream stream = dataStream;
		// When copying, the pixels and size read for the previous slot in pixelBuffer are reused.
		if (!copyFromPrevious) {
			cameraY2 = stream.readUnsignedShort();
			imageHeight = stream.readUnsignedShort();
			pixelBuffer = new byte[cameraY2 * imageHeight];
			inRun = true;
			readChunk(stream, pixelBuffer, 0, cameraY2 * imageHeight);
		}
		byte[] data = paletteData[index];
		Image image = null;
		int paletteEntry = frame[5] & 255;
		// Only entries with byte 5 at zero are built into an image; others return null.
		if (paletteEntry <= 0) {
			int length = encodePng(ioBuffer, pixelBuffer, cameraY2, imageHeight, data, paletteIndex);
			image = loadImageBytes(ioBuffer, length);
		}

		return image;
	}

	private static final void drawSprite(Graphics g, int key, byte[] frame, int x, int y, int frameIndex)
	{
		x += frame[4];
		y += frame[5];
		int w = frame[6] & 255;
		int h = frame[7] & 255;
		int align = frame[2];
		int subframeCount = frame[9] & 255;
		int flag1 = frame[8] & 255;
		if (flag1 > 0) {
			drawByType(flag1, g, x, y, w, h, frameIndex);
			return;
		}
		int defaultTime = frame[3];
		// Bit 7 of the timing byte scales it by ten, so 0x85 means 50 ticks per subframe and 0x05
		// means 5.
		if ((defaultTime & 128) != 0) {
			defaultTime = (defaultTime & 127) * 10;
		} else {
			defaultTime &= 127;
		}
		int transform = 0;
		int subframeIndex = frameIndex;
		if (subframeCount > 0) {
			// Subframes cycle with time: frameIndex 120 at 50 ticks each over 3 subframes selects
			// subframe 2.
			int subBase = 10 + (((frameIndex / defaultTime) % subframeCount) << 2);
			transform = frame[subBase + 1];
			x += frame[subBase + 2];
			y += frame[subBase + 3];
			subframeIndex = frame[subBase];
		}
		// A single image that does not fit the frame box is drawn through drawImageFrame.
		boolean clipped = false;
		Image img = null;
		int frameWidth = 0;
		int frameHeight = 0;
		// Only a header with a single frame entry is checked for fitting its box, rotated or not.
		if (frame.length <= 10 + (subframeCount << 2) + 2 + 3) {
			img = getImage(key, 0);
			frameWidth = img.getWidth();
			frameHeight = img.getHeight();
			clipped = w != 0 && h != 0
					&& !((frameWidth <= w && frameHeight <= h) || (frameHeight <= w && frameWidth <= h));
		}
		if (clipped) {
			if ((align & 8) > 0) {
				x -= w;
			} else if ((align & 1) > 0) {
				x -= w >> 1;
			}
			if ((align & 32) > 0) {
				y -= h;
			} else if ((align & 2) > 0) {
				y -= h >> 1;
			}
			drawImageFrame(g, x, y, w, h, img, subframeIndex, transform);
		} else {
			img = getImage(key, subframeIndex);
			// Bits 0-1 give a rotation in 90-degree steps and bits 2-3 are shifted to mirror flags
			// for drawImageDirect.
			int trans = (transform & 3) * 90;
			int mirror = (transform & 12) << 11;
			trans |= mirror;
			if (trans == 0) {
				g.drawImage(img, x, y, align);
			} else {
				drawImageDirect(g, img, x, y, align, trans);
			}
		}
	}

	public static final Font getDefaultFont()
	{
		Font font = Font.getFont(0, 0, 0);
		return font;
	}

	public static final int drawText(int localeIndex, String text, int x, int y, int align)
	{
		return drawTextString(localeIndex, g, text, x, y, align);
	}

	public static final int drawTextObject(int localeIndex, Graphics g, Object text, int offset, int len, int px, int py, int align)
	{
		int type = fontData[localeIndex][0];
		if (type == 1) {
			return drawTextBody(localeIndex, g, text, offset, len, px, py, align);
		}
		return 0;
	}

	public static final int drawTextString(int localeIndex, Graphics g, String text, int px, int py, int align)
	{
		return drawTextObject(localeIndex, g, text, 0, text.length(), px, py, align);
	}

	public static final int charAdvance(int i, char c)
	{
		int type = fontData[i][0];
		if (type == 1) {
			return charAdvanceOf(fontData[i], c);
		}
		return 0;
	}

	public static final int charSpacing(int i, char c)
	{
		int type = fontData[i][0];
		if (type == 1) {
			return charSpacingOf(fontData[i], c);
		}
		return 0;
	}

	public static final int textWidth(int localeIndex, Object text)
	{
		if (text instanceof String) {
			return measureText(localeIndex, (String) text, 0, ((String) text).length());
		} else {
			return measureText(localeIndex, text, 0, ((char[]) (char[]) text).length);
		}
	}

	public static final int measureText(int i, Object text, int offset, int len)
	{
		int type = fontData[i][0];
		if (type == 1) {
			return measureBody(i, text, offset, len);
		}
		return 0;
	}

	public static final int getFontHeight(int i)
	{
		int type = fontData[i][0];
		if (type == 1) {
			return getFontLineHeight(i);
		}
		return 0;
	}

	public static final int getColumnIndex(int i)
	{
		int type = fontData[i][0];
		if (type == 1) {
			return getFontFullHeight(i);
		}
		return 0;
	}

	public static final boolean containsUnmapped(String text, int localeIndex)
	{
		for (int i = 0, len = text.length(); i < len; i++) {
			char c = text.charAt(i);
			// The characters '|', '}', '{' and '_' are markup and are not checked against the
			// font.
			if (c != 124 && c != 125 && c != 123 && c != 95) {
				int width = charWidth(localeIndex, c);
				if (width == -2) {
					return true;
				}
			}
		}
		return false;
	}

	public static final int getFontType(int i)
	{
		return fontData[i][0];
	}

	private static final int drawTextBody(int i, Graphics g, Object text, int offset, int len, int px, int py, int align)
	{
		if (len == 0) {
			return 0;
		}
		byte[] font = fontData[i];
		boolean isStr = text instanceof String;
		int verticalAlignOffset = py + font[3];
		byte primaryFrameIndex = font[7];
		byte altFrameIndex = font[9];
		boolean hasAltFrames = font[8] != 0;
		int fontHeight = getFontFullHeight(i);
		int frameAnchorX = getFrameAnchorX(primaryFrameIndex);
		int altFrameOffsetY = font[6];

		if ((align & 8) > 0) {
			px -= measureBody(i, text, offset, len);
		} else if ((align & 1) > 0) {
			px -= measureBody(i, text, offset, len) >> 1;
		}
		if ((align & 32) > 0) {
			verticalAlignOffset -= fontHeight;
		} else if ((align & 2) > 0) {
			verticalAlignOffset -= fontHeight >> 1;
		} else if ((align & 64) > 0) {
			verticalAlignOffset -= fontHeight - font[4];
		}

		int startPx = px;
		int charGap = 0;
		// charGap holds the spacing of the previous character, so it is added before each
		// character rather than after.
		for (int ci = offset; ci < offset + len; ci++) {
			int drawX = px + charGap;
			char ch = isStr ? ((String) text).charAt(ci) : ((char[]) (char[]) text)[ci];
			int frameIdx = charWidth(i, ch);
			charGap = charSpacingOf(font, ch);
			if (frameIdx == -2) {
				// Character missing from the font: mark it with a red box.
				g.setColor(0xff0000);
				fillRect(g, drawX, verticalAlignOffset, frameAnchorX, fontHeight);
			} else if (frameIdx != -1) {
				drawFrameI0(g, primaryFrameIndex, drawX, verticalAlignOffset, frameIdx);
				if (hasAltFrames) {
					int altFrameIdx = glyphAltIndex(i, ch);
					if (altFrameIdx != -1) {
						drawFrameI0(g, altFrameIndex, drawX, verticalAlignOffset + altFrameOffsetY, altFrameIdx);
					}
				}
			}
			px = drawX + charAdvanceOf(font, ch);
			// A trailing character with no glyph still adds its spacing, so a final space counts
			// in the width.
			if (frameIdx == -1 && ci == offset + len - 1) {
				px += charGap;
			}
		}

		if (len == 0) {
			return 0;
		}
		return px - startPx;
	}

	private static final int charWidth(int i, char c)
	{
		if (c >= 33 && c <= 255) {
			byte variantIndex = fontData[i][11];
			// Glyph indices cover characters 33..255 (223 entries); the alternate table follows at
			// offset 223.
			return glyphMap[variantIndex][c - 33];
		}
		return -1;
	}

	private static final int glyphAltIndex(int i, char c)
	{
		if (c >= 33 && c <= 255) {
			byte variantIndex = fontData[i][11];
			return glyphMap[variantIndex][223 + c - 33];
		}
		return -1;
	}

	private static final int charAdvanceOf(byte[] font, char c)
	{
		if (c >= 33 && c <= 255) {
			if (font[10] != 0) {
				return font[12 + c - 33] - font[1] + getFrameAnchorX(font[7]);
			}
			return getFrameAnchorX(font[7]);
		}
		return 0;
	}

	private static final int charSpacingOf(byte[] font, char c)
	{
		if (c >= 33 && c <= 255) {
			return font[1] - getFrameAnchorX(font[7]);
		} else {
			byte spacing = font[2];
			if (spacing < 0) {
				return getFrameAnchorX(font[7]);
			}
			return font[2];
		}
	}

	private static final int measureBody(int i, Object text, int offset, int len)
	{
		byte[] font = fontData[i];
		if (len == 0) {
			return 0;
		}
		int totalWidth = 0;
		char[] textChars = null;
		String str = null;
		if (text instanceof String) {
			str = (String) text;
		} else {
			textChars = (char[]) (char[]) text;
		}

		// Walks backwards so that '}' can skip the two characters before it; '|' counts as zero
		// width.
		for (int ci = len - 1; ci >= 0; ci--) {
			char ch = str != null ? str.charAt(offset + ci) : textChars[offset + ci];
			if (ch == 124) {
				continue;
			}
			if (ch == 125) {
				ci -= 2;
				continue;
			}
			int charAdv = charAdvanceOf(font, ch);
			totalWidth += charAdv;
			// No spacing is added after the last character, unlike drawTextBody for a trailing
			// blank.
			if (ci < len - 1) {
				totalWidth += charSpacingOf(font, ch);
			}
		}

		return totalWidth;
	}

	public static final int getFontLeading(int i)
	{
		byte[] font = fontData[i];
		return getFrameAnchorY(font[7]) - font[6];
	}

	private static final int getFontFullHeight(int i)
	{
		byte[] font = fontData[i];
		return getFrameAnchorY(font[7]) + font[3] + font[4];
	}

	private static final int getFontLineHeight(int i)
	{
		byte[] font = fontData[i];
		return getFrameAnchorY(font[7]) + font[3] + fontData[i][5];
	}

	/**
	 * Advances to the next of the three fonts that is of type 1 with both frame images loaded;
	 * past the last one it clears the charset and refreshes labels.
	 */
	public static final void buildCharset()
	{
		cursor++;
		if (cursor >= 3) {
			cursor = -1;
			charset = null;
			refreshLabels(true);
			return;
		}
		byte fontType = fontData[cursor][0];
		if (fontType != 1) {
			buildCharset();
			return;
		}
		if (getImage(fontData[cursor][7], 0) == null || getImage(fontData[cursor][9], 0) == null) {
			buildCharset();
			return;
		}
		StringBuffer charBuffer = new StringBuffer();
		for (char ch = 33; ch <= 255; ch++) {
			int charWidth = charWidth(cursor, ch);
			if (charWidth != -1 && charWidth != -2) {
				charBuffer.append(ch);
			}
		}
		charset = charBuffer.toString();
	}

	public static final void drawCharset(Graphics g, int width, int height)
	{
		if (charset != null) {
			g.setColor(0x666666);
			fillRect(g, 0, 0, width, height);
			drawTextBox(g, 0, 0, width, height, charset, cursor, cursor, 6);
		}
	}

	public static final int getPressedDirection()
	{
		if (isKeyPressed(1)) {
			return 1;
		} else if (isKeyPressed(6)) {
			return 4;
		} else if (isKeyPressed(2)) {
			return 8;
		} else if (isKeyPressed(5)) {
			return 2;
		}
		return 0;
	}

	public static final boolean isKeyHeld(int key)
	{
		if (key >= 0) {
			return (heldKeys & 1L << key) > 0L;
		} else {
			return (heldNegKeys & 1L << -key) > 0L;
		}
	}

	public static final boolean isKeyPressed(int key)
	{
		return (frameCounter & 1L << key) > 0L;
	}

	public static final void clearPressed()
	{
		frameCounter = 0L;
	}

	public static final void clearHeld()
	{
		heldKeys = 0L;
		heldNegKeys = 0L;
	}

	public static final void resetTimers()
	{
		lastPressTime = 0;
		lastReleaseTime = 0;
	}

	public static final int getKeyMark(int key, int maxInterval)
	{
		int now = getCurrentTick();
		// Returns the key negated when it is the last pressed and is either released already or
		// pressed less than maxInterval ticks ago.
		if (key == lastPressTime && (lastPressTime < lastReleaseTime || now - lastPressTime < maxInterval)) {
			return -lastPressTime;
		}
		return lastPressTime;
	}

	public static final void clearTransient()
	{
		frameCounter &= ~pressedClearMask;
		pressedClearMask = 0L;
		heldKeys &= ~lastTime2;
		lastTime2 = 0L;
		heldNegKeys &= ~lastTickTime;
		// Keys released within the same tick they were pressed are only cleared here, so a quick
		// tap stays visible for one tick.
		lastTickTime = 0L;
	}

	public static final void pressKey(int key)
	{
		synchronized (LOCK) {
			stateSnapshot = tickCounter;
			if (key == 0) {
				return;
			}
			lastPressTime = getCurrentTick();
			// Keys outside -63..63 are not recorded as held, because the bit masks are 64-bit
			// longs; key 0 already returned above.
			if (key >= 0 && key <= 63) {
				heldKeys |= 1L << key;
				// A new press cancels any deferred release pending for the same key.
				lastTime2 &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				heldNegKeys |= 1L << -key;
				lastTickTime &= ~(1L << -key);
			}
			boolean blocked;
			// While isActive() holds, every key is swallowed after the held bit is recorded; -6
			// additionally resets the bank.
			if (isActive()) {
				blocked = true;
				if (key == -6) {
					resetBank();
				}
			} else {
				blocked = false;
				if (key == -6) {
					if (isAltKeyPressed(0) || isAltKeyPressed(5)) {
						blocked = true;
					}
				} else if (key == -7) {
					if (isAltKeyPressed(1) || isAltKeyPressed(3)) {
						blocked = true;
					}
				} else if (key == 0 && isAltKeyPressed(3)) {
					blocked = true;
				}
			}
			if (blocked) {
				return;
			}
			int action = getGameAction(key);
			if (action != 0) {
				frameCounter |= 1L << action;
				pressedClearMask &= ~(1L << action);
			}
			handleKey2(key);
			if (releaseImages()) {
				return;
			}
			if (updateStep()) {
				return;
			}
			if (action != 0) {
				// Action 8 and -8 first try soft keys 5 and 4; otherwise the negated action is
				// tried, and 64 is the fallback when nothing consumes the key.
				if ((action == 8 && trySoftKey(5)) || (action == -8 && trySoftKey(4)) || tryKeyAction(-action)) {
					return;
				}
			}
			tryKeyAction(64);
		}
	}

	public static final void releaseKey(int key)
	{
		synchronized (LOCK) {
			if (key == 0) {
				return;
			}
			lastReleaseTime = getCurrentTick();
			// A release in the same tick as its press is deferred to clearTransient, so the press
			// is still seen once by the next tick.
			if (tickCounter > stateSnapshot) {
				if (key >= 0 && key <= 63) {
					heldKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					heldNegKeys &= ~(1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				lastTime2 |= 1L << key;
			} else if (key < 0 && key >= -63) {
				lastTickTime |= 1L << -key;
			}
			int action = getGameAction(key);
			if (action != 0) {
				if (tickCounter > stateSnapshot) {
					frameCounter &= ~(1L << action);
				} else {
					pressedClearMask |= 1L << action;
				}
			}
		}
	}

	/**
	 * The result stays within 0..count-1, wrapping when loopAtEmpty is set and clamping otherwise;
	 * any move clears key state so one press moves once.
	 */
	public static final int wrapIndex(int selected, int count, boolean loopAtEmpty, int dir)
	{
		if (dir != 0) {
			selected += dir;
			count--;
			if (selected < 0) {
				selected = loopAtEmpty ? count : 0;
			}
			if (selected > count) {
				selected = loopAtEmpty ? 0 : count;
			}
			clearPressed();
			clearHeld();
		}
		return selected;
	}

	public static final int wrapIndexDefault(int selected, int count, boolean loopAtEmpty)
	{
		int dir = dirY(getPressedDirection());
		return wrapIndex(selected, count, loopAtEmpty, dir);
	}

}
