import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's screen: paints, keys and hiding are passed to the game
class GameCanvas extends Canvas {
	public GameCanvas() {
		// The game draws all of the 352x416 screen, soft-key labels included
		setFullScreenMode(true);
	}
	
	protected void paint(Graphics g) {
		AppTHQMXTV.paintScreen(g, getWidth(), getHeight());
	}
	
	protected void keyPressed(int keyCode) {
		// Raw key codes: the game maps them itself.
		AppTHQMXTV.pressKey(keyCode);
	}
	
	protected void keyReleased(int keyCode) {
		AppTHQMXTV.releaseKey(keyCode);
	}
	
	// A call or another screen hides the game: it suspends itself
	protected void hideNotify() {
		AppTHQMXTV.pause();
	}
	
	/**
	 * Asks for a paint. The game loop also waits until it is done, so each tick is drawn once.
	 * The other callers hold lock, which paint takes too, so waiting there would deadlock.
	 */
	public void refresh() {
		repaint();
		if (Thread.currentThread() == AppTHQMXTV.threads[0]) {
			// serviceRepaints returns only after paint has run, which keeps the loop in step with
			// the screen.
			serviceRepaints();
		}
	}
}
