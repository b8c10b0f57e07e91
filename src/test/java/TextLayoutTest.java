import static org.junit.Assert.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text layout with the shipped block fonts. In font 1 a glyph is 8 pixels plus 1 of spacing and
 * a space 4, so "aaaa" measures 35 and each further glyph 9.
 */
public class TextLayoutTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
		Game.press(Game.SOFT_LEFT);
		// the fonts are loaded on the way to the main menu
		Game.waitBank(7, 20000);
	}

	/**
	 * Returns how many characters from offset fit on a line of the given width in font 1. It is
	 * called under the game's lock because the game keeps running alongside.
	 */
	static int fit(String text, int width, int offset) {
		synchronized (AppTHQMXTV.lock) {
			return AppTHQMXTV.measureLine(1, width, text, offset);
		}
	}

	@Test
	public void linesBreakAfterSpacesHyphensAndSoftHyphens() {
		assertEquals(5, fit("ab cd", 1000, 0));
		// "aaaa " is 39 wide and "bbbb" adds 36, giving 75 > 60, so the line breaks after the
		// space.
		assertEquals(5, fit("aaaa bbbb", 60, 0));
		// From offset 5 only "bbbb" is left.
		assertEquals(4, fit("aaaa bbbb", 60, 5));
		assertEquals(5, fit("aaaa-bbbb", 60, 0));
		assertEquals(5, fit("aaaa_bbbb", 60, 0));
		// a soft hyphen that is not a break takes no room: "aabb" is 35 wide
		assertEquals(5, fit("aa_bb", 36, 0));
		// '|' ends the line and is counted with it.
		assertEquals(3, fit("ab|cd", 1000, 0));
		// the line is full at the first of two spaces: both stay on it, "bbbb" starts the next
		assertEquals(6, fit("aaaa  bbbb", 36, 0));
	}

	@Test
	public void numbersAndClosingMarksStayOnTheLine() {
		// no break inside "12 34", nor before "!": both lines break after "ab " / "aa "
		assertEquals(3, fit("ab 12 34", 55, 0));
		assertEquals(3, fit("aa bb !", 50, 0));
	}

	@Test
	public void tagsTakeNoRoomButTabsAndIndentsDo() {
		assertEquals(7, fit("{c}aabb", 40, 0));
		// {t} moves on to the next 35-pixel stop, so "bb" no longer fits
		assertEquals(4, fit("a{t}bb", 40, 0));
		// the lines after the first of an {i} paragraph start 35 pixels in
		assertEquals(2, fit("1.{i}aaaa bbbb", 60, 10));
		// a placeholder not yet replaced ends the text
		assertEquals(11, fit("Version {0}", 1000, 0));
	}

	@Test
	public void headingFontForParagraphsOpeningWithH() {
		String text = "{h}Big title|body text|{h}Next";
		// Offsets 0, 13 and 23 start the three paragraphs; 7 lies inside the heading and 18 inside
		// the body.
		assertEquals(0, AppTHQMXTV.pickLineFont(-1, text, 0, 0, 2));
		assertEquals(0, AppTHQMXTV.pickLineFont(-1, text, 7, 0, 2));
		assertEquals(0, AppTHQMXTV.pickLineFont(0, text, 7, 0, 2));
		assertEquals(2, AppTHQMXTV.pickLineFont(0, text, 13, 0, 2));
		assertEquals(2, AppTHQMXTV.pickLineFont(-1, text, 18, 0, 2));
		assertEquals(0, AppTHQMXTV.pickLineFont(2, text, 23, 0, 2));
		// three lines: heading font 0, body font 2, heading font 0
		synchronized (AppTHQMXTV.lock) {
			int total = AppTHQMXTV.measureLines(1000, 1000, text, 0, 2);
			assertEquals(2 * AppTHQMXTV.getFontLineSpacing(0) + AppTHQMXTV.getFontLineSpacing(2), total);
		}
	}

	/** Left, right, top and bottom ends of what drawText paints in a 100x100 image. */
	static int[] painted(String text, int y, int width, int height, int flags) {
		synchronized (AppTHQMXTV.lock) {
			Image image = Image.createImage(100, 100);
			Graphics g = image.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, 100, 100);
			AppTHQMXTV.drawText(g, 0, y, width, height, text, 1, 1, flags);
			int[] pixels = new int[100 * 100];
			image.getRGB(pixels, 0, 100, 0, 0, 100, 100);
			// The ends start out of range, so an empty paint returns {100, -1, 100, -1}.
			int[] ends = {100, -1, 100, -1};
			for (int i = 0; i < pixels.length; i++) {
				// getRGB returns ARGB; only the colour bits decide whether a pixel was painted.
				if ((pixels[i] & 0xffffff) != 0) {
					ends[0] = Math.min(ends[0], i % 100);
					ends[1] = Math.max(ends[1], i % 100);
					ends[2] = Math.min(ends[2], i / 100);
					ends[3] = Math.max(ends[3], i / 100);
				}
			}
			return ends;
		}
	}

	/** Left and right ends of what drawText paints in a 100x100 box. */
	static String drawn(String text, int width) {
		int[] ends = painted(text, 0, width, 100, 6);
		return ends[0] + ".." + ends[1];
	}

	@Test
	public void eachLineIsDrawnAsItsTagsSay() {
		// glyph blocks are 6 pixels wide: "ab" covers 0..14
		assertEquals("0..14", drawn("ab", 100));
		// The 15-pixel span is centred in 100: (100 - 15) / 2 = 42.
		assertEquals("42..56", drawn("{c}ab", 100));
		assertEquals("0..56", drawn("{c}ab|{l}cd", 100));
		assertEquals("0..97", drawn("ab{r}cd", 100));
		assertEquals("35..49", drawn("{t}ab", 100));
		// a soft hyphen shows as "-" only where the line breaks
		assertEquals("0..68", drawn("aaaa_bbbb", 100));
		assertEquals("0..41", drawn("aaaa_bbbb", 60));
	}

	@Test
	public void placeholdersTakeTheirArgument() {
		StringBuffer text = new StringBuffer("{1}: {0} of {0}, {12}{2");
		// every {0}, but not the {0} that the argument brings in
		AppTHQMXTV.replaceArgument(text, 0, "{0}x");
		assertEquals("{1}: {0}x of {0}x, {12}{2", text.toString());
		// An empty argument removes the placeholder.
		AppTHQMXTV.replaceArgument(text, 1, "");
		assertEquals(": {0}x of {0}x, {12}{2", text.toString());
		// "{12}" is matched whole, not as {1}; the unclosed "{2" is left as it is.
		AppTHQMXTV.replaceArgument(text, 12, "z");
		assertEquals(": {0}x of {0}x, z{2", text.toString());
	}

	@Test(timeout = 5000)
	public void anUnreadableTextFileEndsTheLoadingPass() {
		// An empty stream; the timeout fails the test if the loading pass never ends.
		AppTHQMXTV.dataStream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(new byte[0]));
		AppTHQMXTV.loadCursor = 0;
		assertTrue(AppTHQMXTV.readNextText());
		assertNull(AppTHQMXTV.dataStream);
	}

	@Test
	public void bottomAlignedTextEndsAtTheFootOfItsBox() {
		// the box is 40 high from y 50
		int[] ends = painted("ab", 50, 100, 40, 0x20 | 4);
		assertTrue(ends[2] + ".." + ends[3], ends[2] >= 50 && ends[3] < 90 && ends[3] > 80);
	}
}
