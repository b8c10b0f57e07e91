import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// The one channel: plays a sound's sample (wav or midi) through a MIDP Player
class SimpleChannel extends SoundChannel implements PlayerListener {
	/**
	 * Static: one failure silences every channel.
	 */
	private static boolean silent;		// the device failed once: nothing is played any more
	
	private Player player;
	private boolean active;
	private boolean paused;
	private boolean looping;		// the current play loops
	private volatile boolean ended;		// set from the player's thread
	private long startTime;		// Clock.now() when playing last (re)started
	private long played;		// ms played before that
	private long mediaTime;		// player position (us) kept over a pause
	
	public boolean isActive() {
		return active;
	}
	
	public boolean hasPlayThroughEnded() {
		return active && ended;
	}
	
	public long getElapsed() {
		// Ended wins over paused: -1 either way.
		if (ended) {
			return -1L;
		}
		return paused ? played : played + Clock.now() - startTime;
	}
	
	public int currentPriority() {
		return active ? sound.playPriority : 0;
	}
	
	public boolean tryPlay(int rampMillis, int volume) {
		byte[] data = (byte[]) AppTHQMXTV.slotObjects[sound.id];
		// A looped sound waits in the queue for its sample; any other sound is played silently
		if (data == null && sound.looped) {
			return false;
		}
		// The old player goes first. Clearing player also drops its late events.
		close();
		playVolume = volume;
		looping = sound.looped;
		active = true;
		paused = false;
		ended = false;
		played = 0L;
		mediaTime = 0L;
		startTime = Clock.now();
		play(data);
		return true;
	}
	
	public void setParams(int rampMillis, int volume) {
		playVolume = volume;
		applyVolume();
	}
	
	public void attach(SoundData data) {
		stop();
		sound = data;
	}
	
	public void stopWithRamp(int rampMillis) {
		stop();
	}
	
	public void stop() {
		close();
		active = false;
		paused = false;
		ended = false;
	}
	
	// A sound whose group is switched off ends unless it loops, as tryStartSound drops it: paused,
	// it would stay active, and loading waits while a channel is active
	public void setPaused(boolean suspended) {
		// A second pause must not add the played time twice.
		if (!active || paused) {
			return;
		}
		// active stays true, so hasPlayThroughEnded reports the end.
		if (!suspended && !looping) {
			close();
			ended = true;
			return;
		}
		paused = true;
		// For example, played 300, started at 1000, now 1500: played becomes 800.
		played += Clock.now() - startTime;
		if (player != null) {
			// The position is read before close, since a closed player cannot report it.
			mediaTime = position(player);
		}
		close();
	}
	
	// Plays on from where it was paused, unless the sound's group is still switched off
	public void resume() {
		if (!paused || AppTHQMXTV.getGroupLevel(sound.group) == 0) {
			return;
		}
		paused = false;
		startTime = Clock.now();
		// An ended sound stays unpaused but gets no player.
		if (!ended) {
			play((byte[]) AppTHQMXTV.slotObjects[sound.id]);
		}
	}
	
	public void advance() {
		// A changed group level is seen for one flush
		if (AppTHQMXTV.isGroupLevelChanged(sound.group)) {
			applyVolume();
		}
		// A player that has not moved after a second of play has ended: one resumed at the end of
		// its sample (a Clip started there never reports its end), or one that makes no sound (no
		// device) if it never left the start, and then every later play goes silent
		Player p = player;
		if (p != null && !paused && Clock.now() - startTime > 1000L && position(p) == mediaTime && !ended) {
			// A player that never left the start is taken as a sign that no device plays.
			silent = mediaTime == 0L;
			close();
			ended = !looping;
		}
	}
	
	public void playerUpdate(Player source, String event, Object data) {
		// source == player drops events of closed players. Looping sounds never end here.
		if (source == player && !looping && PlayerListener.END_OF_MEDIA.equals(event)) {
			ended = true;
		}
	}
	
	// Starts a player from mediaTime. Without one the sound is silent, and ends at once unless it loops.
	private void play(byte[] data) {
		String type = data == null ? null : contentType(data);
		if (!silent && type != null) {
			try {
				Player p = Manager.createPlayer(new ByteArrayInputStream(data), type);
				if (p != null) {
					player = p;
					p.addPlayerListener(this);
					p.realize();
					// setMediaTime needs a realized player, and setLoopCount must come before
					// start.
					p.prefetch();
					if (looping) {
						p.setLoopCount(-1);
					}
					if (mediaTime > 0L) {
						p.setMediaTime(mediaTime);
					}
					// Set before start, so the first moment already plays at the right level.
					applyVolume();
					p.start();
					return;
				}
			} catch (Throwable t) {
				// No sound device: the game goes on without sound
				silent = true;
				close();
			}
		}
		// Reached when silent, when the type is unknown, or when no player was made.
		ended = !looping;
	}
	
	private void close() {
		Player p = player;
		if (p != null) {
			// Cleared first, so the events of the closing player are ignored
			player = null;
			try {
				p.close();
			} catch (Throwable t) {
			}
		}
	}
	
	// Position in us, -1 when unknown
	private static long position(Player p) {
		try {
			return p.getMediaTime();
		} catch (Throwable t) {
			return -1L;
		}
	}
	
	// The command's volume scaled by the group level (0..4)
	private void applyVolume() {
		Player p = player;
		if (p == null) {
			return;
		}
		// playVolume 80 at level 2 gives 40. high may reach 127, but setLevel takes only 0..100.
		int volume = playVolume * AppTHQMXTV.getGroupLevel(sound.group) / 4;
		try {
			VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume > 100 ? 100 : volume);
			}
		} catch (Throwable t) {
		}
	}
	
	private static String contentType(byte[] data) {
		if (data.length < 4) {
			return null;
		}
		// Only RIFF and MThd headers play; anything else goes silent.
		if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
			return "audio/x-wav";
		}
		if (data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
			return "audio/midi";
		}
		return null;
	}
}
