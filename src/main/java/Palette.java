// Colours of the race scene and of the level list. Per-theme tables have 4 entries: mode 2
// takes the theme from trackNumber >> 1.
class Palette {
	// Spray thrown back by a driving wheel, 3 per theme, from young to old
	public static final int[] sprayColors = {
		0xa8783c, 0x8b5a2b, 0x6b4423,
		0xf0dcaa, 0xd7b982, 0xb9965f,
		0x846c4c, 0x645038, 0x483828,
		0x9a9a90, 0x7a7a70, 0x5a5a52
	};
	// Dust of the bursts, per theme; the first 3 are also the exhaust puffs, young to old
	public static final int[] dustColors = {0xd2c3a5, 0xaa9678, 0x82705a, 0x9a968c};
	// Spark streaks of the finish fountains, young to old
	public static final int[] sparkColors = {0xffffc8, 0xffc846, 0xff7814};
	// Sparks of the finish fountains, young to old
	public static final int[] debrisColors = {0xffffff, 0xfff08c, 0xffc83c, 0xff8c1e, 0xdc4614, 0x8c2814};
	// Boost exhaust flame, young to old
	public static final int[] heatColors = {0xffffb4, 0xffb432, 0xe6501e};
	// Ground below the track, per theme
	public static final int[] groundColors = {0x6b4423, 0xa67c45, 0x3a2c1e, 0x50504a};
	// Fill below the hills, per theme
	public static final int[] hillColors = {0x4f7f3a, 0xb08850, 0x283c28, 0x5a6450};
	// Background of the rows of the level list (class 0..3)
	public static final int[] levelRowColors = {0x2e7d32, 0x9e9d24, 0xe65100, 0xb71c1c};
}
