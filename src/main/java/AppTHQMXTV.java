import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

// All the shared system calls used across the game
public class AppTHQMXTV extends MIDlet implements Runnable {
	public static boolean cheatsEnabled;
	public static int tickIntervalMilliseconds = 80;
	public static GameCanvas gameCanvas;
	public static Display display;		//handle for display of screen
	
	public static AppTHQMXTV instance;
	
	public static final Object lock = new Object();
	
	public static Graphics graphics;		// this is our piece of paper.
	
	public static int screenWidth;		// Current clip size in pixels
	public static int screenHeight;
	public static int originX;		// Origin coordinates
	public static int originY;
	public static int[] clipStack = new int[72];		//Clip stack
	public static int clipStackTop;		//Clip stack pointer
	
	private static final int[] commands = new int[16];	//Pending sound commands
	
	private static int commandCount;		//Number of queued sound commands
	
	public static final Object[] slotObjects = new Object[6];		// Slot resources data
	public static final SoundData[] soundTable = new SoundData[6];		// Slot metadata
	public static final SoundChannel[] channels = new SoundChannel[1];		// Playback instance
	private static boolean[] groupEnabled = {false, true, false};
	private static boolean paused;
	private static boolean soundsLoaded;
	private static int[] groupLevel = {0, 3, 0};
	private static int[] groupSavedLevel = {0, 3, 0};
	private static boolean[] groupDirty = new boolean[3];
	private static int[] groupCurrentSound = {-1, -1, -1};
	private static int fitResultTooBig = 1;
	private static int fitResultUnmappedChar = 2;
	private static int fitResultBadBreak = 3;
	
	public static final String[] strings = new String[219];
	public static final int[] chunkOffsets = new int[219];
	private static String currentLabel;
	public static final int[] sinTable = new int[91];		// sine of 0..90 degrees, 16.16 fixed point
	public static int[] counters;
	
	public static final byte[] ioBuffer;
	public static DataInputStream dataStream;
	public static int sceneMask;
	public static int loadCursor;
	public static int loadIndex;
	public static int loadCount;
	public static int loadTotal;
	private static boolean textsReady;
	private static boolean imagesReady;
	private static boolean soundsReady;
	private static boolean loadActionsDone;
	private static long loadingStartTime;
	private static boolean loadingStarted;
	private static boolean redrawPending;
	public static byte[][] imageHeaders;
	public static byte[][] frameData;
	public static byte[][] paletteData;
	public static Image[] images;
	public static byte[] imageFlags;
	public static int imageSlotCount;
	public static boolean imagesLoaded;
	public static int paletteIndex;
	private static byte[] pixelBuffer;
	public static boolean fontLoaded;
	public static byte[][] glyphMap;
	public static byte[][] fontData;
	public static Font[] fonts;
	public static String charset;
	public static int charsetFontIndex;
	private static int lastFont;
	private static long releaseTime;
	private static long lastFrameTime;
	private static long frameStartTime;
	private static long pauseTime;
	private static long resumeTime;
	private static long idleTime;
	public static int frameDelay;
	public static long pressedActions;
	private static int tickCount;
	public static int[][] dataTables;
	public static int[] dataTableColumns;
	public static int localeCount;
	private static String currentLocale;
	public static int selectedLocale;
	public static String availableLocales;
	
	private static final PromptTextBox[] textBoxes;
	private static short[] lineLengths;
	private static char alignMode;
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
	public static Image[] logoImages;
	public static int logoIndex;
	public static int logoShownTime;
	public static int tickCounter;
	
	public static volatile int gameState;
	public static boolean actionPending;
	private static long[] bankItemMasks;
	public static int[] selectedRows;
	public static final Clock rootClock;
	public static int bankIndex;
	private static int pendingAction;
	private static int[] keySlotItems;
	public static int[] listItems;
	private static int itemCount;
	public static int stateEntryTime;
	public static int stateTimeoutTime;
	public static int lastPaintTime;
	public static boolean repaintRequested;
	private static boolean fullRepaintRequested;
	private static boolean fullRepaintThisFrame;
	public static PromptTextBox prompt;
	private static int listSize;
	private static int listIndex;
	public static boolean onceFlagsApplied;
	public static boolean bankThreadStarted;
	public static boolean firstPaintDone;
	private static boolean switchingBank;
	private static int lastPromptCode;
	private static int[] previousBanks;
	public static int softKeyBarWidth;
	public static long softKeyBarRect;
	public static long softKeyLabelRect;
	public static final int CAMERA_LEAD_MAX;
	public static final int CAMERA_LEAD_RATE;
	public static final int physicsTimeStep;
	public static int suspensionStiffness;
	public static int suspensionDamping;
	public static int gravity;
	public static int[] sineTable;
	public static TrackMarker[] markers;
	public static int markerCount;
	public static int[] terrainX;
	public static int[] terrainY;
	public static int terrainPointCount;
	public static int viewX;
	public static int viewY;
	public static int cameraLead;
	public static int lastTargetY;
	public static int lastViewX;
	public static int previousCameraLead;
	public static int normalX;
	public static int normalY;
	public static byte[] bodyType;
	public static int[] bodyParent;
	public static int[] bodyRadius;
	public static int[] bodyMass;
	public static boolean[] bodyContact;
	public static boolean[] bodyFrozen;
	public static int[] bodyX;
	public static int[] bodyY;
	public static int[] bodyOffsetX;
	public static int[] bodyOffsetY;
	public static int[] bodyVelX;
	public static int[] bodyVelY;
	public static int[] contactNormalX;
	public static int[] contactNormalY;
	public static int[] bodyAngle;
	public static int[] bodyAngularVel;
	public static boolean markerCollectionEnabled;
	public static int score;
	public static int bonus;
	public static byte firstVehicleCupProgress;
	public static byte secondVehicleCupProgress;
	public static boolean extrasUnlocked;
	public static boolean lowGravityOn;
	public static boolean highGravityOn;
	public static boolean maxBoostOn;
	public static byte completedLessonBits;
	public static byte wonCupBits;
	public boolean started;
	public static int leanStep;
	public static int[] speedLimits;
	public static int[] forceTable;
	public static int[] gearThresholds;
	public static int[] raceTimes;
	public static int[] bestScores;
	public static StringBuffer textBuffer;
	public static byte gameMode;
	public static byte trackNumber;
	public static short trackUnlockBits;
	public static byte freestyleUnlockBits;
	public static byte trickStage;
	public static byte comboCount;
	public static byte multiplier;
	public static String trickName;
	public static byte vehicleType;
	public static byte vehicleClass;
	public static byte classUnlockBits;
	public static boolean lastRaceWon;
	public static short[] roadColumnTopY;
	public static byte[] roadColumnTypes;
	public static int roadColumnCount;
	public static byte[] objectKinds;
	public static short[] objectX;
	public static short[] objectY;
	public static byte[] objectFlags;
	public static int objectCount;
	public static Clock effectClock;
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
	public static boolean newRecordSet;
	public static boolean opponentFinished;
	public static int countdown;
	public static int countdownTimer;
	public static int finishTimer;
	public static int resultTimer;
	public static boolean raceStarted;
	public static boolean raceOver;
	public static boolean racePaused;
	public static boolean raceWon;
	public static String[] messageTexts;
	public static int[] messageKinds;
	public static int[] messageDurations;
	public static boolean[] messageFullScreen;
	public static int jumpHeight;
	public static int jumpSpeed;
	public static int jumpTimer;
	public static int airTime;
	public static int landTimer;
	public static int wheelieTimer;
	public static int boostTimer;
	public static int playerTrickStateTick;
	public static boolean hasBestRun;
	public static byte[] recordedInputs;
	public static int replayLength;
	public static byte[] bestRunInputs;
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
	public static short[] ghostTrickSlots;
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
	public static short[] bonusSlots;
	public static int pickupType;
	public static boolean pickupsActive;
	public static byte cupVehicleType;
	public static byte cupVehicleClass;
	public static byte[] riderPoints;
	public static byte[] standingsOrder;
	public static byte[] roundFirstRiders;
	public static byte[] roundSecondRiders;
	public static byte[] racedRoundFirstRiders;
	public static byte[] racedRoundSecondRiders;
	public static byte[] roundWinners;
	public static byte racedCupIndex;
	public static byte cupIndex;
	public static byte racedRoundIndex;
	public static byte roundIndex;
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
	private static int lastMenuState;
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
	public static boolean liveUrlShown;
	public static boolean demoMode;
	public static boolean exiting;

	private static String checkResult;
	public static int dataPosition;
	public static int forcedSpriteGroupLast;
	public static boolean firstInRun;
	public static int pixelBlockWidth;
	public static int imageHeight;
	public static boolean inRun;

	public static int playerScreenX;
	public static int standingsScrollTop;

	public static int forcedSpriteGroupFirst;

	private static boolean sceneReloadRequested;
	private static long pressedClearMask;
	private static long heldKeys;
	private static long heldNegKeys;
	private static long deferredKeyReleases;
	private static long deferredNegativeKeyReleases;
	public static int lastPressTime;
	public static int lastReleaseTime;
	public static int lastPressedKey;
	private static int lastPressTick;
	public static int pendingLoadActions;
	public static int requestedLoadActions;

    private static int numberBuffer;
	private static String lapCounterText;
	public static int[] crcTable;
	private static int adlerSeed;
	private static int adlerLow;
	private static int adlerHigh;
	public static int languageListSelection;
	public static int helpTopicSelection;
	public static int standingsListSelection;
	public static int bracketListSelection;
	public static int vehicleClassSelection;
	public static boolean cupInProgress;
    private static boolean startObjectsShiftPending;
    public static boolean suspendBlocked;
    public boolean settingsChanged;
    public static int clock;
    public static boolean flagX;
    public static boolean countdownDone;
    public static int raceClockStage;
    public static boolean opponentVisible;
    public static int trackChoice;
    public static int classListScrollTop;
    public static int freestyleTrackChoice;
    public static int raceTrackChoice;
    public static int lessonChoice;
    public static int bracketScrollTop;
    public static String linkUrl;
    public static boolean linkShown;
    public static int theme;

    public static boolean endingRace;

    public static boolean playerCrashed;

    public static boolean opponentNoseDownKickUsed;

    public static boolean opponentCrashed;

    public static int cameraLeftPixel;

    public static int hillScrollX;

    public static int bannerTimer;

    public static int groundTileWidth;

    public static int bandHeight;

    public static int lastDrawnMenuValue;

    public static int lastDrawnTrackSelection;

    public static String gameLinkName;

    public static boolean gameLinkEnabled;
    public static int aiSpeedCap;
    public static int opponentSkill;
    public static byte playerLap;
    public static byte opponentLap;
    public static byte totalLaps;
    public static String clockText;
    public static int trickScore;
    public static int playerRiderPose;
    public static int opponentRiderPose;
    public static int playerGear;
    public static boolean playerNoseDownKickUsed;
    public static int trackLengthWorldUnits;
    public static String recordText;
    public static int minutes;
    public static int seconds;
    public static int hundredths;
    public static boolean leanedForward;
    public static int activeMessageStartTime;
    public static int savedMinutes;
    public static int savedSeconds;
    public static int savedHundredths;
    public static int lapSplitMillis;
    public static int bestRunInputCount;
    public static String bestRunTimeText;
    public static boolean showOpponentMarker;
    public static boolean lapCounterChanged;

    public static String scoreText;

    public static int opponentGear;

    public static int spinCapBonus;

    public static int lastPlayerSpinCapBonus;

    public static int lastOpponentSpinCapBonus;

    public static int workingAngularVel;

    public static int lastPlayerAngularVel;

    public static int lastOpponentAngularVel;

    public static int playerCrashTick;

    public static int playerBrakeStartTick;

    public static int opponentBrakeStartTick;

    public static int opponentCrashTick;

    public static int trackLengthPixels;

    public static int wrapThreshold;

    public static int tileLimit;

    public static int tileWrapLimit;

    public static int progressBarScale;

    public static int trackBestScore;

    public static int opponentAirborneTicks;

    public static boolean leanedBack;

    public static int recordedInputCount;

    public static int bestRunSplitMillis;

    public static int ghostTrickState;

    public static int playerJumpStartX;

    public static boolean playerScorePending;

    public static int pressure;

    public static int energy;

    public static int effectPaceCounter;

    public static boolean playerVisible;

    public static boolean showPlayerMarker;

    private static String cachedHelpTopicTitle;

    public static boolean dirtyTime;

    public static boolean dirtyScore;

    public static boolean playerLeading;

    public static int queueHead;
    public static int queueTail;
    public static int activeSlot;

    /** Playback position in the best-run buffer. */
    public static int replayInputIndex;

    public static boolean ghostAirborne;

    public static int ghostJumpStartAngle;
    public static int ghostTrickStateTick;
    public static int ghostTrickStartAngle;
    public static int ghostLastRotationAngle;

    public static int beatCount;

    public static boolean ghostRotationCounted;

    public static boolean stopScan;

    public static boolean ghostScorePending;

    public static int ghostThrottleReleasedTicks;

    public static int playerJumpStartAngle;

    public static boolean playerAirborne;

    public static int playerTrickState;

    public static int playerLastRotationAngle;

    public static boolean playerRotationCounted, bonusScanStopped;

    public static int playerTrickCount;

    public static int playerTrickStartAngle;

    public static boolean flipBonusScored;

    public static boolean sixDone;

    public static boolean fiveDone;

    public static int playerThrottleReleasedTicks;

    public static boolean needsRepaint;
  public static int pressureStartTick;
  public static int energyStart;
  public static int pressureTimeout;
  public static int energyTimeout;
  public static boolean secondVehicleJustUnlocked;
  public static boolean secondVehicleClassJustUnlocked;
  public static boolean firstVehicleClassJustUnlocked;
    public static int cameraTopPixel;
    public static int trackWidthPx;
    public static int lastSegmentX;
    public static int secondCarScreenX;
    public static int groundScrollX;
    public static int groundSpriteIndex;
    public static int roadColor;
    public static int skyColorTop;
    public static int skyColorBottom;
    public static int opponentRiderVariant;
    public static int opponentVehicleVariant;
  private static int scrollTop;
  private static int lastSelected;
  private static int selectionSweepPhase;
  public static boolean leadChanged;
  public static int bannerColor;
  public static int lapIconOffset;
    public static int hudLeft;
    public static boolean loadFinished;
	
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
		counters = new int[2];
		ioBuffer = new byte[88552];
		loadingStarted = false;
		imageHeaders = new byte[107][];
		fontData = new byte[3][];
		fonts = new Font[3];
		charsetFontIndex = -1;
		lastFont = -1;
		textBoxes = new PromptTextBox[1];
		lineLengths = new short[20];
		threads = new Thread[4];
		gameState = 0;
		bankItemMasks = new long[98];
		selectedRows = new int[98];
		rootClock = new Clock(null);
		bankIndex = 0;
		pendingAction = -1;
		keySlotItems = new int[6];
		listItems = new int[16];
		stateTimeoutTime = Integer.MAX_VALUE;
		switchingBank = false;
		lastPromptCode = -128;
		previousBanks = new int[98];
		softKeyBarWidth = 352;
		softKeyBarRect = 1632110641188L;
		softKeyLabelRect = 3379340419530785L;
		CAMERA_LEAD_MAX = fixedDivide(31600, 18000);
		CAMERA_LEAD_RATE = fixedDivide(158, 100);
		physicsTimeStep = fixedDivideSimple(60, 1000);
		sineTable = new int[128];
		markers = null;
		terrainX = null;
		terrainY = null;
		bodyType = new byte[10];
		bodyParent = new int[10];
		bodyRadius = new int[10];
		bodyMass = new int[10];
		bodyContact = new boolean[10];
		bodyFrozen = new boolean[10];
		bodyX = new int[10];
		bodyY = new int[10];
		bodyOffsetX = new int[10];
		bodyOffsetY = new int[10];
		bodyVelX = new int[10];
		bodyVelY = new int[10];
		contactNormalX = new int[10];
		contactNormalY = new int[10];
		bodyAngle = new int[10];
		bodyAngularVel = new int[10];
		markerCollectionEnabled = true;
		speedLimits = new int[6];
		forceTable = new int[4];
		gearThresholds = new int[3];
		raceTimes = new int[48];
		bestScores = new int[24];
		textBuffer = new StringBuffer(1000);
		roadColumnTopY = new short[256];
		roadColumnTypes = new byte[256];
		objectKinds = new byte[30];
		objectX = new short[30];
		objectY = new short[30];
		objectFlags = new byte[30];
		effectClock = new Clock(getRootClock());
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
		messageTexts = new String[6];
		messageKinds = new int[6];
		messageDurations = new int[6];
		messageFullScreen = new boolean[6];
		hasBestRun = false;
		recordedInputs = new byte[1000];
		bestRunInputs = new byte[1000];
		ghostTrickSlots = new short[8];
		bonusSlots = new short[8];
		riderPoints = new byte[16];
		standingsOrder = new byte[16];
		roundFirstRiders = new byte[8];
		roundSecondRiders = new byte[8];
		racedRoundFirstRiders = new byte[8];
		racedRoundSecondRiders = new byte[8];
		roundWinners = new byte[8];
		shopScroll = 0;
		dialogWidth = 0;
		dialogHeight = 0;
		dialogSelection = -1;
		lastMenuState = -1;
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
		liveUrlShown = true;
		exiting = false;
	}
	
	public static void applyRecordDefaults(String recordName) {
		if (recordName.equals("mxtvla")) {
			clearLocale();
			return;
		}
		resetState();
	}
	
	public static int readRecordData(String recordName, byte[] data, int offset) {
		if (recordName.equals("mxtvla")) {
			return readLocale(data, offset);
		}
		return loadState(data, offset);
	}
	
	public static int writeRecordData(String recordName, byte[] data, int offset) {
		if (recordName.equals("mxtvla")) {
			return writeLocale(data, offset);
		}
		return saveState(data, offset);
	}
	
	public static final void loadCheatsFlag() {
		String cheatsProperty;
		cheatsEnabled = (cheatsProperty = instance.getAppProperty("Enable-Cheats")) != null
				&& "TRUE".equals(cheatsProperty.trim());
	}
	
	public static final void init(AppTHQMXTV midlet) {
		instance = midlet;
		display = Display.getDisplay(midlet);
		gameCanvas = new GameCanvas();
	}
	
	// Current clip rectangle, packed by packRect
	public static final long getClip() {
		int top;
		// The stack holds only the two-entry screen size base pushed by beginFrame until a clip is
		// pushed. Below 6 entries the full 352x416 screen is returned.
		if ((top = clipStackTop) < 6) {
			return packRect(0, 0, 352, 416);
		}
		// Reads the newest six-entry frame: x at top-6, y at top-5, width at top-2, height at
		// top-1. The origin deltas at top-4 and top-3 are skipped.
		return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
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
		clipStackTop -= 2;
		int dy = clipStack[--clipStackTop];
		int dx = clipStack[--clipStackTop];
		int y = clipStack[--clipStackTop];
		int x = clipStack[--clipStackTop];
		// After the pop, the entries just below the top belong to the enclosing frame, or to the
		// beginFrame base. Those give the width and height to restore.
		int prevHeight = screenHeight = clipStack[clipStackTop - 1];
		int prevWidth = screenWidth = clipStack[clipStackTop - 2];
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
			y = 0 + getFontHeight(font);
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
		clipStackTop = 0;
		originX = 0;
		originY = 0;
		clipStack[clipStackTop++] = 352;
		screenWidth = 352;
		clipStack[clipStackTop++] = 416;
		screenHeight = 416;
		if (needsUpdate()) {
			graphics.setColor(0);
			fillRect(graphics, 0, 0, 352, 416);
		}
	}
	
	// Stack entry: x, y, origin dx, origin dy, width, height
	private static final void pushClipState(int x, int y, int width, int height, int dx, int dy) {
		clipStack[clipStackTop++] = x;
		clipStack[clipStackTop++] = y;
		clipStack[clipStackTop++] = dx;
		clipStack[clipStackTop++] = dy;
		clipStack[clipStackTop++] = width;
		screenWidth = width;
		clipStack[clipStackTop++] = height;
		screenHeight = height;
		graphics.translate(x, y);
		// Intersects with the current clip, so a nested clip can only shrink the drawable area.
		clipRect(graphics, 0, 0, width, height);
		originX += dx;
		originY += dy;
	}
	
	public static final void stopAllSounds() {
		queueStopAllSounds();
	}
	
	public static final void playMusic(int soundId, int volumePercent, int rampMilliseconds) {
		if (isSoundInGroup(1, soundId)) {
			queueCommand(2, soundId, volumePercent, rampMilliseconds);
		}
	}
	
	public static final void stopMusic(int rampMilliseconds) {
		// Slot 63 is the broadcast value that resolveCommands treats as "all slots".
		queueCommand(5, 63, 0, rampMilliseconds);
	}
	
	public static final void queueStopAllSounds() {
		queueCommand(7, 63, 0, 0);
	}
	
	public static final int getMusicVolume() {
		return groupLevel[1];
	}
	
	public static final void setMusicVolume(int level) {
		setGroupLevel(level, 1);
	}
	
	public static final boolean isMusicSound(int slotNo) {
		if (soundTable[slotNo].group == 1) {
			return true;
		}
		return false;
	}
	
	public static final boolean isSlotLoading(int slotNo) {
		if (soundTable[slotNo].group == 2) {
			return true;
		}
		return false;
	}
	
	public static final boolean isSlotEmpty(int slotNo) {
		if (soundTable[slotNo].group == 0) {
			return true;
		}
		return false;
	}
	
	public static final void setMusicEnabled(boolean enabled) {
		setGroupEnabled(enabled, 1);
	}
	
	public static final boolean isMusicEnabled() {
		return isGroupEnabled(1);
	}
	
	private static final void enqueueCommand(int command) {
		// The queue holds at most 16 commands. Any further command is dropped silently until
		// flushCommands compacts the queue.
		if (commandCount < 16) {
			commands[commandCount++] = command;
		}
	}
	
	private static final void queueCommand(int type, int slot, int volumePercent, int rampMilliseconds) {
		enqueueCommand(packCommand(type, slot, volumePercent, rampMilliseconds));
	}
	
	// Command layout: type in bits 28-31, slot in bits 22-27, first argument from bit 15, second argument from bit 0
	private static final int packCommand(int type, int slot, int volumePercent, int rampMilliseconds) {
		// Nothing is masked. A slot above 63, or an argument that overflows its field, bleeds into
		// neighbouring fields. For example, packCommand(2, 5, 0, 0) gives 0x21400000.
		return type << 28 | slot << 22 | volumePercent << 15 | rampMilliseconds << 0;
	}
	
	// Clears the first count queued commands matching type and slot (-1 matches any)
	private static final void cancelCommands(int count, int type, int slot) {
		for (int i = 0; i < count; i++) {
			// Zero is used as the "cancelled" marker, so a command that packs to 0 (type 0, slot
			// 0, no arguments) is indistinguishable from a cancelled one.
			if ((type == -1 || (commands[i] & 0xf0000000) >> 28 == type) && (slot == -1 || (commands[i] & 0xfc00000) >> 22 == slot)) {
				commands[i] = 0;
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
			if ((slot = (commands[i] & 0xfc00000) >> 22) == 63) {
				slot = -1;
			}
			switch ((commands[i] & 0xf0000000) >> 28) {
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
			switch ((commands[i] & 0xf0000000) >> 28) {
				case 2:
					// A type 2 command stays queued when startNewIf returns false, so it is
					// retried on a later flush.
					if (tryStartSound(commands[i]))
						commands[i] = 0;
					break;
				case 5:
					stopChannel(commands[i]);
					commands[i] = 0;
					break;
				case 7:
					clearChannelState();
					commands[i] = 0;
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
				if (commands[i] == 0) {
					for (int t = i + 1; t < originalCommandCount; t++) {
						commands[t - 1] = commands[t];
					}
					commands[originalCommandCount - 1] = 0;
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
			// soundGroup, and the slot from soundId.
			if ((ongoingSoundCh = channels[0]) != null && ongoingSoundCh.sound != null && ongoingSoundCh.hasPlayThroughEnded() && ongoingSoundCh.sound.restartsWhenEnded) {
				int soundGroup = ongoingSoundCh.sound.group;
				int soundId = ongoingSoundCh.sound.id;
				int playVolume = ongoingSoundCh.playVolume;
				stopChannel(packCommand(4 + soundGroup, soundId, 0, 0));
				tryStartSound(packCommand(1 + soundGroup, soundId, playVolume, 0));
			}
			
			// An elapsed time of -1 on a busy channel is taken as playback having ended.
			// The channel state is cleared, and advance is skipped for this flush.
			if (ongoingSoundCh != null && ongoingSoundCh.isActive() && ongoingSoundCh.getElapsed() == -1L) {
				clearChannelState();
				break;
			}
			
			if (ongoingSoundCh != null && ongoingSoundCh.isActive()) {
				ongoingSoundCh.advance();
			}
		}
		// Dirty flags last only until the next flush, so each group change is seen for one cycle.
		for (int groupIndex = 0; groupIndex < 3; groupIndex++) {
			groupDirty[groupIndex] = false;
		}
	}
	
	private static final boolean isGroupEnabled(int group) {
		return groupEnabled[group];
	}
	
	private static final void clearChannelState() {
		for (int index = 0; index < 1; index++) {
			// Only busy channels are stopped. Slot id 1 is reset afterwards in either case.
			if (channels[0] != null && channels[0].isActive()) {
				channels[0].stopWithRamp(0);
			}
		}
		groupCurrentSound[1] = -1;
	}


	// Command layout: kind in bits 28-31, sound id in bits 22-27, parameters in the low bits.
	private static final boolean tryStartSound(int code) {
		// Sound id sits in bits 22-27, so at most 64 ids; id 63 is used elsewhere as the "all
		// sounds of the group" wildcard.
		int soundId = ((code & (0x3F << 22)) >> 22);
		int volumePercent = ((code & (0x7F << 15)) >> 15);
		int rampMilliseconds = ((code & (0x7FFF << 0)) >> 0);
		int kind, group;
		// Kind 1-3 starts a sound, so slot is kind-1 in 0..2 and indexes the per-group arrays;
		// kind here must stay in that range or groupCurrentSound is read out of bounds.
		group = (kind = ((code & (0xF << 28)) >> 28)) - 1;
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
					ch.setParams(rampMilliseconds, volumePercent);
					return true;
				}
				return false;
			}
			for (int idx = 0; idx < 1; idx++)
				if (channels[0] != null && channels[0].isActive() &&
						channels[0].sound.id == soundId) {
					findChannel(soundId).setParams(rampMilliseconds, volumePercent);
					groupCurrentSound[group] = soundId;
					return true;
				}
		}
		// A non-looped sound that cannot play now is simply dropped; a looped one returns false so
		// it stays queued until its group becomes active again.
		if (paused || !isGroupActive(group)) {
			if (!soundTable[soundId].looped)
				return true;
			return false;
		}
		// A lower-priority request does not displace the group's current sound when that sound's
		// level is above the new sound's limit.
		if (group != 0 && groupCurrentSound[group] != -1 && findChannel(groupCurrentSound[group]) != null &&
				findChannel(groupCurrentSound[group]).currentPriority() > soundTable[soundId].playPriority)
			return true;
		SoundChannel ch = null;
		for (int idx = 0; idx < 1; idx++) {
			SoundChannel cur;
			// An idle channel already holding the same SoundData is replayed directly, skipping
			// attach.
			if ((cur = channels[0]) != null && !cur.isActive()) {
				if (cur.sound == soundTable[soundId]) {
					if (cur.tryPlay(rampMilliseconds, volumePercent)) {
						if (group != 0)
							groupCurrentSound[group] = soundId;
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
			if (ch.tryPlay(rampMilliseconds, volumePercent)) {
				if (group != 0)
					groupCurrentSound[group] = soundId;
				return true;
			}
			return false;
		}
		return false;
	}

	private static final void stopChannel(int code) {
		int soundId = ((code & (0x3F << 22)) >> 22);
		int rampMilliseconds = ((code & (0x7FFF << 0)) >> 0);
		int kind, group;
		// Stop kinds are 4-6, so slot is kind-4 and names the group 0..2 whose channel is stopped.
		group = (kind = ((code & (0xF << 28)) >> 28)) - 4;
		for (int idx = 0; idx < 1; idx++)
			if (channels[0] != null && channels[0].isActive() &&
					channels[0].sound.group == group &&
					(soundId == 63 ||
					channels[0].sound.id == soundId))
				channels[0].stopWithRamp(rampMilliseconds);
		// Group 0 has no tracked current sound, so only groups 1 and 2 are cleared.
		if (group != 0)
			groupCurrentSound[group] = -1;
	}

	private static boolean isSoundInGroup(int group, int soundId) {
		if (soundTable[soundId] == null)
			return false;
		if (group == 1 && isMusicSound(soundId) ||
				group == 2 && isSlotLoading(soundId) ||
				group == 0 && isSlotEmpty(soundId))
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
		int limit = snd.playPriority;
		int group = snd.group;
		int best = -1;
		int bestPriority = Integer.MAX_VALUE;
		for (int ci = 0; ci < 1; ci++) {
			if (channels[ci] != null) {
				int priority = channels[ci].currentPriority();
				int chGroup;
				if ((chGroup = channels[ci].sound.group) == 0 &&
						priority <= limit && priority <= bestPriority ||
						chGroup != 0 && group == 0 &&
						priority < limit && priority < bestPriority ||
						chGroup != 0 && group != 0 &&
						priority <= limit && priority < bestPriority) {
					best = ci;
					bestPriority = priority;
				}
			}
		}
		if (best != -1) {
			boolean looped = channels[best].sound.looped;
			int evictedSoundId = channels[best].sound.id;
			int chGroup = channels[best].sound.group;
			int playVolume = channels[best].playVolume;
			// Kind 4+group with level 0 and no parameters builds a stop command for the evicted
			// sound.
			stopChannel(packCommand(4 + chGroup, evictedSoundId, 0, 0));
			// An evicted looped sound from another group is queued to restart at its saved
			// position, unless a pending command (kind 7, a stop for it, or a start of it) already
			// covers it.
			if (looped && chGroup != group) {
				int restartNeeded = 1;
				for (int j = 0; j < commandCount; j++) {
					int kind = ((commands[j] & (0xF << 28)) >> 28);
					int cmdSound = ((commands[j] & (0x3F << 22)) >> 22);
					if (kind == 7 ||
							kind == 4 + chGroup && (cmdSound == 63 || cmdSound == evictedSoundId) ||
							kind == 1 + chGroup && cmdSound == evictedSoundId) {
						restartNeeded = 0;
						break;
					}
				}
				if (restartNeeded != 0)
					queueCommand(1 + chGroup, evictedSoundId, playVolume, 0);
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
			setGroupEnabled(false, group);
		else if (level != 0 && old == 0)
			setGroupEnabled(true, group);
		else
			groupDirty[group] = true;
		groupLevel[group] = level;
	}

	public static boolean isGroupLevelChanged(int group) {
		return groupDirty[group];
	}

	public static final void loadSounds() {
		if (!soundsLoaded) {
			try {
				InputStream audioResource = instance.getClass().getResourceAsStream("/audio");
				DataInputStream stream;
				(stream = new DataInputStream(audioResource)).skipBytes(3);
				int entryCount = stream.readUnsignedByte();
				int offset = 4;

				for (int index = 0; index < entryCount; ++index) {
					++offset;
					if (stream.readBoolean()) {
						boolean looped = stream.readBoolean();
						int group = stream.readUnsignedByte();
						int playPriority = stream.readUnsignedByte();
						int unusedByte = stream.readUnsignedByte();
						boolean restartsWhenEnded = stream.readBoolean();

						byte storedParent = stream.readByte();
						// Six bytes of header follow the presence flag, which was counted just
						// above.
						offset += 6;
						int parent = storedParent;
						// A parent of -1 means the entry owns its own sample data; otherwise it
						// shares the parent's offset, so a parent must come before its children in
						// the file.
						if (storedParent == -1) {
							parent = index;
						}

						int dataOff = offset;
						if (parent != index) {
							dataOff = soundTable[parent].dataOffset;
						}

						soundTable[index] = createSound(index, group, playPriority, unusedByte, looped, restartsWhenEnded, parent, dataOff);
						if (storedParent == -1) {
							// Only owners carry a length-prefixed sample block; offset keeps the
							// absolute position used later by readSample.
							int sampleLength = stream.readInt();
							stream.skipBytes(sampleLength);
							offset += 4 + sampleLength;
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

	public static void initSounds() {
		loadSounds();
	}

	public static final int countWantedSounds() {
		int count = 0;
		// Slots whose enable bit is clear in the current mask are freed and any channel bound to
		// them is detached.
		for (int slot = 0; slot < 6; slot++) {
			boolean wanted;
			if (wanted = isSoundWanted(slot))
				count++;
			if (!wanted) {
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

	public static final void openAudioStream() {
		if (dataStream == null) {
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
			dataPosition = 0;
			loadCursor = 0;
		}
	}

	private static final byte[] readSample(SoundData snd) {
		try {
			// The stream only moves forward: dataPosition records where it stands, so slots must
			// be read in increasing offset order.
			dataStream.skipBytes(snd.dataOffset - dataPosition);
			int sampleLength;
			byte[] buf = new byte[sampleLength = dataStream.readInt()];
			readChunk(dataStream, buf, 0, sampleLength);
			dataPosition = snd.dataOffset + 4 + sampleLength;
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
	 * Loads at most one slot per call, using loadCursor as the cursor; returns true once all 6 are
	 * done and the stream is closed.
	 */
	public static final boolean loadNextSound() {
		if (loadCursor < 6) {
			int needLoad = (slotObjects[loadCursor] == null &&
					isSoundWanted(loadCursor)) ? 1 : 0;
			boolean hasDep = hasDependents(loadCursor);
			if (needLoad != 0 || hasDep) {
				Object sample;
				if (needLoad != 0)
					sample = getSample(loadCursor);
				else
					sample = slotObjects[loadCursor];
				if (needLoad != 0)
					setSlot(loadCursor, sample);
				if (hasDep) {
					for (int j = loadCursor + 1; j < 6; j++) {
						if (isPending(loadCursor, j))
							setSlot(j, sample);
					}
				}
			}
			loadCursor++;
		}
		if (loadCursor == 6) {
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
		int playVolume = ch.playVolume;
		// Stops every sound of the group (id 63) and, if the current sound loops, queues it to
		// restart at its saved play position.
		queueCommand(4 + group, 63, 0, 0);
		if (snd.looped)
			queueCommand(1 + group, slot, playVolume, 0);
	}

	private static boolean isSoundWanted(int slot) {
		if (soundTable[slot] != null && (
				getTableCell(7, slot, 0) & sceneMask) != 0)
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

	private static final void setGroupEnabled(boolean enabled, int group) {
		// Nothing happens unless the flag actually changes.
		if (enabled == isGroupEnabled(group))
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
				queueCommand(4, 63, 0, 0);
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

	public static SoundData createSound(int id, int group, int limit, int unusedByte, boolean looped, boolean restartable, int parent, int dataOffset) {
		return new SoundData(id, group, limit, unusedByte, looped, restartable, parent, dataOffset);
	}

	public static final String getString(int index) {
		if (index < 0)
			return null;
		return strings[index];
	}

	public static final String getItemString(int index) {
		// Hints are stored from string index 141 on, so index must stay below 78.
		return strings[141 + index];
	}

	public static final int countMissingText() {
		int count = 0;
		for (int i = 0; i < 219; i++) {
			// Strings outside the current locale mask are dropped; countable ones are those still
			// null but with a nonzero chunk offset.
			if ((getTableCell(5, i, 0) & sceneMask) != 0) {
				if (strings[i] == null &&
						chunkOffsets[i] != 0)
					count++;
			} else
				strings[i] = null;
		}
		return count;
	}

	public static final void openTextStream() {
		if (dataStream == null) {
			// loadCursor starts at -1 so skipToNextWantedText moves to the first wanted chunk.
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream('/' + getLocaleCode()));
			dataPosition = 0;
			loadCursor = -1;
			skipToNextWantedText();
		}
	}

	public static final boolean readNextText() {
		int done = 0;
		while (loadCursor < 219 && done == 0) {
			try {
				// Chunks are laid out as an unsigned-short length followed by UTF data; reading
				// stops after one new string so loading can be spread across frames.
				dataStream.skipBytes(chunkOffsets[loadCursor] - dataPosition);
				int chunkLength = dataStream.readUnsignedShort();
				if (strings[loadCursor] == null) {
					strings[loadCursor] = dataStream.readUTF();
					counters[1]++;
					done = 1;
				} else {
					dataStream.skipBytes(chunkLength);
				}

				dataPosition = chunkOffsets[loadCursor] + 2 + chunkLength;
				skipToNextWantedText();
			} catch (Exception e) {
				// An unreadable text file ends this pass; the strings not read stay missing.
				loadCursor = 219;
			}
		}

		if (loadCursor == 219) {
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
			requestRepaint(true);
		} else {
			int savedSceneMask = sceneMask;
			// A mask of -1 selects every string so all texts are checked, then the saved mask is
			// restored and the normal set is reloaded.
			sceneMask = -1;
			countMissingText();
			openTextStream();

			while (!readNextText()) {
			}

			StringBuffer buffer = new StringBuffer();

			try {
				DataInputStream stream;
				// Records end at a string index of -1; each failure is appended as "index:result".
				for (short stringIndex = (stream = new DataInputStream(instance.getClass().getResourceAsStream("/$check"))).readShort(); stringIndex != -1; stringIndex = stream.readShort()) {
					int maxWidth = stream.readUnsignedShort();
					int maxHeight = stream.readUnsignedShort();
					int font = stream.readUnsignedByte();
					boolean wrap = stream.readBoolean();
					boolean singleLine = stream.readBoolean();
					String s;
					int result;
					if ((s = getString(stringIndex)) != null && (result = checkTextFit(s, maxWidth, maxHeight, font, wrap, singleLine)) != 0) {
						if (buffer.length() != 0) {
							buffer.append(", ");
						}

						buffer.append(stringIndex);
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

			sceneMask = savedSceneMask;
			countMissingText();
			openTextStream();

			while (!readNextText()) {
			}

			checkResult = buffer.toString();
		}
	}

	public static final void drawCheckResult(Graphics graphics, int width, int height) {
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

	private static void skipToNextWantedText() {
		for (++loadCursor; loadCursor < 219 && ((getTableCell(5, loadCursor, 0) & sceneMask) == 0 ||
				chunkOffsets[loadCursor] == 0); ++loadCursor) {
		}

	}

	/**
	 * Returns 0 when the text fits, fitResultUnmappedChar for unmapped glyphs, fitResultBadBreak when wrapping
	 * cannot break at a separator, otherwise fitResultTooBig.
	 */
	private static final int checkTextFit(String text, int maxWidth, int maxHeight, int font, boolean wrap, boolean singleLine) {
		if (getFontType(font) == 1 && containsUnmapped(text, font)) {
			return fitResultUnmappedChar;
		} else {
			int lineSpacing = getFontLineSpacing(font);
			int needed;
			if (wrap) {
				if (breaksAtSeparators(text, maxWidth, font)) {
					if (measureLines(maxWidth, maxHeight, text, font, font) > maxHeight) {
						return fitResultTooBig;
					}

					return 0;
				}

				return fitResultBadBreak;
			} else if (singleLine) {
				if (breaksAtSeparators(text, maxWidth, font)) {
					if (lineSpacing > maxHeight) {
						return fitResultTooBig;
					}

					return 0;
				}

				return fitResultBadBreak;
			} else {
				needed = getFontType(font) == 1 ? getFontLeading(font) : lineSpacing;
				if (textWidth(font, text) <= maxWidth && needed <= maxHeight) {
					return 0;
				}

				return fitResultTooBig;
			}
		}
	}

	private static final boolean breaksAtSeparators(String text, int maxWidth, int font) {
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
			int escapeIndex = s.indexOf("\\u");
			// last = -2 means no escape was found, so the input is copied unchanged.
			int lastEscapeIndex = -2;

			for (int length = s.length(); escapeIndex < length && escapeIndex >= 0; escapeIndex = s.indexOf("\\u", escapeIndex + 1)) {
				if (escapeIndex > 0) {
					buffer.append(s.substring(lastEscapeIndex >= 0 ? lastEscapeIndex + 6 : 0, escapeIndex));
				}

				buffer.append(parseHexChar(s.substring(escapeIndex + 2, escapeIndex + 6)));
				lastEscapeIndex = escapeIndex;
			}

			if (lastEscapeIndex >= 0) {
				buffer.append(s.substring(lastEscapeIndex + 6));
			} else if (lastEscapeIndex == -2) {
				buffer.append(s);
			}
		}

		return buffer.toString();
	}

	public static final String parseHexChar(String s) {
		return String.valueOf((char) Short.parseShort(s.trim(), 16));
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
				result = sinTable[normalized];
				break;
			case 1:
				result = sinTable[180 - normalized];
				break;
			case 2:
				result = -sinTable[normalized - 180];
				break;
			case 3:
				result = -sinTable[360 - normalized];
		}

		return (int)(result * scale >> 16);
	}

	public static final int randomMod(int mod) {
		int value;
		// When nextRandomInt returns Integer.MIN_VALUE the negation stays negative, so the result can
		// be negative.
		return ((value = Clock.nextRandomInt()) < 0 ? -value : value) % mod;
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
		while (start < length) {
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

	public static final boolean loadScene(int newSceneMask) {
		return stepSceneLoading(newSceneMask, -1, -1, true, true);
	}

	public static final int getSceneMask() {
		return sceneMask;
	}

	public static final void requestSceneReload()
	{
		sceneReloadRequested = true;
	}

	public static final int readResource(String path)
	{
		int read = 0;
		try {
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
			read = in.read(ioBuffer);
			in.close();
		} catch (Exception ex) {
		}
		return read;
	}

	public static final int readChunk(DataInputStream stream, byte[] buf, int offset, int length) throws Exception
	{
		stream.readFully(buf, offset, length);
		return length;
	}

	/**
	 * Called each frame; returns true only once every loading stage is finished and at least 1000
	 * ms have passed since loading began, then re-arms for the next call.
	 */
	private static final boolean stepSceneLoading(int newSceneMask, int firstForcedGroup, int lastForcedGroup, boolean multipleSteps, boolean collectGarbage)
	{
		// While a channel is busy, loading waits and the progress counters show 0 of 1.
		if (anyChannelBusy()) {
			counters[0] = 1;
			counters[1] = 0;
			return false;
		}
		long time = Clock.now();
		// The first call of a load gathers requested and pending action bits into pendingLoadActions; their
		// count is added to the progress total.
		if (!loadingStarted) {
			loadingStartTime = time;
			int issued = 0;
			// Only the low 24 bits of requestedActions are taken as actions.
			int matching = requestedLoadActions & 16777215;
			if (matching != 0) {
				pendingLoadActions |= matching;
				issued += bitCount(matching);
			}
			matching = pendingActionMask();
			if (matching != 0) {
				pendingLoadActions |= matching;
				issued += bitCount(matching);
			}
			loadActionsDone = issued == 0;
			if (!loadActionsDone) {
				counters[0] = issued;
				counters[1] = 0;
			}
			loadingStarted = true;
		}
		// A change of scene parameters, or requestSceneReload(), restarts the scan of which images are
		// needed; this call only sets up the counters and never loads.
		if (sceneReloadRequested || newSceneMask != sceneMask || firstForcedGroup != forcedSpriteGroupFirst || lastForcedGroup != forcedSpriteGroupLast) {
			sceneReloadRequested = false;
			sceneMask = newSceneMask;
			forcedSpriteGroupFirst = firstForcedGroup;
			forcedSpriteGroupLast = lastForcedGroup;
			if (loadActionsDone) {
				counters[0] = 0;
				counters[1] = 0;
			}
			int pending = 0;
			// Images no longer referenced by a visible group are dropped, and images still needed
			// but absent are counted as pending.
			for (int i = 0; i < imageSlotCount; i++) {
				imageFlags[i] = 0;
			}
			// Group indices 0..106 are scanned; every frame of a visible group marks its image
			// slot as needed.
			for (int i = 0; i < 107; i++) {
				if (isSpriteGroupNeeded(i)) {
					int frameCount = getFrameCount(i);
					for (int fi = 0; fi < frameCount; fi++) {
						int idx = getFrameIndex(i, fi);
						imageFlags[idx] = 1;
					}
				}
			}
			for (int i = 0; i < imageSlotCount; i++) {
				if (imageFlags[i] == 0) {
					images[i] = null;
				} else if (images[i] == null) {
					pending++;
				}
			}
			closeStream();
			loadCursor = 0;
			firstInRun = true;
			inRun = false;
			imagesReady = pending == 0;
			int wantedSoundCount = countWantedSounds();
			soundsReady = wantedSoundCount == 0;
			int missingText = countMissingText();
			textsReady = missingText == 0;
			// counters[0] is the progress total and counters[1] the progress so far, which
			// loadImage increments.
			counters[0] += pending + wantedSoundCount + missingText;
			if (collectGarbage) {
				System.gc();
			}
			return false;
		}
		// Note that soundsReady is true when the stage behind it is complete, so all four flags must
		// be true to leave loading.
		if (!textsReady || !imagesReady || !soundsReady || !loadActionsDone) {
			int budget = tickIntervalMilliseconds;
			// Loading runs in steps until tickIntervalMilliseconds ms of this frame are used; with multipleSteps false
			// only one step runs.
			while (loadStep()) {
				if (!multipleSteps || Clock.now() - time >= budget) {
					break;
				}
			}
			return false;
		}
		// Holds the finished state for at least one second so the loading screen is not just
		// flashed.
		if (time - loadingStartTime < 1000) {
			return false;
		}
		loadingStarted = false;
		return true;
	}

	// Runs one loading step; returns false once every stage is done.
	private static boolean loadStep()
	{
		try {
			if (!imagesReady) {
				int imageLoaded = 0;
				// Slots are walked in file order even when skipped, because the resource stream is
				// read strictly sequentially.
				while (loadCursor < imageSlotCount && imageLoaded == 0) {
					boolean loadedImage = false;
					if (dataStream == null) {
						dataStream = new DataInputStream(
								instance.getClass().getResourceAsStream("/images"));
						// The first 5 bytes of "/images" are a header and are not read as image
						// data.
						dataStream.skipBytes(5);
					}
					int key = getFrameKey(loadCursor);
					// When the source key changes and no slot of the previous run was loaded, that
					// run's pixel block (width*height bytes after two shorts) is skipped to reach
					// the next one.
					if (loadCursor != 0 && key != getFrameKey(loadCursor - 1)) {
						inRun = false;
						if (firstInRun) {
							pixelBlockWidth = dataStream.readUnsignedShort();
							imageHeight = dataStream.readUnsignedShort();
							int bytesToSkip = pixelBlockWidth * imageHeight;
							dataStream.skipBytes(bytesToSkip);
						}
						firstInRun = true;
					}
					// Slots sharing a key with an earlier loaded slot reuse pixelBuffer instead of
					// reading it again.
					boolean copyFromPrevious = sameAsPrevious(key, loadCursor);
					if (imageFlags[loadCursor] == 1 && images[loadCursor] == null) {
						firstInRun = false;
						images[loadCursor] = loadImage(copyFromPrevious);
						loadedImage = true;
					}
					loadCursor++;
					imageLoaded = loadedImage ? 1 : 0;
				}
				// The stream is closed only after every slot is passed; otherwise the next call
				// continues from loadCursor.
				if (loadCursor == imageSlotCount) {
					dataStream.close();
					dataStream = null;
					imagesReady = true;
				} else {
					imagesReady = false;
				}
				return true;
			} else if (!soundsReady) {
				openAudioStream();
				soundsReady = loadNextSound();
				return true;
			} else if (!textsReady) {
				openTextStream();
				textsReady = readNextText();
				return true;
			} else if (!loadActionsDone) {
				AppTHQMXTV midlet = instance;
				// At most one queued action bit, the lowest set, is handled per step.
				for (int i = 0; i < 32; i++) {
					int key = 1 << i;
					if (takePendingLoadAction(key)) {
						midlet.handleAction(key);
						break;
					}
				}
				loadActionsDone = pendingLoadActions == 0;
				return true;
			} else {
				return false;
			}
		} catch (Throwable th) {
			throw rethrow(th);
		}
	}

	public static final void drawFrame(Graphics g, int key, int x, int y)
	{
		drawSpriteFrame(g, key, x, y, 0);
	}

	public static final void drawSpriteFrame(Graphics g, int key, int x, int y, int frameIndex)
	{
		byte[] header = imageHeaders[key];
		drawSprite(g, key, header, x, y, frameIndex);
	}

	public static final int getSpriteWidth(int key)
	{
		byte[] header = imageHeaders[key];
		return header[6] & 255;
	}

	public static final int getSpriteHeight(int key)
	{
		byte[] header = imageHeaders[key];
		return header[7] & 255;
	}

	public static final Image getImage(int key, int index)
	{
		int slot = getFrameIndex(key, index);
		return images[slot];
	}

	public static final boolean isSpriteGroupNeeded(int groupIndex)
	{
		boolean inScene = imageHeaders[groupIndex] != null && ((getTableCell(6, groupIndex, 0) & sceneMask) != 0
				|| (forcedSpriteGroupFirst <= groupIndex && groupIndex <= forcedSpriteGroupLast));
		return inScene;
	}

	/**
	 * True when an earlier slot in the same run of keys already read the pixels, directly or
	 * through its own predecessor.
	 */
	public static final boolean sameAsPrevious(int key, int i)
	{
		return inRun && i > 0 && key == getFrameKey(i - 1)
				&& (images[i - 1] != null || sameAsPrevious(key, i - 1));
	}

	public static final int getFrameKey(int slot)
	{
		byte[] slotEntry = frameData[slot];
		int high = slotEntry[3] & 255;
		int low = slotEntry[4] & 255;
		return high << 8 | low;
	}

	public static final int getFrameCount(int key)
	{
		byte[] header = imageHeaders[key];
		// The frame table follows 10 header bytes and 4 bytes per subframe; its first two bytes
		// give the frame count, big-endian.
		int frameBase = 10 + ((header[9] & 255) << 2);
		int high = header[frameBase] & 255;
		int low = header[frameBase + 1] & 255;
		return high << 8 | low;
	}

	public static final int getFrameIndex(int key, int index)
	{
		byte[] header = imageHeaders[key];
		int frameTableStart = 10 + ((header[9] & 255) << 2);
		// Each entry is a big-endian short after the count; for 3 subframes, entry 1 starts at 10
		// + 12 + 2 + 2 = 26.
		int entryOffset = frameTableStart + 2 + (index << 1);
		int highByte = header[entryOffset] & 255;
		int lowByte = header[entryOffset + 1] & 255;
		return highByte << 8 | lowByte;
	}

	public static final Image loadImage(boolean copyFromPrevious) throws Exception
	{
		Image image = decodeImage(copyFromPrevious);
		counters[1]++;
		return image;
	}

	private static final Image decodeImage(boolean copyFromPrevious) throws Exception
	{
		byte[] slotEntry = frameData[loadCursor];
		int highByte = slotEntry[0] & 255;
		int lowByte = slotEntry[1] & 255;
		int paletteSlot = highByte << 8 | lowByte;
		int transform = slotEntry[2] & 255;
		DataInputStream stream = dataStream;
		// When copying, the pixels and size read for the previous slot in pixelBuffer are reused.
		if (!copyFromPrevious) {
			pixelBlockWidth = stream.readUnsignedShort();
			imageHeight = stream.readUnsignedShort();
			pixelBuffer = new byte[pixelBlockWidth * imageHeight];
			inRun = true;
			readChunk(stream, pixelBuffer, 0, pixelBlockWidth * imageHeight);
		}
		byte[] palette = paletteData[paletteSlot];
		Image image = null;
		int skipImageFlag = slotEntry[5] & 255;
		// Only entries with byte 5 at zero are built into an image; others return null.
		if (skipImageFlag <= 0) {
			int length = writePng(ioBuffer, pixelBuffer, pixelBlockWidth, imageHeight, palette, transform);
			image = loadImageBytes(ioBuffer, length);
		}

		return image;
	}

	private static final void drawSprite(Graphics g, int key, byte[] header, int x, int y, int frameIndex)
	{
		x += header[4];
		y += header[5];
		int w = header[6] & 255;
		int h = header[7] & 255;
		int align = header[2];
		int subframeCount = header[9] & 255;
		int style = header[8] & 255;
		if (style > 0) {
			drawStyled(style, g, x, y, w, h, frameIndex);
			return;
		}
		int ticksPerSubframe = header[3];
		// Bit 7 of the timing byte scales it by ten, so 0x85 means 50 ticks per subframe and 0x05
		// means 5.
		if ((ticksPerSubframe & 128) != 0) {
			ticksPerSubframe = (ticksPerSubframe & 127) * 10;
		} else {
			ticksPerSubframe &= 127;
		}
		int transform = 0;
		int subframeIndex = frameIndex;
		if (subframeCount > 0) {
			// Subframes cycle with time: frameIndex 120 at 50 ticks each over 3 subframes selects
			// subframe 2.
			int subBase = 10 + (((frameIndex / ticksPerSubframe) % subframeCount) << 2);
			transform = header[subBase + 1];
			x += header[subBase + 2];
			y += header[subBase + 3];
			subframeIndex = header[subBase];
		}
		// A single image that does not fit the frame box is drawn through drawImageFrame.
		boolean clipped = false;
		Image img = null;
		int frameWidth = 0;
		int frameHeight = 0;
		// Only a header with a single frame entry is checked for fitting its box, rotated or not.
		if (header.length <= 10 + (subframeCount << 2) + 2 + 3) {
			img = getImage(key, 0);
			frameWidth = img.getWidth();
			frameHeight = img.getHeight();
			clipped = w != 0 && h != 0
					&& !((frameWidth <= w && frameHeight <= h) || (frameHeight <= w && frameWidth <= h));
		}
		if (clipped) {
			if ((align & 8) > 0) {
				x -= w;
			} else if ((align & 1) > 0) {
				x -= w >> 1;
			}
			if ((align & 32) > 0) {
				y -= h;
			} else if ((align & 2) > 0) {
				y -= h >> 1;
			}
			drawImageFrame(g, x, y, w, h, img, subframeIndex, transform);
		} else {
			img = getImage(key, subframeIndex);
			// Bits 0-1 give a rotation in 90-degree steps and bits 2-3 are shifted to mirror flags
			// for drawImageDirect.
			int drawTransform = (transform & 3) * 90;
			int mirror = (transform & 12) << 11;
			drawTransform |= mirror;
			if (drawTransform == 0) {
				g.drawImage(img, x, y, align);
			} else {
				drawImageDirect(g, img, x, y, align, drawTransform);
			}
		}
	}

	public static final Font getDefaultFont()
	{
		Font font = Font.getFont(0, 0, 0);
		return font;
	}

	public static final int drawText(int font, String text, int x, int y, int align)
	{
		return drawTextString(font, graphics, text, x, y, align);
	}

	public static final int drawTextObject(int font, Graphics g, Object text, int offset, int len, int px, int py, int align)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return drawTextBody(font, g, text, offset, len, px, py, align);
		}
		return 0;
	}

	public static final int drawTextString(int font, Graphics g, String text, int px, int py, int align)
	{
		return drawTextObject(font, g, text, 0, text.length(), px, py, align);
	}

	public static final int charAdvance(int font, char c)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return charAdvanceOf(fontData[font], c);
		}
		return 0;
	}

	public static final int charSpacing(int font, char c)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return charSpacingOf(fontData[font], c);
		}
		return 0;
	}

	public static final int textWidth(int font, Object text)
	{
		if (text instanceof String) {
			return measureText(font, (String) text, 0, ((String) text).length());
		} else {
			return measureText(font, text, 0, ((char[]) text).length);
		}
	}

	public static final int measureText(int font, Object text, int offset, int len)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return measureBody(font, text, offset, len);
		}
		return 0;
	}

	public static final int getFontHeight(int font)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return getFontLineHeight(font);
		}
		return 0;
	}

	public static final int getFontLineSpacing(int font)
	{
		int type = fontData[font][0];
		if (type == 1) {
			return getFontFullHeight(font);
		}
		return 0;
	}

	public static final boolean containsUnmapped(String text, int font)
	{
		for (int i = 0, len = text.length(); i < len; i++) {
			char c = text.charAt(i);
			// The characters '|', '}', '{' and '_' are markup and are not checked against the
			// font.
			if (c != 124 && c != 125 && c != 123 && c != 95) {
				int glyphIndex = getGlyphIndex(font, c);
				if (glyphIndex == -2) {
					return true;
				}
			}
		}
		return false;
	}

	public static final int getFontType(int font)
	{
		return fontData[font][0];
	}

	private static final int drawTextBody(int fontIndex, Graphics g, Object text, int offset, int len, int px, int py, int align)
	{
		if (len == 0) {
			return 0;
		}
		byte[] font = fontData[fontIndex];
		boolean isStr = text instanceof String;
		int glyphY = py + font[3];
		byte glyphSprite = font[7];
		byte altGlyphSprite = font[9];
		boolean hasAltFrames = font[8] != 0;
		int fontHeight = getFontFullHeight(fontIndex);
		int missingGlyphWidth = getSpriteWidth(glyphSprite);
		int altFrameOffsetY = font[6];

		if ((align & 8) > 0) {
			px -= measureBody(fontIndex, text, offset, len);
		} else if ((align & 1) > 0) {
			px -= measureBody(fontIndex, text, offset, len) >> 1;
		}
		if ((align & 32) > 0) {
			glyphY -= fontHeight;
		} else if ((align & 2) > 0) {
			glyphY -= fontHeight >> 1;
		} else if ((align & 64) > 0) {
			glyphY -= fontHeight - font[4];
		}

		int startPx = px;
		int charGap = 0;
		// charGap holds the spacing of the previous character, so it is added before each
		// character rather than after.
		for (int ci = offset; ci < offset + len; ci++) {
			int drawX = px + charGap;
			char ch = isStr ? ((String) text).charAt(ci) : ((char[]) text)[ci];
			int glyphIndex = getGlyphIndex(fontIndex, ch);
			charGap = charSpacingOf(font, ch);
			if (glyphIndex == -2) {
				// Character missing from the font: mark it with a red box.
				g.setColor(0xff0000);
				fillRect(g, drawX, glyphY, missingGlyphWidth, fontHeight);
			} else if (glyphIndex != -1) {
				drawSpriteFrame(g, glyphSprite, drawX, glyphY, glyphIndex);
				if (hasAltFrames) {
					int altGlyphIndex = glyphAltIndex(fontIndex, ch);
					if (altGlyphIndex != -1) {
						drawSpriteFrame(g, altGlyphSprite, drawX, glyphY + altFrameOffsetY, altGlyphIndex);
					}
				}
			}
			px = drawX + charAdvanceOf(font, ch);
			// A trailing character with no glyph still adds its spacing, so a final space counts
			// in the width.
			if (glyphIndex == -1 && ci == offset + len - 1) {
				px += charGap;
			}
		}

		if (len == 0) {
			return 0;
		}
		return px - startPx;
	}

	private static final int getGlyphIndex(int font, char c)
	{
		if (c >= 33 && c <= 255) {
			byte glyphTable = fontData[font][11];
			// Glyph indices cover characters 33..255 (223 entries); the alternate table follows at
			// offset 223.
			return glyphMap[glyphTable][c - 33];
		}
		return -1;
	}

	private static final int glyphAltIndex(int font, char c)
	{
		if (c >= 33 && c <= 255) {
			byte glyphTable = fontData[font][11];
			return glyphMap[glyphTable][223 + c - 33];
		}
		return -1;
	}

	private static final int charAdvanceOf(byte[] font, char c)
	{
		if (c >= 33 && c <= 255) {
			if (font[10] != 0) {
				return font[12 + c - 33] - font[1] + getSpriteWidth(font[7]);
			}
			return getSpriteWidth(font[7]);
		}
		return 0;
	}

	private static final int charSpacingOf(byte[] font, char c)
	{
		if (c >= 33 && c <= 255) {
			return font[1] - getSpriteWidth(font[7]);
		} else {
			byte spacing = font[2];
			if (spacing < 0) {
				return getSpriteWidth(font[7]);
			}
			return font[2];
		}
	}

	private static final int measureBody(int fontIndex, Object text, int offset, int len)
	{
		byte[] font = fontData[fontIndex];
		if (len == 0) {
			return 0;
		}
		int totalWidth = 0;
		char[] textChars = null;
		String str = null;
		if (text instanceof String) {
			str = (String) text;
		} else {
			textChars = (char[]) text;
		}

		// Walks backwards so that '}' can skip the two characters before it; '|' counts as zero
		// width.
		for (int ci = len - 1; ci >= 0; ci--) {
			char ch = str != null ? str.charAt(offset + ci) : textChars[offset + ci];
			if (ch == 124) {
				continue;
			}
			if (ch == 125) {
				ci -= 2;
				continue;
			}
			int charAdv = charAdvanceOf(font, ch);
			totalWidth += charAdv;
			// No spacing is added after the last character, unlike drawTextBody for a trailing
			// blank.
			if (ci < len - 1) {
				totalWidth += charSpacingOf(font, ch);
			}
		}

		return totalWidth;
	}

	public static final int getFontLeading(int fontIndex)
	{
		byte[] font = fontData[fontIndex];
		return getSpriteHeight(font[7]) - font[6];
	}

	private static final int getFontFullHeight(int fontIndex)
	{
		byte[] font = fontData[fontIndex];
		return getSpriteHeight(font[7]) + font[3] + font[4];
	}

	private static final int getFontLineHeight(int fontIndex)
	{
		byte[] font = fontData[fontIndex];
		return getSpriteHeight(font[7]) + font[3] + fontData[fontIndex][5];
	}

	/**
	 * Advances to the next of the three fonts that is of type 1 with both frame images loaded;
	 * past the last one it clears the charset and refreshes labels.
	 */
	public static final void buildCharset()
	{
		charsetFontIndex++;
		if (charsetFontIndex >= 3) {
			charsetFontIndex = -1;
			charset = null;
			requestRepaint(true);
			return;
		}
		byte fontType = fontData[charsetFontIndex][0];
		if (fontType != 1) {
			buildCharset();
			return;
		}
		if (getImage(fontData[charsetFontIndex][7], 0) == null || getImage(fontData[charsetFontIndex][9], 0) == null) {
			buildCharset();
			return;
		}
		StringBuffer charBuffer = new StringBuffer();
		for (char ch = 33; ch <= 255; ch++) {
			int glyphIndex = getGlyphIndex(charsetFontIndex, ch);
			if (glyphIndex != -1 && glyphIndex != -2) {
				charBuffer.append(ch);
			}
		}
		charset = charBuffer.toString();
	}

	public static final void drawCharset(Graphics g, int width, int height)
	{
		if (charset != null) {
			g.setColor(0x666666);
			fillRect(g, 0, 0, width, height);
			drawText(g, 0, 0, width, height, charset, charsetFontIndex, charsetFontIndex, 6);
		}
	}

	public static final int getPressedDirection()
	{
		if (isKeyPressed(1)) {
			return 1;
		} else if (isKeyPressed(6)) {
			return 4;
		} else if (isKeyPressed(2)) {
			return 8;
		} else if (isKeyPressed(5)) {
			return 2;
		}
		return 0;
	}

	public static final boolean isKeyHeld(int key)
	{
		if (key >= 0) {
			return (heldKeys & 1L << key) > 0L;
		} else {
			return (heldNegKeys & 1L << -key) > 0L;
		}
	}

	public static final boolean isKeyPressed(int key)
	{
		return (pressedActions & 1L << key) > 0L;
	}

	public static final void clearPressed()
	{
		pressedActions = 0L;
	}

	public static final void clearHeld()
	{
		heldKeys = 0L;
		heldNegKeys = 0L;
	}

	public static final void resetTimers()
	{
		lastPressTime = 0;
		lastReleaseTime = 0;
	}

	public static final int getKeyMark(int key, int maxInterval)
	{
		int now = getCurrentTime();
		// Returns the key negated when it is the last pressed and is either released already or
		// pressed less than maxInterval ticks ago.
		if (key == lastPressedKey && (lastPressTime < lastReleaseTime || now - lastPressTime < maxInterval)) {
			return -lastPressedKey;
		}
		return lastPressedKey;
	}

	public static final void clearTransient()
	{
		pressedActions &= ~pressedClearMask;
		pressedClearMask = 0L;
		heldKeys &= ~deferredKeyReleases;
		deferredKeyReleases = 0L;
		heldNegKeys &= ~deferredNegativeKeyReleases;
		// Keys released within the same tick they were pressed are only cleared here, so a quick
		// tap stays visible for one tick.
		deferredNegativeKeyReleases = 0L;
	}

	public static final void pressKey(int key)
	{
		synchronized (lock) {
			lastPressTick = tickCounter;
			if (key == 0) {
				return;
			}
			lastPressTime = getCurrentTime();
			lastPressedKey = key;
			// Keys outside -63..63 are not recorded as held, because the bit masks are 64-bit
			// longs; key 0 already returned above.
			if (key >= 0 && key <= 63) {
				heldKeys |= 1L << key;
				// A new press cancels any deferred release pending for the same key.
				deferredKeyReleases &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				heldNegKeys |= 1L << -key;
				deferredNegativeKeyReleases &= ~(1L << -key);
			}
			boolean blocked;
			// While isActive() holds, every key is swallowed after the held bit is recorded; -6
			// additionally resets the bank.
			if (isBarVisible()) {
				blocked = true;
				if (key == -6) {
					resumeGame();
				}
			} else {
				blocked = false;
				if (key == -6) {
					if (trySoftKey(0) || trySoftKey(5)) {
						blocked = true;
					}
				} else if (key == -7) {
					if (trySoftKey(1) || trySoftKey(3)) {
						blocked = true;
					}
				} else if (key == 0 && trySoftKey(3)) {
					blocked = true;
				}
			}
			if (blocked) {
				return;
			}
			int action = getGameAction(key);
			if (action != 0) {
				pressedActions |= 1L << action;
				pressedClearMask &= ~(1L << action);
			}
			handleCodeEntryKey(key);
			if (runPendingAction()) {
				return;
			}
			if (updateMenuSelection()) {
				return;
			}
			if (action != 0) {
				// Action 8 and -8 first try soft keys 5 and 4; otherwise the negated action is
				// tried, and 64 is the fallback when nothing consumes the key.
				if ((action == 8 && trySoftKey(5)) || (action == -8 && trySoftKey(4)) || fireBankEvent(-action)) {
					return;
				}
			}
			fireBankEvent(64);
		}
	}

	public static final void releaseKey(int key)
	{
		synchronized (lock) {
			if (key == 0) {
				return;
			}
			lastReleaseTime = getCurrentTime();
			// A release in the same tick as its press is deferred to clearTransient, so the press
			// is still seen once by the next tick.
			if (tickCounter > lastPressTick) {
				if (key >= 0 && key <= 63) {
					heldKeys &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					heldNegKeys &= ~(1L << -key);
				}
			} else if (key >= 0 && key <= 63) {
				deferredKeyReleases |= 1L << key;
			} else if (key < 0 && key >= -63) {
				deferredNegativeKeyReleases |= 1L << -key;
			}
			int action = getGameAction(key);
			if (action != 0) {
				if (tickCounter > lastPressTick) {
					pressedActions &= ~(1L << action);
				} else {
					pressedClearMask |= 1L << action;
				}
			}
		}
	}

	/**
	 * The result stays within 0..count-1, wrapping when wrapAround is set and clamping otherwise;
	 * any move clears key state so one press moves once.
	 */
	public static final int wrapIndex(int selected, int count, boolean wrapAround, int dir)
	{
		if (dir != 0) {
			selected += dir;
			count--;
			if (selected < 0) {
				selected = wrapAround ? count : 0;
			}
			if (selected > count) {
				selected = wrapAround ? 0 : count;
			}
			clearPressed();
			clearHeld();
		}
		return selected;
	}

	public static final int wrapIndexByVerticalKeys(int selected, int count, boolean wrapAround)
	{
		int dir = dirY(getPressedDirection());
		return wrapIndex(selected, count, wrapAround, dir);
	}

    public static final int getGameAction(int key) {
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        if (key == 55) {
            return 9;
        }
        if (key == 57) {
            return 10;
        }
        if (key == 49) {
            return 11;
        }
        if (key == 51) {
            return 12;
        }
        if (key == -5) {
            return 8;
        }
        if (key == -1) {
            return 1;
        }
        if (key == -2) {
            return 6;
        }
        if (key == -3) {
            return 2;
        }
        if (key == -4) {
            return 5;
        }
        return 0;
    }

    // '*' starts a code, digits are packed as nibbles, '#' submits it
    private static final void handleCodeEntryKey(int keyCode) {
        if (keyCode == 42) {
            numberBuffer = 0;
            return;
        }
        if (keyCode == 35) {
            applyCheatCode(numberBuffer);
            if (numberBuffer == 1927 && getLocaleCode() != null) {
                buildCheckResult();
            }
            if (numberBuffer == 872) {
                // Typing 1927 only starts this when a locale is selected; the 872 check below has
                // no such precondition.
                buildCharset();
            }
            // -1 is all ones, so further digits shift into it and the code cannot match again
            // until '*' resets it to 0.
            numberBuffer = -1;
            return;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            // Each digit takes one hex nibble, so "*1234#" yields 0x1234. A value like 1927 is
            // reached by typing its hex digits, 0x787 = "787".
            numberBuffer <<= 4;
            numberBuffer |= keyCode - 48;
        }
    }

    public static final void loadState(String name) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, false)) == null) {
                applyRecordDefaults(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                applyRecordDefaults(name);
                return;
            }
            // The record must fit in ioBuffer. Any failure, including a missing store, falls back
            // to default settings.
            store.getRecord(1, ioBuffer, 0);
            readRecordData(name, ioBuffer, 0);
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            applyRecordDefaults(name);
            return;
        }
    }

    public static final void saveState(String name) {
        try {
            int len = writeRecordData(name, ioBuffer, 0);
            RecordStore store;
            // The settings always live in record 1. The first save adds it, and later saves
            // overwrite it in place.
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(ioBuffer, 0, len);
            } else {
                store.setRecord(1, ioBuffer, 0, len);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static final int writeShort(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        buf[pos++] = (byte) (value >> 8 & 0xff);
        return pos;
    }

    public static final int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value & 0xff);
        int second = value >> 8;
        buf[pos++] = (byte) (second & 0xff);
        int third = second >> 8;
        buf[pos++] = (byte) (third & 0xff);
        buf[pos++] = (byte) (third >> 8 & 0xff);
        return pos;
    }

    public static final short readBigEndianShort(byte[] buf, int pos) {
        // This reads big-endian, while writeShort and writeInt write little-endian. The two are
        // not inverses.
        return (short) (buf[pos] << 8 | buf[pos + 1] & 0xff);
    }

    public static final int getTableCell(int layer, int row, int col) {
        // Each layer is a row-major grid whose row length is dataTableColumns[layer].
        return dataTables[layer][dataTableColumns[layer] * row + col];
    }

    public static final int getTableRowCount(int layer) {
        return dataTables[layer].length / dataTableColumns[layer];
    }

    // 20.12 fixed-point arithmetic
    public static final int fixedMultiply(int x, int y) {
        // The long intermediate avoids overflow. For example 0x2000 (2.0) times 0x1800 (1.5) gives
        // 0x3000 (3.0).
        return (int) ((long) x * y >> 12);
    }

    public static final int fixedDivide(int x, int y) {
        return (int) (((long) x << 12) / y);
    }

    public static final int fixedDivideSimple(int x, int y) {
        // This skips the long widening, so x above about 2^19 overflows before the divide.
        return (x << 12) / y;
    }

    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public static final Image loadImageBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
    }

    public static final void drawImageFrame(Graphics graphics, int x, int y, int frameW, int frameH, Image image,
            int frame, int flags) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int width = image.getWidth();
        int height = image.getHeight();
        // frameW must be no wider than the image, or cols is 0 and the modulo throws.
        int cols = width / frameW;
        int srcX = frame % cols * frameW;
        int srcY = frame / cols * frameH;
        int startX = maxOf(x, clipX);
        int startY = maxOf(y, clipY);
        // The clip is narrowed to the frame cell so only one frame of the sheet shows. It is
        // restored at the end, so callers keep their own clip.
        setClip(graphics, startX, startY, minOf(x + frameW, clipX + clipWidth) - startX,
                minOf(y + frameH, clipY + clipHeight) - startY);
        int rotated = 0;
        // A 90 or 270 degree turn swaps the roles of width and height. The source rectangle is
        // remapped into rotated image space, and rotated is set so the flip offsets below use the
        // swapped axes.
        switch (flags & 3) {
            case 1:
                {
                    int tmp = srcY;
                    srcY = width - srcX - frameW;
                    srcX = tmp;
                    rotated = 1;
                    break;
                }
            case 2:
                srcX = width - srcX - frameW;
                srcY = height - srcY - frameH;
                break;
            case 3:
                {
                    int tmp = height - srcY - frameH;
                    srcY = srcX;
                    srcX = tmp;
                    rotated = 1;
                    break;
                }
            default:
                break;
        }
        int drawX;
        int drawY;
        switch (flags & 0xc) {
            case 4:
                // Flipping mirrors the whole sheet, so the frame's offset is measured from the
                // opposite edge. The formula switches between width and height depending on
                // whether the sheet was rotated.
                drawX = x - (rotated != 0 ? height - (srcX + frameH) : width - (srcX + frameW));
                drawY = y - srcY;
                break;
            case 8:
                drawX = x - srcX;
                drawY = y - (rotated != 0 ? width - (srcY + frameW) : height - (srcY + frameH));
                break;
            case 12:
                drawX = x - (rotated != 0 ? height - (srcX + frameH) : width - (srcX + frameW));
                drawY = y - (rotated != 0 ? width - (srcY + frameW) : height - (srcY + frameH));
                break;
            default:
                drawX = x - srcX;
                drawY = y - srcY;
                break;
        }
        int manipulation;
        // The low two bits become 0, 90, 180 or 270 degrees, and the flip bits 4 and 8 move up to
        // 0x2000 and 0x4000. Zero means no transform, so the plain drawImage path is enough.
        if ((manipulation = (flags & 3) * 90 | (flags & 0xc) << 11) == 0) {
            graphics.drawImage(image, drawX, drawY, 20);
        } else {
            drawImageDirect(graphics, image, drawX, drawY, 20, manipulation);
        }
        setClip(graphics, clipX, clipY, clipWidth, clipHeight);
    }

    public static void gameLoop() {
        while (!isThreadReplaced(0)) {
            long start = Clock.now();
            bumpTickAndRefresh();
            int elapsedTime = (int) (Clock.now() - start);
            gameCanvas.refresh();
            // The loop aims at one tick every tickIntervalMilliseconds ms (80 by default). It always sleeps at
            // least 10 ms, even when a tick overran.
            int sleepTime = maxOf(10, tickIntervalMilliseconds - elapsedTime);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception ex) {}
        }
    }

    public static void paintFrame(Graphics graphics, int width, int height) {
        // The simulation only advances while not active. Painting below still runs every call, so
        // a paused game keeps redrawing.
        if (!isBarVisible()) {
            rootClock.tick();
            if (lastPaintTime >= stateTimeoutTime) {
                fireBankEvent(63);
            }
            int word;
            // The low byte of the bank's first map word is applied every frame. The top byte is
            // applied only once after loading, and onceFlagsApplied guards that.
            applyFlags((word = getTableCell(0, bankIndex, 0)) & 0xff);
            if (firstPaintDone) {
                if (!onceFlagsApplied) {
                    onceFlagsApplied = true;
                    applyFlags(word >>> 24);
                }
                if (!bankThreadStarted) {
                    bankThreadStarted = true;
                    int taskIndex;
                    // 255 in this byte means the bank has no thread task to start.
                    if ((taskIndex = getTableCell(0, bankIndex, 1) >> 8 & 0xff) != 255) {
                        startThread(taskIndex);
                    }
                }
            }
            if (prompt != null) {
                prompt.update();
                syncPromptItem();
            }
            clearTransient();
        }
        setClip(graphics, 0, 0, width, height);
        paintScreen(graphics);
        runPendingAction();
    }

    public static String getLocaleCode() {
        return currentLocale;
    }

    public static int getLocaleIndex() {
        return selectedLocale;
    }

    public static int getLocaleCount() {
        return localeCount;
    }

    public static void loadLocale(int index) {
        try {
            int wasUnset = currentLocale == null ? 1 : 0;
            setLocale(index);
            saveState("mxtvla");
            // The chunk index is rebuilt only when switching from an existing locale. On first
            // selection currentLocale was null, so no locale file is read here.
            if (wasUnset == 0) {
                DataInputStream stream;
                (stream = new DataInputStream(instance.getClass()
                        .getResourceAsStream(new StringBuffer().append('/').append(getLocaleCode()).toString())))
                        .readUnsignedByte();
                stream.readUnsignedByte();
                stream.readUnsignedByte();
                int count = stream.readUnsignedShort();
                // Offsets count bytes from the file start: three single bytes plus the 2-byte
                // count make 5. Each entry then adds a 2-byte id and a 2-byte length before its
                // payload.
                int offset = 5;
                // index the start of every string chunk in the locale file
                for (int n = 0; n < count; n++) {
                    int id = stream.readUnsignedShort();
                    offset += 2;
                    // The stored offset points at the chunk's length field, just after its id. Ids
                    // must be below 219.
                    chunkOffsets[id] = offset;
                    int len = stream.readUnsignedShort();
                    stream.skipBytes(len);
                    offset += 2 + len;
                }
                stream.close();
                // Cached strings belong to the previous language, so they are dropped and reloaded
                // from the new chunk offsets.
                for (int n = 0; n < 219; n++) {
                    strings[n] = null;
                }
                System.gc();
            }
        } catch (Throwable thrown) {
            // Any failure, including a missing locale file, escapes as an unchecked throwable
            // instead of being swallowed.
            throw rethrow(thrown);
        }
    }

    public static String getResumeText() {
        return splitAt("Resume,Weiter,Seguir,Retour,Riprendi", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getPausedText() {
        return splitAt("Paused,Pausiert,En pausa,Pause,In pausa", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getExitText() {
        return splitAt("Exit,Been.,Salir,Quit.,Esci", indexOfItem("en,de,es,fr,it", currentLocale), ',');
    }

    public static String getSelectText() {
        return splitAt("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfItem("en,de,es,fr,it", currentLocale),
                ',');
    }

    public static final String getLanguageName(int index) {
        return splitAt("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
                indexOfItem("en,de,es,fr,it", splitAt(availableLocales, index, ',')), ',');
    }

    public static String[] getLocaleNames() {
        String[] names = new String[localeCount];
        for (int index = 0; index < localeCount; index++) {
            names[index] = getLanguageName(index);
        }
        return names;
    }

    public static final void readLocales() {
        String property;
        if ((property = instance.getAppProperty("Multi-Language-Options")) == null) {
            availableLocales = "en,de,es,fr,it";
            return;
        }
        String list;
        int count = countItems(list = property.trim());
        // Only codes found in "en,de,es,fr,it" are kept, in the order the property lists them. If
        // none match, the result is an empty string.
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < count; index++) {
            String item = splitAt(list, index, ',');
            if (indexOfItem("en,de,es,fr,it", item) != -1) {
                if (buffer.length() != 0) {
                    buffer.append(",");
                }
                buffer.append(item);
            }
        }
        availableLocales = buffer.toString();
    }

    private static int indexOfItem(String items, String target) {
        int count = countItems(items);
        for (int index = 0; index < count; index++) {
            if (splitAt(items, index, ',').equals(target)) {
                return index;
            }
        }
        return -1;
    }

    public static final int countItems(String items) {
        int count = 0;
        int pos = -1;
        do {
            // The count is one more than the number of commas, except that a comma at position 0
            // is not counted. For example "en,de,es" gives 3.
            if ((pos = items.indexOf(",", pos + 1)) != 0) {
                count++;
            }
        } while (pos != -1);
        return count;
    }

    public static final void detectLocale() {
        String locale;
        if ((locale = getSystemLocale()) != null) {
            for (int index = 0; index < localeCount; index++) {
                if (splitAt(availableLocales, index, ',').equals(locale)) {
                    setLocale(index);
                    return;
                }
            }
        }
        // -1 marks that no system locale matched, so the locale is still unchosen.
        AppTHQMXTV.selectedLocale = -1;
    }

    private static String getSystemLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception ex) {}
        if (locale != null && !locale.equals("")) {
            int sep;
            // 45 is '-' and 95 is '_'. Only the language part before the separator is kept, so
            // "de-DE" becomes "de".
            if ((sep = locale.indexOf(45)) == -1) {
                sep = locale.indexOf(95);
            }
            if (sep != -1) {
                locale = locale.substring(0, sep);
            }
            // This is a substring test, not an item test, so fragments like "e" or "n," would also
            // pass. The "ml" mapping can never trigger, because "ml" is not a substring of that
            // list.
            if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
                if (locale.equals("ml")) {
                    locale = "en";
                }
                return locale;
            }
        }
        return null;
    }

    public static void setLocale(int index) {
        // Out-of-range indices wrap around, so menu left and right cycle: -1 selects the last
        // locale, and localeCount selects the first.
        if (index < 0) {
            index = localeCount - 1;
        }
        if (index >= localeCount) {
            index = 0;
        }
        AppTHQMXTV.selectedLocale = index;
        currentLocale = splitAt(availableLocales, AppTHQMXTV.selectedLocale, ',');
    }

    public static void clearLocale() {
        selectedLocale = -1;
    }

    public static int readLocale(byte[] buf, int pos) {
        // The stored byte is signed, so a saved -1 (no locale chosen) reads back as -1.
        selectedLocale = buf[pos++];
        return pos;
    }

    public static int writeLocale(byte[] buf, int pos) {
        buf[pos++] = (byte) selectedLocale;
        return pos;
    }

    public static final void setClip(Graphics graphics, int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void clipRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static final void drawHLine(Graphics graphics, int x1, int y, int x2) {
        graphics.drawLine(x1, y, x2, y);
    }

    public static final void drawVLine(Graphics graphics, int x, int y1, int y2) {
        graphics.drawLine(x, y1, x, y2);
    }

    // blends red/blue and green channels separately; alpha is 0..256
    public static final int blendColor(int from, int to, int alpha) {
        // Red and blue share one multiply because they are 16 bits apart. Their 8-bit deltas times
        // alpha up to 256 cannot spill into each other. Alpha 0 returns from, and alpha 256
        // returns to. The top byte is dropped from the result.
        return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * alpha >> 8) & 0xff00ff
                | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * alpha >> 8) & 0xff00;
    }

    public static final PromptTextBox findBankTextBox() {
        int word;
        // A type byte of 1 in column 2 marks an entry that names a screen slot in its second byte.
        // Anything else means there is no text box.
        if (((word = getTableCell(0, getBankIndex(), 2)) & 0xff) != 1) {
            return null;
        }
        return textBoxes[word >> 8 & 0xff];
    }

    public static final PromptTextBox prepareBankTextBox() {
        // findBankTextBox can return null, and this method then throws on setText. Callers must check
        // findBankTextBox first.
        PromptTextBox textBox = findBankTextBox();
        int index = getTableCell(0, getBankIndex(), 2) >> 16 & 0xff;
        // Index 0 takes the typed-in text. Any other value n selects string 191 + n.
        textBox.setText(index == 0 ? AppTHQMXTV.instance.getMenuText() : getString(191 + index));
        return textBox;
    }

    public static final void initTextBox(PromptTextBox textBox, int slot, long boxRect, int headingFont, int bodyFont, int anchorFlags) {
        textBox.boxRect = boxRect;
        textBox.boxWidth = rectWidth(boxRect);
        textBox.boxHeight = rectHeight(boxRect);
        textBox.headingFont = headingFont;
        textBox.bodyFont = bodyFont;
        PromptTextBox.firstVisibleLine = 0;
        PromptTextBox.frameTime = 0;
        PromptTextBox.dirty = true;
        textBox.anchorFlags = anchorFlags;
        PromptTextBox.invalidate();
        textBoxes[slot] = textBox;
    }

    public static final void drawText(Graphics graphics, int x, int y, int width, int height, String text,
            int headingFont, int bodyFont, int flags) {
        boolean hyphenate = hasUnderscore(text);
        int total = measureLines(width, height, text, headingFont, bodyFont);
        int offset = 0;
        int font = -1;
        for (int line = 0; line < 20; line++) {
            short lineLen;
            // lineLengths must already be filled by measureLines. A negative entry marks the end of
            // the measured lines.
            if ((lineLen = lineLengths[line]) < 0) {
                return;
            }
            int spacing = getFontLineSpacing(font = pickLineFont(font, text, offset, headingFont, bodyFont)) + 0;
            if (line == 0) {
                // Flag 2 centres the block vertically, and flag 0x20 aligns it to the bottom. Both
                // use the total from measureLines and are adjusted only once, on the first line.
                if ((flags & 2) != 0) {
                    y = y + (height >> 1) - (total >> 1) + (spacing >> 1);
                } else if ((flags & 0x20) != 0) {
                    y = y + height - total + spacing;
                }
            }
            // Each line takes the alignment of its own tags, as in drawGlyphs.
            findAlignment(text, offset + lineLen - 2);
            drawTextLine(graphics, font, text, offset, lineLen, -1, x, y, flags, hyphenate, width);
            y += spacing;
            offset += lineLen;
        }
    }

    // fills lineLengths with up to 20 line lengths; returns height + 1 when the text does not fit
    public static final int measureLines(int width, int height, String text, int headingFont, int bodyFont) {
        int total = 0;
        int offset = 0;
        int line = 0;
        int font = -1;
        int length = text.length();
        while (line < 20 && offset < length && total < height) {
            int spacing = getFontLineSpacing(font = pickLineFont(font, text, offset, headingFont, bodyFont)) + 0;
            lineLengths[line] = (short) measureLine(font, width, text, offset);
            total += spacing;
            offset += lineLengths[line];
            line++;
        }
        // Running out of the 20 line slots returns height + 1, so the caller sees the text as too
        // tall. Only in the other case is the rest of the array marked -1.
        if (line >= 20) {
            return height + 1;
        }
        for (; line < 20; line++) {
            lineLengths[line] = -1;
        }
        return total;
    }

    // returns how many characters from offset fit into one line of maxWidth
    public static final int measureLine(int font, int maxWidth, String text, int offset) {
        int length;
        if ((length = text.length()) >= 1 && offset < length) {
            int lastBreak = -1;
            int done = 0;
            int pos = offset;
            int spacing = 0;
            findAlignment(text, offset - 2);
            // An 'i' align mode indents the line by one 35-pixel tab stop.
            int sum = 'i' == alignMode ? 35 : 0;
            while (done == 0 && sum < maxWidth && pos < length) {
                sum += spacing;
                char ch = text.charAt(pos);
                spacing = charSpacing(font, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = text.charAt(pos)) == 't') {
                            // A {t} tag jumps to the next multiple of 35. For example a sum of 50
                            // becomes 70.
                            sum = (sum / 35 + 1) * 35;
                        }
                    }
                    if (pos < length) {
                        sum += spacing;
                        ch = text.charAt(pos);
                        spacing = charSpacing(font, ch);
                        sum += charAdvance(font, ch);
                    }
                } else {
                    sum += charAdvance(font, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen is a break point that stays on the line. An underscore is an
                    // invisible break point: it is also recorded, but its width is removed again.
                    if (ch == '-' && sum < maxWidth) {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                        pos++;
                        continue;
                    }
                    if (ch == '_' && sum < maxWidth) {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                        pos++;
                        sum -= charAdvance(font, ch) + spacing;
                        continue;
                    }
                    // '|' forces a line end and is consumed as part of this line.
                    if (ch == '|') {
                        done = 1;
                        pos++;
                        continue;
                    }
                    // A tag that ends the text has already moved pos to the end.
                    if (0 < sum && sum < maxWidth && pos < length) {
                        pos++;
                    }
                    continue;
                }
                if (pos < length - 1) {
                    char next;
                    // A space before a digit is a break point only when the preceding character is
                    // not a digit, so numbers grouped with spaces stay together. Spaces before
                    // ':', '?' or '!' never allow a break.
                    if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = text.charAt(pos - 1)) < '0' || prev > '9')) {
                            lastBreak = pos;
                            if (sum > maxLineWidth) {
                                maxLineWidth = sum;
                            }
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        lastBreak = pos;
                        if (sum > maxLineWidth) {
                            maxLineWidth = sum;
                        }
                    }
                } else {
                    lastBreak = pos;
                    if (sum > maxLineWidth) {
                        maxLineWidth = sum;
                    }
                }
                pos++;
            }
            trim: {
                // When the line overflowed mid-word, it is cut back to just after the last break
                // point. If the overflow falls on whitespace, that whitespace run is swallowed
                // instead.
                if (done == 0 && pos < length) {
                    char overflowChar;
                    if ((overflowChar = text.charAt(pos)) == ' ' || overflowChar == '\t') {
                        while (true) {
                            if (overflowChar != ' ' && overflowChar != '\t' || pos >= length) {
                                break trim;
                            }
                            if (++pos < length) {
                                overflowChar = text.charAt(pos);
                            }
                        }
                    }
                    if (lastBreak > -1) {
                        pos = lastBreak + 1;
                    }
                }
            }
            if (sum < maxWidth && sum > maxLineWidth) {
                maxLineWidth = sum;
            }
            // The count always includes consumed separators. An empty text or an offset past the
            // end gives 0.
            return pos - offset;
        }
        return 0;
    }

    public static final void drawGlyphs(Graphics graphics, int x, int y, String text, int offset, short[] lens,
            int visibleLength, int start, int count, int headingFont, int bodyFont, int flags, boolean hyphenate) {
        int pos = offset;
        int font = -1;
        for (int i = 0; i < count; i++) {
            short len = lens[start + i];
            findAlignment(text, pos + len - 2);
            font = pickLineFont(font, text, pos, headingFont, bodyFont);
            drawTextLine(graphics, font, text, pos, len, visibleLength, x, y, flags, hyphenate, rectWidth(getClip()));
            y = y + getFontLineSpacing(font) + 0;
            pos += len;
        }
    }

    // picks headingFont for lines that start with a "{h}" tag, bodyFont otherwise
    public static final int pickLineFont(int previousFont, String text, int pos, int headingFont, int bodyFont) {
        int length = text.length();
        if (previousFont < 0) {
            if (length - pos > 2) {
                char nextChar = text.charAt(pos + 1);
                char secondNextChar = text.charAt(pos + 2);
                for (int i = pos; i >= 0; i--) {
                    char currentChar;
                    // The scan walks backwards to the start of the logical line, which is after
                    // the previous '|' or at index 0. It checks whether that line opens with
                    // "{h}".
                    if ((currentChar = text.charAt(i)) == '{' && nextChar == 'h' && secondNextChar == '}'
                            && (i == 0 || text.charAt(i - 1) == '|')) {
                        return headingFont;
                    }
                    if (currentChar == '|') {
                        return bodyFont;
                    }
                    secondNextChar = nextChar;
                    nextChar = currentChar;
                }
            }
            return bodyFont;
        }
        // In the middle of a logical line the previous choice carries over, so a wrapped
        // continuation keeps its first line's value.
        if (pos > 0 && text.charAt(pos - 1) != '|') {
            return previousFont;
        }
        if (length - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
            return headingFont;
        }
        return bodyFont;
    }

	/* Returns the position of the tag "{tag}" between start and end, or -1. */
	public static final int findTag(String text, char tag, int start, int end) {
		// Only a tag that fully fits before end counts; the search resumes three characters on,
		// past the tag just rejected.
		for (int open = text.indexOf(123, start); open >= start && open < end - 2; open = text.indexOf(123, open + 3)) {
			if (text.charAt(open + 1) == tag && text.charAt(open + 2) == '}') {
				return open;
			}
		}
		return -1;
	}

	public static final boolean hasUnderscore(String text) {
		if (text.indexOf(95) >= 0) {
			return true;
		}
		return false;
	}

	private static final void drawTextLine(Graphics graphics, int font, String text, int start, int length,
			int visibleLength, int x, int y, int anchor, boolean hyphenate, int width) {
		int fullLength = length;
		if (visibleLength >= 0) {
			length = visibleLength;
		}
		char last;
		// trailing blanks and line breaks are not drawn
		for (; length > 0 && ((last = text.charAt(start + length - 1)) == ' ' || last == '\t' || last == '|'); length--) {}
		if (hyphenate) {
			// soft hyphens: dropped, except at the end of the line where they become '-'
			StringBuffer line = new StringBuffer();
			for (int n = 0; n < length; n++) {
				char ch;
				if ((ch = text.charAt(start + n)) == '_') {
					if (n == length - 1) {
						line.append('-');
					}
				} else {
					line.append(ch);
				}
			}
			text = line.toString();
			start = 0;
			length = text.length();
		}
		int end = start + length;
		int tag;
		// A "{r}" tag ends this draw; the remainder is drawn by a recursive call anchored from the
		// right edge.
		if ((tag = findTag(text, 'r', start, end)) >= start) {
			end = tag + 3;
		}
		if (alignMode != '\0') {
			if (alignMode == 'c') {
				anchor = (anchor | 1) & ~0xc;
			} else {
				anchor = (anchor | 4) & ~9;
				if (alignMode == 'i') {
					int indent = text.indexOf("{i}", start);
					// The indent is skipped when "{i}" directly follows another tag inside this
					// line.
					boolean tagInside = start < indent && indent < start + length ? text.charAt(indent - 1) != '}' : false;
					if (!tagInside) {
						x += 35;
					}
				}
			}
		}
		if ((anchor & 1) != 0) {
			if (visibleLength < 0) {
				x += width >> 1;
			} else {
				// While text is being revealed, the centre is computed from the full line width so
				// the visible part does not drift as it grows.
				x = (width - measureText(font, text, start, fullLength) >> 1) + 2;
				anchor &= ~1;
			}
		} else if ((anchor & 8) != 0) {
			x += width;
		}
		int segmentStart = start;
		for (int open = text.indexOf(123, segmentStart); open >= 0 && open < end; open = text.indexOf(123, segmentStart)) {
			x += drawTextObject(font, graphics, text, segmentStart, open - segmentStart, x, y, anchor);
			// A tag without a closing brace before end stops parsing and draws nothing further.
			if ((segmentStart = text.indexOf(125, segmentStart)) < 0 || segmentStart >= end) {
				segmentStart = end;
				break;
			}
			// "{t}" moves to the next tab stop
			if (text.charAt(segmentStart - 1) == 't') {
				// Tab stops lie every 35 pixels; x = 40 moves to 70, and x = 70 moves to 105.
				x = (x / 35 + 1) * 35;
			}
			segmentStart++;
		}
		drawTextObject(font, graphics, text, segmentStart, end - segmentStart, x, y, anchor);
		if (end < start + length) {
			drawTextLine(graphics, font, text, end, length + start - end, visibleLength, 0, y, 24, hyphenate, width);
		}
	}

	/* Sets the alignment from the last "{l}", "{c}" or "{i}" tag before the position on the same line. */
	private static final void findAlignment(String text, int position) {
		// Scanning runs backwards; a '|' line break reached first resets alignment to none.
		for (int n = position; n >= 0; n--) {
			char ch;
			if ((ch = text.charAt(n)) == '|') {
				alignMode = '\0';
				return;
			}
			char tag;
			if (ch == '}' && n > 1 && text.charAt(n - 2) == '{'
					&& ((tag = text.charAt(n - 1)) == 'l' || tag == 'c' || tag == 'i')) {
				alignMode = tag;
				return;
			}
		}
		alignMode = '\0';
	}

	public static PromptTextBox createTextBox() {
		return new PromptTextBox(0);
	}

	/* Writes an 8-bit paletted PNG with an uncompressed zlib stream; returns the number of bytes written. */
	public static final int writePng(byte[] out, byte[] pixels, int width, int height, byte[] palette, int transform) {
		// Transforms 1 and 3 turn the image a quarter, so output width and height swap; for a
		// 20x30 source the PNG is 30x20.
		boolean rotated = (transform & 3) == 1 || (transform & 3) == 3;
		int outWidth = rotated ? height : width;
		int outHeight = rotated ? width : height;
		// signature and IHDR length
		int pos = writeIntBE(out, writeIntBE(out, writeIntBE(out, 0, -1991225785), 218765834), 13);
		int chunkStart = pos;
		// IHDR: size, bit depth 8, colour type 3
		pos = writeIntBE(out, writeIntBE(out, writeIntBE(out, writeIntBE(out, pos, 1229472850), outWidth), outHeight), 134414336);
		out[pos++] = 0;
		pos = writeIntBE(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		// The PLTE length is the raw byte count, so palette must hold whole RGB triples (3 bytes
		// per entry).
		pos = writeIntBE(out, pos, palette.length);
		chunkStart = pos;
		// PLTE
		pos = writeIntBE(out, pos, 1347179589);
		for (int n = 0; n < palette.length; n++) {
			out[pos++] = palette[n];
		}
		pos = writeIntBE(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		pos = writeIntBE(out, pos, 1);
		chunkStart = pos;
		// tRNS: palette entry 0 is transparent
		pos = writeIntBE(out, pos, 1951551059);
		out[pos++] = 0;
		pos = writeIntBE(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
		byte[] image = transformPixels(pixels, width, height, outWidth, outHeight, transform);
		// Each row carries one leading filter byte, so a 30x20 image gives 30*20 + 20 = 620 data
		// bytes.
		int dataLength = outWidth * outHeight + outHeight;
		// Eleven extra bytes: two zlib header bytes, five stored-block header bytes and the
		// four-byte Adler-32 trailer.
		pos = writeIntBE(out, pos, 11 + dataLength);
		chunkStart = pos;
		// IDAT: zlib header and one stored block
		pos = writeIntBE(out, pos, 1229209940);
		out[pos++] = 120;
		out[pos++] = -38;
		// A single final stored block can hold at most 65535 bytes, so dataLength must stay below
		// that; larger images would need several blocks.
		out[pos++] = 1;
		out[pos++] = (byte) dataLength;
		out[pos++] = (byte) (dataLength >>> 8);
		// The stored-block header repeats the length as its one's complement, low byte first.
		out[pos++] = (byte) (dataLength ^ 0xff);
		out[pos++] = (byte) (dataLength >>> 8 ^ 0xff);
		int dataStart = pos;
		for (int row = 0; row < outHeight; row++) {
			out[pos++] = 0;
			System.arraycopy(image, row * outWidth, out, pos, outWidth);
			pos += outWidth;
		}
		// The Adler-32 covers only the uncompressed row data, not the zlib or block headers.
		pos = writeIntBE(out, pos, (int) adler32(out, dataStart, pos - dataStart));
		// The trailing 0 is the IEND length, written before the IEND type.
		pos = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, chunkStart, pos - chunkStart)), 0);
		chunkStart = pos;
		// IEND
		pos = writeIntBE(out, pos, 1229278788);
		return writeIntBE(out, pos, (int) crc32(out, chunkStart, pos - chunkStart));
	}

	/* Writes a big-endian int and returns the position after it. */
	private static int writeIntBE(byte[] out, int pos, int value) {
		out[pos++] = (byte) (value >>> 24);
		out[pos++] = (byte) (value >>> 16);
		out[pos++] = (byte) (value >>> 8);
		out[pos++] = (byte) value;
		return pos;
	}

	/* Rotates (low two bits) and mirrors (bits 4 and 8) an 8-bit image. */
	private static byte[] transformPixels(byte[] pixels, int width, int height, int outWidth, int outHeight, int transform) {
		// Transform 0 returns the source array itself; any other value yields a new array.
		if (transform == 0) {
			return pixels;
		}
		byte[] result = new byte[width * height];
		switch (transform & 3) {
			case 1:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[(outHeight - col - 1) * outWidth + row] = pixels[row * width + col];
					}
				}
				break;
			case 2:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[(height - row - 1) * width + (width - col - 1)] = pixels[row * width + col];
					}
				}
				break;
			case 3:
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						result[col * outWidth + (outWidth - row - 1)] = pixels[row * width + col];
					}
				}
				break;
			default:
				System.arraycopy(pixels, 0, result, 0, width * height);
				break;
		}
		// Bit 8 flips vertically and bit 4 flips horizontally, both applied after the rotation and
		// on the output dimensions.
		if ((transform & 8) != 0) {
			int half = outHeight >> 1;
			for (int col = 0; col < outWidth; col++) {
				for (int row = 0; row < half; row++) {
					int top = row * outWidth + col;
					int bottom = (outHeight - row - 1) * outWidth + col;
					byte swap = result[top];
					result[top] = result[bottom];
					result[bottom] = swap;
				}
			}
		}
		if ((transform & 4) != 0) {
			int half = outWidth >> 1;
			for (int row = 0; row < outHeight; row++) {
				for (int col = 0; col < half; col++) {
					int left = row * outWidth + col;
					int right = row * outWidth + outWidth - col - 1;
					byte swap = result[left];
					result[left] = result[right];
					result[right] = swap;
				}
			}
		}
		return result;
	}

	public static long crc32(byte[] data, int offset, int length) {
		int crc = -1;
		// The table is built once on first use and kept for all later calls.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int value = n;
				for (int bit = 7; bit >= 0; bit--) {
					if ((value & 1) != 0) {
						value = 0xedb88320 ^ value >>> 1;
					} else {
						value >>>= 1;
					}
				}
				crcTable[n] = value;
			}
		}
		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		}
		// The result is masked to an unsigned 32-bit value held in a long.
		return ~crc & 0xffffffffL;
	}

	/**
	 * Without reset the sums continue from the previous call, so data can be fed in pieces.
	 */
	public static long adlerUpdate(boolean reset, byte[] data, int offset, int length) {
		if (reset) {
			adlerSeed = 1;
			adlerLow = adlerSeed & 0xffff;
			adlerHigh = adlerSeed >>> 16;
		}
		while (length > 0) {
			// Chunks of 5552 bytes are the largest that keep adlerHigh from overflowing an int
			// before the modulo.
			int chunk = length < 5552 ? length : 5552;
			length -= chunk;
			while (--chunk >= 0) {
				adlerLow += data[offset++] & 0xff;
				adlerHigh += adlerLow;
			}
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		return (adlerHigh << 16 | adlerLow) & 0xffffffffL;
	}

	public static long adler32(byte[] data, int offset, int length) {
		return adlerUpdate(true, data, offset, length);
	}

	public static void createDefaultTextBox() {
		initTextBox(createTextBox(), 0, 8444627276005636L, 2, 1, 10);
	}

	public final String getMenuText() {
		switch (getBankIndex()) {
			case 9:
				return getAppVersionText();
			case 20:
				return buildCupResultText();
			case 45:
				return buildLinkText();
			case 51:
				return getTimeTrialLockedText();
			case 55:
				return buildFreestyleLockedText();
			case 60:
				return getVehicleClassText();
			case 63:
				return getSelectedHelpTopicText();
			case 66:
				return getChampionshipIntroText();
			case 68:
				return getFreestyleIntroText();
			case 70:
				return getTimeTrialIntroText();
			case 72:
				return buildExtrasLockedText();
			case 77:
				return getTutorialIntroText();
			case 80:
				return getLessonText();
			case 82:
				return getLiveUrlText();
			case 95:
				return getModeHelpText();
			case 97:
				return getHelpText();
			default:
				return null;
		}
	}

	public static final int getCurrentValue() {
		switch (getBankIndex()) {
			case 4:
				return languageListSelection;
			case 16:
				return bracketListSelection;
			case 17:
				return standingsListSelection;
			case 18:
				return standingsListSelection;
			case 40:
				return bracketListSelection;
			case 48:
				return vehicleClassSelection;
			case 52:
				return vehicleClassSelection;
			case 61:
				return helpTopicSelection;
			default:
				return getSelectedRow();
		}
	}

	public static final void setCurrentValue(int value) {
		int previous = getCurrentValue();
		switch (getBankIndex()) {
			case 4:
				languageListSelection = value;
				break;
			case 16:
				bracketListSelection = value;
				break;
			case 17:
				standingsListSelection = value;
				break;
			case 18:
				standingsListSelection = value;
				break;
			case 40:
				bracketListSelection = value;
				break;
			case 48:
				vehicleClassSelection = value;
				break;
			case 52:
				vehicleClassSelection = value;
				break;
			case 61:
				helpTopicSelection = value;
				break;
			default:
				setSelectedRow(value);
				break;
		}
		if (value != previous) {
			refreshPendingItems();
		}
	}

	public static final int getCurrentLimit() {
		switch (getBankIndex()) {
			case 4:
				return getLanguageListSize();
			case 16:
				return getBracketMatchCount();
			case 17:
				return getStandingsRowCount();
			case 18:
				return getStandingsRowCount();
			case 40:
				return getBracketMatchCount();
			case 48:
				return getVehicleClassCount();
			case 52:
				return getVehicleClassCount();
			case 61:
				return getHelpTopicCount();
			default:
				return getItemCount();
		}
	}

	public static final int valueAt(int index) {
		return getItemFlags(index);
	}

	public static final String getCurrentText(int value) {
		switch (getBankIndex()) {
			case 4:
				return getLanguageListEntry(value);
			case 16:
				return getPlaceholderText();
			case 17:
				return getSecondPlaceholder();
			case 18:
				return getSecondPlaceholder();
			case 40:
				return getPlaceholderText();
			case 48:
				return getPlaceholder();
			case 52:
				return getPlaceholder();
			case 61:
				return getHelpTopicTitle(value);
			default:
				return getItemLabel(value);
		}
	}

	public final void runTask(int task) {
		try {
			switch (task) {
				case 0:
					gameLoop();
					return;
				case 1:
					return;
				case 2:
					{
						Thread.sleep(500L);
						readResource("/fnt");
						int pos = 4;
						byte fontCount;
						// The font count is the signed byte at offset 3 of the resource; entries
						// begin at offset 4, each prefixed by a big-endian 16-bit size.
						glyphMap = new byte[fontCount = ioBuffer[3]][];
						for (int n = 0; n < fontCount; n++) {
							int size = (ioBuffer[pos++] & 0xff) << 8 | ioBuffer[pos++] & 0xff;
							glyphMap[n] = new byte[size];
							System.arraycopy(ioBuffer, pos, glyphMap[n], 0, size);
							pos += size;
						}
						byte infoCount = ioBuffer[pos++];
						for (int n = 0; n < infoCount; n++) {
							int size = (ioBuffer[pos++] & 0xff) << 8 | ioBuffer[pos++] & 0xff;
							fontData[n] = new byte[size];
							System.arraycopy(ioBuffer, pos, fontData[n], 0, size);
							pos += size;
						}
						// entries starting with 0 use a system font: face, style and size bits
						for (int n = 0; n < 3; n++) {
							if (fontData[n][0] == 0) {
								byte style = fontData[n][1];
								fonts[n] = Font.getFont(style & 0x60, style & 7, style & 0x18);
							}
						}
						DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
						stream.skipBytes(3);
						imageSlotCount = stream.readUnsignedShort();
						frameData = new byte[imageSlotCount][];
						imageFlags = new byte[imageSlotCount];
						images = new Image[imageSlotCount];
						for (int n = 0; n < imageSlotCount; n++) {
							byte[] info = new byte[6];
							// Only bytes 2..4 of each six-byte record come from the stream; bytes
							// 0, 1 and 5 are filled from animation headers below.
							readChunk(stream, info, 2, 3);
							frameData[n] = info;
						}
						int animationCount = stream.readUnsignedShort();
						for (int n = 0; n < animationCount; n++) {
							byte[] header = new byte[9];
							readChunk(stream, header, 0, 9);
							byte frameCount = stream.readByte();
							byte[] frames = new byte[frameCount << 2];
							readChunk(stream, frames, 0, frameCount << 2);
							int stepCount = stream.readUnsignedShort();
							byte[] steps = new byte[stepCount << 1];
							readChunk(stream, steps, 0, stepCount << 1);
							// Stored layout: 9-byte header, frame count, 4 bytes per frame,
							// big-endian step count, then 2 bytes per step.
							byte[] animation = new byte[10 + (frameCount << 2) + 2 + (stepCount << 1)];
							imageHeaders[n] = animation;
							System.arraycopy(header, 0, animation, 0, 9);
							animation[9] = frameCount;
							System.arraycopy(frames, 0, animation, 10, frameCount << 2);
							animation[10 + (frameCount << 2)] = (byte) (stepCount >> 8);
							animation[10 + (frameCount << 2) + 1] = (byte) stepCount;
							System.arraycopy(steps, 0, animation, 10 + (frameCount << 2) + 2, stepCount << 1);
							int partCount = getFrameCount(n);
							for (int part = 0; part < partCount; part++) {
								int imageSlot = getFrameIndex(n, part);
								frameData[imageSlot][0] = header[0];
								frameData[imageSlot][1] = header[1];
								frameData[imageSlot][5] = header[8];
							}
						}
						int paletteCount;
						paletteData = new byte[paletteCount = stream.readUnsignedShort()][];
						for (int n = 0; n < paletteCount; n++) {
							int size;
							// Each palette entry is three bytes, so the stored count is multiplied
							// by 3.
							byte[] palette = new byte[size = stream.readUnsignedShort() * 3];
							readChunk(stream, palette, 0, size);
							paletteData[n] = palette;
						}
						stream.close();
						createDefaultTextBox();
						initSounds();
						DataInputStream textStream = new DataInputStream(instance.getClass()
								.getResourceAsStream(new StringBuffer().append('/').append(getLocaleCode()).toString()));
						textStream.readUnsignedByte();
						textStream.readUnsignedByte();
						textStream.readUnsignedByte();
						int entryCount = textStream.readUnsignedShort();
						// Offsets count from the start of the text stream: three header bytes plus
						// the two-byte entry count make 5.
						int offset = 5;
						for (int n = 0; n < entryCount; n++) {
							int id = textStream.readUnsignedShort();
							offset += 2;
							// Each offset points at the length field of the entry, just after its
							// id.
							chunkOffsets[id] = offset;
							int length = textStream.readUnsignedShort();
							textStream.skipBytes(length);
							offset += 2 + length;
						}
						textStream.close();
						// Keeps the loading screen up until at least about nine seconds have
						// elapsed; waits under 100 ms are skipped.
						for (int delay = 9000 - getCurrentTime(); delay >= 100; delay = 9000 - getCurrentTime()) {
							Thread.sleep(delay);
						}
						synchronized (lock) {
							setPendingAction(69);
						}
						return;
					}
				default:
					return;
			}
		} catch (Throwable error) {
			throw rethrow(error);
		}
	}

	public final void run() {
		int index;
		synchronized (threads) {
			Thread current = Thread.currentThread();
			index = -1;
			// A thread finds its task number by its slot; a thread not in any of the four slots
			// returns at once.
			for (int n = 0; n < 4; n++) {
				if (threads[n] == current) {
					index = n;
					break;
				}
			}
			if (index == -1) {
				return;
			}
		}
		try {
			runTask(index);
		} catch (Exception e) {
			// a failed task only ends its own thread
		}
		synchronized (threads) {
			// If startThread has since put a new thread in this slot, the slot is left to it.
			if (!isThreadReplaced(index)) {
				clearThread(index);
			}
		}
	}

	public static final boolean isThreadReplaced(int index) {
		boolean replaced;
		synchronized (threads) {
			replaced = threads[index] != Thread.currentThread();
		}
		return replaced;
	}

	public static final void clearThread(int index) {
		synchronized (threads) {
			threads[index] = null;
		}
	}

	public static final void startThread(int index) {
		startThread(index, 1);
	}

	public static final void startThread(int index, int priority) {
		Thread thread = new Thread(instance);
		thread.setPriority(priority);
		synchronized (threads) {
			// The slot is set before start so the new thread finds itself in run.
			threads[index] = thread;
		}
		thread.start();
	}

	public void destroyApp(boolean unconditional) {
		stopRendering();
	}

	public void startApp() {
		startGame();
	}

	public static final void clearScreen() {
		// The screen is taken as a fixed 352x416 area, filled white.
		setClip(graphics, 0, 0, 352, 416);
		graphics.setColor(16777215);
		fillRect(graphics, 0, 0, 352, 416);
	}

	public void pauseApp() {
		synchronized (lock) {
			suspendGame();
		}
	}

	public static final void bumpTickAndRefresh() {
		synchronized (lock) {
			tickCounter++;
			flushCommands();
		}
	}

	/* Waits until no other thread holds the lock. */
	public static final void waitForLock() {
		// An empty synchronized block blocks until the lock is free, then releases it at once.
		synchronized (lock) {}
	}

	public static final void pause() {
		synchronized (lock) {
			suspendGame();
		}
	}

	public static final void paintScreen(Graphics graphics, int width, int height) {
		synchronized (lock) {
			paintFrame(graphics, width, height);
			if (isBarVisible()) {
				paintStatusBar(graphics);
			}
			drawCharset(graphics, width, height);
			drawCheckResult(graphics, width, height);
		}
	}

	private static final void paintStatusBar(Graphics graphics) {
		int height = maxOf(44, 138);
		graphics.setColor(0);
		// The bar sits at the bottom of the 416-pixel screen, its height given by barHeight.
		fillRect(graphics, 0, 416 - height, 352, height);
		graphics.setColor(13421772);
		drawLine(graphics, 1, 416 - height + 2, 350, 416 - height + 2);
		graphics.setFont(getDefaultFont());
		graphics.drawString(getPausedText(), 176, 416 - height + 6, 17);
		graphics.drawString(getResumeText(), 2, 414, 36);
	}

	public static final boolean isBarVisible() {
		if (gameState == 2) {
			return true;
		}
		return false;
	}

    /**
     * This only acts in state 2, moving it to 1. Keys are cleared in every case, so a key held
     * across the suspend does not fire after it.
     */
    public static final void resumeGame() {
        AppTHQMXTV.clearPressed();
        AppTHQMXTV.clearHeld();
        if (gameState == 2) {
            gameState = 1;
            rootClock.resume();
            AppTHQMXTV.startThread(0);
            AppTHQMXTV.resumeAll();
            AppTHQMXTV.requestRepaint(true);
            gameCanvas.refresh();
        }
    }

    /**
     * This does nothing once stopped is set, or when the state is not 1. It is the reverse of
     * resumeGame, moving state 1 to 2.
     */
    public static final void suspendGame() {
        if (suspendBlocked) {
            return;
        }
        if (gameState == 1) {
            gameState = 2;
            AppTHQMXTV.clearPressed();
            AppTHQMXTV.clearHeld();
            AppTHQMXTV.pauseAll();
            AppTHQMXTV.requestRepaint(true);
            rootClock.pause();
            AppTHQMXTV.clearThread(0);
            gameCanvas.refresh();
        }
    }

    /**
     * This runs under the shared lock, so it cannot interleave with the loading in startGame. It
     * skips the final render when bankIndex is 75.
     */
    public final void stopRendering() {
        synchronized (lock) {
            rootClock.stop();
            AppTHQMXTV.clearThread(0);
            if (AppTHQMXTV.getBankIndex() != 75) {
                this.saveProgress();
            }
            return;
        }
    }

    public final void startGame() {
        synchronized (lock) {
            // The loading only runs from state 0, so a second start call does nothing. The state
            // is set to 2 before loading so that the resumeGame call below passes its check for
            // state 2 and moves the game to state 1.
            if (gameState == 0) {
                gameState = 2;
                AppTHQMXTV.init(this);
                AppTHQMXTV.readResource("/db");
                // Byte 3 holds the table count; each table then lists its column widths,
                // a two-byte row count and the packed values (first byte signed, rest unsigned).
                int offset = 4;
                byte tableCount = ioBuffer[3];
                dataTables = new int[tableCount][];
                dataTableColumns = new int[tableCount];
                for (int q = 0; q < tableCount; ++q) {
                    byte columns = ioBuffer[offset++];
                    byte[] columnWidths = new byte[columns];
                    for (int s = 0; s < columns; ++s) {
                        columnWidths[s] = ioBuffer[offset++];
                    }
                    // The row count is unsigned, from 0 to 65535. The data array holds rows *
                    // columns ints, stored row by row.
                    int rowCount = (ioBuffer[offset++] & 0xFF) << 8 | ioBuffer[offset++] & 0xFF;
                    int[] data = new int[rowCount * columns];
                    int writeIndex = 0;
                    for (int s = 0; s < rowCount; ++s) {
                        for (int k = 0; k < columns; ++k) {
                            int value = 0;
                            // A value of width w is built from w bytes, most significant byte
                            // first. Only the first byte keeps its sign, so a width of 1 gives
                            // -128..127 and a width of 2 gives -32768..32767. For example, the
                            // bytes FF 10 give (-1 << 8) | 0x10 = -240. A width of 0 stores 0, and
                            // a width of 5 or more loses the high bytes when they shift out of the
                            // int.
                            for (int v = 0; v < columnWidths[k]; ++v) {
                                int next = ioBuffer[offset++];
                                if (v > 0) {
                                    next &= 0xFF;
                                }
                                value = value << 8 | next;
                            }
                            data[writeIndex++] = value;
                        }
                    }
                    dataTables[q] = data;
                    // dataTableColumns holds the column count of each table, which is the row stride in
                    // dataTables[q].
                    dataTableColumns[q] = columns;
                }
                AppTHQMXTV.resumeGame();
                display.setCurrent(gameCanvas);
                logoImages = new Image[3];
                logoImages[0] = AppTHQMXTV.loadImage("/logo.png");
                // The extra logos are named with the suffixes 2 and 3, so they load "/logo.png2"
                // and "/logo.png3", because q + 1 is appended after the extension.
                for (int q = 1; q < 3; ++q) {
                    logoImages[q] = AppTHQMXTV.loadImage(new StringBuffer().append("/logo.png").append(q + 1).toString());
                }
                AppTHQMXTV.initStateMasks();
            }
        }
    }

    public static final int getCurrentTime() {
        return rootClock.time;
    }

    public static final int getProgress() {
        // This is the time passed since stateEntryTime, given to limit together with the span from
        // stateEntryTime to elapsed.
        return AppTHQMXTV.minOf(AppTHQMXTV.getCurrentTime() - stateEntryTime, stateTimeoutTime - stateEntryTime);
    }

    public static final int getDuration() {
        return stateTimeoutTime - stateEntryTime;
    }

    public static final int getBankIndex() {
        return bankIndex;
    }

    public static final Clock getRootClock() {
        return rootClock;
    }

    /**
     * -128 in keySlotItems marks an empty slot. Slot 0 falls back to slot 5, and this returns null
     * when both are empty.
     */
    public static final String getPrimaryLabel() {
        int key = AppTHQMXTV.keySlotItems[0];
        if (key == -128) {
            key = AppTHQMXTV.keySlotItems[5];
        }
        if (key == -128) {
            return null;
        }
        return AppTHQMXTV.getItemString(key);
    }

    /**
     * Slot 1 falls back to slot 3. It returns null when both hold -128.
     */
    public static final String getSecondaryLabel() {
        int key = AppTHQMXTV.keySlotItems[1];
        if (key == -128) {
            key = AppTHQMXTV.keySlotItems[3];
        }
        if (key == -128) {
            return null;
        }
        return AppTHQMXTV.getItemString(key);
    }

    /**
     * This returns false for an empty (-128) slot. Otherwise it runs the key's action, ignores
     * that result, and reports true.
     */
    public static final boolean activateKeySlot(int index) {
        int key = AppTHQMXTV.keySlotItems[index];
        if (key == -128) {
            return false;
        }
        AppTHQMXTV.fireBankEvent(key);
        return true;
    }

    public static final int getItemCount() {
        return itemCount;
    }

    public static final int getSelectedRow() {
        return selectedRows[bankIndex];
    }

    public static final void setSelectedRow(int row) {
        selectedRows[bankIndex] = row;
        AppTHQMXTV.requestRepaint(false);
    }

    public static final String getItemLabel(int index) {
        return AppTHQMXTV.getItemString(listItems[index]);
    }

    /**
     * Indexes at or past itemCount give the empty marker -128 rather than reading listItems.
     */
    public static final int getItemAt(int index) {
        if (itemCount <= index) {
            return -128;
        }
        return listItems[index];
    }

    /**
     * The dirty flag is sticky: a false request never clears an earlier true one.
     */
    public static final void requestRepaint(boolean dirty) {
        repaintRequested = true;
        fullRepaintRequested = fullRepaintRequested || dirty;
    }

    public static final boolean needsUpdate() {
        if (!(fullRepaintThisFrame || AppTHQMXTV.isBarVisible())) {
            return false;
        }
        return true;
    }

    /**
     * previousBanks links each bank to the bank it was entered from, with 0 ending a chain. When the
     * target bank is not yet linked, it records the current bank as its predecessor. When it is
     * already linked, the chain from the current bank is unlinked up to the target or to 0. With
     * set true, only the current bank's link is cleared. switchingBank is true only while the exit and
     * enter hooks run.
     */
    private static final void switchBank(int targetBank, boolean goingBack) {
        int fromBank = bankIndex;
        if (!goingBack) {
            if (AppTHQMXTV.previousBanks[targetBank] != 0) {
                int unlinkedBank = 0;
                int n = fromBank;
                while (n != targetBank && n != 0) {
                    unlinkedBank = n;
                    n = AppTHQMXTV.previousBanks[n];
                    AppTHQMXTV.previousBanks[unlinkedBank] = 0;
                }
            } else {
                AppTHQMXTV.previousBanks[targetBank] = fromBank;
            }
        } else {
            AppTHQMXTV.previousBanks[fromBank] = 0;
        }
        AppTHQMXTV.switchingBank = true;
        AppTHQMXTV.exitState();
        bankIndex = targetBank;
        AppTHQMXTV.enterState();
        AppTHQMXTV.switchingBank = false;
        // The repaint is only marked dirty when the bank actually changed.
        AppTHQMXTV.requestRepaint(fromBank != targetBank);
    }

    public static final boolean trySoftKey(int index) {
        if (AppTHQMXTV.keySlotItems[index] != -128) {
            AppTHQMXTV.activateKeySlot(index);
            AppTHQMXTV.clearHeld();
            return true;
        }
        return false;
    }

    public static final void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * -1 means no action is pending. fireBankEvent resets it to -1, so a pending action runs at most
     * once.
     */
    public static final boolean runPendingAction() {
        if (pendingAction != -1) {
            return AppTHQMXTV.fireBankEvent(pendingAction);
        }
        return false;
    }

    /**
     * This first steps the list selection when a list is shown. An open dialog whose id matches
     * the key takes the key. Otherwise findBinding packs a condition in bits 0-7, flags in bits
     * 8-15 and an action in the bits above. The action only runs when the flags did not switch
     * banks.
     */
    public static final boolean fireBankEvent(int key) {
        pendingAction = -1;
        if (listSize > 0) {
            int prev = listIndex;
            listIndex = AppTHQMXTV.wrapIndexByVerticalKeys(listIndex, listSize, true);
            if (listIndex != prev) {
                AppTHQMXTV.requestRepaint(false);
                AppTHQMXTV.setCurrentValue(listIndex);
            }
        }
        if (prompt != null && prompt.getPageItemCode() == key) {
            prompt.turnPage();
            AppTHQMXTV.syncPromptItem();
            return true;
        }
        int bank = bankIndex;
        int packed = AppTHQMXTV.findBinding(key);
        if (!AppTHQMXTV.checkCondition(packed & 0xFF)) {
            return false;
        }
        AppTHQMXTV.applyFlags(packed >> 8 & 0xFF);
        if (bank == bankIndex) {
            return AppTHQMXTV.runActionCode(packed >> 16);
        }
        return false;
    }

    /**
     * This dispatches a flag code read from an item's packed value. Unknown codes do nothing.
     */
    public static final void applyFlags(int flags) {
        switch (flags) {
            case 1: {
                AppTHQMXTV.instance.loadLocale(selectedLocale);
                return;
            }
            case 2: {
                int dy = AppTHQMXTV.dirY(AppTHQMXTV.getPressedDirection());
                if (dy == 0) {
                    return;
                }
                AppTHQMXTV.instance.setLocale(selectedLocale + dy);
                AppTHQMXTV.clearHeld();
                AppTHQMXTV.clearPressed();
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 4: {
                AppTHQMXTV.stepLoading(AppTHQMXTV.getSceneMask(), 0);
                return;
            }
            case 3: {
                AppTHQMXTV.stepLoading(AppTHQMXTV.getSceneMask(), 16);
                return;
            }
            case 5: {
                AppTHQMXTV.requestSceneReload();
                return;
            }
            case 6: {
                AppTHQMXTV.setCurrentValue(AppTHQMXTV.instance.getLocaleIndex());
                return;
            }
            case 7: {
                AppTHQMXTV.loadGameLink();
                return;
            }
            case 32: {
                if (lastRaceWon && AppTHQMXTV.trackNumber < 11) {
                    AppTHQMXTV.unlockTrack(AppTHQMXTV.trackNumber + 1);
                } else if (!lastRaceWon && racedCupIndex < 2) {
                    // Without a previous round, the next orientation is unlocked as a multiple of
                    // 4: orientation 0 gives 4 and orientation 1 gives 8.
                    AppTHQMXTV.unlockTrack(racedCupIndex + 1 << 2);
                }
                cupInProgress = true;
                // Each step of zoom halves the slot count: zoom 0 gives 8 slots, zoom 1 gives 4
                // and zoom 2 gives 2.
                int n = 16 >> AppTHQMXTV.racedRoundIndex >> 1;
                for (int slot = 0; slot < n; ++slot) {
                    byte picked;
                    // When both maps fill a slot, one of the two is picked at random. When only
                    // one does, that one is used, unless lastRaceWon is set, in which case 0 is
                    // used.
                    if (roundFirstRiders[slot] != 0 && roundSecondRiders[slot] != 0) {
                        picked = AppTHQMXTV.randomMod(2) > 0 ? roundFirstRiders[slot] : roundSecondRiders[slot];
                    } else {
                        byte filledRider = roundFirstRiders[slot] == 0 ? roundSecondRiders[slot] : roundFirstRiders[slot];
                        picked = lastRaceWon ? 0 : filledRider;
                    }
                    roundWinners[slot] = picked;
                }
                AppTHQMXTV.saveRound();
                AppTHQMXTV.advanceStage();
                return;
            }
            case 24: {
                // This loop runs exactly once.
                for (int i = 0; i < 1; ++i) {
                    effectClock.tick();
                    AppTHQMXTV.setClock(++clock);
                    AppTHQMXTV.expireStats();
                    AppTHQMXTV.wrapPlayerPositions();
                    // Rival positions only wrap in mode 0, or in mode 1 once a best exists.
                    if (gameMode == 0 || gameMode == 1 && hasBestRun) {
                        AppTHQMXTV.wrapOpponentPositions();
                    }
                    if (opponentFinished && opponentVisible) {
                        opponentVisible = AppTHQMXTV.overlapsView();
                    }
                    AppTHQMXTV.stepWorld(physicsTimeStep);
                    AppTHQMXTV.updatePlayerRacing();
                    if (gameMode == 0 && !opponentFinished) {
                        AppTHQMXTV.updateSecondCar();
                        AppTHQMXTV.updateRefuel();
                    } else if (gameMode == 1 && hasBestRun && !opponentFinished) {
                        AppTHQMXTV.updateReplay();
                    }
                    AppTHQMXTV.followFirstBody();
                    ParticleEffect.setEffectTime(AppTHQMXTV.getEffectClockMillis());
                }
                return;
            }
            case 30: {
                if (raceClockStage >= 2) {
                    AppTHQMXTV.resetPhase();
                }
                raceClockStage = 0;
                return;
            }
            case 18: {
                AppTHQMXTV.stopMusic(1000);
                return;
            }
            case 29: {
                countdownDone = true;
                return;
            }
            case 17: {
                AppTHQMXTV.playMusic(0, 100, 1000);
                return;
            }
            case 21: {
                raceClockStage = 1;
                return;
            }
            case 23: {
                AppTHQMXTV.playMusic(1 + AppTHQMXTV.readTrackMusic(gameMode, trackNumber), 100, 0);
                return;
            }
            case 19: {
                AppTHQMXTV.stepLoading(3, 0);
                return;
            }
            case 20: {
                AppTHQMXTV.stepLoading(536870912, 0);
                return;
            }
            case 8: {
                AppTHQMXTV.stepLoading(AppTHQMXTV.getSceneMask(), 8);
                return;
            }
            case 11: {
                AppTHQMXTV.standingsScrollTop = 0;
                AppTHQMXTV.sortStandings();
                return;
            }
            case 12: {
                int previousTop = AppTHQMXTV.standingsScrollTop;
                // The index clamps at 0. It only repaints when it actually moved.
                AppTHQMXTV.standingsScrollTop = AppTHQMXTV.standingsScrollTop > 0 ? AppTHQMXTV.standingsScrollTop - 1 : AppTHQMXTV.standingsScrollTop;
                if (previousTop != AppTHQMXTV.standingsScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 13: {
                int previousTop = AppTHQMXTV.standingsScrollTop;
                // The index stops advancing once 8 rows past it would reach the grid end, which
                // keeps a page of 8 rows filled.
                AppTHQMXTV.standingsScrollTop = AppTHQMXTV.standingsScrollTop + 8 < AppTHQMXTV.instance.getStandingsRowCount() ? AppTHQMXTV.standingsScrollTop + 1 : AppTHQMXTV.standingsScrollTop;
                if (previousTop != AppTHQMXTV.standingsScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 33: {
                AppTHQMXTV.bracketScrollTop = 0;
                return;
            }
            case 34: {
                int previousTop = AppTHQMXTV.bracketScrollTop;
                AppTHQMXTV.bracketScrollTop = AppTHQMXTV.bracketScrollTop > 0 ? AppTHQMXTV.bracketScrollTop - 1 : AppTHQMXTV.bracketScrollTop;
                if (previousTop != AppTHQMXTV.bracketScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 35: {
                int previousTop = AppTHQMXTV.bracketScrollTop;
                // This column clamps so 3 columns past it stay inside the visible columns.
                AppTHQMXTV.bracketScrollTop = AppTHQMXTV.bracketScrollTop + 3 < AppTHQMXTV.instance.getBracketMatchCount() ? AppTHQMXTV.bracketScrollTop + 1 : AppTHQMXTV.bracketScrollTop;
                AppTHQMXTV.requestRepaint(true);
                if (previousTop != AppTHQMXTV.bracketScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 14: {
                flagX = true;
                return;
            }
            case 15: {
                AppTHQMXTV.stopMusic(1000);
                AppTHQMXTV.setCurrentValue(lastRaceWon ? 0 : 1);
                return;
            }
            case 22: {
                // This walks raceClockStage up through 1 and 2 before resumeEffectClock, then leaves it at 3
                // afterwards.
                if (raceClockStage < 2) {
                    if (raceClockStage < 1) {
                        raceClockStage = 1;
                    }
                    raceClockStage = 2;
                }
                AppTHQMXTV.resumeEffectClock();
                raceClockStage = 3;
                return;
            }
            case 9: {
                AppTHQMXTV.instance.settingsChanged = false;
                AppTHQMXTV.stepLoading(3, 1);
                return;
            }
            case 36: {
                try {
                    // linkShown stays unchanged when the device cannot open the link.
                    linkShown = AppTHQMXTV.instance.platformRequest(AppTHQMXTV.linkUrl);
                }
                catch (ConnectionNotFoundException e) {
                    // the link cannot be opened on this device
                }
                return;
            }
            case 63: {
                String url = AppTHQMXTV.instance.getAppProperty("VF-Live-URL");
                // When the property is absent, nothing is requested.
                if (url == null) return;
                try {
                    liveUrlShown = AppTHQMXTV.instance.platformRequest(url);
                }
                catch (ConnectionNotFoundException e) {
                    // the link cannot be opened on this device
                }
                return;
            }
            case 28: {
                AppTHQMXTV.holdEffectClock();
                raceClockStage = 4;
                return;
            }
            case 10: {
                AppTHQMXTV.stepLoading(AppTHQMXTV.getSceneMask(), 1);
                return;
            }
            case 26: {
                ++clock;
                effectClock.tick();
                AppTHQMXTV.wrapPlayerPositions();
                AppTHQMXTV.updatePlayerAutopilot();
                if (opponentVisible && (gameMode == 0 || gameMode == 1 && hasBestRun)) {
                    AppTHQMXTV.wrapOpponentPositions();
                    AppTHQMXTV.updateSecondCar();
                    opponentVisible = AppTHQMXTV.overlapsView();
                }
                AppTHQMXTV.stepWorld(physicsTimeStep);
                AppTHQMXTV.markIdle();
                AppTHQMXTV.followFirstBody();
                ParticleEffect.setEffectTime(AppTHQMXTV.getEffectClockMillis());
                return;
            }
            case 25: {
                countdownDone = false;
                AppTHQMXTV.resetQueue();
                AppTHQMXTV.enqueueMessage("", 0, 500, true);
                int i = 0;
                do {
                    // The empty message clears the screen first. Then strings 48 to 51 are queued
                    // at 700 each.
                    if (i >= 4) return;
                    AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(48 + i), 1, 700, true);
                    ++i;
                } while (true);
            }
            case 27: {
                int resultStringId;
                if (AppTHQMXTV.isJustDone()) {
                    AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(7), 1, 2500, true);
                }
                if (gameMode == 0) {
                    resultStringId = lastRaceWon ? 23 : 24;
                    AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(resultStringId), 2, 2000, true);
                    return;
                }
                if (gameMode == 2) {
                    resultStringId = newRecordSet ? 25 : 26;
                    AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(resultStringId), 2, 2000, true);
                    return;
                }
                if (gameMode == 1) {
                    if (!hasBestRun) {
                        AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(29), 1, 2500, true);
                        AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(30), 2, 2000, true);
                        return;
                    }
                    if (newRecordSet) {
                        AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(27), 1, 2500, true);
                        resultStringId = 28;
                    } else {
                        resultStringId = lastRaceWon ? 27 : 30;
                    }
                    AppTHQMXTV.enqueueMessage(AppTHQMXTV.getString(resultStringId), 2, 2000, true);
                    return;
                }
                if (gameMode != 3) return;
                AppTHQMXTV.showLessonResult();
                return;
            }
            case 39: {
                gameMode = 0;
                vehicleType = cupVehicleType;
                vehicleClass = cupVehicleClass;
                return;
            }
            case 53: {
                gameMode = 1;
                AppTHQMXTV.resetBest();
                return;
            }
            case 54: {
                gameMode = 2;
                return;
            }
            case 59: {
                gameMode = 3;
                AppTHQMXTV.selectVehicle(0, 0);
                return;
            }
            case 40: {
                trackNumber = (byte)AppTHQMXTV.getSelectedTrackIndex();
                return;
            }
            case 49: {
                int previousTop = AppTHQMXTV.classListScrollTop;
                AppTHQMXTV.classListScrollTop = AppTHQMXTV.classListScrollTop > 0 ? AppTHQMXTV.classListScrollTop - 1 : AppTHQMXTV.classListScrollTop;
                if (previousTop != AppTHQMXTV.classListScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 50: {
                int previousTop = AppTHQMXTV.classListScrollTop;
                // The row scroll keeps 6 rows past classListScrollTop inside the visible rows.
                AppTHQMXTV.classListScrollTop = AppTHQMXTV.classListScrollTop + 6 < AppTHQMXTV.instance.getVehicleClassCount() ? AppTHQMXTV.classListScrollTop + 1 : AppTHQMXTV.classListScrollTop;
                if (previousTop != AppTHQMXTV.classListScrollTop) {
                    AppTHQMXTV.requestRepaint(true);
                }
                return;
            }
            case 48: {
                AppTHQMXTV.playMusic(0, 100, 1000);
                AppTHQMXTV.classListScrollTop = 0;
                AppTHQMXTV.trackChoice = gameMode == 2 ? AppTHQMXTV.freestyleTrackChoice : AppTHQMXTV.raceTrackChoice;
                if (gameMode == 3) {
                    AppTHQMXTV.trackChoice = AppTHQMXTV.lessonChoice;
                }
                AppTHQMXTV.resetBest();
                return;
            }
            case 47: {
                cupInProgress = true;
                return;
            }
            case 58: {
                AppTHQMXTV.logoImages = null;
                return;
            }
            case 52: {
                // Mode 1 has 12 entries and the other modes have 6. The index wraps at both ends.
                int n = gameMode == 1 ? 12 : 6;
                if (AppTHQMXTV.trackChoice < n - 1) {
                    ++AppTHQMXTV.trackChoice;
                } else {
                    AppTHQMXTV.trackChoice = 0;
                }
                // Mode 2 keeps its own selection in freestyleTrackChoice. Other modes use raceTrackChoice, so each
                // mode keeps its row.
                if (gameMode == 2) {
                    AppTHQMXTV.freestyleTrackChoice = AppTHQMXTV.trackChoice;
                    return;
                }
                AppTHQMXTV.raceTrackChoice = AppTHQMXTV.trackChoice;
                return;
            }
            case 51: {
                if (AppTHQMXTV.trackChoice > 0) {
                    --AppTHQMXTV.trackChoice;
                } else {
                    int n = gameMode == 1 ? 12 : 6;
                    AppTHQMXTV.trackChoice = n - 1;
                }
                if (gameMode == 2) {
                    AppTHQMXTV.freestyleTrackChoice = AppTHQMXTV.trackChoice;
                    return;
                }
                AppTHQMXTV.raceTrackChoice = AppTHQMXTV.trackChoice;
                return;
            }
            case 46: {
                AppTHQMXTV.loadStageConfig();
                int loadMask = AppTHQMXTV.getTrackSceneMask();
                // The packed value combines the constant 5, the mode bit from 0x800000, the car
                // bit from 0x20000, the type bit from 0x8000000 and the large unit. For example,
                // mode 1, car 0 and type 0 give 5 | 0x1000000 | 0x20000 | 0x8000000 | lap.
                AppTHQMXTV.stepLoading(5 | 0x800000 << gameMode | 0x20000 << AppTHQMXTV.theme | 0x8000000 << AppTHQMXTV.vehicleType | loadMask, 1);
                return;
            }
            case 31: {
                AppTHQMXTV.loadStageConfig();
                int loadMask = AppTHQMXTV.getTrackSceneMask();
                loadMask = 5 | 0x800000 << gameMode | 0x20000 << AppTHQMXTV.theme | 0x8000000 << AppTHQMXTV.vehicleType | loadMask;
                // Mode 1 adds 128 for type 0 and 4096 for other types. Mode 0 adds the small unit
                // and the tile size.
                if (gameMode == 1) {
                    if (vehicleType == 0) {
                        loadMask |= 128;
                    } else {
                        loadMask |= 4096;
                    }
                } else if (gameMode == 0) {
                    loadMask |= AppTHQMXTV.getOpponentRiderSceneMask();
                    loadMask |= AppTHQMXTV.getOpponentVehicleSceneMask();
                }
                AppTHQMXTV.stepLoading(loadMask, 4);
                return;
            }
            case 68: {
                AppTHQMXTV.instance.settingsChanged = true;
                AppTHQMXTV.setMusicEnabled(!AppTHQMXTV.isMusicEnabled());
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 37: {
                AppTHQMXTV.stopMusic(0);
                suspendBlocked = true;
                return;
            }
            case 38: {
                suspendBlocked = false;
                AppTHQMXTV.playMusic(0, 100, 1000);
                return;
            }
            case 45: {
                AppTHQMXTV.resetChampionship();
                AppTHQMXTV.drawCupPairings();
                return;
            }
            case 61: {
                // trackChoice cycles through 0 to 5, and the choice is also kept in lessonChoice.
                AppTHQMXTV.trackChoice = AppTHQMXTV.trackChoice < 5 ? AppTHQMXTV.trackChoice + 1 : 0;
                lessonChoice = AppTHQMXTV.trackChoice;
                return;
            }
            case 67: {
                int dx = AppTHQMXTV.dirX(AppTHQMXTV.getPressedDirection());
                if (dx == 0) return;
                // Horizontal input only acts on item 24. The menu index wraps within 0 to 4.
                if (AppTHQMXTV.getItemAt(AppTHQMXTV.getSelectedRow()) != 24) return;
                AppTHQMXTV.instance.settingsChanged = true;
                int volume = AppTHQMXTV.getMusicVolume();
                if ((volume += dx) >= 5) {
                    volume = 0;
                }
                if (volume < 0) {
                    volume = 4;
                }
                AppTHQMXTV.setMusicVolume(volume);
                AppTHQMXTV.setPendingAction(70);
                AppTHQMXTV.clearPressed();
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 43: {
                AppTHQMXTV.selectVehicle(1, 0);
                return;
            }
            case 44: {
                AppTHQMXTV.selectVehicle(1, 1);
                return;
            }
            case 41: {
                AppTHQMXTV.selectVehicle(0, 0);
                return;
            }
            case 42: {
                AppTHQMXTV.selectVehicle(0, 1);
                return;
            }
            case 16: {
                AppTHQMXTV.instance.settingsChanged = false;
                AppTHQMXTV.initPhysics();
                AppTHQMXTV.loadCheatsFlag();
                AppTHQMXTV.loadGameLink();
                ParticleEffect.reset();
                AppTHQMXTV.loadDemoFlag();
                return;
            }
            case 64: {
                AppTHQMXTV.stepLoading(1, 2);
                return;
            }
            case 56: {
                AppTHQMXTV.instance.settingsChanged = true;
                highGravityOn = !highGravityOn;
                // Switching any of the three modes resets baseRate to 94208 before its setter
                // runs. The setter runs only when the mode is switched on.
                gravity = 94208;
                if (highGravityOn) {
                    AppTHQMXTV.selectHighGravity();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 57: {
                AppTHQMXTV.instance.settingsChanged = true;
                maxBoostOn = !maxBoostOn;
                gravity = 94208;
                if (maxBoostOn) {
                    AppTHQMXTV.selectMaxBoost();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 55: {
                AppTHQMXTV.instance.settingsChanged = true;
                lowGravityOn = !lowGravityOn;
                gravity = 94208;
                if (lowGravityOn) {
                    AppTHQMXTV.selectLowGravity();
                }
                AppTHQMXTV.requestRepaint(true);
                return;
            }
            case 66: {
                AppTHQMXTV.setMusicEnabled(false);
                return;
            }
            case 65: {
                AppTHQMXTV.setMusicEnabled(true);
                return;
            }
            case 62: {
                gameMode = 2;
                trackNumber = 0;
                AppTHQMXTV.selectVehicle(0, 0);
                return;
            }
            case 60: {
                // Stepping back from 0 wraps to 5.
                AppTHQMXTV.trackChoice = AppTHQMXTV.trackChoice > 0 ? AppTHQMXTV.trackChoice - 1 : 5;
                lessonChoice = AppTHQMXTV.trackChoice;
                return;
            }
        }
    }

    /**
     * Runs one action code. The negative codes are built-in commands, 0 does nothing and returns
     * false, and any other code is handed to runAction.
     */
    public static final boolean runActionCode(int code) {
        if (code == 0) return false;

        if (code == -3) return true;

        // -2 acts on the highlighted item, found through the state's saved position in
        // listItems.
        if (code == -2) {
            int selectedRow = AppTHQMXTV.selectedRows[AppTHQMXTV.bankIndex];
            fireBankEvent(AppTHQMXTV.listItems[selectedRow]);
            return true;
        }

        // -1 closes the app: the state goes back to 0 and the pending items are cleared before the
        // MIDlet is destroyed.
        if (code == -1) {
            AppTHQMXTV.bankIndex = 0;
            clearPending();
            instance.destroyApp(true);
            instance.notifyDestroyed();
            return true;
        }

        if (code == -4) {
            int previousBank = AppTHQMXTV.previousBanks[AppTHQMXTV.bankIndex];
            switchBank(previousBank, true);
            return true;
        }

        // Codes of 98 and up pick a rule chain in layer 2 instead of a direct action.
        if (code >= 98) {
            // Walk layer-2 records forward from (code-98) until a condition
            // passes, then apply its flags and run its action.
            for (int i = getTableCell(2, code - 98, 0); ; i++) {
                // A record packs the condition in bits 0-7, the flags in bits 8-15, and the next
                // action code from bit 16 up.
                int rec = getTableCell(3, i, 0);
                if (checkCondition(rec & 0xFF)) {
                    applyFlags((rec >> 8) & 0xFF);
                    // The action runs recursively, so chained records can nest.
                    runActionCode(rec >>> 16);
                    return true;
                }
            }
        }

        switchBank(code, false);
        return true;
    }

    /**
     * Evaluates a condition code from the tables; unknown codes in the low 7 bits count as true.
     */
    public static final boolean checkCondition(int type) {
        boolean match = true;

        switch (type & 0x7F) {
            case 1: {
                readLocales();
                localeCount = countItems(availableLocales);
                selectedLocale = -1;

                // With a single locale it is applied at once and the picker is skipped.
                if (localeCount == 1) {
                    setLocale(0);
                    match = false;
                } else {
                    loadState("mxtvla");
                    // A saved index outside 0 to localeCount-1 is treated as no choice: the device
                    // locale is tried first, then locale 0, and the picker is shown.
                    if (selectedLocale < 0 || selectedLocale >= localeCount) {
                        detectLocale();
                        if (selectedLocale == -1) setLocale(0);
                        match = true;
                    } else {
                        setLocale(selectedLocale);
                        match = false;
                    }
                }
                break;
            }
            case 2: {
                int count = getLocaleCount();
                match = count > 1;
                break;
            }
            case 3: {
                match = AppTHQMXTV.instance.settingsChanged;
                break;
            }
            case 4: {
                match = flagX;
                break;
            }
            case 5: {
                match = AppTHQMXTV.gameMode == 0
                        && (AppTHQMXTV.racedRoundIndex == 3 || !lastRaceWon);
                break;
            }
            case 6: {
                match = !cupInProgress;
                break;
            }
            case 7: {
                match = lastRaceWon;
                break;
            }
            case 8: {
                match = gameLinkEnabled;
                break;
            }
            case 9: {
                match = cupInProgress;
                break;
            }
            case 10: {
                match = AppTHQMXTV.gameMode == 0;
                break;
            }
            case 11: {
                match = AppTHQMXTV.gameMode == 2;
                break;
            }
            case 12: {
                match = AppTHQMXTV.gameMode == 1;
                break;
            }
            case 13: {
                match = isClassLocked(vehicleType, vehicleClass);
                break;
            }
            case 14: {
                match = isTrackLocked(trackNumber);
                break;
            }
            case 15: {
                match = isFreestyleTrackLocked(trackNumber);
                break;
            }
            case 16: {
                // Holds unless both firstVehicleCupProgress and secondVehicleCupProgress are at least 2.
                match = firstVehicleCupProgress < 2 || secondVehicleCupProgress < 2;
                break;
            }
            case 17: {
                match = AppTHQMXTV.gameMode == 3;
                break;
            }
            case 18: {
                match = demoMode;
                break;
            }
            case 19: {
                match = countdownDone;
                break;
            }
        }

        // Codes above 127 negate the condition.
        if (type > 127) {
            if (!match) return true;

            return false;
        }

        return match;
    }

    /**
     * Paints the screen for the current state. It returns early when there is nothing new to show.
     */
    public static final void paintScreen(javax.microedition.lcdui.Graphics g) {
        AppTHQMXTV.lastPaintTime = getCurrentTime();

        // A nonzero low byte in the state's second cell repaints every frame;
        // otherwise paint only when paused or active.
        boolean repaintEveryFrame = (getTableCell(0, bankIndex, 1) & 0xFF) != 0;
        if (!repaintRequested && !repaintEveryFrame && !isBarVisible()) return;

        // One forced repaint clears the paused request.
        repaintRequested = false;

        // fullRepaintRequested is moved into fullRepaintThisFrame for this paint only, then reset at the end.
        AppTHQMXTV.fullRepaintThisFrame = fullRepaintRequested;
        AppTHQMXTV.fullRepaintRequested = false;

        beginFrame(g);

        switch (AppTHQMXTV.bankIndex) {
            case 2: {
                // Draws the locale list, outlining the selected entry.
                Graphics screen = AppTHQMXTV.graphics;
                setClip(screen, 0, 0, 352, 416);
                screen.setColor(16777215);
                fillRect(screen, 0, 0, 352, 416);
                Font font = getDefaultFont();
                int lineHeight = font.getHeight() + 2;
                int space = 416 - lineHeight;
                // The step shrinks below one line height when the locales don't fit; the divisor
                // is kept at least 1 so an empty list cannot divide by zero.
                int step = minOf(lineHeight, space / (localeCount == 0 ? 1 : localeCount));
                screen.setFont(font);
                // Centres the list in the space above the soft-key row. For example with a space
                // of 394, 4 locales and a step of 22, the first line is drawn at 197 - 44 = 153.
                int lineY = (space >> 1) - (localeCount * step >> 1);
                for (int i = 0; i < localeCount; i++) {
                    String name = getLanguageName(i);
                    if (AppTHQMXTV.selectedLocale == i) {
                        screen.setColor(4473924);
                        // The selected name is drawn four times offset by one pixel in the dark
                        // colour, then once in the highlight colour on top, which gives it an
                        // outline.
                        screen.drawString(name, 176, lineY + 1 + 1, 17);
                        screen.drawString(name, 176, lineY + 1 - 1, 17);
                        screen.drawString(name, 177, lineY + 1, 17);
                        screen.drawString(name, 175, lineY + 1, 17);
                        screen.setColor(10027161);
                        screen.drawString(name, 176, lineY + 1, 17);
                    } else {
                        screen.setColor(4473924);
                        screen.drawString(name, 176, lineY + 1, 17);
                    }
                    lineY += step;
                }
                screen.setColor(4473924);
                String left = getSelectText();
                String right = getExitText();
                screen.drawString(left, 2, 414, 36);
                screen.drawString(right, 350, 414, 40);
                break;
            }
            case 3: {
                showMenuScreen(getString(162), null);
                break;
            }
            case 4: {
                showMenuScreen(getString(162), getString(168));
                break;
            }
            case 5: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 6: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 7: {
                showMenuScreen(null, null);
                break;
            }
            case 8: {
                showMessagePanel(getString(167), null, false, false);
                break;
            }
            case 9: {
                showTextBoxScreen(getString(167), null, false, false);
                break;
            }
            case 10: {
                showProgressScreen(getString(5), true);
                break;
            }
            case 11: {
                showMessageBoxScreen(getString(162), null, getString(134));
                break;
            }
            case 12: {
                showProgressScreen(getString(5), true);
                break;
            }
            case 13: {
                showProgressScreen(getString(5), true);
                break;
            }
            case 14: {
                showProgressScreen(getString(5), true);
                break;
            }
            case 15: {
                // With vehicleType of 0, vehicleClass selects string 181 or 182; otherwise string 183 or
                // 184.
                int nameStringId = (vehicleType == 0) ? (181 + vehicleClass) : (183 + vehicleClass);
                showMenuScreen(getString(178), getString(nameStringId));
                break;
            }
            case 16: {
                showBracketScreen(getString(35 + racedCupIndex), getString(38 + racedRoundIndex), false);
                break;
            }
            case 17:
            case 18: {
                showStandingsScreen(getString(178), getString(17));
                break;
            }
            case 19: {
                showMessagePanel(getString(178), null, false, false);
                break;
            }
            case 20: {
                showTextBoxScreen(getString(178), getString(18), false, false);
                break;
            }
            case 21: {
                showMenuScreen(getString(178), null);
                break;
            }
            case 22: {
                showMessageBoxScreen(getString(178), null, getString(140));
                break;
            }
            case 23: {
                showMessageBoxScreen(getString(178), null, getString(139));
                break;
            }
            case 24: {
                showMessageBoxScreen(getString(178), null, getString(138));
                break;
            }
            case 25: {
                drawRaceScreen();
                drawSoftKeyBar(-1, false);
                break;
            }
            case 26: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 27: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 28: {
                showMessageBoxScreen(null, null, getString(133));
                break;
            }
            case 29: {
                showProgressScreen(null, false);
                break;
            }
            case 30: {
                if (needsUpdate()) {
                    drawBackground(false);
                    drawProgressBox(AppTHQMXTV.graphics, 2, 1, 1);
                }
                break;
            }
            case 31: {
                showMenuScreen(getString(162), getString(55));
                break;
            }
            case 32: {
                showMessagePanel(getString(162), getString(55), false, false);
                break;
            }
            case 33: {
                showTextBoxScreen(getString(162), getString(55), false, false);
                break;
            }
            case 34: {
                showMessagePanel(getString(162), getString(55), false, false);
                break;
            }
            case 35: {
                showTextBoxScreen(getString(162), getString(55), false, false);
                break;
            }
            case 37: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 39: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 40: {
                showBracketScreen(getString(35 + cupIndex), getString(38 + roundIndex), true);
                break;
            }
            case 41: {
                drawRaceScreen();
                if (AppTHQMXTV.gameMode == 0) {
                    AppTHQMXTV.textBuffer.setLength(0);
                    // Slot 0 gets the one-based track number, slot 1 the fixed count 12.
                    AppTHQMXTV.textBuffer.append(getString(33)).append(' ').append(getString(52));
                    replaceArgument(AppTHQMXTV.textBuffer, 0, String.valueOf(trackNumber + 1));
                    replaceArgument(AppTHQMXTV.textBuffer, 1, String.valueOf(12));
                    pushClip(6194124544933914L);
                    drawText(2, AppTHQMXTV.textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
                    popClip();
                }
                break;
            }
            case 42: {
                drawRaceScreen();
                break;
            }
            case 43: {
                drawStartScreen();
                break;
            }
            case 44: {
                // Progress out of 128, with the elapsed time clamped to the span.
                counters[0] = 128;
                // For example a span of 2000 with 500 elapsed gives (500 << 7) / 2000 = 32 out of
                // 128; a span of zero would throw.
                counters[1] = (minOf(getProgress(), getDuration()) << 7) / getDuration();
                showProgressScreen(getString(4), true);
                break;
            }
            case 45: {
                showTextBoxScreen(AppTHQMXTV.gameLinkName, null, false, false);
                break;
            }
            case 46: {
                showMenuScreen(getString(161), null);
                break;
            }
            case 47: {
                showMenuScreen(getString(178), null);
                break;
            }
            case 48: {
                showTrackSelectScreen(getString(179));
                break;
            }
            case 49: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 50: {
                showMessagePanel(formatLevelLabel(1 + trackNumber), getString(179), true, false);
                break;
            }
            case 51: {
                showTextBoxScreen(formatLevelLabel(1 + trackNumber), getString(179), true, false);
                break;
            }
            case 52: {
                showTrackSelectScreen(getString(180));
                break;
            }
            case 53: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 54: {
                showMessagePanel(formatLevelLabel(1 + trackNumber), getString(180), true, false);
                break;
            }
            case 55: {
                showTextBoxScreen(formatLevelLabel(1 + trackNumber), getString(180), true, false);
                break;
            }
            case 56: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 57: {
                showMenuScreen(getString(178 + gameMode), null);
                break;
            }
            case 58: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 59: {
                int nameStringId = (vehicleType == 0) ? (181 + vehicleClass) : (183 + vehicleClass);
                showMessagePanel(getString(nameStringId), null, true, false);
                break;
            }
            case 60: {
                int nameStringId = (vehicleType == 0) ? (181 + vehicleClass) : (183 + vehicleClass);
                showTextBoxScreen(getString(nameStringId), null, true, false);
                break;
            }
            case 61: {
                showMenuScreen(getString(166), null);
                break;
            }
            case 62: {
                showMessagePanel(getString(166), getSelectedHelpTopicTitle(), false, false);
                break;
            }
            case 63: {
                showTextBoxScreen(getString(166), getSelectedHelpTopicTitle(), false, false);
                break;
            }
            case 64: {
                showMessageBoxScreen(getString(178), null, getString(137));
                break;
            }
            case 65: {
                showMessagePanel(getString(178), null, false, false);
                break;
            }
            case 66: {
                showTextBoxScreen(getString(178), null, false, false);
                break;
            }
            case 67: {
                showMessagePanel(getString(180), getString(15), false, false);
                break;
            }
            case 68: {
                showTextBoxScreen(getString(180), getString(15), false, false);
                break;
            }
            case 69: {
                showMessagePanel(getString(179), getString(15), false, false);
                break;
            }
            case 70: {
                showTextBoxScreen(getString(179), getString(15), false, false);
                break;
            }
            case 71: {
                showMessagePanel(getString(162), getString(188), true, false);
                break;
            }
            case 72: {
                showTextBoxScreen(getString(162), getString(188), true, false);
                break;
            }
            case 73: {
                showMenuScreen(getString(162), getString(188));
                break;
            }
            case 74: {
                refreshOnDirty();
                break;
            }
            case 75: {
                // Steps through the images every three seconds (up to index 2),
                // freeing the previous one.
                int now = getProgress();
                int i = AppTHQMXTV.logoIndex;
                // The frame moves on only once more than 3000 ticks have passed since the last
                // change; index 2 is the last.
                if (now - AppTHQMXTV.logoShownTime > 3000 && i < 2) i++;

                if (needsUpdate() || i != AppTHQMXTV.logoIndex) {
                    clearScreen();
                    // The image is drawn centred on the 352x416 canvas, at (176, 208) with anchor
                    // 3.
                    graphics.drawImage(logoImages[i], 176, 208, 3);
                    if (AppTHQMXTV.logoIndex != i) {
                        AppTHQMXTV.logoIndex = i;
                        AppTHQMXTV.logoShownTime = now;
                        // The image just replaced is dropped so that only the shown one stays
                        // referenced.
                        if (AppTHQMXTV.logoIndex > 0)
                            AppTHQMXTV.logoImages[AppTHQMXTV.logoIndex - 1] = null;
                    }
                }
                break;
            }
            case 76: {
                showMessagePanel(getString(177), getString(15), false, false);
                break;
            }
            case 77: {
                showTextBoxScreen(getString(177), getString(15), false, false);
                break;
            }
            case 78: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 79: {
                boolean lessonCompleted = isLessonCompleted(getSelectedTrackIndex());
                showMessagePanel(formatLevelLabel(1 + getSelectedTrackIndex()), getString(177), false, lessonCompleted);
                break;
            }
            case 80: {
                showTrackSelectScreen(getString(177));
                break;
            }
            case 81: {
                showMenuScreen(getString(166), null);
                break;
            }
            case 82: {
                showTextBoxScreen(getString(214), getString(0), false, false);
                break;
            }
            case 83: {
                showProgressScreen(getString(5), true);
                break;
            }
            case 84: {
                drawResultScreen(true);
                break;
            }
            case 85: {
                drawResultScreen(false);
                break;
            }
            case 86: {
                showProgressScreen(getString(4), true);
                break;
            }
            case 87: {
                showProgressScreen(null, false);
                break;
            }
            case 88: {
                if (needsUpdate()) {
                    drawBackground(true);
                    drawMenuSoftKeyBar();
                    drawDialogFrame(getString(200));
                }
                break;
            }
            case 89: {
                showMenuScreen(getString(3), null);
                break;
            }
            case 90:
            case 91: {
                refreshOnDirty();
                break;
            }
            case 92: {
                showMessageBoxScreen(getString(187), null, getString(135));
                break;
            }
            case 93: {
                showMessageBoxScreen(getString(164), null, getString(136));
                break;
            }
            case 94: {
                int nameStringId = (gameMode == 3) ? 177 : (178 + gameMode);
                showMessagePanel(getString(166), getString(nameStringId), false, false);
                break;
            }
            case 95: {
                int nameStringId = (gameMode == 3) ? 177 : (178 + gameMode);
                showTextBoxScreen(getString(166), getString(nameStringId), false, false);
                break;
            }
            case 96: {
                showMessagePanel(getString(166), getString(176), false, false);
                break;
            }
            case 97: {
                showTextBoxScreen(getString(166), getString(176), false, false);
                break;
            }
            case 36: {
                refreshIfVisible(true);
                break;
            }
            case 38: {
                refreshIfVisible(true);
                break;
            }
            default: {
                break;
            }
        }


        // The Graphics is only valid during this paint call, so the reference is dropped.
        AppTHQMXTV.graphics = null;
        AppTHQMXTV.fullRepaintThisFrame = false;
        // firstPaintDone marks that at least one paint has finished since enterState cleared it.
        AppTHQMXTV.firstPaintDone = true;
    }

    /**
     * Keeps the prompt's current code in step with the pending items; it returns early while that
     * code is unchanged.
     */
    public static final void syncPromptItem() {
        if (prompt == null) return;

        int pageItemCode = prompt.getPageItemCode();
        if (lastPromptCode == pageItemCode) return;

        // keySlotItems slots 0 and 5 are cleared before the prompt's new item is added.
        removePending(keySlotItems[0]);
        removePending(keySlotItems[5]);
        // -128 means the prompt has no current code; the item list is then rebuilt instead of a
        // single item being added.
        if (pageItemCode != -128) {
            lastPromptCode = pageItemCode;
            addPending(pageItemCode);
        } else {
            lastPromptCode = -128;
            refreshPendingItems();
        }
        requestRepaint(true);
    }

    /**
     * Rebuilds the pending items only when pendingItemsChanged reports a difference.
     */
    public static final void refreshPendingItems() {
        // A state with switchingBank set never rebuilds its pending items here.
        if (switchingBank) return;
        if (!pendingItemsChanged()) return;

        clearPending();
        collectPendingItems();
        requestRepaint(true);
    }

    /**
     * Sets up the state named by bankIndex from its layer-0 row. The flags are cleared first so
     * the paint and exit code start fresh for this visit.
     */
    private static final void enterState() {
        onceFlagsApplied = false;
        firstPaintDone = false;
        bankThreadStarted = false;
        int flagsWord = getTableCell(0, bankIndex, 0);
        // Entry flags are taken from the third byte of the state's first cell.
        applyFlags(flagsWord >> 16 & 255);

        // The third cell's low byte gives the state's kind: 1 builds a prompt, 2 loads a list with
        // its size and selection.
        switch (getTableCell(0, bankIndex, 2) & 255) {
            case 1:
                prompt = prepareBankTextBox();
                break;
            case 2:
                listSize = getCurrentLimit();
                listIndex = getCurrentValue();
                // The stored selection is clamped to the last entry and written back, so a shorter
                // list cannot leave it out of range.
                if (listIndex >= listSize) {
                    listIndex = listSize - 1;
                    setCurrentValue(listIndex);
                }
                break;
        }
        collectPendingItems();

        rootClock.reset();
        stateEntryTime = getCurrentTime();

        // Condition type 63 for this state decides whether it times out on its own; when it fails,
        // elapsed keeps its old value.
        if (checkCondition(findBinding(63) & 0xFF)) {
            // Auto-advance: the upper 16 bits of the state's second cell are the delay.
            int timeoutDelay = getTableCell(0, bankIndex, 1);

            // A delay of zero means the state never advances on its own, so stateTimeoutTime is set to
            // Integer.MAX_VALUE.
            if ((timeoutDelay >>>= 16) > 0) stateTimeoutTime = stateEntryTime + timeoutDelay;
            else stateTimeoutTime = Integer.MAX_VALUE;
        }
    }

    /**
     * Leaves the current state and runs its exit flags; the prompt, the list and the pending items
     * are all reset, so enterState must rebuild them.
     */
    private static final void exitState() {
        int flagsWord = getTableCell(0, bankIndex, 0);

        if (!onceFlagsApplied) {
            // The top byte's flags are applied only once per state visit.
            applyFlags(flagsWord >>> 24);
            onceFlagsApplied = true;
        }
        // The second byte's flags are applied on every exit, after the once-only top byte.
        applyFlags(flagsWord >> 8 & 255);

        // PromptTextBox.current is cleared only when this state had set up a prompt.
        if (prompt != null) PromptTextBox.current = null;

        prompt = null;
        listSize = 0;
        listIndex = 0;
        clearPending();
        resetTimers();
    }

    /**
     * Searches layer 4 for a row whose first cell equals that key and returns its second cell, or
     * 0 when there is none; callers keep only the low byte as a condition code.
     */
    public static final int findBinding(int type) {
        // The lookup key packs the state in the low 16 bits and the type above them; for example
        // state 5 with type 63 gives 5 | 63 << 16 = 4128773.
        int bindingKey = bankIndex | type << 16;
        int rowCount = getTableRowCount(4);

        for (int j = 0; j < rowCount; j++) {
            if (getTableCell(4, j, 0) == bindingKey) return getTableCell(4, j, 1);
        }
        return 0;
    }

    /**
     * Resets the per-state item masks indexed by bankIndex; index 0 is not written here and keeps
     * whatever it held before.
     */
    public static void initStateMasks() {
        clearPending();
        AppTHQMXTV.bankItemMasks[1] = 0L;
        AppTHQMXTV.bankItemMasks[2] = 6917529027641081856L;
        AppTHQMXTV.bankItemMasks[3] = 140738444656736L;
        AppTHQMXTV.bankItemMasks[4] = 96L;
        AppTHQMXTV.bankItemMasks[5] = 0L;
        AppTHQMXTV.bankItemMasks[6] = 0L;
        AppTHQMXTV.bankItemMasks[7] = 9768075808L;
        AppTHQMXTV.bankItemMasks[8] = 64L;
        AppTHQMXTV.bankItemMasks[9] = 64L;
        AppTHQMXTV.bankItemMasks[10] = 0L;
        AppTHQMXTV.bankItemMasks[11] = 12L;
        AppTHQMXTV.bankItemMasks[12] = 0L;
        AppTHQMXTV.bankItemMasks[13] = 0L;
        AppTHQMXTV.bankItemMasks[14] = 0L;
        AppTHQMXTV.bankItemMasks[15] = 52776558166048L;
        AppTHQMXTV.bankItemMasks[16] = 1L;
        AppTHQMXTV.bankItemMasks[17] = 1L;
        AppTHQMXTV.bankItemMasks[18] = 64L;
        AppTHQMXTV.bankItemMasks[19] = 1L;
        AppTHQMXTV.bankItemMasks[20] = 1L;

        AppTHQMXTV.bankItemMasks[21] = 458784L;
        AppTHQMXTV.bankItemMasks[22] = 12L;
        AppTHQMXTV.bankItemMasks[23] = 12L;
        AppTHQMXTV.bankItemMasks[24] = 12L;
        AppTHQMXTV.bankItemMasks[25] = 0L;
        AppTHQMXTV.bankItemMasks[26] = 0L;
        AppTHQMXTV.bankItemMasks[27] = 0L;
        AppTHQMXTV.bankItemMasks[28] = 12L;
        AppTHQMXTV.bankItemMasks[29] = 0L;
        AppTHQMXTV.bankItemMasks[30] = 0L;
        AppTHQMXTV.bankItemMasks[31] = 69206112L;
        AppTHQMXTV.bankItemMasks[32] = 64L;
        AppTHQMXTV.bankItemMasks[33] = 64L;
        AppTHQMXTV.bankItemMasks[34] = 64L;
        AppTHQMXTV.bankItemMasks[35] = 64L;
        AppTHQMXTV.bankItemMasks[36] = 0L;
        AppTHQMXTV.bankItemMasks[37] = 0L;
        AppTHQMXTV.bankItemMasks[38] = 0L;
        AppTHQMXTV.bankItemMasks[39] = 0L;
        AppTHQMXTV.bankItemMasks[40] = 320L;
        AppTHQMXTV.bankItemMasks[41] = 2048L;
        AppTHQMXTV.bankItemMasks[42] = 2048L;
        AppTHQMXTV.bankItemMasks[43] = 16385L;
        AppTHQMXTV.bankItemMasks[44] = 0L;
        AppTHQMXTV.bankItemMasks[45] = 1L;
        AppTHQMXTV.bankItemMasks[46] = 1030792151136L;
        AppTHQMXTV.bankItemMasks[47] = 589920L;
        AppTHQMXTV.bankItemMasks[48] = 32800L;
        AppTHQMXTV.bankItemMasks[49] = 0L;
        AppTHQMXTV.bankItemMasks[50] = 64L;
        AppTHQMXTV.bankItemMasks[51] = 64L;
        AppTHQMXTV.bankItemMasks[52] = 32800L;
        AppTHQMXTV.bankItemMasks[53] = 0L;
        AppTHQMXTV.bankItemMasks[54] = 64L;
        AppTHQMXTV.bankItemMasks[55] = 64L;
        AppTHQMXTV.bankItemMasks[56] = 0L;
        AppTHQMXTV.bankItemMasks[57] = 16492674416736L;
        AppTHQMXTV.bankItemMasks[58] = 0L;
        AppTHQMXTV.bankItemMasks[59] = 64L;
        AppTHQMXTV.bankItemMasks[60] = 64L;
        AppTHQMXTV.bankItemMasks[61] = 96L;
        AppTHQMXTV.bankItemMasks[62] = 64L;
        AppTHQMXTV.bankItemMasks[63] = 64L;
        AppTHQMXTV.bankItemMasks[64] = 12L;
        AppTHQMXTV.bankItemMasks[65] = 64L;
        AppTHQMXTV.bankItemMasks[66] = 65L;
        AppTHQMXTV.bankItemMasks[67] = 64L;
        AppTHQMXTV.bankItemMasks[68] = 65L;
        AppTHQMXTV.bankItemMasks[69] = 64L;
        AppTHQMXTV.bankItemMasks[70] = 65L;
        AppTHQMXTV.bankItemMasks[71] = 64L;
        AppTHQMXTV.bankItemMasks[72] = 64L;
        AppTHQMXTV.bankItemMasks[73] = 1970324836974688L;
        AppTHQMXTV.bankItemMasks[74] = 0L;
        AppTHQMXTV.bankItemMasks[75] = 0L;
        AppTHQMXTV.bankItemMasks[76] = 64L;
        AppTHQMXTV.bankItemMasks[77] = 65L;
        AppTHQMXTV.bankItemMasks[78] = 0L;
        AppTHQMXTV.bankItemMasks[79] = 32768L;
        AppTHQMXTV.bankItemMasks[80] = 32800L;
        AppTHQMXTV.bankItemMasks[81] = 1065151889504L;
        AppTHQMXTV.bankItemMasks[82] = 1L;
        AppTHQMXTV.bankItemMasks[83] = 0L;
        AppTHQMXTV.bankItemMasks[84] = 65L;
        AppTHQMXTV.bankItemMasks[85] = 32769L;
        AppTHQMXTV.bankItemMasks[86] = 0L;
        AppTHQMXTV.bankItemMasks[87] = 0L;
        AppTHQMXTV.bankItemMasks[88] = 12L;
        AppTHQMXTV.bankItemMasks[89] = 70368807092320L;
        AppTHQMXTV.bankItemMasks[90] = 0L;
        AppTHQMXTV.bankItemMasks[91] = 0L;
        AppTHQMXTV.bankItemMasks[92] = 12L;
        AppTHQMXTV.bankItemMasks[93] = 12L;
        AppTHQMXTV.bankItemMasks[94] = 64L;
        AppTHQMXTV.bankItemMasks[95] = 64L;
        AppTHQMXTV.bankItemMasks[96] = 64L;
        AppTHQMXTV.bankItemMasks[97] = 64L;
        // The masks are filled before action 1 runs, since any state entered from that action
        // reads its mask from bankItemMasks.
        switchBank(1, false);
    }

    private static final void collectPendingItems() {
        // Each set bit of the state's mask names an item that is added when
        // its condition holds.
        int i = 0;
        // Bit i of the 64-bit mask stands for item i, so at most 64 items per state; the loop
        // stops as soon as no higher bit remains.
        for (long bits = AppTHQMXTV.bankItemMasks[AppTHQMXTV.bankIndex]; bits != 0; i++, bits >>= 1) {
            // bits % 2 tests the lowest bit; bits >>= 1 is a signed shift, so a mask with the top
            // bit set keeps that bit and the loop does not end on its own.
            if (bits % 2L != 0L &&
                    checkCondition(findBinding(i) & 0xFF))
                addPending(i);
        }
        int savedRow = AppTHQMXTV.selectedRows[AppTHQMXTV.bankIndex];

        // Clamps the state's saved position so it stays below pendingCount; for example with 3
        // pending items a saved position of 5 becomes 2. A value of 0 or less is left as is.
        if (savedRow > 0 && savedRow > AppTHQMXTV.itemCount - 1)
            AppTHQMXTV.selectedRows[AppTHQMXTV.bankIndex] = AppTHQMXTV.itemCount - 1;

        // Setting -128 first forces syncPromptItem to rebuild even when the prompt code has not
        // changed.
        AppTHQMXTV.lastPromptCode = -128;
        syncPromptItem();
    }

    public static final void addPending(int item) {
        int kind = getTableCell(1, item, 0);

        // Layer-1 cell 0 gives the item's kind; kind 2 items are appended to the listItems list,
        // any other kind takes the single keySlotItems slot at that index, replacing what was there.
        if (kind == 2) {
            // pendingCount has no bound check here; the list holds at most listItems.length
            // items.
            AppTHQMXTV.listItems[AppTHQMXTV.itemCount++] = item;
        } else AppTHQMXTV.keySlotItems[kind] = item;
    }

    /**
     * Undoes addPending: a kind-2 item is removed from listItems, any other item clears its
     * kind's slot back to -128.
     */
    public static final void removePending(int item) {
        // -128 marks an empty slot, so removing it does nothing.
        if (item == -128) return;

        int kind = getTableCell(1, item, 0);

        if (kind == 2) {
            for (int i = 0; i < AppTHQMXTV.itemCount; i++) {
                if (AppTHQMXTV.listItems[i] == item) {
                    // Shifts the whole tail of the array left by one, not just the live entries,
                    // so the entry order is kept; the last array slot keeps its old value.
                    System.arraycopy(AppTHQMXTV.listItems, i + 1, AppTHQMXTV.listItems, i, AppTHQMXTV.listItems.length - (i + 1));
                    AppTHQMXTV.itemCount--;
                    return;
                }
            }
        } else AppTHQMXTV.keySlotItems[kind] = -128;
    }

    /**
     * Reports whether the pending set would change if collectPendingItems were rerun for the current
     * state, so refreshPendingItems can skip a rebuild when nothing differs.
     */
    private static final boolean pendingItemsChanged() {
        int i = 0;
        // Same bit walk as collectPendingItems: bit i of the state's mask stands for item i, and the
        // loop ends once no higher bit is set.
        for (long bits = AppTHQMXTV.bankItemMasks[AppTHQMXTV.bankIndex]; bits != 0; i++, bits >>= 1) {
            if (bits % 2L != 0L) {
                // An item whose condition now holds counts as a change unless isPending already
                // reports it; an item whose condition fails counts as a change if isPending
                // reports it.
                if (checkCondition(findBinding(i) & 0xFF)) {
                    if (!isPending(i)) return true;
                    continue;
                }

                if (isPending(i)) return true;
            }
        }
        return false;
    }

    private static final boolean isPending(int item) {
        int kind = getTableCell(1, item, 0);

        if (kind == 2) {
            boolean match = false;

            for (int j = 0; j < AppTHQMXTV.itemCount; j++) {
                if (AppTHQMXTV.listItems[j] == item) {
                    match = true;
                    break;
                }
            }
            // A kind-2 item is pending when it is listed in listItems.
            return match;
        }
        // For any other kind the item is pending exactly when it occupies its kind's slot in
        // keySlotItems.
        return (AppTHQMXTV.keySlotItems[kind] == item);
    }

    public static final void clearPending() {
        AppTHQMXTV.itemCount = 0;

        for (int i = 0; i < AppTHQMXTV.keySlotItems.length; i++)
            AppTHQMXTV.keySlotItems[i] = -128;
    }

    public static final boolean updateMenuSelection() {
        if (getItemCount() == 0) {
            return false;
        }
        int current;
        int selection = current = getSelectedRow();
        switch (bankIndex) {
            case 3:
            case 7:
            case 15:
            case 21:
            case 31:
            case 46:
            case 47:
            case 57:
            case 73:
            case 81:
            case 89:
                // Only these screens move the selection onto a selectable item. Other screens keep
                // the selection unchanged and return false.
                selection = wrapIndexByVerticalKeys(getSelectedRow(), getItemCount(), true);
                break;
            default:
                break;
        }
        if (selection != current) {
            setSelectedRow(selection);
            return true;
        }
        return false;
    }

    public static final void drawStyled(int style, Graphics graphics, int x, int y, int width, int height, int color) {
        switch (style) {
            case 1:
                instance.drawCheckBox(graphics, x, y, width, height, color);
                return;
            case 2:
                instance.drawCheckBoxFocused(graphics, x, y, width, height, color);
                return;
            case 3:
                instance.drawSlider(graphics, x, y, width, height, color);
                return;
            case 4:
                instance.drawSliderFocused(graphics, x, y, width, height, color);
                return;
            default:
                return;
        }
    }

    public static final boolean isRestricted() {
        return false;
    }

    /**
     * Gravity and the sine table must be set up before any body is added or stepped, because the
     * rotation code reads sineTable. The terrain arrays hold at most 380 points and there are 10
     * marker slots.
     */
    public static final void initPhysics() {
        gravity = 94208;
        sineTable = new int[128];
        // Quarter sine wave built by incremental rotation in 24-bit fixed point
        long sinValue = 0L;
        long cosValue = 16777216L;
        long correction = 1263L;
        long step = 205882L;
        for (int i = 0; i < 128; i++) {
            long previousCos = cosValue;
            sineTable[i] = (int) (sinValue >> 8);
            cosValue -= (correction * cosValue >> 24) + (step * sinValue >> 24);
            sinValue += (step * previousCos >> 24) - (correction * sinValue >> 24);
        }
        terrainX = new int[380];
        terrainY = new int[380];
        markers = new TrackMarker[10];
        for (int i = 0; i < 10; i++) {
            markers[i] = new TrackMarker();
        }
    }

    // Fixed-point (12 bit) dot product
    public static final int fixedDot(int ax, int ay, int bx, int by) {
        // The long intermediate keeps the products from overflowing before the 12-bit shift.
        return (int) ((long) ax * bx + (long) ay * by >> 12);
    }

    public static final int dotDiv(int ax, int ay, int bx, int by, int divisor) {
        return (int) (((long) ax * bx + (long) ay * by) / divisor);
    }

    /**
     * A divisor of zero throws ArithmeticException.
     */
    public static final int mulDiv(int value, int multiplier, int divisor) {
        return (int) ((long) value * multiplier / divisor);
    }

    // Sine over 512 angle units, built from the quarter-wave table
    public static final int sin(int angle) {
        int index;
        if ((index = angle & 0x1ff) < 128) {
            return sineTable[index];
        }
        if (index < 256) {
            return sineTable[255 - index];
        }
        if (index < 384) {
            return -sineTable[index - 256];
        }
        return -sineTable[511 - index];
    }

    public static final void resetCamera() {
        cameraLead = CAMERA_LEAD_MAX;
        viewX = 176 << 12 >> 4;
        viewY = markers[0].y;
        lastTargetY = 0;
        previousCameraLead = CAMERA_LEAD_MAX;
    }

    public static final void updateCamera(int targetX, int targetY) {
        // Zero acts as "no previous target". A real target at y = 0 therefore resets the delta for
        // that frame.
        if (lastTargetY == 0) {
            lastTargetY = targetY;
        }
        int deltaY = targetY - lastTargetY;
        // The lead shrinks as the target rises and grows as it falls, by CAMERA_LEAD_RATE/256 per
        // pixel (256 units) of the movement, about a tenth of it.
        cameraLead -= deltaY * CAMERA_LEAD_RATE >> 16;
        // Large vertical jumps adjust the lead by a further 1500 in the direction given by its
        // sign.
        if (deltaY < -4500 || deltaY > 5000) {
            cameraLead -= signum(cameraLead) * 1500;
        }
        // A lead outside 0..CAMERA_LEAD_MAX is pulled back by 800 per call, unless it grew by 3000
        // or more since the last call.
        if (cameraLead - previousCameraLead < 3000 && (cameraLead > CAMERA_LEAD_MAX || cameraLead < 0)) {
            cameraLead -= signum(cameraLead) * 800;
        }
        lastViewX = viewX;
        viewX = targetX;
        viewY = targetY + cameraLead;
        lastTargetY = targetY;
        previousCameraLead = cameraLead;
    }

    public static final void followFirstBody() {
        // The camera leads the first body by an eighth of its x speed and never goes left of
        // 45232.
        updateCamera(maxOf(bodyX[0] + (bodyVelX[0] >> 3), 45232), bodyY[0]);
    }

    public static final void clearTrack() {
        markerCount = 0;
        terrainPointCount = 0;
    }

    // Expands the control points (x values first, then y values) into a smooth terrain curve
    public static final void buildTerrain(int count, short[] points) {
        terrainPointCount = 0;
        for (int i = 0; i < count - 1; i++) {
            if (points[i] != points[i + 1] || points[count + i] != points[count + i + 1]) {
                terrainPointCount += 6;
            }
        }
        int out = 0;
        for (int i = 0; i < count - 1; i++) {
            // The outer neighbours are clamped to the first and last control point, so the curve
            // ends use repeated endpoints as tangents.
            int x0 = points[maxOf(0, i - 1)] << 12 >> 4;
            int y0 = (316 - points[maxOf(count + 0, count + i - 1)]) << 12 >> 4;
            int x1 = points[i] << 12 >> 4;
            int y1 = (316 - points[count + i]) << 12 >> 4;
            int x2 = points[i + 1] << 12 >> 4;
            int y2 = (316 - points[count + i + 1]) << 12 >> 4;
            int x3 = points[minOf(count - 1, i + 2)] << 12 >> 4;
            int y3 = (316 - points[minOf(count + count - 1, count + i + 2)]) << 12 >> 4;
            if (x1 != x2 || y1 != y2) {
                for (int step = 0; step < 6; step++) {
                    terrainX[out] = hermite(x0, x1, x2, x3, fixedDivideSimple(step, 6));
                    terrainY[out] = hermite(y0, y1, y2, y3, fixedDivideSimple(step, 6));
                    out++;
                }
            }
        }
    }

    /**
     * There is no bound check, so markerCount must stay below 10. All three states start equal, so
     * resets return to the type. Coordinates get the same flip and scale as the terrain.
     */
    public static final int addMarker(int type, int x, int y) {
        TrackMarker marker;
        (marker = markers[markerCount]).playerMarkerType = type;
        marker.opponentMarkerType = type;
        marker.initialMarkerType = type;
        marker.x = x << 12 >> 4;
        marker.y = (316 - y) << 12 >> 4;
        return markerCount++;
    }

    public static final void resetPlayerMarkerStates() {
        for (int i = 0; i < markerCount; i++) {
            markers[i].playerMarkerType = markers[i].initialMarkerType;
        }
    }

    public static final void resetOpponentMarkerStates() {
        for (int i = 0; i < markerCount; i++) {
            markers[i].opponentMarkerType = markers[i].initialMarkerType;
        }
    }

    // Catmull-Rom style Hermite interpolation between p1 and p2, t in 12-bit fixed point
    public static final int hermite(int p0, int p1, int p2, int p3, int t) {
        // The tangents are half the neighbour differences (Catmull-Rom), and the four terms are
        // the standard Hermite basis with 4096 = 1.0.
        int tangent1 = p2 - p0 >> 1;
        int tangent2 = p3 - p1 >> 1;
        int t2 = fixedMultiply(t, t);
        int t3 = fixedMultiply(t, t2);
        return fixedMultiply(p1, (t3 << 1) - 3 * t2 + 4096) + fixedMultiply(tangent1, t3 - (t2 << 1) + t) + fixedMultiply(p2, 3 * t2 - (t3 << 1))
                + fixedMultiply(tangent2, t3 - t2);
    }

    /**
     * This is a binary search over markers sorted by ascending x, and it needs at least two
     * markers. When x is outside the range, it returns the last probed index instead of failing.
     */
    public static final int findMarker(int x) {
        int low = 0;
        int high = markerCount - 2;
        int next = markerCount >> 1;
        int index;
        do {
            index = next;
            if (markers[index].x <= x) {
                if (markers[index + 1].x >= x) {
                    return index;
                }
                next = index + high + 1 >> 1;
                low = index;
            } else {
                next = index + low >> 1;
                high = index;
            }
        } while (next != index);
        return index;
    }

    public static final void collectMarkers(int x, int range, int body) {
        int index = findMarker(x - range);
        boolean primary = isPlayerBody(body);
        TrackMarker marker;
        do {
            marker = markers[index++];
            // A marker is taken at most once per body kind. -1 marks it as taken for primary or
            // secondary bodies separately, and resetPlayerMarkerStates or resetOpponentMarkerStates restore
            // it.
            if ((!primary || marker.playerMarkerType != -1) && (primary || marker.opponentMarkerType != -1) && marker.x < x
                    && triggerMarker(marker, primary)) {
                if (primary) {
                    marker.playerMarkerType = -1;
                } else {
                    marker.opponentMarkerType = -1;
                }
            }
        } while (marker.x < x + range && index < markerCount);
    }

    /**
     * This has the same search as findMarker, but it returns -1 when x is not inside any segment.
     * terrainX must be ascending.
     */
    public static final int findTerrainSegment(int x) {
        int low = 0;
        int high = terrainPointCount - 2;
        int next = terrainPointCount >> 1;
        int index;
        do {
            index = next;
            if (terrainX[index] <= x) {
                if (terrainX[index + 1] >= x) {
                    return index;
                }
                next = index + high + 1 >> 1;
                low = index;
            } else {
                next = index + low >> 1;
                high = index;
            }
        } while (next != index);
        return -1;
    }

    public static final int terrainHeightAt(int x, int segment) {
        if (segment == -1) {
            return terrainY[terrainPointCount - 1];
        }
        int t = fixedDivide(x - terrainX[segment], terrainX[segment + 1] - terrainX[segment]);
        // This is linear interpolation: (y0*(4096 - t) + y1*t) >> 12. For example, t = 2048 gives
        // the midpoint height.
        return fixedDot(terrainY[segment], terrainY[segment + 1], 4096 - t, t);
    }

    public static final void computeTerrainNormal(int segment) {
        if (segment == -1) {
            normalX = 0;
            normalY = 4096;
            return;
        }
        // (-dy, dx) is the left perpendicular of the segment, which points up for left-to-right
        // terrain. It is then scaled to unit length.
        normalX = terrainY[segment] - terrainY[segment + 1];
        normalY = terrainX[segment + 1] - terrainX[segment];
        int length = fixedSqrt(fixedDot(normalX, normalY, normalX, normalY));
        normalX = fixedDivide(normalX, length);
        normalY = fixedDivide(normalY, length);
    }

    // Bitwise integer square root of a 12-bit fixed-point value
    public static final int fixedSqrt(int value) {
        long remainder = (long) value << 12;
        long root = 0L;
        for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
            long trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        return (int) root;
    }

    /**
     * Only the type is cleared. Type 0 marks a free slot, which stepBodies skips, and the other
     * arrays keep stale values until addBody.
     */
    public static final void clearBodies() {
        for (int i = 0; i < 10; i++) {
            bodyType[i] = 0;
        }
    }

    /**
     * A parent must be added before its children, since the child's start position is read from
     * the parent's position and angle. A parent of -1 makes the offset an absolute position.
     */
    public static final void addBody(int type, int parent, int mass, int radius, int offsetX, int offsetY, int index) {
        bodyType[index] = (byte) type;
        bodyParent[index] = parent;
        bodyRadius[index] = radius;
        bodyMass[index] = mass;
        bodyContact[index] = false;
        bodyFrozen[index] = false;
        if (parent != -1) {
            bodyOffsetX[index] = offsetX;
            bodyOffsetY[index] = offsetY;
            // Place the body at its offset in the parent's rotated frame
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            bodyX[index] = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * offsetX >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * offsetY >> 16);
            bodyY[index] = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * offsetY >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * offsetX >> 16);
        } else {
            bodyX[index] = offsetX;
            bodyY[index] = offsetY;
        }
        bodyVelX[index] = 0;
        bodyVelY[index] = 0;
        bodyAngle[index] = 0;
        bodyAngularVel[index] = 0;
    }

    public static final void stepBodies(int dt) {
        for (int i = 0; i < 10; i++) {
            if (bodyType[i] != 0 && !bodyFrozen[i]) {
                stepBody(dt, i);
            }
        }
    }

    public static final void stepBody(int dt, int index) {
        int radius = bodyRadius[index];
        byte type = bodyType[index];
        int parent = bodyParent[index];
        int x;
        int y;
        int velX;
        int velY;
        int angle;
        if (type == 2) {
            // Rigidly attached to the parent: position and velocity follow it
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            x = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
            y = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
            // Rigid-body point velocity is the parent velocity plus angular velocity crossed with
            // the offset (-w*dy, w*dx).
            velX = bodyVelX[parent] - fixedMultiply(y - bodyY[parent], bodyAngularVel[parent]);
            velY = bodyVelY[parent] + fixedMultiply(x - bodyX[parent], bodyAngularVel[parent]);
            angle = 0;
        } else {
            velX = bodyVelX[index];
            velY = bodyVelY[index] - fixedMultiply(gravity, dt);
            x = bodyX[index] + fixedMultiply(velX, dt);
            y = bodyY[index] + fixedMultiply(velY, dt);
            angle = bodyAngle[index] + fixedMultiply(bodyAngularVel[index], dt);
        }
        bodyContact[index] = false;
        int contactX = 0;
        int contactY = 4096;
        // If x lies outside the terrain, the segment is -1. The height then falls back to the last
        // terrain point, and the normal points straight up.
        int segment = findTerrainSegment(x);
        int groundY;
        if ((groundY = terrainHeightAt(x, segment)) > y - radius) {
            computeTerrainNormal(segment);
            contactX = normalX;
            // Contact is only handled when the normal has an upward component. Steeper or
            // overhanging normals leave the body passing through.
            if ((contactY = normalY) > 0) {
                // Push out of the ground along the normal and cancel the approaching speed
                int normalSpeed = fixedDot(velX, velY, contactX, contactY);
                // This turns the vertical overlap into a distance along the normal. Because
                // nx*nx/ny + ny equals 1/ny for a unit normal, depth is overlap * ny.
                int depth = fixedDivide(groundY - y + radius, mulDiv(contactX, contactX, contactY) + contactY);
                x += fixedMultiply(contactX, depth);
                y += fixedMultiply(contactY, depth);
                // Only an approaching speed (negative along the normal) is removed, so a body
                // already moving away keeps its velocity and does not count as touching.
                if (normalSpeed < 0) {
                    int impulseX = fixedMultiply(normalSpeed, contactX);
                    int impulseY = fixedMultiply(normalSpeed, contactY);
                    velX -= impulseX;
                    velY -= impulseY;
                    bodyContact[index] = true;
                    contactNormalX[index] = contactX;
                    contactNormalY[index] = contactY;
                }
            }
        }
        if (type == 3) {
            // Suspension: slides along the parent's axis, spring and damper act on both bodies
            int parentAngle = bodyAngle[parent] * 57 >> 12;
            int axisX = -(int) ((long) sin(parentAngle * 5825 >> 12) * 4096 >> 16);
            int axisY = (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                    - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
            int anchorY = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                    + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
            // Suspension travel is limited to 0..2*radius along the parent's axis, measured from
            // the anchor.
            int extension = clampValue(fixedDot(x - anchorX, y - anchorY, axisX, axisY), 0, bodyRadius[index] << 1);
            int jointX = anchorX + fixedMultiply(axisX, extension);
            int jointY = anchorY + fixedMultiply(axisY, extension);
            int anchorVelX = bodyVelX[parent] - fixedMultiply(anchorY - bodyY[parent], bodyAngularVel[parent]);
            int anchorVelY = bodyVelY[parent] + fixedMultiply(anchorX - bodyX[parent], bodyAngularVel[parent]);
            int axialSpeed = fixedDot(velX - anchorVelX, velY - anchorVelY, axisX, axisY);
            // The spring force is extension*stiffness plus damping times axial speed, projected
            // onto the axis. fixedDot is used here as a two-term multiply-add, not a geometric dot
            // product.
            int springX = fixedDot(extension, axisX, axisX * suspensionStiffness, axialSpeed * suspensionDamping);
            int springY = fixedDot(extension, axisY, axisY * suspensionStiffness, axialSpeed * suspensionDamping);
            int slideVelX = anchorVelX + fixedMultiply(axisX, axialSpeed);
            int slideVelY = anchorVelY + fixedMultiply(axisY, axialSpeed);
            // The force on the parent includes the correction that snapped the wheel back onto the
            // joint, scaled by the wheel mass over dt. A dt of zero would divide by zero.
            int forceX = springX + mulDiv(velX - slideVelX + fixedDivide(x - jointX, dt), bodyMass[index], dt);
            int forceY = springY + mulDiv(velY - slideVelY + fixedDivide(y - jointY, dt), bodyMass[index], dt);
            x = jointX;
            y = jointY;
            velX = slideVelX - mulDiv(springX, dt, bodyMass[parent]);
            velY = slideVelY - mulDiv(springY, dt, bodyMass[parent]);
            int impulseX = fixedMultiply(forceX, dt);
            int impulseY = fixedMultiply(forceY, dt);
            bodyVelX[parent] += fixedDivide(impulseX, bodyMass[parent]);
            bodyVelY[parent] += fixedDivide(impulseY, bodyMass[parent]);
            // Angular impulse is the cross product of the lever arm from the parent centre with
            // the impulse, divided by parent mass.
            bodyAngularVel[parent] += dotDiv(impulseX, impulseY, bodyY[parent] - y, x - bodyX[parent], bodyMass[parent]);
        } else if (type == 2) {
            if (bodyContact[index]) {
                // Transfer the ground reaction of an attached point to its parent
                int parentAngle = bodyAngle[parent] * 57 >> 12;
                int anchorX = bodyX[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetX[index] >> 16)
                        - (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetY[index] >> 16);
                int anchorY = bodyY[parent] + (int) ((long) sin((parentAngle + 90) * 5825 >> 12) * bodyOffsetY[index] >> 16)
                        + (int) ((long) sin(parentAngle * 5825 >> 12) * bodyOffsetX[index] >> 16);
                int penetration;
                // For an attached point in contact, this is a penalty spring with gain 50000 along
                // the contact normal plus 2000 times the point velocity as damping, and it is
                // applied back to the parent.
                int pushNormalX = fixedMultiply(penetration = fixedDot((anchorX - x) * 50000,
                        (anchorY - y) * 50000, contactX, contactY), contactX);
                int pushX = pushNormalX + (bodyVelX[parent] - fixedMultiply(y - bodyY[parent], bodyAngularVel[parent])) * 2000;
                int pushNormalY = fixedMultiply(penetration, contactY);
                int pushY = pushNormalY + (bodyVelY[parent] + fixedMultiply(x - bodyX[parent], bodyAngularVel[parent])) * 2000;
                int impulseX = fixedMultiply(pushX, dt);
                int impulseY = fixedMultiply(pushY, dt);
                bodyVelX[parent] -= fixedDivide(impulseX, bodyMass[parent]);
                bodyVelY[parent] -= fixedDivide(impulseY, bodyMass[parent]);
                bodyAngularVel[parent] -= dotDiv(impulseX, impulseY, bodyY[parent] - y, x - bodyX[parent], bodyMass[parent]);
            }
        } else if (bodyContact[index]) {
            // Ground friction
            int frictionX = velX * 2000;
            int frictionY = velY * 2000;
            velX -= mulDiv(frictionX, dt, bodyMass[index]);
            velY -= mulDiv(frictionY, dt, bodyMass[index]);
        }
        // Contact propagates to the parent. Bodies are stepped in index order and each step first
        // clears its own flag, so this only survives for a parent with a lower index than the
        // child.
        if (bodyContact[index] && parent != -1) {
            bodyContact[parent] = true;
        }
        // Every step scales velocity by 4055/4096, about 1% damping.
        bodyVelX[index] = fixedMultiply(velX, 4055);
        bodyVelY[index] = fixedMultiply(velY, 4055);
        bodyX[index] = x;
        bodyY[index] = y;
        bodyAngle[index] = angle;
        // Only type 4 bodies collect markers, and only while markerCollectionEnabled is set.
        if (type == 4 && markerCollectionEnabled) {
            collectMarkers(x, radius, index);
        }
    }

    public static final void resetWorld() {
        resetCamera();
        clearTrack();
        clearBodies();
    }

    public static final void stepWorld(int dt) {
        stepBodies(dt);
    }

    public static final boolean triggerMarker(TrackMarker marker, boolean forPlayer) {
        int event;
        // forPlayer selects the player's marker type, and !forPlayer the opponent's one.
        switch (event = forPlayer ? marker.playerMarkerType : marker.opponentMarkerType) {
        case 0:
            if (!forPlayer)
                AppTHQMXTV.aiSpeedCap = AppTHQMXTV.speedLimits[0];
            break;
        case 1:
            if (AppTHQMXTV.gameMode == 0 || AppTHQMXTV.gameMode == 1) {
                // Once the race is ending, a primary event is ignored and the call reports false.
                if (forPlayer && AppTHQMXTV.endingRace)
                    return false;
                if (forPlayer) {
                    AppTHQMXTV.playerLap++;
                    // Passing totalLaps ends the race. In mode 1 the result also depends on
                    // compareTimes against the best run's time, which sets opponentFinished before
                    // endRace reads it.
                    if (AppTHQMXTV.playerLap > AppTHQMXTV.totalLaps) {
                        if (AppTHQMXTV.gameMode == 1)
                            AppTHQMXTV.opponentFinished = AppTHQMXTV.hasBestRun
                                    && AppTHQMXTV.compareTimes(
                                            AppTHQMXTV.minutes,
                                            AppTHQMXTV.seconds,
                                            AppTHQMXTV.hundredths,
                                            AppTHQMXTV.savedMinutes,
                                            AppTHQMXTV.savedSeconds,
                                            AppTHQMXTV.savedHundredths) >= 0;
                        AppTHQMXTV.endRace(!AppTHQMXTV.opponentFinished);
                    } else {
                        AppTHQMXTV.updateLapCounterText();
                        if (AppTHQMXTV.gameMode == 1) {
                            // Folds the time into milliseconds as minutes*60000 + seconds*1000 +
                            // hundredths*10. For example 1:02:05 gives 62050.
                            AppTHQMXTV.lapSplitMillis = AppTHQMXTV.minutes * 60000
                                    + AppTHQMXTV.seconds * 1000
                                    + AppTHQMXTV.hundredths * 10;
                            AppTHQMXTV.drawTimeDelta();
                        }
                    }
                } else {
                    AppTHQMXTV.opponentLap++;
                    if (AppTHQMXTV.opponentLap > AppTHQMXTV.totalLaps) {
                        AppTHQMXTV.opponentFinished = true;
                        AppTHQMXTV.showOpponentMarker = false;
                        AppTHQMXTV.resetEnergy();
                        AppTHQMXTV.resetGhostTricks();
                    }
                }
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            if (!forPlayer)
                AppTHQMXTV.aiSpeedCap = AppTHQMXTV.speedLimits[event - 2];
            break;
        }
        return true;
    }

    public static final void spawnAndSettleVehicles() {
        spawnPlayerVehicle();
        spawnOpponentVehicle();
        // Runs 20 ticks with the same step so the first frame starts from a settled state.
        for (int i = 0; i < 20; i++)
            stepWorld(fixedDivideSimple(60, 1000));
        followFirstBody();
    }

    public static final void spawnPlayerVehicle() {
        int startY = markers[0].y;
        // Mode 0 moves the start 20480 units along X, which is 16384 + 4096.
        int startX = gameMode == 0 ? markers[0].x + 16384
                + 4096 : markers[0].x;
        if (vehicleType == 1) {
            addSecondVehicleChassis(startX, startY, 0);
            addSecondVehicleRearWheel(0, 1);
            addSecondVehicleFrontWheel(0, 2);
            addSecondVehicleCrashSensor(0, 3);
            addSecondVehicleRiderPoint(0, 4);
        } else {
            addFirstVehicleChassis(startX, startY, 0);
            addFirstVehicleRearWheel(0, 1);
            addFirstVehicleFrontWheel(0, 2);
            addFirstVehicleCrashSensor(0, 3);
            addFirstVehicleRiderPoint(0, 4);
        }
    }

    public static final void spawnOpponentVehicle() {
        if (gameMode == 0 || (gameMode == 1 && hasBestRun)) {
            int startX;
            int startY;
            if (gameMode == 0) {
                updateOpponentSkill();
                startX = markers[0].x;
                startY = markers[0].y + 4096;
            } else {
                opponentSkill = 0;
                startX = markers[0].x;
                startY = markers[0].y;
            }
            if (vehicleType == 1) {
                addSecondVehicleChassis(startX, startY, 5);
                addSecondVehicleRearWheel(5, 6);
                addSecondVehicleFrontWheel(5, 7);
                addSecondVehicleCrashSensor(5, 8);
                addSecondVehicleRiderPoint(5, 9);
            } else {
                addFirstVehicleChassis(startX, startY, 5);
                addFirstVehicleRearWheel(5, 6);
                addFirstVehicleFrontWheel(5, 7);
                addFirstVehicleCrashSensor(5, 8);
                addFirstVehicleRiderPoint(5, 9);
            }
        }
    }

    public static final void respawnPlayerVehicle() {
        // Index 3 feeds slots 0-4 and index 8 feeds slots 5-9. Each reset clears only the tileData
        // entries for its own five slots.
        int respawnX = bodyX[3];
        int respawnY = bodyY[3];
        bodyType[0] = 0;
        bodyType[1] = 0;
        bodyType[2] = 0;
        bodyType[3] = 0;
        bodyType[4] = 0;
        if (vehicleType == 1) {
            addSecondVehicleChassis(respawnX, respawnY, 0);
            addSecondVehicleRearWheel(0, 1);
            addSecondVehicleFrontWheel(0, 2);
            addSecondVehicleCrashSensor(0, 3);
            addSecondVehicleRiderPoint(0, 4);
        } else {
            addFirstVehicleChassis(respawnX, respawnY, 0);
            addFirstVehicleRearWheel(0, 1);
            addFirstVehicleFrontWheel(0, 2);
            addFirstVehicleCrashSensor(0, 3);
            addFirstVehicleRiderPoint(0, 4);
        }
    }

    public static final void respawnOpponentVehicle() {
        int respawnX = bodyX[8];
        int respawnY = bodyY[8];
        bodyType[5] = 0;
        bodyType[6] = 0;
        bodyType[7] = 0;
        bodyType[8] = 0;
        bodyType[9] = 0;
        if (vehicleType == 1) {
            addSecondVehicleChassis(respawnX, respawnY, 5);
            addSecondVehicleRearWheel(5, 6);
            addSecondVehicleFrontWheel(5, 7);
            addSecondVehicleCrashSensor(5, 8);
            addSecondVehicleRiderPoint(5, 9);
        } else {
            addFirstVehicleChassis(respawnX, respawnY, 5);
            addFirstVehicleRearWheel(5, 6);
            addFirstVehicleFrontWheel(5, 7);
            addFirstVehicleCrashSensor(5, 8);
            addFirstVehicleRiderPoint(5, 9);
        }
    }

    /**
     * Slot layouts come in two variants chosen by vehicleType. Each root slot takes parent -1 and
     * the child slots refer to it by index.
     */
    public static final void addSecondVehicleChassis(int x, int y, int slot) {
        addBody(4, -1, 4096000, 5324, x, y, slot);
    }

    public static final void addSecondVehicleRearWheel(int parent, int slot) {
        addBody(3, parent, 409600, 3500, -7000, -4000, slot);
    }

    public static final void addSecondVehicleFrontWheel(int parent, int slot) {
        addBody(3, parent, 409600, 3500, 5000, -4000, slot);
    }

    public static final void addSecondVehicleCrashSensor(int parent, int slot) {
        addBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void addSecondVehicleRiderPoint(int parent, int slot) {
        addBody(2, parent, 1, 2000, 2500, 3500, slot);
    }

    public static final void addFirstVehicleChassis(int x, int y, int slot) {
        addBody(4, -1, 4096000, 6000, x, y, slot);
    }

    public static final void addFirstVehicleRearWheel(int parent, int slot) {
        addBody(3, parent, 409600, 4000, -5500, -6000, slot);
    }

    public static final void addFirstVehicleFrontWheel(int parent, int slot) {
        addBody(3, parent, 409600, 4000, 7000, -5200, slot);
    }

    public static final void addFirstVehicleCrashSensor(int parent, int slot) {
        addBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void addFirstVehicleRiderPoint(int parent, int slot) {
        addBody(2, parent, 1, 2000, 3200, 3000, slot);
    }

    public static final boolean isPlayerBody(int index) {
        // Indices 0-4 belong to the first group of five slots.
        return (index < 5) ? true : false;
    }

    public static boolean isBrakePressed(boolean first) {
        if (isKeyPressed(6) || isKeyHeld(56))
            return true;
        else {
            return false;
        }
    }

    public static boolean isAcceleratePressed(boolean first) {
        if (isKeyPressed(1) || isKeyHeld(50))
            return true;
        else {
            return false;
        }
    }

    public static boolean isLeanForwardPressed(boolean first) {
        if (isKeyPressed(2) || isKeyHeld(52))
            return true;
        else {
            return false;
        }
    }

    public static boolean isLeanBackPressed(boolean first) {
        if (isKeyPressed(5) || isKeyHeld(54))
            return true;
        else
            return false;
    }

    public static final void playLoseSound() {
        AppTHQMXTV.playMusic(5, 100, 0);
    }

    public static final void playWinSound() {
        AppTHQMXTV.playMusic(4, 100, 0);
    }

    public static final boolean isAnyExtraOn() {
        return (AppTHQMXTV.lowGravityOn || AppTHQMXTV.highGravityOn || AppTHQMXTV.maxBoostOn);
    }

    public static final boolean isLessonCompleted(int index) {
        // Bit flags held in a byte: index must be 0..7, and setting bit 7 makes the byte negative.
        return (completedLessonBits & 1 << index) != 0;
    }

    public static final void markLessonCompleted(int index) {
        completedLessonBits |= 1 << index;
    }

    public static final boolean isCupWon(int index) {
        return (wonCupBits & 1 << index) != 0;
    }

    public static final void markCupWon(int index) {
        wonCupBits |= 1 << index;
    }

    public static final void selectLowGravity() {
        AppTHQMXTV.lowGravityOn = true;
        AppTHQMXTV.highGravityOn = false;
        AppTHQMXTV.maxBoostOn = false;
        AppTHQMXTV.gravity = 61440;
    }

    public static final void selectHighGravity() {
        AppTHQMXTV.highGravityOn = true;
        AppTHQMXTV.lowGravityOn = false;
        AppTHQMXTV.maxBoostOn = false;
        AppTHQMXTV.gravity = 143360;
    }

    public static final void selectMaxBoost() {
        AppTHQMXTV.maxBoostOn = true;
        AppTHQMXTV.lowGravityOn = false;
        AppTHQMXTV.highGravityOn = false;
        AppTHQMXTV.gravity = 94208;
    }

    /**
     * Writes a fixed block of 11 header bytes plus 288 bytes of times, then a flag byte and, when
     * pendingRefresh is set, 36 more bytes. loadState reads the same order, and the caller must
     * size data for the largest case. Returns the next free offset.
     */
    public static final int saveState(byte[] data, int offset) {
        int next = offset;
        data[next++] = (byte) getMusicVolume();
        data[next++] = AppTHQMXTV.firstVehicleCupProgress;
        data[next++] = AppTHQMXTV.secondVehicleCupProgress;
        data[next++] = (byte) (AppTHQMXTV.lowGravityOn ? 1 : 0);
        data[next++] = (byte) (AppTHQMXTV.highGravityOn ? 1 : 0);
        data[next++] = (byte) (AppTHQMXTV.maxBoostOn ? 1 : 0);
        data[next++] = classUnlockBits;
        next = writeShort(data, next, trackUnlockBits);
        data[next++] = freestyleUnlockBits;
        data[next++] = completedLessonBits;
        data[next++] = wonCupBits;
        // 48 race slots of 4 bytes each, then 24 best slots of 4 bytes each.
        for (int i = 0; i < 48; i++)
            next = writeInt(data, next, AppTHQMXTV.raceTimes[i]);
        for (int i = 0; i < 24; i++)
            next = writeInt(data, next, AppTHQMXTV.bestScores[i]);
        data[next++] = (byte) (cupInProgress ? 1 : 0);
        if (cupInProgress) {
            data[next++] = cupVehicleType;
            data[next++] = cupVehicleClass;
            data[next++] = cupIndex;
            data[next++] = roundIndex;
            for (int i = 0; i < 8; i++) {
                data[next++] = roundFirstRiders[i];
                data[next++] = roundSecondRiders[i];
            }
            for (int i = 0; i < 16; i++)
                data[next++] = riderPoints[i];
        }
        return next;
    }

    public static final int loadState(byte[] data, int offset) {
        int next = offset;
        AppTHQMXTV.setMusicVolume(data[next++]);
        AppTHQMXTV.firstVehicleCupProgress = data[next++];
        AppTHQMXTV.secondVehicleCupProgress = data[next++];
        // The three mode flags survive a load only when both version bytes are at least 2;
        // otherwise they load as false and flags keeps its earlier value.
        AppTHQMXTV.extrasUnlocked = (AppTHQMXTV.firstVehicleCupProgress >= 2)
                && (AppTHQMXTV.secondVehicleCupProgress >= 2);
        AppTHQMXTV.lowGravityOn = (data[next++] != 0) && AppTHQMXTV.extrasUnlocked;
        AppTHQMXTV.highGravityOn = (data[next++] != 0) && AppTHQMXTV.extrasUnlocked;
        AppTHQMXTV.maxBoostOn = (data[next++] != 0) && AppTHQMXTV.extrasUnlocked;
        // Only one extra is applied, in priority order low gravity, high gravity, max boost, even if the stored data
        // sets more than one flag.
        if (AppTHQMXTV.lowGravityOn)
            selectLowGravity();
        else if (AppTHQMXTV.highGravityOn)
            selectHighGravity();
        else if (AppTHQMXTV.maxBoostOn)
            selectMaxBoost();
        AppTHQMXTV.classUnlockBits = data[next++];
        // Low byte first. The high byte is masked after the shift, so a negative byte does not
        // sign-extend into the low byte.
        AppTHQMXTV.trackUnlockBits = (short) ((data[next++] & 0xFF)
                | ((data[next++] << 8) & 0xFF00));
        AppTHQMXTV.freestyleUnlockBits = data[next++];
        AppTHQMXTV.completedLessonBits = data[next++];
        AppTHQMXTV.wonCupBits = data[next++];
        // Little-endian 32-bit values. The masks drop sign extension from the lower bytes, so -1
        // written by saveState reads back as -1.
        for (int i = 0; i < 48; i++)
            AppTHQMXTV.raceTimes[i] = (data[next++] & 0xFF)
                    | ((data[next++] << 8) & 0xFF00)
                    | ((data[next++] << 16) & 0xFF0000)
                    | ((data[next++] << 24) & 0xFF000000);
        for (int i = 0; i < 24; i++)
            AppTHQMXTV.bestScores[i] = (data[next++] & 0xFF)
                    | ((data[next++] << 8) & 0xFF00)
                    | ((data[next++] << 16) & 0xFF0000)
                    | ((data[next++] << 24) & 0xFF000000);
        // The block that follows exists only when this byte is nonzero. Its layout must match
        // saveState exactly, or every later offset shifts.
        cupInProgress = data[next++] != 0;
        if (cupInProgress) {
            cupVehicleType = data[next++];
            cupVehicleClass = data[next++];
            cupIndex = data[next++];
            roundIndex = data[next++];
            for (int i = 0; i < 8; i++) {
                roundFirstRiders[i] = data[next++];
                roundSecondRiders[i] = data[next++];
            }
            for (int i = 0; i < 16; i++)
                riderPoints[i] = data[next++];
        }
        return next;
    }

    public static final void resetState() {
        AppTHQMXTV.firstVehicleCupProgress = AppTHQMXTV.secondVehicleCupProgress = 0;
        AppTHQMXTV.extrasUnlocked = false;
        AppTHQMXTV.lowGravityOn = AppTHQMXTV.highGravityOn = AppTHQMXTV.maxBoostOn = false;
        AppTHQMXTV.gravity = 94208;
        AppTHQMXTV.classUnlockBits = 0;
        AppTHQMXTV.trackUnlockBits = 1;
        AppTHQMXTV.freestyleUnlockBits = 1;
        AppTHQMXTV.completedLessonBits = 0;
        AppTHQMXTV.wonCupBits = 0;
        resetBestRecords();
        resetChampionship();
    }

    public static int getLanguageListSize() {
        return getLocaleCount();
    }

    public static String getLanguageListEntry(int index) {
        return getLocaleNames()[index];
    }

    public static final byte readTrackLapCount(byte trackIndex) {
        return (byte) getTableCell(8, trackIndex, 0);
    }

    public static final int readTrackMusic(int mode, int trackIndex) {
        if (mode == 3)
            return 0;
        // Kind 3 always yields 0. Kind 2 reads map 9 column 0, and every other kind reads map 8
        // column 1.
        return getTableCell(mode == 2 ? 9 : 8, trackIndex, mode == 2 ? 0 : 1);
    }

    public static final int readFreestyleTargetScore(int trackIndex) {
        return getTableCell(9, trackIndex, 1);
    }

    public static final void loadVehicleTuning(int vehicleTypeIndex, int vehicleClassIndex) {
        // Row c is 0..3 from (a, b), the same as slotIndex without c. Columns 0-5 hold limits, 6
        // score, 7-10 forceTable and 11-13 gearThresholds.
        int vehicleSlot = vehicleTypeIndex == 0 ? 0 : 2;
        vehicleSlot = vehicleClassIndex != 1 ? vehicleSlot : (vehicleSlot + 1);
        AppTHQMXTV.leanStep = getTableCell(10, vehicleSlot, 6);
        for (int i = 0; i < 4; i++) {
            forceTable[i] = getTableCell(10, vehicleSlot, 7 + i);
            if (i != 3)
                gearThresholds[i] = getTableCell(10, vehicleSlot, 11 + i);
        }
        for (int i = 0; i < 6; i++)
            speedLimits[i] = getTableCell(10, vehicleSlot, 0 + i);
    }

    public static final void resetBestRecords() {
        for (int i = 0; i < 48; i++)
            AppTHQMXTV.raceTimes[i] = -1;
        // Each group of four slots shares one default, read from map row i >> 2, so slots 0-3 take
        // row 0 and 20-23 take row 5.
        for (int i = 0; i < 24; i++)
            AppTHQMXTV.bestScores[i] = readFreestyleTargetScore(i >> 2);
    }

    public static final int getBestScore(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex) {
        return AppTHQMXTV.bestScores[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)];
    }

    public static final int getBestScoreAt(int vehicleSlot, int trackIndex) {
        return AppTHQMXTV.bestScores[vehicleSlot + (trackIndex << 2)];
    }

    public static final boolean isNewBestScore(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex, int newScore) {
        int storedScore;
        // -1 marks an empty best slot, and in that case any d is accepted.
        if ((storedScore = AppTHQMXTV.bestScores[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)]) != -1)
            return newScore > storedScore ? true : false;
        else
            return true;
    }

    public static final void setBestScore(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex, int newScore) {
        AppTHQMXTV.bestScores[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)] = newScore;
    }

    public static final int getBestTime(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex) {
        return AppTHQMXTV.raceTimes[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)];
    }

    public static final int getBestTimeAt(int vehicleSlot, int trackIndex) {
        return AppTHQMXTV.raceTimes[vehicleSlot + (trackIndex << 2)];
    }

    // Packs the three time parts into one int, one byte each.
    public static final void setBestTime(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex, int timeMinutes, int timeSeconds, int timeHundredths) {
        // Slot value keeps d in bits 16 and up, e in bits 8-15 and f in bits 0-7, the same layout
        // compareTimes and isNewBestTime rebuild with minutesOf, secondsOf and hundredthsOf. An e or f of 256 or
        // more would spill into the next field.
        AppTHQMXTV.raceTimes[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)] = timeHundredths | (timeSeconds << 8) | (timeMinutes << 16);
    }

    public static final int minutesOf(int packedTime) {
        return (0xFF0000 & packedTime) >> 16;
    }

    public static final int secondsOf(int packedTime) {
        return (0xFF00 & packedTime) >> 8;
    }

    public static final int hundredthsOf(int packedTime) {
        return 0xFF & packedTime;
    }

    public static final int slotIndex(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex) {
        int vehicleSlot;
        // Maps (a, b) to 0..3 and c to groups of four. For example a=1, b=1, c=2 gives 3 + 8 = 11,
        // so c must stay below 12 for raceTimes (48) and below 6 for bestScores (24).
        vehicleSlot = vehicleTypeIndex == 0 ? 0 : 2;
        vehicleSlot = vehicleClassIndex == 1 ? (vehicleSlot + 1) : vehicleSlot;
        return vehicleSlot + (trackIndex << 2);
    }

    public static final boolean isNewBestTime(int vehicleTypeIndex, int vehicleClassIndex, int trackIndex, int timeMinutes, int timeSeconds,
            int timeHundredths) {
        int g;
        // A stored value of -1 means no time has been recorded yet, so any time counts as better.
        // resetBestRecords fills raceTimes with -1.
        if ((g = AppTHQMXTV.raceTimes[slotIndex(vehicleTypeIndex, vehicleClassIndex, trackIndex)]) != -1)
            return compareTimes(timeMinutes, timeSeconds, timeHundredths, minutesOf(g), secondsOf(g), hundredthsOf(g)) < 0 ? true
                    : false;
        else
            return true;
    }

    public static final int compareTimes(int firstMinutes, int firstSeconds, int firstHundredths, int secondMinutes, int secondSeconds,
            int secondHundredths) {
        // Each argument triple is weighted 65536, 256 and 1 before the two are subtracted, and the
        // difference is clamped to -1, 0 or 1. For example (1,2,3) against (1,2,5) gives 66051 -
        // 66053 = -2, clamped to -1.
        return clampValue((((firstMinutes << 16) + (firstSeconds << 8) + firstHundredths)
                - ((secondMinutes << 16) + (secondSeconds << 8) + secondHundredths)), -1, 1);
    }

    public static final void setObjectInBackground(int index, boolean value) {
        // Bit 0 of objectFlags holds the boolean; -2 clears only that bit.
        objectFlags[index] = (byte) (value ? objectFlags[index] | 1 : objectFlags[index] & -2);
    }

    public static final boolean isObjectInBackground(int index) {
        return (objectFlags[index] & 1) != 0;
    }

    public static final void setObjectSignSprite(int index, int signSprite) {
        // -7 clears bits 1-2 before the new sprite goes in. signSprite must fit in 0..3 or it
        // overwrites the bits above.
        objectFlags[index] &= -7;
        objectFlags[index] |= signSprite << 1;
    }

    public static final int getObjectSignSprite(int index) {
        return (objectFlags[index] >> 1) & 3;
    }

    public static final void setObjectPoleLean(int index, int poleLean) {
        // -25 clears bits 3-4. As with setObjectSignSprite, poleLean must fit in 0..3.
        objectFlags[index] &= -25;
        objectFlags[index] |= poleLean << 3;
    }

    public static final int getObjectPoleLean(int index) {
        return (objectFlags[index] >> 3) & 3;
    }

    public static final void startNewRace() {
        resetWorld();
        initTrack();
        resetCounters();
        readResource(buildTrackKey());
        parseTrackData(131072);
        resetRace();
        spawnAndSettleVehicles();
        initLayout(false);
    }

    public static final void parseTrackData(int widthScaler) {
        int i = 0;
        byte controlPointCount = AppTHQMXTV.ioBuffer[i++];

        roadColumnCount = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
        i += 2;

        byte markerRecordCount = AppTHQMXTV.ioBuffer[i++];
        byte objectRecordCount = AppTHQMXTV.ioBuffer[i++];

        /*
         * Read the point pairs
         */
        for (int j = 0; j < controlPointCount; j++) {
            // Read the two 16-bit values
            int rawX = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;
            int rawY = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;

            // Amplification
            int scaledX = (widthScaler * rawX) >> 16;
            int scaledY = (widthScaler * rawY) >> 16;

            roadColumnTopY[j] = (short) scaledX;
            // X values fill the first controlPointCount entries and Y values follow them. This block is
            // overwritten by the z values loaded after buildBreaks runs.
            roadColumnTopY[j + controlPointCount] = (short) scaledY;
        }

        // Must run before the z values are written, because those reuse roadColumnTopY from index 0.
        buildTerrain(controlPointCount, roadColumnTopY);

        /*
         * Read the delta-encoded values
         */
        // The first value is stored in full
        short firstZ = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
        i += 2;
        roadColumnTopY[0] = firstZ;
        // Each following value is a signed byte subtracted from the previous one
        for (int j = 1; j < roadColumnCount; j++) {
            // Read delta
            int delta = AppTHQMXTV.ioBuffer[i++];

            // Apply it
            short previousZ = roadColumnTopY[j - 1];
            // The stored delta is subtracted, so a positive byte lowers the value. For example 500
            // followed by deltas 10 and -4 gives 500, 490, 494.
            short newZ = (short) (previousZ - delta);
            roadColumnTopY[j] = newZ;
        }

        // Amplifier
        for (int j = 0; j < roadColumnCount; j++) {
            int scaledZ = (widthScaler * roadColumnTopY[j]) >> 16;
            roadColumnTopY[j] = (short) scaledZ;
        }

        /*
         * Read the 4-bit labels, two per byte
         */
        for (int j = 0; j < roadColumnCount; j++) {
            // A byte read from the array is sign-extended, so bits 8-15 copy bit 7 and this branch
            // runs for any byte of 0x80 or more. It leaves the low 8 bits as they were, so the
            // nibbles below come out the same.
            int packedTypes = AppTHQMXTV.ioBuffer[i++];
            if ((packedTypes & 0x8000) != 0)
                packedTypes = -1 * ((0xFFFF & ~packedTypes) + 1);

            // High nibble first
            roadColumnTypes[j] = (byte) ((packedTypes & 0xFF) >> 4 & 0xF);

            // With an odd count the last byte holds only one label
            if ((j + 1) < roadColumnCount) {
                roadColumnTypes[j + 1] = (byte) (packedTypes & 0xF);
                j++;
            }
        }

        /*
         * Compose objects from data
         */
        for (int j = 0; j < markerRecordCount; j++) {
            // Read next point
            int markerType = AppTHQMXTV.ioBuffer[i++];
            short x = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;
            short y = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;
            // Add it
            addMarker(markerType, (widthScaler * x) >> 16, (widthScaler * y) >> 16);
        }

        /*
         * Compose segments from data
         */
        for (int j = 0; j < objectRecordCount; j++) {
            // Read next segment
            int x = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;
            int y = readBigEndianShort(AppTHQMXTV.ioBuffer, i);
            i += 2;
            int flags = AppTHQMXTV.ioBuffer[i++];

            int signSprite = 0;
            int poleLeanCode = 0;

            // Unpack flags
            boolean inBackground = (flags & 0x10) != 0;
            int objectKind = flags & 0xF;
            // Only level 3 carries an extra byte. Bits 0-2 pick signSprite and bits 3-5 pick poleLeanCode; the
            // highest set bit wins, and the value stays 0 when no bit is set.
            if (objectKind == 3) {
                int variantBits = AppTHQMXTV.ioBuffer[i++];
                for (int k = 0; k < 3; k++) {
                    if ((variantBits & 1) != 0)
                        signSprite = k;
                    variantBits = variantBits >> 1;
                }
                for (int k = 0; k < 3; k++) {
                    if ((variantBits & 1) != 0)
                        poleLeanCode = k;
                    variantBits = variantBits >> 1;
                }
            }

            // Add
            addTrackObject((byte) objectKind, (short) ((widthScaler * x) >> 16),
                    (short) ((widthScaler * y) >> 16), inBackground, signSprite, poleLeanCode);
        }
    }

    public static final void initTrack() {
        objectCount = 0;
        // Mode 0 takes the limit from the map for the current track, and every other mode uses 2.
        totalLaps = gameMode == 0 ? readTrackLapCount(trackNumber) : 2;
        playerLap = 1;
        ParticleEffect.wrapCount = 1;
        updateLapCounterText();
        opponentLap = 1;
        lastRaceWon = false;

    }

    public static final void updateLapCounterText() {
        textBuffer.setLength(0);
        textBuffer.append(AppTHQMXTV.getString(52));
        replaceArgument(textBuffer, 0, String.valueOf(playerLap));
        replaceArgument(textBuffer, 1, String.valueOf(totalLaps));
        lapCounterText = textBuffer.toString();
        lapCounterChanged = true;
    }

    public static final int addTrackObject(byte kind, short x, short y,
            boolean inBackground, int signSprite, int poleLeanCode) {
        AppTHQMXTV.objectKinds[objectCount] = kind;
        AppTHQMXTV.objectX[objectCount] = x;
        AppTHQMXTV.objectY[objectCount] = y;
        setObjectInBackground(objectCount, inBackground);
        setObjectSignSprite(objectCount, signSprite);
        // poleLeanCode 0 stores level 2, 1 stores 0, and any other value stores 1.
        if (poleLeanCode == 0)
            setObjectPoleLean(objectCount, 2);
        else if (poleLeanCode == 1)
            setObjectPoleLean(objectCount, 0);
        else
            setObjectPoleLean(objectCount, 1);
        // Returns the index just used and advances goldTotal. initTrack resets goldTotal to 0
        // before the track is loaded.
        return objectCount++;
    }

    public static final String buildTrackKey() {
        textBuffer.setLength(0);
        // The key prefix depends on mode, and the track number is appended; loadTrackFile receives
        // this key.
        if (AppTHQMXTV.gameMode == 3)
            AppTHQMXTV.textBuffer.append("tutorial-track-");
        else
            textBuffer.append(
                    AppTHQMXTV.gameMode == 2 ? "freestyle-track-" : "track-");
        textBuffer.append(String.valueOf(trackNumber));
        return textBuffer.toString();
    }

    public static final boolean isTrackLocked(int index) {
        // A cleared bit means enabled, and enable() sets the bit, so calling it switches the index
        // off. trackUnlockBits starts at 1 after resetState, which leaves index 0 off.
        return (trackUnlockBits & 1 << index) == 0;
    }

    public static final void unlockTrack(int index) {
        trackUnlockBits |= 1 << index;
    }

    public static final boolean isFreestyleTrackLocked(int index) {
        // Same inverted sense as isTrackLocked: a set bit in freestyleUnlockBits means off.
        return (freestyleUnlockBits & 1 << index) == 0;
    }

    public static final void unlockFreestyleTrack(int index) {
        freestyleUnlockBits |= 1 << index;
    }

    /**
     * Ranks the player against the opponent. Lap count is compared first, and positions only when
     * both cars are on the same lap. While lastRaceWon is set the answer is always true.
     */
    public static final boolean isAhead() {
        if (!lastRaceWon) {
            if (playerLap == opponentLap) {
                int playerX = playerCrashed ? bodyX[3] : bodyX[0];
                int opponentX = opponentCrashed ? bodyX[8] : bodyX[5];
                // Positions are reduced by trackLengthWorldUnits when a car wraps, so a raw comparison fails
                // near the end of the previous segment. When exactly one car is beyond this
                // boundary, that car counts as behind.
                int boundary = markers[markerCount - 1].x;
                if (playerX > boundary && opponentX <= boundary) {
                    return false;
                }
                if (opponentX > boundary && playerX <= boundary) {
                    return true;
                }
                return playerX > opponentX;
            }
            return playerLap > opponentLap;
        }
        return true;
    }

    public static final void selectVehicle(int newVehicleType, int newVehicleClass) {
        vehicleType = (byte) newVehicleType;
        vehicleClass = (byte) newVehicleClass;
        if (gameMode == 0) {
            cupVehicleType = vehicleType;
            cupVehicleClass = vehicleClass;
        }
    }

    /**
     * A cleared bit in classUnlockBits means "set". Group 0 only knows bit 1 (classUnlockBits bit 0); any other bit
     * in group 0 is always false. In other groups, bit 1 reads classUnlockBits bit 2 and every other bit
     * reads classUnlockBits bit 1.
     */
    public static final boolean isClassLocked(int vehicleTypeIndex, int vehicleClassIndex) {
        boolean result;
        if (vehicleTypeIndex == 0) {
            result = vehicleClassIndex == 1 ? (classUnlockBits & 1) == 0 : false;
        } else {
            result = vehicleClassIndex == 1
                ? (classUnlockBits & 4) == 0
                : (classUnlockBits & 2) == 0;
        }
        return result;
    }

    /**
     * Puts every per-race field back to its starting value, then starts the race. The steps that
     * load limits, set the clock and call startRace come last because they read the state reset
     * above them.
     */
    public static final void resetRace() {
        countdownDone = false;
        flagX = false;
        endingRace = false;
        playerRiderPose = 0;
        opponentRiderPose = 0;
        startObjectsShiftPending = true;
        if (vehicleType == 1) {
            suspensionStiffness = 70000;
            suspensionDamping = 3000;
        } else {
            suspensionStiffness = 60000;
            suspensionDamping = 3000;
        }
        // The HUD and lap display show only in mode 0, or in mode 1 while the button is held. They
        // never show in mode 3.
        boolean hasHud = gameMode != 3
            ? (gameMode == 0 || (gameMode == 1 && hasBestRun))
            : false;
        opponentVisible = hasHud;
        showOpponentMarker = hasHud;
        playerVisible = true;
        showPlayerMarker = true;
        // Shifts bind looser than + and /, so these read (roadColumnCount >> 1) << 13, (roadColumnCount / 3)
        // << 5 and (roadColumnCount + 10) << 13. With roadColumnCount 10 this gives trackLengthPixels 320,
        // pendingAction 40960, tileLimit 96, tileWrapLimit 163840, trackLengthWorldUnits 81920 and divisor 1.
        trackLengthPixels = roadColumnCount << 5;
        wrapThreshold = roadColumnCount >> 1 << 13;
        tileLimit = roadColumnCount / 3 << 5;
        tileWrapLimit = roadColumnCount + 10 << 13;
        trackLengthWorldUnits = roadColumnCount << 13;
        progressBarScale = trackLengthPixels / 268;
        trickScore = 0;
        updateScoreText();
        playerGear = 0;
        opponentGear = 0;
        clock = 0;
        opponentFinished = false;
        opponentAirborneTicks = 0;
        playerGear = 0;
        opponentGear = 0;
        playerBrakeStartTick = 0;
        opponentBrakeStartTick = 0;
        playerCrashed = false;
        opponentCrashed = false;
        playerLeading = false;
        spinCapBonus = 0;
        lastPlayerSpinCapBonus = 0;
        lastOpponentSpinCapBonus = 0;
        workingAngularVel = 0;
        lastPlayerAngularVel = 0;
        lastOpponentAngularVel = 0;
        leanedForward = false;
        leanedBack = false;
        // String 34 is the default right-hand value. It is replaced only when a stored record
        // exists, because -1 means there is none.
        recordText = getString(34);
        if (gameMode == 2) {
            // Mode 2 shows the stored best score for this vehicle type, class and track.
            trackBestScore = getBestScore(vehicleType, vehicleClass, trackNumber);
            if (trackBestScore != -1) {
                recordText = String.valueOf(trackBestScore);
            }
        } else if (gameMode == 1) {
            // Mode 1 shows the stored race time, with its minutes (minutesOf), seconds and hundredths
            // taken from the packed value as setBestTime stores them.
            int bestTime = getBestTime(vehicleType, vehicleClass, trackNumber);
            if (bestTime != -1) {
                recordText = formatTime(
                    minutesOf(bestTime),
                    secondsOf(bestTime),
                    hundredthsOf(bestTime)
                );
            }
        }
        newRecordSet = false;
        if (gameMode == 0) {
            clearRoundResults();
        }
        resetQueue();
        resetPressure();
        resetEnergy();
        resetComboState();
        resetGhostTricks();
        ParticleEffect.reset();
        loadVehicleTuning(vehicleType, vehicleClass);
        setClock(0);
        resetRecord();
    }

    public static final void updateScoreText() {
        scoreText = String.valueOf(trickScore);
        dirtyScore = true;
    }

    /**
     * Each tick counts as 8 hundredths of a second. For example, 800 ticks give 6400 hundredths,
     * which is 64 s, shown as 01, 04, 00.
     */
    public static final void setClock(int ticks) {
        int total = ticks << 3;
        hundredths = total % 100;
        seconds = total / 100;
        minutes = seconds / 60;
        seconds -= minutes * 60;
        // Modes 2 and 3 count down from 00:59.99. Once a full minute has passed, the display is
        // zeroed and the race ends. In mode 3, phase 1 advances instead if both checkpoints were
        // hit.
        if (gameMode == 2 || gameMode == 3) {
            if (minutes > 0) {
                minutes = 0;
                seconds = 0;
                hundredths = 0;
                if (gameMode == 2) {
                    endRace(true);
                }
                if (gameMode == 3) {
                    if (trackNumber == 1 && leanedForward && leanedBack) {
                        passLeaningLesson();
                    } else {
                        endRace(false);
                    }
                }
            } else {
                seconds = 59 - seconds;
                hundredths = 99 - hundredths;
            }
        }
        clockText = formatTime(minutes, seconds, hundredths);
        dirtyTime = true;
    }

    /**
     * Each field is zero-padded to two digits and separated by strings 53 and 54. This reuses the
     * shared textBuffer, so the caller must copy the result before calling formatTime again.
     */
    public static final String formatTime(int mins, int secs, int hunds) {
        textBuffer.setLength(0);
        if (mins < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(mins));
        textBuffer.append(getString(53));
        if (secs < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(secs));
        textBuffer.append(getString(54));
        if (hunds < 10) {
            textBuffer.append("0");
        }
        textBuffer.append(String.valueOf(hunds));
        return textBuffer.toString();
    }

    public static final void drawTimeDelta() {
        if (bestRunSplitMillis != -1) {
            int currentMs = minutes * 60000
                + seconds * 1000
                + hundredths * 10;
            int delta = bestRunSplitMillis - currentMs;
            // Message 20 is used when the stored value is less than the current time, and message
            // 19 otherwise.
            int msgIndex = bestRunSplitMillis < currentMs
                ? 20
                : 19;
            int absMs = delta < 0 ? -delta : delta;
            int absSec = absMs / 1000;
            int absMin = absSec / 60;
            absSec -= absMin * 60;
            int absHun = absMs % 1000 / 10;
            String text = formatTime(absMin, absSec, absHun);
            // formatTime has already returned its own String, so clearing the shared buffer here
            // does not touch the text.
            textBuffer.setLength(0);
            textBuffer.append(getString(msgIndex));
            replaceArgument(textBuffer, 0, text);
            enqueueMessage(textBuffer.toString(), 0, 800, false);
        }
    }

    /**
     * Key 3 starts a 30-tick recovery. It stops the car, clears pressure and the player state, and
     * emits four random bursts. While the recovery runs, no driving input is read.
     */
    public static final void updatePlayerRacing() {
        if (!playerCrashed && bodyContact[3]) {
            bodyType[3] = 0;
            bodyVelX[0] = 0;
            playerCrashed = true;
            playerRiderPose = 0;
            if (pressure > 0) {
                enqueueMessage(getString(32), 0, 800, false);
            }
            resetPressure();
            resetComboState();
            if (gameMode == 2) {
                playerScorePending = false;
            }
            playerCrashTick = clock;
            // Each burst gets an x of 100 to 259, a t of 30000 to 59999 and a size of 20 to 49.
            for (int i = 0; i < 4; i++) {
                int burstAngle = 100 + randomMod(160);
                int burstSpan = 30000 + randomMod(30000);
                int burstAmount = 20 + randomMod(30);
                ParticleEffect.addBurst(0, burstAngle, burstSpan, burstAmount);
            }
        }

        if (!playerCrashed) {
            updateDriving();
            if (playerScorePending && bodyContact[2] && bodyContact[1]) {
                scoreBonuses();
                playerScorePending = false;
            }
        } else {
            // The indicator switches off after 25 ticks and driving resumes after 30 ticks, so the
            // indicator drops out shortly before control returns.
            if (clock - playerCrashTick > 30) {
                playerCrashed = false;
                playerVisible = true;
                lastPlayerAngularVel = 0;
                lastPlayerSpinCapBonus = 0;
                respawnPlayerVehicle();
            } else if (clock - playerCrashTick > 25) {
                playerVisible = false;
            }
        }
    }

    public static final void updatePlayerAutopilot() {
        if (!playerCrashed && bodyContact[3]) {
            bodyType[3] = 0;
            bodyVelX[0] = 0;
            playerCrashed = true;
            resetPressure();
            playerCrashTick = clock;
            for (int i = 0; i < 4; i++) {
                int burstAngle = 100 + randomMod(160);
                int burstSpan = 30000 + randomMod(30000);
                int burstAmount = 20 + randomMod(30);
                ParticleEffect.addBurst(0, burstAngle, burstSpan, burstAmount);
            }
        }

        if (!playerCrashed) {
            int throttle = -1;
            int aiSteer;
            if (!bodyContact[1]) {
                if (!bodyContact[2]) {
                    // (a * 57) >> 12 turns the internal angle into degrees, so 4096 units come to
                    // about 57 degrees. The % 360 keeps whole turns out, but the sign stays.
                    int ang = (bodyAngle[0] * 57) >> 12;
                    ang %= 360;
                    int tiltSign = (ang > 90 || ang < 0) ? 1 : -1;
                    // Near level, the tilt correction is flipped when steering is already strong
                    // (above 12000) in the same direction, so it does not push further.
                    if (ang < 30 || ang > 290) {
                        int angularVel = bodyAngularVel[0];
                        int absAngularVel = angularVel < 0 ? -angularVel : angularVel;
                        if (absAngularVel > 12000
                            && signum(tiltSign) == signum(bodyAngularVel[0])) {
                            tiltSign *= -1;
                        }
                    }
                    aiSteer = tiltSign;
                } else {
                    aiSteer = bodyVelX[0] < 1000 ? 0 : 1;
                }
                throttle = 0;
            } else {
                aiSteer = bodyVelX[0] < 1000 ? 0 : 1;
            }
            // Gear changes use hysteresis. The index goes up past the threshold of the current
            // gear and down only at or below the threshold of the previous gear, staying within 0
            // to 3. Only one step happens per call.
            if (playerGear < 3 && bodyVelX[0] > gearThresholds[playerGear]) {
                playerGear++;
            } else if (playerGear > 0
                && bodyVelX[0] <= gearThresholds[playerGear - 1]) {
                playerGear--;
            }
            updateRiderPose(true, aiSteer);
            moveCar(0, 1, 2, throttle, aiSteer, 0, 0, playerGear);
        } else {
            if (clock - playerCrashTick > 30) {
                workingAngularVel = 0;
                playerCrashed = false;
                playerVisible = true;
                respawnPlayerVehicle();
            } else if (clock - playerCrashTick > 25) {
                playerVisible = false;
            }
        }
    }

    public static final void updateDriving() {
        boolean brake = isBrakePressed(false);
        boolean accel = isAcceleratePressed(false);
        // With both or neither of the two inputs held, the value is 0.
        int driveInput = (accel ? 1 : 0) - (brake ? 1 : 0);
        int margin = boostSpeedMargin(pressure);
        int leanInput = (isLeanBackPressed(false) ? 1 : 0) - (isLeanForwardPressed(false) ? 1 : 0);
        updateBonusState(driveInput, leanInput);
        if (gameMode == 3 && leanInput != 0) {
            leanedForward = leanInput == -1 ? true : leanedForward;
            leanedBack = leanInput == 1 ? true : leanedBack;
        }
        if (gameMode == 1) {
            recordInput(driveInput, leanInput);
        }
        int drive = driveInput;
        // With no input the car still drives forward with a value of 1.
        if (driveInput == 0) {
            drive = 1;
        }
        // Above limits[0] plus the pressure-based margin, forward drive is cut to 0 while braking
        // stays allowed.
        if (bodyVelX[0] > speedLimits[0] + margin) {
            drive = drive > 0 ? 0 : drive;
        }
        if (playerGear < 3 && bodyVelX[0] > gearThresholds[playerGear]) {
            playerGear++;
        } else if (playerGear > 0
            && bodyVelX[0] <= gearThresholds[playerGear - 1]) {
            playerGear--;
        }
        updateRiderPose(true, leanInput);
        moveCar(0, 1, 2, drive, leanInput, pressure, margin, playerGear);
    }

    public static final void markIdle() {
        if (bodyContact[1] && bodyContact[2]) {
            int horizontalSpeed = bodyVelX[0] < 0 ? -bodyVelX[0] : bodyVelX[0];
            int verticalSpeed = bodyVelY[0] < 0 ? -bodyVelY[0] : bodyVelY[0];
            if (horizontalSpeed < 5000 && verticalSpeed < 5000) {
                bodyFrozen[0] = true;
                bodyFrozen[1] = true;
                bodyFrozen[2] = true;
                bodyFrozen[4] = true;
            }
        }
    }

    /**
     * The opponent gets the same 30-tick recovery as the player. It can end early once the player
     * is ahead and the view no longer overlaps.
     */
    public static final void updateSecondCar() {
        if (!opponentCrashed && bodyContact[8]) {
            bodyType[8] = 0;
            bodyVelX[5] = 0;
            opponentCrashed = true;
            resetEnergy();
            opponentCrashTick = clock;
        }

        if (!opponentCrashed) {
            updateAi();
        } else {
            if ((isAhead() && !overlapsView())
                || clock - opponentCrashTick > 30) {
                opponentCrashed = false;
                opponentVisible = true;
                lastOpponentAngularVel = 0;
                lastOpponentSpinCapBonus = 0;
                respawnOpponentVehicle();
            } else if (clock - opponentCrashTick > 25) {
                opponentVisible = false;
            }
        }
    }

    public static final void updateAi() {
        int drive = 0;
        int leanDirection = 0;
        // The AI speed cap grows with energy, just as the player's cap grows with pressure.
        int margin = boostSpeedMargin(energy);
        boolean airborne = !bodyContact[5];
        if (airborne) {
            int ang = (bodyAngle[5] * 57) >> 12;
            // When airborne, the AI steers back toward level once tilted more than 15 degrees either
            // way, and it counts airborne calls in opponentAirborneTicks for updateRefuel.
            if (ang < -15 || ang > 15) {
                leanDirection = ang < 0 ? 1 : -1;
            }
            opponentAirborneTicks++;
        } else {
            drive = chooseOpponentThrottle();
        }
        if (!airborne) {
            opponentAirborneTicks = 0;
            if (!bodyContact[7]) {
                leanDirection = -1;
            } else if (!bodyContact[6]) {
                leanDirection = 1;
            }
        }
        if (bodyVelX[5] > aiSpeedCap + margin) {
            drive = drive > 0 ? 0 : drive;
        }
        // At steep tilt the AI stops driving. Past 80 degrees with key 6 down and key 7 up it
        // reverses.
        if ((bodyAngle[5] * 57) >> 12 > 75 && !bodyContact[7]) {
            drive = 0;
        }
        if ((bodyAngle[5] * 57) >> 12 > 80 && bodyContact[6] && !bodyContact[7]) {
            drive = -1;
        }
        if (opponentGear < 3
            && bodyVelX[5] > gearThresholds[opponentGear]) {
            opponentGear++;
        } else if (opponentGear > 0
            && bodyVelX[5] <= gearThresholds[opponentGear - 1]) {
            opponentGear--;
        }
        updateRiderPose(false, leanDirection);
        moveCar(5, 6, 7, drive, leanDirection, energy, margin, opponentGear);
    }

    /**
     * Applies one frame of drive and steering to a car. Car 0 uses the player fields and car 5
     * uses the opponent fields; rearWheel and frontWheel index the car's wheel entries.
     */
    public static final void moveCar(
        int car,
        int rearWheel,
        int frontWheel,
        int drive,
        int leanDirection,
        int pressureIn,
        int marginIn,
        int gearIdx
    ) {
        int dirChanged = signum(drive) != signum(bodyVelX[car]) ? 1 : 0;
        int boostForce = boostForceBonus(pressureIn);
        int angle = (bodyAngle[car] * 57) >> 12;
        angle %= 360;
        if (bodyContact[rearWheel]) {
            int force;
            if (dirChanged == 0 && drive <= 0) {
                force = forceTable[gearIdx] + boostForce;
            } else {
                force = forceTable[gearIdx] + boostForce;
            }
            force *= drive;
            if (force == 0
                && bodyVelX[car] < speedLimits[0] + marginIn
                && bodyVelX[car] > 100) {
                force -= 3;
            }
            // Negative drive waits 2 ticks from its first frame with no force. At speed 20000 or
            // below it uses the fixed force from forceTable[3]. Above that, the force ramps with
            // the elapsed ticks, capped by forceTable[0]. Any non-negative drive clears the timer.
            if (signum(drive) < 0) {
                int brakeStartTick = car == 0 ? playerBrakeStartTick : opponentBrakeStartTick;
                // A stored time of 0 means "not started", so the first negative frame records the
                // current clock.
                if (brakeStartTick == 0) {
                    brakeStartTick = clock;
                }
                if (clock - brakeStartTick < 2) {
                    force = 0;
                } else if (bodyVelX[car] <= 20000) {
                    if (gameMode == 3 && bodyVelX[car] <= 15000) {
                        passBrakingLesson();
                    }
                    force = drive * forceTable[3];
                } else {
                    int rampedForce = drive * (clock - brakeStartTick);
                    force = rampedForce;
                    force = maxOf(force, -forceTable[0]);
                }
                if (car == 0) {
                    playerBrakeStartTick = brakeStartTick;
                } else {
                    opponentBrakeStartTick = brakeStartTick;
                }
            } else {
                if (car == 0) {
                    playerBrakeStartTick = 0;
                } else {
                    opponentBrakeStartTick = 0;
                }
            }
            bodyVelX[rearWheel] += contactNormalY[rearWheel] * force;
            bodyVelY[rearWheel] -= contactNormalX[rearWheel] * force;
            if (drive > 0) {
                ParticleEffect.addSpray(car, rearWheel);
            }
            if (vehicleType == 0) {
                // Drag applies only past 65 degrees (vehicle type 0) or 75 degrees, or at negative
                // angles. It is 1/20 or 1/25 of speed.
                spinCapBonus = (angle < 0 || angle > 65) ? bodyVelX[car] / 20 : 0;
            } else {
                spinCapBonus = (angle < 0 || angle > 75) ? bodyVelX[car] / 25 : 0;
            }
            if (car == 0) {
                // When drag would rise by more than 2000 over the last frame, it is set to 2000
                // for that frame.
                spinCapBonus = spinCapBonus - lastPlayerSpinCapBonus > 2000 ? 2000 : spinCapBonus;
                lastPlayerSpinCapBonus = spinCapBonus;
            } else {
                spinCapBonus = spinCapBonus - lastOpponentSpinCapBonus > 2000 ? 2000 : spinCapBonus;
                lastOpponentSpinCapBonus = spinCapBonus;
            }
            if (!bodyContact[frontWheel]) {
                if (bodyAngularVel[car] > 0 && angle >= 0) {
                    bodyAngularVel[car] = minOf(bodyAngularVel[car], leanStep + spinCapBonus);
                } else if (bodyAngularVel[car] < 0 && angle < 0) {
                    bodyAngularVel[car] = maxOf(bodyAngularVel[car], -leanStep - spinCapBonus);
                }
            }
            if ((angle < 60
                && bodyVelY[frontWheel] - bodyVelY[rearWheel] > 25000)
                || (!bodyContact[frontWheel]
                    && bodyVelX[rearWheel] - bodyVelX[frontWheel] > 55000)) {
                bodyVelY[frontWheel] -= (
                    contactNormalX[rearWheel] < 0
                        ? -contactNormalX[rearWheel]
                        : contactNormalX[rearWheel]
                ) * force;
            }
        }

        if (bodyContact[frontWheel]) {
            if (dirChanged != 0) {
                int force = drive * (forceTable[gearIdx] + boostForce);
                if (signum(drive) < 0 && bodyVelX[car] <= 20000) {
                    force = drive * forceTable[3];
                }
                bodyVelX[frontWheel] += contactNormalY[frontWheel] * force;
                bodyVelY[frontWheel] -= contactNormalX[frontWheel] * force;
            }
            // Each frame, steering may move at most 2000 from the last stored value, within a
            // limit of ±15000.
            workingAngularVel = car == 0 ? lastPlayerAngularVel : lastOpponentAngularVel;
            if (vehicleType != 0 && signum(bodyAngularVel[car]) < 0) {
                bodyAngularVel[car] = bodyAngularVel[car] - workingAngularVel < -2000
                    ? workingAngularVel - 2000
                    : bodyAngularVel[car];
                bodyAngularVel[car] = maxOf(-15000, bodyAngularVel[car]);
                workingAngularVel = bodyAngularVel[car];
            }
            if (car == 0) {
                lastPlayerAngularVel = workingAngularVel;
            } else {
                lastOpponentAngularVel = workingAngularVel;
            }
        } else {
            if (leanDirection == 0
                && bodyVelY[frontWheel] < bodyVelY[rearWheel]
                && bodyVelY[frontWheel] - bodyVelY[rearWheel] > -8000) {
                bodyVelY[frontWheel] += contactNormalX[rearWheel];
            }
            // The one-time steering kick fires once per race for each car, on the first negative
            // drive past 45 degrees; resetRace clears playerNoseDownKickUsed and opponentNoseDownKickUsed are not cleared there.
            if (signum(drive) < 0 && (!playerNoseDownKickUsed || !opponentNoseDownKickUsed)) {
                if (car == 0 && !playerNoseDownKickUsed && angle > 45) {
                    playerNoseDownKickUsed = true;
                    bodyAngularVel[car] -= leanStep * 5;
                } else if (car == 5 && !opponentNoseDownKickUsed && angle > 45) {
                    opponentNoseDownKickUsed = true;
                    bodyAngularVel[car] -= leanStep * 5;
                }
            }
        }

        if (!bodyContact[frontWheel]) {
            workingAngularVel = car == 0 ? lastPlayerAngularVel : lastOpponentAngularVel;
            if (signum(bodyAngularVel[car]) >= 0) {
                int sign = signum(bodyAngularVel[car]) >= 0 ? 1 : -1;
                bodyAngularVel[car] = bodyAngularVel[car] - workingAngularVel > 2000
                    ? workingAngularVel + 2000
                    : bodyAngularVel[car];
                bodyAngularVel[car] = sign * minOf(15000, bodyAngularVel[car] < 0 ? -bodyAngularVel[car] : bodyAngularVel[car]);
                workingAngularVel = bodyAngularVel[car];
            }
            if (car == 0) {
                lastPlayerAngularVel = workingAngularVel;
            } else {
                lastOpponentAngularVel = workingAngularVel;
            }
        } else if (bodyContact[rearWheel]) {
            workingAngularVel = 0;
            if (car == 0) {
                lastPlayerAngularVel = workingAngularVel;
            } else {
                lastOpponentAngularVel = workingAngularVel;
            }
        }

        if (leanDirection != 0) {
            bodyAngularVel[car] += leanDirection * leanStep;
        }
        // Speed never stays negative after a frame.
        if (bodyVelX[car] < 0) {
            bodyVelX[car] = 0;
        }

        // effectPaceCounter paces the effects: drive exhaust on odd values, idle exhaust when effectPaceCounter % 6 == 3,
        // and high-speed bursts every 5th value above 55000.
        if (drive > 0 && (effectPaceCounter & 1) == 1) {
            ParticleEffect.addExhaust(
                car,
                10 + pressureIn / 10,
                20000 + 100 * pressureIn,
                pressureIn
            );
        }
        if (drive <= 0 && effectPaceCounter % 6 == 3) {
            ParticleEffect.addExhaust(car, 4, 15000, -1);
        }
        if (effectPaceCounter % 5 == 0 && bodyVelX[car] > 55000) {
            ParticleEffect.addBurst(rearWheel, randomMod(180), bodyVelX[car] >> 1, 4);
        }
    }

    public static final void resumeEffectClock() {
        effectClock.startForRace();
        playerVisible = true;
    }

    public static final void holdEffectClock() {
        effectClock.holdAtRaceEnd();
    }

    public static final void restartEffectClock() {
        effectClock.resumeAfterRace();
    }

    /**
     * Once the opponent passes tileWrapLimit, all of its positions move back by trackLengthWorldUnits
     * together so their spacing is kept.
     */
    public static final void wrapOpponentPositions() {
        if (bodyX[8] > tileWrapLimit) {
            bodyX[5] -= trackLengthWorldUnits;
            bodyX[7] -= trackLengthWorldUnits;
            bodyX[6] -= trackLengthWorldUnits;
            bodyX[8] -= trackLengthWorldUnits;
            bodyX[9] -= trackLengthWorldUnits;
            resetOpponentMarkerStates();
        }
    }

    public static final void wrapPlayerPositions() {
        int lead = bodyX[3];
        // The forward shift of objects happens once per wrap, gated by startObjectsShiftPending, after the lead
        // passes pendingAction. It stops at the first object at or beyond tileLimit, so objectX
        // must be in ascending order.
        if (startObjectsShiftPending && lead > wrapThreshold) {
            int k = 0;
            while (k < objectCount && objectX[k] < tileLimit) {
                objectX[k] += trackLengthPixels;
                k++;
            }
            startObjectsShiftPending = false;
        }

        // The player's positions move back by trackLengthWorldUnits together. Objects past trackLengthPixels shift
        // back to match, and startObjectsShiftPending re-arms the forward shift.
        if (lead > tileWrapLimit) {
            bodyX[0] -= trackLengthWorldUnits;
            bodyX[2] -= trackLengthWorldUnits;
            bodyX[1] -= trackLengthWorldUnits;
            bodyX[3] -= trackLengthWorldUnits;
            bodyX[4] -= trackLengthWorldUnits;
            resetPlayerMarkerStates();
            ParticleEffect.wrapCount++;
            startObjectsShiftPending = true;
            if (gameMode == 3
                && leanedForward && leanedBack) {
                passLeaningLesson();
            }
            int k = 0;
            while (k < objectCount && objectX[k] > trackLengthPixels) {
                objectX[k] -= trackLengthPixels;
                k++;
            }
        }
    }

    /**
     * Runs only once per race because endingRace latches. wonRace records whether the race
     * counts as finished, and it chooses the fixed camera or the automatic one.
     */
    public static final void endRace(boolean wonRace) {
        if (!endingRace) {
            resetPressure();
            resetComboState();
            resetEnergy();
            if (gameMode == 1) {
                resetGhostTricks();
                opponentVisible = false;
            }
            showPlayerMarker = false;
            lastRaceWon = wonRace;
            setPendingAction(66);
            endingRace = true;

            if (gameMode == 2) {
                // A score at or above the phase's required value unlocks the next phase, up to
                // phase 6.
                if (trackNumber < 6 && isFreestyleTrackLocked(trackNumber + 1)
                    && trickScore >= readFreestyleTargetScore(trackNumber)) {
                    unlockFreestyleTrack(trackNumber + 1);
                }
                if (!isAnyExtraOn()
                    && isNewBestScore(vehicleType, vehicleClass, trackNumber, trickScore)) {
                    setBestScore(vehicleType, vehicleClass, trackNumber, trickScore);
                    newRecordSet = true;
                }
            } else if (gameMode == 0 && isTrackLocked(trackNumber)) {
                unlockTrack(trackNumber);
            } else if (gameMode == 1 && wonRace) {
                if (hasInputRoom()) {
                    saveBest();
                }
                if (!isAnyExtraOn()
                    && isNewBestTime(
                        vehicleType,
                        vehicleClass,
                        trackNumber,
                        minutes,
                        seconds,
                        hundredths
                    )) {
                    setBestTime(
                        vehicleType,
                        vehicleClass,
                        trackNumber,
                        minutes,
                        seconds,
                        hundredths
                    );
                    newRecordSet = true;
                }
            } else if (gameMode == 3 && wonRace) {
                markLessonCompleted(trackNumber);
            }

            if (lastRaceWon) {
                playWinSound();
            } else {
                playLoseSound();
            }
        }
    }

    public static final void updateOpponentSkill() {
        // For example, roundIndex 2 and cupIndex 3 give 40 + 30 + 12 = 82.
        opponentSkill = 40 + roundIndex * 3 * 5 + (cupIndex << 2);
    }

    public static final int chooseOpponentThrottle() {
        int drive = 0;
        int span = opponentSkill;
        // When the AI is behind and out of view, the span is halved, with a floor of 30.
        if (!overlapsView() && !isAhead()) {
            span -= span >> 1;
        }
        if (span < 30) {
            span = 30;
        }
        // For a span of 82, the threshold is 400 / 82 = 4, so most frames brake. Past 55 degrees
        // of tilt the AI always returns 1.
        if (randomMod(span) > 400 / span
            || ((bodyAngle[5] * 57) >> 12) % 360 >= 55) {
            drive = 1;
        }
        return drive;
    }

    public static final void updateRefuel() {
        // Energy is added only after more than 10 airborne AI calls while the player leads out of
        // view. The count resets after each refill.
        if (!overlapsView() && opponentAirborneTicks > 10 && isAhead()) {
            addEnergy(opponentSkill / 10);
            opponentAirborneTicks = 0;
        }
    }

    /** Remove all queued messages. Also clears the active display slot. */
    public static final void resetQueue() {
        queueHead = 0;
        queueTail = 0;
        activeMessageStartTime = 0;
        activeSlot = -1;
        for (int i = 0; i < 6; i++) {
            messageKinds[i] = 0;
        }
    }

    /** Number of messages currently waiting in the queue (not yet shown). */
    public static final int queueCount() {
        // Subtracting tail from head and adding 6 when negative gives the wrapped distance in the
        // six-slot ring; for example head 1 and tail 4 gives 1 - 4 + 6 = 3 waiting messages.
        int waitingCount = queueHead - queueTail;
        if (waitingCount < 0) {
            waitingCount += 6;
        }
        return waitingCount;
    }

    /**
     * Enqueue a notification with explicit parameters.
     * Drops the message if five messages are already waiting.
     * Advances the internal commit index after writing.
     */
    public static final void enqueueMessage(String text, int kind, int displayTime, boolean fullScreen) {
        // Only five of the six slots are ever filled, so head never catches up with tail and an
        // equal head and tail always means an empty queue rather than a full one.
        if (queueCount() < 5) {
            int idx = queueHead;
            messageTexts[idx] = text;
            messageKinds[idx] = kind;
            messageDurations[idx] = displayTime;
            messageFullScreen[idx] = fullScreen;
            // The modulo keeps head inside slots 0 to 5; head wraps from 5 back to 0.
            queueHead = (queueHead + 1) % 6;
            needsRepaint = true;
        }
    }

    /**
     * Once the active message has been shown long enough, pop the next queued one,
     * or clear the active slot if nothing is waiting.
     * A message of kind 2 never expires on its own.
     */
    public static final void advanceMessageQueue() {
        int now = getCurrentTime();
        int slot = activeSlot;
        int expiryTime;
        if (slot != -1) {
            // The active message stays up until its start time plus its own display time; with
            // activeMessageStartTime 4000 and a display time of 800 it expires after 4800.
            expiryTime = activeMessageStartTime + messageDurations[slot];
            if (messageKinds[slot] == 2) {
                // Moving the gate one unit past the current time each call means a kind 2 message
                // is replaced only when something else resets the queue.
                expiryTime = now + 1000;
            }
        } else {
            // With nothing active the gate is 0, so the next queued message is popped at once.
            expiryTime = 0;
        }
        if (now <= expiryTime) {
            return;
        }
        if (queueCount() > 0) {
            activeSlot = queueTail;
            queueTail = (queueTail + 1) % 6;
            // The pop time is stored so that the display time of the new message is counted from
            // now.
            activeMessageStartTime = now;
            needsRepaint = true;
        } else if (activeSlot != -1) {
            activeSlot = -1;
            needsRepaint = true;
        }
    }

    /**
     * Show the active message: flagged ones as a plain label, others with a sound.
     * Does nothing if activeSlot is empty.
     */
    public static final void showQueued() {
        int slot = activeSlot;
        if (slot == -1) return;
        if (messageFullScreen[slot]) {
            drawAnchoredText(0, messageTexts[slot], 3);
            needsRepaint = true;
            return;
        }
        pushClip(6194124544933914L);
        drawAnchoredText(2, messageTexts[slot], 3);
        popClip();
    }

    /** Clear the recording counters and the stored best run. */
    public static final void resetBest() {
        recordedInputCount = 0;
        bestRunInputCount = 0;
        hasBestRun = false;
        savedMinutes = -1;
        savedSeconds = -1;
        savedHundredths = -1;
        bestRunSplitMillis = -1;
        lapSplitMillis = -1;
    }

    /** Clear the currently recording buffer. Should be called before every new recording. */
    public static final void resetRecord() {
        recordedInputCount = 0;
        replayInputIndex = 0;
        resetEnergy();
        resetGhostTricks();
        lapSplitMillis = -1;
        bestRunTimeText = hasBestRun ? formatTime(savedMinutes, savedSeconds, savedHundredths) : getString(34);
    }

    /** Copy the just-completed recording into the best-run buffer. */
    public static final void saveBest() {
        hasBestRun = true;
        savedMinutes = minutes;
        savedSeconds = seconds;
        savedHundredths = hundredths;
        // Two events share a byte, so an odd count also copies the byte holding the last event.
        for (int i = 0; i < recordedInputCount + 1 >> 1; i++) {
            bestRunInputs[i] = recordedInputs[i];
        }
        bestRunInputCount = recordedInputCount;
        // Rewinding the playback position makes the next replay start from the first stored event.
        replayInputIndex = 0;
        bestRunSplitMillis = lapSplitMillis;
    }

    /**
     * Record one input event: throttleInput as nibble bits 0-1 and leanInput as bits 2-3,
     * two events packed per byte. Nothing is recorded if the buffer is full.
     */
    public static final void recordInput(int throttleInput, int leanInput) {
        // Each byte holds two events, so the buffer has room for twice its length; a 100-byte
        // buffer stores 200 events.
        if (recordedInputCount >= (recordedInputs.length << 1)) {
            return;
        }
        // An even event starts a fresh byte, while an odd event keeps the low nibble already
        // written by the event before it.
        byte b = (recordedInputCount & 1) == 0 ? 0 : recordedInputs[recordedInputCount >> 1];
        // The bit base is 1 for the low nibble and 16 for the high nibble, so the same shifts
        // below land in the right half of the byte.
        int nibbleBase = (recordedInputCount & 1) == 0 ? 1 : 16;
        if (throttleInput == 1) {
            // Right uses bit 0 of the nibble and left bit 1; a value of 0 leaves both clear, and
            // up and down use bits 2 and 3 in the same way.
            b |= nibbleBase;
        } else if (throttleInput == -1) {
            b |= (nibbleBase << 1);
        }
        if (leanInput == 1) {
            b |= (nibbleBase << 2);
        } else if (leanInput == -1) {
            b |= (nibbleBase << 3);
        }
        // The byte must be written back before the count advances, because the next odd event
        // reads it back to add its high nibble.
        recordedInputs[recordedInputCount >> 1] = b;
        recordedInputCount++;
    }

    /** True if the recorder can accept more input. */
    public static final boolean hasInputRoom() {
        if (recordedInputCount >= (recordedInputs.length << 1)) {
            return false;
        }
        return true;
    }

    /**
     * Advance the replay by one frame. When key 8 goes down the replay is frozen
     * and, 30 ticks later, ended.
     */
    public static final void updateReplay() {
        // Pressing key 8 stops the replay car, clears its trick and energy state, and notes the
        // tick so the wind-down can be timed.
        if (!opponentCrashed && bodyContact[8]) {
            bodyType[8]       = 0;
            bodyVelX[5]     = 0;
            opponentCrashed        = true;
            resetEnergy();
            resetGhostTricks();
            opponentCrashTick = clock;
        }

        if (!opponentCrashed) {
            playNextReplayEvent();
            // A trick is scored only when keys 6 and 7 are both down while a hold is pending, and
            // the pending flag is cleared so the same trick is not scored twice.
            if (ghostScorePending && bodyContact[7] && bodyContact[6]) {
                scoreGhostTricks();
                ghostScorePending = false;
                return;
            }
        } else {
            // Thirty ticks after the stop the ghost respawns and shows again (opponentVisible, as for
            // the AI rider in updateSecondCar).
            if (clock - opponentCrashTick > 30) {
                opponentCrashed = false;
                opponentVisible      = true;
                lastOpponentAngularVel      = 0;
                lastOpponentSpinCapBonus       = 0;
                respawnOpponentVehicle();
                return;
            }
            // Between ticks 26 and 30 of the wind-down, the ghost is hidden.
            if (clock - opponentCrashTick > 25) {
                opponentVisible = false;
            }
        }
    }

    /** Decode the next recorded event and drive the replay car with it. */
    public static final void playNextReplayEvent() {
        if (replayInputIndex < bestRunInputCount) {
            int leanInput = 0;
            int throttleInput = 0;
            // Even events use the low nibble, odd events the high nibble.
            byte eventByte = bestRunInputs[minOf(replayInputIndex >> 1, (bestRunInputCount >> 1) - 1)];
            // The event parity picks the nibble, matching the layout written by recordInput.
            int mask = ((replayInputIndex & 1) == 0) ? 1 : 16;
            replayInputIndex++;
            if ((eventByte & mask) != 0) {
                throttleInput = 1;
            } else if ((eventByte & (mask << 1)) != 0) {
                throttleInput = -1;
            }
            if ((eventByte & (mask << 2)) != 0) {
                leanInput = 1;
            } else if ((eventByte & (mask << 3)) != 0) {
                leanInput = -1;
            }

            int speedMargin = boostSpeedMargin(energy);

            updateGhostTrickState(throttleInput, leanInput);

            int drive = throttleInput == 0 ? 1 : throttleInput;

            // Above the top speed limit, raised by the energy bonus, forward drive is cut to 0
            // while a backward value is kept.
            if (bodyVelX[5] > speedLimits[0] + speedMargin) {
                drive = (drive > 0) ? 0 : drive;
            }

            // The gear moves by at most one step per frame, up past the threshold of the current
            // gear or down to or below the threshold of the gear beneath it, staying within gears
            // 0 to 3.
            if (opponentGear < 3 && bodyVelX[5] > gearThresholds[opponentGear]) {
                opponentGear++;
            } else if (opponentGear > 0 && bodyVelX[5] <= gearThresholds[opponentGear - 1]) {
                opponentGear--;
            }

            updateGhostRiderPose(leanInput);

            moveCar(5, 6, 7,
                    drive, leanInput,
                    energy, speedMargin,
                    opponentGear);
            return;
        }
        // Once every stored event has been played, the replay flags are cleared and the car gets
        // no further input.
        opponentVisible      = false;
        showOpponentMarker = false;
    }

    /** Reset all trick scoring state to defaults. */
    public static final void resetGhostTricks() {
        ghostAirborne = false;
        ghostJumpStartAngle = 0;
        ghostTrickState = -1;
        ghostThrottleReleasedTicks = 0;
        clearGhostTrickSlots();
    }

    /** Clear the 8-slot score accumulator — set all slots to empty (-1). */
    public static final void clearGhostTrickSlots() {
        for (int i = 0; i < 8; i++) {
            ghostTrickSlots[i] = -1;
        }
    }

    /**
     * Add up the recorded trick slots and pass a tenth of the total,
     * capped at 1000 points, to addEnergy.
     */
    public static final void scoreGhostTricks() {
        int trickCount = 0, totalPoints = 0;
        int count;
        stopScan = false;

        for (int idx = 0; idx < 8; idx++) {
            // The first empty slot ends the list, because addGhostTrickSlot fills the slots from the
            // front.
            if (ghostTrickSlots[idx] == -1 || stopScan) {
                break;
            }
            int trickToken = ghostTrickSlots[idx] & 0xFF;   // token
            // The high byte holds the count of full turns; for example 0x0302 is token 2 with a
            // count of 3.
            count  = ghostTrickSlots[idx] >> 8;     // turn count
            switch (trickToken) {
                case 2: // a run of equal tokens counts once, with the last count
                {
                    // Matching tokens next to each other are merged, so a run of spins counts once
                    // and uses the count of its last entry.
                    while (idx < 7 && (ghostTrickSlots[idx + 1] & 0xFF) == trickToken) {
                        idx += 1;
                        count = ghostTrickSlots[idx] >> 8;
                    }
                    trickCount++;
                    // A count of 0 counts as 1, and any other count is doubled; a count of 3 gives
                    // 6 × 200 = 1200 points before the multiplier.
                    totalPoints += (count == 0 ? 1 : (count << 1)) * 200;
                    break;
                }
                case 3:
                    trickCount++;
                    totalPoints += 50;
                    break;
                case 4:
                    trickCount++;
                    totalPoints += 150;
                    break;
                case 5:
                {
                    while (idx < 7 && (ghostTrickSlots[idx + 1] & 0xFF) == trickToken) {
                        idx += 1;
                        count = ghostTrickSlots[idx] >> 8;
                    }
                    trickCount++;
                    totalPoints += (count == 0 ? 1 : (count << 1)) * 550;
                    break;
                }
                case 6:
                {
                    while (idx < 7 && (ghostTrickSlots[idx + 1] & 0xFF) == trickToken) {
                        idx += 1;
                        count = ghostTrickSlots[idx] >> 8;
                    }
                    trickCount++;
                    totalPoints += (count == 0 ? 1 : (count << 1)) * 750;
                    break;
                }
                case 11: // flat 1000 points, ends the scan
                    totalPoints = 1000;
                    trickCount = 1;
                    stopScan = true;
                    break;
            }
        }

        // The points are multiplied by the number of tricks; three tricks worth 400 give 1200,
        // which is then capped at 1000, so at most 100 is passed to addEnergy.
        totalPoints *= trickCount;
        if (totalPoints != 0) {
            if (totalPoints > 1000) {
                totalPoints = 1000;
            }
            addEnergy(totalPoints / 10);
        }
    }

    /** Push a trick slot to the accumulator list. Drops the entry if the list is full. */
    public static final void addGhostTrickSlot(int trickToken, int slotValue) {
        for (int i = 0; i < 8; i++) {
            if (ghostTrickSlots[i] == -1) {
                // The high byte keeps only the low 8 bits of the count, so counts above 255 wrap
                // around.
                ghostTrickSlots[i] = (short) ((trickToken | (slotValue << 8)) & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Trick state machine of the replay car, run while none of keys 6, 7 and 8 is down.
     * Completed tricks are recorded through recordGhostTrick.
     */
    public static final void updateGhostTrickState(int throttleInput, int leanInput) {
        // The trick machine runs only while keys 6, 7 and 8 are all released; pressing any of them
        // ends the run in the else branch below.
        if (!bodyContact[7] && !bodyContact[6] && !bodyContact[8]) {
            if (!ghostAirborne) {
                ghostAirborne = true;
                ghostTrickStateTick  = clock;
                ghostTrickState  = 2;
                // The fixed-point angle of car 5 is turned into degrees, as in the field comment,
                // and the start angles of the run are stored.
                ghostJumpStartAngle    = (bodyAngle[5] * 57) >> 12;
                ghostTrickStartAngle  = (bodyAngle[5] * 57) >> 12;
                clearGhostTrickSlots();
                ghostThrottleReleasedTicks  = 0;
                ghostLastRotationAngle  = (bodyAngle[5] * 57) >> 12;
                ghostRotationCounted = false;
                stopScan = false;
                beatCount  = 0;
                opponentNoseDownKickUsed = false;
            } else if (ghostTrickState == 2 && throttleInput == 1) {
                ghostTrickState  = 1;
                ghostTrickStateTick  = clock;
                ghostTrickStartAngle  = (bodyAngle[5] * 57) >> 12;
                ghostThrottleReleasedTicks  = 0;
            } else if (ghostTrickState == 1) {
                if (throttleInput == 1 && ghostThrottleReleasedTicks >= 1 && ghostThrottleReleasedTicks < 4) {
                    ghostTrickState  = 4;
                    ghostTrickStateTick  = clock;
                    ghostThrottleReleasedTicks  = 0;
                } else if (throttleInput == 1 && ghostThrottleReleasedTicks == 0 && clock - ghostTrickStateTick > 2) {
                    ghostTrickState  = 3;
                    ghostTrickStateTick  = clock;
                    ghostThrottleReleasedTicks  = 0;
                } else if (ghostThrottleReleasedTicks >= 4) {
                    ghostTrickState = 2;
                    ghostThrottleReleasedTicks = 0;
                }
            } else {
                // A state 3 or 4 that has turned more than 180 degrees from its start angle
                // becomes state 5 or 6, the spinning form of the same trick.
                if (ghostTrickState >= 3 && ghostTrickState <= 4 && ((bodyAngle[5] * 57) >> 12) - ghostTrickStartAngle > 180) {
                    ghostTrickState += 2;
                    ghostThrottleReleasedTicks = 0;
                } else if (ghostTrickState >= 5 && ghostTrickState <= 6) {
                    int angleDegrees     = (bodyAngle[5] * 57) >> 12;
                    // The first spin needs more than 180 degrees; later spins need 270 so that one
                    // turn is not counted twice.
                    int threshold = ghostRotationCounted ? 270 : 180;
                    // A spin is also counted only when the angle lies in 0–90 or 180–359 degrees,
                    // which keeps it away from the 91–179 band.
                    if (angleDegrees - ghostLastRotationAngle > threshold && (angleDegrees % 360 <= 90 || angleDegrees % 360 >= 180)) {
                        recordGhostTrick(ghostTrickState, angleDegrees - ghostTrickStartAngle);
                        ghostLastRotationAngle = angleDegrees;
                        ghostRotationCounted = true;
                        beatCount++;
                    }
                    if (leanInput != 1 && throttleInput != 1) {
                        // Letting go of both drive and right input moves state 5 or 6 on to 9 or
                        // 10, which closes the spin without scoring.
                        ghostTrickState += 4;
                    }
                } else if (ghostTrickState >= 3 && ghostTrickState <= 4 && ghostThrottleReleasedTicks > 4 && leanInput != 1 && throttleInput != 1) {
                    ghostTrickState += 4;
                } else if (ghostTrickState >= 7 && ghostTrickState <= 8) {
                    // State 7 or 8 scores the trick by its length in ticks and then goes back to
                    // state 2.
                    recordGhostTrick(ghostTrickState, clock - ghostTrickStateTick);
                    ghostTrickState = 2;
                    ghostThrottleReleasedTicks = 0;
                    beatCount++;
                } else if (ghostTrickState >= 9 && ghostTrickState <= 10) {
                    ghostJumpStartAngle = (bodyAngle[5] * 57) >> 12;
                    ghostTrickState = 2;
                    ghostThrottleReleasedTicks = 0;
                }
            }

            if (ghostTrickState == 2) {
                int angleDegrees     = (bodyAngle[5] * 57) >> 12;
                int threshold = ghostRotationCounted ? 270 : 180;
                if (angleDegrees - ghostLastRotationAngle > threshold && (angleDegrees % 360 <= 90 || angleDegrees % 360 >= 180)) {
                    recordGhostTrick(ghostTrickState, angleDegrees - ghostJumpStartAngle);
                    ghostLastRotationAngle = angleDegrees;
                    ghostRotationCounted = true;
                    beatCount++;
                } else if (angleDegrees - ghostLastRotationAngle < -270) {
                    ghostTrickState = 11;
                    recordGhostTrick(ghostTrickState, angleDegrees - ghostLastRotationAngle);
                    ghostLastRotationAngle = angleDegrees;
                    ghostTrickState = 2;
                }
            }

            if (throttleInput == 0) {
                ghostThrottleReleasedTicks++;
            }
        } else if (ghostAirborne) {
            ghostAirborne = false;
            ghostScorePending  = true;
            // Letting go in the middle of a trick (states 3 to 10) sets the car angle to 10000 and
            // cancels the pending score.
            if (ghostTrickState >= 3 && ghostTrickState <= 10) {
                bodyAngle[5] = 10000;
                ghostScorePending = false;
            }
            ghostTrickState = -1;
            ghostRotationCounted = false;
        }
    }

    /** Record the trick that finished in the given state. */
    public static final void recordGhostTrick(int trickState, int val) {
        switch (trickState) {
            case 0:  addGhostTrickSlot(0, val); return;
            case 2:  addGhostTrickTurns(2, val); return;
            case 5:  addGhostTrickTurns(5, val); return;
            // Unlike the other cases this one falls out through break, which has the same effect
            // as return here.
            case 6:  addGhostTrickTurns(6, val); break;
            case 7:  addGhostTrickSlot(3, 0); return;
            case 8:  addGhostTrickSlot(4, 0); return;
            case 11: addGhostTrickTurns(11, val); return;
            default: break;
        }
    }

    /** Turn an angle in degrees into full turns and push it to the accumulator. */
    public static final void addGhostTrickTurns(int trickToken, int angleDegrees) {
        // The value is cut to full turns, so 719 degrees gives 1 and values under 360 give 0.
        int fullTurns = angleDegrees / 360;
        addGhostTrickSlot(trickToken, fullTurns);
    }

    /** Pick the opponentRiderPose value from the trick state and the given input. */
    public static final void updateGhostRiderPose(int leanInput) {
        if (ghostTrickState == 4 || ghostTrickState == 6) {
            // For the first two ticks of a state, flag 3 or 5 is shown, and after that 4 or 6.
            opponentRiderPose = (clock - ghostTrickStateTick < 2) ? 3 : 4;
        } else if (ghostTrickState == 8 || ghostTrickState == 10) {
            opponentRiderPose = 3;
        } else if (ghostTrickState == 3 || ghostTrickState == 5) {
            opponentRiderPose = (clock - ghostTrickStateTick < 2) ? 5 : 6;
        } else if (ghostTrickState == 1 || ghostTrickState == 7 || ghostTrickState == 9) {
            opponentRiderPose = 5;
        } else if (ghostTrickState != 12 && leanInput < 0) {
            opponentRiderPose = 1;
        } else if (ghostTrickState != 12 && leanInput > 0) {
            opponentRiderPose = 2;
        } else {
            opponentRiderPose = 0;
        }
    }

    /** Reset all bonus scoring state. */
    public static final void resetComboState() {
        playerAirborne = false;
        playerJumpStartAngle = 0;
        playerJumpStartX = -1;
        playerTrickState = -1;
        playerThrottleReleasedTicks = 0;
        clearBonusSlots();
    }

    /** Clear the bonus slots. */
    public static final void clearBonusSlots() {
        for (int i = 0; i < 8; i++) {
            bonusSlots[i] = -1;
        }
    }

    /** Append a multiplier and its points to textBuffer, as in "4 [ 200". */
    public static final void appendMultiplier(int factor, int points) {
        textBuffer.append((char) ('0' + factor));
        textBuffer.append(' ');
        textBuffer.append('[');
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(points));
    }

    /**
     * Score the bonus slots: build the summary text in textBuffer, add the points
     * to trickScore and pass a tenth of them, capped at 1000, to addPressure.
     */
    public static final void scoreBonuses() {
        int trickCount = 0, totalPoints = 0, scoreBefore = trickScore;
        textBuffer.setLength(0);
        bonusScanStopped = false;
        flipBonusScored = false;
        sixDone = false;
        fiveDone = false;
        for (int i = 0; i < 8 && bonusSlots[i] != -1 && !bonusScanStopped; i++) {
            int trickToken = bonusSlots[i] & 0xFF;
            int slotValue = bonusSlots[i] >> 8;
            // The separator is added before the token is checked, so the case for a repeated token
            // removes the three characters of " + " again.
            if (trickToken != 0 && trickCount > 0) {
                textBuffer.append(" + ");
            }
            switch (trickToken) {
                case 0:
                    // Token 0 scores 25 only as the first entry and only when its value is over
                    // 20.
                    if (trickCount == 0 && slotValue > 20) {
                        textBuffer.append(getString(67));
                        trickScore += 25;
                    }
                    break;
                case 2:
                    if (!flipBonusScored) {
                        // The last slot with this token holds the count.
                        for (int j = 7; j >= 0; j--) {
                            // The search runs from slot 7 down, so the count comes from the last
                            // slot holding this token.
                            if ((bonusSlots[j] & 0xFF) == trickToken) {
                                slotValue = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int factor = slotValue == 0 ? 1 : (slotValue << 1);
                        if (factor > 1) {
                            appendMultiplier(factor, 200);
                        } else {
                            textBuffer.append(200);
                        }
                        totalPoints += factor * 200;
                        if (gameMode == 3) {
                            passFlipLesson();
                        }
                        flipBonusScored = true;
                    } else {
                        // Drop the " + " added for a repeated token.
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 3:
                    textBuffer.append(50);
                    trickCount++;
                    totalPoints += 50;
                    if (gameMode == 3) {
                        passHeldTrickLesson();
                    }
                    break;
                case 4:
                    textBuffer.append(150);
                    trickCount++;
                    totalPoints += 150;
                    if (gameMode == 3) {
                        passDoubleTapTrickLesson();
                    }
                    break;
                case 5:
                    if (!fiveDone) {
                        for (int j = 7; j >= 0; j--) {
                            if ((bonusSlots[j] & 0xFF) == trickToken) {
                                slotValue = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int factor = slotValue == 0 ? 1 : slotValue << 1;
                        if (factor > 1) {
                            appendMultiplier(factor, 550);
                        } else {
                            textBuffer.append(550);
                        }
                        totalPoints += factor * 550;
                        if (gameMode == 3) {
                            passComboLesson();
                        }
                        fiveDone = true;
                    } else {
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 6:
                    if (!sixDone) {
                        for (int j = 7; j >= 0; j--) {
                            if ((bonusSlots[j] & 0xFF) == trickToken) {
                                slotValue = bonusSlots[j] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int factor = slotValue == 0 ? 1 : slotValue << 1;
                        if (factor > 1) {
                            appendMultiplier(factor, 750);
                        } else {
                            textBuffer.append(750);
                        }
                        totalPoints += factor * 750;
                        if (gameMode == 3) {
                            passComboLesson();
                        }
                        sixDone = true;
                    } else {
                        textBuffer.setLength(textBuffer.length() - 3);
                    }
                    break;
                case 11: // flat 1000 points, replaces everything else
                    // Token 11 clears the text and replaces the total, and setting inverted stops
                    // the loop.
                    textBuffer.setLength(0);
                    textBuffer.append(1000);
                    totalPoints = 1000;
                    trickCount = 1;
                    bonusScanStopped = true;
                    break;
                default:
                    break;
            }
        }
        if (textBuffer.length() > 0) {
            if (trickCount > 1) {
                textBuffer.append(")");
                textBuffer.insert(0, "(");
                // With more than one trick, the text is wrapped as "N [ (…)"; two tricks worth 200
                // and 50 give "2 [ (200 + 50)".
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, '[');
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, (char) ('0' + trickCount));
                if (gameMode == 3) {
                    passComboLesson();
                }
            }
            if (gameMode == 2) {
                enqueueMessage(textBuffer.toString(), 0, 800, false);
            }
            // The total is multiplied by the number of tricks before it is added to trickScore,
            // so 250 × 2 adds 500.
            totalPoints *= trickCount;
            trickScore += totalPoints;
        }
        // Comparing with the starting value means a lone token 0 bonus of 25 still updates the
        // score text but passes nothing to addPressure.
        if (trickScore != scoreBefore) {
            if (totalPoints != 0 && trickCount >= 1) {
                addPressure((totalPoints > 1000 ? 1000 : totalPoints) / 10);
            }
            if (gameMode == 2) {
                updateScoreText();
            }
        }
    }

    /** Push a bonus slot to the accumulator list. Drops the entry if the list is full. */
    public static final void addBonusSlot(int trickToken, int slotValue) {
        for (int i = 0; i < 8; i++) {
            if (bonusSlots[i] == -1) {
                bonusSlots[i] = (short) ((trickToken | (slotValue << 8)) & 0xFFFF);
                return;
            }
        }
    }

    /**
     * Bonus state machine of the player car, run while none of keys 1, 2 and 3 is down.
     * Completed tricks are recorded through recordPlayerTrick.
     */
    public static final void updateBonusState(int throttleInput, int leanInput) {
        if (!bodyContact[2] && !bodyContact[1] && !bodyContact[3]) {
            if (!playerAirborne) {
                playerAirborne = true;
                // angles[0] is stored at the start so the landing difference can be measured when
                // the keys are pressed again.
                playerJumpStartX = bodyX[0];
                playerTrickStateTick = clock;
                playerTrickState = 2;
                playerJumpStartAngle = (bodyAngle[0] * 57) >> 12;
                playerTrickStartAngle = (bodyAngle[0] * 57) >> 12;
                clearBonusSlots();
                playerThrottleReleasedTicks = 0;
                textBuffer.setLength(0);
                playerLastRotationAngle = (bodyAngle[0] * 57) >> 12;
                playerRotationCounted = false;
                bonusScanStopped = false;
                playerNoseDownKickUsed = false;
                playerTrickCount = 0;
            } else if (playerTrickState == 2 && throttleInput == 1) {
                playerTrickState = 1;
                playerTrickStateTick = clock;
                playerTrickStartAngle = (bodyAngle[0] * 57) >> 12;
                playerThrottleReleasedTicks = 0;
            } else if (playerTrickState == 1) {
                if (throttleInput == 1 && playerThrottleReleasedTicks >= 1 && playerThrottleReleasedTicks < 4) {
                    playerTrickState = 4;
                    playerTrickStateTick = clock;
                    playerThrottleReleasedTicks = 0;
                } else if (throttleInput == 1 && playerThrottleReleasedTicks == 0 && clock - playerTrickStateTick > 2) {
                    playerTrickState = 3;
                    playerTrickStateTick = clock;
                    playerThrottleReleasedTicks = 0;
                } else if (playerThrottleReleasedTicks >= 4) {
                    playerTrickState = 2;
                    playerThrottleReleasedTicks = 0;
                }
            } else {
                if (playerTrickState >= 3 && playerTrickState <= 4 && ((bodyAngle[0] * 57) >> 12) - playerTrickStartAngle > 180) {
                    playerTrickState += 2;
                    playerThrottleReleasedTicks = 0;
                } else if (playerTrickState >= 5 && playerTrickState <= 6) {
                    int angleDegrees = (bodyAngle[0] * 57) >> 12;
                    int threshold = playerRotationCounted ? 270 : 180;
                    if (angleDegrees - playerLastRotationAngle > threshold && (angleDegrees % 360 <= 90 || angleDegrees % 360 >= 180)) {
                        recordPlayerTrick(playerTrickState, angleDegrees - playerTrickStartAngle);
                        playerLastRotationAngle = angleDegrees;
                        playerRotationCounted = true;
                        playerTrickCount++;
                    }
                    if (leanInput != 1 && throttleInput != 1) {
                        playerTrickState += 4;
                    }
                } else if (playerTrickState >= 3 && playerTrickState <= 4 && playerThrottleReleasedTicks > 4 && leanInput != 1 && throttleInput != 1) {
                    playerTrickState += 4;
                } else if (playerTrickState >= 7 && playerTrickState <= 8) {
                    recordPlayerTrick(playerTrickState, clock - playerTrickStateTick);
                    playerTrickState = 2;
                    playerThrottleReleasedTicks = 0;
                    playerTrickCount++;
                } else if (playerTrickState >= 9 && playerTrickState <= 10) {
                    playerJumpStartAngle = (bodyAngle[0] * 57) >> 12;
                    playerTrickState = 2;
                    playerThrottleReleasedTicks = 0;
                }
            }

            if (playerTrickState == 2) {
                int angleDegrees     = (bodyAngle[0] * 57) >> 12;
                int threshold = playerRotationCounted ? 270 : 180;
                if (angleDegrees - playerLastRotationAngle > threshold && (angleDegrees % 360 <= 90 || angleDegrees % 360 >= 180)) {
                    recordPlayerTrick(playerTrickState, angleDegrees - playerJumpStartAngle);
                    playerLastRotationAngle = angleDegrees;
                    playerRotationCounted = true;
                    playerTrickCount++;
                } else if (angleDegrees - playerLastRotationAngle < -270) {
                    playerTrickState = 11;
                    recordPlayerTrick(playerTrickState, angleDegrees - playerLastRotationAngle);
                    playerLastRotationAngle = angleDegrees;
                    playerTrickState = 2;
                }
            }

            if (throttleInput == 0) {
                playerThrottleReleasedTicks++;
            }
        } else if (playerAirborne) {
            playerAirborne = false;
            playerScorePending = true;
            // A release during states 3 to 10 sets the angle to 10000 and cancels the pending
            // start, the same rule as in updateGhostTrickState.
            if (playerTrickState >= 3 && playerTrickState <= 10) {
                bodyAngle[0] = 10000;
                playerScorePending = false;
            }

            if (gameMode == 2 && playerScorePending) {
                // In mode 2, the change in angle shifted right by 12 bits, taken as a positive
                // value, is stored as token 0, which scoreBonuses treats as a landing bonus when
                // it is over 20.
                int jumpDistance = (bodyX[0] - playerJumpStartX) >> 12;
                recordPlayerTrick(0, jumpDistance < 0 ? -jumpDistance : jumpDistance);
            }

            playerTrickState = -1;
            playerRotationCounted = false;
        }
    }

  /**
   * Rebuilds textBuffer from empty each call. The "+ " prefix is only added while playerTrickCount > 0
   * and inverted is false.
   */
  public static final void recordPlayerTrick(int trickState, int value) {
    textBuffer.setLength(0);
    if (playerTrickCount > 0 && !bonusScanStopped) textBuffer.append("+ ");
    switch (trickState) {
      case 11:
        textBuffer.setLength(0);
        // Passing 1 to addPressure only restarts bannerTimer; the early return skips the pressure
        // change.
        addPressure(1);
        announceTrickTurns(68, 11, value);
        break;
      case 6:
        addPressure(1);
        announceTrickTurns(66, 6, value);
        break;
      case 8:
        addPressure(1);
        textBuffer.append(getString(64));
        addBonusSlot(4, 0);
        enqueueMessage(textBuffer.toString(), 1, 800, false);
        break;
      case 7:
        addPressure(1);
        textBuffer.append(getString(63));
        addBonusSlot(3, 0);
        enqueueMessage(textBuffer.toString(), 1, 800, false);
        break;
      case 5:
        addPressure(1);
        announceTrickTurns(65, 5, value);
        break;
      case 2:
        addPressure(1);
        announceTrickTurns(62, 2, value);
        break;
      case 0:
        addBonusSlot(0, value);
        break;
    }
  }

  public static final void announceTrickTurns(int stringId, int trickToken, int angleDegrees) {
    // Truncating division, so only values of 360 or more give fullTurns >= 1. Values from -359 to 359
    // give 0, and only -360 or less gives a negative count.
    int fullTurns = angleDegrees / 360;
    if (fullTurns >= 1) {
      // Drops the first character of the "+ " prefix from recordPlayerTrick, when there is one, and
      // puts a digit after it.
      if (textBuffer.length() > 0) textBuffer.deleteCharAt(0);
      // Shows fullTurns + 1 as one digit, e.g. value 720 gives fullTurns 2 and the character '3'. Above fullTurns
      // 8 the character is no longer a digit.
      textBuffer.append((char)(48 + (fullTurns + 1)));
      textBuffer.append(' ');
      textBuffer.append('[');
      textBuffer.append(' ');
      textBuffer.append(getString(stringId));
      enqueueMessage(textBuffer.toString(), 0, 800, false);
      addBonusSlot(trickToken, fullTurns);
    } else if (fullTurns < 0) {
      // A negative count discards any prefix, so only the plain string is shown.
      textBuffer.setLength(0);
      textBuffer.append(getString(stringId));
      enqueueMessage(textBuffer.toString(), 0, 800, false);
      addBonusSlot(trickToken, fullTurns);
    } else {
      textBuffer.append(getString(stringId));
      enqueueMessage(textBuffer.toString(), 1, 800, false);
      addBonusSlot(trickToken, fullTurns);
    }
  }

  public static final void addPressure(int delta) {
    bannerTimer = 2;
    // A delta of exactly 1 never changes pressure; it only restarts the banner.
    if (delta == 1) return;
    pressure += delta;
    // Only the upper bound is clamped, so a negative delta can push pressure below zero.
    pressure = pressure > 100 ? 100 : pressure;
    // Expiry window grows with pressure: 0 gives 30, 50 gives 30 + 45 = 75, and 100 gives 30 + 90
    // = 120 clock ticks.
    pressureTimeout = 30 + pressure * 100 / 100 * 90 / 100;
    // Records when pressure last rose; expireStats measures the window from here.
    pressureStartTick = clock;
    textBuffer.setLength(0);
    textBuffer.append(getString(31));
    replaceArgument(textBuffer, 0, String.valueOf(pressure));
    enqueueMessage(textBuffer.toString(), 1, 800, false);
  }

  public static final void addEnergy(int delta) {
    if (delta == 1) return;
    energy += delta;
    energy = energy > 100 ? 100 : energy;
    // Same window formula as pressure, e.g. energy 100 gives 30 + 90 = 120 ticks.
    energyTimeout = 30 + energy * 100 / 100 * 90 / 100;
    energyStart = clock;
  }

  public static final void resetPressure() {
    pressure = 0;
    // -1 marks "no pressure running", so expireStats skips the timeout check.
    pressureStartTick = -1;
  }

  public static final void resetEnergy() {
    energy = 0;
    energyStart = -1;
  }

  public static final void expireStats() {
    // Each stat resets only once its own window has passed since it last grew.
    if (pressureStartTick != -1 && clock - pressureStartTick > pressureTimeout) resetPressure();
    if (energyStart != -1 && clock - energyStart > energyTimeout) resetEnergy();
  }

  public static final int boostForceBonus(int value) {
    if (maxBoostOn) return 3;
    // Maps 0..100 to 0..3. Any positive value is raised to at least 1, e.g. 10 gives 30 / 100 = 0,
    // which becomes 1.
    int scaled = value * 3 / 100;
    return value > 0 && scaled == 0 ? 1 : scaled;
  }

  public static final int boostSpeedMargin(int value) {
    if (maxBoostOn) return 18000;
    // Maps 0..100 to 0..18000 with a floor of 4000 for positive input, e.g. 10 gives 1800, raised
    // to 4000; 50 gives 9000. Zero stays 0.
    int scaled = value * 18000 / 100;
    return value > 0 && scaled < 4000 ? 4000 : scaled;
  }

  public static final void updateRiderPose(boolean forPlayer, int leanInput) {
    if (forPlayer) {
      // For two ticks after playerTrickStateTick the state shows the alternate colour (3 or 5), then settles
      // on 4 or 6.
      if (playerTrickState == 4 || playerTrickState == 6) playerRiderPose = clock - playerTrickStateTick < 2 ? 3 : 4;
      else if (playerTrickState == 8 || playerTrickState == 10) playerRiderPose = 3;
      else if (playerTrickState == 3 || playerTrickState == 5) playerRiderPose = clock - playerTrickStateTick < 2 ? 5 : 6;
      else if (playerTrickState == 1 || playerTrickState == 7 || playerTrickState == 9) playerRiderPose = 5;
      else if (playerTrickState == 12) playerRiderPose = 0;
      else if (leanInput < 0) playerRiderPose = 1;
      else if (leanInput > 0) playerRiderPose = 2;
      else playerRiderPose = 0;
      // For the player, playerRiderPose is set and opponentRiderPose keeps its old value. For the opponent, only
      // opponentRiderPose changes.
      return;
    }
    if (leanInput < 0) opponentRiderPose = 1;
    else if (leanInput > 0) opponentRiderPose = 2;
    else opponentRiderPose = 0;
  }

  public static final void saveRound() {
    for (int i = 0; i < 8; i++) {
      // Snapshots the live pairing into the alt tables, which creditMatchWinner and awardRoundPoints read later.
      racedRoundFirstRiders[i] = roundFirstRiders[i];
      racedRoundSecondRiders[i] = roundSecondRiders[i];
    }
    racedCupIndex = cupIndex;
    racedRoundIndex = roundIndex;
  }

  public static final void resetChampionship() {
    cupVehicleType = 0;
    cupVehicleClass = 0;
    cupIndex = 0;
    roundIndex = 0;
    // Keeps the saved codes equal to the freshly zeroed live codes.
    racedCupIndex = cupIndex;
    racedRoundIndex = roundIndex;
    for (int i = 0; i < 16; i++) riderPoints[i] = 0;
    clearPairs();
    cupInProgress = false;
  }

  public static final void clearPairs() {
    for (int i = 0; i < 8; i++) {
      roundFirstRiders[i] = -1;
      roundSecondRiders[i] = -1;
    }
  }

  public static final void clearRoundResults() {
    racedCupIndex = 0;
    racedRoundIndex = 0;
    for (int i = 0; i < 8; i++) roundWinners[i] = -1;
    secondVehicleJustUnlocked = false;
    secondVehicleClassJustUnlocked = false;
    firstVehicleClassJustUnlocked = false;
  }

  public static final void drawCupPairings() {
    // Here true marks a value that is still free. The 8 pairs use up all 16 values, each exactly
    // once, so the retry loops always end.
    boolean[] taken = new boolean[16];
    for (int i = 0; i < 16; i++) taken[i] = true;
    for (int i = 0; i < 8; i++) {
      int pick = randomMod(16);
      // Value 0 is always placed first, in colorTableA[0].
      if (i == 0) pick = 0;
      while (!taken[pick]) pick = randomMod(16);
      taken[pick] = false;
      roundFirstRiders[i] = (byte)pick;
      int second = randomMod(16);
      while (!taken[second]) second = randomMod(16);
      taken[second] = false;
      roundSecondRiders[i] = (byte)second;
    }
  }

  public static final void advanceStage() {
    // Read before awardRoundPoints, which uses racedRoundIndex and lastRaceWon as they stand before this stage
    // advances.
    boolean atEnd = gameMode == 0 && (racedRoundIndex == 3 || !lastRaceWon);
    awardRoundPoints();
    if (roundIndex < 3 && !atEnd) {
      roundIndex++;
      // Number of pairs for the next stage: roundIndex 1 gives 4, 2 gives 2, 3 gives 1. Winners in
      // flagTable are paired off in order.
      int half = 16 >> roundIndex >> 1;
      int k = 0;
      for (int n = 0; n < half; n++) {
        roundFirstRiders[n] = roundWinners[k];
        k++;
        roundSecondRiders[n] = roundWinners[k];
        k++;
      }
      return;
    }
    // After the last stage of a set, a new set starts with a fresh shuffle. This happens at most
    // while cupIndex is below 2.
    if (cupIndex < 2 && atEnd) {
      cupIndex++;
      roundIndex = 0;
      clearPairs();
      drawCupPairings();
      return;
    }
    cupInProgress = false;
    finishChampionship();
  }

  public static final void finishChampionship() {
    boolean playerLeads = playerLeadsStandings();
    if (classUnlockBits == 0) {
      // classUnlockBits bits 2, 1 and 4 each award their bonus only once; they are never cleared here.
      classUnlockBits |= 2;
      secondVehicleJustUnlocked = true;
    }
    // playerLeads is true when entry 0 has a count at least as high as every other entry.
    if (vehicleType == 0 && vehicleClass == 0 && playerLeads && (classUnlockBits & 1) == 0) {
      firstVehicleCupProgress = 1;
      classUnlockBits |= 1;
      firstVehicleClassJustUnlocked = true;
    } else if (vehicleType == 0 && vehicleClass == 1 && playerLeads && firstVehicleCupProgress < 2) firstVehicleCupProgress = 2;
    else if (vehicleType == 1 && vehicleClass == 0 && playerLeads && (classUnlockBits & 4) == 0) {
      secondVehicleCupProgress = 1;
      classUnlockBits |= 4;
      secondVehicleClassJustUnlocked = true;
    } else if (vehicleType == 1 && vehicleClass == 1 && playerLeads && secondVehicleCupProgress < 2) secondVehicleCupProgress = 2;
    if (playerLeads) markCupWon((vehicleType << 1) + vehicleClass);
  }

  public static final boolean playerLeadsStandings() {
    byte playerPoints = riderPoints[0];
    // Returns false as soon as any entry exceeds entry 0. Ties still count as true.
    for (int i = 1; i < 16; i++) if (playerPoints < riderPoints[i]) return false;
    return true;
  }

  public static final void creditMatchWinner(int i) {
    // Credits whichever side of saved pair i matches the winner in flagTable[i]; otherwise it
    // credits the B side.
    if (roundWinners[i] == racedRoundFirstRiders[i]) {
      riderPoints[racedRoundFirstRiders[i]]++;
      return;
    }
    riderPoints[racedRoundSecondRiders[i]]++;
  }

  public static final void awardRoundPoints() {
    // With lastRaceWon set, entry 0 gets a point plus the recorded winners, and no new winners are
    // drawn.
    if (lastRaceWon) {
      riderPoints[0]++;
      if (racedRoundIndex == 2) {
        creditMatchWinner(1);
        return;
      }
      if (racedRoundIndex == 1) {
        for (int i = 1; i < 4; i++) creditMatchWinner(i);
        return;
      }
      if (racedRoundIndex == 0) for (int i = 1; i < 8; i++) creditMatchWinner(i);
      return;
    }
    riderPoints[racedRoundSecondRiders[0]]++;
    if (racedRoundIndex == 3) return;
    if (racedRoundIndex == 2) {
      creditMatchWinner(1);
      simulateMatch(roundWinners[0], roundWinners[1]);
      return;
    }
    if (racedRoundIndex == 1) {
      for (int i = 1; i < 4; i++) creditMatchWinner(i);
      // Knockout bracket. racedRoundIndex 2, 1 and 0 resolve 2, 4 and 8 slots; simulateMatch adds one more
      // count for each match winner.
      simulateMatch(simulateMatch(roundWinners[0], roundWinners[1]), simulateMatch(roundWinners[2], roundWinners[3]));
      return;
    }
    if (racedRoundIndex == 0) {
      for (int i = 1; i < 8; i++) creditMatchWinner(i);
      simulateMatch(simulateMatch(simulateMatch(roundWinners[0], roundWinners[1]), simulateMatch(roundWinners[2], roundWinners[3])), simulateMatch(simulateMatch(roundWinners[4], roundWinners[5]), simulateMatch(roundWinners[6], roundWinners[7])));
    }
  }

  // Random pick between two entries, weighted toward the one with the higher count
  public static final byte simulateMatch(byte firstRider, byte secondRider) {
    int limit = 128;
    if (riderPoints[secondRider] < riderPoints[firstRider]) limit = 32;
    else if (riderPoints[secondRider] > riderPoints[firstRider]) limit = 224;
    // A random value above limit picks b1. When b1 leads, limit 32 gives b1 a 223/256 chance; when
    // b2 leads, limit 224 gives b1 31/256; on a tie it is 127/256.
    if (randomMod(256) > limit) {
      riderPoints[firstRider]++;
      return firstRider;
    }
    riderPoints[secondRider]++;
    return secondRider;
  }

  public static final void sortStandings() {
    int i;
    byte tmp;
    // Fills frameTable with indices, then bubble-sorts them by riderPoints count, highest first.
    // Each index must be a valid riderPoints position.
    for (i = 0; i < standingsOrder.length; i++) standingsOrder[i] = (byte)i;
    for (int limit = standingsOrder.length; limit > 0; limit--) {
      for (i = 0; i < limit - 1; i++) {
        if (riderPoints[standingsOrder[i]] < riderPoints[standingsOrder[i + 1]]) {
          tmp = standingsOrder[i];
          standingsOrder[i] = standingsOrder[i + 1];
          standingsOrder[i + 1] = tmp;
        }
      }
    }
  }

  public static final void passLeaningLesson() {
    if (trackNumber == 1) endRace(true);
  }

  public static final void passBrakingLesson() {
    if (trackNumber == 0) endRace(true);
  }

  public static final void passHeldTrickLesson() {
    if (trackNumber == 2) endRace(true);
  }

  public static final void passDoubleTapTrickLesson() {
    if (trackNumber == 3) endRace(true);
  }

  public static final void passFlipLesson() {
    if (trackNumber == 4) endRace(true);
  }

  public static final void passComboLesson() {
    if (trackNumber == 5) endRace(true);
  }

  public static final void showLessonResult() {
    int index;
    if (lastRaceWon) index = 21;
    else index = 22;
    String bannerText = getString(index);
    enqueueMessage(bannerText, 2, 2000, true);
  }

  public static String getHelpText() {
    return getString(197);
  }

  public static String getLessonText() {
    return getString(56 + trackChoice);
  }

  public static void applyCheatCode(int key) {
    int activeBank;
    if (cheatsEnabled) {
      activeBank = getBankIndex();
      switch (key) {
        case 4369:
          classUnlockBits = 7;
          return;
        case 4370:
          trackUnlockBits = 4095;
          freestyleUnlockBits = 63;
          return;
        case 4371:
          // These debug keys act only when getBankIndex() returns 42.
          if (activeBank == 42) endRace(true);
          return;
        case 4372:
          if (activeBank == 42) endRace(false);
          return;
        case 4373:
          extrasUnlocked = true;
          firstVehicleCupProgress = 2;
          secondVehicleCupProgress = 2;
          break;
      }
    }
  }

  public static final int getEffectClockMillis() {
    return effectClock.timeAtTick;
  }

  public static final void resetPhase() {
    if (raceClockStage >= 3) restartEffectClock();
    raceClockStage = 1;
  }

  public static final void drawWheelSpray(ParticleEffect effect) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = effect.count;
    int scale = 16;
    // Re-seeding from the car each frame replays the same random sequence, so every particle keeps
    // its path from frame to frame.
    ParticleEffect.setSeed(effect.spraySeed);
    // step is the effect's progress in 1/1024 units. A particle with radius r (512..1023) is drawn
    // only while step < r, so particles die out at different times.
    int step = (effect.getAge() << 10) / effect.getLifetime();
    int baseX = effect.baseX;
    int baseY = effect.baseY;
    int sizeX = effect.sizeX;
    int sizeY = effect.seed;

    if (theme == 1) scale = 9;

    for (int n = 0; n < count; n++) {
      int rnd = ParticleEffect.nextRandom(50000);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      int dx = (rnd * sizeX >> 10) * step >> 10;
      int dy = (rnd * sizeY >> 10) * step >> 10;
      int spin = -256 + ParticleEffect.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= lifespan) continue;

      // Particle age as a 10-bit fraction of its own lifetime; 1024 would mean fully spent.
      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int dot = scale * ageFraction >> 10;

      // Dot size rises and then falls over the lifetime. With scale 16, size 512 gives 8, which is
      // mirrored to 7.
      if (dot > (scale - 1) >> 1) {
        dot = scale - 1 - dot;
      }

      // 6 * size >> 10 spans 0..5. Values above 2 fold back to 1, keeping the index inside this
      // theme's 3 sprayColors entries.
      int colorIdx = 6 * ageFraction >> 10;

      if (colorIdx > 2) {
        colorIdx = 1;
      }
      graphics.setColor(Palette.sprayColors[theme * 3 + colorIdx]);
      // world coordinates to screen pixels
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

  public static final void drawDustBurst(ParticleEffect effect) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = effect.count;
    ParticleEffect.setSeed(effect.seed);
    int step = (effect.getAge() << 10) / effect.getLifetime();
    int bodyIndex = effect.baseX;
    int burstX = bodyX[bodyIndex];
    int burstY = bodyY[bodyIndex] + 1000;
    int burstAngle = effect.baseY;
    int sizeX = effect.sizeX;
    int dirX = -sinScaled(burstAngle, 1024);
    int dirY = -sinScaled(burstAngle + 90, 1024);


    for (int n = 0; n < count; n++) {
      int travelDistance = (sizeX >> 1) + ParticleEffect.nextRandom(sizeX >> 1);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      graphics.setColor(Palette.dustColors[theme]);
      int dx = (travelDistance * dirX >> 10) * step >> 10;
      int dy = (travelDistance * dirY >> 10) * step >> 10;
      int spin = ParticleEffect.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = burstX + dx + ox;
      dy = burstY + dy + oy;

      if (step >= lifespan) continue;

      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int w = 6 * ageFraction >> 10;
      // Width climbs to 2 and then shrinks as 5 - w, so 3 gives 2, 4 gives 1 and 5 gives 0.
      if (w > 2) w = 5 - w;

      fillRect(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12, w, w);
    }
  }

  public static final void drawFountainSparks(ParticleEffect effect) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = effect.sizeX;
    ParticleEffect.setSeed(effect.seed);
    int step = (effect.getAge() << 10) / effect.getLifetime();
    int baseX = effect.baseX;
    int baseY = effect.baseY;


    for (int n = 0; n < count; n++) {
      int rnd = 10000 + ParticleEffect.nextRandom(effect.count);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -400 + ParticleEffect.nextRandom(800);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      int px = baseX + dx + ox;
      int py = baseY + dy + oy;
      int fallSpeed = fixedMultiply(gravity, physicsTimeStep) * step >> 10;
      // Lift grows with step squared, scaled by 15, so streaks rise faster as the effect ages.
      int lift = ((fallSpeed * step) >> 10) * 15;
      int ly = py - lift;
      if (step >= lifespan) continue;

      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int colorIndex = 3 * ageFraction >> 10;
      // The streak tail trails one fifth of the offset and shortens to nothing as size nears 1024.
      int tailX = px + (((dx + ox) / 5) * (1024 - ageFraction) >> 10);
      int tailY = ly + ((((dy + oy) - lift) / 5) * (1024 - ageFraction) >> 10);

      // 3 * size >> 10 is 0..2, so sparkColors needs at least 3 entries.
      graphics.setColor(Palette.sparkColors[colorIndex]);
      drawLine(
          graphics,
          (px - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - ly) << 4) >> 12,
          (tailX - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - tailY) << 4) >> 12
      );
    }

    for (int n = 0; n < count; n++) {
      int rnd = ParticleEffect.nextRandom(effect.count);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -256 + ParticleEffect.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= lifespan) continue;

      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int dot = 18 * ageFraction >> 10;

      if (dot > 8) dot = 17 - dot;

      // 6 * size >> 10 is 0..5, so debrisColors needs at least 6 entries.
      graphics.setColor(Palette.debrisColors[6 * ageFraction >> 10]);
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

  public static final void drawFountainSparkles(ParticleEffect effect) {
    Graphics graphics = AppTHQMXTV.graphics;
    int count = effect.sizeX;
    ParticleEffect.setSeed(effect.seed);
    int step = (effect.getAge() << 10) / effect.getLifetime();
    int baseX = effect.baseX;
    int baseY = effect.baseY;


    for (int n = 0; n < count; n++) {
      int rnd = 15000 + ParticleEffect.nextRandom(45000);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -400 + ParticleEffect.nextRandom(800);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      int px = baseX + dx + ox;
      int py = baseY + dy + oy;
      int fallSpeed = fixedMultiply(gravity, physicsTimeStep) * step >> 10;
      int lift = ((fallSpeed * step) >> 10) * 15;
      int ly = py - lift;
      if (step >= lifespan) continue;

      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int colorIndex = 3 * ageFraction >> 10;
      int tailX = px + (((dx + ox) / 5) * (1024 - ageFraction) >> 10);
      int tailY = ly + ((((dy + oy) - lift) / 5) * (1024 - ageFraction) >> 10);

      graphics.setColor(Palette.sparkColors[colorIndex]);
      drawLine(
          graphics,
          (px - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - ly) << 4) >> 12,
          (tailX - viewX + (11 << 12) << 4) >> 12,
          ((40448 + viewY - tailY) << 4) >> 12
      );
    }

    // Draws twice as many dots as streaks.
    for (int n = 0; n < (count << 1); n++) {
      int rnd = ParticleEffect.nextRandom(35000);
      int lifespan = 512 + ParticleEffect.nextRandom(512);
      int dx = (rnd * 0 >> 10) * step >> 10;
      int dy = (rnd * 1500 >> 10) * step >> 10;
      int spin = -256 + ParticleEffect.nextRandom(512);
      int ox = (-dy >> 10) * spin;
      int oy = (dx >> 10) * spin;

      dx = baseX + dx + ox;
      dy = baseY + dy + oy;

      if (step >= lifespan) continue;

      int ageFraction = (step << 10) / lifespan;

      if (ageFraction >= 1024) continue;

      int dot = 5 * ageFraction >> 10;

      // Dot radius follows 0, 1, then 4 - dot for 2..4, giving 2, 1 and 0.
      if (dot > 1) dot = 4 - dot;

      graphics.setColor(Palette.debrisColors[6 * ageFraction >> 10]);
      fillCircle(graphics, (dx - viewX + (11 << 12) << 4) >> 12, ((40448 + viewY - dy) << 4) >> 12,  dot);
    }
  }

    /**
     * Draws the particle burst of an effect.
     */
    public static final void drawExhaust(ParticleEffect effect) {
        Graphics gfx = graphics;
        int density = effect.particleCount;

        int radius = 8;
        boolean heated = effect.heat > 0;
        if (heated) {
            radius = 5 + effect.heat / 20;
        }

        int angle = effect.angle;
        // Reseeding with the angle before the loop makes the ParticleEffect.random draws below depend on the
        // angle, so the burst layout does not change from frame to frame unless the angle does.
        ParticleEffect.setSeed(angle);

        // Progress of the effect in 1/1024 units. For example, age 5 of lifetime 10 gives 512. The
        // lifetime must be nonzero.
        int progress = (effect.getAge() << 10) / effect.getLifetime();

        int originX = bodyX[effect.bodyIndex];
        int originY = bodyY[effect.bodyIndex];

        // offset by radius 5
        int directionX = sinScaled(angle, 1024);
        // The +90 gives the quarter-turn partner of the first value, so the pair forms a direction
        // vector scaled by 1024.
        int directionY = -sinScaled(angle + 90, 1024);
        int emitterX = originX + 5 * directionX;
        int emitterY = originY + 5 * directionY;

        for (int i = 0; i < density; i++) {
            int distance = 5000 + ParticleEffect.nextRandom(effect.spread);
            int div = 512 + ParticleEffect.nextRandom(512);

            // The shift by 10 removes the 1024 scale of the direction vector.
            int fullTravelX = distance * directionX >> 10;
            int fullTravelY = distance * directionY >> 10;

            // Particles travel outward in proportion to progress. At scale 512 they are halfway to
            // their full distance.
            int travelX = fullTravelX * progress >> 10;
            int travelY = fullTravelY * progress >> 10;

            int maxDrift = 256;
            int drift = -maxDrift + ParticleEffect.nextRandom(2 * maxDrift);
            if (heated) {
                drift >>= 1;
            }

            // The drift is applied perpendicular to the travel direction, which is (-y, x).
            int driftX = (-travelY >> 10) * drift;
            int driftY = (travelX >> 10) * drift;

            int realX = emitterX + travelX + driftX;
            int realY = emitterY + travelY + driftY;

            // Each particle lives only while progress is below its random threshold of 512 to
            // 1023. After that it is skipped.
            if (progress < div) {
                // Here div is rescaled to progress relative to that threshold, in 1/1024 units.
                div = (progress << 10) / div;
                if (div < 1024) {
                    int spriteRadius = div * radius >> 10;

                    int halfRadius = radius >> 1;
                    if (spriteRadius > halfRadius - 1) {
                        spriteRadius = radius - 1 - spriteRadius;
                    }

                    // With div below 1024 this index is 0 to 2, since 3 * 1023 >> 10 = 2. Both
                    // palettes need at least 3 entries.
                    int paletteIndex = 3 * div >> 10;
                    int color = heated ? Palette.heatColors[paletteIndex] : Palette.dustColors[paletteIndex];
                    gfx.setColor(color);

                    // World to screen transform used throughout: offset from the view, add a fixed
                    // bias, then divide by 256 (<<4 >>12). A world x equal to viewX lands at 45056
                    // * 16 >> 12 = 176. Screen y grows as world y falls.
                    fillCircle(gfx, realX - viewX + 45056 << 4 >> 12, 40448 + viewY - realY << 4 >> 12, spriteRadius);
                }
            }
        }
    }

    /**
     * Fills a rough circle made of three rectangles.
     */
    public static final void fillCircle(Graphics g, int cx, int cy, int r) {
        // Half width of the inner square is about 0.7 of the radius. For example, r = 10 gives 10
        // * 180 >> 8 = 7.
        int innerHalfWidth = r * 180 >> 8;
        // One tall rectangle plus two side strips form a plus-shaped outline. Radii of 0 or 1 fall
        // back to a single r-by-r square.
        if (r > 1) {
            fillRect(g, cx - innerHalfWidth, cy - r, innerHalfWidth << 1, r << 1);
            fillRect(g, cx - r, cy - innerHalfWidth, r - innerHalfWidth, (innerHalfWidth << 1));
            fillRect(g, cx + innerHalfWidth, cy - innerHalfWidth, r - innerHalfWidth, (innerHalfWidth << 1));
        } else {
            fillRect(g, cx - r, cy - r, r, r);
        }
    }

    public static final void initLayout(boolean canvasInit) {
        bannerTimer = -1;
        // lapIndex must be at least 1. The last reached segment supplies the starting position.
        int lastMarkerX = markers[markerCount - 1].x << 4;
        lastSegmentX = lastMarkerX >> 12;

        // Each track column is 32 pixels wide, so the whole track is roadColumnCount * 32 pixels.
        trackWidthPx = roadColumnCount << 5;
        groundSpriteIndex = 104 + theme;
        // Themes other than 0 to 2 leave bandHeight and groundTileWidth at their previous values.
        switch (theme) {
            case 0:
                bandHeight = 118;
                groundTileWidth = 176;
                break;
            case 1:
                bandHeight = 132;
                groundTileWidth = 176;
                break;
            case 2:
                bandHeight = 124;
                groundTileWidth = 176;
                break;
        }

        // The car is respawned only on a fresh layout in modes 0 and 1, not when the canvas is
        // being set up.
        if (!canvasInit && (gameMode == 0 || gameMode == 1)) {
            ParticleEffect.addFinishFountains(markers[markerCount - 1].x, markers[markerCount - 1].y);
        }
    }

    public static final void drawScene() {
        pushClip(309260714300L);
        drawBackdrop();

        // cameraLeftPixel and cameraTopPixel are the screen scroll of world origin (0, 80896), negated. Objects
        // and road subtract them to get screen positions.
        cameraLeftPixel = -(0 - viewX + 45056 << 4 >> 12);
        cameraTopPixel = -(40448 + viewY - 80896 << 4 >> 12);

        playerScreenX = bodyX[0] - viewX + 45056 << 4 >> 12;

        if (gameMode != 2) {
            secondCarScreenX = bodyX[5] - viewX + 45056 << 4 >> 12;
        }

        drawObjects(false);
        if (gameMode == 0 || gameMode == 1) {
            drawStartFinishFlag(false);
        }

        ParticleEffect.render();

        drawRoad();

        if (gameMode != 2 && opponentVisible) {
            drawVehicle(5, 6, 7, 9, 8, opponentCrashed, energy > 0);
        }

        // While the music count is 41, the player vehicle blinks, toggling every 200 ticks.
        if (getBankIndex() == 41) {
            playerVisible = ((getCurrentTime() / 200) & 0x01) == 0;
        }

        if (playerVisible) {
            drawVehicle(0, 1, 2, 4, 3, playerCrashed, pressure > 0);
        }

        drawObjects(true);

        if (gameMode != 2) {
            drawStartFinishFlag(true);
        }

        popClip();
    }

    /**
     * Draws the flag on its pole at the last segment.
     */
    public static final void drawStartFinishFlag(boolean foreground) {
        graphics.setColor(5588036);
        TrackMarker lastMarker = markers[markerCount - 1];

        int x = lastMarker.x - viewX + 45056 << 4 >> 12;
        int markerY = lastMarker.y;
        int y = 40448 + viewY - markerY << 4 >> 12;

        int flagOffset = 32;

        int xShift = foreground ? -flagOffset : flagOffset;
        int yShift = foreground ? 0 : -(flagOffset >> 1);

        int frameSize = flagOffset << 1;
        int barLength = frameSize >> 1;

        drawFrame(graphics, 100, x + xShift, y - barLength + (yShift >> 1));

        drawLine(graphics, x + xShift, y + (frameSize >> 1) + yShift, x + xShift, y - barLength + (yShift >> 1));
        drawLine(graphics, x + xShift - 1, y + (frameSize >> 1) + yShift, x + xShift - 1, y - barLength + (yShift >> 1));
    }

    public static final void drawObjects(boolean foregroundPass) {
        Graphics gfx = graphics;

        for (int i = 0; i < objectCount; i++) {
            // Two passes are made: false draws unflagged objects before the car and road, true
            // draws flagged ones on top.
            if (foregroundPass == isObjectInBackground(i)) continue;

            int x = objectX[i] - cameraLeftPixel;
            int y = objectY[i] - cameraTopPixel;

            int objectSize = 64;

            // Objects are culled with a 64-pixel margin so sprites that extend past their anchor
            // are still drawn near the edges.
            boolean inXBounds = x + objectSize >= 0 && x - objectSize <= screenWidth;
            if (!inXBounds) continue;

            boolean inYBounds = y + objectSize >= 0 && y - objectSize <= screenHeight;
            if (!inYBounds) continue;

            // Kinds 0 to 2 are single sprites. Each theme owns a block of 4 sprite indices.
            if (objectKinds[i] < 3) {
                drawFrame(gfx, 85 + objectKinds[i] + (theme << 2), x, y);
            } else {
                int side = getObjectPoleLean(i);

                // Side 2 gives an upright pole, side 0 a pole leaning 32 pixels left, and any
                // other side a lean to the right.
                int poleLeanX = side == 2?
                        0:
                        (side == 0)? - 32 : 32;

                gfx.setColor(5588036);
                drawLine(gfx, x, y, x + poleLeanX, y - objectSize);
                drawLine(gfx, x - 1, y, x + poleLeanX - 1, y - objectSize);

                drawFrame(gfx, 88 + (theme << 2), x, y);
                drawSpriteFrame(gfx, 97 + getObjectSignSprite(i), x + poleLeanX, y - objectSize, side);
            }
        }
    }

    public static final boolean overlapsView() {
        int viewLt = playerScreenX - screenWidth;
        int viewRt = playerScreenX + screenWidth;

        int carLt = secondCarScreenX - trackLengthPixels;
        int carRt = secondCarScreenX + trackLengthPixels;

        // The car counts as visible if its center or either edge lies within one screen width of
        // playerScreenX.
        boolean carInside = secondCarScreenX > viewLt && secondCarScreenX < viewRt;
        boolean leftInside = carLt > viewLt && carLt < viewRt;
        boolean rightInside = carRt > viewLt && carRt < viewRt;
        if (carInside || leftInside || rightInside) return true;

        return false;
    }

    public static final void drawVehicle(int carIndex, int rearWheel, int frontWheel, int riderBody, int crashedRiderBody, boolean crashed, boolean boosting) {
        Graphics gfx = graphics;

        int dx = 0;

        // outside mode 2 the second car is drawn only near the view, shifted when far from the first one
        if (gameMode != 2) {
            boolean viewable = carIndex == 5 && overlapsView();
            if (!viewable && carIndex == 5) return;
            if (viewable) {
                // If the second car is more than 1024 pixels from the first, it is pulled half its
                // width toward it.
                if ((secondCarScreenX > playerScreenX && secondCarScreenX - playerScreenX > 1024)
                        || (secondCarScreenX < playerScreenX && playerScreenX - secondCarScreenX > 1024)) {
                    dx = secondCarScreenX > playerScreenX ? -trackLengthPixels : trackLengthPixels;
                }
            }
        }

        int chassisScreenX = (bodyX[carIndex] - viewX + 45056 << 4 >> 12) + dx;
        int chassisScreenY = 40448 + viewY - bodyY[carIndex] << 4 >> 12;
        // body angle as one of 32 rotation frames
        int rotationFrame = (57 * bodyAngle[carIndex] >> 12 << 5) / 360 & 0x0000001f;

        if (vehicleType == 1) {
            drawSpriteFrame(graphics, getChassisSpriteIndex(carIndex), chassisScreenX, chassisScreenY, rotationFrame);
        }

        int rearWheelX = (bodyX[rearWheel] - viewX + 45056 << 4 >> 12) + dx;
        int rearWheelY = 40448 + viewY - bodyY[rearWheel] << 4 >> 12;

        // rotation frame taken from the horizontal position
        int wheelFrame = Math.abs(bodyX[rearWheel]) >> 11;

        int wheelSprite = getWheelSpriteIndex(carIndex) ;

        drawSpriteFrame(gfx, wheelSprite, rearWheelX, rearWheelY, wheelFrame);

        if (vehicleType == 0) {
            gfx.setColor(getTint(carIndex));

            // joints
            drawLine(gfx, rearWheelX, rearWheelY, chassisScreenX, chassisScreenY);
            drawLine(gfx, rearWheelX + 1, rearWheelY, chassisScreenX + 1, chassisScreenY);
        }

        int frontWheelX = (bodyX[frontWheel] - viewX + 45056 << 4 >> 12) + dx;
        int frontWheelY = 40448 + viewY - bodyY[frontWheel] << 4 >> 12;

        drawSpriteFrame(gfx, wheelSprite, frontWheelX, frontWheelY, wheelFrame);

        // point on body riderBody, rotated by its angle from a zero offset
        int rlAngle = 57 * bodyAngle[riderBody] >> 12;
        // With zero offsets the rotation terms vanish and the point equals body riderBody's position.
        // Setting the offsets would move it around the body.
        int rlOffsetX = 0;
        int rlOffsetY = 0;
        int rlWorldX = bodyX[riderBody] + (int) ((long) sin((rlAngle + 90) * 5825 >> 12) * rlOffsetX >> 16)
                - (int) ((long) sin(rlAngle * 5825 >> 12) * rlOffsetY >> 16);
        int rlWorldY = bodyY[riderBody] + (int) ((long) sin((rlAngle + 90) * 5825 >> 12) * rlOffsetY >> 16)
                + (int) ((long) sin(rlAngle * 5825 >> 12) * rlOffsetX >> 16);
        int rlX = (rlWorldX - viewX + 45056 << 4 >> 12) + dx;
        int rlY = 40448 + viewY - rlWorldY << 4 >> 12;

        if (vehicleType == 0) {
            drawLine(gfx, frontWheelX, frontWheelY, rlX, rlY);
            drawLine(gfx, frontWheelX + 1, frontWheelY, rlX + 1, rlY);
        }

        if (vehicleType == 0) {
            drawSpriteFrame(graphics, getChassisSpriteIndex(carIndex), chassisScreenX, chassisScreenY, rotationFrame);
        }

        int riderPose = carIndex == 0 ? playerRiderPose : opponentRiderPose;

        if (!crashed) {
            drawSpriteFrame(graphics, getRiderSprite(carIndex, riderPose), rlX, rlY, rotationFrame);
        } else {
            // same rotation for body rr
            int rrAngle = 57 * bodyAngle[crashedRiderBody] >> 12;
            int rrOffsetX = 0;
            int rrOffsetY = 0;
            int rrWorldX = bodyX[crashedRiderBody] + (int) ((long) sin((rrAngle + 90) * 5825 >> 12) * rrOffsetX >> 16)
                    - (int) ((long) sin(rrAngle * 5825 >> 12) * rrOffsetY >> 16);
            int rrWorldY = bodyY[crashedRiderBody] + (int) ((long) sin((rrAngle + 90) * 5825 >> 12) * rrOffsetY >> 16)
                    + (int) ((long) sin(rrAngle * 5825 >> 12) * rrOffsetX >> 16);
            int rrX = (rrWorldX - viewX + 45056 << 4 >> 12) + dx;
            int rrY = 40448 + viewY - rrWorldY << 4 >> 12;

            drawSpriteFrame(graphics, getRiderSprite(carIndex, riderPose), rrX, rrY, rotationFrame);
        }

        // The banner countdown takes priority over the boost icon. Its frame is the remaining
        // timer value, and it is reduced by one per draw.
        if (carIndex == 0 && bannerTimer > -1) {
            drawSpriteFrame(gfx, 65, chassisScreenX, chassisScreenY - 64, bannerTimer);
            bannerTimer--;
        } else {
            if (boosting) {
                int frame = 65;
                if (gameMode == 1 && carIndex == 5) {
                    frame = 66;
                }

                drawFrame(gfx, frame, chassisScreenX, chassisScreenY - 64);
            }
        }
    }

    /**
     * Gets the sprite index drawn at the rider point.
     */
    public static final int getRiderSprite(int carIndex, int riderPose) {
        return carIndex != 0?
                gameMode == 1?
                        33 + riderPose:
                        21 + (opponentRiderVariant * 3) + riderPose:
                14 + riderPose;
    }

    /**
     * Gets the color of the joint lines.
     */
    public static final int getTint(int carIndex) {
        return carIndex == 0 || gameMode != 1?
                0:
                11184810;
    }

    /**
     * Gets the sprite index drawn at both wheel points.
     */
    public static final int getWheelSpriteIndex(int carIndex) {
        return carIndex == 0 || gameMode != 1?
                vehicleType == 1?
                        48:
                        40:
                vehicleType == 1?
                        49:
                        41;
    }

    /**
     * Gets the sprite index drawn at the main body point.
     */
    public static final int getChassisSpriteIndex(int carIndex) {
        return carIndex == 0 || gameMode != 1?
                carIndex != 0 && gameMode == 0?
                        vehicleType == 1?
                                51 + opponentVehicleVariant:
                                43 + opponentVehicleVariant:
                        vehicleType == 1?
                                50:
                                42:
                vehicleType == 1?
                        55:
                        47;
    }

    public static final void drawBackdrop() {
        drawSky(false);
        drawHills(false);
        drawGround(false);
    }

    public static final void drawGround(boolean noScroll) {
        Graphics gfx = graphics;

        int horizon = screenHeight >> 1;

        horizon += bodyY[0] >> 13;
        gfx.setColor(Palette.groundColors[theme]);
        fillRect(gfx,
                0, horizon + (bandHeight >> 1),
                screenWidth, screenHeight - (horizon + (bandHeight >> 1)));

        if (noScroll) return;

        // No scrolling happens on the first frame (clock 0). Camera moves smaller than 400 units
        // are ignored so the backdrop does not jitter.
        int dx = clock == 0? 0: viewX - lastViewX;
        boolean scroll = Math.abs(dx) >= 400;
        if (!scroll) dx = 0;

        // A jump back of more than half the track length (roadColumnCount << 13 world units, which is
        // trackWidthPx * 256) is a wrap to the start, so the track length is added back.
        if (dx < -(roadColumnCount << 13) >> 1) {
            dx += roadColumnCount << 13;
        }

        // The ground layer moves at twice the camera delta.
        groundScrollX -= dx << 1;
        // groundScrollX is kept within (-groundTileWidth, 0] pixels so the tiles always start at or before the
        // left edge.
        if (groundScrollX >> 12 <= -groundTileWidth) groundScrollX += groundTileWidth << 12;
        if (groundScrollX > 0) groundScrollX -= groundTileWidth << 12;

        int px = groundScrollX >> 12;
        // Two extra tiles cover the partial tiles at both ends.
        int count = 2 + screenWidth / groundTileWidth;
        for (int i = 0; i < count; i++) {
            drawFrame(gfx, groundSpriteIndex, px, horizon);
            px += groundTileWidth;
        }
    }

    public static final void drawSky(boolean noScroll) {
        Graphics gfx = graphics;

        int top;
        int h;
        if (theme != 2) {
            top = screenHeight >> 2;
            h = screenHeight >> 2;
            if (noScroll) {
                h = screenHeight - top;
            }

            gfx.setColor(skyColorTop);
            fillRect(gfx, 0, 0, screenWidth, top);
        } else {
            top = 0;
            h = screenHeight >> 2;
            if (noScroll) {
                h = screenHeight - top;
            }

            gfx.setColor(skyColorBottom);
            fillRect(gfx, 0, h, screenWidth, (screenHeight >> 1) - h);
        }

        int y = top;
        int paddingLt = 0;

        // gradient from the top sky color to the bottom one in 4-pixel bands
        for (int yAccum = 0; yAccum < h; yAccum += 4) {
            // Blend factor 0 to 255. For example, h = 60 and yAccum = 30 give 128, the midpoint
            // color.
            int yFactor = (yAccum << 8) / h;

            gfx.setColor(blendColor(skyColorTop, skyColorBottom, yFactor));
            fillRect(gfx, paddingLt, y, screenWidth, 4);
            y += 4;
        }
    }

    /**
     * Draws the hills in the game.
     *
     * @param noScroll whether the fill below the hills reaches the bottom of the screen
     */
    public static final void drawHills(boolean noScroll) {
        Graphics gfx = graphics;

        int y = 0;
        int imageWidth = 0;
        int imageHeight = 0;

        int hillSpriteBase = 101;
        int imgIndex = hillSpriteBase + theme;

        if (isRestricted()) {
            y = screenHeight >> 3;
        } else {
            y = screenHeight / 3 - screenHeight / 12;
        }

        switch (theme) {
            case 0:
                imageWidth = 320 + 32;
                imageHeight = 50 + 40;
                break;
            case 1:
                imageWidth = 368 + 40;
                imageHeight = 72 + 6;
                break;
            case 2:
                imageWidth = 320 + 32;
                imageHeight = 72 + 6;
                break;
        }

        int dx = clock == 0? 0: viewX - lastViewX;
        boolean scroll = Math.abs(dx) >= 400;
        if (!scroll) dx = 0;

        if (dx < -(roadColumnCount << 13) >> 1) {
            dx += roadColumnCount << 13;
        }

        // Hills move at a quarter of the camera delta, which gives the parallax effect.
        int dist = dx >> 2;
        hillScrollX -= dist;
        // hillScrollX is wrapped into (-imageWidth, 0] pixels, the same as groundScrollX for the ground.
        if (hillScrollX >> 12 <= -imageWidth) hillScrollX += imageWidth << 12;
        if (hillScrollX > 0) hillScrollX -= imageWidth << 12;

        // draw
        int px = hillScrollX >> 12;
        int count = (screenWidth - 1) / imageWidth + 2;
        for (int i = 0; i < count; i++) {
            drawFrame(gfx, imgIndex, px, y);
            px += imageWidth;
        }

        int hillFillColor = Palette.hillColors[theme];

        gfx.setColor(hillFillColor);
        if (!noScroll) {
            fillRect(gfx, 0, y + imageHeight,
                    screenWidth, screenHeight - (screenHeight / 3) - (y + imageHeight));
        } else {
            fillRect(gfx, 0, y + imageHeight, screenWidth, screenHeight - (y + imageHeight));
        }
    }

    public static final void drawRoad() {
        int firstColumn = cameraLeftPixel >> 5;
        int lastVisibleColumn = firstColumn + 12;
        int lastColumn = minOf(lastVisibleColumn, roadColumnCount - 1);

        drawRoadSurface(firstColumn, lastColumn, 0);
        drawRoadDecor(firstColumn, lastColumn, 0);
        // near the end of the track, the start is drawn again after it
        if (lastColumn == roadColumnCount - 1 && lastColumn - firstColumn < 12) {
            // Number of columns still needed to fill 12 past firstColumn after the track end.
            int wrapLastColumn = 12 - (lastColumn - firstColumn);
            drawRoadSurface(0, wrapLastColumn, trackWidthPx);
            drawRoadDecor(0, wrapLastColumn, trackWidthPx);
        }
    }

    public static final void drawRoadSurface(int segStart, int segEnd, int dx) {
        Graphics gfx = graphics;

        int x = segStart * 32 - cameraLeftPixel + dx;
        int h;

        gfx.setColor(roadColor);
        for (int i = segStart; i <= segEnd; i++) {
            int type = roadColumnTypes[i];
            int columnTop = roadColumnTopY[i] - cameraTopPixel;
            // Columns whose top is at or below 316 are off screen and are skipped, but x still
            // advances.
            if (columnTop >= 316) {
                x += 32;
                continue;
            }

            // Types 4 and 9 start the fill 32 pixels lower, types 5 and 10 start it 48 pixels
            // lower.
            if (type == 4 || type == 9) {
                columnTop += 32;
            } else if (type == 5 || type == 10) {
                columnTop += 32 + 16;
            }

            h = (316 - (columnTop - 32));
            fillRect(gfx, x, columnTop + 32, 32, h);
            x += 32;
        }
    }

    public static final void drawRoadDecor(int segStart, int segEnd, int dx) {
        Graphics gfx = graphics;

        int x = segStart * 32 - cameraLeftPixel + dx;
        int xOff = -6;

        for (int i = segStart; i <= segEnd; i++) {
            int type = roadColumnTypes[i];
            int y = roadColumnTopY[i] - cameraTopPixel;
            // Types above 5 reuse the sprite of type minus 5, drawn with flag 1.
            drawSpriteFrame(gfx, getDecorSprite(type), x + xOff, y, type > 5?  1 : 0);
            x += 32;
        }
    }

    public static final int getDecorSprite(int type) {
        // For example, type 7 maps to 2, giving sprite 67 + 6 * theme + 2. Each theme owns 6
        // indices.
        int typeIndex = type > 5? type - 5: type;

        int base = 67;
        int index = base + (theme * 6) + typeIndex;
        return index;
    }

    public static final void drawDownArrow(int fillColor, int borderColor) {
        Graphics gfx = graphics;

        gfx.setColor(borderColor);
        for (int i = 0; i < screenHeight; i++) {
            // Row i starts at x = i and ends i pixels earlier, so the filled area has a diagonal
            // edge.
            drawHLine(gfx, 0 + i, 0 + i, screenWidth - 1 - i);
        }

        gfx.setColor(fillColor);

        // The inner pass is inset by one pixel, leaving a borderColor border around the fillColor fill.
        for (int i = 1; i < screenHeight - 1; i++) {
            drawHLine(gfx, 1 + i, 0 + i, (screenWidth - 1 - 1) - i);
        }
    }

    public static final void drawUpArrow(int fillColor, int borderColor) {
        Graphics gfx = graphics;

        gfx.setColor(borderColor);
        for (int i = 0; i < screenHeight; i++) {
            // This is the same as drawDownArrow, but the rows are mirrored vertically, so the diagonal
            // runs the other way.
            drawHLine(gfx, 0 + i, (screenHeight - 1) - i, (screenWidth - 1) - i);
        }

        gfx.setColor(fillColor);

        for (int i = 1; i < screenHeight - 1; i++) {
            drawHLine(gfx, 1 + i, (screenHeight - 1) - i, ((screenWidth - 1) - 1) - i);
        }
    }

    public static final void drawWhiteDownArrow() {
        Graphics gfx = graphics;
        gfx.setColor(16777215);
        for (int i = 0; i < screenHeight; i++) {
            drawHLine(gfx, 0 + i, 0 + i, (screenWidth - 1) - i);
        }
    }

  // --- Item painters: check boxes and four-bar level sliders ---
  public final void drawCheckBox(Graphics g, int x, int y, int width, int height, int checked){
    paintCheckBox(g, x, y, width, height, checked);
  }

  public final void drawCheckBoxFocused(Graphics g, int x, int y, int width, int height, int checked){
    paintCheckBox(g, x, y, width, height, checked);
  }

  public final void drawSlider(Graphics g, int x, int y, int width, int height, int level){
    paintSlider(g, x, y, width, height, level);
  }

  public final void drawSliderFocused(Graphics g, int x, int y, int width, int height, int level){
    paintSlider(g, x, y, width, height, level);
  }

  /**
   * Splits the width into four equal steps and draws bar 4 at the right end first; bars numbered
   * up to level are drawn white, the rest grey. With width 40, step is 10 and the bars start at
   * x+30, x+20, x+10 and x.
   */
  private static void paintSlider(Graphics g, int x, int y, int width, int height, int level){
    int step = width >> 2;
    int barX = x + 3 * step;
    // bars are drawn right to left; the lit ones are those up to the level
    for(int bar = 4; bar > 0; bar--){
      g.setColor(bar <= level ? 16777215 : 9737108);
      g.drawRect(barX, y, step - 2, height - 2);
      fillRect(g, barX + 2, y + 2, step - 5, height - 5);
      barX -= step;
    }
  }

  /**
   * Clears the box to black first so an unchecked box leaves no fill from an earlier frame.
   */
  private static void paintCheckBox(Graphics g, int x, int y, int width, int height, int checked){
    g.setColor(0);
    fillRect(g, x, y, width - 1, height - 1);
    g.setColor(checked != 0 ? 16777215 : 9737108);
    g.drawRect(x, y, width - 2, height - 2);
    if(checked != 0){
      fillRect(g, x + 2, y + 2, width - 5, height - 5);
    }
  }

  public static final void drawTextBox(){
    PromptTextBox textBox;
    if((textBox = findBankTextBox()) == null){return;}
    pushClip(8444627276005636L);
    textBox.draw(graphics);
    popClip();
    boolean canScrollDown = false;
    pushClip(85006920436940812L);
    if(PromptTextBox.hasMoreBelow){
      canScrollDown = true;
      drawDownArrow(720640, 0);
    }
    popClip();
    boolean canScrollUp = false;
    pushClip(85005786565574668L);
    if(PromptTextBox.hasMoreAbove()){
      canScrollUp = true;
      drawUpArrow(720640, 0);
    }
    popClip();
    // With only one arrow shown, the other arrow slot is drawn with a second colour, so both slots
    // are always painted when either one is active.
    if(canScrollDown && !canScrollUp){
      pushClip(85005786565574668L);
      drawUpArrow(288000, 0);
      popClip();
    }
    if(canScrollUp && !canScrollDown){
      pushClip(85006920436940812L);
      drawDownArrow(288000, 0);
      popClip();
    }
  }

  public static int getHelpTopicCount(){return 6;}

  public static String getHelpTopicTitle(int topic){return getString(205 + topic);}

  public static String getSelectedHelpTopicText(){return getString(192 + helpTopicSelection);}

  /**
   * Rebuilds the cached name only when index differs from lastMenuState; lastMenuState is never
   * assigned here, so the cache is rebuilt on every call unless index equals its initial value.
   */
  public static final String getSelectedHelpTopicTitle(){
    if(helpTopicSelection != lastMenuState){
      textBuffer.setLength(0);
      textBuffer.append(getString(205 + helpTopicSelection));
      cachedHelpTopicTitle = textBuffer.toString();
    }
    return cachedHelpTopicTitle;
  }

  public static String getAppVersionText(){
    String version;
    // getAppProperty returns null when the descriptor has no MIDlet-Version entry, so a fixed text
    // is shown instead.
    if((version = instance.getAppProperty("MIDlet-Version")) == null){
      version = "Not available";
    }
    StringBuffer buf;
    replaceArgument(buf = new StringBuffer(getString(201)), 0, version);
    return buf.toString();
  }

  public static int getItemFlags(int item){
    int kind;
    if((kind = getItemAt(item)) == 24){
      // Kind 24 is packed as a slider item (top nibble 0x2) whose low bits come from
      // getCheatFlags, so drawMenuItem treats it as a level.
      return 0x20005000 | getMusicVolume();
    }
    if(kind >= 48 && kind <= 50){
      // Default for kind 49; kinds 48 and 50 overwrite it below.
      boolean value = lowGravityOn;
      if(kind == 48){
        value = highGravityOn;
      }else if(kind == 50){
        value = maxBoostOn;
      }
      // Kinds 48, 49 and 50 are packed as check-box items (top nibble 0x1) with the setting in bit
      // 0: 48 is high gravity, 50 is max boost, and 49 falls through to low gravity.
      return 0x10000000 | (value ? 1 : 0);
    }
    return 0;
  }

  public static final void drawMenuList(){
    // Screen 7 moves the list down 40 pixels, which leaves room for one row fewer: (248 - 40) / 40
    // = 5 rows, against 248 / 40 = 6 rows otherwise.
    int yOff = getBankIndex() == 7 ? 40 : 0;
    int visible = (248 - yOff) / 40;
    pushClip(5629903281586424L, 0, yOff);
    int sel = getCurrentValue();
    int n = getCurrentLimit();
    // Scroll just far enough to keep the selection visible, then clamp so the last page is full;
    // with n = 10 and visible = 6, scrollTop never goes past 4.
    if(sel < scrollTop){scrollTop = sel;}
    if(sel >= scrollTop + visible){scrollTop = sel - visible + 1;}
    // maxOf keeps scrollTop at 0 when the list has fewer entries than fit on screen.
    if(scrollTop + visible > n){scrollTop = maxOf(0, n - visible);}
    int count = minOf(visible, getCurrentLimit());
    for(int i = 0; i < count; i++){drawMenuItem(i + scrollTop, i, 4);}
    popClip();
    drawScrollArrows(scrollTop, visible, yOff);
  }

  public static final void drawScrollArrows(int first, int visible, int yOff){
    boolean above = false;
    if(first > 0){
      above = true;
      pushClip(85005786565574668L, 0, yOff);
      drawUpArrow(720640, 0);
      popClip();
    }
    boolean below = false;
    // The down arrow appears while rows remain past the last visible one; with 10 entries and 6
    // visible, first values 0 to 3 show it.
    if(first < getCurrentLimit() - visible){
      below = true;
      pushClip(85006920436940812L);
      drawDownArrow(720640, 0);
      popClip();
    }
    // Same pairing as in drawTextBox: when only one direction can scroll, the other arrow slot
    // gets the second colour.
    if(below && !above){
      pushClip(85005786565574668L, 0, yOff);
      drawUpArrow(288000, 0);
      popClip();
    }
    if(above && !below){
      pushClip(85006920436940812L);
      drawDownArrow(288000, 0);
      popClip();
    }
  }

  private static final void drawSelectionSweep(){
    Graphics g;
    (g = graphics).setColor(16777215);
    selectionSweepPhase++;
    int half = screenWidth >> 1;
    // The sweep position wraps over screenWidth plus four half-widths minus 2, so the
    // eight-segment band moves fully off one edge before it starts again. selectionSweepPhase is reset
    // whenever the selected item changes.
    int fx = selectionSweepPhase * (screenWidth / 6) % (screenWidth + (half << 3) - 2);
    int step = half >> 3;
    for(int i = 0; i < 8; i++){
      int brightnessStep;
      // Brightness rises over segments 0 to 3 and falls over 4 to 7, going from 175 up to 255 at
      // the middle; 175 + 20 * 4 stays within the 0 to 255 channel range.
      if(i < 4){
        brightnessStep = i;
      }else{
        brightnessStep = 8 - i;
      }
      int grayLevel = 175 + 20 * brightnessStep;
      g.setColor(grayLevel, grayLevel, grayLevel);
      drawHLine(g, fx - half, 0, fx - half + step);
      // The bottom edge mirrors the top one horizontally, so the two bands run in opposite
      // directions.
      drawHLine(g, screenWidth - (fx - half + step), screenHeight - 1, screenWidth - (fx - half));
      fx += step;
    }
  }

  private static final void drawMenuItem(int item, int row, int yOff){
    pushClip(5629903281586216L, 0, row * rectHeight(5629903281586216L) + yOff);
    Graphics g = graphics;
    boolean selected = item == getCurrentValue();
    if(selected){
      g.setColor(9474192);
      drawHLine(g, 1, 0, screenWidth - 2);
      drawHLine(g, 1, screenHeight - 1, screenWidth - 2);
      g.setColor(4868682);
      drawHLine(g, 1, 1, screenWidth - 2);
      drawHLine(g, 1, screenHeight - 2, screenWidth - 2);
      g.setColor(3158064);
      fillRect(g, 1, 2, screenWidth - 2, screenHeight - 3);
      g.setColor(0);
      fillRect(g, 2, screenHeight >> 1, screenWidth - 4, (screenHeight >> 1) - 3);
      // A new selection restarts the sweep from the left edge.
      if(item != lastSelected){
        selectionSweepPhase = 0;
        lastSelected = item;
      }
      drawSelectionSweep();
    }
    String label;
    // Entries equal to string 171 are shown with gameLinkName in their place.
    if((label = getCurrentText(item)).equals(getString(171))){
      label = gameLinkName;
    }
    // Screen 7 shows strings 214 and 215 instead of strings 157 and 160.
    if(getBankIndex() == 7){
      if(label.equals(getString(157))){
        label = getString(214);
      }else if(label.equals(getString(160))){
        label = getString(215);
      }
    }
    String text = mapLabelKey(label);
    int labelX = screenWidth >> 4;
    int value;
    // the top nibble of the value tells the item kind: 0x2 slider, 0x1 check box
    if(((value = valueAt(item)) & 0xf0000000) == 536870912){
      int icon = selected ? 10 : 9;
      drawSpriteFrame(g, icon, labelX + (drawText(1, text, labelX, screenHeight >> 1, 6) + (screenWidth >> 4)), screenHeight - getSpriteHeight(icon) >> 1, value & 0xfff);
    }else if((value & 0xf0000000) == 268435456){
      int icon = selected ? 8 : 7;
      drawSpriteFrame(g, icon, labelX, screenHeight - getSpriteHeight(icon) >> 1, value & 1);
      drawText(1, text, labelX + (getSpriteWidth(icon) + (screenWidth >> 4)), screenHeight >> 1, 6);
    }else{
      drawText(1, text, labelX, screenHeight >> 1, 6);
    }
    boolean locked = false;
    boolean completed = false;
    if(text.equals(getString(188))){
      // Entry 188 stays locked until both firstVehicleCupProgress and secondVehicleCupProgress are at least 2.
      locked = firstVehicleCupProgress < 2 || secondVehicleCupProgress < 2;
    }else if(text.equals(getString(181))){
      completed = isCupWon(item);
    }else if(text.equals(getString(182))){
      locked = isClassLocked(0, 1);
      completed = isCupWon(item);
    }else if(text.equals(getString(183))){
      locked = isClassLocked(1, 0);
      completed = isCupWon(item);
    }else if(text.equals(getString(184))){
      locked = isClassLocked(1, 1);
      completed = isCupWon(item);
    }
    if(locked || completed){
      pushClip(77687531660247062L);
      drawFrame(g, locked ? 62 : 63, screenWidth >> 1, screenHeight >> 1);
      popClip();
    }
    popClip();
  }

  public static final int getSelectedTrackIndex(){return trackChoice;}

  public static final void drawClassRecordList(){
    int size = getVehicleClassCount();
    pushClip(8444644455874812L);
    // The level list always has 6 rows of room, so the offset is clamped to keep the final page
    // full; getVehicleClassCount returns 4, which keeps the offset at 0.
    if(classListScrollTop + 6 > size){classListScrollTop = maxOf(0, size - 6);}
    int count = minOf(6, size);
    for(int i = 0; i < count; i++){drawClassRecordRow(i + classListScrollTop, i, 0);}
    popClip();
    drawScrollArrows(classListScrollTop, 6, 0);
  }

  private static final void drawClassRecordRow(int classIndex, int row, int yOff){
    pushClip(8444644455874590L, 0, row * (rectHeight(8444644455874590L) + 7) + yOff);
    // Palette.levelRowColors is indexed by level, so it needs at least as many entries as getVehicleClassCount
    // returns.
    fillScreen(Palette.levelRowColors[classIndex]);
    drawText(2, getString(181 + classIndex), screenWidth >> 4, screenHeight >> 1, 6);
    String text = getString(34);
    // Mode 1 shows a time and mode 2 a best score; string 34 stays in place when no record exists
    // (-1) or in any other mode.
    if(gameMode == 1){
      int bestTime;
      if((bestTime = getBestTimeAt(classIndex, trackChoice)) != -1){
        text = formatTime(minutesOf(bestTime), secondsOf(bestTime), hundredthsOf(bestTime));
      }
    }else{
      int bestScore;
      if(gameMode == 2 && (bestScore = getBestScoreAt(classIndex, trackChoice)) != -1){
        text = String.valueOf(bestScore);
      }
    }
    drawText(2, text, screenWidth - (screenWidth >> 4), screenHeight >> 1, 10);
    popClip();
  }

  public static String getPlaceholder(){return null;}

  public static int getVehicleClassCount(){return 4;}

  public static final void drawBracketList(boolean primary){
    int size = getBracketMatchCount();
    pushClip(8444644455874812L);
    if(bracketScrollTop + 3 > size){bracketScrollTop = maxOf(0, size - 3);}
    int count = minOf(3, size);
    for(int i = 0; i < count; i++){drawBracketMatch(i + bracketScrollTop, i, primary);}
    popClip();
    drawScrollArrows(bracketScrollTop, 3, 0);
  }

  private static final void drawBracketMatch(int item, int row, boolean primary){
    byte first = primary ? roundFirstRiders[item] : racedRoundFirstRiders[item];
    byte second = primary ? roundSecondRiders[item] : racedRoundSecondRiders[item];
    // The first option of the pair counts as active when roundWinners holds its key; the second
    // option is marked whenever the first one is not.
    boolean firstWon = roundWinners[item] == first;
    pushClip(8444644455874624L, 0, row * rectHeight(8444644455874624L) + 30);
    drawBracketEntry(8444644455874590L, 14637093939052574L, 73746839037542430L, 6842216, 8882055, first, primary, firstWon);
    drawBracketEntry(8444773304893470L, 14637222788071454L, 73746967886561310L, 4473924, 7039851, second, primary, !firstWon);
    popClip();
  }

  public static final void drawBracketEntry(long rowSection, long nameSection, long markSection, int nameColor, int markColor, int riderId, boolean primary, boolean marked){
    pushClip(rowSection);
    fillScreen(nameColor);
    pushClip(nameSection);
    drawText(2, getString(getRacerNameStringId(false, riderId)), 0, screenHeight >> 1, 6);
    popClip();
    pushClip(markSection);
    fillScreen(markColor);
    // The mark frame is drawn only for the secondary list, never when primary is true.
    if(!primary && marked){
      drawFrame(graphics, 64, screenWidth >> 1, screenHeight >> 1);
    }
    popClip();
    popClip();
  }

  public static String getPlaceholderText(){return null;}

  /**
   * With pageShift 0 this gives 16 >> 1 = 8 columns; every extra shift halves the count.
   */
  public static int getBracketMatchCount(){return 16 >> racedRoundIndex >> 1;}

  public static final void drawStandingsList(){
    int n = getStandingsRowCount();
    pushClip(8444644455874812L);
    // Eight rows are visible and getStandingsRowCount returns 16, so listOffset stays between 0 and 8.
    if(standingsScrollTop + 8 > n){standingsScrollTop = maxOf(0, n - 8);}
    int count = minOf(8, n);
    for(int i = 0; i < count; i++){drawStandingsRow(i + standingsScrollTop, i);}
    popClip();
    drawScrollArrows(standingsScrollTop, 8, 0);
  }

  private static final void drawStandingsRow(int item, int row){
    pushClip(8444644455874590L, 0, row * rectHeight(8444644455874590L) + 6);
    // Rows alternate colours by item parity, not by screen row, so the striping stays with each
    // item while scrolling.
    int bg = (item & 1) == 0 ? 6842216 : 4473924;
    int fg = (item & 1) == 0 ? 8882055 : 7039851;
    fillScreen(bg);
    pushClip(14637093939052574L);
    drawText(2, getString(getRacerNameStringId(false, standingsOrder[item])), 0, screenHeight >> 1, 6);
    popClip();
    pushClip(73746839037542430L);
    fillScreen(fg);
    // standingsOrder[item] indexes keyValues, so every standingsOrder entry has to be a valid keyValues index.
    String text = String.valueOf(riderPoints[standingsOrder[item]]);
    int width = textWidth(2, text);
    drawText(2, text, (screenWidth >> 1) - (width >> 1), screenHeight >> 1, 6);
    popClip();
    popClip();
  }

  public static String getSecondPlaceholder(){return null;}

  public static int getStandingsRowCount(){return 16;}

  public static final void clearBackground(){drawBackground(false);}

  public static final void drawBackground(boolean tiled){
    fillScreen(8912896);
    if(tiled){
      Graphics g = graphics;
      for(int i = 0; i < 6; i++){
        for(int j = 0; j < 7; j++){
          drawFrame(g, 12, i << 6, j << 6);
        }
      }
    }
  }

  public static final void drawContentPanel(){
    pushClip(2815024666771764L);
    Graphics g;
    (g = graphics).setColor(1118481);
    // Two overlapping fills leave the 10 by 10 bottom-right corner open; the diagonal and the loop
    // below draw the cut corner there.
    fillRect(g, 0, 0, screenWidth - 10, screenHeight);
    fillRect(g, 0, 0, screenWidth, screenHeight - 10);
    pushClip(5629817382240544L);
    for(int i = 0; i < 5; i++){
      for(int j = 0; j < 5; j++){
        drawFrame(g, 11, i << 6, j << 6);
      }
    }
    g.setColor(5789784);
    g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
    drawLine(g, screenWidth - 10, screenHeight - 1, screenWidth - 1, screenHeight - 10);
    // Screens 7 and 28 shorten the region by 40 pixels from the top, matching the offset used in
    // drawMenuList.
    int topInset = getBankIndex() != 7 && getBankIndex() != 28 ? 0 : 40;
    pushClip(290, 18 + topInset, 8, 252 - topInset);
    fillScreen(1118481);
    popClip();
    popClip();
    g.setColor(1118481);
    for(int i = 0; i < 10; i++){
      drawVLine(g, 322 + i, screenHeight - 10 - 1, screenHeight - i - 2);
      drawVLine(g, 322 - i - 1, screenHeight - 20 + i + 1, screenHeight - 1);
    }
    popClip();
  }

  public static final void drawScreenHeader(String title, String subtitle, boolean arrows, boolean locked, boolean completed){
    Graphics g = graphics;
    // A null title draws the plain panel with a 16-pixel slanted right edge; any other title draws
    // the titled panel, where the subtitle and arrows are optional.
    if(title == null){
      pushClip(23068770L);
      g.setColor(0);
      fillRect(g, 0, 0, 336, screenHeight - 1);
      for(int i = 0; i < 16; i++){
        drawVLine(g, 336 + i, 0, screenHeight - 1 - i);
      }
      g.setColor(5789784);
      drawHLine(g, 0, screenHeight - 1, 336);
      drawHLine(g, 0, screenHeight - 3, 336);
      g.setColor(9671571);
      drawHLine(g, 0, screenHeight - 2, 336);
      g.setColor(5789784);
      drawLine(g, 336, screenHeight - 1, 352, screenHeight - 1 - 16);
      drawLine(g, 336, screenHeight - 3, 352, screenHeight - 3 - 16);
      g.setColor(9671571);
      drawLine(g, 336, screenHeight - 2, 352, screenHeight - 2 - 16);
      pushClip(4503616828211288L);
      drawFrame(g, 0, screenWidth >> 1, screenHeight >> 1);
      popClip();
    }else{
      pushClip(2814784148602936L);
      int slantStartX = screenWidth - screenHeight;
      g.setColor(1118481);
      fillRect(g, 0, 0, slantStartX, screenHeight);
      for(int i = 0; i < screenHeight; i++){
        drawVLine(g, slantStartX + i, i, screenHeight);
      }
      pushClip(10133176487378978L);
      drawText(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 6);
      if(locked || completed){
        drawFrame(g, locked ? 62 : 63, screenWidth - 44, screenHeight >> 1);
      }
      popClip();
      pushClip(5629740071649282L);
      fillScreen(12124161);
      popClip();
      if(subtitle != null){
        pushClip(10133288156528666L);
        int width = textWidth(2, subtitle);
        g.setColor(1118481);
        fillRect(g, 0, screenHeight >> 2, width, screenHeight - 1);
        drawText(g, 0, 0, screenWidth, screenHeight, subtitle, 2, 2, 6);
        popClip();
      }
      if(arrows){
        g.setColor(720640);
        pushClip(6755511110729742L);
        for(int i = 0; i < 4; i++){
          drawVLine(g, 0 + i, 7 - i, 7 + i);
        }
        popClip();
        pushClip(77687205241815054L);
        for(int i = 0; i < 4; i++){
          drawVLine(g, screenWidth - 1 - i, 7 - i, 7 + i);
        }
        popClip();
      }
    }
    popClip();
  }

  public static final void drawLabeledBox(long boxSection, long iconSection, String text, int icon){
    pushClip(boxSection);
    fillScreen(bannerColor);
    Graphics g;
    (g = graphics).setColor(8289900);
    int textW = textWidth(2, text);
    // The icon adds 22 pixels plus a 1-pixel gap, so text starts at 23; with no icon the text
    // starts at 1. The 4 extra pixels pad the right edge.
    int width = icon != -1 ? textW + 22 + 4 : textW + 4;
    int textX = icon != -1 ? 23 : 1;
    drawHLine(g, 0, 0, width - 1);
    drawHLine(g, 0, screenHeight - 1, width - 1);
    drawVLine(g, width, 1, screenHeight - 2);
    g.setColor(3487021);
    g.fillRect(0, 1, width, screenHeight - 2);
    drawText(2, text, textX, screenHeight >> 1, 6);
    if(icon != -1){
      pushClip(iconSection);
      drawFrame(g, icon, screenWidth >> 1, screenHeight >> 1);
      popClip();
    }
    popClip();
  }

  public static final void drawLabeledBoxRight(long boxSection, long iconSection, String text, int icon){
    pushClip(boxSection);
    fillScreen(bannerColor);
    Graphics g;
    (g = graphics).setColor(8289900);
    int textW = textWidth(2, text);
    // Mirror of drawLabeledBox, anchored to the right edge; the icon allowance here is 23 pixels
    // rather than 22.
    int width = icon != -1 ? textW + 23 + 4 : textW + 4;
    int labelX = screenWidth - width + 3;
    drawHLine(g, screenWidth - width + 1, 0, screenWidth);
    drawHLine(g, screenWidth - width + 1, screenHeight - 1, screenWidth);
    drawVLine(g, screenWidth - width, 1, screenHeight - 2);
    g.setColor(3487021);
    g.fillRect(screenWidth - width + 1, 1, screenWidth, screenHeight - 2);
    drawText(2, text, labelX, screenHeight >> 1, 6);
    if(icon != -1){
      pushClip(iconSection);
      drawFrame(g, icon, screenWidth >> 1, screenHeight >> 1);
      popClip();
    }
    popClip();
  }

  /**
   * playerLeading is refreshed on every call, so leadChanged is true only on the call where isAhead()
   * flips.
   */
  public static final boolean updateChangeFlags(){
    boolean prev = playerLeading;
    playerLeading = isAhead();
    leadChanged = playerLeading != prev;
    // Returns true if a full redraw is due or any single field changed.
    if(!needsUpdate() && !dirtyTime && !dirtyScore && !leadChanged && !lapCounterChanged){
      return false;
    }
    return true;
  }

  /**
   * Picks one of four 16-entry string blocks: large or small, then whether vehicleType is zero. Keys 0
   * to 15 keep the blocks from overlapping, since the starts 69, 85, 101 and 117 are 16 apart.
   */
  public static final int getRacerNameStringId(boolean large, int riderId){
    if(large){
      if(vehicleType == 0){
        return 69 + riderId;
      }
      return 101 + riderId;
    }
    if(vehicleType == 0){
      return 85 + riderId;
    }
    return 117 + riderId;
  }

  public static final void drawRaceHud(){
    if(updateChangeFlags()){
      boolean needsAll = needsUpdate();
      pushClip(23068744L);
      if(needsAll){fillScreen(bannerColor);}
      if(gameMode == 0){
        if(needsAll || leadChanged){
          // Exactly one of the two boxes shows an icon: 56 when playerLeading is set, otherwise 57 +
          // lapIconOffset on the second box.
          int firstIcon = playerLeading ? 56 : -1;
          drawLabeledBox(17191665694L, 562992904405012L, getString(getRacerNameStringId(true, roundFirstRiders[0])), firstIcon);
          int secondIcon = !playerLeading ? 57 + lapIconOffset : -1;
          drawLabeledBox(163220553758L, 563134638325780L, getString(getRacerNameStringId(true, roundSecondRiders[0])), secondIcon);
        }
        if(needsAll || dirtyTime){
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, clockText, -1);
        }
        if(needsAll || lapCounterChanged){
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, lapCounterText, -1);
        }
      }else if(gameMode == 2){
        if(needsAll || dirtyTime){
          drawLabeledBox(17191665694L, 562992904405012L, clockText, -1);
        }
        if(needsAll || dirtyScore){
          // The marker goes on whichever of the two values is ahead; on a tie, trickScore equal
          // to trackBestScore, neither box gets it.
          int firstIcon = trickScore > trackBestScore ? 61 : -1;
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, scoreText, firstIcon);
          int secondIcon = trickScore < trackBestScore ? 61 : -1;
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, recordText, secondIcon);
        }
      }else if(gameMode == 1){
        if(needsAll || lapCounterChanged){
          drawLabeledBox(17191665694L, 562992904405012L, lapCounterText, -1);
        }
        if(needsAll || dirtyTime){
          drawLabeledBox(163220553758L, 563134638325780L, clockText, -1);
        }
        if(needsAll){
          drawLabeledBoxRight(50665659027947550L, 92886926999420948L, recordText, 61);
          drawLabeledBoxRight(50665512999059486L, 92886780970532884L, bestRunTimeText, 56);
        }
      }else if(gameMode == 3 && (needsAll || dirtyTime)){
        drawLabeledBox(17191665694L, 562992904405012L, clockText, -1);
      }
      popClip();
      // The flags are cleared only after a draw pass, so a change stays pending until a pass
      // actually repaints it.
      dirtyTime = false;
      dirtyScore = false;
      leadChanged = false;
      lapCounterChanged = false;
    }
  }

    /**
     * The outer bar is drawn in three steps and the inner bar in two, one pixel further in and two
     * narrower. Lap and second-car markers go on top of both.
     */
    public static final void drawTrackProgressBar() {
        pushClip(11823529587376140L);
        Graphics graphics;
        drawSlantedBar(graphics = AppTHQMXTV.graphics, 0, 2, screenWidth, screenHeight - 4, 8289900, 3);
        drawSlantedBar(graphics, 1, 2, screenWidth - 2, screenHeight - 4, 3487021, 2);
        if (showOpponentMarker) {
            drawProgressMarker(graphics, 5, 16763472);
        }
        if (showPlayerMarker) {
            drawProgressMarker(graphics, 0, 11144192);
        }
        popClip();
    }

    /**
     * Each pass moves the rectangle one pixel right and one up, takes 2 from its width and adds 2
     * to its height, so count passes stack into a stepped, bevelled outline.
     */
    public static final void drawSlantedBar(Graphics graphics, int x, int y, int width, int height, int color, int count) {
        graphics.setColor(color);
        for (int i = 0; i < count; i++) {
            fillRect(graphics, x, y, width, height);
            x++;
            y--;
            width -= 2;
            height += 2;
        }
    }

    public static final void drawProgressMarker(Graphics graphics, int carIndex, int color) {
        // Slots whose angle lies beyond roadColumnCount pages of 8192 units are pulled back by
        // trackLengthWorldUnits, so the marker wraps onto the visible span instead of running off the bar.
        int wrappedX = bodyX[carIndex] > roadColumnCount << 13 ? bodyX[carIndex] - trackLengthWorldUnits : bodyX[carIndex];
        int column;
        // The angle is scaled by 16, its top bits kept and moved into 16.16 fixed point, divided
        // by progressBarScale and returned to an integer column. Columns at or past hudLeft are shifted
        // left by trackLengthPixels.
        if ((column = (wrappedX << 4 >> 12 << 16) / progressBarScale >> 16) >= hudLeft) {
            column -= trackLengthPixels;
        }

        // The marker is 12 pixels wide, so the column is clamped to screenWidth - 13 to keep it
        // fully on screen. Slot 5 is also forced to that right edge whenever opponentFinished is set.
        int x = column <= screenWidth - 12 - 1 && (carIndex != 5 || !opponentFinished) ? column : screenWidth - 12 - 1;
        graphics.setColor(3487021);
        fillRect(graphics, x, 0, 12, 12);
        graphics.setColor(color);
        fillRect(graphics, x + 1, 1, 10, 10);
    }

    public static final void drawRaceMessageBar() {
        advanceMessageQueue();
        // The panel is rebuilt on a phase change or when needsRepaint is set. The flag is cleared
        // before drawing, so a request made while drawing is kept for the next frame.
        if (needsUpdate() || needsRepaint) {
            Graphics graphics = AppTHQMXTV.graphics;
            needsRepaint = false;
            pushClip(1666470379548L);
            fillScreen(3487021);
            graphics.setColor(5855564);
            drawHLine(graphics, 0, 0, screenWidth);
            popClip();
            showQueued();
            pushClip(1666470379548L);
            graphics.setColor(0);
            fillRect(graphics, 332, 1, screenWidth - 332, screenHeight);

            // Each row ends one pixel further left than the one above it, which cuts a diagonal
            // edge left of column 332.
            for (int i = 1; i < screenHeight; i++) {
                drawVLine(graphics, 332 - i, i, screenHeight);
            }

            pushClip(93451418845511686L);
            drawWhiteDownArrow();
            popClip();
            popClip();
        }
    }

    /**
     * Black crosses are filled first, then the corner notches are cut, then the outline lines and
     * inner fill are drawn over them. Changing this order lets the black show through the corners.
     */
    public static final void drawDialogFrame(String text) {
        pushClip(1126372375789746L);
        Graphics graphics;
        (graphics = AppTHQMXTV.graphics).setColor(0);
        fillRect(graphics, 0, 19, screenWidth, screenHeight - 40 + 1);
        fillRect(graphics, 19, 0, screenWidth - 40 + 2, screenHeight);

        int i;
        for (i = 0; i < 20; i++) {
            drawVLine(graphics, 324 + i, screenHeight - 20 - 1, screenHeight + 1 - i);
            drawVLine(graphics, 324 + i, i - 2, 20);
        }

        for (i = 0; i < 20; i++) {
            drawVLine(graphics, i, 20 - i - 3, 19);
            drawVLine(graphics, i, screenHeight - 20, screenHeight - 20 + i + 2);
        }

        graphics.setColor(9605778);
        drawHLine(graphics, 19, screenHeight - 10, 324);
        drawHLine(graphics, 20, 9, 323);
        drawVLine(graphics, 9, 19, screenHeight - 20);
        drawVLine(graphics, screenWidth - 10, 19, screenHeight - 20);
        drawLine(graphics, 19, screenHeight - 10, 9, screenHeight - 20);
        drawLine(graphics, 9, 19, 19, 9);
        drawLine(graphics, screenWidth - 10, 19, screenWidth - 20, 9);
        drawLine(graphics, screenWidth - 10, screenHeight - 20, screenWidth - 20, screenHeight - 10);
        graphics.setColor(5789784);

        // Each loop pass narrows both side columns by one pixel top and bottom, which bevels the
        // inner panel's left and right edges.
        for (i = 0; i < 10; i++) {
            drawVLine(graphics, 20 - i - 1, 10 + i, screenHeight - 10 - 1 - i);
            drawVLine(graphics, screenWidth - 20 + i, 10 + i, screenHeight - 10 - 1 - i);
        }

        fillRect(graphics, 20, 10, screenWidth - 40, screenHeight - 20);
        pushClip(6755957806727306L);
        drawText(AppTHQMXTV.graphics, 0, 0, screenWidth, screenHeight, text, 1, 2, 3);
        popClip();
        popClip();
    }

    public static final void drawEmptySoftKeyBar() {
        fillSoftKeyBar(3342336, true);
    }

    /**
     * A color of -1 means do nothing, and no section is opened for it. A full fill tiles frame 13
     * across the 352x36 bottom bar in 48-pixel steps, with one extra tile so a partial last one is
     * covered.
     */
    public static final void fillSoftKeyBar(int color, boolean full) {
        if (color == -1) {
            return;
        }
        pushClip(softKeyBarRect);
        if (full) {
            Graphics graphics = AppTHQMXTV.graphics;
            int tileCount = softKeyBarWidth / 48 + 1;

            for (int tile = 0; tile < tileCount; tile++) {
                drawFrame(graphics, 13, tile * 48, 0);
            }
        } else {
            fillScreen(color);
        }
        popClip();
    }

    public static final void drawMenuSoftKeyBar() {
        drawSoftKeyBar(3342336, true);
    }

    /**
     * The label strings go through mapSoftKeyLabel before drawing, so a few keys can be swapped
     * for other strings depending on getBankIndex.
     */
    public static final void drawSoftKeyBar(int color, boolean full) {
        pushClip(softKeyBarRect);
        fillSoftKeyBar(color, full);
        pushClip(softKeyLabelRect);
        String first = getPrimaryLabel();
        String second = getSecondaryLabel();

        String firstText = mapSoftKeyLabel(first);
        String secondText = mapSoftKeyLabel(second);
        drawAnchoredText(1, firstText, 6);
        drawAnchoredText(1, secondText, 10);
        popClip();
        popClip();
    }

    public static final void drawProgressMessage(String text) {
        Graphics graphics = AppTHQMXTV.graphics;

        if (text != null) {
            pushClip(3378412706594844L);
            drawAnchoredText(1, text, 3);
            popClip();
        }

        drawProgressBox(graphics, 2, counters[1], counters[0]);
    }

    public static final void drawProgressBox(Graphics graphics, int margin, int value, int max) {
        pushClip(14637536323829782L);
        fillScreen(0);
        graphics.setColor(12124161);
        graphics.drawRect(margin, margin, screenWidth - (margin << 1) - 1, screenHeight - (margin << 1) - 1);
        int filled;
        int total;
        // A zero max gives an empty bar over a total of 1, which keeps the division below away
        // from zero.
        if (max == 0) {
            filled = 0;
            total = 1;
        } else {
            // The bar advances at double rate for the first half of max and at single rate after
            // it, against a total of 1.5 * max. For max = 100: value 50 gives 100 of 150, and
            // value 100 gives 150 of 150, a full bar.
            if (value <= max >> 1) {
                filled = value << 1;
            } else {
                filled = (max >> 1) + value;
            }
            total = max * 3 >> 1;
        }

        // The bar always shows at least a sixteenth of the screen width, and minOf caps the fill
        // at total so a value above max cannot overflow the frame.
        int barEnd = (margin << 1) + (screenWidth >> 4) + (screenWidth - (margin << 1) - (screenWidth >> 4)) * minOf(filled, total) / total;
        graphics.setColor(12124161);
        fillRect(graphics, margin << 1, margin << 1, barEnd - (margin << 2), screenHeight - (margin << 2));
        popClip();
    }

    public static final void showTrackSelectScreen(String text) {
        int selection = getSelectedTrackIndex();
        // The list is redrawn only on a phase change or when the selection moves. lastDrawnTrackSelection records
        // the last drawn selection for the next comparison.
        if (needsUpdate() || lastDrawnTrackSelection != selection) {
            drawMenuBackground();
            drawContentPanel();
            boolean completed = false;
            // Mode 1 takes the first flag from isTrackLocked and the other modes from isFreestyleTrackLocked. Mode
            // 3 then clears it and uses isLessonCompleted as the second flag.
            boolean locked = gameMode == 1 ? isTrackLocked(selection) : isFreestyleTrackLocked(selection);

            if (gameMode == 3) {
                locked = false;
                completed = isLessonCompleted(selection);
            }

            drawScreenHeader(formatLevelLabel(1 + selection), text, true, locked, completed);
            if (gameMode == 3) {
                drawTextBox();
            } else {
                drawClassRecordList();
            }
            lastDrawnTrackSelection = selection;
        }
    }

    public static final void showMenuScreen(String title, String body) {
        // lastDrawnMenuValue caches the last typed value, so the dialog is rebuilt only when that value or the
        // phase changes. The menu list is drawn on every call.
        if (needsUpdate() || lastDrawnMenuValue != getCurrentValue()) {
            lastDrawnMenuValue = getCurrentValue();
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, body, false, false, false);
        }

        drawMenuList();
    }

    public static final void drawMenuBackground() {
        drawBackground(true);
        drawMenuSoftKeyBar();
    }

    public static final void showMessagePanel(String title, String body, boolean locked, boolean completed) {
        if (needsUpdate()) {
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, body, false, locked, completed);
        }
    }

    public static final void showStandingsScreen(String title, String body) {
        if (needsUpdate()) {
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, body, false, false, false);
            drawStandingsList();
        }
    }

    public static final void showBracketScreen(String title, String body, boolean primary) {
        if (needsUpdate()) {
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, body, false, false, false);
            drawBracketList(primary);
        }
    }

    public static final void showTextBoxScreen(String title, String body, boolean locked, boolean completed) {
        if (needsUpdate()) {
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, body, false, locked, completed);
            drawTextBox();
        }
    }

    public static final void showMessageBoxScreen(String title, String subtitle, String message) {
        if (needsUpdate()) {
            drawMenuBackground();
            drawContentPanel();
            drawScreenHeader(title, subtitle, false, false, false);
            drawDialogFrame(message);
        }
    }

    public static final void refreshIfVisible(boolean tiled) {
        if (needsUpdate()) {
            drawBackground(tiled);
        }
    }

    public static final void showProgressScreen(String text, boolean tiled) {
        if (needsUpdate()) {
            drawBackground(tiled);
        }
        drawProgressMessage(text);
    }

    public static final void refreshOnDirty() {
        if (isBarVisible()) {
            drawBackground(true);
        }
        drawEmptySoftKeyBar();
    }

    public static final void drawRaceScreen() {
        drawScene();
        drawRaceHud();
        if (gameMode == 0 || gameMode == 1) {
            drawTrackProgressBar();
        }
        drawRaceMessageBar();
    }

    public static final void drawStartScreen() {
        drawScene();
        drawRaceHud();
        advanceMessageQueue();
        showQueued();
        drawSoftKeyBar(3487021, false);
    }

    public static final void loadGameLink() {
        String enabledValue;
        // The link is turned on only when GameLinkEnabled is exactly "TRUE". The URL and name are
        // read under keys that end in the locale code. A missing name leaves gameLinkName as it was,
        // while a missing URL sets linkUrl to null.
        if ((enabledValue = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(enabledValue)) {
            gameLinkEnabled = true;
            String locale = getLocaleCode();
            linkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(locale).toString());
            String linkName;
            if ((linkName = instance.getAppProperty(new StringBuffer().append("GameLinkName-").append(locale).toString())) != null) {
                gameLinkName = decodeUnicodeEscapes(linkName);
            }
        } else {
            gameLinkEnabled = false;
        }
    }

    public static final int defaultIndex() {
        return 0;
    }

    public static String buildLinkText() {
        StringBuffer buffer = new StringBuffer();
        if (linkShown) {
            buffer.append(getString(212));
        } else {
            buffer.append(getString(211));
        }
        replaceArgument(buffer, 0, linkUrl);
        return buffer.toString();
    }

    public final void handleAction(int action) {
        switch (action) {
            case 1: saveState("mxtvgd"); break;
            case 2: loadState("mxtvgd"); break;
            case 4: startNewRace(); break;
            case 8: resetState(); saveState("mxtvgd"); break;
            case 16: loadLocale(languageListSelection); break;
            case 0x1000000:
                break;
            case 0x2000000:
                break;
            default: break;
        }
    }

    /**
     * Clears the masked bits of pendingLoadActions and counts one more consumed flag in counters[1]. It
     * returns false, and changes nothing, when none of the bits is set.
     */
    public static boolean takePendingLoadAction(int mask) {
        boolean consumed;
        if ((consumed = (pendingLoadActions & mask) != 0)) {
            pendingLoadActions &= ~mask;
            counters[1]++;
        }
        return consumed;
    }
    public static final void resetCounters() {
        clearSlot(0);
        counters[1] = 0;
    }

    public static final int getTrackSceneMask() {
        return 1048576 << readTrackMusic(gameMode, trackNumber);
    }


    public static final int getOpponentRiderSceneMask() {
        return 8 << opponentRiderVariant;
    }

    public static final int getOpponentVehicleSceneMask() {
        if (vehicleType == 0) {
            return 256 << opponentVehicleVariant;
        }
        return 8192 << opponentVehicleVariant;
    }

    /**
     * This toggles the state. While loadFinished, a call clears it and the counters. Otherwise it stores
     * the load actions, and if the scene is loaded it sets loadFinished, runs the garbage collector, waits
     * 100 ms and queues action 65. Any exception from the sleep is ignored.
     */
    public static final void stepLoading(int loadMask, int loadActions) {
        if (loadFinished) {
            loadFinished = false;
            resetCounters();
        } else {
            requestedLoadActions = loadActions;

            if (loadScene(loadMask)) {
                loadFinished = true;
                requestedLoadActions = 0;
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (Throwable t) {}
                setPendingAction(65);
            }
        }
    }

    /**
     * In mode 0, trackNumber is packed as cupIndex * 4 + roundIndex. For example, cupIndex = 2 and roundIndex = 1
     * give 9, which is theme 2. The two lowest bits of colorTableB[0] set opponentRiderVariant, and the
     * remaining bits set opponentVehicleVariant. Mode 2 picks the theme as trackNumber / 2, mode 3 always uses
     * theme 0, and the other modes use trackNumber / 4.
     */
    public static final void loadStageConfig() {
        int themeIndex;
        if (gameMode == 0) {
            trackNumber = (byte)((cupIndex << 2) + roundIndex);
            racedCupIndex = cupIndex;
            racedRoundIndex = roundIndex;
            opponentRiderVariant = roundSecondRiders[0] & 3;
            opponentVehicleVariant = roundSecondRiders[0] >> 2;
            themeIndex = trackNumber >> 2;
        } else {
            themeIndex = gameMode == 3 ? 0 : (gameMode == 2 ? trackNumber >> 1 : trackNumber >> 2);
        }

        theme = themeIndex;
        skyColorTop = ThemeData.skyTopColors[theme];
        skyColorBottom = ThemeData.skyBottomColors[theme];
        // The banner uses the sky-top color rather than a color of its own.
        bannerColor = ThemeData.skyTopColors[theme];
        roadColor = ThemeData.roadColors[theme];
    }
    public static String getFreestyleIntroText() {
        return getString(202);
    }
    /**
     * The sections are separated by "|". firstVehicleCupProgress 0 adds strings 181 and 182 and 1 adds
     * only 182. secondVehicleCupProgress works the same way with 183 and 184. Other values add nothing.
     */
    public static String buildExtrasLockedText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(8));
        textBuffer.append("|");

        if (firstVehicleCupProgress == 0) {
            textBuffer.append("|");
            textBuffer.append(getString(181));
            textBuffer.append("|");
            textBuffer.append(getString(182));
        } else if (firstVehicleCupProgress == 1) {
            textBuffer.append("|");
            textBuffer.append(getString(182));
        }

        if (secondVehicleCupProgress == 0) {
            textBuffer.append("|");
            textBuffer.append(getString(183));
            textBuffer.append("|");
            textBuffer.append(getString(184));
        } else if (secondVehicleCupProgress == 1) {
            textBuffer.append("|");
            textBuffer.append(getString(184));
        }

        return textBuffer.toString();
    }
    public static String buildFreestyleLockedText() {
        textBuffer.setLength(0);
        textBuffer.append(getString(10));
        // The level shown comes from readFreestyleTargetScore at trackNumber - 1. When trackNumber is 0, this
        // passes -1.
        replaceArgument(textBuffer, 0, String.valueOf(readFreestyleTargetScore(trackNumber - 1)));
        return textBuffer.toString();
    }
    public static String getTimeTrialLockedText() {
        return getString(9);
    }
    public static String getVehicleClassText() {
        return vehicleType == 1 ? (vehicleClass == 0 ? getString(12) : getString(13)) : getString(14);
    }
    public static String getModeHelpText() {
        return gameMode == 3 ? getString(56 + trackNumber) : getString(194 + gameMode);
    }
    public static String getChampionshipIntroText() {
        return getString(192);
    }
    public static String buildCupResultText() {
        textBuffer.setLength(0);
        int resultStringId = playerLeadsStandings() ? 46 : 47;
        textBuffer.append(getString(resultStringId));
        if (firstVehicleClassJustUnlocked) {
            textBuffer.append("||");
            textBuffer.append(getString(42));
        }
        if (secondVehicleJustUnlocked) {
            textBuffer.append("||");
            textBuffer.append(getString(43));
        }
        if (secondVehicleClassJustUnlocked) {
            textBuffer.append("||");
            textBuffer.append(getString(44));
        }
        // Message 45 is added only once. soundEnabled is set as a side effect here, so later calls
        // leave the message out.
        if (firstVehicleCupProgress == 2 && secondVehicleCupProgress == 2 && !extrasUnlocked) {
            textBuffer.append("||");
            textBuffer.append(getString(45));
            extrasUnlocked = true;
        }
        return textBuffer.toString();
    }
    public static String getTimeTrialIntroText() {
        return getString(203);
    }
    public static String getTutorialIntroText() {
        return getString(204);
    }
    /**
     * This writes into the shared textBuffer, so its result has to be used before another builder
     * runs.
     */
    public static final String formatLevelLabel(int trackOrdinal) {
        textBuffer.setLength(0);
        textBuffer.append(getString(33));
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(trackOrdinal));
        return textBuffer.toString();
    }

    public static final String mapSoftKeyLabel(String label) {
        if (getBankIndex() == 85) {
            if (label.equals(getString(141))) {
                return getString(218);
            } else {
                return label;
            }
        } else {
            return label;
        }
    }

    public static final void drawResultScreen(boolean fullGameOffer) {
        if (needsUpdate()) {
            fillScreen(8912896);
            pushClip(4503616828211288L);
            drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1);
            popClip();
            int lineH = getFontLineSpacing(0);
            // The first line starts two line-heights above the middle of the screen, plus 5
            // pixels. Each later line moves down by the spacing set below.
            int y = (screenHeight >> 1) - (lineH << 1) + 5;

            drawText(0, getString(0), screenWidth >> 1, y, 3);
            y += lineH << 1;
            drawText(1, getString(fullGameOffer ? 213 : 214), screenWidth >> 1, y, 3);

            if (fullGameOffer) {
                y += lineH << 1;
                drawText(1, getString(216), screenWidth >> 1, y, 3);
            } else {
                y += lineH;
                // The clip region opened by setRegion is closed by the endSection call after the
                // text box. The two have to stay paired.
                pushClip(2, y, screenWidth - 4, screenHeight - y - lineH);
                drawText(graphics, 0, 0, screenWidth, screenHeight, getString(217), 2, 2, 3);
                popClip();
            }

            drawSoftKeyBar(8912896, false);
        }
    }

    public static final void loadDemoFlag() {
        String demoModeValue;
        // Demo mode is on only when Demo-Mode trims to exactly "TRUE". A missing property turns it
        // off.
        demoMode = (demoModeValue = instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(demoModeValue.trim());
    }

    public final String getLiveUrlText() {
        String liveUrl;
        // When VF-Live-URL is missing, "N/A" is put into the message in place of a URL.
        if ((liveUrl = getAppProperty("VF-Live-URL")) == null) {
            liveUrl = "N/A";
        }

        StringBuffer buffer = new StringBuffer();
        if (liveUrlShown) {
            buffer.append(getString(212));
        } else {
            buffer.append(getString(211));
        }
        replaceArgument(buffer, 0, liveUrl);
        return buffer.toString();
    }

    public static final String mapLabelKey(String label) {
        // This substitution happens only when getBankIndex returns 31. Any other key, or any
        // other count, returns the key as it is.
        if (getBankIndex() == 31) {
            if (label.equals(getString(162))) {
                return getString(1);
            }

            if (label.equals(getString(167))) {
                return getString(2);
            }
        }

        return label;
    }

	public static final RuntimeException rethrow(Throwable thrown) {
		// Checked exceptions are wrapped so a caller without a throws clause can rethrow them.
		if (thrown instanceof RuntimeException) {
			return (RuntimeException) thrown;
		}
		if (thrown instanceof Error) {
			throw (Error) thrown;
		}
		return new RuntimeException(thrown.toString());
	}

	public static final int pendingActionMask() {
		// The bits above the low 24 action bits of requestedLoadActions.
		return requestedLoadActions & ~16777215;
	}

	public static final boolean isJustDone() {
		return newRecordSet;
	}

	public final void saveProgress() {
		saveState("mxtvgd");
	}

	public static final void clearSlot(int slot) {
		counters[slot] = 0;
	}
}
