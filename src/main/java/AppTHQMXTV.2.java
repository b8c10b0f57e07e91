import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements Runnable {
	public static int baseSpeed = 80;

	public static AppTHQMXTV instance;

	public static final Object lock = new Object();

	public static int screenWidth;
	public static int eventCount;
	public static int[] levelBuffer = new int[72];
	public static int frameCounter2;

	private static final int[] commands = new int[16];
	private static int commandCount;

	public static final Object[] slotObjects = new Object[6];
	public static final SoundData[] soundTable = new SoundData[6];
	public static final SoundChannel[] channels = new SoundChannel[1];

	private static boolean[] groupEnabled = { false, true, false };

	private static boolean soundsLoaded;
	private static boolean paused;

	private static int[] groupLevel = { 0, 3, 0 };
	private static int[] groupSavedLevel = { 0, 3, 0 };
	private static boolean[] groupDirty = new boolean[3];
	private static int[] groupCurrentSound = { -1, -1, -1 };

	private static int resultOk = 1;
	private static int resultBlocked = 2;
	private static int resultMissing = 3;

	public static final String[] strings = new String[219];
	public static final int[] chunkOffsets = new int[219];

	private static String checkResult;
	public static final int[] sinTable = new int[91];

	public static int[] counters;

	public static final byte[] ioBuffer;

	public static DataInputStream dataStream;
	public static int cameraX;
	public static int cameraY;
	public static int dataPosition;
	public static int gameState2;
	private static long lastTime;
	public static byte[][] frameData;
	public static byte[][] paletteData;
	public static byte[] imageFlags;
	public static int pageIndex;
	public static boolean firstInRun;
	public static int cameraY2;
	public static int imageHeight;
	public static boolean inRun;
	public static byte[][] glyphMap;
	public static int cursor;
	private static long frameCounter;
	public static int colCount;
	public static String availableLocales;
	public static int phase;
	public static int gear;
	public static int xPos;
	public static Image[] carImages;
	public static int animFrame;
	public static int activeCount;

	public static volatile int gameState;

	private static long[] hashValues;
	public static byte[] flags2;

	public static StringBuffer textBuffer;
	public static String[] labels;

	public static int byteCount;
	public static int indexPointer;


	// Command layout: kind in bits 28-31, sound id in bits 22-27, parameters in the low bits.
	private static final boolean tryStartSound(int code) {
		// Sound id sits in bits 22-27, so at most 64 ids; id 63 is used elsewhere as the "all
		// sounds of the group" wildcard.
		int soundId = ((code & (0x3F << 22)) >> 22);
		int highBits = ((code & (0x7F << 15)) >> 15);
		int lowBits = ((code & (0x7FFF << 0)) >> 0);
		int kind, slot;
		// Kind 1-3 starts a sound, so slot is kind-1 in 0..2 and indexes the per-group arrays;
		// kind here must stay in that range or groupCurrentSound is read out of bounds.
		slot = (kind = ((code & (0xF << 28)) >> 28)) - 1;
		// A missing table entry counts as handled (true) so the command is dropped rather than
		// retried.
		if (soundTable[soundId] == null)
			return true;
		if (kind == 1) {
			if (paused)
				return true;
		} else {
			// A sound already current in group 1 or 2 is only updated with new parameters, never
			// restarted.
			if (soundId == groupCurrentSound[1] ||
					soundId == groupCurrentSound[2]) {
				// While paused this returns false, so the command is not consumed and can be
				// retried after resume.
				if (paused)
					return false;
				SoundChannel ch;
				if ((ch = findChannel(soundId)) != null) {
					ch.setParams(lowBits, highBits);
					return true;
				}
				return false;
			}
			for (int idx = 0; idx < 1; idx++)
				if (channels[0] != null && channels[0].isActive() &&
						channels[0].sound.id == soundId) {
					findChannel(soundId).setParams(lowBits, highBits);
					groupCurrentSound[slot] = soundId;
					return true;
				}
		}
		// A non-looped sound that cannot play now is simply dropped; a looped one returns false so
		// it stays queued until its group becomes active again.
		if (paused || !isGroupActive(slot)) {
			if (!soundTable[soundId].looped)
				return true;
			return false;
		}
		// A lower-priority request does not displace the group's current sound when that sound's
		// level is above the new sound's limit.
		if (slot != 0 && groupCurrentSound[slot] != -1 &&
				findChannel(groupCurrentSound[slot]).level() > soundTable[soundId].limit)
			return true;
		SoundChannel ch = null;
		for (int idx = 0; idx < 1; idx++) {
			SoundChannel cur;
			// An idle channel already holding the same SoundData is replayed directly, skipping
			// attach.
			if ((cur = channels[0]) != null && !cur.isActive()) {
				if (cur.sound == soundTable[soundId]) {
					if (cur.tryPlay(lowBits, highBits)) {
						if (slot != 0)
							groupCurrentSound[slot] = soundId;
						return true;
					}
					return false;
				}
				ch = cur;
			}
		}
		if (ch == null)
			ch = findFreeChannel(soundId);
		if (ch != null) {
			ch.attach(soundTable[soundId]);
			if (ch.tryPlay(lowBits, highBits)) {
				if (slot != 0)
					groupCurrentSound[slot] = soundId;
				return true;
			}
			return false;
		}
		return false;
	}

	private static final void stopChannel(int code) {
		int soundId = ((code & (0x3F << 22)) >> 22);
		int lowBits = ((code & (0x7FFF << 0)) >> 0);
		int kind, slot;
		// Stop kinds are 4-6, so slot is kind-4 and names the group 0..2 whose channel is stopped.
		slot = (kind = ((code & (0xF << 28)) >> 28)) - 4;
		for (int idx = 0; idx < 1; idx++)
			if (channels[0] != null && channels[0].isActive() &&
					channels[0].sound.group == slot &&
					(soundId == 63 ||
					channels[0].sound.id == soundId))
				channels[0].stopAt(lowBits);
		// Group 0 has no tracked current sound, so only groups 1 and 2 are cleared.
		if (slot != 0)
			groupCurrentSound[slot] = -1;
	}

	private static boolean canPlayOn(int kind, int soundId) {
		if (soundTable[soundId] == null)
			return false;
		if (kind == 1 && isPlayingOn(soundId) ||
				kind == 2 && isBlocked(soundId) ||
				kind == 0 && isReady(soundId))
			return true;
		return false;
	}

	/**
	 * Picks the channel to steal: the lowest level not above the new sound's limit. Ties are taken
	 * only from group-0 channels, and a grouped channel needs a strictly lower level when the new
	 * sound is in group 0.
	 */
	private static final SoundChannel findFreeChannel(int soundId) {
		SoundData snd = soundTable[soundId];
		int limit = snd.limit;
		int group = snd.group;
		int best = -1;
		int bestLevel = Integer.MAX_VALUE;
		for (int ci = 0; ci < 1; ci++) {
			if (channels[ci] != null) {
				int lvl = channels[ci].level();
				int chGroup;
				if ((chGroup = channels[ci].sound.group) == 0 &&
						lvl <= limit && lvl <= bestLevel ||
						chGroup != 0 && group == 0 &&
						lvl < limit && lvl < bestLevel ||
						chGroup != 0 && group != 0 &&
						lvl <= limit && lvl < bestLevel) {
					best = ci;
					bestLevel = lvl;
				}
			}
		}
		if (best != -1) {
			boolean looped = channels[best].sound.looped;
			int id = channels[best].sound.id;
			int chGroup = channels[best].sound.group;
			int playPos = channels[best].playPos;
			// Kind 4+group with level 0 and no parameters builds a stop command for the evicted
			// sound.
			stopChannel(getRectEdge(4 + chGroup, id, 0, 0));
			// An evicted looped sound from another group is queued to restart at its saved
			// position, unless a pending command (kind 7, a stop for it, or a start of it) already
			// covers it.
			if (looped && chGroup != group) {
				int free = 1;
				for (int j = 0; j < commandCount; j++) {
					int kind = ((commands[j] & (0xF << 28)) >> 28);
					int cmdSound = ((commands[j] & (0x3F << 22)) >> 22);
					if (kind == 7 ||
							kind == 4 + chGroup && (cmdSound == -1 || cmdSound == id) ||
							kind == 1 + chGroup && cmdSound == id) {
						free = 0;
						break;
					}
				}
				if (free != 0)
					setRect(1 + chGroup, id, playPos, 0);
			}
			return channels[best];
		}
		return null;
	}

	/**
	 * Moving to or from level 0 toggles the whole group; other changes only mark it dirty.
	 */
	private static final void setGroupLevel(int level, int group) {
		if (groupLevel[group] == level)
			return;
		int old = groupLevel[group];
		if (level == 0 && old != 0)
			applyLoopFlag(false, group);
		else if (level != 0 && old == 0)
			applyLoopFlag(true, group);
		else
			groupDirty[group] = true;
		groupLevel[group] = level;
	}

	public static boolean isGroupBusy(int group) {
		return groupDirty[group];
	}

	public static final void loadSounds() {
		if (!soundsLoaded) {
			Object unused = null;

			try {
				InputStream resourceAsStream = instance.getClass().getResourceAsStream("/audio");
				DataInputStream stream;
				(stream = new DataInputStream(resourceAsStream)).skipBytes(3);
				int readUnsignedByte = stream.readUnsignedByte();
				int offset = 4;

				for (int index = 0; index < readUnsignedByte; ++index) {
					++offset;
					if (stream.readBoolean()) {
						boolean readBoolean = stream.readBoolean();
						int readUnsignedByte1 = stream.readUnsignedByte();
						int readUnsignedByte2 = stream.readUnsignedByte();
						int readUnsignedByte3 = stream.readUnsignedByte();
						boolean readBoolean1 = stream.readBoolean();

						byte readByte = stream.readByte();
						// Six bytes of header follow the presence flag, which was counted just
						// above.
						offset += 6;
						int parent = readByte;
						// A parent of -1 means the entry owns its own sample data; otherwise it
						// shares the parent's offset, so a parent must come before its children in
						// the file.
						if (readByte == -1) {
							parent = index;
						}

						int dataOff = offset;
						if (parent != index) {
							dataOff = soundTable[parent].dataOffset;
						}

						soundTable[index] = createSound(index, readUnsignedByte1, readUnsignedByte2, readUnsignedByte3, readBoolean, readBoolean1, parent, dataOff);
						if (readByte == -1) {
							// Only owners carry a length-prefixed sample block; offset keeps the
							// absolute position used later by readSample.
							int readInt = stream.readInt();
							stream.skipBytes(readInt);
							offset += 4 + readInt;
						}
					}
				}

				stream.close();

				for (int ch = 0; ch < 1; ++ch) {
					channels[ch] = createChannel();
				}
			} catch (Exception e) {
			}

			soundsLoaded = true;
		}
	}

	public static void init() {
		loadSounds();
	}

	public static final int countReady() {
		int count = 0;
		// Slots whose enable bit is clear in the current mask are freed and any channel bound to
		// them is detached.
		for (int slot = 0; slot < 6; slot++) {
			boolean ready;
			if (ready = isEnabledFlag(slot))
				count++;
			if (!ready) {
				slotObjects[slot] = null;
				for (int ci = 0; ci < 1; ci++) {
					if (channels[ci] != null && channels[ci].sound != null &&
							channels[ci].sound.id == slot) {
						channels[ci].stop();
						channels[ci].sound = null;
					}
				}
			}
		}
		return count;
	}

	public static final void openStream() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
			dataPosition = 0;
			cameraY = 0;
		}
	}

	private static final byte[] readSample(SoundData snd) {
		try {
			// The stream only moves forward: dataPosition records where it stands, so slots must
			// be read in increasing offset order.
			dataStream.skipBytes(snd.dataOffset - dataPosition);
			int readInt;
			byte[] buf = new byte[readInt = dataStream.readInt()];
			readChunk(dataStream, buf, 0, readInt);
			dataPosition = snd.dataOffset + 4 + readInt;
			return buf;
		} catch (Exception e) {
			return null;
		}
	}

	public static final Object getSample(int slot) {
		return readSample(soundTable[slot]);
	}

	/**
	 * A slot has dependents when a later slot with this owner is still unloaded; they reuse the
	 * owner's sample object.
	 */
	private static final boolean hasDependents(int slot) {
		for (int j = slot + 1; j < 6; j++)
			if (isPending(slot, j))
				return true;
		return false;
	}

	private static final boolean isPending(int owner, int slot) {
		if (slotObjects[slot] == null && soundTable[slot] != null &&
				soundTable[slot].owner == owner)
			return true;
		return false;
	}

	private static void setSlot(int slot, Object value) {
		slotObjects[slot] = value;
	}

	/**
	 * Loads at most one slot per call, using cameraY as the cursor; returns true once all 6 are
	 * done and the stream is closed.
	 */
	public static final boolean advance() {
		if (cameraY < 6) {
			int needLoad = (slotObjects[cameraY] == null &&
					isEnabledFlag(cameraY)) ? 1 : 0;
			boolean hasDep = hasDependents(cameraY);
			if (needLoad != 0 || hasDep) {
				Object obj;
				if (needLoad != 0)
					obj = getSample(cameraY);
				else
					obj = slotObjects[cameraY];
				if (needLoad != 0)
					setSlot(cameraY, obj);
				if (hasDep) {
					for (int j = cameraY + 1; j < 6; j++) {
						if (isPending(cameraY, j))
							setSlot(j, obj);
					}
				}
			}
			cameraY++;
		}
		if (cameraY == 6) {
			closeStream();
			counters[1]++;
			return true;
		}
		return false;
	}

	public static final void pauseAll() {
		paused = true;
		for (int ci = 0; ci < 1; ci++)
			if (channels[0] != null)
				channels[0].setPaused(true);
	}

	public static final void resumeAll() {
		paused = false;
		for (int ci = 0; ci < 1; ci++)
			if (channels[0] != null)
				channels[0].resume();
	}

	public static final void refreshGroup(int group) {
		if (group != 1 && group != 2)
			return;
		int slot;
		if ((slot = groupCurrentSound[group]) == -1)
			return;
		SoundData snd;
		if ((snd = soundTable[slot]) == null)
			return;
		SoundChannel ch;
		if ((ch = findChannel(slot)) == null)
			return;
		int playPos = ch.playPos;
		// Stops every sound of the group (id 63) and, if the current sound loops, queues it to
		// restart at its saved play position.
		setRect(4 + group, 63, 0, 0);
		if (snd.looped)
			setRect(1 + group, slot, playPos, 0);
	}

	private static boolean isEnabledFlag(int slot) {
		if (soundTable[slot] != null && (
				getMapCell(7, slot, 0) & cameraX) != 0)
			return true;
		return false;
	}

	public static void closeStream() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
		}
	}

	private static final SoundChannel findChannel(int slot) {
		for (int ci = 0; ci < 1; ci++) {
			SoundChannel ch;
			if ((ch = channels[0]) != null && ch.sound != null &&
					ch.sound.id == slot && ch.isActive())
				return ch;
		}
		return null;
	}

	private static final void applyLoopFlag(boolean enabled, int group) {
		// Nothing happens unless the flag actually changes.
		if (enabled == isTriggered(group))
			return;
		groupEnabled[group] = enabled;
		if (enabled) {
			// Re-enabling restores the level saved at disable time, or 3 when none was saved.
			if (groupSavedLevel[group] != 0)
				groupLevel[group] = groupSavedLevel[group];
			else
				groupLevel[group] = 3;
			if (group != 0)
				for (int ci = 0; ci < 1; ci++)
					if (channels[0] != null && channels[0].sound != null &&
							channels[0].sound.group == group) {
						channels[0].resume();
						groupDirty[group] = true;
					}
		} else {
			// The level is saved before zeroing so a later enable can restore it.
			groupSavedLevel[group] = groupLevel[group];
			groupLevel[group] = 0;
			if (group == 0)
				setRect(4, 63, 0, 0);
			else
				for (int ci = 0; ci < 1; ci++)
					if (channels[0] != null && channels[0].sound != null &&
							channels[0].sound.group == group) {
						channels[0].setPaused(false);
						groupDirty[group] = false;
					}
		}
	}

	private static final boolean isGroupActive(int group) {
		if (groupEnabled[group] && groupLevel[group] != 0)
			return true;
		return false;
	}

	public static final int getGroupLevel(int group) {
		return groupLevel[group];
	}

	public static boolean anyChannelBusy() {
		for (int ci = 0; ci < 1; ci++) {
			if (channels[0] != null && channels[0].isActive())
				return true;
		}
		return false;
	}

	public static SoundChannel createChannel() {
		return new SimpleChannel();
	}

	public static SoundData createSound(int id, int group, int limit, int owner, boolean looped, boolean restartable, int parent, int offset) {
		return new SoundData(id, group, limit, owner, looped, restartable, parent, offset);
	}

	public static final String getString(int index) {
		if (index < 0)
			return null;
		return strings[index];
	}

	public static final String getHint(int index) {
		// Hints are stored from string index 141 on, so index must stay below 78.
		return strings[141 + index];
	}

	public static final int countMissingText() {
		int count = 0;
		for (int i = 0; i < 219; i++) {
			// Strings outside the current locale mask are dropped; countable ones are those still
			// null but with a nonzero chunk offset.
			if ((getMapCell(5, i, 0) & cameraX) != 0) {
				if (strings[i] == null &&
						chunkOffsets[i] != 0)
					count++;
			} else
				strings[i] = null;
		}
		return count;
	}

	public static final void loadLevel() {
		if (dataStream == null) {
			// cameraY starts at -1 so advanceIndex moves to the first wanted chunk.
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream('/' + getLocaleCode()));
			dataPosition = 0;
			cameraY = -1;
			advanceIndex();
		}
	}

	public static final boolean readNextText() {
		int done = 0;
		while (cameraY < 219 && done == 0) {
			try {
				// Chunks are laid out as an unsigned-short length followed by UTF data; reading
				// stops after one new string so loading can be spread across frames.
				dataStream.skipBytes(chunkOffsets[cameraY] - dataPosition);
				int readUnsignedShort = dataStream.readUnsignedShort();
				if (strings[cameraY] == null) {
					strings[cameraY] = dataStream.readUTF();
					counters[1]++;
					done = 1;
				} else {
					dataStream.skipBytes(readUnsignedShort);
				}

				dataPosition = chunkOffsets[cameraY] + 2 + readUnsignedShort;
				advanceIndex();
			} catch (Exception e) {
			}
		}

		if (cameraY == 219) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}

			dataStream = null;
			return true;
		}

		return false;
	}

	public static final void buildCheckResult() {
		if (checkResult != null) {
			checkResult = null;
			refreshLabels(true);
		} else {
			int savedX = cameraX;
			// A mask of -1 selects every string so all texts are checked, then the saved mask is
			// restored and the normal set is reloaded.
			cameraX = -1;
			countMissingText();
			loadLevel();

			while (!readNextText()) {
			}

			StringBuffer buffer = new StringBuffer();

			try {
				DataInputStream stream;
				// Records end at a string index of -1; each failure is appended as "index:result".
				for (short readShort = (stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"))).readShort(); readShort != -1; readShort = stream.readShort()) {
					int readUnsignedShort = stream.readUnsignedShort();
					int readUnsignedShort1 = stream.readUnsignedShort();
					int readUnsignedByte = stream.readUnsignedByte();
					boolean readBoolean = stream.readBoolean();
					boolean readBoolean1 = stream.readBoolean();
					String s;
					int result;
					if ((s = getString(readShort)) != null && (result = evaluateText(s, readUnsignedShort, readUnsignedShort1, readUnsignedByte, readBoolean, readBoolean1)) != 0) {
						if (buffer.length() != 0) {
							buffer.append(", ");
						}

						buffer.append(readShort);
						buffer.append(':');
						buffer.append(result);
					}
				}

				stream.close();
				System.gc();

				try {
					Thread.sleep(50L);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}

			cameraX = savedX;
			countMissingText();
			loadLevel();

			while (!readNextText()) {
			}

			checkResult = buffer.toString();
		}
	}

	public static final void drawStatus(Graphics graphics, int width, int height) {
		if (checkResult != null) {
			if (checkResult.length() > 0) {
				graphics.setColor(16711680);
				fillRect(graphics, 0, 0, width, height >> 1);
				graphics.setColor(16777215);
				graphics.drawString(checkResult, 0, 0, 0);
			} else {
				graphics.setColor(65280);
				fillRect(graphics, 0, 0, width, height >> 1);
			}
		}

	}

	private static void advanceIndex() {
		for (++cameraY; cameraY < 219 && ((getMapCell(5, cameraY, 0) & cameraX) == 0 ||
				chunkOffsets[cameraY] == 0); ++cameraY) {
		}

	}

	/**
	 * Returns 0 when the text fits, resultBlocked for unmapped glyphs, resultMissing when wrapping
	 * cannot break at a separator, otherwise resultOk.
	 */
	private static final int evaluateText(String text, int maxWidth, int maxHeight, int font, boolean wrap, boolean singleLine) {
		if (getFontType(font) == 1 && containsUnmapped(text, font)) {
			return resultBlocked;
		} else {
			int column = getColumnIndex(font);
			int needed;
			if (wrap) {
				if (matchesText(text, maxWidth, font)) {
					int lines;
					if ((lines = measureLines(maxWidth, maxHeight, text, font, font)) > maxHeight) {
						return resultOk;
					}

					return 0;
				}

				return resultMissing;
			} else if (singleLine) {
				if (matchesText(text, maxWidth, font)) {
					if (column > maxHeight) {
						return resultOk;
					}

					return 0;
				}

				return resultMissing;
			} else {
				needed = getFontType(font) == 1 ? getFontLeading(font) : column;
				boolean textW;
				if ((textW = textWidth(font, text) <= maxWidth) && needed <= maxHeight) {
					return 0;
				}

				return resultOk;
			}
		}
	}

	private static final boolean matchesText(String text, int maxWidth, int font) {
		int length = text.length();
		int pos = 0;

		int step;
		// Each measured line must end right after a space, '-', '_' or '|'; a break inside a word
		// fails the check.
		while (pos < length && (step = measureLine(font, maxWidth, text, pos)) != 0 && (pos += step) < length) {
			char ch;
			if ((ch = text.charAt(pos - 1)) != ' ' && ch != '-' && ch != '_' && ch != '|') {
				return false;
			}
		}

		return true;
	}

	public static final String decodeUnicodeEscapes(String s) {
		StringBuffer buffer = new StringBuffer();
		if (s != null) {
			int indexOf = s.indexOf("\\u");
			// last = -2 means no escape was found, so the input is copied unchanged.
			int last = -2;

			for (int length = s.length(); indexOf < length && indexOf >= 0; indexOf = s.indexOf("\\u", indexOf + 1)) {
				if (indexOf > 0) {
					buffer.append(s.substring(last >= 0 ? last + 6 : 0, indexOf));
				}

				buffer.append(parseHexChar(s.substring(indexOf + 2, indexOf + 6)));
				last = indexOf;
			}

			if (last >= 0) {
				buffer.append(s.substring(last + 6));
			} else if (last == -2) {
				buffer.append(s);
			}
		}

		return buffer.toString();
	}

	public static final String parseHexChar(String s) {
		short value;
		return String.valueOf((char)(value = Short.parseShort(s.trim(), 16)));
	}

	public static final int signum(int value) {
		if (value == 0) {
			return 0;
		} else {
			return value < 0 ? -1 : 1;
		}
	}

	public static final int maxOf(int first, int second) {
		if (first > second) {
			return first;
		} else {
			return second;
		}
	}

	public static final int minOf(int first, int second) {
		if (first < second) {
			return first;
		} else {
			return second;
		}
	}

	public static final int clampValue(int value, int low, int high) {
		if (value < low) {
			return low;
		} else {
			return value > high ? high : value;
		}
	}

	public static final int sinScaled(int angle, int scale) {
		// Folds any angle into 0..359 and mirrors it onto the 91-entry quarter table; the table is
		// 16.16 fixed point, so sinScaled(90, 100) gives sinTable[90]*100>>16.
		int normalized = angle % 360;
		long result = 0L;
		if (normalized < 0) {
			normalized = 360 + normalized;
		}

		switch (normalized / 90) {
			case 0:
				result = (long)sinTable[normalized];
				break;
			case 1:
				result = (long)sinTable[180 - normalized];
				break;
			case 2:
				result = -sinTable[normalized - 180];
				break;
			case 3:
				result = -sinTable[360 - normalized];
		}

		return (int)(result * (long)scale >> 16);
	}

	public static final int randomMod(int mod) {
		int value;
		// When nextValue returns Integer.MIN_VALUE the negation stays negative, so the result can
		// be negative.
		return ((value = Clock.nextValue()) < 0 ? -value : value) % mod;
	}

	public static final void replaceArgument(StringBuffer buffer, int index, String s) {

		for (int pos = 0; pos < buffer.length(); ++pos) {
			if (buffer.charAt(pos) == '{') {
				int num = 0;

				int k;
				// At most 3 chars after '{' are scanned, so indices up to 2 digits work: "{12}"
				// matches index 12.
				for (k = pos + 1; k < pos + 4 && k < buffer.length(); ++k) {
					int digit;
					if ((digit = buffer.charAt(k) - 48) >= 0 && digit < 10) {
						num = num * 10 + digit;
					} else {
						// 77 is '}' - '0'
						if (digit == 77 && num == index) {
							++k;
							buffer.delete(pos, k);
							buffer.insert(pos, s);
							// The position skips past the inserted text so a placeholder inside s
							// is not replaced again.
							pos += s.length() - 1;
						}
						break;
					}
				}
			}
		}

	}

	public static final String splitAt(String s, int index, char sep) {
		int length = s.length();
		int start = 0;

		// Fields are counted from 0; splitAt("a,b,c", 1, ',') gives "b", and out-of-range gives
		// null.
		while (start < length - 1) {
			int end;
			if ((end = s.indexOf(sep, start)) == -1) {
				end = length;
			}

			if (index == 0) {
				return s.substring(start, end);
			}

			--index;
			start = end + 1;
		}

		return null;
	}

	public static final int bitCount(int value) {
		int count = 0;
		// The loop stops when the bit shifts out past bit 31, so negative values count all set
		// bits.
		for (int bit = 1; bit != 0; bit <<= 1) {
			if ((value & bit) != 0) {
				count++;
			}
		}
		return count;
	}

	public static final int dirX(int dir) {
		// Bit 2 is +x and bit 8 is -x; with both set they cancel to 0. In dirY, bit 4 is +y and
		// bit 1 is -y.
		return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
	}

	public static final int dirY(int dir) {
		return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
	}

	public static final boolean testFlag(int flag) {
		return prepareFrame(flag, -1, -1, true, true);
	}

	public static final int getCameraX() {
		return cameraX;
	}
}
