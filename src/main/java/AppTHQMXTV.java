import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// All the shared system calls used across the game
public class AppTHQMXTV extends MIDlet implements Runnable {
	public static boolean cheatsEnabled;
	public static int baseSpeed = 80;
	public static GameCanvas currentScene;
	public static Display display;		//handle for display of screen
	
	public static AppTHQMXTV instance;
	
	public static final Object lock = new Object();
	
	public static Graphics graphics;		// this is our piece of paper.
	
	public static int screenWidth;		// Current clip size in pixels
	public static int screenHeight;
	public static int originX;		// Origin coordinates
	public static int originY;
	public static int[] levelBuffer = new int[72];		//Clip stack
	public static int bufferTop;		//Clip stack pointer
	
	private static final int[] tempBuffer = new int[16];	//Pending sound commands
	
	private static int commandCount;		//Number of queued sound commands
	
	public static final Object[] slotObjects = new Object[6];		// Slot resources data
	public static final SoundData[] soundTable = new SoundData[6];		// Slot metadata
	public static final SoundChannel[] channels = new SoundChannel[1];		// Playback instance
	private static boolean[] groupEnabled = {false, true, false};
	private static boolean paused;
	private static boolean soundsLoaded;
	private static int[] axisOffsets = {0, 3, 0};
	private static int[] groupSavedLevel = {0, 3, 0};
	private static boolean[] groupDirty = new boolean[3];
	private static int[] slotIds = {-1, -1, -1};
	private static int resultOk = 1;
	private static int resultBlocked = 2;
	private static int resultMissing = 3;
	
	public static final String[] strings = new String[219];
	public static final int[] chunkOffsets = new int[219];
	private static String currentLabel;
	public static final int[] sinTable = new int[91];		// sine of 0..90 degrees, 16.16 fixed point
	public static int[] chunkRange;
	
	public static final byte[] packedData;
	public static DataInputStream dataStream;
	public static int readPosition;
	public static int readLength;
	public static int loadIndex;
	public static int loadCount;
	public static int loadTotal;
	private static boolean fontsReady;
	private static boolean finished;
	private static boolean crashed;
	private static boolean maskReady;
	private static long startTime;
	private static boolean initDone;
	private static boolean redrawPending;
	public static byte[][] rawTables;
	public static byte[][] frameData;
	public static byte[][] paletteData;
	public static Image[] images;
	public static byte[] imageInfo;
	public static int imageCount;
	public static boolean imagesLoaded;
	public static int paletteIndex;
	public static int frameIndex;
	private static byte[] pixelBuffer;
	public static boolean fontLoaded;
	public static byte[][] glyphMap;
	public static byte[][] fontData;
	public static Font[] fonts;
	public static String charset;
	public static int activeFont;
	private static int lastFont;
	private static long releaseTime;
	private static long lastFrameTime;
	private static long frameStartTime;
	private static long pauseTime;
	private static long resumeTime;
	private static long idleTime;
	public static int frameDelay;
	public static int frameCounter;
	private static int tickCount;
	public static int[][] sprites;
	public static int[] spriteSizes;
	public static int spriteCount;
	private static String title;
	public static int titleWidth;
	public static String statusText;
	
	private static final Codec[] screens;
	private static short[] lineWidths;
	private static char separatorChar;
	private static int maxLineWidth;
	public static int[] lineStarts;
	private static int lineCount;
	private static int lineIndex;
	private static int textOffset;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int textColor;
	
	public static Thread[] threads;
	public static Image[] carImages;
	public static int carFrame;
	public static int carIndex;
	public static int carCount;
	
	public static volatile int actionPoints;
	public static boolean actionPending;
	private static long[] timerDeadlines;
	public static int[] timerIds;
	public static final Clock view;
	public static int currentSlot;
	private static int activeTimer;
	private static int[] itemStates;
	public static int[] valueCache;
	private static int cacheSize;
	public static int endOffset;
	public static int bestTime;
	public static int bestLap;
	public static boolean selecting;
	private static boolean keyLocked;
	private static boolean keyHeld;
	public static Codec prompt;
	private static int pendingAction;
	private static int itemCount;
	public static boolean exitSaved;
	public static boolean fullscreen;
	public static boolean loaded;
	private static boolean needsRepaint;
	private static int lastKey;
	private static int[] links;
	public static int contentHeight;
	public static long endTime;
	public static long randomSeed;
	public static final int maxDist;
	public static final int levelCap;
	public static final int maxLevel;
	public static int raceTime;
	public static int lapCount;
	public static int lapIndex;
	public static int[] keyStates;
	public static AnimFrame[] animFrames;
	public static int animCount;
	public static int[] trackPoints;
	public static int[] trackWidths;
	public static int trackLength;
	public static int trackIndex;
	public static int segmentIndex;
	public static int segmentCount;
	public static int cameraZ;
	public static int topPlayerId;
	public static int selectedArrow;
	public static int playerSpeed;
	public static int playerGear;
	public static byte[] riderTypes;
	public static int[] riderX;
	public static int[] riderY;
	public static int[] riderZ;
	public static boolean[] riderActive;
	public static boolean[] riderCrashed;
	public static int[] riderSpeed;
	public static int[] riderLap;
	public static int[] riderPosition;
	public static int[] riderAngle;
	public static int[] riderLean;
	public static int[] riderFrame;
	public static int[] riderTimer;
	public static int[] riderState;
	public static int[] riderTargetX;
	public static int[] riderTargetSpeed;
	public static boolean soundOn;
	public static int score;
	public static int bonus;
	public static byte difficulty;
	public static byte gameMode;
	public static boolean vibrationOn;
	public static boolean musicOn;
	public static boolean hintsOn;
	public static boolean autoBrake;
	public static byte trackId;
	public static byte bikeId;
	public boolean started;
	public static int menuIndex;
	public static int[] menuItems;
	public static int[] softKeys;
	public static int[] scoreDigits;
	public static int[] ghostData;
	public static int[] splitTimes;
	public static StringBuffer textBuffer;
	public static byte menuState;
	public static byte subMenu;
	public static short trickScore;
	public static byte trickId;
	public static byte trickStage;
	public static byte comboCount;
	public static byte multiplier;
	public static String trickName;
	public static byte bestTrickId;
	public static byte lastTrickId;
	public static byte trickFlags;
	public static boolean trickActive;
	public static short[] trickTable;
	public static byte[] trickValues;
	public static int trickCount;
	public static byte[] recordTypes;
	public static short[] recordTimes;
	public static short[] recordScores;
	public static byte[] recordTracks;
	public static int recordCount;
	public static Clock overlay;
	public static String playerName;
	public static int nameCursor;
	public static String rankTitle;
	public static int rank;
	public static int cash;
	public static int statRaces;
	public static int statWins;
	public static int statTricks;
	public static int statCrashes;
	public static int statPoints;
	public static int statBestScore;
	public static int statDistance;
	public static int statAirTime;
	public static boolean statsLoaded;
	public static boolean statsDirty;
	public static int unlockLevel;
	public static int unlockedTracks;
	public static int unlockedBikes;
	public static boolean tutorialDone;
	public static boolean careerStarted;
	public static boolean careerDone;
	public static int careerStage;
	public static boolean careerWon;
	public static int hudX;
	public static int hudY;
	public static int hudWidth;
	public static int hudHeight;
	public static int speedoX;
	public static int speedoY;
	public static int mapX;
	public static int mapY;
	public static String hudLabel;
	public static boolean showMap;
	public static boolean showSpeedo;
	public static int countdown;
	public static int countdownTimer;
	public static int finishTimer;
	public static int resultTimer;
	public static boolean raceStarted;
	public static boolean raceOver;
	public static boolean racePaused;
	public static boolean raceWon;
	public static String[] resultNames;
	public static int[] resultTimes;
	public static int[] resultPlaces;
	public static boolean[] resultIsPlayer;
	public static int jumpHeight;
	public static int jumpSpeed;
	public static int jumpTimer;
	public static int airTime;
	public static int landTimer;
	public static int wheelieTimer;
	public static int boostTimer;
	public static int crashTimer;
	public static boolean replayOn;
	public static byte[] replayInput;
	public static int replayLength;
	public static byte[] replayFrames;
	public static int replayPos;
	public static int replayTimer;
	public static int replayMode;
	public static String replayTitle;
	public static boolean ghostOn;
	public static int ghostX;
	public static int ghostY;
	public static int ghostLap;
	public static int ghostPos;
	public static int ghostFrame;
	public static boolean ghostVisible;
	public static boolean ghostRecording;
	public static boolean ghostSaved;
	public static int pickupCount;
	public static short[] pickupX;
	public static int pickupIndex;
	public static boolean pickupTaken;
	public static int shakeX;
	public static int shakeY;
	public static int shakeTimer;
	public static int flashTimer;
	public static int flashColor;
	public static boolean shaking;
	public static boolean flashing;
	public static int messageTimer;
	public static boolean messageShown;
	public static int messageId;
	public static boolean leftPressed;
	public static boolean rightPressed;
	public static boolean firePressed;
	public static int throttle;
	public static int brake;
	public static int steer;
	public static int lean;
	public static int tilt;
	public static int balance;
	public static short[] pickupY;
	public static int pickupType;
	public static boolean pickupsActive;
	public static byte weather;
	public static byte timeOfDay;
	public static byte[] layerIds;
	public static byte[] layerOrder;
	public static byte[] bikeSpeeds;
	public static byte[] bikeAccels;
	public static byte[] bikeHandling;
	public static byte[] bikeWeights;
	public static byte[] bikeColors;
	public static byte selSpeed;
	public static byte selAccel;
	public static byte selHandling;
	public static byte selWeight;
	public static boolean bikeUnlocked;
	public static boolean bikeChanged;
	public static boolean bikeLocked;
	public static int shopIndex;
	public static int shopScroll;
	public static int shopPrice;
	public static int shopItem;
	public static int shopCount;
	public static int shopCash;
	public static int shopTimer;
	public static boolean shopOpen;
	public static boolean shopConfirm;
	public static boolean shopBought;
	public static boolean shopDenied;
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogSelection;
	public static int dialogResult;
	public static int dialogTimer;
	public static int dialogType;
	private static int savedDialog;
	private static String dialogText;
	private static int scrollPos;
	private static int scrollMax;
	private static int scrollStep;
	public static int progressValue;
	public static int progressStep;
	public static int progressTarget;
	public static int progressPhase;
	public static int progressDelay;
	public static int progressBarWidth;
	public static int progressBarHeight;
	public static boolean saveRequested;
	public static boolean saveDone;
	public static boolean loadRequested;
	public static boolean loadDone;
	public static boolean resetRequested;
	public static boolean quitRequested;
	public static int introTimer;
	public static int introFrame;
	public static String headerText;
	public static String footerText;
	public static boolean splashShown;
	public static boolean menuShown;
	public static int keyCode;
	public static int keyRepeat;
	public static int keyTimer;
	public static int keyUp;
	public static int keyDown;
	public static int keyLeft;
	public static int keyRight;
	public static int keyFire;
	public static int keySoft;
	public static boolean firstRun;
	public static boolean demoMode;
	public static boolean exiting;
	
	static {
		// builds the sine table by rotating a 24-bit fixed point vector one degree per step
		long sin = 0L;
		// Start at 1.0 in 8.24 fixed point: cos(0) = 1 << 24, sin(0) = 0. Each loop step rotates
		// the vector by one degree.
		long cos = 16777216L;
		// Approximately (1 - cos 1°) in 8.24 fixed point, about 0.000152 * 2^24. It is subtracted
		// as a damping term so the rotated vector keeps its length.
		long oneMinusCosStep = 2555L;
		// Approximately sin 1° in 8.24 fixed point, about 0.017452 * 2^24.
		long sinStep = 292802L;
		for (int degree = 0; degree < 90; degree++) {
			// The sin update must use cos from before this step. Without this copy the rotation
			// would be skewed and would drift further off each degree.
			long prevCos = cos;
			cos -= (oneMinusCosStep * cos >> 24) + (sinStep * sin >> 24);
			sin += (sinStep * prevCos >> 24) - (oneMinusCosStep * sin >> 24);
			// Shifting right by 8 turns 8.24 into the 16.16 format the table uses, so sin 90°
			// comes out near 65536. Entry 0 is never written and stays 0 for sin 0°.
			sinTable[degree + 1] = (int) (sin >> 8);
		}
		chunkRange = new int[2];
		packedData = new byte[88552];
		initDone = false;
		rawTables = new byte[107][];
		fontData = new byte[3][];
		fonts = new Font[3];
		activeFont = -1;
		lastFont = -1;
		screens = new Codec[1];
		lineWidths = new short[20];
		threads = new Thread[4];
		actionPoints = 0;
		timerDeadlines = new long[98];
		timerIds = new int[98];
		view = new Clock(null);
		currentSlot = 0;
		activeTimer = -1;
		itemStates = new int[6];
		valueCache = new int[16];
		bestTime = Integer.MAX_VALUE;
		needsRepaint = false;
		lastKey = -128;
		links = new int[98];
		contentHeight = 352;
		endTime = 1632110641188L;
		randomSeed = 3379340419530785L;
		maxDist = fixedDiv(31600, 18000);
		levelCap = fixedDiv(158, 100);
		maxLevel = fixedRatio(60, 1000);
		keyStates = new int[128];
		animFrames = null;
		trackPoints = null;
		trackWidths = null;
		riderTypes = new byte[10];
		riderX = new int[10];
		riderY = new int[10];
		riderZ = new int[10];
		riderActive = new boolean[10];
		riderCrashed = new boolean[10];
		riderSpeed = new int[10];
		riderLap = new int[10];
		riderPosition = new int[10];
		riderAngle = new int[10];
		riderLean = new int[10];
		riderFrame = new int[10];
		riderTimer = new int[10];
		riderState = new int[10];
		riderTargetX = new int[10];
		riderTargetSpeed = new int[10];
		soundOn = true;
		menuItems = new int[6];
		softKeys = new int[4];
		scoreDigits = new int[3];
		ghostData = new int[48];
		splitTimes = new int[24];
		textBuffer = new StringBuffer(1000);
		trickTable = new short[256];
		trickValues = new byte[256];
		recordTypes = new byte[30];
		recordTimes = new short[30];
		recordScores = new short[30];
		recordTracks = new byte[30];
		overlay = new Clock(createClock());
		statRaces = 0;
		statWins = 0;
		statTricks = 0;
		statCrashes = 0;
		statPoints = 0;
		statBestScore = 0;
		statDistance = 0;
		statAirTime = 0;
		statsDirty = false;
		unlockedTracks = 0;
		unlockedBikes = 0;
		tutorialDone = false;
		careerStarted = false;
		careerDone = false;
		raceOver = false;
		racePaused = false;
		resultNames = new String[6];
		resultTimes = new int[6];
		resultPlaces = new int[6];
		resultIsPlayer = new boolean[6];
		replayOn = false;
		replayInput = new byte[1000];
		replayFrames = new byte[1000];
		pickupX = new short[8];
		pickupY = new short[8];
		layerIds = new byte[16];
		layerOrder = new byte[16];
		bikeSpeeds = new byte[8];
		bikeAccels = new byte[8];
		bikeHandling = new byte[8];
		bikeWeights = new byte[8];
		bikeColors = new byte[8];
		shopScroll = 0;
		dialogWidth = 0;
		dialogHeight = 0;
		dialogSelection = -1;
		savedDialog = -1;
		progressValue = 0;
		progressStep = 0;
		progressTarget = 0;
		progressPhase = 0;
		progressDelay = 0;
		saveRequested = false;
		saveDone = false;
		loadRequested = false;
		loadDone = false;
		resetRequested = false;
		firstRun = true;
		exiting = false;
	}
	
	public static void applyVariant(String variant) {
		if (variant.equals("mxtvla")) {
			applyLaVariant();
			return;
		}
		applyDefaultVariant();
	}
	
	public static int readVariantData(String variant, byte[] data, int offset) {
		if (variant.equals("mxtvla")) {
			return readLaData(data, offset);
		}
		return readDefaultData(data, offset);
	}
	
	public static int writeVariantData(String variant, byte[] data, int offset) {
		if (variant.equals("mxtvla")) {
			return writeLaData(data, offset);
		}
		return writeDefaultData(data, offset);
	}
	
	public static final void loadCheatsFlag() {
		String appProperty;
		cheatsEnabled = (appProperty = instance.getAppProperty("Enable-Cheats")) != null
				&& "TRUE".equals(appProperty.trim());
	}
	
	public static final void init(AppTHQMXTV midlet) {
		instance = midlet;
		display = Display.getDisplay(midlet);
		currentScene = new GameCanvas();
	}
	
	// Current clip rectangle, packed by packRect
	public static final long getClip() {
		int top;
		// The stack holds only the two-entry screen size base pushed by beginFrame until a clip is
		// pushed. Below 6 entries the full 352x416 screen is returned.
		if ((top = bufferTop) < 6) {
			return packRect(0, 0, 352, 416);
		}
		// Reads the newest six-entry frame: x at top-6, y at top-5, width at top-2, height at
		// top-1. The origin deltas at top-4 and top-3 are skipped.
		return packRect(levelBuffer[top - 6], levelBuffer[top - 5], levelBuffer[top - 2], levelBuffer[top - 1]);
	}
	
	public static final void pushClip(long rect) {
		pushClip(rect, 0, 0);
	}
	
	public static final void pushClip(long rect, int dx, int dy) {
		// Unpacks the packRect layout: height in bits 0-15, width in 16-31, y in 32-47, x in
		// 48-63.
		int height = (int) rect & 0xffff;
		int width = (int) (rect >> 16) & 0xffff;
		// The packed position is absolute, so the current accumulated origin is subtracted to make
		// it relative to the present translation. The pushed frame then records x and y as its
		// origin deltas.
		int y = ((int) (rect >> 32) & 0xffff) - originY;
		int x;
		pushClipState((x = ((int) (rect >> 48) & 0xffff) - originX) + dx, y + dy, width, height, x, y);
	}
	
	public static final void pushClip(int x, int y, int width, int height) {
		pushClipState(x, y, width, height, x, y);
	}
	
	/**
	 * Unwinds exactly what pushClipState pushed, in reverse order, and must be paired one-to-one
	 * with it. Width and height are dropped first, then dy, dx, y and x are read back.
	 */
	public static final void popClip() {
		bufferTop -= 2;
		int dy = levelBuffer[--bufferTop];
		int dx = levelBuffer[--bufferTop];
		int y = levelBuffer[--bufferTop];
		int x = levelBuffer[--bufferTop];
		// After the pop, the entries just below the top belong to the enclosing frame, or to the
		// beginFrame base. Those give the width and height to restore.
		int prevHeight = screenHeight = levelBuffer[bufferTop - 1];
		int prevWidth = screenWidth = levelBuffer[bufferTop - 2];
		graphics.translate(-x, -y);
		// The clip is set here rather than intersected, because the enclosing rectangle was
		// already narrowed when it was pushed.
		setClip(graphics, 0, 0, prevWidth, prevHeight);
		originX -= dx;
		originY -= dy;
	}
	
	public static final void fillScreen(int color) {
		graphics.setColor(color);
		fillRect(graphics, 0, 0, screenWidth, screenHeight);
	}
	
	public static final int drawAnchoredText(int font, String text, int anchor) {
		if (text == null) {
			return 0;
		}
		int x = 0;
		int y = 0;
		// Anchor bits: 8 selects the right edge and 1 the horizontal centre. 0x20 selects the
		// bottom, 2 the vertical centre and 0x40 the font baseline. The right and bottom edges
		// take precedence when more than one bit is set.
		if ((anchor & 8) != 0) {
			x = 0 + screenWidth;
		} else if ((anchor & 1) != 0) {
			x = 0 + (screenWidth >> 1);
		}
		if ((anchor & 0x20) != 0) {
			y = 0 + screenHeight;
		} else if ((anchor & 2) != 0) {
			y = 0 + (screenHeight >> 1);
		} else if ((anchor & 0x40) != 0) {
			y = 0 + getBaseline(font);
		}
		return drawText(font, text, x, y, anchor);
	}
	
	public static final long packRect(int x, int y, int width, int height) {
		// The width is shifted as an int, so only its low 16 bits survive. A width of 65536 or
		// more would spill into negative or corrupt values. The height is not masked, so a
		// negative height sign-extends over every other field.
		return (long) x << 48 | (long) y << 32 | width << 16 | height;
	}
	
	public static final int rectWidth(long rect) {
		return (int) (rect >> 16) & 0xffff;
	}
	
	public static final int rectHeight(long rect) {
		return (int) rect & 0xffff;
	}
	
	public static void beginFrame(Graphics g) {
		graphics = g;
		// Resets the clip stack every frame, so a push left unpopped in the previous frame does
		// not leak. The two screen-size entries act as the base that popClip reads back.
		bufferTop = 0;
		originX = 0;
		originY = 0;
		levelBuffer[bufferTop++] = 352;
		screenWidth = 352;
		levelBuffer[bufferTop++] = 416;
		screenHeight = 416;
		if (shouldClearScreen()) {
			graphics.setColor(0);
			fillRect(graphics, 0, 0, 352, 416);
		}
	}
	
	// Stack entry: x, y, origin dx, origin dy, width, height
	private static final void pushClipState(int x, int y, int width, int height, int dx, int dy) {
		levelBuffer[bufferTop++] = x;
		levelBuffer[bufferTop++] = y;
		levelBuffer[bufferTop++] = dx;
		levelBuffer[bufferTop++] = dy;
		levelBuffer[bufferTop++] = width;
		screenWidth = width;
		levelBuffer[bufferTop++] = height;
		screenHeight = height;
		graphics.translate(x, y);
		// Intersects with the current clip, so a nested clip can only shrink the drawable area.
		clipRect(graphics, 0, 0, width, height);
		originX += dx;
		originY += dy;
	}
	
	public static final void stopAllSounds() {
		clearChannelQueueAll();
	}
	
	public static final void sendCommandIf(int event, int loopStart, int loopEnd) {
		if (canPlay(1, event)) {
			queueCommand(2, event, loopStart, loopEnd);
		}
	}
	
	public static final void sendCommandFlag(int cmd) {
		// Slot 63 is the broadcast value that resolveCommands treats as "all slots".
		queueCommand(5, 63, 0, cmd);
	}
	
	public static final void clearChannelQueueAll() {
		queueCommand(7, 63, 0, 0);
	}
	
	public static final int getAxisOffset() {
		return axisOffsets[1];
	}
	
	public static final void setGroupFlag(int groupNo) {
		setGroupLevel(groupNo, 1);
	}
	
	public static final boolean isSlotLoaded(int slotNo) {
		if (soundTable[slotNo].kind == 1) {
			return true;
		}
		return false;
	}
	
	public static final boolean isSlotLoading(int slotNo) {
		if (soundTable[slotNo].kind == 2) {
			return true;
		}
		return false;
	}
	
	public static final boolean isSlotEmpty(int slotNo) {
		if (soundTable[slotNo].kind == 0) {
			return true;
		}
		return false;
	}
	
	public static final void setFlag1(boolean enabled) {
		setGroupEnabled(enabled, 1);
	}
	
	public static final boolean isFlag1() {
		return isFlagSet(1);
	}
	
	private static final void enqueueCommand(int command) {
		// The queue holds at most 16 commands. Any further command is dropped silently until
		// flushCommands compacts the queue.
		if (commandCount < 16) {
			tempBuffer[commandCount++] = command;
		}
	}
	
	private static final void queueCommand(int type, int slot, int arg1, int arg2) {
		enqueueCommand(packCommand(type, slot, arg1, arg2));
	}
	
	// Command layout: type in bits 28-31, slot in bits 22-27, first argument from bit 15, second argument from bit 0
	private static final int packCommand(int type, int slot, int arg1, int arg2) {
		// Nothing is masked. A slot above 63, or an argument that overflows its field, bleeds into
		// neighbouring fields. For example, packCommand(2, 5, 0, 0) gives 0x21400000.
		return type << 28 | slot << 22 | arg1 << 15 | arg2 << 0;
	}
	
	// Clears the first count queued commands matching type and slot (-1 matches any)
	private static final void cancelCommands(int count, int type, int slot) {
		for (int i = 0; i < count; i++) {
			// Zero is used as the "cancelled" marker, so a command that packs to 0 (type 0, slot
			// 0, no arguments) is indistinguishable from a cancelled one.
			if ((type == -1 || (tempBuffer[i] & 0xf0000000) >> 28 == type) && (slot == -1 || (tempBuffer[i] & 0xfc00000) >> 22 == slot)) {
				tempBuffer[i] = 0;
			}
		}
	}
	
	private static final void resolveCommands() {
		// Walks from the newest command backwards. A later command cancels only earlier ones: a
		// type 2 play supersedes earlier plays on its slot, and a type 5 stop removes all earlier
		// plays and earlier stops on its slot. A type 7 clear wipes everything queued before it.
		for (int i = commandCount - 1; i >= 0; i--) {
			int slot;
			// Converts slot 63 to -1, so a broadcast command matches every slot in cancelCommands.
			if ((slot = (tempBuffer[i] & 0xfc00000) >> 22) == 63) {
				slot = -1;
			}
			switch ((tempBuffer[i] & 0xf0000000) >> 28) {
				case 2:
					cancelCommands(i, 2, slot);
					break;
				case 5:
					cancelCommands(i, 2, -1);
					cancelCommands(i, 5, slot);
					break;
				case 7:
					cancelCommands(i, -1, -1);
					break;
				default:
					break;
			}
		}
	}
	
	private static final void executeCommands() {
		int remainingCommands = commandCount;
		
		for (int i = 0; i < remainingCommands; i++) {
			switch ((tempBuffer[i] & 0xf0000000) >> 28) {
				case 2:
					// A type 2 command stays queued when startNewIf returns false, so it is
					// retried on a later flush.
					if (startNewIf(tempBuffer[i]))
						tempBuffer[i] = 0;
					break;
				case 5:
					stopChannel(tempBuffer[i]);
					tempBuffer[i] = 0;
					break;
				case 7:
					clearChannelState();
					tempBuffer[i] = 0;
					break;
				default:
					break;
			}
		}
	}
	
	public static final void flushCommands() {
		if (commandCount != 0) {
			resolveCommands();
			executeCommands();
			
			int originalCommandCount = commandCount;
			commandCount = 0;
			// Compacts the queue in place by shifting out zeroed entries. commandCount ends as the
			// number of surviving commands, which are still kept in order.
			for (int i = 0; i < originalCommandCount; i++) {
				if (tempBuffer[i] == 0) {
					for (int t = i + 1; t < originalCommandCount; t++) {
						tempBuffer[t - 1] = tempBuffer[t];
					}
					tempBuffer[originalCommandCount - 1] = 0;
					originalCommandCount--;
					// Steps back so the entry shifted into position i is also checked.
					i--;
				}
				else commandCount++;
			}
		}
		for (int index = 0; index < 1; index++) {
			SoundChannel ongoingSoundCh;
			
			// Once the channel's intro part is done and the channel is ready, the intro is stopped
			// and the follow-up command for the same lane is started. The type offset comes from
			// laneIndex, and the slot from laneX.
			if ((ongoingSoundCh = channels[0]) != null && ongoingSoundCh.car != null && ongoingSoundCh.isReady() && ongoingSoundCh.car.introDone) {
				int rowJ = ongoingSoundCh.car.laneIndex;
				int laneX = ongoingSoundCh.car.laneX;
				int slotDelay = ongoingSoundCh.slotDelay;
				stopChannel(packCommand(4 + rowJ, laneX, 0, 0));
				startNewIf(packCommand(1 + rowJ, laneX, slotDelay, 0));
			}
			
			// An elapsed time of -1 on a busy channel is taken as playback having ended.
			// onSoundFinished is called, and advance is skipped for this flush.
			if (ongoingSoundCh != null && ongoingSoundCh.isBusy() && ongoingSoundCh.getElapsed() == -1L) {
				onSoundFinished();
				break;
			}
			
			if (ongoingSoundCh != null && ongoingSoundCh.isBusy()) {
				ongoingSoundCh.advance();
			}
		}
		// Dirty flags last only until the next flush, so each group change is seen for one cycle.
		for (int slotNo = 0; slotNo < 3; slotNo++) {
			groupDirty[slotNo] = false;
		}
	}
	
	private static final boolean isFlagSet(int flag) {
		return groupEnabled[flag];
	}
	
	private static final void clearChannelState() {
		for (int index = 0; index < 1; index++) {
			// Only busy channels are stopped. Slot id 1 is reset afterwards in either case.
			if (channels[0] != null && channels[0].isBusy()) {
				channels[0].stop(0);
			}
		}
		slotIds[1] = -1;
	}
}
