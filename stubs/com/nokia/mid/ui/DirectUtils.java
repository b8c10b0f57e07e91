// Stand-in for Nokia's UI API (com.nokia.mid.ui), written for this project: only the members
// the game calls, done with MIDP 2.0's Graphics.drawRegion. It is not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	// MIDP transform for each rotation (0, 90, 180, 270 counter-clockwise) and flip (none,
	// horizontal, vertical, both). MIDP mirrors first and then turns clockwise.
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
		Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90,
		Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR, Sprite.TRANS_NONE,
		Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270
	};
	
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int rotation = (manipulation & 0x1ff) / 90 & 3;
				int flip = manipulation >> 13 & 3;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[rotation << 2 | flip], x, y, anchor);
			}
		};
	}
}
