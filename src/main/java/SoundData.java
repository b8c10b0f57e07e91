// One entry of the /audio table
class SoundData {
	public final int id;		// slot of the sound
	public final int group;		// sound group 0..2
	public final int playPriority;		// priority against the group's current sound
	public final boolean looped;
	public final boolean restartsWhenEnded;		// started again each time its play-through ends
	public final int owner;		// slot whose sample it plays, its own slot when it has one
	public final int dataOffset;		// position of the sample's length in /audio
	
	// The fourth byte of the entry is not used
	public SoundData(int id, int group, int playPriority, int unused, boolean looped, boolean restartsWhenEnded, int owner, int dataOffset) {
		// All fields are final, so an attached sound cannot change under a channel.
		this.id = id;
		this.group = group;
		this.playPriority = playPriority;
		this.looped = looped;
		this.restartsWhenEnded = restartsWhenEnded;
		this.owner = owner;
		this.dataOffset = dataOffset;
	}
}
