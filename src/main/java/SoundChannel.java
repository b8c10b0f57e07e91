/**
 * A playback channel. The low and high arguments are the two parameter fields of a sound
 * command: high (0..127) is the volume in percent, low (0..32767) the ramp time in ms, which
 * the channels do not apply.
 */
abstract class SoundChannel {
	public SoundData sound;		// attached sound
	public int playVolume;		// volume of the current play, given again when it is restarted
	
	// Started and not stopped. A paused or finished sound stays active until it is stopped.
	public abstract boolean isActive();
	
	// The current play-through has ended
	public abstract boolean hasPlayThroughEnded();
	
	// ms played, or -1 once the play-through has ended
	public abstract long getElapsed();
	
	// Priority of the sound playing, 0 when idle
	public abstract int currentPriority();
	
	// Starts the attached sound; false keeps the command queued
	public abstract boolean tryPlay(int rampMillis, int volume);
	
	// New parameters for the sound playing
	public abstract void setParams(int rampMillis, int volume);
	
	public abstract void attach(SoundData data);
	
	/**
	 * The ramp time is not applied; the sound stops at once.
	 */
	public abstract void stopWithRamp(int rampMillis);
	
	/**
	 * Ends the play and leaves the channel inactive.
	 */
	public abstract void stop();
	
	// true: the game is suspended; false: the sound's group was switched off
	public abstract void setPaused(boolean suspended);
	
	/**
	 * Undoes setPaused and plays on from where the pause left it.
	 */
	public abstract void resume();
	
	// Called on every flush while the channel is active
	public abstract void advance();
}
