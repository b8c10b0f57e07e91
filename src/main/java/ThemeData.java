// Sky and road colours of the track themes (4: mode 2 takes the theme from trackNumber >> 1)
class ThemeData {
	/**
	 * Each array is indexed by theme 0..3, so keep all three the same length.
	 */
	public static final int[] skyTopColors = {0x3c82dc, 0xe6782d, 0x101848, 0x5a6e8c};
	public static final int[] skyBottomColors = {0xbee1ff, 0xffdca0, 0x3c4c8c, 0xc8d2dc};
	public static final int[] roadColors = {0x8b5a2b, 0xc8a060, 0x5a4632, 0x6e6e64};
}
