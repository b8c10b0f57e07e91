// A track marker (checkpoint, lap line or finish flag), in world coordinates
class AnimFrame {
	public int x;
	public int y;
	public int primaryState;		// marker type for the player, -1 once taken
	public int secondaryState;		// the same for the opponent
	public int initialState;		// type both are reset to
}
