import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
	public static AppTHQMXTV instance;
	public static final Object lock = new Object();
	public static Graphics mainGraphics;
	public static int mode;
	public static int phase;
	private static final int[] slots = new int[16];
	private static int[] presetValues = {0, 3, 0};
	public static final int[] textOffsets = new int[219];
	private static String currentText;
	public static final byte[] resourceData;
	public static int stage;
	public static int taskId;
	public static byte[][] animations;
	public static byte[][] outfitInfo;
	public static byte[][] palettes;
	public static Image[] outfitImages;
	public static byte[] outfitFlags;
	public static int outfitCount;
	public static byte[][] fontData;
	public static byte[][] fontInfo;
	public static Font[] fonts;
	private static long lastTime;
	public static int counter;
	public static int[][] grid;
	private static String pendingText;
	private static char alignMode;
	public static int[] crcTable;
	private static int adlerSeed;
	private static int adlerLow;
	private static int adlerHigh;
	public static int menu4Value;
	public static int menu61Value;
	public static int menu17Value;
	public static int menu16Value;
	public static int menu48Value;
	public static Thread[] threads;
	public static int posY;
	public static int depth;
	public static int showCount;
	public static volatile int state;
	public static boolean dirty;
	private static long[] timings;
	private static int[] valueTable;
	public static int exitState;
	public static boolean paused;
	public static boolean ready;
	public static boolean visible;
	public static int[] indices;
	public static Actor[] actors;
	public static int[] counts;
	public static int[] levels;
	public static int[] menuStack;
	public static int[] numbers;
	public static boolean[] enabled;
	public static boolean[] selected;
	public static int[] options;
	public static boolean running;
	public static byte variant;
	public static boolean toggled;
	public static byte level;
	public static StringBuffer textBuffer;
	public static byte kind;
	public static byte step;
	public static byte[] bytes;
	public static short[] offsets;
	public static Controller controller;
	public static String title;
	public static int[] colors;
	public static boolean active;
	public static byte[] buffer;
	public static byte selection;
	public static int total;

	/* Returns the position of the tag "{tag}" between start and end, or -1. */
	public static final int findTag(String text, char tag, int start, int end) {
		// Only a tag that fully fits before end counts; the search resumes three characters on,
		// past the tag just rejected.
		for (int open = text.indexOf(123, start); open >= start && open < end - 2; open = text.indexOf(123, open + 3)) {
			if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
				return open;
			}
		}
		return -1;
	}

	public static final boolean hasUnderscore(String text) {
		if (text.indexOf(95) >= 0) {
			return true;
		}
		return false;
	}

	private static final void drawTextLine(Graphics graphics, int font, String text, int start, int length,
			int visibleLength, int x, int y, int anchor, boolean hyphenate, int width) {
		int fullLength = length;
		if (visibleLength >= 0) {
			length = visibleLength;
		}
		char last;
		// trailing blanks and line breaks are not drawn
		for (; length > 0 && ((last = text.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
		if (hyphenate) {
			// soft hyphens: dropped, except at the end of the line where they become '-'
			StringBuffer line = new StringBuffer();
			for (int n = 0; n < length; n++) {
				char ch;
				if ((ch = text.charAt(start + n)) == '_') {
					if (n == length - 1) {
						line.append('-');
					}
				} else {
					line.append(ch);
				}
			}
			text = line.toString();
			start = 0;
			length = text.length();
		}
		int end = start + length;
		int tag;
		// A "{r}" tag ends this draw; the remainder is drawn by a recursive call anchored from the
		// right edge.
		if ((tag = findTag(text, 'r', start, end)) >= start) {
			end = tag + 3;
		}
		if (alignMode != '\0') {
			if (alignMode == 'c') {
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (alignMode == 'i') {
					int indent = text.indexOf("{i}", start);
					// The indent is skipped when "{i}" directly follows another tag inside this
					// line.
					boolean tagInside = start < indent && indent < start + length ? text.charAt(indent - 1) != '}' : false;
					if (!tagInside) {
						x += 35;
					}
				}
			}
		}
		if ((anchor & 1) != 0) {
			if (visibleLength < 0) {
				x += width >> 1;
			} else {
				// While text is being revealed, the centre is computed from the full line width so
				// the visible part does not drift as it grows.
				x = (width - textWidth(font, text, start, fullLength) >> 1) + 2;
				anchor &= ~1;
			}
		} else if ((anchor & 8) != 0) {
			x += width;
		}
		int segmentStart = start;
		for (int open = text.indexOf(123, segmentStart); open >= 0 && open < end; open = text.indexOf(123, segmentStart)) {
			x += drawSegment(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
			// A tag without a closing brace before end stops parsing and draws nothing further.
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
				segmentStart = end;
				break;
			}
			// "{t}" moves to the next tab stop
			if (text.charAt(segmentStart - 1) == 't') {
				// Tab stops lie every 35 pixels; x = 40 moves to 70, and x = 70 moves to 105.
				x = (x / 35 + 1) * 35;
			}
			segmentStart++;
		}
		drawSegment(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
		if (end < start + length) {
			drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y, 24, hyphenate, width);
		}
	}

	/* Sets the alignment from the last "{l}", "{c}" or "{i}" tag before the position on the same line. */
	private static final void findAlignment(String text, int position) {
		// Scanning runs backwards; a '|' line break reached first resets alignment to none.
		for (int n = position; n >= 0; n--) {
			char ch;
			if ((ch = text.charAt(n)) == '|') {
				alignMode = '\0';
				return;
			}
			char tag;
			if (ch == '}' && n > 1 && text.charAt(n - 2) == '{'
					&& ((tag = text.charAt(n - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				alignMode = tag;
				return;
			}
		}
		alignMode = '\0';
	}

	public static Request createRequest() {
		return new Request(0);
	}

	/* Writes an 8-bit paletted PNG with an uncompressed zlib stream; returns the number of bytes written. */
	public static final int writePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int transform) {
		// Transforms 1 and 3 turn the image a quarter, so output width and height swap; for a
		// 20x30 source the PNG is 30x20.
		boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
		int outWidth = rotated ? height : width;
		int outHeight = rotated ? width : height;
		// signature and IHDR length
		int pos = writeInt(out, writeInt(out, writeInt(out, 0, -1991225785), 218765834), 13);
		int chunkStart = pos;
		// IHDR: size, bit depth 8, colour type 3
		pos = writeInt(out, writeInt(out, writeInt(out, writeInt(out, pos, 1229472850), outWidth), outHeight), 134414336);
		out[pos++] = 0;
		pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		// The PLTE length is the raw byte count, so palette must hold whole RGB triples (3 bytes
		// per entry).
		pos = writeInt(out, pos, palette.length);
		chunkStart = pos;
		// PLTE
		pos = writeInt(out, pos, 1347179589);
		for (int n = 0; n < palette.length; n++) {
			out[pos++] = palette[n];
		}
		pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		pos = writeInt(out, pos, 1);
		chunkStart = pos;
		// tRNS: palette entry 0 is transparent
		pos = writeInt(out, pos, 1951551059);
		out[pos++] = 0;
		pos = writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		byte[] image = transformPixels(pixels, width, height, outWidth, outHeight, transform);
		// Each row carries one leading filter byte, so a 30x20 image gives 30*20 + 20 = 620 data
		// bytes.
		int dataLength = outWidth * outHeight + outHeight;
		// Eleven extra bytes: two zlib header bytes, five stored-block header bytes and the
		// four-byte Adler-32 trailer.
		pos = writeInt(out, pos, 11 + dataLength);
		chunkStart = pos;
		// IDAT: zlib header and one stored block
		pos = writeInt(out, pos, 1229209940);
		out[pos++] = 120;
		out[pos++] = -38;
		// A single final stored block can hold at most 65535 bytes, so dataLength must stay below
		// that; larger images would need several blocks.
		out[pos++] = 1;
		out[pos++] = (byte) dataLength;
		out[pos++] = (byte) (dataLength >>> 8);
		// The stored-block header repeats the length as its one's complement, low byte first.
		out[pos++] = (byte) (dataLength ^ 0xff);
		out[pos++] = (byte) (dataLength >>> 8 ^ 0xff);
		int dataStart = pos;
		for (int row = 0; row < outHeight; row++) {
			out[pos++] = 0;
			System.arraycopy(image, row * outWidth, out, pos, outWidth);
			pos += outWidth;
		}
		// The Adler-32 covers only the uncompressed row data, not the zlib or block headers.
		pos = writeInt(out, pos, (int) adler32(out, dataStart, pos - dataStart));
		// The trailing 0 is the IEND length, written before the IEND type.
		pos = writeInt(out, writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 0);
		chunkStart = pos;
		// IEND
		pos = writeInt(out, pos, 1229278788);
		return writeInt(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
	}

	/* Writes a big-endian int and returns the position after it. */
	private static int writeInt(byte[] out, int pos, int value) {
		out[pos++] = (byte) (value >>> 24);
		out[pos++] = (byte) (value >>> 16);
		out[pos++] = (byte) (value >>> 8);
		out[pos++] = (byte) value;
		return pos;
	}

	/* Rotates (low two bits) and mirrors (bits 4 and 8) an 8-bit image. */
	private static byte[] transformPixels(byte[] pixels, int width, int height, int outWidth, int outHeight, int transform) {
		// Transform 0 returns the source array itself; any other value yields a new array.
		if (transform == 0) {
			return pixels;
		}
		byte[] result = new byte[width * height];
		switch (transform & 3) {
			case 1:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[(outHeight - col - 1) * outWidth + row] = pixels[row * width + col];
					}
				}
				break;
			case 2:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[(height - row - 1) * width + (width - col - 1)] = pixels[row * width + col];
					}
				}
				break;
			case 3:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[col * outWidth + (outWidth - row - 1)] = pixels[row * width + col];
					}
				}
				break;
			default:
				System.arraycopy(pixels, 0, result, 0, width * height);
				break;
		}
		// Bit 8 flips vertically and bit 4 flips horizontally, both applied after the rotation and
		// on the output dimensions.
		if ((transform & 8) != 0) {
			int half = outHeight >> 1;
			for (int col = 0; col < outWidth; col++) {
				for (int row = 0; row < half; row++) {
					int top = row * outWidth + col;
					int bottom = (outHeight - row - 1) * outWidth + col;
					byte swap = result[top];
					result[top] = result[bottom];
					result[bottom] = swap;
				}
			}
		}
		if ((transform & 4) != 0) {
			int half = outWidth >> 1;
			for (int row = 0; row < outHeight; row++) {
				for (int col = 0; col < half; col++) {
					int left = row * outWidth + col;
					int right = row * outWidth + outWidth - col - 1;
					byte swap = result[left];
					result[left] = result[right];
					result[right] = swap;
				}
			}
		}
		return result;
	}

	public static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		// The table is built once on first use and kept for all later calls.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 7; bit >= 0; bit--) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				crcTable[n] = value;
			}
		}
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		}
		// The result is masked to an unsigned 32-bit value held in a long.
		return ~crc & 0xffffffffL;
	}

	/**
	 * Without reset the sums continue from the previous call, so data can be fed in pieces.
	 */
	public static long adlerUpdate(boolean reset, byte[] data, int offset, int length) {
		if (reset) {
			adlerSeed = 1;
			adlerLow = adlerSeed & 0xffff;
			adlerHigh = adlerSeed >>> 16;
		}
		while (length > 0) {
			// Chunks of 5552 bytes are the largest that keep adlerHigh from overflowing an int
			// before the modulo.
			int chunk = length < 5552 ? length : 5552;
			length -= chunk;
			while (--chunk >= 0) {
				adlerLow += data[offset++] & 0xff;
				adlerHigh += adlerLow;
			}
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
	}

	public static long adler32(byte[] data, int offset, int length) {
		return adlerUpdate(true, data, offset, length);
	}

	public static void initRequest() {
		configureRequest(createRequest(), 0, 8444627276005636L, 2, 1, 10);
	}

	public final String getMenuText() {
		switch (getMenuId()) {
			case 9:
				return textForMenu9();
			case 20:
				return textForMenu20();
			case 45:
				return textForMenu45();
			case 51:
				return textForMenu51();
			case 55:
				return textForMenu55();
			case 60:
				return textForMenu60();
			case 63:
				return textForMenu63();
			case 66:
				return textForMenu66();
			case 68:
				return textForMenu68();
			case 70:
				return textForMenu70();
			case 72:
				return textForMenu72();
			case 77:
				return textForMenu77();
			case 80:
				return textForMenu80();
			case 82:
				return textForMenu82();
			case 95:
				return textForMenu95();
			case 97:
				return textForMenu97();
			default:
				return null;
		}
	}

	public static final int getCurrentValue() {
		switch (getMenuId()) {
			case 4:
				return menu4Value;
			case 16:
				return menu16Value;
			case 17:
				return menu17Value;
			case 18:
				return menu17Value;
			case 40:
				return menu16Value;
			case 48:
				return menu48Value;
			case 52:
				return menu48Value;
			case 61:
				return menu61Value;
			default:
				return getDefaultValue();
		}
	}

	public static final void setCurrentValue(int value) {
		int previous = getCurrentValue();
		switch (getMenuId()) {
			case 4:
				menu4Value = value;
				break;
			case 16:
				menu16Value = value;
				break;
			case 17:
				menu17Value = value;
				break;
			case 18:
				menu17Value = value;
				break;
			case 40:
				menu16Value = value;
				break;
			case 48:
				menu48Value = value;
				break;
			case 52:
				menu48Value = value;
				break;
			case 61:
				menu61Value = value;
				break;
			default:
				setDefaultValue(value);
				break;
		}
		if (value != previous) {
			onValueChanged();
		}
	}

	public static final int getCurrentLimit() {
		switch (getMenuId()) {
			case 4:
				return limitFor4();
			case 16:
				return limitFor16();
			case 17:
				return limitFor17();
			case 18:
				return limitFor17();
			case 40:
				return limitFor16();
			case 48:
				return limitFor48();
			case 52:
				return limitFor48();
			case 61:
				return limitFor61();
			default:
				return defaultLimit();
		}
	}

	public static final int valueAt(int index) {
		return getValue(index);
	}

	public static final String getCurrentText(int value) {
		switch (getMenuId()) {
			case 4:
				return valueText4(value);
			case 16:
				return valueText16();
			case 17:
				return valueText17();
			case 18:
				return valueText17();
			case 40:
				return valueText16();
			case 48:
				return valueText48();
			case 52:
				return valueText48();
			case 61:
				return valueText61(value);
			default:
				return defaultValueText(value);
		}
	}

	public final void runTask(int task) {
		try {
			switch (task) {
				case 0:
					startup();
					return;
				case 1:
					return;
				case 2:
					{
						Thread.sleep(500L);
						loadResource("/fnt");
						int pos = 4;
						byte fontCount;
						// The font count is the signed byte at offset 3 of the resource; entries
						// begin at offset 4, each prefixed by a big-endian 16-bit size.
						fontData = new byte[fontCount = resourceData[3]][];
						for (int n = 0; n < fontCount; n++) {
							int size = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
							fontData[n] = new byte[size];
							System.arraycopy(resourceData, pos, fontData[n], 0, size);
							pos += size;
						}
						byte infoCount = resourceData[pos++];
						for (int n = 0; n < infoCount; n++) {
							int size = (resourceData[pos++] & 0xff) << 8 | resourceData[pos++] & 0xff;
							fontInfo[n] = new byte[size];
							System.arraycopy(resourceData, pos, fontInfo[n], 0, size);
							pos += size;
						}
						// entries starting with 0 use a system font: face, style and size bits
						for (int n = 0; n < 3; n++) {
							if (fontInfo[n][0] == 0) {
								byte style = fontInfo[n][1];
								fonts[n] = Font.getFont(style & 0x60, style & 7, style & 0x18);
							}
						}
						DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
						stream.skipBytes(3);
						outfitCount = stream.readUnsignedShort();
						outfitInfo = new byte[outfitCount][];
						outfitFlags = new byte[outfitCount];
						outfitImages = new Image[outfitCount];
						for (int n = 0; n < outfitCount; n++) {
							byte[] info = new byte[6];
							// Only bytes 2..4 of each six-byte record come from the stream; bytes
							// 0, 1 and 5 are filled from animation headers below.
							readBytes(stream, info, 2, 3);
							outfitInfo[n] = info;
						}
						int animationCount = stream.readUnsignedShort();
						for (int n = 0; n < animationCount; n++) {
							byte[] header = new byte[9];
							readBytes(stream, header, 0, 9);
							byte frameCount = stream.readByte();
							byte[] frames = new byte[frameCount << 2];
							readBytes(stream, frames, 0, frameCount << 2);
							int stepCount = stream.readUnsignedShort();
							byte[] steps = new byte[stepCount << 1];
							readBytes(stream, steps, 0, stepCount << 1);
							// Stored layout: 9-byte header, frame count, 4 bytes per frame,
							// big-endian step count, then 2 bytes per step.
							byte[] animation = new byte[10 + (frameCount << 2) + 2 + (stepCount << 1)];
							animations[n] = animation;
							System.arraycopy(header, 0, animation, 0, 9);
							animation[9] = frameCount;
							System.arraycopy(frames, 0, animation, 10, frameCount << 2);
							animation[10 + (frameCount << 2)] = (byte) (stepCount >> 8);
							animation[10 + (frameCount << 2) + 1] = (byte) stepCount;
							System.arraycopy(steps, 0, animation, 10 + (frameCount << 2) + 2, stepCount << 1);
							int partCount = getPartCount(n);
							for (int part = 0; part < partCount; part++) {
								int outfit = getPartIndex(n, part);
								outfitInfo[outfit][0] = header[0];
								outfitInfo[outfit][1] = header[1];
								outfitInfo[outfit][5] = header[8];
							}
						}
						int paletteCount;
						palettes = new byte[paletteCount = stream.readUnsignedShort()][];
						for (int n = 0; n < paletteCount; n++) {
							int size;
							// Each palette entry is three bytes, so the stored count is multiplied
							// by 3.
							byte[] palette = new byte[size = stream.readUnsignedShort() * 3];
							readBytes(stream, palette, 0, size);
							palettes[n] = palette;
						}
						stream.close();
						initRequest();
						prepare();
						DataInputStream textStream = new DataInputStream(instance.getClass()
								.getResourceAsStream(new StringBuffer().append('/').append(getTextResourceName()).toString()));
						textStream.readUnsignedByte();
						textStream.readUnsignedByte();
						textStream.readUnsignedByte();
						int entryCount = textStream.readUnsignedShort();
						// Offsets count from the start of the text stream: three header bytes plus
						// the two-byte entry count make 5.
						int offset = 5;
						for (int n = 0; n < entryCount; n++) {
							int id = textStream.readUnsignedShort();
							offset += 2;
							// Each offset points at the length field of the entry, just after its
							// id.
							textOffsets[id] = offset;
							int length = textStream.readUnsignedShort();
							textStream.skipBytes(length);
							offset += 2 + length;
						}
						textStream.close();
						// Keeps the loading screen up until at least about nine seconds have
						// elapsed; waits under 100 ms are skipped.
						for (int delay = 9000 - elapsedMillis(); delay >= 100; delay = 9000 - elapsedMillis()) {
							Thread.sleep(delay);
						}
						synchronized (lock) {
							setScreen(69);
						}
						return;
					}
				default:
					return;
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public final void run() {
		int index;
		synchronized (threads) {
			Thread current = Thread.currentThread();
			index = -1;
			// A thread finds its task number by its slot; a thread not in any of the four slots
			// returns at once.
			for (int n = 0; n < 4; n++) {
				if (threads[n] == current) {
					index = n;
					break;
				}
			}
			if (index == -1) {
				return;
			}
		}
		try {
			runTask(index);
		} catch (Exception e) {
			// a failed task only ends its own thread
		}
		synchronized (threads) {
			// If startThread has since put a new thread in this slot, the slot is left to it.
			if (!isThreadReplaced(index)) {
				clearThread(index);
			}
		}
	}

	public static final boolean isThreadReplaced(int index) {
		boolean replaced;
		synchronized (threads) {
			replaced = threads[index] != Thread.currentThread();
		}
		return replaced;
	}

	public static final void clearThread(int index) {
		synchronized (threads) {
			threads[index] = null;
		}
	}

	public static final void startThread(int index) {
		startThread(index, 1);
	}

	public static final void startThread(int index, int priority) {
		Thread thread = new Thread(instance);
		thread.setPriority(priority);
		synchronized (threads) {
			// The slot is set before start so the new thread finds itself in run.
			threads[index] = thread;
		}
		thread.start();
	}

	public void destroyApp(boolean unconditional) {
		onDestroy();
	}

	public void startApp() {
		onStart();
	}

	public static final void clearScreen() {
		// The screen is taken as a fixed 352x416 area, filled white.
		setClip(mainGraphics, 0, 0, 352, 416);
		mainGraphics.setColor(16777215);
		fillRect(mainGraphics, 0, 0, 352, 416);
	}

	public void pauseApp() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public static final void advance() {
		synchronized (lock) {
			showCount++;
			refresh();
		}
	}

	/* Waits until no other thread holds the lock. */
	public static final void waitForLock() {
		// An empty synchronized block blocks until the lock is free, then releases it at once.
		synchronized (lock) {}
	}

	public static final void pause() {
		synchronized (lock) {
			pauseGame();
		}
	}

	public static final void paintScreen(Graphics graphics, int x, int y) {
		synchronized (lock) {
			paintBackground(graphics, x, y);
			if (isBarVisible()) {
				paintStatusBar(graphics);
			}
			paintContent(graphics, x, y);
			paintOverlay(graphics, x, y);
		}
	}

	private static final void paintStatusBar(Graphics graphics) {
		int height = barHeight(44, 138);
		graphics.setColor(0);
		// The bar sits at the bottom of the 416-pixel screen, its height given by barHeight.
		fillRect(graphics, 0, 416 - height, 352, height);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 416 - height + 2, 350, 416 - height + 2);
		graphics.setFont(getFont());
		graphics.drawString(getStatusText(), 176, 416 - height + 6, 17);
		graphics.drawString(getHintText(), 2, 414, 36);
	}

	public static final boolean isBarVisible() {
		if (state == 2) {
			return true;
		}
		return false;
	}
}
