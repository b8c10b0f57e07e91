// Stand-in for Nokia's UI API (com.nokia.mid.ui), written for this project: only the members
// the game calls. It is not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;		// counter-clockwise
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;
	
	// manipulation: a rotation plus flip bits; the flips apply to the rotated image
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
