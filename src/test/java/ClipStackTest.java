import static org.junit.Assert.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clip stack the painters nest their panels with. Packed rectangles are absolute screen
 * positions; each push moves the origin to the panel and can only narrow the clip; each pop
 * brings back the enclosing panel. Runs under the game's lock, so no paint of the game interleaves.
 */
public class ClipStackTest {
	static Graphics g;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.waitBank(2, 5000);
		// An image of its own, so the device screen is not drawn on.
		g = Image.createImage(352, 416).getGraphics();
	}

	static void assertFrame(int x, int y, int clipX, int clipY, int width, int height) {
		assertEquals("translate x", x, g.getTranslateX());
		assertEquals("translate y", y, g.getTranslateY());
		assertEquals("clip", clipX + "," + clipY + " " + width + "x" + height,
				g.getClipX() + "," + g.getClipY() + " " + g.getClipWidth() + "x" + g.getClipHeight());
	}

	@Test
	public void packedRectanglesNestAndUnwind() {
		// The lock keeps the game's own paint from moving the clip between the steps.
		synchronized (AppTHQMXTV.lock) {
			AppTHQMXTV.beginFrame(g);
			assertEquals(AppTHQMXTV.packRect(0, 0, 352, 416), AppTHQMXTV.getClip());
			long panel = AppTHQMXTV.packRect(20, 30, 100, 80);
			assertEquals(100, AppTHQMXTV.rectWidth(panel));
			assertEquals(80, AppTHQMXTV.rectHeight(panel));
			AppTHQMXTV.pushClip(panel);
			assertFrame(20, 30, 0, 0, 100, 80);
			// screenWidth follows the panel pushed last.
			assertEquals(100, AppTHQMXTV.screenWidth);
			// an absolute rectangle reaching out of the panel is cut to the panel
			AppTHQMXTV.pushClip(AppTHQMXTV.packRect(50, 40, 200, 100));
			// The panel ends at 120, 110, so the clip is 120 - 50 = 70 wide and 110 - 40 = 70
			// high. getClip still gives the full 200 x 100 asked for.
			assertFrame(50, 40, 0, 0, 70, 70);
			assertEquals(200, AppTHQMXTV.rectWidth(AppTHQMXTV.getClip()));
			assertEquals(100, AppTHQMXTV.screenHeight);
			AppTHQMXTV.popClip();
			assertFrame(20, 30, 0, 0, 100, 80);
			// The pop also brings back the panel's screen size.
			assertEquals(80, AppTHQMXTV.screenHeight);
			AppTHQMXTV.popClip();
			assertFrame(0, 0, 0, 0, 352, 416);
			assertEquals(AppTHQMXTV.packRect(0, 0, 352, 416), AppTHQMXTV.getClip());
		}
	}

	@Test
	public void shiftedRowCarriesWhatIsPushedInsideIt() {
		synchronized (AppTHQMXTV.lock) {
			AppTHQMXTV.beginFrame(g);
			// a list row: the row template moved down by row * height (drawMenuItem)
			AppTHQMXTV.pushClip(AppTHQMXTV.packRect(20, 30, 100, 40), 0, 80);
			// The row offset moves y from 30 to 30 + 80 = 110.
			assertFrame(20, 110, 0, 0, 100, 40);
			// the lock icon is placed by its absolute template position, so it moves with the row
			AppTHQMXTV.pushClip(AppTHQMXTV.packRect(90, 35, 20, 20));
			// The template y 35 plus the row's 80 gives 115.
			assertFrame(90, 115, 0, 0, 20, 20);
			AppTHQMXTV.popClip();
			// a rectangle relative to the row (the text box of the prompt)
			AppTHQMXTV.pushClip(2, 4, 10, 10);
			// Relative to the row: 20 + 2 and 110 + 4.
			assertFrame(22, 114, 0, 0, 10, 10);
			AppTHQMXTV.popClip();
			AppTHQMXTV.popClip();
			assertFrame(0, 0, 0, 0, 352, 416);
			// a push left open at the end of a frame does not leak into the next one
			AppTHQMXTV.pushClip(AppTHQMXTV.packRect(20, 30, 100, 40));
			// beginFrame empties the stack, so the open push above is dropped.
			AppTHQMXTV.beginFrame(g = Image.createImage(352, 416).getGraphics());
			AppTHQMXTV.pushClip(AppTHQMXTV.packRect(20, 30, 100, 40));
			assertFrame(20, 30, 0, 0, 100, 40);
			AppTHQMXTV.popClip();
		}
	}
}
