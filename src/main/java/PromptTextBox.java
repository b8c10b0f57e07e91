import javax.microedition.lcdui.Graphics;

/**
 * The text box of a prompt state. The text is broken into lines of the box width; the lines
 * that fit are shown from firstVisibleLine on. UP and DOWN scroll one line, and while more text
 * follows, the box offers its item, which turns to the next page (close).
 */
class PromptTextBox {
	/**
	 * One box at a time: the scroll state below is static and belongs to current.
	 */
	public static PromptTextBox current;		// the box on screen; exitState clears it
	public static int firstVisibleLine;		// first line shown
	public static int frameTime;		// set to 0 with the box (initTextBox); the box keeps no time
	public static boolean dirty;		// the text must be broken into lines again
	public static boolean hasMoreBelow;		// lines follow the last one shown
	
	public long boxRect;		// the box, as packRect
	public int boxWidth;		// its width
	public int boxHeight;		// its height
	public int headingFont;		// font of lines that open with "{h}"
	public int bodyFont;		// font of the other lines
	public int anchorFlags;		// text anchor, as for drawText
	private final int pageItemCode;		// item that turns the page
	private String text = "";
	private boolean hasSoftHyphens;		// the text holds soft hyphens '_'
	private short[] lineLengths;		// length of each line
	private int[] lineOffsets;		// offset of each line
	private int[] lineTops;		// top of each line; tops[lineCount] is the text height
	private int lineCount;
	private int lastPageTopLine;		// first line of the last page
	
	public PromptTextBox(int pageItemCode) {
		this.pageItemCode = pageItemCode;
	}
	
	// The box is drawn again on the next paint
	public static void invalidate() {
		AppTHQMXTV.requestRepaint(true);
	}
	
	public static boolean hasMoreAbove() {
		return current != null && firstVisibleLine > 0;
	}
	
	public void setText(String s) {
		text = s == null ? "" : s;
		current = this;
		firstVisibleLine = 0;
		dirty = true;
	}
	
	// Called each frame of the state
	public void update() {
		layout();
		int dir = AppTHQMXTV.dirY(AppTHQMXTV.getPressedDirection());
		// A press is taken only when it moved the box. At the top or the bottom, the state still
		// gets it.
		if (dir != 0 && scrollTo(firstVisibleLine + dir)) {
			// One press moves one line
			AppTHQMXTV.clearHeld();
			AppTHQMXTV.clearPressed();
		}
	}
	
	// Drawn inside the box's section, so at 0, 0
	public void draw(Graphics g) {
		layout();
		int first = firstVisibleLine;
		int count = countFittingLines(first);
		if (count == 0) {
			return;
		}
		int total = lineTops[first + count] - lineTops[first];
		int spacing = lineTops[first + 1] - lineTops[first];
		int top = 0;
		// As in drawText: flag 2 centres the lines and flag 0x20 puts them at the bottom while
		// they fit; the lines are anchored by the same flags
		if ((anchorFlags & 2) != 0) {
			// Box 100 high, 3 lines of 20: total 60, spacing 20, so top = 50 - 30 + 10 = 30.
			top = (boxHeight >> 1) - (total >> 1) + (spacing >> 1);
		} else if ((anchorFlags & 0x20) != 0) {
			top = boxHeight - total + spacing;
		}
		AppTHQMXTV.drawGlyphs(g, 0, top, text, lineOffsets[first], lineLengths, -1, first, count, headingFont, bodyFont, anchorFlags, hasSoftHyphens);
	}
	
	// The box's item while more text follows, else -128
	public int getPageItemCode() {
		layout();
		return firstVisibleLine < lastPageTopLine ? pageItemCode : -128;
	}
	
	// The item was chosen: next page
	public void turnPage() {
		layout();
		// The jump is clamped to lastPageTopLine, so the last page still fills the box.
		scrollTo(firstVisibleLine + countFittingLines(firstVisibleLine));
	}
	
	private boolean scrollTo(int line) {
		if (line > lastPageTopLine) {
			line = lastPageTopLine;
		}
		if (line < 0) {
			line = 0;
		}
		if (line == firstVisibleLine) {
			return false;
		}
		firstVisibleLine = line;
		hasMoreBelow = firstVisibleLine < lastPageTopLine;
		invalidate();
		return true;
	}
	
	// Number of lines from first that fit the box height, at least one
	private int countFittingLines(int first) {
		int n = 0;
		// n == 0 lets the first line in even when it is taller than the box.
		while (first + n < lineCount && (n == 0 || lineTops[first + n + 1] - lineTops[first] <= boxHeight)) {
			n++;
		}
		return n;
	}
	
	private void layout() {
		if (!dirty) {
			return;
		}
		int length = text.length();
		// Each line holds at least one char (n > 0), so there are at most length lines. lineTops
		// needs one entry more.
		lineLengths = new short[length + 1];
		lineOffsets = new int[length + 1];
		lineTops = new int[length + 2];
		lineCount = 0;
		int offset = 0;
		int font = -1;
		while (offset < length) {
			font = AppTHQMXTV.pickLineFont(font, text, offset, headingFont, bodyFont);
			int n = AppTHQMXTV.measureLine(font, boxWidth, text, offset);
			// A line that cannot be measured ends the layout, and the rest of the text is not
			// shown.
			if (n <= 0) {
				break;
			}
			lineLengths[lineCount] = (short) n;
			lineOffsets[lineCount] = offset;
			lineTops[lineCount + 1] = lineTops[lineCount] + AppTHQMXTV.getFontLineSpacing(font);
			lineCount++;
			offset += n;
		}
		// The last page is the longest tail of lines that fits the box
		lastPageTopLine = lineCount;
		while (lastPageTopLine > 0 && lineTops[lineCount] - lineTops[lastPageTopLine - 1] <= boxHeight) {
			lastPageTopLine--;
		}
		// When even the last line alone is too tall, the last page starts at that line. Empty text
		// gives 0.
		if (lastPageTopLine == lineCount && lineCount > 0) {
			lastPageTopLine--;
		}
		// A new layout can end the text above the line shown.
		if (firstVisibleLine > lastPageTopLine) {
			firstVisibleLine = lastPageTopLine;
		}
		hasSoftHyphens = AppTHQMXTV.hasUnderscore(text);
		hasMoreBelow = firstVisibleLine < lastPageTopLine;
		dirty = false;
	}
}
