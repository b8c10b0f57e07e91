// A track marker (checkpoint, lap line or finish flag), in world coordinates
class TrackMarker {
	public int x;
	public int y;
	/**
	 * The two sides take markers separately, so one side taking a marker leaves it for the other.
	 */
	public int playerMarkerType;		// marker type for the player, -1 once taken
	public int opponentMarkerType;		// the same for the opponent
	public int initialMarkerType;		// type both are reset to
}
