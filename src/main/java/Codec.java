import javax.microedition.lcdui.Graphics;

/**
 * The text box of a prompt state. The text is broken into lines of the box width; the lines
 * that fit are shown from lastPaintTime on. UP and DOWN scroll one line, and while more text
 * follows, the box offers its item, which turns to the next page (close).
 */
class Codec {
	public static Codec current;		// the box on screen; exitState clears it
	public static int frameIndex;		// first line shown
	public static int frameTime;		// set to 0 with the box (initTextBox); the box keeps no time
	public static boolean dirty;		// the text must be broken into lines again
	public static boolean hasMoreBelow;		// lines follow the last one shown
	
	public long packed;		// the box, as packRect
	public int high;		// its width
	public int low;		// its height
	public int x;		// font of lines that open with "{h}"
	public int y;		// font of the other lines
	public int flags;		// text anchor, as for drawText
	private final int code;		// item that turns the page
	private String text = "";
	private boolean hyphens;		// the text holds soft hyphens '_'
	private short[] lens;		// length of each line
	private int[] starts;		// offset of each line
	private int[] tops;		// top of each line; tops[lineCount] is the text height
	private int lineCount;
	private int lastPage;		// first line of the last page
	
	public Codec(int code) {
		this.code = code;
	}
	
	// The box is drawn again on the next paint
	public static void invalidate() {
		AppTHQMXTV.requestRepaint(true);
	}
	
	public static boolean hasMoreAbove() {
		return current != null && frameIndex > 0;
	}
	
	public void setText(String s) {
		text = s == null ? "" : s;
		current = this;
		frameIndex = 0;
		dirty = true;
	}
	
	// Called each frame of the state
	public void update() {
		layout();
		int dir = AppTHQMXTV.dirY(AppTHQMXTV.getPressedDirection());
		if (dir != 0 && scrollTo(frameIndex + dir)) {
			// One press moves one line
			AppTHQMXTV.clearHeld();
			AppTHQMXTV.clearPressed();
		}
	}
	
	// Drawn inside the box's section, so at 0, 0
	public void draw(Graphics g) {
		layout();
		int first = frameIndex;
		int count = shown(first);
		if (count == 0) {
			return;
		}
		int total = tops[first + count] - tops[first];
		int spacing = tops[first + 1] - tops[first];
		int top = 0;
		// As in drawText: flag 2 centres the lines and flag 0x20 puts them at the bottom while
		// they fit; the lines are anchored by the same flags
		if ((flags & 2) != 0) {
			top = (low >> 1) - (total >> 1) + (spacing >> 1);
		} else if ((flags & 0x20) != 0) {
			top = low - total + spacing;
		}
		AppTHQMXTV.drawGlyphs(g, 0, top, text, starts[first], lens, -1, first, count, x, y, flags, hyphens);
	}
	
	// The box's item while more text follows, else -128
	public int getCurrentCode() {
		layout();
		return frameIndex < lastPage ? code : -128;
	}
	
	// The item was chosen: next page
	public void close() {
		layout();
		scrollTo(frameIndex + shown(frameIndex));
	}
	
	private boolean scrollTo(int line) {
		if (line > lastPage) {
			line = lastPage;
		}
		if (line < 0) {
			line = 0;
		}
		if (line == frameIndex) {
			return false;
		}
		frameIndex = line;
		hasMoreBelow = frameIndex < lastPage;
		invalidate();
		return true;
	}
	
	// Number of lines from first that fit the box height, at least one
	private int shown(int first) {
		int n = 0;
		while (first + n < lineCount && (n == 0 || tops[first + n + 1] - tops[first] <= low)) {
			n++;
		}
		return n;
	}
	
	private void layout() {
		if (!dirty) {
			return;
		}
		int length = text.length();
		lens = new short[length + 1];
		starts = new int[length + 1];
		tops = new int[length + 2];
		lineCount = 0;
		int offset = 0;
		int font = -1;
		while (offset < length) {
			font = AppTHQMXTV.pickLineFont(font, text, offset, x, y);
			int n = AppTHQMXTV.measureLine(font, high, text, offset);
			if (n <= 0) {
				break;
			}
			lens[lineCount] = (short) n;
			starts[lineCount] = offset;
			tops[lineCount + 1] = tops[lineCount] + AppTHQMXTV.getFontLineSpacing(font);
			lineCount++;
			offset += n;
		}
		// The last page is the longest tail of lines that fits the box
		lastPage = lineCount;
		while (lastPage > 0 && tops[lineCount] - tops[lastPage - 1] <= low) {
			lastPage--;
		}
		if (lastPage == lineCount && lineCount > 0) {
			lastPage--;
		}
		if (frameIndex > lastPage) {
			frameIndex = lastPage;
		}
		hyphens = AppTHQMXTV.hasUnderscore(text);
		hasMoreBelow = frameIndex < lastPage;
		dirty = false;
	}
}
