/*
 * Runs a frame-driven game as a numbered state machine: the host calls updateFrame once per frame
 * to advance the current state, then render to draw it. State changes are queued by requestState
 * and applied at the start of the next update. State 0 loads resources one small step per frame
 * while a progress screen is drawn: the string pool, the digit strip, the trig tables, the fire
 * and distance tables, and the level cells. Menu, battle, map and save, pause, help and online
 * name and score screens all share the static fields. The input methods set one-frame key and
 * command flags, which each update reads and clearKeys resets at the end of updateFrame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state machine: advances and draws every screen of the game.
 */
public final class GameCanvas2 {
	/**
	 * Screen size in pixels, -1 until the constructor asks the host. centerX and centerY are the
	 * halves and anchor every centred box and the view offset in setViewCenter.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1;
	private static int centerX = -1;
	private static int centerY = -1;
	/**
	 * For each text id, the start (inclusive) and end (exclusive) offsets into stringData, filled
	 * by loadStrings. loadText copies one such span into charBuffer.
	 */
	private static int[] stringStarts;
	private static int[] stringEnds;
	/**
	 * Also acts as the loading flag: updateLoading calls loadStrings while this is null, and
	 * renderStart draws only white until it is set.
	 */
	private static String stringData = null;
	private static String[] helpPages;
	private static String helpText;
	private static int selectedIndex = 0;
	/**
	 * Text ids of the five main menu rows. The row index is what updateMainMenu switches on, so
	 * reordering this array changes which action each row runs.
	 */
	private final static int[] menuTextIds = {48, 49, 50, 52, 51};
	/**
	 * Milliseconds per frame, set by setFrameRate as 1000000 / frameRateMilli. Elapsed play time
	 * in milliseconds is formed as elapsedTicks * framePeriod.
	 */
	public static long framePeriod = 0L;
	private static int stepScale = 0;
	/**
	 * Frame rate in thousandths of a frame per second: 30000 means 30 frames per second, since
	 * setFrameRate divides by 1000 to get framesPerSecond.
	 */
	private static long frameRateMilli = 30000L;
	/**
	 * updateLevelCleared moves slidePos by 1024 / 9 * 2 = 226 per frame, so a full 0 to 1024 slide
	 * takes five frames.
	 */
	private static int slideSpeed = 9;
	private static int remainingCount;
	/**
	 * These four form the state machine. currentState picks the update and render branch,
	 * nextState holds the last requested state, stateChanged says the request is still pending,
	 * and previousState is what -1 returns to.
	 */
	private static int previousState = 0;
	private static int currentState;
	private static int nextState = -1;
	private static boolean stateChanged;
	private static Screen host;
	private static int frameCounter;
	private static LevelLoader levelModel;
	/**
	 * Visible world rectangle. viewX and viewY are the top-left pixel, and the Fp fields are the
	 * left, top, right and bottom edges in 10-bit fixed point. setViewCenter keeps all six in
	 * step.
	 */
	public static int viewX, viewY, viewLeftFp, viewTopFp, viewRightFp, viewBottomFp;
	public static TileMap mapView;
	/**
	 * Held flags follow a key while it is down. The matching pressed flags are one-frame edges
	 * that clearKeys resets after every update.
	 */
	public static boolean upHeld, downHeld, leftHeld, rightHeld;
	public static Tank tank;
	public static Command softKeyLeft, softKeyRight;
	private static Command backCommand, attackCommand;
	private static Command[] artCommands;
	private static Command saveCommand, nextCommand, mapCommand, retryCommand, quitCommand, eraseCommand, yesCommand, noCommand, retrieveCommand, updateCommand, saveScoreCommand;
	/**
	 * Battle frames counted while attackers remain. Multiplied by framePeriod, it becomes the play
	 * time that is saved and shown.
	 */
	public static int elapsedTicks;
	private static int framesPerSecond = 0;
	/**
	 * Both are derived from the frame rate in setFrameRate. tileStep is the divisor for stepFrame
	 * and the ring delay unit in updateArtTimer, so it must stay at least 1.
	 */
	public static int scrollStep = 2;
	public static int tileStep = 1;
	/**
	 * Triangle-wave parameters for the pulsing grays in updateFrame. The defaults hold until
	 * setFrameRate replaces them from framesPerSecond.
	 */
	private static int fadeHalf = 8, fadePeriod = 16, fadeStep = 32;
	/**
	 * One tenth in 10-bit fixed point: 1024 / 10 = 102.
	 */
	public final static int unitScale = toFixed(1) / 10;
	public static short repeatDelay = 0;
	/**
	 * Pending blast rings as parallel arrays. Entries 0..ringCount-1 are live, each with a radius,
	 * a countdown in frames and a centre in world pixels. addRing appends, and updateBattle
	 * removes an entry by moving the last entry into the freed slot.
	 */
	private static int[] ringRadius, ringDelay, ringX, ringY;
	private static int ringCount;
	private static int ringCapacity = 64;
	/**
	 * Scratch array used only to store artTimer, artX and artY as one record in saveState and read
	 * them back in loadState.
	 */
	private static int[] artState = new int[3];
	/**
	 * artTimer is -1 when no strike is pending and otherwise counts the frames left.
	 * updateArtTimer fires the strike at artX, artY when it reaches 0.
	 */
	public static int artTimer = -1, artX = -1, artY = -1;
	private static Font font;
	private static int lineHeight, halfLine, spaceWidth;
	private static boolean levelLoaded = false;
	/**
	 * Cursor for LevelLoader.loadCells, fed back into each call. A negative result means every
	 * cell is loaded.
	 */
	private static int loadProgress = -1;
	public static boolean finished = false;
	private static int progressPercent = 0;
	/**
	 * Attacker total taken when loading finishes. Saved-game and score percentages divide by it.
	 */
	public static int targetCount = 0;
	/**
	 * Chunk counters for loadFireRow and loadDistRow. Each runs 0..10 and reads one tenth of its
	 * table per frame.
	 */
	public static int fireRowStep = 0;
	public static int distRowStep = 0;
	private static int introTicks = 15;
	/**
	 * World point that the main menu demo orbits. startMenu moves it to the saved tank position
	 * when a save exists.
	 */
	private static int cameraX = 1106, cameraY = 2114;
	private static int completedCount = 0;
	private static int savedEntityCount = 0;
	/**
	 * Save header stored under "gdat": [0] elapsed milliseconds, [1] frame rate, [2] attackers
	 * left.
	 */
	private static long[] saveData = new long[3];
	private static int savedTarget = 0;
	private static long savedTime = 0L;
	private static int savedPage = 0;
	/**
	 * Receives up to 32 entity ids from TileMap.findItemsInRange for one blast ring.
	 */
	private static int[] hitIds = new int[32];
	private static int previousRemaining = 0, lastRemaining = 0;
	private static boolean levelCleared = false;
	/**
	 * Entity ids near the view, filled by TileMap.collectItems. visibleCount says how many are
	 * valid, and renderMap draws one blip for each.
	 */
	private static int[] visibleIds = new int[81];
	private static int visibleCount;
	private static boolean quitAsked = false;
	/**
	 * -1 when idle, counts up from 0 while a multi-frame save runs, and holds -87 after a save has
	 * finished.
	 */
	private static int saveStep = -1;
	private static int spinStep = 0;
	/**
	 * Shared target of loadText. Only the first charCount chars are valid, and every loadText call
	 * overwrites the buffer, so callers must use the result before loading another text.
	 */
	private static char[] charBuffer = new char[64];
	private static int charCount = 0;
	/**
	 * Pulsing gray colours used for highlights. updateFrame recomputes them every frame, in
	 * opposite phase to each other.
	 */
	private static int colorLight, colorDark;
	public static boolean stepFrame = false;
	public static boolean paused = false;
	/**
	 * What pauseGame stores so that resumeGame can put back the soft keys, the current state and
	 * the pending state exactly.
	 */
	private static Command pausedSoftLeft = null, pausedSoftRight = null;
	private static int savedState = 0;
	private static int savedNext = 0;
	public static boolean pausedFromKey = false;
	private static boolean pausedAllowsSave = false;
	private static boolean inSubMenu = false;
	/**
	 * slidePos runs from 0 to 1024 as the level-cleared box settles. slideIdle false means a
	 * return slide from -1024 back to 0 is running.
	 */
	private static int slidePos = 0;
	private static boolean slideIdle = true;
	private static byte[] rangeBins;
	/**
	 * rangeIndex maps a distance in pixels to a table row, distance / 5. loadDistRow fills it.
	 */
	private static short[] rangeIndex;
	/**
	 * Flattened row-major tables of rows * cols values in 10-bit fixed point, holding 999999999
	 * where the source byte was 255.
	 */
	private static int[] fireTable;
	private static int[] distTable;
	/**
	 * The resource stream stays open across frames while loadFireRow and loadDistRow read their
	 * tables one chunk per frame.
	 */
	private static InputStream fileIn;
	private static DataInputStream fileData;
	private static int fireRows = 0;
	private static int fireCols = 0;
	private static long fireScale = 0L;
	private static long distScale = 0L;
	private static int distRows = 0, distCols = 0;
	public static int focusX = 0, focusY = 0;
	public final static int fixedTen = toFixed(10);
	private static int progressX = 0, progressY = 0;
	/**
	 * Holds one word while drawWrappedText measures and draws it, 32 chars at most.
	 */
	private static char[] textBuffer = new char[32];
	public static boolean showSegments = true;
	public static boolean confirmKey = false;
	/**
	 * One-frame command flags, set by onCommand and read by the state updates before clearKeys
	 * resets them.
	 */
	private static boolean mapPressed = false, backPressed = false, artPressed = false, savePressed = false, nextPressed = false, retryPressed = false, quitPressed = false;
	private static boolean upPressed = false, downPressed = false, leftPressed = false, rightPressed = false;
	private static boolean erasePressed = false, yesPressed = false, noPressed = false, retrievePressed = false, updatePressed = false, saveScorePressed = false;
	/**
	 * digitImage is a strip holding the glyphs 0..9 and a separator. digitWidths and digitOffsets
	 * give each glyph's width and x position in the strip, with index 10 for the separator.
	 */
	private static Image digitImage;
	private static int[] digitWidths;
	private static int[] digitOffsets;
	private static int[] digitBuffer = new int[10];
	private static int clipX, clipY, clipWidth, clipHeight;
	/**
	 * pageTotal and pageIndex page through the help text. scrollOffset is in thousandths of a
	 * pixel, scrollLimit is the last measured text height, and bombColor is -1 when no notice is
	 * due.
	 */
	private static int pageTotal = 0, pageIndex = 0, scrollOffset = -1, scrollLimit = 0, bombColor = -1;
	/**
	 * Nine characters, because the name editor reads one char per slot with charAt.
	 */
	private static String playerName = "         ";
	private static int playerId = 0;
	private static boolean idInit = false, unknownId = false, networkError = false, requestSucceeded = false;
	/**
	 * One index per slot into the character set text (46 for names, 53 for ids), nine slots each,
	 * with the cursor position beside each array.
	 */
	private static int[] nameDigits = new int[9];
	private static int nameCursor = 0;
	private static int[] idDigits = new int[9];
	private static int idCursor = 0;
	private static boolean nameInit = false;
	private static boolean statsInit = false;
	/**
	 * Two online leaderboards of 99 rows each, one by time and one by count. clearScoreTables
	 * resets them.
	 */
	private static String[] timeNames = new String[99];
	private static long[] timeValues = new long[99];
	private static String[] countNames = new String[99];
	private static long[] countValues = new long[99];
	private static long bestTime = 999999999L;
	private static int scoreOffset = 0;
	private static int scrollDelta = 0;
	private static int totalScore = 0;
	private static boolean sortByTime = false, requestPending = false;
	private static String footerText;
	
	// fixed point helpers: 10 fraction bits, or 20 for the "High" variants
	public static int toFixed(int v) {
		return v << 10;
	}
	
	public static long toFixedLong(long v) {
		return v << 10;
	}
	
	public static int toFixedHigh(int v) {
		// Addition binds tighter than shift, so this is v << 20, the 20-bit form used for products
		// of two 10-bit values.
		return v << 10 + 10;
	}
	
	public static long toFixedHighLong(long v) {
		return v << 10 + 10;
	}
	
	public static int fromFixed(int v) {
		return v >> 10;
	}
	
	public static int fromFixedRound(int v) {
		// Adds half of 1024 before the shift so the result rounds to the nearest whole: 1536 (1.5)
		// becomes 2, and 1535 becomes 1.
		return (v + 512) >> 10;
	}
	
	private static long fromFixedLong(long v) {
		return v >> 10;
	}
	
	public static int fromFixedHigh(int v) {
		return v >> 10 + 10;
	}
	
	public static long fromFixedHighLong(long v) {
		return v >> 10 + 10;
	}
	
	/**
	 * Reads allstr.dat: an int text count, one UTF string holding every text separated by '^', a
	 * byte page count, that many help pages, and the closing text. Offset 0 of the pool is
	 * skipped. Each '^' at index i ends the previous text and starts the next at i + 1. For
	 * "^AB^C", id 0 spans 1..3 ("AB") and id 1 spans 4..5 ("C").
	 */
	private static void loadStrings() {
		String filename = "/" + "allstr.dat";
		// Any read failure is swallowed. stringData stays null only if the pool itself was not
		// read, and in that case updateLoading tries again on the next frame.
		try {
			InputStream is = Startup.currentMidlet.getClass().getResourceAsStream(filename);
			DataInputStream f = new DataInputStream(is);
			stringStarts = new int[f.readInt()];
			stringEnds = new int[stringStarts.length];
			stringData = f.readUTF();
			stringStarts[0] = 1;
			int count = 1;
			for (int i = 1; i < stringData.length(); i++)
				if (stringData.charAt(i) == '^') {
					stringStarts[count] = i + 1;
					stringEnds[count - 1] = i;
					count++;
				}
			// The last text has no closing '^', so it runs to the end of the pool.
			stringEnds[count - 1] = stringData.length();
			pageTotal = f.readByte();
			helpPages = new String[pageTotal];
			for (int i = 0; i < pageTotal; i++)
				helpPages[i] = f.readUTF();
			helpText = f.readUTF();
			f.close();
		} catch (Exception exception) {}
	}
	
	private static long getFramePeriod() {
		return framePeriod;
	}
	
	public static int getFramesPerSecond() {
		return framesPerSecond;
	}
	
	public static long getFrameRateMilli() {
		return frameRateMilli;
	}
	
	private static void setFrameRate(long rateMilli) {
		// The value is clamped to 7000..30000. 30000 gives framePeriod 33, framesPerSecond 30 and
		// rateFp 30720. 7000 gives framePeriod 142, framesPerSecond 7 and rateFp 7168.
		// elapsedTicks * framePeriod is later treated as milliseconds.
		frameRateMilli = Math.min(30000L, Math.max(7000L, rateMilli));
		// The period goes straight to the host, so the host's timing and the elapsed-time
		// arithmetic here use the same value.
		framePeriod = 1000000L / frameRateMilli;
		host.setFramePeriod(framePeriod);
		
		int rateFp = (int) (toFixedLong(frameRateMilli) / 1000L);
		framesPerSecond = (int) (frameRateMilli / 1000L);
		// At 30 frames per second this is 30 / 16 = 1, raised to the floor of 2. framesPerSecond
		// never exceeds 30 after the clamp, so the result here is always 2.
		scrollStep = framesPerSecond / 16;
		scrollStep = Math.max(2, scrollStep);
		// unitScale * rateFp >> 20: at 30000 this is 102 * 30720 = 3,133,440, which gives 2.
		// At 7000 it gives 0, which is raised to 1. updateFrame takes frame % tileStep, so this must
		// never be 0.
		tileStep = Math.max(1, fromFixedHigh(unitScale * rateFp));
		// The * 2 / 2 cancels, so fadeHalf equals framesPerSecond. At 30 it is 30, fadeStep is 255
		// / 30 = 8 and fadePeriod is 60, one light-dark cycle per 60 frames. The clamp keeps
		// framesPerSecond at 7 or more, so the division never sees zero.
		fadeHalf = framesPerSecond * 2 / 2;
		fadeStep = 255 / fadeHalf;
		fadePeriod = 2 * fadeHalf;
		
		stepScale = rateFp;
		// The modules that move things per frame all receive the same 10-bit rate value, and the
		// renderer lookup is rebuilt after them.
		Tank.setTimeScale(rateFp);
		Bullets.updateScale(rateFp);
		EntityWorld.setScale(rateFp);
		GameRenderer.initLookup();
		
		// Frames in a quarter second: 30000 / 4 / 1000 = 7, and 7000 gives 1.
		repeatDelay = (short) (frameRateMilli / 4L / 1000L);
	}
	
	private static void saveState() {
		// The keys and array order must match loadState exactly. Only the first ringCount entries
		// of each queue array are written.
		RecordStoreUtil.saveInt(ringCount, "dcdat");
		RecordStoreUtil.saveIntArray(ringRadius, "dcr", ringCount);
		RecordStoreUtil.saveIntArray(ringDelay, "dcd", ringCount);
		RecordStoreUtil.saveIntArray(ringX, "dcx", ringCount);
		RecordStoreUtil.saveIntArray(ringY, "dcy", ringCount);
		artState[0] = artTimer;
		artState[1] = artX;
		artState[2] = artY;
		RecordStoreUtil.saveIntArray(artState, "artd", -1);
	}
	
	/**
	 * Reads back what saveState wrote, using the same keys. If any read fails, ringCount is set to
	 * 0 so no half-restored rings run. The art fields are assigned only after every read succeeds.
	 */
	private static void loadState() {
		try {
			ringCount = RecordStoreUtil.loadInt("dcdat");
			RecordStoreUtil.loadIntArray(ringRadius, "dcr");
			RecordStoreUtil.loadIntArray(ringDelay, "dcd");
			RecordStoreUtil.loadIntArray(ringX, "dcx");
			RecordStoreUtil.loadIntArray(ringY, "dcy");
			RecordStoreUtil.loadIntArray(artState, "artd");
			artTimer = artState[0];
			artX = artState[1];
			artY = artState[2];
		} catch (Exception exception) {
			ringCount = 0;
		}
	}
	
	/**
	 * Reads the font metrics and screen size from the host and allocates the ring queue at
	 * capacity 64. Creates every command object plus the tank, tile map and level loader, and
	 * starts in state 0. The gc calls between allocations request a collection before each large
	 * object is made.
	 */
	public GameCanvas2(Screen canvas) throws Exception {
		host = canvas;
		try {
			// A device that rejects the small system font falls back to its default font.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Exception exception) {
			font = Font.getDefaultFont();
		}
		lineHeight = font.getHeight();
		halfLine = lineHeight / 2;
		host.setFont(font);
		spaceWidth = font.charWidth(' ');
		Runtime.getRuntime().gc();
		screenWidth = host.getScreenWidth();
		screenHeight = host.getScreenHeight();
		centerY = screenHeight / 2;
		centerX = screenWidth / 2;
		ringCount = 0;
		ringDelay = new int[ringCapacity];
		ringRadius = new int[ringCapacity];
		ringX = new int[ringCapacity];
		ringY = new int[ringCapacity];
		
		Runtime.getRuntime().gc();
		// setSoftKeys reads the command types to decide which side each command goes on.
		mapCommand = new Command("Map", Command.EXIT, 2);
		artCommands = new Command[4];
		artCommands[0] = new Command("Art0", Command.OK, 1);
		artCommands[1] = new Command("Art1", Command.OK, 1);
		artCommands[2] = new Command("Art2", Command.OK, 1);
		artCommands[3] = new Command("Art+", Command.OK, 1);
		// attackCommand stays null until updateArtTimer or fireArt picks one of artCommands, so
		// the battle's strike key starts empty.
		attackCommand = null;
		backCommand = new Command("Back", Command.EXIT, 2);
		saveCommand = new Command("Save", Command.OK, 1);
		nextCommand = new Command("Next..", Command.EXIT, 2);
		retryCommand = new Command("Retry", Command.OK, 1);
		quitCommand = new Command("Quit", Command.EXIT, 2);
		eraseCommand = new Command("Erase", Command.OK, 1);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.EXIT, 2);
		retrieveCommand = new Command("Retrieve", Command.OK, 1);
		saveScoreCommand = new Command("Save", Command.OK, 1);
		updateCommand = new Command("Update", Command.OK, 1);
		softKeyLeft = null;
		softKeyRight = null;
		stateChanged = false;
		nextState = 0;
		currentState = 0;
		viewX = 0;
		viewY = 0;
		frameCounter = 0;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		Runtime.getRuntime().gc();
		tank = new Tank();
		Runtime.getRuntime().gc();
		mapView = new TileMap();
		Runtime.getRuntime().gc();
		levelModel = new LevelLoader();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * The switch does not happen here. updateFrame applies it at the start of the next frame, so the
	 * current state finishes this frame first. -1 means return to the previous state.
	 */
	private static void requestState(int state) {
		nextState = state;
		stateChanged = true;
	}
	
	/**
	 * Clears bullets, effects, pending rings and any pending strike, redraws the renderer cache,
	 * and centres the view on the level start. fresh true creates a new tank there, while false
	 * calls restoreState. Exceptions are swallowed, so a failed step leaves the later steps
	 * undone.
	 */
	private void resetLevel(boolean fresh) {
		try {
			Bullets.reset();
			EffectPool.clear();
			ringCount = 0;
			artTimer = -1;
			GameRenderer.redrawCache();
			setViewCenter(LevelLoader.getStartX(), LevelLoader.getStartY());
			if (fresh) {
				tank.initialize(0, LevelLoader.getStartX(), LevelLoader.getStartY());
				return;
			}
			tank.restoreState(LevelLoader.getStartX(), LevelLoader.getStartY());
		} catch (Exception exception) {}
	}
	
	/**
	 * Performs one loading step per frame, choosing the first unfinished item in a fixed order,
	 * and sets progressPercent for renderStart. Each branch tests its own done flag, so a step
	 * that threw is tried again on the next frame. Fire rows must finish before distance rows,
	 * because the first distance chunk closes the fire stream.
	 */
	private void updateLoading() {
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		// Runs on the frame after the last chunk. It records the attacker total that later
		// percentages divide by.
		if (finished) {
			targetCount = TileMap.attackerCount;
			requestState(2);
		} else {
			try {
				if (stringData == null) {
					loadStrings();
					rt.gc();
					progressPercent = 1;
				} else if (digitImage == null) {
					loadDigitFont();
					rt.gc();
					progressPercent = 3;
				} else if (!Sine.isLoaded()) {
					Sine.load();
					MathUtil.loadTable();
					rt.gc();
					progressPercent = 5;
				} else if (!Tangent.isLoaded()) {
					Tangent.load();
					rt.gc();
					progressPercent = 7;
				} else if (GameRenderer.getState() > 0) {
					GameRenderer.stepLoading();
					rt.gc();
					// The percentage grows by one for each step the renderer's state count drops.
					progressPercent = 7 + (10 - GameRenderer.getState());
				} else if (!EffectPool.isInitialized()) {
					EffectPool.init();
					RecordStoreUtil.loadSavedFlag();
					rt.gc();
					progressPercent = 20;
				} else if (!EntityWorld.isInitialized()) {
					EntityWorld.initArrays();
					rt.gc();
					progressPercent = 22;
				} else if (!Bullets.isInitialized()) {
					Bullets.init();
					rt.gc();
					progressPercent = 24;
				} else if (fireRowStep < 10) {
					loadFireRow(fireRowStep);
					fireRowStep++;
					progressPercent = 24 + fireRowStep;
					if (fireRowStep >= 10)
						rt.gc();
				} else if (distRowStep < 10) {
					loadDistRow(distRowStep);
					distRowStep++;
					progressPercent = 34 + distRowStep;
					if (distRowStep >= 10) {
						// The stream is closed once the last distance chunk is read. The frame
						// rate is then set to its floor of 7000, which startMenu later replaces
						// with the stored or host rate.
						setFrameRate(7000L);
						try {
							fileData.close();
							fileData = null;
							fileIn = null;
						} catch (Exception exception) {}
						rt.gc();
					}
				} else if (!levelLoaded) {
					try {
						// The returned cursor feeds the next call. An exception also counts as
						// loaded, so this step cannot repeat forever.
						loadProgress = levelModel.loadCells(frameCounter, loadProgress);
						if (loadProgress < 0) {
							levelLoaded = true;
							rt.gc();
						}
					} catch (Exception exception) {
						levelLoaded = true;
					}
					// Cells fill the last 56 percent. loadProgress 75 of 150 cells gives 76800 /
					// 150 = 512, and 56 * 512 = 28672 shifts down to 28, so the total is 72
					// percent.
					progressPercent = 44 + fromFixed(56 * (toFixed(loadProgress) / LevelLoader.getCellCount()));
					// Once the level is done, host timing restarts and the tank is placed fresh at
					// the start. The next frame sets finished, and the frame after that leaves for
					// state 2.
					if (levelLoaded) {
						host.resetTiming();
						progressPercent = 100;
						resetLevel(true);
					}
				} else {
					rt.gc();
					finished = true;
					progressPercent = 100;
				}
			} catch (Exception exception) {}
		}
		rt.gc();
	}
	
	/**
	 * Waits 15 frames before going to menu setup, or leaves at once when the confirm key is
	 * pressed.
	 */
	private void updateIntro() {
		if (!confirmKey && introTicks > 0) {
			introTicks--;
			return;
		}
		requestState(2);
	}
	
	/**
	 * Confirmation screen for deleting the save. Erase clears the saved flag and goes to menu
	 * setup. Back returns to the previous state and puts back that screen's Back and Erase keys.
	 */
	private void updateErase() {
		if (erasePressed) {
			try {
				RecordStoreUtil.saveFlag(false);
				requestState(2);
				setSoftKeys(backCommand, null);
			} catch (Exception exception) {
				loadProgress = -1;
			}
		} else if (backPressed) {
			requestState(-1);
			setSoftKeys(backCommand, eraseCommand);
		}
	}
	
	/**
	 * Menu setup, run for one frame each time state 2 is entered. It sets the frame rate, resets
	 * the level without a fresh tank, and requests menu state 3. If a save exists, it loads the
	 * saved tank so the demo camera starts near it.
	 */
	private void startMenu() {
		long saved;
		// The "ffr" value is stored once and reused from then on. Without it, the host's frame rate
		// plus 10 percent is used and then clamped by setFrameRate.
		if ((saved = loadFrameRate()) > 0L) {
			host.setThrottle(true);
			setFrameRate(saved);
		} else {
			host.setThrottle(false);
			setFrameRate(host.getFrameRateMilli() * 11L / 10L);
		}
		host.resetTiming();
		
		visibleCount = 0;
		resetLevel(false);
		// The tank is moved to the first cell's pixel position on both axes before any saved tank
		// is loaded.
		tank.restoreState(TileMap.cellToPixel[0], TileMap.cellToPixel[0]);
		requestState(3);
		setSoftKeys(quitCommand, null);
		if (RecordStoreUtil.hasSaved) {
			try {
				tank.initialize(0, LevelLoader.getStartX(), LevelLoader.getStartY());
				tank.load();
				cameraX = Tank.getScreenX();
				cameraY = Tank.getScreenY();
				// The camera is kept 20 pixels plus half a screen inside the 4200-pixel world on
				// each axis. With a 176-pixel width, centerX is 88, so cameraX is limited to
				// 108..4092.
				cameraX = Math.max(centerX + 20, cameraX);
				cameraX = Math.min(4200 - centerX - 20, cameraX);
				cameraY = Math.max(centerY + 20, cameraY);
				cameraY = Math.min(4200 - centerY - 20, cameraY);
			} catch (Exception exception) {}
		}
	}
	
	/**
	 * Writes the rate only when no positive rate is stored yet, so the first value saved is kept
	 * for later runs.
	 */
	private void saveFrameRate(long rateMilli) {
		if (loadFrameRate() <= 0L)
			RecordStoreUtil.saveLong(rateMilli, "ffr");
	}
	
	/**
	 * Any read failure, including a missing record, returns -1, which callers treat as no stored
	 * rate.
	 */
	private static long loadFrameRate() {
		try {
			return RecordStoreUtil.loadLong("ffr");
		} catch (Exception exception) {
			return -1L;
		}
	}
	
	/**
	 * Drives the menu's background demo and the menu choice. The tank circles the camera point
	 * once every 360 frames at a radius of centerX - 6 pixels, always faces that point, and the
	 * view follows the tank.
	 */
	private void updateMainMenu(int frame) {
		Tank.targetX = toFixed(cameraX);
		Tank.targetY = toFixed(cameraY);
		int angle = frame % 360;
		int radius = centerX - 6;
		// The Sine values carry 10 fraction bits, so radius times cos is already a fixed-point
		// offset and is added to the fixed centre directly.
		int cos = radius * Sine.cos(angle);
		int sin = radius * Sine.sin(angle);
		Tank.posX = toFixed(cameraX + 14) + cos;
		Tank.posY = toFixed(cameraY + 14) + sin;
		Tank.screenX = fromFixed(Tank.posX);
		Tank.screenY = fromFixed(Tank.posY);
		Tank.heading = MathUtil.angleOf(Tank.targetX - Tank.posX, Tank.targetY - Tank.posY);
		setViewCenter(Tank.getScreenX(), Tank.getScreenY());
		Tank.hasTarget = true;
		Tank.frameTime = frame;
		int minX = viewX / 28;
		int maxX = (viewX + screenWidth) / 28;
		int minY = viewY / 28;
		int maxY = (viewY + screenHeight) / 28;
		visibleCount = TileMap.collectItems(frame, this, Math.max(minX, 0), Math.max(minY, 0), Math.min(maxX, 149), Math.min(maxY, 149), visibleIds);
		// Zeroing the count discards the ids, so renderMap draws no blips over the menu, while
		// collectItems still runs for this frame.
		visibleCount = 0;
		Bullets.updateAll(frame, this);
		EffectPool.update();
		
		// The clamp here and the wrap at the end handle different cases. The clamp repairs an
		// out-of-range stored value, while the wrap carries a step past one end to the other end:
		// index 0 moved up becomes -1, then (-1 + 5) % 5 = 4.
		if (selectedIndex < 0)
			selectedIndex = 0;
		else if (selectedIndex >= menuTextIds.length)
			selectedIndex = menuTextIds.length - 1;
		if (confirmKey)
			switch (selectedIndex) {
			// Row 0 starts play. The throttle is switched on, and the stored rate is reused, or
			// the host rate plus 10 percent is used and stored. The play screen then opens,
			// offering Erase only when a save exists.
			case 0:
				host.setThrottle(true);
				long saved;
				if ((saved = loadFrameRate()) > 0L)
					setFrameRate(saved);
				else {
					setFrameRate(host.getFrameRateMilli() * 11L / 10L);
					saveFrameRate(frameRateMilli);
				}
				requestState(15);
				if (RecordStoreUtil.hasSaved)
					setSoftKeys(backCommand, eraseCommand);
				else
					setSoftKeys(backCommand, null);
				try {
					if (RecordStoreUtil.hasSaved) {
						RecordStoreUtil.loadLongArray(saveData, "gdat");
						// The saved attacker count and time feed the summary box in renderPlay.
						// Without a save, savedTarget equals targetCount, which makes the shown
						// percentage 0.
						savedTarget = (int) saveData[2];
						savedTime = saveData[0];
					} else
						savedTarget = targetCount;
				} catch (Exception exception) {
					savedTarget = targetCount;
				}
				completedCount = loadCompletedCount();
				break;
			
			case 1:
				requestState(26);
				break;
			
			case 2:
				requestState(27);
				break;
			
			case 3:
				requestState(28);
				break;
			
			case 4:
				exitApp();
				break;
			}
		else if (upPressed)
			selectedIndex--;
		else if (downPressed)
			selectedIndex++;
		else if (quitPressed)
			exitApp();
		selectedIndex = (selectedIndex + menuTextIds.length) % menuTextIds.length;
	}
	
	private static void exitApp() {
		host.exit();
	}
	
	/**
	 * With a save present, the saved-game loader in state 19 takes over. Otherwise one chunk of
	 * cells loads per frame. Once all are in, the tank is created at the start and the battle
	 * begins, with a handicap based on the number of completed games.
	 */
	private void updateLevelLoad() {
		if (RecordStoreUtil.hasSaved) {
			elapsedTicks = 0;
			requestState(19);
			return;
		}
		elapsedTicks = 0;
		try {
			loadProgress = levelModel.loadCells(frameCounter, loadProgress);
		} catch (Exception exception) {}
		if (loadProgress < 0) {
			setSoftKeys(mapCommand, attackCommand);
			tank.initialize(0, LevelLoader.getStartX(), LevelLoader.getStartY());
			levelLoaded = true;
			requestState(5);
			int count = Math.min(5, completedCount);
			// For each completed game, up to five, the same sequence of tank events is sent.
			for (int i = 0; i < count; i++) {
				tank.handleEvent(21);
				tank.handleEvent(13);
				tank.handleEvent(12);
				tank.handleEvent(12);
				tank.handleEvent(14);
			}
			if (count > 0) {
				int seen = 0;
				// Walks type-12 entities from the highest id down and removes every (6 - count)th
				// one: count 2 removes every 4th, and count 5 removes all of them.
				int every = 6 - count;
				for (int id = EntityWorld.entityCount - 1; id >= 0; id--) {
					if (EntityWorld.type[id] == 12) {
						seen++;
						if (seen % every == 0)
							TileMap.removeEntity(id);
					}
				}
			}
			// Beyond five completions, ammo drops by one segment for each extra completion, never
			// below 1, and a shorter event sequence is sent per extra completion.
			if (completedCount > 5) {
				int extra = completedCount - 5;
				int ammo;
				if ((ammo = Tank.getAmmo() - extra * Tank.segmentSize) <= 0)
					ammo = 1;
				Tank.setAmmo(ammo);
				for (int i = 0; i < extra; i++) {
					tank.handleEvent(21);
					tank.handleEvent(13);
					tank.handleEvent(14);
				}
			}
		}
	}
	
	/**
	 * Restores the saved header, tank, bullets and rings, then hands over to state 20, which loads
	 * entity pages one per frame. No saved entities, or any failure, sends the game back to menu
	 * setup.
	 */
	private void loadSavedGame() {
		setSoftKeys(null, null);
		savedEntityCount = EntityWorld.getSavedCount();
		if (savedEntityCount == 0) {
			requestState(2);
			return;
		}
		try {
			// Slot layout as written by updateMap: [0] elapsed time, [1] frame rate, [2]
			// attacker count.
			RecordStoreUtil.loadLongArray(saveData, "gdat");
			// The saved rate must be applied before the division, because getFramePeriod depends
			// on it: 66000 ms at rate 30000 gives period 33 and 2000 ticks.
			setFrameRate(saveData[1]);
			elapsedTicks = (int) (saveData[0] / getFramePeriod());
			savedTarget = (int) saveData[2];
			savedTime = saveData[0];
			
			savedPage = 0;
			TileMap.clearTiles();
			tank.initialize(0, LevelLoader.getStartX(), LevelLoader.getStartY());
			tank.load();
			Bullets.loadState();
			loadState();
			requestState(20);
		} catch (Exception exception) {
			requestState(2);
		}
	}
	
	/**
	 * Loads one entity page per frame. A returned index past the page count means every page is in
	 * and the battle resumes. A negative index means failure and returns to menu setup.
	 */
	private void loadSavedPage() {
		savedPage = EntityWorld.loadPage(savedPage);
		if (savedPage > EntityWorld.getPageCount()) {
			requestState(5);
			setSoftKeys(mapCommand, attackCommand);
		} else if (savedPage < 0)
			requestState(2);
	}
	
	/**
	 * Tiles the renderer's buffer image over the screen, then draws the shared boxed message: a
	 * black shadow offset by 5 pixels, a black edge 1 pixel out, and a white box on top. The width
	 * is sized for a three-digit number, so the box keeps its width as the percentage grows.
	 */
	private void renderSaveLoading(Graphics g) {
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		int progressWidth = fontWidth(19) + spaceWidth + numberWidth(100L, 3, false, true, true) + fontWidth(15);
		int boxW = progressWidth + spaceWidth * 2, boxH = lineHeight * 2, boxX = centerX, boxY = centerY;
		g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
		int textX = centerX - boxW / 2 + spaceWidth;
		int textY = centerY - halfLine;
		g.setColor(0);
		textX += drawText(g, 19, textX, textY, Graphics.TOP | Graphics.LEFT);
		textX += spaceWidth;
		// Pages run 0..pageCount, so dividing by pageCount + 1 gives the share done: page 5 of 10
		// gives 500 / 11 = 45.
		int percent = savedPage * 100 / (EntityWorld.getPageCount() + 1);
		textX += drawText(g, 15, textX, textY, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, textX, textY, percent, 3, false, false, true);
	}
	
	/**
	 * Replaces the pair of soft-key commands the host shows. Nothing changes if the same pair is
	 * already shown in either order. Otherwise both old commands are removed and the new ones are
	 * added, swapped unless left is an OK command or right is an EXIT command. (quit EXIT, save
	 * OK) becomes save on the left and quit on the right, while (retry OK, quit EXIT) stays as
	 * given.
	 */
	private static void setSoftKeys(Command left, Command right) {
		if ((softKeyLeft != left || softKeyRight != right) && (softKeyLeft != right || softKeyRight != left)) {
			if (softKeyRight != null)
				host.removeCommand(softKeyRight);
			if (softKeyLeft != null)
				host.removeCommand(softKeyLeft);
			if ((left == null || left.getCommandType() != Command.OK)
					&& (right == null || right.getCommandType() != Command.EXIT)) {
				softKeyLeft = right;
				softKeyRight = left;
			} else {
				softKeyLeft = left;
				softKeyRight = right;
			}
			if (softKeyLeft != null)
				host.addSoftKey(softKeyLeft);
			if (softKeyRight != null)
				host.addSoftKey(softKeyRight);
		}
	}
	
	/**
	 * Runs one battle frame. It tracks the attacker count, resolves due blast rings, collects
	 * nearby entities, moves the tank, centres the view on it, and advances bullets, effects and
	 * the strike timer. It then picks the next state: running out of ammo takes priority over the
	 * map, strike and cleared checks, which are tested in that order.
	 */
	private void updateBattle(int frame) {
		previousRemaining = remainingCount;
		lastRemaining = previousRemaining;
		levelCleared = false;
		remainingCount = TileMap.getAttackerCount();
		// levelCleared is true only on the frame the count first reaches 0, and the clock stops
		// counting once no attackers remain.
		if (remainingCount == 0 && lastRemaining > 0)
			levelCleared = true;
		else if (remainingCount != 0)
			elapsedTicks++;
		
		// The loop runs backward because a removed entry is replaced by the last one, which has
		// already been handled this frame.
		for (int j = ringCount - 1; j >= 0; j--) {
			int explosionStep;
			// ringDelay is a per-frame countdown. The ring triggers once it reaches 1 or less.
			if ((explosionStep = ringDelay[j]) <= 1) {
				int explosionX = ringX[j];
				int explosionY = ringY[j];
				int explosionR;
				// The squared radius lets the bullet test compare squared distances without a
				// square root: radius 14 gives 196.
				int explosionR2 = (explosionR = ringRadius[j]) * explosionR;
				int hitIndex;
				int found = TileMap.findItemsInRange(hitIds, explosionX, explosionY, explosionR);
				
				for (hitIndex = 0; hitIndex < found; hitIndex++) {
					int entityId = hitIds[hitIndex];
					// Entities in range get health 0 and are updated at once, so their removal
					// happens within this frame.
					EntityWorld.health[entityId] = 0;
					EntityWorld.updateEntity(frameCounter, this, entityId);
				}
				for (hitIndex = Bullets.count - 1; hitIndex >= 0; hitIndex--) {
					int distance;
					if ((distance = MathUtil.squaredDistance(explosionX - Bullets.getX(hitIndex), explosionY - Bullets.getY(hitIndex))) <= explosionR2) {
						if (Bullets.getType(hitIndex) == 0)
							EffectPool.spawn((byte) 34, Bullets.getX(hitIndex), Bullets.getY(hitIndex), 0);
						else if (Bullets.getType(hitIndex) == 2)
							EffectPool.spawn((byte) 35, Bullets.getX(hitIndex), Bullets.getY(hitIndex), 0);
						else if (Bullets.getType(hitIndex) == 5) {
							// A type-5 bullet caught in a blast schedules a new strike at its
							// position two frames later, through artTimer.
							EffectPool.spawn((byte) 36, Bullets.getX(hitIndex), Bullets.getY(hitIndex), 0);
							artTimer = 2;
							artX = Bullets.getX(hitIndex);
							artY = Bullets.getY(hitIndex);
						}
						Bullets.removeBullet(hitIndex);
					}
				}
				// move the last entry into the freed slot
				ringCount--;
				ringDelay[j] = ringDelay[ringCount];
				ringRadius[j] = ringRadius[ringCount];
				ringX[j] = ringX[ringCount];
				ringY[j] = ringY[ringCount];
			} else
				ringDelay[j]--;
		}
		// Cell range of the view plus one cell on each side, clamped to 0..149. viewX 300 with
		// width 176 gives columns 10..17 before the margin.
		int minX = viewX / 28;
		int maxX = (viewX + screenWidth) / 28;
		int minY = viewY / 28;
		int maxY = (viewY + screenHeight) / 28;
		visibleCount = TileMap.collectItems(frame, this, Math.max(minX - 1, 0), Math.max(minY - 1, 0), Math.min(maxX + 1, 149), Math.min(maxY + 1, 149), visibleIds);
		tank.update(frame, this);
		setViewCenter(Tank.screenX, Tank.screenY);
		Bullets.updateAll(frame, this);
		EffectPool.update();
		updateArtTimer();
		// Sent again every frame so the strike key follows the charge count. setSoftKeys does
		// nothing when the pair is unchanged.
		setSoftKeys(mapCommand, attackCommand);
		if (Tank.getAmmo() <= 0) {
			spinStep = 0;
			Bullets.reset();
			EffectPool.clear();
			requestState(9);
			setSoftKeys(retryCommand, quitCommand);
		} else if (mapPressed) {
			requestState(6);
			saveStep = -1;
			setSoftKeys(quitCommand, saveCommand);
		} else if (artPressed) {
			if (Tank.artCharges > 0)
				fireArt();
		} else if (levelCleared) {
			requestState(10);
			setSoftKeys(null, nextCommand);
		}
		// nextState keeps the last applied value, so 5 here means no other state was requested
		// this frame. Only then may a pending bomb colour open the notice.
		if (nextState == 5 && bombColor > 0)
			requestState(24);
	}
	
	/**
	 * Starts a strike only when none is pending. It spends a charge, sets a three-second timer at
	 * the tank's position, and picks the command for the charges left, capped at 3. With no
	 * charges left artCommands[0] is shown, and onCommand does not react to it.
	 */
	private static void fireArt() {
		if (artTimer < 0) {
			Tank.artCharges--;
			artTimer = framesPerSecond * 3;
			artX = Tank.getScreenX();
			artY = Tank.getScreenY();
			int i = Math.min(3, Tank.artCharges);
			if (Tank.artCharges > 0)
				attackCommand = artCommands[i];
			else if (Tank.artCharges <= 0)
				attackCommand = artCommands[0];
			Tank.artCharges = Math.max(0, Tank.artCharges);
		}
	}
	
	/**
	 * Counts the strike timer down. At 0 it spawns a central effect and 15 rings with radii 0, 7,
	 * .. 98 pixels. Ring i waits tileStep * i * 3 / 4 frames, so with tileStep 2 the delays are 0,
	 * 1, 3, 4, 6. Each ring also gets 12 effects, one every 30 degrees. One blast needs 15 ring
	 * slots, and addRing drops any ring beyond the 64 slots.
	 */
	private void updateArtTimer() {
		if (artTimer > 0)
			artTimer--;
		else if (artTimer == 0) {
			artTimer = -1;
			int x = artX;
			int y = artY;
			EffectPool.spawn((byte) 36, x, y, 0, true);
			for (int i = 0; i < 15; i++) {
				int radius = i * 7;
				int delay = tileStep * i * 3 / 4;
				addRing(radius, x, y, delay);
				for (int angle = 0; angle < 360; angle += 30)
					EffectPool.spawn((byte) 34, x + fromFixed(radius * Sine.cos(angle)), y + fromFixed(radius * Sine.sin(angle)), delay, true);
			}
		}
		// The strike command is refreshed every frame from the charge count, so it stays correct
		// after charges change elsewhere.
		if (Tank.artCharges > 0) {
			int i = Math.min(3, Tank.artCharges);
			attackCommand = artCommands[i];
			return;
		}
		attackCommand = artCommands[0];
	}
	
	private void updateMap() {
		// Saving is spread over frames: step 0 local state, 1 the unit, 2 bullets, then one entity
		// page per frame from 3 on. -87 marks a finished save, which renderMinimap shows as 100
		// percent.
		if (saveStep >= 0) {
			if (saveStep == 0) {
				saveState();
				saveStep++;
				return;
			}
			if (saveStep == 1) {
				Tank.save();
				saveStep++;
				return;
			}
			if (saveStep == 2) {
				Bullets.saveState();
				saveStep++;
				return;
			}
			// savePage returns the next page index, or a negative value when done. savePage(0)
			// returning 1 gives saveStep 4, so the next frame saves page 1, while a negative
			// result drops saveStep below 3.
			saveStep = 3 + EntityWorld.savePage(saveStep - 3);
			if (saveStep < 3) {
				saveStep = -87;
				RecordStoreUtil.saveFlag(true);
				quitAsked = false;
				requestState(5);
			}
			return;
		}
		// Quit asks first. Yes goes to menu setup, and No puts the Quit and Save keys back.
		if (quitPressed) {
			quitAsked = true;
			setSoftKeys(yesCommand, noCommand);
		} else if (yesPressed) {
			quitAsked = false;
			requestState(2);
		} else if (noPressed) {
			quitAsked = false;
			setSoftKeys(quitCommand, saveCommand);
		} else if (savePressed) {
			// The header is written first. A write failure leaves saveStep unchanged, so no page
			// save starts.
			try {
				saveData[0] = framePeriod * elapsedTicks;
				saveData[1] = getFrameRateMilli();
				saveData[2] = TileMap.attackerCount;
				RecordStoreUtil.saveLongArray(saveData, "gdat", -1);
				saveStep = 0;
			} catch (Exception exception) {}
		}
		// The confirm key leaves the map for the battle unless the quit question is open.
		if (!quitAsked && confirmKey) {
			setSoftKeys(mapCommand, attackCommand);
			quitAsked = false;
			requestState(5);
		}
	}
	
	/**
	 * Draws an expanding ring of 24 effects, one every 15 degrees, whose radius cycles 4, 8, .. 60
	 * pixels over 15 frames. One extra effect steps round the ring in 120-degree jumps. Retry
	 * resets the level, keeping the tank, and reloads it through state 4; Quit goes to menu setup.
	 */
	private void updateGameOver() {
		try {
			int radius = 4 * (spinStep % 15 + 1);
			int x = Tank.getScreenX();
			int y = Tank.getScreenY();
			for (int angle = 0; angle < 360; angle += 15)
				EffectPool.spawn((byte) 34, x + fromFixed(Sine.cos(angle) * radius), y + fromFixed(Sine.sin(angle) * radius), 0);
			EffectPool.spawn((byte) 35, x + fromFixed(Sine.cos(120 * (spinStep % 3)) * radius), y + fromFixed(Sine.sin(120 * (spinStep % 3)) * radius), 0);
			EffectPool.update();
			if (retryPressed) {
				resetLevel(false);
				requestState(4);
			} else if (quitPressed)
				requestState(2);
			spinStep++;
		} catch (Exception exception) {}
	}
	
	/**
	 * Copies a text into charBuffer and sets charCount. A text over 64 chars does not fit the
	 * buffer and makes getChars throw.
	 */
	private static char[] loadText(int id) {
		stringData.getChars(stringStarts[id], stringEnds[id], charBuffer, 0);
		charCount = stringEnds[id] - stringStarts[id];
		return charBuffer;
	}
	
	/**
	 * Draws the play screen over the tiled buffer. With a save it shows a heading, the percentage
	 * of attackers already destroyed and the saved time; without one, only a heading. Below that,
	 * one marker per completed game is laid out perRow to a row, in at most three rows.
	 */
	private void renderPlay(Graphics g) {
		try {
			resetClip(g);
			g.setColor(34816);
			g.fillRect(0, 0, screenWidth, screenHeight);
			for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
				for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
					g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
			int itemWidth = fontWidth(16);
			int perRow;
			int rows;
			int textY;
			if (RecordStoreUtil.hasSaved) {
				// Share of the target count destroyed before saving: 200 targets with 150 left
				// gives 50 * 100 / 200 = 25.
				int percent = (targetCount - savedTarget) * 100 / targetCount;
				int lineWidth = numberWidth(percent, 3, false, false, false) + fontWidth(15) + spaceWidth + fontWidth(44) + spaceWidth * 2;
				int boxW = Math.max(fontWidth(43) + spaceWidth * 2, lineWidth);
				boxW = Math.max(boxW, timeWidth(savedTime) + spaceWidth * 2);
				perRow = (boxW - spaceWidth * 2) / itemWidth;
				// Computes completedCount / perRow + 1 rows, capped at 3: 7 completions at 4 per
				// row gives 2 rows. Markers beyond three rows are not drawn.
				rows = Math.min(completedCount / perRow + 1, 3);
				int boxH = lineHeight * (4 + rows);
				int boxX = centerX;
				int boxY = centerY;
				g.setColor(0);
				g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
				g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
				g.setColor(16777215);
				g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
				int lineY = centerY - boxH / 2 + halfLine;
				g.setColor(colorLight);
				drawText(g, 43, centerX, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += lineHeight;
				g.setColor(0);
				int textX = centerX - lineWidth / 2 + spaceWidth;
				textX += drawNumber(g, textX, lineY, percent, 3, false, false, false);
				textX += drawText(g, 15, textX, lineY, Graphics.TOP | Graphics.LEFT);
				textX += spaceWidth;
				drawText(g, 44, textX, lineY, Graphics.TOP | Graphics.LEFT);
				textY = lineY + lineHeight;
				drawTime(savedTime, centerX - timeWidth(savedTime) / 2, textY, g);
			} else {
				int boxW = fontWidth(45) + spaceWidth * 2;
				perRow = (boxW - spaceWidth * 2) / itemWidth;
				rows = Math.min(completedCount / perRow + 1, 3);
				int boxH = lineHeight * (2 + rows);
				int boxX = centerX;
				int boxY = centerY;
				g.setColor(0);
				g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
				g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
				g.setColor(16777215);
				g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
				textY = centerY - boxH / 2 + halfLine;
				g.setColor(colorLight);
				drawText(g, 45, centerX, textY, Graphics.TOP | Graphics.HCENTER);
			}
			int rowY = textY + lineHeight;
			int drawn = 0;
			g.setColor(colorDark);
			for (int row = 0; row < rows; row++) {
				int count = Math.min(perRow, completedCount - drawn);
				// Each row is centred on its own count, so a short last row sits in the middle.
				int x = centerX - count * itemWidth / 2;
				for (int i = 0; i < count; i++) {
					x += drawText(g, 16, x, rowY, Graphics.TOP | Graphics.LEFT);
					drawn++;
				}
				rowY += lineHeight;
			}
		} catch (Exception exception) {}
	}
	
	/**
	 * Play screen keys. Erase opens the delete confirmation, and Back goes to menu setup. Confirm
	 * continues a save through state 4, or shows the help pages first when there is no save.
	 */
	private void updatePlay() {
		if (erasePressed) {
			setSoftKeys(backCommand, eraseCommand);
			requestState(14);
		} else if (backPressed)
			requestState(2);
		else if (confirmKey) {
			if (RecordStoreUtil.hasSaved)
				requestState(4);
			else
				requestState(23);
		}
	}
	
	/**
	 * Called once per frame by the host. It computes stepFrame and the pulsing colours, applies
	 * any requested state change, runs the current state's update, and clears the one-frame key
	 * flags.
	 */
	public final void updateFrame(int frame) {
		frameCounter = frame;
		// True on every tileStep-th frame: with tileStep 2, on frames 0, 2, 4.
		stepFrame = frame % tileStep == 0;
		int i;
		int light;
		// Two triangle waves of period fadePeriod, half a period apart. At 30 frames per second,
		// frame 0 gives light 0 and dark 30 * 8 = 240, and frame 30 gives light 240 and dark 0.
		if ((i = frameCounter % fadePeriod) > fadeHalf)
			light = (fadePeriod - i) * fadeStep;
		else
			light = i * fadeStep;
		int i2;
		int dark;
		if ((i2 = (frameCounter + fadeHalf) % fadePeriod) > fadeHalf)
			dark = (fadePeriod - i2) * fadeStep;
		else
			dark = i2 * fadeStep;
		// The same level goes into the red, green and blue bytes, giving a gray.
		colorLight = light << 8;
		colorLight += light << 16;
		colorLight += light;
		colorDark = dark << 8;
		colorDark += dark << 16;
		colorDark += dark;
		if (stateChanged) {
			stateChanged = false;
			// -1 becomes the previous state before previousState is overwritten, so going back
			// swaps the two.
			if (nextState == -1)
				nextState = previousState;
			previousState = currentState;
			currentState = nextState;
		}
		// Any exception from a state update is swallowed, so clearKeys still runs and presses
		// never carry into the next frame.
		try {
			switch (currentState) {
			case 0:
				updateLoading();
				break;
			case 1:
				updateIntro();
				break;
			case 2:
				startMenu();
				break;
			case 3:
				updateMainMenu(frame);
				GameRenderer.advanceAnimation(frame);
				break;
			case 4:
				updateLevelLoad();
				break;
			case 5:
				updateBattle(frame);
				GameRenderer.advanceAnimation(frame);
				break;
			case 6:
				updateMap();
				break;
			case 9:
				updateGameOver();
				GameRenderer.advanceAnimation(frame);
				break;
			case 10:
				updateLevelCleared();
				GameRenderer.advanceAnimation(frame);
				break;
			case 14:
				updateErase();
				break;
			case 15:
				updatePlay();
				break;
			case 16:
				updatePauseMenu();
				break;
			case 19:
				loadSavedGame();
				break;
			case 20:
				loadSavedPage();
				break;
			case 23:
				updateHelp();
				break;
			case 24:
				updateBombNotice();
				GameRenderer.advanceAnimation(frame);
				break;
			case 25:
				updateClearedText();
				break;
			case 26:
				updateNameEditor();
				break;
			case 27:
				updateRetrieve();
				break;
			case 28:
				updateScoreboard();
				break;
			default:
				break;
			}
		} catch (Exception exception) {}
		clearKeys();
	}
	
	/**
	 * Switches to the pause state at once, not through requestState, after storing the current and
	 * pending states and the soft keys. A second call while paused does nothing except keep paused
	 * set. Held directions are cleared so movement does not continue after resuming.
	 */
	public final void pauseGame(boolean fromKey) {
		if (currentState == 16) {
			paused = true;
			return;
		}
		if (paused)
			return;
		pausedFromKey = fromKey;
		savedState = currentState;
		savedNext = nextState;
		paused = true;
		pausedSoftLeft = softKeyLeft;
		pausedSoftRight = softKeyRight;
		inSubMenu = false;
		pausedAllowsSave = false;
		// Only battle and map may save, and only while saveStep shows no save running; other
		// states get just Quit.
		if (savedState != 6 && savedState != 5)
			setSoftKeys(quitCommand, null);
		else if (saveStep < 0) {
			pausedAllowsSave = true;
			setSoftKeys(quitCommand, saveCommand);
		} else
			setSoftKeys(null, null);
		currentState = 16;
		clearKeys();
		upHeld = false;
		downHeld = false;
		leftHeld = false;
		rightHeld = false;
	}
	
	/**
	 * Puts back exactly what pauseGame stored, including a state request that was still pending
	 * when the pause began.
	 */
	private void resumeGame() {
		paused = false;
		currentState = savedState;
		nextState = savedNext;
		setSoftKeys(pausedSoftLeft, pausedSoftRight);
		pausedFromKey = false;
	}
	
	/**
	 * Runs the same staged save as updateMap when one is in progress, but on completion it resumes
	 * and goes to menu setup. Otherwise confirm or Back resumes, and Save writes the header and
	 * starts the staged save. Quit opens a Yes/No question, where Yes exits the application.
	 */
	private void updatePauseMenu() {
		if (saveStep >= 0) {
			if (saveStep == 0) {
				saveState();
				saveStep++;
				return;
			}
			if (saveStep == 1) {
				Tank.save();
				saveStep++;
				return;
			}
			if (saveStep == 2) {
				Bullets.saveState();
				saveStep++;
				return;
			}
			saveStep = 3 + EntityWorld.savePage(saveStep - 3);
			if (saveStep < 3) {
				saveStep = -87;
				RecordStoreUtil.saveFlag(true);
				quitAsked = false;
				resumeGame();
				requestState(2);
			}
			return;
		}
		if (inSubMenu) {
			if (yesPressed) {
				resumeGame();
				setSoftKeys(null, null);
				requestState(2);
				exitApp();
				return;
			}
			if (noPressed) {
				inSubMenu = false;
				if (pausedAllowsSave) {
					setSoftKeys(quitCommand, saveCommand);
					return;
				}
				setSoftKeys(quitCommand, null);
				return;
			}
		} else {
			if (confirmKey || backPressed) {
				resumeGame();
				return;
			}
			if (savePressed) {
				try {
					saveData[0] = framePeriod * elapsedTicks;
					saveData[1] = getFrameRateMilli();
					saveData[2] = TileMap.attackerCount;
					RecordStoreUtil.saveLongArray(saveData, "gdat", -1);
					saveStep = 0;
					return;
				} catch (Exception exception) {
					// A failed header write abandons the pause and goes to menu setup instead of
					// resuming.
					resumeGame();
					requestState(2);
					return;
				}
			}
			if (quitPressed) {
				inSubMenu = true;
				setSoftKeys(noCommand, yesCommand);
			}
		}
	}
	
	/**
	 * The box slides in over five frames, and input is ignored until slidePos reaches 1024. With
	 * attackers still present, Back or confirm set slidePos to -1024 and run the slide back for
	 * five frames before resuming the battle: -1024 + 5 * 226 = 106. Next, or confirm once every
	 * attacker is gone, records the result.
	 */
	private void updateLevelCleared() {
		slidePos += 1024 / slideSpeed * 2;
		if (slidePos > 1024)
			slidePos = 1024;
		if (!slideIdle && slidePos >= 0) {
			setSoftKeys(mapCommand, attackCommand);
			requestState(5);
			slideIdle = true;
			slidePos = 0;
		} else if (slideIdle) {
			if (slidePos < 1024)
				return;
			boolean cleared = false;
			if (remainingCount == 0)
				cleared = true;
			if (!cleared && (backPressed || confirmKey)) {
				setSoftKeys(null, null);
				// Negating the settled 1024 starts the return slide from -1024.
				slidePos *= -1;
				slideIdle = false;
			} else if (nextPressed || (cleared && confirmKey)) {
				slidePos = 0;
				slideIdle = true;
				saveResult();
			}
		}
	}
	
	/**
	 * Stores the play time as the best time when it beats the stored one, increments the
	 * completion count, clears the saved-game flag and shows the closing text. Each write has its
	 * own catch, so one failing record does not stop the others.
	 */
	private void saveResult() {
		long best;
		// The int tick count is widened to long for the product: 2000 ticks at 33 ms gives 66000.
		long time = elapsedTicks * framePeriod;
		// A stored negative best also counts as beaten.
		if ((best = loadBestTime()) > time || best < 0L)
			try {
				RecordStoreUtil.saveLong(time, "btime");
			} catch (Exception exception) {}
		int completed = loadCompletedCount();
		completed++;
		try {
			RecordStoreUtil.saveInt(completed, "tcomp");
		} catch (Exception exception) {}
		try {
			RecordStoreUtil.saveFlag(false);
		} catch (Exception exception) {}
		setSoftKeys(null, null);
		requestState(25);
	}
	
	/**
	 * Call 0 opens the file and reads a long scale, then the row and column counts. Each call
	 * reads rows line * rows / 10 up to (line + 1) * rows / 10, so 36 rows split as 0..2, then
	 * 3..6, and so on. The bytes must follow in row-major order.
	 */
	private static void loadFireRow(int line) {
		try {
			if (line == 0) {
				fileIn = Startup.currentMidlet.getClass().getResourceAsStream("/dfl.dat");
				fileData = new DataInputStream(fileIn);
				fireScale = fileData.readLong();
				fireRows = fileData.readInt();
				fireCols = fileData.readInt();
				fireTable = new int[fireRows * fireCols];
			}
			int firstRow = line * fireRows / 10;
			int endRow = (line + 1) * fireRows / 10;
			for (int row = firstRow; row < endRow; row++) {
				for (int col = 0; col < fireCols; col++) {
					int value;
					if ((value = 0xff & fileData.readByte()) == 255)
						fireTable[row * fireCols + col] = 999999999;
					else {
						// A byte becomes value * scale / 250 shifted down 10 bits: 250 gives the
						// scale itself shifted down, and 125 gives half of that.
						fireTable[row * fireCols + col] = (int) fromFixedLong(value * fireScale / 250L);
					}
				}
			}
		} catch (Exception exception) {}
	}
	
	/**
	 * Uses the same chunking as loadFireRow for the distance file. Its first call closes the fire
	 * stream, so every fire chunk must be read before it. It also builds rangeBins, 181 entries
	 * mapping 0..180 to i / 5, and rangeIndex, sized (rows + 10) * 5 so that any distance below
	 * rows * 5 has a row: distance 37 gives row 7.
	 */
	private static void loadDistRow(int line) {
		try {
			if (line == 0) {
				try {
					fileData.close();
					fileData = null;
					fileIn = null;
					Runtime.getRuntime().gc();
				} catch (Exception exception) {}
				fileIn = Startup.currentMidlet.getClass().getResourceAsStream("/dst.dat");
				fileData = new DataInputStream(fileIn);
				distScale = fileData.readLong();
				distRows = fileData.readInt();
				distCols = fileData.readInt();
				distTable = new int[distRows * distCols];
				rangeBins = new byte[181];
				for (int i = 0; i < rangeBins.length; i++)
					rangeBins[i] = (byte) (i / 5);
				rangeIndex = new short[(distRows + 10) * 5];
				for (int i = 0; i < rangeIndex.length; i++)
					rangeIndex[i] = (short) (i / 5);
			}
			int firstRow = line * distRows / 10;
			int endRow = (line + 1) * distRows / 10;
			for (int row = firstRow; row < endRow; row++) {
				for (int col = 0; col < distCols; col++) {
					int value;
					if ((value = 0xff & fileData.readByte()) == 255)
						distTable[row * distCols + col] = 999999999;
					else {
						distTable[row * distCols + col] = (int) fromFixedLong(value * distScale / 250L);
					}
				}
			}
		} catch (Exception exception) {}
	}
	
	public static int lookupHitTime(int kind, int x, int y, int turretAngle, int lifetime) {
		int distance = MathUtil.distance(Tank.getScreenX() - x, Tank.getScreenY() - y);
		int result = 0;
		// Kind 0 reads the distance table and kind 4 the fire table. Any other kind returns 0. A
		// target beyond the table returns just over the matching EntityWorld lifetime.
		if (kind == 0) {
			if (distance >= distRows * 5)
				return EntityWorld.laserLifetime + 1;
		} else {
			if (kind != 4)
				return 0;
			if (distance >= fireRows * 5)
				return EntityWorld.arrowLifetime + 1;
		}
		int angle = MathUtil.angleOf(Tank.getScreenX() - x, Tank.getScreenY() - y);
		// Angle between the turret direction and the line to the tank, in 10-bit fixed degrees.
		// After fromFixed, every 5 degrees is one table column.
		int absTurretAngle = Math.abs(MathUtil.angleDiff(toFixed(turretAngle), angle));
		try {
			if (kind == 4) {
				if (rangeIndex[distance] >= fireRows)
					result = lifetime + 5;
				else {
					short row = rangeIndex[distance];
					int degrees = fromFixed(absTurretAngle);
					// The table value and stepScale both carry 10 fraction bits, so the product is
					// shifted by 20: 2048 (2.0) times 30720 (30.0) gives 60.
					result = fromFixedHigh(fireTable[row * fireCols + degrees / 5] * stepScale);
				}
			} else if (kind == 0) {
				if (rangeIndex[distance] >= distRows)
					result = lifetime + 5;
				else {
					short row = rangeIndex[distance];
					int degrees = fromFixed(absTurretAngle);
					result = fromFixedHigh(distTable[row * distCols + degrees / 5] * stepScale);
				}
			} else
				result = 0;
		} catch (Exception exception) {}
		return result;
	}
	
	public final boolean tryFire(boolean asNpc, int kind, int x, int y, int angle, int lifetime) {
		int hitTime;
		// Fires only when the hit time is within the lifetime and returns whether it did. Kind 5
		// always passes true as the sixth argument.
		if ((hitTime = lookupHitTime(kind, x, y, angle, lifetime)) <= lifetime) {
			if (kind == 5)
				Bullets.spawnBullet(kind, x, y, angle, lifetime, true, !asNpc, hitTime);
			else
				Bullets.spawnBullet(kind, x, y, angle, lifetime, !asNpc, !asNpc, hitTime);
			return true;
		}
		return false;
	}
	
	public static void fireSpecial(boolean asNpc, int x, int y, int angle, int lifetime, int color, int damage, int speed, int size, int type) {
		Bullets.spawnSpecial(type, x, y, angle, lifetime, color, damage, speed, size, !asNpc, !asNpc);
	}
	
	/**
	 * Puts the given world pixel at the centre of the screen: x 500 on a 176-pixel screen gives
	 * viewX 412 and viewLeftFp 412 * 1024 = 421888.
	 */
	private static void setViewCenter(int x, int y) {
		viewX = x - centerX;
		viewY = y - centerY;
		focusX = x;
		focusY = y;
		viewLeftFp = toFixed(viewX);
		viewRightFp = toFixed(viewX + screenWidth);
		viewTopFp = toFixed(viewY);
		viewBottomFp = toFixed(viewY + screenHeight);
	}
	
	/**
	 * Loading screen. It draws two title lines, then texts 30 and 42, which slide in from opposite
	 * sides as progressPercent rises. Last comes a line of texts 19 and 15 around the percentage.
	 */
	private void renderStart(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (stringData != null) {
			int barA = fontWidth(30) + screenWidth;
			int barB = fontWidth(42) + screenWidth;
			// progressPercent / 100 of the text width plus the screen width, in 10-bit fixed point
			// and rounded. 50 percent gives 51200 / 100 = 512, so a 276-pixel bar gives (512 * 276
			// + 512) >> 10 = 138. Text 30 is right-anchored at this x, so it enters from the left
			// edge.
			progressX = fromFixedRound(toFixed(progressPercent) / 100 * barA);
			progressY = fromFixedRound(toFixed(progressPercent) / 100 * barB);
			int progressWidthX = centerX;
			int blockHeight = font.getHeight() * 6;
			int progressHeightY = centerY - blockHeight / 2;
			g.setColor(255);	//BLUE
			g.drawChars(loadText(24), 0, charCount, progressWidthX, progressHeightY, Graphics.TOP | Graphics.HCENTER);
			
			progressHeightY += font.getHeight();
			g.setColor(47872);	//GREEN
			g.drawChars(loadText(23), 0, charCount, progressWidthX, progressHeightY, Graphics.TOP | Graphics.HCENTER);
			
			progressHeightY += font.getHeight();
			drawText(g, 30, progressX, progressHeightY, Graphics.TOP | Graphics.RIGHT);
			
			progressHeightY += font.getHeight();
			drawText(g, 42, screenWidth - progressY, progressHeightY, Graphics.TOP | Graphics.LEFT);
			
			progressHeightY += lineHeight;
			g.setColor(0); //BLACK
			int loadingWidth = font.charsWidth(loadText(19), 0, charCount) + numberWidth(progressPercent, 3, false, false, true) + font.charsWidth(loadText(15), 0, charCount);
			int loadingX = progressWidthX - loadingWidth / 2;
			g.drawChars(loadText(19), 0, charCount, loadingX, progressHeightY, Graphics.TOP | Graphics.LEFT);
			loadingX += font.charsWidth(loadText(19), 0, charCount);
			// The shown value is capped at 99 by writing back into progressPercent. The width
			// above reserves three digits, so the line does not shift.
			progressPercent = Math.min(99, progressPercent);
			loadingX += drawNumber(g, loadingX, progressHeightY, progressPercent, 3, false, false, true);
			g.drawChars(loadText(15), 0, charCount, loadingX, progressHeightY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void renderIntro(Graphics g) {
		renderStart(g);
	}
	
	private void renderConfirm(Graphics g) {
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		int boxW = fontWidth(25) + spaceWidth * 2, boxH = lineHeight * 2;
		int boxX = centerX, boxY = centerY;
		g.setColor(0);
		g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
		int textX = centerX;
		int textY = centerY - halfLine;
		g.setColor(0);
		drawText(g, 25, textX, textY, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Loads the id into charBuffer, then compares the length and each char. The chars passed in
	 * must live outside charBuffer, as drawWrappedText's textBuffer does, or loadText would
	 * overwrite them first.
	 */
	private static boolean matchesText(char[] chars, int length, int id) {
		char[] text = loadText(id);
		if (length != charCount)
			return false;
		for (int i = 0; i < length; i++)
			if (chars[i] != text[i])
				return false;
		return true;
	}
	
	private static void clearScreen(Graphics g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);
	}
	
	/**
	 * Converts pixels to 28-pixel cells on both axes: pixel 57 is cell 2.
	 */
	public static void clearCoverageAt(int i, int j) {
		TileMap.removeCoverage(i / 28, j / 28);
	}
	
	public static byte coverageAt(int i, int j) {
		return TileMap.getCoverage(i / 28, j / 28);
	}
	
	/**
	 * Draws the map behind a box listing the menu rows around the selection. An even row count is
	 * cut by one so the selected row sits in the middle, and with five rows the whole list shows.
	 * Indices wrap, so the list loops, and the selected row gets a one-pixel shadow in the dark
	 * pulse colour.
	 */
	private void renderMenuList(Graphics g) {
		try {
			renderMap(g);
			resetClip(g);
			int rowHeight = lineHeight;
			int itemCount = menuTextIds.length;
			itemCount = itemCount % 2 == 0 ? itemCount - 1 : itemCount;
			int visible = Math.max(itemCount, 1);
			int boxH = (rowHeight + halfLine) * visible;
			int boxW = fontWidth(50) + spaceWidth * 2;
			int boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
			g.setColor(0);
			g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
			g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
			g.setColor(16777215);
			g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
			// Text is clipped to the box, less half a space on each side.
			g.setClip(boxX + spaceWidth / 2, boxY, boxW - spaceWidth, boxH);
			int first = selectedIndex - visible / 2;
			int last = selectedIndex + visible / 2;
			int topY = centerY - visible / 2 * (lineHeight + halfLine) - halfLine;
			for (int i = first; i <= last; i++) {
				int item = (menuTextIds.length + i) % menuTextIds.length;
				int itemX = centerX;
				int itemY = topY + (i - first) * (lineHeight + halfLine);
				if (item == selectedIndex) {
					g.setColor(colorDark);
					drawText(g, menuTextIds[item], itemX + 1, itemY + 1, Graphics.TOP | Graphics.HCENTER);
					g.setColor(colorLight);
					drawText(g, menuTextIds[item], itemX, itemY, Graphics.TOP | Graphics.HCENTER);
				} else {
					g.setColor(0);
					drawText(g, menuTextIds[item], itemX, itemY, Graphics.TOP | Graphics.HCENTER);
				}
			}
		} catch (Exception exception) {}
	}
	
	/**
	 * Same boxed percentage as the save loader. loadProgress 75 of 150 cells gives 512 in 10-bit
	 * fixed point, and 512 * 100 shifts down to 50.
	 */
	private void renderLevelLoad(Graphics g) {
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		int textWidth = fontWidth(19) + spaceWidth + numberWidth(100L, 3, false, true, true) + fontWidth(15);
		
		int boxW = textWidth + spaceWidth * 2, boxH = lineHeight * 2, boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
		int textX = centerX - textWidth / 2;
		int textY = centerY - halfLine;
		g.setColor(0);
		textX += drawText(g, 19, textX, textY, Graphics.TOP | Graphics.LEFT);
		textX += spaceWidth;
		int percent = fromFixed(100 * (toFixed(loadProgress) / LevelLoader.getCellCount()));
		textX += drawText(g, 15, textX, textY, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, textX, textY, percent, 3, false, false, true);
	}
	
	/**
	 * Draws the world in world coordinates by translating the graphics by the view origin. The
	 * drawing order sets the layering: ground cells with one cell of margin, cached segments,
	 * entity blips, effects, bullets, the strike ring, the tank, then black over anything outside
	 * the 4200-pixel world. The translation is left in place for callers to reset.
	 */
	private static void renderMap(Graphics g) {
		g.translate(-1 * viewX - g.getTranslateX(), -1 * viewY - g.getTranslateY());
		g.setClip(viewX, viewY, screenWidth, screenHeight);
		g.setColor(8947848);
		g.fillRect(viewX, viewY, screenWidth, screenHeight);
		int right = viewX + screenWidth;
		int bottom = viewY + screenHeight;
		int minCol = Math.max(0, viewX / 28 - 1);
		int maxCol = Math.min(149, (viewX + screenWidth) / 28 + 1);
		TileMap.drawLevel(g, minCol, Math.max(0, viewY / 28 - 1), maxCol, Math.min(149, (viewY + screenHeight) / 28 + 1), frameCounter);
		if (showSegments) {
			GameRenderer.setClipRect(viewX, viewY, screenWidth, screenHeight);
			GameRenderer.flushSegments(g);
		}
		
		g.setColor(16711680);
		int nearDistance = screenWidth * 3 / 4;
		int tankX = Tank.getScreenX();
		int tankY = Tank.getScreenY();
		for (int i = 0; i < visibleCount; i++) {
			int id = visibleIds[i];
			int rawX = EntityWorld.getDrawX(id);
			int rawY = EntityWorld.getDrawY(id);
			if (EntityWorld.isAttacking(id)) {
				g.setColor(16711680);
			} else {
				g.setColor(16777215);
			}
			int blipSize;
			int blipHalf;
			// Blips within three quarters of a screen width of the tank are 6 pixels, and farther
			// ones are 4.
			if (MathUtil.distance(rawX - tankX, rawY - tankY) < nearDistance) {
				blipSize = 6;
				blipHalf = 3;
			} else {
				blipSize = 4;
				blipHalf = 2;
			}
			// Positions are clamped to the view rectangle, so entities in the margin cells show on
			// the screen edge.
			g.fillRect(Math.max(Math.min(rawX, right), viewX) - blipHalf,
					Math.max(Math.min(rawY, bottom), viewY) - blipHalf, blipSize, blipSize);
		}
		EffectPool.render(g);
		Bullets.draw(g, frameCounter);
		if (artTimer > 0)
			GameRenderer.drawRing(g, artX, artY, frameCounter);
		// The tank is hidden once ammo reaches 0, as on the game over screen.
		if (Tank.getAmmo() > 0)
			tank.render(g);
		if (viewX < 0) {
			g.setColor(0);
			g.fillRect(viewX, viewY, -viewX, screenHeight);
		} else if (right > 4200) {
			g.setColor(0);
			g.fillRect(4200, viewY, right - 4200, screenHeight);
		}
		if (viewY < 0) {
			g.setColor(0);
			g.fillRect(viewX, viewY, screenWidth, -viewY);
		} else if (bottom > 4200) {
			g.setColor(0);
			g.fillRect(viewX, 4200, screenWidth, bottom - 4200);
		}
	}
	
	/**
	 * renderMap leaves the view translation set, so it is reset before the centred box with the
	 * heading and the play time is drawn.
	 */
	private void renderLevelCleared(Graphics g) {
		renderMap(g);
		g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
		long time = elapsedTicks * framePeriod;
		int textWidth = Math.max(fontWidth(1), timeWidth(time));
		
		int boxW = textWidth + spaceWidth * 2, boxH = lineHeight * 3;
		int boxX = centerX, boxY = centerY;
		g.setColor(0);
		g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
		int textX = centerX;
		int textY = centerY - lineHeight;
		g.setColor(colorLight);
		drawText(g, 1, textX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += lineHeight;
		
		g.setColor(0);
		drawTime(time, centerX - timeWidth(time) / 2, textY, g);
	}
	
	/**
	 * Must add up the same parts that drawTime draws, so the two stay in step. 3725000 ms is 3725
	 * s, 62 min and 1 h, and after the remainders it shows as 1 h 2 min 5 s. Hours are capped at
	 * 99.
	 */
	private int timeWidth(long ms) {
		long seconds = ms / 1000L;
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		seconds %= 60L;
		minutes %= 60L;
		int width = 0;
		width += numberWidth(Math.min(hours, 99L), 2, false, true, true);
		width += fontWidth(33);
		width += spaceWidth;
		width += numberWidth(minutes, 2, false, true, true);
		width += fontWidth(34);
		width += spaceWidth;
		width += numberWidth(seconds, 2, false, true, true);
		width += fontWidth(35);
		return width;
	}
	
	/**
	 * Draws hours, minutes and seconds as two-digit numbers with leading zeros, each followed by
	 * its unit text and a space, and returns the width drawn.
	 */
	private int drawTime(long ms, int x, int y, Graphics g) {
		long seconds = ms / 1000L;
		long minutes = seconds / 60L;
		long hours = minutes / 60L;
		seconds %= 60L;
		minutes %= 60L;
		int drawX = x;
		drawX += drawNumber(g, drawX, y, Math.min(hours, 99L), 2, false, true, true);
		drawX += drawText(g, 33, drawX, y, Graphics.TOP | Graphics.LEFT);
		drawX += spaceWidth;
		drawX += drawNumber(g, drawX, y, minutes, 2, false, true, true);
		drawX += drawText(g, 34, drawX, y, Graphics.TOP | Graphics.LEFT);
		drawX += spaceWidth;
		drawX += drawNumber(g, drawX, y, seconds, 2, false, true, true);
		drawX += drawText(g, 35, drawX, y, Graphics.TOP | Graphics.LEFT);
		return drawX - x;
	}
	
	private void renderMinimap(Graphics g) {
		// The map shows only while no save runs and the last save has not just finished.
		// updateBattle sets saveStep back to -1 when the map opens.
		if (saveStep < 0 && saveStep != -87) {
			if (quitAsked) {
				for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
					for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
						g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
				int textWidth = fontWidth(31) + spaceWidth * 2;
				int boxW = textWidth, boxH = lineHeight * 2;
				int boxX = centerX, boxY = centerY;
				g.setColor(0);
				g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
				g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
				g.setColor(16777215);
				g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
				int textX = centerX - textWidth / 2 + spaceWidth;
				int textY = centerY - halfLine;
				g.setColor(0);
				drawText(g, 31, textX, textY, Graphics.TOP | Graphics.LEFT);
				return;
			}
			if (nextState == 2)
				return;
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int tankCol = Tank.getScreenX() / 28;
			int tankRow = Tank.getScreenY() / 28;
			// Each level cell is a 3-pixel square, so the window spans a third of the screen in
			// cells. It is centred on the tank and pushed back inside the level at its edges.
			int cols = screenWidth / 3;
			int rows = screenHeight / 3;
			int left = tankCol - cols / 2;
			int top = tankRow - rows / 2;
			left = Math.min(left, LevelLoader.getColumns() - cols);
			top = Math.min(top, LevelLoader.getRows() - rows);
			left = Math.max(left, 0);
			top = Math.max(top, 0);
			int hostileColor = 16711680;
			int neutralColor = 16777215;
			// Odd frames swap in lighter colours, so entity cells blink.
			if (frameCounter % 2 == 1) {
				hostileColor = 16751001;
				neutralColor = 10066329;
			}
			int rightCol = Math.min(left + cols, LevelLoader.getColumns() - 1);
			int bottomRow = Math.min(top + rows, LevelLoader.getRows() - 1);
			g.translate(-(left * 3), -(top * 3));
			int firstRow = Math.max(0, top);
			int firstCol = Math.max(0, left);
			int lastRow = Math.min(LevelLoader.getRows() - 1, bottomRow);
			int lastCol = Math.min(LevelLoader.getColumns() - 1, rightCol);
			for (int col = firstCol; col <= lastCol; col++) {
				int cellX = col * 3;
				for (int row = firstRow; row <= lastRow; row++) {
					int cellY = row * 3;
					boolean round = false;
					int subType = 0;
					int index = row * 150 + col;
					int color;
					// Negative ids are ground tiles and are drawn by their absolute value.
					// Non-negative ids are entity ids, drawn round unless the entity is of type
					// 27.
					if (TileMap.tileIds[index] < 0) {
						int tile;
						if ((tile = Math.abs(TileMap.tileIds[index])) == 30) {
							color = 26112;
							round = true;
						} else if (tile == 26)
							color = 0;
						else if (tile == 28)
							color = 0;
						else if (tile == 29)
							color = 255;
						else if (tile >= 64)
							color = 0;
						else
							color = 34816;
					} else if (TileMap.tileIds[index] >= 0) {
						short id = TileMap.tileIds[index];
						if (EntityWorld.getType(id) == 27)
							round = false;
						else
							round = true;
						if (EntityWorld.isAttacking(id))
							color = hostileColor;
						else
							color = neutralColor;
						subType = EntityWorld.getSubType(id);
					} else
						color = 65280;
					if (round) {
						// An entity whose subtype still has a count gets a square behind it that
						// flashes the palette colour on odd frames and black on even ones. Other
						// round cells get a green square.
						if (subType > 0 && TileMap.typeCounts[subType] > 0) {
							g.setColor(frameCounter % 2 * EntityWorld.colorPalette[subType]);
							g.fillRect(cellX, cellY, 3, 3);
							g.setColor(color);
							g.fillArc(cellX, cellY, 3, 3, 0, 360);
						} else {
							g.setColor(65280);
							g.fillRect(cellX, cellY, 3, 3);
							g.setColor(color);
							g.fillArc(cellX, cellY, 3, 3, 0, 360);
						}
					} else {
						g.setColor(color);
						g.fillRect(cellX, cellY, 3, 3);
					}
				}
			}
			if (frameCounter % 2 == 0)
				g.setColor(16777215);
			else
				g.setColor(16711680);
			// Scale from world pixels to map pixels, 3 / 28 in 10-bit fixed point: 3072 / 28 =
			// 109, so a 176-pixel width gives a frame 18 pixels wide.
			int scale = toFixed(3) / 28;
			int viewW = fromFixed(screenWidth * scale);
			int viewH = fromFixed(screenHeight * scale);
			g.drawRect(tankCol * 3 - viewW / 2, tankRow * 3 - viewH / 2, viewW, viewH);
			g.drawLine(tankCol * 3 - screenWidth, tankRow * 3, tankCol * 3 + screenWidth, tankRow * 3);
			g.drawLine(tankCol * 3, tankRow * 3 - screenHeight, tankCol * 3, tankRow * 3 + screenHeight);
			resetClip(g);
			if (frameCounter % 2 == 0) {
				g.setColor(0);
				g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
				g.setColor(16777215);
				drawText(g, 21, centerX, screenHeight - lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		int textWidth = fontWidth(27) + spaceWidth + numberWidth(100L, 3, false, true, true) + fontWidth(15);
		
		int boxW = textWidth + spaceWidth * 2, boxH = lineHeight * 2;
		int boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
		int textX = centerX - boxW / 2 + spaceWidth;
		int textY = centerY - halfLine;
		g.setColor(0);
		textX += drawText(g, 27, textX, textY, Graphics.TOP | Graphics.LEFT);
		textX += spaceWidth;
		// Share of the pages + 4 save steps done: step 7 of 14 gives 7168 / 14 = 512, so 50
		// percent.
		int percent = fromFixed(100 * (toFixed(saveStep) / (EntityWorld.getPageCount() + 4)));
		if (saveStep == -87)
			percent = 100;
		textX += drawText(g, 15, textX, textY, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, textX, textY, percent, 3, false, false, true);
	}
	
	/**
	 * The map is skipped once a retry has been requested, because the next frame loads the level
	 * again through state 4.
	 */
	private void renderGameOver(Graphics g) {
		if (nextState != 4)
			renderMap(g);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Resets the translation and clip each frame, then draws the screen for the current state.
	 * States 19 and 20 share the save loader screen, and unknown states draw nothing.
	 */
	public final void render(Graphics g) {
		g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (currentState) {
		case 0:
			renderStart(g);
			return;
		case 1:
			renderIntro(g);
			return;
		case 2:
			clearScreen(g);
			return;
		case 3:
			renderMenuList(g);
			return;
		case 4:
			renderLevelLoad(g);
			return;
		case 5:
			renderMap(g);
			return;
		case 6:
			renderMinimap(g);
			return;
		case 9:
			renderGameOver(g);
			return;
		case 10:
			renderLevelCleared(g);
			return;
		case 14:
			renderConfirm(g);
			return;
		case 15:
			renderPlay(g);
			return;
		case 16:
			renderPause(g);
			return;
		case 19:
		case 20:
			renderSaveLoading(g);
			return;
		case 23:
			renderHelp(g);
			return;
		case 24:
			renderBombNotice(g);
			return;
		case 25:
			renderText(g);
			return;
		case 26:
			renderNameEditor(g);
			return;
		case 27:
			renderRetrieve(g);
			return;
		case 28:
			renderScoreboard(g);
			break;
		default:
			break;
		}
	}
	
	private static void resetClip(Graphics g) {
		g.translate(-1 * g.getTranslateX(), -1 * g.getTranslateY());
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	
	/**
	 * Measures a text in the current font. Like drawText, it reuses charBuffer.
	 */
	private static int fontWidth(int id) {
		char[] chars = loadText(id);
		return font.charsWidth(chars, 0, charCount);
	}
	
	/**
	 * Draws a text at the anchor and returns its width, which callers add to x to lay out a line
	 * piece by piece.
	 */
	private static int drawText(Graphics g, int id, int x, int y, int anchor) {
		char[] chars = loadText(id);
		g.drawChars(chars, 0, charCount, x, y, anchor);
		return font.charsWidth(chars, 0, charCount);
	}
	
	/**
	 * While a save runs, shows the same progress box as the map. Otherwise it draws a grid of
	 * lines every 10 pixels, then a box with either the quit question or texts 26 and 21.
	 */
	private void renderPause(Graphics g) {
		if (saveStep >= 0) {
			for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
				for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
					g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
			int textWidth = fontWidth(27) + spaceWidth
					+ numberWidth(100L, 3, false, true, true) + fontWidth(15);
			
			int boxW = textWidth + spaceWidth * 2, boxH = lineHeight * 2;
			int boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
			g.setColor(0);
			g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
			g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
			g.setColor(16777215);
			g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
			int textX = centerX - boxW / 2 + spaceWidth;
			int textY = centerY - halfLine;
			g.setColor(0);
			textX += drawText(g, 27, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			int percent = fromFixed(100 * (toFixed(saveStep) / (EntityWorld.getPageCount() + 4)));
			if (saveStep == -87)
				percent = 100;
			textX += drawText(g, 15, textX, textY, Graphics.TOP | Graphics.LEFT);
			drawNumber(g, textX, textY, percent, 3, false, false, true);
			return;
		}
		int boxW = Math.max(fontWidth(31), fontWidth(21)) + spaceWidth * 2;
		int boxH = lineHeight * 3;
		int lineRows = screenHeight / 10;
		int lineCols = screenWidth / 10;
		g.setColor(0);
		for (int i = 0; i < lineRows; i++)
			g.drawLine(0, 5 + 10 * i, screenWidth, 5 + 10 * i);
		for (int i = 0; i < lineCols; i++)
			g.drawLine(5 + 10 * i, 0, 5 + 10 * i, screenHeight);
		int boxX = centerX - boxW / 2;
		int boxY = centerY - boxH / 2;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
		g.setColor(0);
		g.fillRoundRect(boxX - 1, boxY - 1, boxW + 2, boxH + 2, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
		if (inSubMenu) {
			g.setColor(16711680);
			drawText(g, 31, centerX, centerY - halfLine, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		int textY = centerY - lineHeight;
		g.setColor(16711680);
		drawText(g, 26, centerX, textY, Graphics.TOP | Graphics.HCENTER);
		textY += lineHeight;
		g.setColor(colorLight);
		drawText(g, 21, centerX, textY, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * A key press sets both the one-frame press flag and the held state, while a release clears
	 * only held. A tap that starts and ends between two frames therefore still counts once.
	 */
	public static void setUp(boolean held) {
		if (held)
			upPressed = true;
		upHeld = held;
	}
	
	public static void setDown(boolean held) {
		if (held)
			downPressed = true;
		downHeld = held;
	}
	
	public static void setLeft(boolean held) {
		if (held)
			leftPressed = true;
		leftHeld = held;
	}
	
	public static void setRight(boolean held) {
		if (held)
			rightPressed = true;
		rightHeld = held;
	}
	
	/**
	 * Only ever sets the flag; clearKeys at the end of updateFrame clears it.
	 */
	public static void setConfirm(boolean pressed) {
		if (pressed)
			confirmKey = true;
	}
	
	/**
	 * Matches commands by identity and raises the flag for the next update. artCommands[0] matches
	 * nothing, so the strike key shown with no charges has no effect.
	 */
	public static void onCommand(Command command) {
		if (command == backCommand)
			backPressed = true;
		else if (command == mapCommand)
			mapPressed = true;
		else if (command == artCommands[1])
			artPressed = true;
		else if (command == artCommands[2])
			artPressed = true;
		else if (command == artCommands[3])
			artPressed = true;
		else if (command == saveCommand)
			savePressed = true;
		else if (command == nextCommand)
			nextPressed = true;
		else if (command == retryCommand)
			retryPressed = true;
		else if (command == quitCommand)
			quitPressed = true;
		else if (command == eraseCommand)
			erasePressed = true;
		else if (command == yesCommand)
			yesPressed = true;
		else if (command == yesCommand)
			yesPressed = true;
		else if (command == noCommand)
			noPressed = true;
		else if (command == retrieveCommand)
			retrievePressed = true;
		else if (command == updateCommand)
			updatePressed = true;
		else if (command == saveScoreCommand)
			saveScorePressed = true;
	}
	
	/**
	 * Runs after every update. The held flags are left alone so that movement continues while a
	 * key stays down.
	 */
	private static void clearKeys() {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		confirmKey = false;
		backPressed = false;
		mapPressed = false;
		artPressed = false;
		savePressed = false;
		nextPressed = false;
		retryPressed = false;
		quitPressed = false;
		erasePressed = false;
		yesPressed = false;
		noPressed = false;
		saveScorePressed = false;
		retrievePressed = false;
		updatePressed = false;
	}
	
	/**
	 * Queues a ring unless all 64 slots are taken, in which case the ring is dropped without
	 * notice.
	 */
	private static void addRing(int radius, int x, int y, int steps) {
		if (ringCount < ringCapacity) {
			ringRadius[ringCount] = radius;
			ringDelay[ringCount] = steps;
			ringX[ringCount] = x;
			ringY[ringCount] = y;
			ringCount++;
		}
	}
	
	/**
	 * Builds a strip with the digits 0..9 and the separator text 13 side by side, each cell one
	 * pixel wider than its glyph, on white. With every digit 6 pixels wide, the offsets run 0, 6,
	 * .. 54 and the separator starts at 60. drawNumber later shows one glyph by clipping to its
	 * cell and drawing the strip shifted left by that cell's offset.
	 */
	private void loadDigitFont() throws Exception {
		if (digitImage != null)
			return;
		int width = 0;
		digitWidths = new int[11];
		digitOffsets = new int[11];
		for (int i = 0; i < 10; i++) {
			digitWidths[i] = font.charWidth((char) (i + 48)) + 1;
			digitOffsets[i] = width;
			width += digitWidths[i];
		}
		digitOffsets[10] = width;
		digitWidths[10] = fontWidth(13) + 1;
		width += digitWidths[10];
		int height = font.getHeight();
		digitImage = Image.createImage(width, height);
		Graphics g;
		(g = digitImage.getGraphics()).setFont(font);
		for (int i = 0; i < 10; i++) {
			g.setColor(16777215);
			g.fillRect(0, 0, digitWidths[i], height);
			g.setColor(0);
			g.drawChar((char) (i + 48), 0, 0, Graphics.TOP | Graphics.LEFT);
			// Translating by each cell's width lets every glyph be drawn at local 0, 0.
			g.translate(digitWidths[i], 0);
		}
		g.setColor(16777215);
		g.fillRect(0, 0, digitWidths[10], height);
		g.setColor(0);
		drawText(g, 13, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Measures exactly what drawNumber draws with the same flags, so the two loops must stay
	 * alike.
	 */
	private static int numberWidth(long value, int digits, boolean groupDigits, boolean leadingZeros, boolean reserveLeading) {
		int count = Math.min(digits, 10);
		// Takes as many low decimal places as digits asks, at most 10, least significant first.
		// Higher places are dropped, so 1234 in 3 places is measured as 234.
		for (int pos = 0; pos < count; pos++) {
			digitBuffer[pos] = (int) (value % 10L);
			value /= 10L;
		}
		int width = 0;
		boolean leading = true;
		boolean allZero = true;
		// Position 0 is handled after the loop, so a value of 0 still shows one digit. Leading
		// zeros are drawn when leadingZeros is set and skipped otherwise. With reserveLeading
		// their width is still counted, which keeps right-aligned columns steady: 7 in 3 places
		// with reserveLeading measures two zeros plus the 7.
		for (int pos = count - 1; pos > 0; pos--) {
			if (digitBuffer[pos] != 0)
				leading = false;
			if (leadingZeros || !leading) {
				// A separator goes before the hundreds place and every third place above it, but
				// never before the top place: 123456 in 6 places reads 123, then the separator,
				// then 456.
				if ((!leading || leadingZeros) && (!allZero || leadingZeros) && groupDigits)
					if (pos % 3 == 2 && pos < count - 1)
						width += digitWidths[10];
				if (leadingZeros || !leading)
					width += digitWidths[digitBuffer[pos]];
			}
			if (leading && reserveLeading && !leadingZeros)
				width += digitWidths[digitBuffer[pos]];
			if (digitBuffer[pos] != 0)
				allZero = false;
		}
		
		width += digitWidths[digitBuffer[0]];
		return width;
	}
	
	/**
	 * Negative values draw nothing and return 0. Otherwise draws from the digit strip by the same
	 * rules numberWidth measures, then restores the caller's clip.
	 */
	private int drawNumber(Graphics g, int x, int y, long value, int digits, boolean groupDigits, boolean leadingZeros, boolean reserveLeading) {
		if (value < 0L)
			return 0;
		int count = Math.min(digits, 10);
		for (int pos = 0; pos < count; pos++) {
			digitBuffer[pos] = (int) (value % 10L);
			value /= 10L;
		}
		saveClip(g);
		int drawX = x;
		boolean leading = true;
		boolean allZero = true;
		for (int pos = count - 1; pos > 0; pos--) {
			if (digitBuffer[pos] != 0)
				leading = false;
			if (leadingZeros || !leading) {
				if ((!leading || leadingZeros) && (!allZero || leadingZeros) && groupDigits)
					if (pos % 3 == 2 && pos < count - 1) {
						// Each glyph is shown by clipping to its cell at drawX and drawing the
						// whole strip shifted left by the glyph's offset.
						g.setClip(drawX, y, digitWidths[10], lineHeight);
						g.drawImage(digitImage, drawX - digitOffsets[10], y, Graphics.TOP | Graphics.LEFT);
						drawX += digitWidths[10];
					}
				if (leadingZeros || !leading) {
					g.setClip(drawX, y, digitWidths[digitBuffer[pos]], lineHeight);
					g.drawImage(digitImage, drawX - digitOffsets[digitBuffer[pos]], y, Graphics.TOP | Graphics.LEFT);
					drawX += digitWidths[digitBuffer[pos]];
				}
			}
			if (leading && reserveLeading && !leadingZeros)
				drawX += digitWidths[digitBuffer[pos]];
			if (digitBuffer[pos] != 0)
				allZero = false;
		}
		g.setClip(drawX, y, digitWidths[digitBuffer[0]], lineHeight);
		g.drawImage(digitImage, drawX - digitOffsets[digitBuffer[0]], y, Graphics.TOP | Graphics.LEFT);
		drawX += digitWidths[digitBuffer[0]];
		restoreClip(g);
		return drawX - x;
	}
	
	/**
	 * There is one static slot, so saves do not nest: a second saveClip before restoreClip loses
	 * the first clip.
	 */
	private static void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}
	
	private static void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	// words are separated by '$'; text 22 forces a line break
	private int drawWrappedText(Graphics g, String str, int startX, int startY, int endX, int startA, int endA) {
		// Each word runs from just after one '$' to the next, so the text should begin with '$'.
		// Words over 32 chars do not fit textBuffer. Rows are the font height plus 1. A word wraps
		// only when it is not first on its line and would pass endX, so an overlong word runs past
		// endX. Only rows that meet the clip are drawn. The return value is the height used: three
		// rows at font height 13 give 42.
		int curX = startX;
		int curY = startY;
		int lineStartX = startX;
		int clipTop = g.getClipY();
		int clipBot = clipTop + g.getClipHeight();
		int rowHeight = font.getHeight() + 1;
		boolean atLineStart = true;
		int wordEnd = 0;
		if (startA > 0)
			wordEnd = startA;
		int strLen = str.length();
		if (endA > 0)
			strLen = Math.min(strLen, endA);
		while (wordEnd < strLen) {
			int wordStart = wordEnd;
			if ((wordEnd = str.indexOf('$', wordStart + 1)) == -1)
				wordEnd = strLen;
			if (wordEnd > strLen)
				wordEnd = strLen;
			int wordLen = wordEnd - (wordStart + 1);
			str.getChars(wordStart + 1, wordEnd, textBuffer, 0);
			int wordWidth = font.charsWidth(textBuffer, 0, wordLen);
			boolean newLine = false;
			if (textBuffer[0] == '/' && matchesText(textBuffer, wordLen, 22))
				newLine = true;
			if (newLine || !atLineStart && curX + wordWidth > endX) {
				curX = lineStartX;
				curY += rowHeight;
				atLineStart = true;
			}
			if (!newLine) {
				if (curY + rowHeight > clipTop && curY < clipBot)
					g.drawChars(textBuffer, 0, wordLen, curX, curY, Graphics.TOP | Graphics.LEFT);
				curX += wordWidth;
				atLineStart = false;
				// The gap after a word (text 14) is added only when it still fits before endX.
				int gapWidth = font.charsWidth(loadText(14), 0, charCount);
				if (curX + gapWidth <= endX) {
					if (curY + rowHeight > clipTop && curY < clipBot)
						g.drawChars(loadText(14), 0, charCount, curX, curY, Graphics.TOP | Graphics.LEFT);
					curX += gapWidth;
				}
			}
		}
		int bottom = curY + rowHeight;
		return bottom - startY;
	}
	
	/**
	 * Pages through the help with confirm and Back, scrolls with held up and down, and leaves for
	 * menu setup on Quit. pageIndex -1 marks a fresh start. Passing the last page loads the level
	 * through state 4 and sets pageIndex back to -1.
	 */
	private void updateHelp() {
		if (pageIndex < 0) {
			pageIndex = 0;
			scrollLimit = lineHeight;
			scrollOffset = 0;
		}
		if (pageIndex > 0)
			setSoftKeys(backCommand, quitCommand);
		else
			setSoftKeys(quitCommand, null);
		if (confirmKey) {
			pageIndex++;
			scrollLimit = lineHeight;
			scrollOffset = 0;
		} else if (backPressed) {
			pageIndex--;
			scrollLimit = lineHeight;
			scrollOffset = 0;
			pageIndex = Math.max(0, pageIndex);
		} else if (quitPressed)
			requestState(2);
		// The offset is kept in thousandths of a pixel. With lineHeight 14 and a frame rate of
		// 22000, this moves about 1.9 px per frame.
		if (upHeld)
			scrollOffset += lineHeight * 3000000 / host.getFrameRateMilli();
		else if (downHeld)
			scrollOffset -= lineHeight * 3000000 / host.getFrameRateMilli();
		// The limit is the height last measured by renderHelp.
		scrollOffset = Math.max(scrollOffset, -1000 * scrollLimit);
		scrollOffset = Math.min(scrollOffset, 1000 * scrollLimit);
		if (pageIndex >= pageTotal) {
			requestState(4);
			pageIndex = -1;
		}
	}
	
	/**
	 * Draws a page-of-total header, then the current page scrolled by scrollOffset / 1000 pixels
	 * inside the area between header and footer, then a footer prompt. The measured text height
	 * becomes scrollLimit for the next update's clamp.
	 */
	private void renderHelp(Graphics g) {
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, lineHeight);
		g.setColor(0);
		int headerWidth = numberWidth(pageIndex + 1, 2, false, false, true) + fontWidth(36) + numberWidth(pageTotal, 2, false, false, true);
		int headerX = centerX - headerWidth / 2;
		headerX += drawNumber(g, headerX, 0, pageIndex + 1, 2, false, false, true);
		headerX += drawText(g, 36, headerX, 0, Graphics.TOP | Graphics.LEFT);
		drawNumber(g, headerX, 0, pageTotal, 2, false, false, true);
		int top = lineHeight;
		g.setClip(0, top, screenWidth, screenHeight - lineHeight * 2);
		g.setColor(16777215);
		g.translate(0, scrollOffset / 1000);
		scrollLimit = drawWrappedText(g, helpPages[pageIndex], 0, top, screenWidth - 6, 0, helpPages[pageIndex].length());
		resetClip(g);
		g.setColor(16777215);
		g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorLight);
		drawText(g, 21, centerX, screenHeight - lineHeight, Graphics.TOP | Graphics.HCENTER);
	}
	
	public static void setBombColor(int row) {
		bombColor = row;
	}
	
	/**
	 * Confirm returns to the battle and clears bombColor, so updateBattle does not open the notice
	 * again.
	 */
	private void updateBombNotice() {
		if (confirmKey) {
			requestState(5);
			bombColor = -1;
		}
	}
	
	private static int colorTextId(int index) {
		switch (index) {
		case 1:
			return 38;
		case 2:
			return 39;
		case 3:
			return 40;
		default:
			return -1;
		}
	}
	
	private void renderBombNotice(Graphics g) {
		// bombColor indexes typeCounts and colorPalette. Only rows 1..3 have a text id.
		int count = TileMap.typeCounts[bombColor];
		int textId = colorTextId(bombColor);
		renderMap(g);
		resetClip(g);
		int boxH = lineHeight * 2;
		// With none of that colour left, the box reads the colour text then text 41. Otherwise the
		// count comes first and text 37 follows.
		if (count == 0) {
			int boxW = fontWidth(textId) + spaceWidth + fontWidth(41) + spaceWidth * 2;
			int boxX = centerX - boxW / 2;
			int rowY = centerY - lineHeight;
			g.setColor(0);
			g.fillRoundRect(boxX + 5, rowY + 5, boxW, boxH, 6, 6);
			g.setColor(16777215);
			g.fillRoundRect(boxX, rowY, boxW, boxH, 6, 6);
			int textY = rowY + halfLine;
			g.setColor(EntityWorld.colorPalette[bombColor]);
			int textX = boxX + spaceWidth;
			textX += drawText(g, textId, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			g.setColor(0);
			drawText(g, 41, textX, textY, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int boxW = numberWidth(count, 2, false, false, false) + spaceWidth + fontWidth(textId) + spaceWidth + fontWidth(37) + spaceWidth * 2;
		int boxX = centerX - boxW / 2;
		int rowY = centerY - lineHeight;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, rowY + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - 1, rowY - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, rowY, boxW, boxH, 6, 6);
		int textY = rowY + halfLine;
		g.setColor(0);
		int textX = boxX + spaceWidth;
		textX += drawNumber(g, textX, textY, count, 2, false, false, false);
		textX += spaceWidth;
		g.setColor(EntityWorld.colorPalette[bombColor]);
		textX += drawText(g, textId, textX, textY, Graphics.TOP | Graphics.LEFT);
		textX += spaceWidth;
		g.setColor(0);
		drawText(g, 37, textX, textY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Scrolls the closing text the same way as the help. Confirm clears the saved-game flag again
	 * and returns to menu setup.
	 */
	private void updateClearedText() {
		if (confirmKey) {
			pageIndex++;
			scrollLimit = lineHeight;
			scrollOffset = 0;
			try {
				RecordStoreUtil.saveFlag(false);
			} catch (Exception exception) {}
			requestState(2);
		}
		if (upHeld)
			scrollOffset += lineHeight * 3000000 / host.getFrameRateMilli();
		else if (downHeld)
			scrollOffset -= lineHeight * 3000000 / host.getFrameRateMilli();
		scrollOffset = Math.max(scrollOffset, -1000 * scrollLimit);
		scrollOffset = Math.min(scrollOffset, 1000 * scrollLimit);
	}
	
	/**
	 * Draws the closing text full screen, shifted by the scroll offset, and stores its measured
	 * height as scrollLimit.
	 */
	private void renderText(Graphics g) {
		resetClip(g);
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.translate(0, scrollOffset / 1000);
		g.setColor(0);
		scrollLimit = drawWrappedText(g, helpText, 0, 0, screenWidth - 6, 0, helpText.length());
		resetClip(g);
		g.setColor(0);
		g.fillRect(0, screenHeight - lineHeight, screenWidth, lineHeight);
		g.setColor(colorLight);
		drawText(g, 21, centerX, screenHeight - lineHeight, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * Screen for fetching a player name by id. On entry the stored id is loaded, padded to nine
	 * digits and mapped to char indices in text 53. Retrieve only sets requestPending, so render
	 * shows the waiting text before the next update performs the request. The request runs inside
	 * updateFrame and holds that frame until it returns or fails. Error, unknown and success
	 * results each wait for confirm.
	 */
	private void updateRetrieve() {
		if (!idInit) {
			setSoftKeys(null, null);
			for (int i = 0; i < 9; i++)
				idDigits[i] = 0;
			try {
				playerId = RecordStoreUtil.loadInt("uid");
				String idString;
				// Zero-pads to nine chars: id 42 becomes 000000042.
				for (idString = new StringBuffer().append(playerId).toString(); idString.length() < 9; idString = new StringBuffer("0").append(idString).toString()) {}
				loadText(53);
				for (int i = 0; i < idDigits.length; i++)
					for (int j = 0; j < charCount; j++)
						if (charBuffer[j] == idString.charAt(i))
							idDigits[i] = j;
			} catch (Exception exception) {
				playerId = 0;
			}
			idInit = true;
			requestPending = false;
			unknownId = false;
			requestSucceeded = false;
			networkError = false;
		} else {
			if (requestPending) {
				setSoftKeys(null, null);
				loadText(53);
				String id = new String();
				for (int i = 0; i < 9; i++)
					if (i == 0)
						id = new StringBuffer().append(charBuffer[idDigits[i]]).toString();
					else
						id = new StringBuffer(String.valueOf(id)).append(charBuffer[idDigits[i]]).toString();
				String url = new StringBuffer("http://scores.example/scores?A=N&P=").append(id).toString();
				int parsedId = Integer.parseInt(id);
				Runtime rt = Runtime.getRuntime();
				DataInputStream dataInputStream = null;
				HttpConnection con = null;
				try {
					con = (HttpConnection) Connector.open(url);
					int rc = con.getResponseCode();
					dataInputStream = con.openDataInputStream();
					if (rc != 200) {
						throw new Exception(new StringBuffer("BAD RESPONSE: HTTP response code: ").append(rc).toString());
					}
					// The reply is one UTF name, and any remaining bytes are read and discarded. A
					// fixed marker name means the id is unknown. Otherwise the name, with
					// underscores turned to spaces, and the id are stored locally.
					String receivedName = dataInputStream.readUTF();
					while (dataInputStream.read() != -1) {}
					if (receivedName.equals("@@UNKNOWN@@"))
						unknownId = true;
					else {
						playerName = receivedName.replace('_', ' ');
						playerId = parsedId;
						RecordStoreUtil.saveString(playerName, "uname");
						RecordStoreUtil.saveInt(playerId, "uid");
						requestSucceeded = true;
					}
					dataInputStream.close();
					dataInputStream = null;
				} catch (Exception ex) {
					if (dataInputStream != null) {
						try {
							dataInputStream.close();
						} catch (Exception exception) {}
					}
					networkError = true;
				}
				try {
					if (dataInputStream != null)
						dataInputStream.close();
				} catch (Exception exception) {}
				try {
					if (con != null)
						con.close();
				} catch (Exception exception) {}
				rt.gc();
				requestPending = false;
				return;
			}
			if (networkError) {
				setSoftKeys(null, null);
				if (confirmKey)
					networkError = false;
				return;
			}
			if (requestSucceeded) {
				setSoftKeys(null, null);
				if (confirmKey) {
					idInit = false;
					networkError = false;
					requestSucceeded = false;
					unknownId = false;
					requestPending = false;
					requestState(2);
				}
				return;
			}
			if (unknownId) {
				setSoftKeys(null, null);
				if (confirmKey)
					unknownId = false;
				return;
			}
		}
		setSoftKeys(backCommand, retrieveCommand);
		loadText(53);
		int textLen = charCount;
		
		// Up and down step the slot's char index, and left and right move the cursor. Both wrap:
		// index 0 stepped down becomes the last char of text 53, and slot 0 moved left becomes
		// slot 8.
		if (upPressed)
			idDigits[idCursor]++;
		else if (downPressed)
			idDigits[idCursor]--;
		else if (leftPressed)
			idCursor--;
		else if (rightPressed)
			idCursor++;
		idCursor = (idCursor + 9) % 9;
		idDigits[idCursor] = (idDigits[idCursor] + textLen) % textLen;
		if (retrievePressed) {
			requestPending = true;
			return;
		}
		if (backPressed) {
			idInit = false;
			networkError = false;
			requestSucceeded = false;
			requestState(2);
		}
	}
	
	/**
	 * Draws the box for the first of waiting, error, unknown id, success or editing that applies.
	 * When editing, the nine chars are spaced by the width of '7' plus 2, and the cursor slot
	 * blinks, white on odd frames and black on even ones.
	 */
	private void renderRetrieve(Graphics g) {
		resetClip(g);
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		int boxW = screenWidth - 10, boxH = lineHeight * 4, boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
		if (requestPending) {
			g.setColor(0);
			drawText(g, 19, centerX, centerY - halfLine, Graphics.TOP | Graphics.HCENTER);
		} else if (networkError) {
			g.setColor(16711680);
			drawText(g, 47, centerX, centerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.setColor(colorLight);
			drawText(g, 21, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
		} else if (unknownId) {
			g.setColor(16711680);
			drawText(g, 58, centerX, centerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.setColor(colorLight);
			drawText(g, 21, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
		} else if (requestSucceeded) {
			g.setColor(0);
			int textY = centerY - lineHeight - halfLine;
			int textX = centerX - (numberWidth(playerId, 10, false, true, true) + spaceWidth + fontWidth(59)) / 2;
			textX += drawText(g, 59, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			drawNumber(g, textX, textY, playerId, 10, false, true, true);
			textY += lineHeight;
			textX = centerX - (fontWidth(49) + spaceWidth + fontWidth(16) * 2 + font.stringWidth(playerName)) / 2;
			textX += drawText(g, 49, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			textX += drawText(g, 16, textX, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(playerName, textX, textY, Graphics.TOP | Graphics.LEFT);
			drawText(g, 16, textX + font.stringWidth(playerName), textY, Graphics.TOP | Graphics.LEFT);
			g.setColor(colorLight);
			textY += lineHeight;
			drawText(g, 21, centerX, textY, Graphics.TOP | Graphics.HCENTER);
		} else {
			int textY = centerY - lineHeight;
			int textX = centerX;
			g.setColor(0);
			drawText(g, 59, textX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += lineHeight;
			int step = font.charWidth('7') + 2;
			loadText(53);
			int charX = centerX - step * idDigits.length / 2 + 1;
			for (int i = 0; i < idDigits.length; i++) {
				if (i == idCursor)
					g.setColor(16777215 * (frameCounter % 2));
				else
					g.setColor(0);
				g.drawChar(charBuffer[idDigits[i]], charX, textY, Graphics.TOP | Graphics.LEFT);
				charX += step;
			}
		}
	}
	
	/**
	 * Follows the same flow as updateRetrieve for the player name, using text 46 as the char set.
	 * A player who already has an id only saves the new name locally. Otherwise the name is sent,
	 * and a non-negative id in the reply is stored with it. Any exception moves the screen to its
	 * network error state.
	 */
	private void updateNameEditor() {
		try {
			if (!nameInit) {
				setSoftKeys(null, null);
				try {
					playerName = RecordStoreUtil.loadString("uname");
				} catch (Exception exception) {
					playerName = "         ";
				}
				try {
					playerId = RecordStoreUtil.loadInt("uid");
				} catch (Exception exception) {
					playerId = 0;
				}
				playerName = playerName.replace('_', ' ');
				loadText(46);
				// The stored name must have at least nine chars. A shorter one makes charAt throw,
				// which the outer catch turns into the error screen.
				for (int i = 0; i < nameDigits.length; i++)
					for (int j = 0; j < charCount; j++)
						if (charBuffer[j] == playerName.charAt(i))
							nameDigits[i] = j;
				nameInit = true;
				requestPending = false;
				networkError = false;
				requestSucceeded = false;
			} else if (requestPending) {
				setSoftKeys(null, null);
				loadText(46);
				String nameStr = new String();
				for (int i = 0; i < 9; i++)
					if (i == 0)
						nameStr = new StringBuffer().append(charBuffer[nameDigits[i]]).toString();
					else
						nameStr = new StringBuffer(String.valueOf(nameStr)).append(charBuffer[nameDigits[i]]).toString();
				// Spaces become underscores for the request, and back to spaces before storing.
				playerName = nameStr.replace(' ', '_');
				String url = new StringBuffer("http://scores.example/scores?A=P&N=").append(playerName).toString();
				Runtime rt = Runtime.getRuntime();
				DataInputStream dataInputStream = null;
				HttpConnection con = null;
				try {
					con = (HttpConnection) Connector.open(url);
					int rc = con.getResponseCode();
					dataInputStream = con.openDataInputStream();
					if (rc != 200) {
						throw new Exception(new StringBuffer("BAD RESPONSE: HTTP response code: ").append(rc).toString());
					}
					int receivedId = dataInputStream.readInt();
					while (dataInputStream.read() != -1) {}
					// A negative id sets neither flag, so the editor shows again with the name
					// kept.
					if (receivedId >= 0) {
						playerId = receivedId;
						playerName = playerName.replace('_', ' ');
						RecordStoreUtil.saveString(playerName, "uname");
						RecordStoreUtil.saveInt(playerId, "uid");
						requestSucceeded = true;
					}
					dataInputStream.close();
					dataInputStream = null;
				} catch (Exception ex) {
					if (dataInputStream != null) {
						try {
							dataInputStream.close();
						} catch (Exception exception) {}
					}
					networkError = true;
				}
				try {
					if (dataInputStream != null)
						dataInputStream.close();
				} catch (Exception exception) {}
				try {
					if (con != null)
						con.close();
				} catch (Exception exception) {}
				rt.gc();
				requestPending = false;
			} else {
				if (networkError) {
					setSoftKeys(null, null);
					if (confirmKey)
						networkError = false;
					return;
				}
				if (requestSucceeded) {
					setSoftKeys(null, null);
					if (confirmKey) {
						nameInit = false;
						networkError = false;
						requestSucceeded = false;
						requestState(2);
					}
					return;
				}
			}
			setSoftKeys(backCommand, saveScoreCommand);
			loadText(46);
			int textLen = charCount;

			if (upPressed)
				nameDigits[nameCursor]++;
			else if (downPressed)
				nameDigits[nameCursor]--;
			else if (leftPressed)
				nameCursor--;
			else if (rightPressed)
				nameCursor++;
			nameCursor = (nameCursor + 9) % 9;
			nameDigits[nameCursor] = (nameDigits[nameCursor] + textLen) % textLen;
			if (saveScorePressed) {
				if (playerId > 0) {
					String nameStr = new String();
					for (int i = 0; i < 9; i++)
						if (i == 0)
							nameStr = new StringBuffer().append(charBuffer[nameDigits[i]]).toString();
						else
							nameStr = new StringBuffer(String.valueOf(nameStr)).append(charBuffer[nameDigits[i]]).toString();
					playerName = nameStr.replace('_', ' ');
					RecordStoreUtil.saveString(playerName, "uname");
					requestSucceeded = true;
					return;
				}
				requestPending = true;
				return;
			}
			if (!backPressed)
				return;
			nameInit = false;
			networkError = false;
			requestSucceeded = false;
			requestState(2);
		} catch (Exception exception) {
			requestPending = false;
			networkError = true;
			requestSucceeded = false;
		}
	}
	
	/**
	 * Mirrors renderRetrieve. Slots are spaced by the width of 'W' plus 2, and blank chars are
	 * drawn as '_' so empty slots can be seen.
	 */
	private void renderNameEditor(Graphics g) {
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		int boxW = screenWidth - 10, boxH = lineHeight * 4, boxX = centerX - boxW / 2, boxY = centerY - boxH / 2;
		g.setColor(0);
		g.fillRoundRect(boxX + 5, boxY + 5, boxW, boxH, 6, 6);
		g.fillRoundRect(boxX - 1, boxY - 1, boxW, boxH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(boxX, boxY, boxW, boxH, 6, 6);
		if (requestPending) {
			g.setColor(0);
			drawText(g, 19, centerX, centerY - halfLine, Graphics.TOP | Graphics.HCENTER);
		} else if (networkError) {
			g.setColor(16711680);
			drawText(g, 47, centerX, centerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.setColor(colorLight);
			drawText(g, 21, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
		} else if (requestSucceeded) {
			g.setColor(0);
			int textY = centerY - lineHeight - halfLine;
			int textX = centerX - (numberWidth(playerId, 10, false, true, true) + spaceWidth + fontWidth(59)) / 2;
			textX += drawText(g, 59, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			drawNumber(g, textX, textY, playerId, 10, false, true, true);
			textY += lineHeight;
			textX = centerX - (fontWidth(49) + spaceWidth + fontWidth(16) * 2 + font.stringWidth(playerName)) / 2;
			textX += drawText(g, 49, textX, textY, Graphics.TOP | Graphics.LEFT);
			textX += spaceWidth;
			textX += drawText(g, 16, textX, textY, Graphics.TOP | Graphics.LEFT);
			g.drawString(playerName, textX, textY, Graphics.TOP | Graphics.LEFT);
			drawText(g, 16, textX + font.stringWidth(playerName), textY, Graphics.TOP | Graphics.LEFT);
			g.setColor(colorLight);
			textY += lineHeight;
			drawText(g, 21, centerX, textY, Graphics.TOP | Graphics.HCENTER);
		} else {
			int textY = centerY - lineHeight;
			int textX = centerX;
			g.setColor(0);
			drawText(g, 49, textX, textY, Graphics.TOP | Graphics.HCENTER);
			textY += lineHeight;
			int step = font.charWidth('W') + 2;
			loadText(46);
			int charX = centerX - step * nameDigits.length / 2 + 1;
			for (int i = 0; i < nameDigits.length; i++) {
				if (i == nameCursor)
					g.setColor(16777215 * (frameCounter % 2));
				else
					g.setColor(0);
				if (charBuffer[nameDigits[i]] == ' ')
					g.drawChar('_', charX, textY, Graphics.TOP | Graphics.LEFT);
				else
					g.drawChar(charBuffer[nameDigits[i]], charX, textY, Graphics.TOP | Graphics.LEFT);
				charX += step;
			}
		}
	}
	
	/**
	 * Empty rows read as UNKNOWN, with time Long.MAX_VALUE - 1 and count -1. renderScoreboard
	 * draws the count -1 as text 17.
	 */
	private static void clearScoreTables() {
		for (int i = 0; i < 99; i++) {
			timeNames[i] = "UNKNOWN";
			timeValues[i] = 9223372036854775806L;
			countNames[i] = "UNKNOWN";
			countValues[i] = -1L;
		}
	}
	
	/**
	 * On the first frame, reads the best time and sets totalScore to 100 per completed game plus
	 * the saved game's destroyed percentage: 3 completions and 50 of 200 destroyed give 325. It
	 * then loads the stored id, name and tables. Update sets requestPending, so the next update
	 * sends the scores and reads two ranked lists. Without a stored id and name only a note is
	 * shown.
	 */
	private void updateScoreboard() {
		if (!statsInit) {
			setSoftKeys(null, null);
			scoreOffset = 0;
			scrollDelta = 0;
			bestTime = loadBestTime();
			totalScore = loadCompletedCount() * 100;
			clearScoreTables();
			if (RecordStoreUtil.hasSaved) {
				try {
					RecordStoreUtil.loadLongArray(saveData, "gdat");
					savedTarget = (int) saveData[2];
					int remaining = targetCount - savedTarget;
					totalScore += remaining * 100 / targetCount;
				} catch (Exception exception) {}
			}
			try {
				playerId = RecordStoreUtil.loadInt("uid");
				playerName = RecordStoreUtil.loadString("uname");
				try {
					RecordStoreUtil.loadStringArray(timeNames, "sctn");
					RecordStoreUtil.loadLongArray(timeValues, "sct");
					RecordStoreUtil.loadStringArray(countNames, "sccn");
					RecordStoreUtil.loadLongArray(countValues, "scc");
				} catch (Exception exception) {
					clearScoreTables();
				}
			} catch (Exception exception) {
				playerId = 0;
				playerName = null;
			}
			requestPending = false;
			statsInit = true;
		} else if (requestPending) {
			setSoftKeys(null, null);
			// Sends the best time negated and totalScore, together with the player's id and name
			// with spaces turned to underscores.
			String url = new StringBuffer("http://scores.example/scores?A=SS&G=AC2&C=TIME&C=FINISHED&S=")
					.append(-bestTime).append("&S=").append(totalScore).append("&P=").append(playerId).append("&N=")
					.append(playerName.replace(' ', '_')).toString();
			Runtime rt = Runtime.getRuntime();
			DataInputStream dataInputStream = null;
			HttpConnection con = null;
			try {
				clearScoreTables();
				con = (HttpConnection) Connector.open(url);
				int rc = con.getResponseCode();
				dataInputStream = con.openDataInputStream();
				if (rc != 200) {
					throw new Exception(new StringBuffer("BAD RESPONSE: HTTP response code: ").append(rc).toString());
				}
				// Each list is a count followed by that many long and UTF pairs. More than 99 rows
				// overflows the arrays, and the catch then shows the network error. Time values
				// are stored as absolute values.
				int timeCount = dataInputStream.readInt();
				for (int i = 0; i < timeCount; i++) {
					long value = dataInputStream.readLong();
					String name = dataInputStream.readUTF().replace('_', ' ');
					timeValues[i] = Math.abs(value);
					timeNames[i] = name;
				}
				int countCount = dataInputStream.readInt();
				for (int i = 0; i < countCount; i++) {
					long value = dataInputStream.readLong();
					String name = dataInputStream.readUTF().replace('_', ' ');
					countValues[i] = value;
					countNames[i] = name;
				}
				while (dataInputStream.read() != -1) {}
				RecordStoreUtil.saveLongArray(timeValues, "sct", -1);
				RecordStoreUtil.saveStringArray(timeNames, "sctn");
				RecordStoreUtil.saveLongArray(countValues, "scc", -1);
				RecordStoreUtil.saveStringArray(countNames, "sccn");
				requestSucceeded = true;
				dataInputStream.close();
				dataInputStream = null;
			} catch (Exception ex) {
				if (dataInputStream != null) {
					try {
						dataInputStream.close();
					} catch (Exception exception) {}
				}
				networkError = true;
			}
			try {
				if (dataInputStream != null)
					dataInputStream.close();
			} catch (Exception exception) {}
			try {
				if (con != null)
					con.close();
			} catch (Exception exception) {}
			rt.gc();
			requestPending = false;
		}
		// Scores can only be browsed with a stored id and name, which updateNameEditor or
		// updateRetrieve store.
		if (playerId > 0 && playerName != null) {
			if (networkError) {
				setSoftKeys(null, null);
				if (backPressed || confirmKey)
					networkError = false;
				return;
			}
			setSoftKeys(backCommand, updateCommand);
			// Holding up or down starts scrollDelta at 5 units over the frame rate in the held
			// direction and adds one more unit each frame, so scrolling speeds up; reversing
			// direction restarts it. Left or right switches lists and jumps to the top.
			if (upHeld) {
				if (scrollDelta >= 0)
					scrollDelta = (int) (-toFixedHigh(5) / host.getFrameRate());
				scrollDelta = (int) (scrollDelta - toFixedHigh(1) / host.getFrameRate());
			} else if (downHeld) {
				if (scrollDelta <= 0)
					scrollDelta = (int) (toFixedHigh(5) / host.getFrameRate());
				scrollDelta = (int) (scrollDelta + toFixedHigh(1) / host.getFrameRate());
			} else {
				if (leftPressed || rightPressed) {
					sortByTime = !sortByTime;
					scoreOffset = 0;
				}
				scrollDelta = 0;
			}
			scoreOffset += scrollDelta;
			// scoreOffset is a row index in 10-bit fixed point, clamped to rows 0..98.
			scoreOffset = Math.min(toFixed(98), scoreOffset);
			scoreOffset = Math.max(0, scoreOffset);
			if (backPressed) {
				requestPending = false;
				networkError = false;
				statsInit = false;
				requestState(2);
				return;
			}
			if (updatePressed)
				requestPending = true;
			return;
		}
		setSoftKeys(null, null);
		if (backPressed || confirmKey) {
			statsInit = false;
			networkError = false;
			requestSucceeded = false;
			requestPending = false;
			requestState(2);
		}
	}
	
	/**
	 * Waiting and error each get a small box. With an id and name, the chosen list is drawn below
	 * a title and the player's own line, two text lines per row with 3 pixels between rows.
	 * Otherwise a note box with the wrapped text 57 is shown.
	 */
	private void renderScoreboard(Graphics g) {
		int boxW = screenWidth - 10;
		int boxH = lineHeight * 3;
		int boxX = centerX;
		int boxY = centerY;
		if (requestPending) {
			g.setColor(0);
			g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
			g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
			g.setColor(16777215);
			g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
			g.setColor(0);
			drawText(g, 19, centerX, centerY - halfLine, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (networkError) {
			g.setColor(0);
			g.fillRoundRect(boxX - boxW / 2 + 5, boxY - boxH / 2 + 5, boxW, boxH, 6, 6);
			g.fillRoundRect(boxX - boxW / 2 - 1, boxY - boxH / 2 - 1, boxW, boxH, 6, 6);
			g.setColor(16777215);
			g.fillRoundRect(boxX - boxW / 2, boxY - boxH / 2, boxW, boxH, 6, 6);
			g.setColor(0);
			drawText(g, 47, centerX, centerY - lineHeight, Graphics.TOP | Graphics.HCENTER);
			g.setColor(colorLight);
			drawText(g, 21, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		if (playerId > 0 && playerName != null) {
			g.setColor(16777215);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int titleId;
			long[] values;
			String[] names;
			if (sortByTime) {
				titleId = 54;
				values = timeValues;
				names = timeNames;
			} else {
				titleId = 55;
				values = countValues;
				names = countNames;
			}
			g.setColor(colorDark);
			drawText(g, titleId, centerX, 0, Graphics.TOP | Graphics.HCENTER);
			g.setColor(colorLight);
			// Two quarter arcs at the title's left and right edges, in the light pulse colour.
			g.fillArc(-10, 0, 20, lineHeight, 315, 90);
			g.fillArc(screenWidth - 10, 0, 20, lineHeight, 135, 90);
			int textY = lineHeight;
			g.setColor(0);
			try {
				if (sortByTime) {
					int labelWidth = fontWidth(56) + spaceWidth;
					if (bestTime > 0L) {
						int lineWidth = labelWidth + timeWidth(bestTime);
						int textX = centerX - lineWidth / 2;
						textX += drawText(g, 56, textX, textY, Graphics.TOP | Graphics.LEFT);
						textX += spaceWidth;
						drawTime(bestTime, textX, textY, g);
					} else {
						int lineWidth = labelWidth + fontWidth(20);
						int textX = centerX - lineWidth / 2;
						textX += drawText(g, 56, textX, textY, Graphics.TOP | Graphics.LEFT);
						drawText(g, 20, textX + spaceWidth, textY, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					int lineWidth = fontWidth(56) + spaceWidth + numberWidth(totalScore, 6, false, false, false);
					int textX = centerX - lineWidth / 2;
					textX += drawText(g, 56, textX, textY, Graphics.TOP | Graphics.LEFT);
					textX += spaceWidth;
					drawText(g, 15, textX + drawNumber(g, textX, textY, totalScore, 6, false, false, false), textY, Graphics.TOP | Graphics.LEFT);
				}
				int rowY = textY + lineHeight;
				g.drawLine(0, rowY + 2, screenWidth, rowY + 2);
				rowY += 4;
				int firstShown = fromFixed(scoreOffset);
				int visibleRows = (screenHeight - lineHeight * 3) / (lineHeight * 2 + 3) + 1;
				int lastShown = Math.min(98, firstShown + visibleRows);
				// start is held back so the last rows still fill the screen, and end is never
				// below start.
				int start = Math.min(Math.min(firstShown, 99 - visibleRows + 1), 98);
				int end = Math.max(lastShown, start);
				for (int i = start; i <= end; i++) {
					g.setColor(0);
					int textX = drawNumber(g, 0, rowY, i + 1, 2, false, true, true);
					textX += drawText(g, 10, textX, rowY, Graphics.TOP | Graphics.LEFT);
					textX += spaceWidth;
					g.setColor(255);
					g.drawString(names[i], textX, rowY, Graphics.TOP | Graphics.LEFT);
					int valueY = rowY + lineHeight;
					if (sortByTime) {
						// Times of 0 or less show text 20, and counts below 0 show text 17.
						if (values[i] > 0L)
							drawTime(values[i], textX, valueY, g);
						else
							drawText(g, 20, textX, valueY, Graphics.TOP | Graphics.LEFT);
					} else if (values[i] >= 0L) {
						drawText(g, 15, textX + drawNumber(g, textX, valueY, values[i], 6, false, false, false), valueY, Graphics.TOP | Graphics.LEFT);
					} else {
						drawText(g, 17, textX, valueY, Graphics.TOP | Graphics.LEFT);
					}
					rowY = valueY + (lineHeight + 3);
				}
				return;
			} catch (Exception exception) {
				return;
			}
		}
		for (int x = 0; x < screenWidth; x += GameRenderer.bufferWidth)
			for (int y = 0; y < screenHeight; y += GameRenderer.bufferHeight)
				g.drawImage(GameRenderer.bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
		// Copied out of charBuffer once, because drawWrappedText calls loadText and would
		// overwrite the buffer.
		if (footerText == null) {
			loadText(57);
			footerText = new String(charBuffer, 0, charCount);
		}
		int noteW = screenWidth - 10;
		// measured below the screen so nothing is drawn
		int noteTextH = drawWrappedText(g, footerText, 0, screenHeight + 1, noteW - spaceWidth * 2, 0, footerText.length());
		int noteH = noteTextH + lineHeight * 2;
		g.setColor(0);
		int noteX = centerX;
		int noteY = centerY;
		g.fillRoundRect(noteX - noteW / 2 + 5, noteY - noteH / 2 + 5, noteW, noteH, 6, 6);
		g.fillRoundRect(noteX - noteW / 2 - 1, noteY - noteH / 2 - 1, noteW, noteH, 6, 6);
		g.setColor(16777215);
		g.fillRoundRect(noteX - noteW / 2, noteY - noteH / 2, noteW, noteH, 6, 6);
		g.setColor(0);
		g.setClip(noteX - noteW / 2, noteY - noteH / 2, noteW, noteH);
		int textY = centerY - noteH / 2 + halfLine;
		int textX = centerX - noteW / 2 + spaceWidth;
		int endY = textY + drawWrappedText(g, footerText, textX, textY, screenWidth, 0, footerText.length());
		g.setColor(colorLight);
		drawText(g, 21, centerX, endY, Graphics.TOP | Graphics.HCENTER);
	}
	
	/**
	 * A missing record is created holding Long.MAX_VALUE - 1, and any real time beats that in
	 * saveResult's lower-than test.
	 */
	private static long loadBestTime() {
		try {
			return RecordStoreUtil.loadLong("btime");
		} catch (Exception exception) {
			try {
				RecordStoreUtil.saveLong(9223372036854775806L, "btime");
			} catch (Exception exception2) {}
			return 9223372036854775806L;
		}
	}
	
	/**
	 * A missing record is created as 0, and 0 is returned.
	 */
	private static int loadCompletedCount() {
		try {
			return RecordStoreUtil.loadInt("tcomp");
		} catch (Exception exception) {
			try {
				RecordStoreUtil.saveInt(0, "tcomp");
			} catch (Exception exception2) {}
			return 0;
		}
	}
}
