/*
 * Runs the game's screen flow on top of BaseScreen. setGameState steps through the startup states
 * into menus (8) and the two play states (9 and 10). onUpdate polls timers and steps the players
 * in 1/1024 fixed-point time, while onCommand answers dialog commands by loading, starting,
 * pausing or leaving pages. Finishing a page goes through computePageScore, which rates the run,
 * awards points through addPoints and refreshes counters and achievements in the shared Data
 * tables. Progress goes to store 1 and per-page records to store 2, so loadGameData must run
 * before any page is scored, and the HUD is drawn with a line-segment glyph font, a rolling score,
 * charge bars and bonus buttons.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Subclasses only have to supply advanceTime; everything else about state flow, scoring, saving
 * and drawing is handled here.
 */
public abstract class GameScreen extends BaseScreen {
	/**
	 * Set when state 7 is entered; checkNextAchievement stores the whole seconds elapsed since
	 * this moment into column 5 of an achievement row when it is first met.
	 */
	private long lastPageTime;

	// seven values per page, index 1 holds the rating, index 3 the best result
	private int[] pageData;

	/**
	 * Allocated by loadScores as 50 empty slots; getPageBlob hands out entries by page index.
	 */
	private byte[][] pageBlobs;
	/**
	 * Allocated with 50 slots in the constructor and read through getSaveBlob.
	 */
	private byte[][] saveBlobs;

	/**
	 * Together with inMenu and overridePage this decides isPlaying; selectPage sets it for modes 1
	 * and 2.
	 */
	private boolean paused;
	private boolean inMenu;

	/**
	 * Current screen state; setGameState is the only method here that changes it, and onUpdate,
	 * onTouch and the painters branch on it (9 and 10 are the two play states, 8 the menus).
	 */
	public int state;
	/**
	 * Written only by command 40 when condition 5 holds; onUpdate treats prevState == state as
	 * leave to skip the waiting on timers 0 and 1.
	 */
	private int prevState;
	public int lastAction;
	public int lastIndex;

	/**
	 * Two slots; each pending time step calls update on every non-null entry, while currentPlayer
	 * is the one that is scored and drawn.
	 */
	public Player[] players;
	public Player currentPlayer;
	public Sounds soundHandler;

	public int selectedPage = -1;

	/**
	 * Spawn point taken by preparePage from the page's map spawn table, or -1 for both when the
	 * page has no spawn row; spawnY is passed to Player.advance.
	 */
	public int spawnX;
	public int spawnY;

	/**
	 * Set by updatePlayer right after the current player's run has been scored, so
	 * computePageScore is not run a second time for the same page; it also hides the charge bars
	 * and makes command 36 escalate to a full pause.
	 */
	private boolean transitionActive;
	/**
	 * Marks that the current player has reached state 3 while playing; preparePage clears it for
	 * the next page.
	 */
	private boolean finished;

	/**
	 * Cooldown of 90 calls after an achievement notice; while positive, checkNextAchievement only
	 * counts it down and condition 12 reports true.
	 */
	private int noticeTimer;
	/**
	 * Achievement row that checkNextAchievement tests next; it wraps from 23 back to 0.
	 */
	private int scanIndex;

	/**
	 * True when the page's column 2 (its category) is 0; such pages earn no points, show no next
	 * reward and contribute their required items through pageItemMask.
	 */
	private boolean specialPage;
	private int pageItemMask;
	/**
	 * timeStep is the player's step length in 1/1024 steps per frame, timeAccumulator keeps the
	 * fractional remainder below 1024 between frames, and stepCount counts executed steps.
	 */
	private int timeStep;
	private int timeAccumulator;
	private int stepCount;
	public int auxCounter;
	public int auxValue;
	/**
	 * Whole steps still to run in this frame, filled from timeAccumulator and counted down by the
	 * loop in onUpdate.
	 */
	private int pendingSteps;
	/**
	 * Index of the page being played; its record starts at pageData[currentPage * 7].
	 */
	private int currentPage;
	/**
	 * Text id from page column 12; when it is 0 or more, confirming an option opens dialog 29 to
	 * show it before starting.
	 */
	private int pageHintText;
	/**
	 * Rating of the last finished page, 0 to 3, or a final score passed straight to
	 * computePageScore; conditions 23, 24 and 27 test it.
	 */
	public int pageScore;
	private boolean newBest;
	private boolean hasBestScore;
	/**
	 * Points won by the last rating improvement; the results dialog adds one icon per point.
	 */
	private int earnedPoints;
	/**
	 * Bit masks indexed by item and bonus number; loadProgress seeds defaults and ORs in the
	 * stored masks, and addPoints sets bits as rewards are reached.
	 */
	private int unlockedItems;
	private int unlockedBonuses;
	/**
	 * Points collected across all pages; reward rows in table 115 unlock once this reaches their
	 * column 3 threshold.
	 */
	private int totalPoints;
	/**
	 * Reward widgets built by addPoints for the latest gain; the results dialog adds them and then
	 * sets this back to null, and condition 25 checks it.
	 */
	private Vector rewardEntries;
	private boolean hasNextReward;
	/**
	 * Page shown in the preview dialog, which can differ from currentPage until selectPage starts
	 * it.
	 */
	private int loadedPage;
	private int loadedPageType;
	/**
	 * Category whose menu row should be reselected; command 32 compares it with the next page's
	 * category to decide whether to move the selection.
	 */
	private int categoryId = -1;
	private int categoryDialog;
	/**
	 * Column 0 of the current page's row; modes 0 and 1 rate by time, the others by score.
	 */
	private int pageMode;
	/**
	 * While 0 or more, isPlaying is false and onUpdate steps the players instead of only advancing
	 * time; selectPage resets it to -1.
	 */
	public int overridePage = -1;
	/**
	 * highlightedOption follows the cursor in dialog 12 and picks its picture and rating bars;
	 * selectedOption is the confirmed choice stored as option 0.
	 */
	private int selectedOption;
	private int highlightedOption;
	private int backgroundWidth;
	private int backgroundHeight;
	public int centerX;
	public int centerY;
	/**
	 * Slots 0 to 2 are the bottom row of charge buttons and slots 3 to 6 the bonus buttons, all
	 * placed by layoutButtons; buttonKeys holds the key mask for each of the first three.
	 */
	private Rect[] buttons;
	private int[] buttonModes;
	private int[] buttonKeys;

	/**
	 * Set when a page was started from dialog 33; leaving that page reopens dialog 33 instead of
	 * the page preview.
	 */
	private boolean demoFromResults;

	public Rect background;

	/**
	 * State saved by command 33 before opening the settings dialog and restored, then cleared to
	 * -1, by command 34.
	 */
	private int returnState = -1;
	/**
	 * Last mode passed to setPlayerState; command 34 only derives a new one while it is still -1.
	 */
	private int playerMode = -1;
	/**
	 * Length of the store name array built by initSaveSlots.
	 */
	private int slotCount = 4;

	/**
	 * Text ids for the reward lines built by addPoints, one per reward crossed in a single gain,
	 * indexed by the running slot.
	 */
	private int[] rewardTextIds = { 29, 30, 31, 32 };
	/**
	 * Items 0 to 11 fall into three sections of four: ITEM_TITLES is indexed by item >> 2 and
	 * ITEM_SUFFIXES by item & 3, so item 6 uses ITEM_TITLES[1] and ITEM_SUFFIXES[2].
	 */
	private static final int[] SECTION_TITLES = { 33, 34, 35 };
	private static final int[] ITEM_TITLES = { 302, 298, 299 };
	private static final int[] ITEM_SUFFIXES = { 304, 305, 306, 307 };

	private StringBuffer statusBuffer = new StringBuffer();
	/**
	 * The nine points of the 3x3 glyph grid, index row * 3 + column: drawText fills glyphX by
	 * column and glyphY by row, and drawGlyph reads point pairs from glyphData.
	 */
	private int[] glyphX = new int[9];
	private int[] glyphY = new int[9];
	/**
	 * Set to 255 when the player reports event 16 and lowered by 8 each painted frame; the offset
	 * range is 5 * shakeAmount >> 8, so it starts at 4 pixels and stops after 32 frames.
	 */
	private int shakeAmount;

	/**
	 * Picture drawn in dialog 12, indexed by highlightedOption, so only options 0 to 3 have a
	 * picture.
	 */
	private static int[] pictureIds = { 11, 12, 13, 14 };

	/**
	 * Scratch arrays reused on every fillTriangle call, so filling a triangle allocates nothing.
	 */
	private int[] sortOrder = new int[3];

	private Vertex[] triangle = new Vertex[3];

	/**
	 * Glyph cell sizes in 1/1024 pixel units (6144 is 6 pixels); sizeChanged rescales them for the
	 * screen.
	 */
	private int cellSize = 6144;
	private int cellSizeSmall = 4096;

	/**
	 * State of the rolling score counter: rollProgress runs from 0 to 1024 (1024 means settled),
	 * and the digit buffers are nine chars because toDigits writes at most nine digits.
	 */
	private int shownScore = 0;
	private int shownCombo = 0;
	private int rollProgress = 1024;
	private char[] oldDigits = new char[9];
	private char[] newDigits = { '0', '0', '0', '0', '0', '0', '0', '0', '0' };
	private int oldDigitCount = 0;
	private int newDigitCount = 3;
	private char[] comboDigits = new char[9];
	private int comboDigitCount = 0;

	/**
	 * Popup colours as ARGB ints, indexed by popup size clamped to 0..3.
	 */
	private int[] comboColors = { -1, -256, -23296, -65536 };

	/**
	 * Loaded by loadGameData; drawGlyph reads consecutive byte pairs from it as grid point indices
	 * of one line segment.
	 */
	private byte[] glyphData;
	/**
	 * Vertical position of the charge bars, centred inside the bottom button row by layoutButtons.
	 */
	private int barY;
	/**
	 * Points still missing to the next reward of the previewed page; the preview dialog adds one
	 * icon per point.
	 */
	private int pointsToNextReward;

	/**
	 * Called by onUpdate with 1024 for a whole frame, and after stepping the players also with the
	 * leftover fraction in timeAccumulator.
	 */
	protected abstract void advanceTime(int elapsed);

	/**
	 * Only fixes the theme, margins and arrays; background stays empty until sizeChanged copies
	 * screenRect into it.
	 */
	public GameScreen() {
		setTheme(131);
		marginTop = 104;
		marginSide = 124;
		lineSpacing = 78;
		scrollOffset = 0;
		players = new Player[2];
		saveBlobs = new byte[50][];

		background = new Rect();
	}

	public void sizeChanged(int w, int h) {
		super.sizeChanged(w, h);

		// All layout below is derived from background, so sizeChanged must run before
		// layoutButtons or the painters use it.
		background.copyFrom(screenRect);
		backgroundWidth = background.getWidth();
		backgroundHeight = background.getHeight();

		centerX = background.getCenterX();
		centerY = background.getCenterY();

		Data.preload(12);

		layoutButtons();

		// scale relative to a 240 pixel screen
		int size = (Math.min(w, h) << 10) / 240;

		// size is the smaller screen side over 240 in 1/1024 units: a 480x800 screen gives size
		// 2048, so cellSize becomes 12288 (12 pixels) and cellSizeSmall 8192 (8 pixels).
		cellSize = size * 6144 >> 10;
		cellSizeSmall = size * 4096 >> 10;

		// Neither cell drops below 4 pixels: a 128 pixel side gives size 546, cellSize 3276 and
		// cellSizeSmall 2184, both raised to 4096.
		cellSize = Math.max(4096, cellSize);
		cellSizeSmall = Math.max(4096, cellSizeSmall);

		updateLayout();
	}

	/**
	 * Does nothing until image group 75 is loaded; it is called from both sizeChanged and
	 * loadGameData, so whichever runs last places the buttons with the current background and
	 * image sizes.
	 */
	private void layoutButtons() {
		if (Data.isGroupLoaded(75)) {
			// The twelve rectangles are allocated once and only repositioned afterwards.
			if (buttons == null) {
				buttons = new Rect[12];
				buttonModes = new int[12];
				buttonKeys = new int[12];
				for (int i = 0; i < 12; i++) {
					buttons[i] = new Rect();
				}
			}

			int bw = Data.imageWidth(2);
			int bh = Data.imageHeight(2);
			int barHeight = Data.imageHeight(5);
			Rect b = background;
			// bottom row
			int y = b.top + (b.getHeight() * 988 >> 10) - bh;
			// (bh - barHeight) >> 1 centres the bar image inside a button row that is bh high.
			barY = y + (bh - barHeight >> 1);
			// The left button starts at 200/1024 of the width from the left, about 19.5 percent.
			int x = b.left + (b.getWidth() * 200 >> 10);
			int midX = b.getCenterX() - bw / 2 - 1;
			// The constants cancel (+1 - 3 + 2), leaving rightX = 2 * midX - x, so the right
			// button mirrors the left one around midX; for width 240 and bw 40, x = 46, midX = 99
			// and rightX = 152.
			int rightX = midX + bw + 1 + (midX - x - bw - 3) + 2;

			buttons[0].set(x, y, bw, bh);
			buttons[1].set(midX, y, bw, bh);
			buttons[2].set(rightX, y, bw, bh);
			// The same key masks that onUpdate tests with wasPressed for the cheat input.
			buttonKeys[0] = 1040;
			buttonKeys[1] = 129;
			buttonKeys[2] = 8196;

			buttonModes[0] = 1;
			buttonModes[1] = 1;
			buttonModes[2] = 1;

			// bonus buttons
			int cx = b.getCenterX();
			int cy = b.top + (b.getHeight() - bh) / 2;
			// Bonus buttons sit a quarter of the smaller side left and right of centre.
			int xSep = Math.min(b.getWidth(), b.getHeight()) / 4;

			int ySep;
			// The vertical offset is capped so the lower bonus button stays above two button
			// heights from the bottom, and it never exceeds the horizontal offset.
			if ((ySep = b.bottom - bh * 2 - cy) > xSep) {
				ySep = xSep;
			}

			int iw = Data.imageWidth(6);
			int ih = Data.imageHeight(6);
			Rect button;
			(button = buttons[3]).set(0, 0, iw, ih);
			// Buttons 3 and 4 go left and right of (cx, cy), buttons 5 and 6 above and below it.
			button.setCenter(cx - xSep, cy);

			(button = buttons[4]).set(0, 0, iw, ih);
			button.setCenter(cx + xSep, cy);

			(button = buttons[5]).set(0, 0, iw, ih);
			button.setCenter(cx, cy - ySep);

			(button = buttons[6]).set(0, 0, iw, ih);
			button.setCenter(cx, cy + ySep);
		}
	}

	protected final void initialize() {
		super.initialize();
	}

	protected final void initSaveSlots() {
		// Names are only built while none are set; they come from the first launch argument, where
		// null or the literal NULL both give an empty prefix, and slots 1 and 3 share the same
		// name.
		if (Data.getStoreNames() == null) {
			String[] names = new String[slotCount];
			String prefix = launchArgs[0];
			if ("NULL".equals(prefix) || prefix == null) {
				prefix = "";
			}
			names[0] = prefix + "_opt";
			names[1] = prefix;
			names[2] = prefix + "_his";
			names[3] = prefix;
			Data.setStoreNames(names);
		}
	}

	protected final void startGame() {
		super.startGame();

		// The link URL is loaded before the first state so commands 58 and 59 and condition 30 can
		// test it.
		LinkConfig.url = LinkConfig.load(midlet);

		setGameState(1);
	}

	public final void onVisibilityChanged(boolean show) {
		super.onVisibilityChanged(show);

		// On returning to the foreground during a play or menu state, the player state is
		// restored: 1 when the current dialog's parent is dialog 6, otherwise 0.
		if (state > 7 && show) {
			if (dialogParents[dialogId] == 6) {
				setPlayerState(1);
				return;
			}
			setPlayerState(0);
		}
	}

	/**
	 * Written as a loop so state 12 can end in state 8 without a second call; every other state
	 * returns after one pass.
	 */
	private void setGameState(int gameState) {
		while (true) {
			// States 7 and below are refused while the open dialog has flag 4, and setting the
			// current state again does nothing.
			if (gameState <= 7 && dialogId >= 0 && hasFlag(dialogId, 4)) {
				return;
			}
			if (gameState == state) {
				return;
			}

			state = gameState;
			switch (gameState) {
			case 1:
				// State 1 is only passed through: it moves on to state 2 at once.
				setGameState(2);
				return;
			case 2:
				showDialog(0, 1);
				// onUpdate waits for timer 0 in states 3 and 6 and for timer 1 in state 7 before
				// moving on.
				startTimer(0, 2500);
				return;
			case 4:
				setSlider(3, -1 - defaultVolume);
				showDialog(3, 1);
				return;
			case 5:
				showDialog(4, 1);
				return;
			case 6:
				showDialog(1, 1);
				startTimer(0, 2500);
				return;
			case 7:
				showDialog(2, 1);
				// Start time for the achievement timestamps written by checkNextAchievement.
				lastPageTime = System.currentTimeMillis();
				startTimer(1, 6000);
				return;
			case 9:
				setInputMode(1);
				setPlayerState(2);
				return;
			case 10:
				setInputMode(2);
				setPlayerState(1);
				return;
			case 11:
				if (audio != null) {
					audio.pause();
				}
				return;
			case 12:
				// While a page was really being played, both stores are written, dialog 33 is
				// pushed under the results dialog 15 unless it is already current, and dialog 15
				// is opened; otherwise only progress is saved and the flow returns to dialog 33 or
				// to the reloaded page preview.
				if (isPlaying()) {
					saveProgress();
					saveScores();

					if (dialogId != 33) {
						dialogParents[33] = (byte) dialogId;
						super.pushDialog();
						dialogId = 33;
						currentDialog = null;
					}
					openDialog(15);
				} else {
					saveProgress();
					if (demoFromResults) {
						openDialog(33);
					} else {
						loadPage(currentPage);
						selectPage(0, currentPage);
						showDialog(13, -1);
					}
				}
				// continue with state 8
				gameState = 8;
				continue;
			default:
				break;
			}
			return;
		}
	}

	public final void onCommand(int cmd) {
		// Commands carry an id and an argument; value is the argument, used as page, option,
		// category or point count depending on the id.
		int value = Command.argOf(cmd);

		switch (Command.idOf(cmd)) {
		case 15:
			super.onCommand(cmd);
			if (state == 5) {
				setGameState(6);
				return;
			}
			break;

		case 16:
			super.onCommand(cmd);
			// After a volume change the slider shows the current level; during startup state 4
			// moves on to 5, otherwise command 19 is issued.
			setSlider(3, currentVolume());
			if (state == 4) {
				setGameState(5);
				return;
			}
			onCommand(19);
			return;

		case 26: {
			// The dialog id is read before dialog 25 is opened; only a start from dialog 13
			// switches to play state 9.
			int dialog = getDialogId();
			openDialog(25);
			if (dialog == 13) {
				setGameState(9);
				break;
			}
			openDialog(13);
			return;
		}

		case 27:
			openDialog(13);
			return;

		case 28:
			// Loads the page named by the argument into the preview and prepares it in mode 0;
			// special pages open dialog 29 first.
			loadPage(value);
			selectPage(0, loadedPage);
			if (specialPage) {
				openDialog(29);
				return;
			}
			openDialog(13);
			return;

		case 29:
		case 30:
		case 31: {
			// demoFromResults remembers whether the start came from dialog 33, so state 12 returns
			// there afterwards.
			demoFromResults = false;
			if (getDialogId() == 33) {
				demoFromResults = true;
				returnToGame();
			}

			int mode = 0;
			if (cmd == 29) {
				mode = 1;
			}
			if (cmd == 31) {
				mode = 2;
			}
			if (cmd == 30) {
				mode = 3;
			}

			// Mode 0 plays normally, 1 and 2 set paused and 3 sets inMenu, so any mode but 0 makes
			// isPlaying false and the run is not scored.
			selectPage(mode, loadedPage);

			openDialog(25);
			setGameState(10);
			updateCounter(14, 1);
			return;
		}

		case 32: {
			// Only the page right after currentPage is considered; if its category differs, the
			// menu row whose action is command 44 for that category is selected before the page is
			// opened through command 28.
			int nextPage = findNextPage(currentPage);
			int category;
			if ((category = Data.getValue(114, nextPage, 2)) != categoryId) {
				categoryId = category;

				// find the row of the category in the current table
				int table = Data.getField(tableId, 0);
				int rowCount = Data.heightOf(table);
				int target = Command.make(44, category);
				int found = -1;
				for (int i = 0; i < rowCount; i++) {
					if (target == Data.getValue(table, i, 3)) {
						found = i;
						break;
					}
				}
				categoryDialog = found;
				selectItem(categoryDialog, 18);
			}
			onCommand(Command.make(28, nextPage));
			return;
		}

		case 33:
			openDialog(16);
			// The state before the settings dialog is kept so command 34 can restore it.
			returnState = state;
			setGameState(13);
			return;

		case 34: {
			int previous = getPreviousDialogId();
			// When no player mode was set yet it is derived from the previous dialog: 2 when
			// coming from dialog 15 or 33, otherwise 1.
			if (playerMode == -1) {
				if (previous != 15 && previous != 33) {
					playerMode = 1;
				} else {
					playerMode = 2;
				}
			}
			audio.setVolumeLevel(playerMode);
			setPlayerState(playerMode);
			returnToGame();
			if (returnState != -1) {
				setGameState(returnState);
				returnState = -1;
				return;
			}
			break;
		}

		case 35:
			pauseGame();
			openDialog(17);
			selectItem(17, 25);
			setGameState(11);
			onCommand(23);
			return;

		case 36:
			// During a page that is already finishing, the back command becomes a full pause with
			// dialog 17.
			if (isPlaying() && transitionActive) {
				onCommand(35);
				return;
			}
			setGameState(11);
			openDialog(17);
			return;

		case 37: {
			// Resuming returns to play state 9 when a real page is running and to state 10
			// otherwise; setting 4 decides whether the control mode is switched to match.
			int next = isPlaying() ? 9 : 10;
			super.onCommand(19);
			if (getSetting(4) != 0) {
				if (next == 9) {
					setControlMode(2);
				} else {
					setControlMode(1);
				}
			}
			setGameState(next);
			return;
		}

		case 38:
			// Leaving from the pause dialog 17 counts an abort in counter 8 and in page slot 4 and
			// stops the audio before the page preview is reopened.
			if (getDialogId() == 17) {
				updateCounter(8, 1);
				incrementPageData(4, 1);
				if (audio != null) {
					audio.stop();
				}
			}
			returnToGame();
			loadPage(currentPage);
			selectPage(0, currentPage);
			setGameState(8);
			openDialog(25);
			openDialog(13);
			return;

		case 39:
			setGameState(8);
			showDialog(6, -1);
			return;

		case 40:
			if (checkCondition(5)) {
				prevState = state;
				return;
			}
			break;

		case 41:
			openDialog(26);
			return;

		case 42:
			setInputMode(2);
			setPlayerState(1);
			return;

		case 44:
			categoryId = value;
			categoryDialog = getDialogId();
			Texts.set(43, Texts.get(Data.getValue(45, categoryId, 0)));
			setInputMode(2);
			setPlayerState(1);
			return;

		case 45:
			setGameState(8);
			showDialog(categoryDialog, -1);
			setInputMode(2);
			setPlayerState(1);
			return;

		case 46: {
			// An option whose bonus is not unlocked falls back to option 0.
			int option = getSetting(0);
			if (!hasBonus(option)) {
				option = 0;
			}
			setSlider(12, option);
			return;
		}

		case 47: {
			highlightedOption = value;
			if (getDialogId() == 12) {
				// fill the rating bars of the highlighted option
				Widget list = getRoot().find(58);
				int[] columns = { 4, 3, 5 };
				for (int i = 0; i < 3; i++) {
					Widget row = list.getChild(i);
					int column = columns[i];
					int max = Integer.MIN_VALUE;
					int min = Integer.MAX_VALUE;
					int current = 0;
					for (int option = 0; option < 4; option++) {
						int v = Data.getValue(111, option, column);
						if (column == 3) {
							// Column 3 is replaced by the integer square root of its product with
							// column 4 before comparing.
							v = MathUtil.sqrt(v * Data.getValue(111, option, 4));
						}
						if (v > max) {
							max = v;
						}
						if (v < min) {
							min = v;
						}
						if (option == highlightedOption) {
							current = v;
						}
					}
					int filled = 1 + 4 * (current - min) / (max - min);
					Widget bar = row.find(61);
					int j;
					for (j = 0; j < filled; j++) {
						bar.getChild(j).setImage(Data.imageId(1, 0));
					}
					for (; j < 5; j++) {
						bar.getChild(j).setImage(Data.imageId(1, 1));
					}
				}
				onCommand(23);
			}
			return;
		}

		case 48:
			onCommand(Command.make(49, value));
			return;

		case 49: {
			selectedOption = highlightedOption;
			setOption(0, selectedOption);
			selectPage(0, loadedPage);
			// A page with a hint text opens dialog 29 first; otherwise the start goes through
			// command 26 directly.
			if (pageHintText >= 0) {
				openDialog(29);
				break;
			}
			onCommand(Command.make(26, loadedPage));
			return;
		}

		case 50:
			// Deletes both stores and reloads, which puts the default unlocks and zero counters
			// back.
			Data.deleteStore(1);
			Data.deleteStore(2);
			setOption(0, 0);
			loadProgress();
			loadScores();
			returnToGame();
			return;

		case 51:
			return;

		case 52:
			returnToGame();
			return;

		case 53:
			return;

		case 54: {
			int id = Command.argOf(cmd);

			Widget root = getRoot();
			Widget list = root.find(35);
			Widget row = list.childAt(id);
			// The marker group is only added when row child 20 is missing, so repeated focus does
			// not stack markers; locked achievements show text 257 instead of their own.
			if (row.find(20) == null) {
				boolean unlocked = Data.getValue(117, id, 6) == 1 || Data.getValue(117, id, 5) != 0;
				int textId = Data.getValue(117, id, 1);
				if (!unlocked) {
					textId = 257;
				}

				Widget group;
				(group = new Widget()).loadTemplate(79, 20);
				group.setLayout(0);
				group.setAlign(20);

				Widget outer;
				(outer = new Widget()).loadTemplate(79, 26);
				outer.setAlign(4);
				outer.setSize(Texts.spacing(4), 1);
				outer.setPadding(24);
				outer.setColor(-7117306);
				outer.setFilled(true);

				Widget icon;
				(icon = new Widget()).loadTemplate(79, 16);
				icon.setAlign(4);
				icon.setPadding(4);
				icon.setColor(-11911904);
				icon.setFilled(true);
				icon.setText(textId);

				group.add(outer);
				group.add(icon);
				row.add(group);

				onCommand(23);
			}
			return;
		}

		case 55: {
			int id = Command.argOf(cmd);

			Widget root = getRoot();
			Widget list = root.find(35);
			Widget row = list.childAt(id);
			Widget marker;

			// Counterpart of command 54: removes the marker group again when the row loses focus.
			if ((marker = row.find(20)) != null) {
				row.remove(marker);
			}
			return;
		}

		case 56:
			// Special pages never add points.
			if (!specialPage) {
				addPoints(value);
				return;
			}
			break;

		case 57:
			return;

		case 58:
			// Dialog 7 offers the link only when a URL exists and is not one of the two disabling
			// words.
			if (LinkConfig.url != null && !LinkConfig.url.equals("nolink") && !LinkConfig.url.equals("none")) {
				openDialog(7);
				return;
			}
			openDialog(8);
			return;

		case 59: {
			String url = LinkConfig.url;
			try {
				// If opening the URL throws, the exception is dropped and the app keeps running;
				// on success it stops.
				Platform.open(getMidlet(), url);
				stop();
				break;
			} catch (Exception e) {
				return;
			}
		}

		case 60:
			openDialog(-1);
			return;

		default:
			super.onCommand(cmd);
			break;
		}
	}

	public final void setPlayerState(int newState) {
		// The mode is remembered so command 34 can reapply it later.
		playerMode = newState;
		super.setPlayerState(newState);
	}

	private void addPoints(int delta) {
		// Only the latest gain's rewards are kept for the results dialog.
		rewardEntries = null;

		int points;
		// The new total is clamped at 0; rewards are only built when the total grows and some
		// reward is still ahead.
		if ((points = totalPoints + delta) < 0) {
			points = 0;
		}
		int rewardIndex;
		if (points > totalPoints && (rewardIndex = findNextReward()) >= 0) {
			int slot = 0;
			int nextCount = Data.getValue(115, rewardIndex, 3);
			int curCount = totalPoints;

			// Each reward row whose threshold is reached adds one entry; from 5 points gaining 5
			// with thresholds 6 and 9 gives two entries with 1 and 3 point icons, since each entry
			// shows the points between its threshold and the previous one.
			for (; nextCount <= points && rewardIndex < 49; nextCount = Data.getValue(115, rewardIndex, 3)) {
				if (rewardEntries == null) {
					rewardEntries = new Vector();
				}

				int textId = -1;
				String reward = "";

				int pageId;
				// Columns 0, 1 and 2 of table 115 give a page, bonus or item reward; they are
				// checked in that order, so when several are set the later one decides the text,
				// while each bonus or item still sets its unlock bit.
				if ((pageId = Data.getValue(115, rewardIndex, 0)) > 0) {
					int category = Data.getValue(114, pageId, 2);
					int number = Data.getValue(114, pageId, 3);
					if (pageId == 21) {
						number = 6;
					}
					textId = 5;
					reward = Texts.get(Data.getValue(45, category, 0)) + "-" + number;
				}
				int bonus;
				if ((bonus = Data.getValue(115, rewardIndex, 1)) > 0) {
					unlockedBonuses |= 1 << bonus;
					int bonusName = Data.getValue(111, bonus, 0);
					textId = 6;
					reward = Texts.get(bonusName);
				}
				int item;
				if ((item = Data.getValue(115, rewardIndex, 2)) > 0) {
					unlockedItems |= 1 << item;
					int itemName = Data.getValue(100, item, 0);
					textId = 7;
					reward = Texts.get(itemName);
				}

				Widget entry;
				(entry = new Widget()).inflate(79, 80, 10);
				entry.find(52).setText(rewardTextIds[slot]);

				Texts.setParam(textId, reward);
				Texts.setRef(rewardTextIds[slot], textId);

				// one icon per point gained
				int gained = nextCount - curCount;
				curCount += gained;
				Widget icons = entry.find(73);
				for (int i = 0; i < gained; i++) {
					Widget icon;
					(icon = new Widget()).loadTemplate(79, 54);
					icons.add(icon);
				}
				rewardEntries.addElement(entry);

				slot++;
				// Stops after the last of the 49 reward rows.
				if (++rewardIndex >= 49) {
					break;
				}
			}
		}
		totalPoints = points;
		// Counter 1 is replaced by the new total only if its table type is 4; otherwise
		// updateCounter applies its own rule.
		updateCounter(1, totalPoints);
	}

	private int findNextReward() {
		// Returns the first reward row whose threshold is above totalPoints, or -1 once all 49 are
		// reached.
		int rewardIndex = -1;
		for (int i = 0; i < 49; i++) {
			if (Data.getValue(115, i, 3) > totalPoints) {
				rewardIndex = i;
				break;
			}
		}
		return rewardIndex;
	}

	protected final void onDialogCreated(Widget ui, int id) {
		super.onDialogCreated(ui, id);

		// Dialog type 8 is the page preview, dialog 15 the results, 12 the option picker, 31 the
		// item list and 29 the page hint.
		if (id == 6) {
			ui.find(8).setSize(0, Texts.spacing(0));
		} else if (ui.getType() == 8) {
			Widget header = ui.find(6);
			Widget points = ui.findDeep(44);
			if (!hasBestScore) {
				// Without a best result the points widget is switched to display mode 2.
				points.setDisplayMode(2);
			}

			// One icon per point still missing to the next reward, followed by one marker widget.
			for (int i = 0; i < pointsToNextReward; i++) {
				Widget icon;
				(icon = new Widget()).loadTemplate(79, 54);
				points.add(icon);
			}
			Widget nextPage;
			(nextPage = new Widget()).loadTemplate(79, 52);
			points.add(nextPage);

			// For page type 3 each of the three quadrants gets the required item icons of slot 0,
			// 1 or 2 (page columns 10, 9 and 8) in place of its placeholder.
			if (loadedPageType == 3) {
				Widget quadrants = ui.findRelative(48, -1);
				for (int i = 0; i < 3; i++) {
					Widget quadrant;
					Widget placeholder = (quadrant = quadrants.getChild(i)).find(52);
					Widget icons = buildPageIcons(i, -1);
					quadrant.replace(placeholder.getIndex(), icons);
				}
			}

			// center the score block between header and footer
			Widget footer;
			if ((footer = ui.find(22)) != null) {
				// The dialog is laid out once to measure it; the spacer then gets half the free
				// height minus 2, so with 100 free pixels the score block moves down 48.
				ui.layout(contentRect, this);
				Widget scores = ui.find(48);
				int empty;
				if ((empty = footer.getBounds().top - header.getBounds().bottom - scores.getBounds().getHeight()) > 0) {
					ui.find(57).setSize(backgroundWidth, (empty >> 1) - 2);
				}
			}
		} else if (id == 15) {
			Widget title = ui.find(67);
			if (checkCondition(23)) {
				// One icon per earned point, followed by the reward entries from addPoints, which
				// are then released so they are added only once.
				if (earnedPoints > 0) {
					Widget rows = ui.find(63);
					for (int i = 0; i < earnedPoints; i++) {
						Widget image;
						(image = new Widget()).loadTemplate(79, 54);
						rows.add(image);
					}

					if (rewardEntries != null) {
						Widget rewards = ui.find(65);
						for (int i = 0; i < rewardEntries.size(); i++) {
							rewards.add((Widget) rewardEntries.elementAt(i));
						}

						Widget itemRow;
						if ((itemRow = ui.find(66)) != null) {
							Widget itemName;
							(itemName = new Widget()).loadTemplate(79, 44);
							itemRow.add(itemName);
						}
					}
					rewardEntries = null;
				}

				title.setText(153);
				Widget panel;
				(panel = ui.find(68)).setColor(-1072947132);
				panel.setFilled(true);
			} else {
				Widget panel = ui.find(68);
				title.setText(154);
				panel.setColor(-1057030144);

				Widget description;
				(description = new Widget()).loadTemplate(79, 70);
				description.setText(85);
				Widget info = panel.find(71);
				// In page mode 3 the panel also lists the required items of slot 0 that the player
				// does not own, with the description placed to the right of the icons.
				if (pageMode == 3) {
					Widget icons;
					(icons = buildPageIcons(0, missingItemMask(currentPlayer))).setAlign(3);
					info.add(icons);
					info.setLayout(2);
					info.setAlign(3);
					info.setPadding(0);

					// layout description to the right
					description.setAlign(6);
					description.setValign(6);
					description.setPadding(0);
					description.setMargin(10, 0);
				}
				info.add(description);
				panel.setFilled(true);
			}
		} else if (id == 12) {
			Widget layout = ui.find(58);
			int[] labels = { 325, 326, 327 };
			for (int i = 0; i < 3; i++) {
				Widget colRoot;
				(colRoot = new Widget()).inflate(79, 80, 6);
				layout.add(colRoot);
				colRoot.setTextId(labels[i]);
			}
		} else if (id == 31) {
			int shownSections = 0;
			int offset = 0;
			// Only unlocked items get a row; before each one a header is added for every section
			// that starts at or below this item (section * 4) and has not been added yet.
			for (int item = 0; item < 12; item++) {
				if (isItemUnlocked(item)) {
					// section header before the first item of each section
					for (int section = 0; section < 3; section++) {
						if (item >= section << 2 && (shownSections & 1 << section) == 0) {
							Widget row;
							(row = new Widget()).loadTemplate(79, 36);
							row.setAlign(3);
							row.setLayout(2);
							Widget title;
							(title = new Widget()).loadTemplate(79, 30);
							title.setText(SECTION_TITLES[section]);
							title.setAlign(3);
							title.setValign(3);
							row.add(title);
							offset = addRow(ui, row, offset);
							shownSections |= 1 << section;
						}
					}

					Widget bonus;
					(bonus = new Widget()).loadTemplate(79, 36);
					bonus.setLayout(2);
					bonus.setSelectable(true);

					Widget lock;
					(lock = new Widget()).loadTemplate(79, 26);
					bonus.add(lock);

					Widget txtBonus;
					(txtBonus = new Widget()).loadTemplate(79, 30);
					txtBonus.setText(ITEM_TITLES[item >> 2]);
					bonus.add(txtBonus);

					Widget suffix;
					(suffix = new Widget()).loadTemplate(79, 30);
					suffix.setAlign(6);
					suffix.setText(ITEM_SUFFIXES[item & 3]);
					bonus.add(suffix);

					Widget icon;
					(icon = new Widget()).loadTemplate(79, 27);
					icon.setImage(Data.imageId(10, item));
					bonus.add(icon);

					Widget prices;
					(prices = new Widget()).loadTemplate(79, 20);
					prices.setLayout(4);
					prices.setAlign(20);

					Widget price;
					(price = new Widget()).loadTemplate(79, 30);
					price.setStyle(4);
					price.setText(Data.getValue(100, item, 0));
					prices.add(price);

					Widget price2;
					(price2 = new Widget()).loadTemplate(79, 30);
					price2.setStyle(4);
					price2.setText(Data.getValue(100, item, 1));
					prices.add(price2);

					bonus.add(prices);
					offset = addRow(ui, bonus, offset);
				}
			}
		} else if (id == 29) {
			ui.find(6).setText(303);
			ui.find(15).setText(pageHintText);
		}

		// narrow the texts on wide screens
		boolean widescreen = (backgroundWidth << 10) / backgroundHeight > 1540;
		if (widescreen && ui.getType() == 13) {
			int width = backgroundWidth * 3 / 4;

			Widget[] texts = new Widget[10];
			int textCount = ui.collect(15, texts, 0);
			for (int i = 0; i < textCount; i++) {
				texts[i].setSize(width, 0);
			}
		}
	}

	protected final void fillTable(Widget ui, int id) {
		// Table 101 holds the counters: rows with flag bit 0 set are skipped, and the value column
		// 4 is formatted by the row type in column 2 into the row's own text id before a label and
		// value pair is added.
		if (id == 101) {
			int table = Data.getField(tableId, 3);
			int icons = Data.getField(tableId, 4);

			// The row count is read from the table id itself, while the row template comes from
			// fields 3 and 4 of the current table.
			int rowCount = Data.heightOf(id);
			int yOfs = 0;
			for (int i = 0; i < rowCount; i++) {
				int label = Data.getValue(id, i, 0);
				int amount = Data.getValue(id, i, 4);
				int textId = Data.getValue(id, i, 3);
				int type = Data.getValue(id, i, 2);
				int flags = Data.getValue(id, i, 5);

				// hidden rows are skipped
				if ((flags & 1) == 0) {
					switch (type) {
					case 6:
						Texts.set(textId, Texts.formatSpeed(amount * 1380 >> 10));
						break;
					case 7:
						Texts.set(textId, Texts.formatTime(amount));
						break;
					case 8:
						Texts.set(textId, Texts.formatPercent(amount));
						break;
					default:
						Texts.set(textId, String.valueOf(amount));
						break;
					}

					Widget group;
					(group = new Widget()).inflate(table, icons, 34);

					Widget left = group.getChild(0);
					Widget right = group.getChild(1);

					left.setMargin(8, 0);
					right.setMargin(8, 0);

					left.setText(label);
					right.setText(textId);
					yOfs = addRow(ui, group, yOfs);
				}
			}
			return;
		}
		// Table 117 holds the achievements; every row is selectable and carries commands 54 and 55
		// with its index, so focusing it adds the detail marker and leaving it removes it.
		if (id == 117) {
			int table = Data.getField(tableId, 3);
			int icons = Data.getField(tableId, 4);

			int rowCount = Data.heightOf(id);
			int yOfs = 0;
			for (int i = 0; i < rowCount; i++) {
				int label = Data.getValue(id, i, 0);
				int name = Data.getValue(id, i, 2);
				int price = Data.getValue(id, i, 3);
				int unlocked = Data.getValue(id, i, 5);

				Widget header;
				(header = new Widget()).inflate(table, icons, 34);
				header.setSelectable(true);
				header.setAction(Command.make(54, i));
				header.setSecondaryAction(Command.make(55, i));

				Widget info = header.getChild(0);
				Widget value = header.getChild(1);

				// Unlocked rows show text 148, rows with a zero column 3 show text 155, and rows
				// whose condition is a counter check (command 16) show that counter's value
				// formatted against its target.
				if (unlocked != 0) {
					Texts.set(name, Texts.get(148));
				} else if (price == 0) {
					Texts.set(name, Texts.get(155));
				} else {
					int condition = Data.getValue(id, i, 4);
					if (Command.idOf(condition) == 16) {
						Texts.set(name, Texts.format(Data.getValue(101, Command.high(condition), 4), Command.low(condition)));
					}
				}

				info.setMargin(8, 0);
				value.setMargin(8, 0);

				info.setText(label);
				value.setText(name);
				yOfs = addRow(ui, header, yOfs);
			}
			return;
		}
		if (id == 114) {
			Widget target;
			int count = (target = ui.find(22)).childCount();
			for (int i = 0; i < count; i++) {
				Widget headRow;
				int rowTag = (headRow = target.getChild(i)).getAction();

				// Only rows whose action opens a page get an icon: the rating image from table 76
				// when the page is available, else a fixed image.
				if (Command.idOf(rowTag) == 28) {
					int page = Command.argOf(rowTag);
					int image = Data.imageId(0, 4);
					if (isPageAvailable(page)) {
						image = Data.getValue(76, getPageScore(page), 1);
					}

					Widget icon;
					if ((icon = headRow.getCell(0)) != null) {
						headRow.findById(icon.getId()).setLayout(2);
						icon.setImage(image);
					}
					Widget label;
					// A label that already has a text id keeps it; otherwise it shows the page
					// type text.
					if ((label = headRow.getCell(1)).getTextId() < 0) {
						label.setText(pageTypeText(page));
					}
				}
			}
		}
	}

	protected final void onDialogLayout(int id) {
		if (id == 31) {
			Widget dialog;
			Widget list;
			(list = (dialog = currentDialog).find(35)).resetSize();
			list.setAlign(3);
			int width = list.getBounds().getWidth();
			int space;
			// A tenth of the free width goes to the first child of each row and half of the rest
			// to the margin of its fourth child: 40 free pixels give 4 and 18.
			int margin = (space = contentRect.getWidth() - width) / 10;
			int rest = space - margin;
			int count = list.childCount();
			for (int i = 0; i < count; i++) {
				Widget row;
				(row = list.getChild(i)).setPadding(4);
				if (row.childCount() > 3) {
					row.getChild(0).setSize(margin, 1);
					row.getChild(3).setMargin(rest >> 1, 0);
				}
			}
			dialog.layout(dialog.getBounds(), this);
			return;
		}
		if (id != 13 && id != 14) {
			if (id == 15) {
				Widget dialog;
				(dialog = currentDialog).layout(dialog.getBounds(), this);
				Widget banner;
				if ((banner = dialog.find(79)) != null) {
					// The banner is stretched to the full canvas, and the row below it is centred
					// by measuring widgets 77, 80 and the width of text 152, then giving spacer 26
					// half the remaining width.
					banner.setSize(canvasWidth, banner.getBounds().getHeight());
					Widget row;
					if ((row = dialog.find(76)) != null) {
						Widget first;
						(first = row.find(77)).layout(first.getBounds(), this);
						int total = first.getBounds().getWidth();
						Widget second;
						(second = row.find(80)).layout(second.getBounds(), this);
						total = total + second.getBounds().getWidth();
						Widget third;
						(third = dialog.find(78)).layout(third.getBounds(), this);
						total = total + Texts.textWidth(152, third.getStyle());
						int gap = canvasWidth - total >> 1;
						Widget spacer;
						(spacer = row.find(26)).setSize(gap, spacer.getBounds().getHeight());
						spacer.layout(spacer.getBounds(), this);
					}
					dialog.layout(dialog.getBounds(), this);
				}
			}
			return;
		}
		// give all labels the width of the widest one
		Widget dialog = currentDialog;
		Widget[] labels = new Widget[3];
		int count = dialog.collect(50, labels, 0);
		int maxWidth = 0;
		for (int i = 0; i < count; i++) {
			int width;
			if ((width = labels[i].getBounds().getWidth()) > maxWidth) {
				maxWidth = width;
			}
		}
		maxWidth += 4;
		for (int i = 0; i < count; i++) {
			labels[i].setSize(maxWidth, 0);
		}
		onCommand(23);
	}

	private void updateFocus(Widget ui, boolean show) {
		switch (ui.getTemplate()) {
		// Button templates use style 3 when disabled, 1 when enabled and 2 when focused; focus
		// also fills the background and indents by a 1/24 width spacer.
		case 24:
		case 28:
		case 29: {
			Widget button = ui.getChild(0);
			Widget spacer = ui.find(26);

			if (!ui.isEnabled()) {
				button.setStyle(3);
			} else {
				button.setStyle(1);
			}

			if (show) {
				if (button.getStyle() == 1) {
					button.setStyle(2);
				}
				ui.setFilled(true);
				spacer.setSize(backgroundWidth / 24, 0);
			} else {
				if (button.getStyle() == 2) {
					button.setStyle(1);
				}
				ui.setFilled(false);
				spacer.setSize(0, 0);
			}
			onCommand(23);
			return;
		}
		case 36:
			// In dialogs 10, 11 and 31, focused list rows other than types 35 and 36 get a
			// highlight fill that follows the focus.
			if (dialogId == 11 || dialogId == 31 || dialogId == 10) {
				if (ui.getType() != 36 && ui.getType() != 35) {
					ui.setColor(-1334006);
					ui.setFilled(show);
					ui.setSelectable(true);
				}
			}
			break;
		default:
			break;
		}
	}

	protected final void onItemReset(Widget ui) {
		super.onItemReset(ui);
		updateFocus(ui, false);
	}

	protected final void onItemBlur(Widget ui) {
		super.onItemBlur(ui);
		updateFocus(ui, false);
	}

	protected final void onItemFocus(Widget ui) {
		super.onItemFocus(ui);
		updateFocus(ui, true);
	}

	protected final void refreshTexts() {
		super.refreshTexts();
		// The version parameter comes from the MIDlet-Version attribute of the application
		// descriptor.
		Texts.setParam(0, ((MIDlet) midlet).getAppProperty("MIDlet-Version"));
		Texts.set(295, String.valueOf(7000));
		Texts.set(296, String.valueOf(15000));
		Texts.set(297, String.valueOf(25000));
		// While paused in state 11 the page texts are rebuilt so they follow the current language.
		if (state == 11) {
			if (isPlaying()) {
				Texts.setRef(150, pageTypeText(currentPage));
			}
			loadPage(currentPage);
		}
		Player.reloadTexts();
	}

	// called once when a page is finished
	private void computePageScore(int finalScore, Player player) {
		// A final score of 0 or more is taken as the rating as is; -1 rates the player's run
		// against the page's three thresholds.
		boolean byScore = false;
		boolean byTime = false;
		pageScore = 0;

		if (finalScore >= 0) {
			pageScore = finalScore;
		} else {
			int star1Points = Data.getValue(114, currentPage, 6);
			int star2Points = Data.getValue(114, currentPage, 5);
			int star3Points = Data.getValue(114, currentPage, 4);

			switch (pageMode) {
			case 0:
			case 1: {
				byTime = true;
				int time;
				// Lower times are better: with thresholds 30, 45 and 60, a time of 40 rates 2 and
				// 50 rates 1.
				pageScore = (time = player.getTime()) <= star3Points ? 3 : time <= star2Points ? 2 : time <= star1Points ? 1 : 0;
				break;
			}
			case 2:
				byScore = true;
				pageScore = rateByScore(player, star1Points, star2Points, star3Points);
				break;
			case 3: {
				byScore = true;
				int required1 = Data.getValue(114, currentPage, 10);
				int required2 = Data.getValue(114, currentPage, 9);
				// Mode 3 requires both the score and every item of the matching slot mask, checked
				// from the top rating down.
				pageScore = meetsRequirement(player, star3Points, Data.getValue(114, currentPage, 8)) ? 3
						: meetsRequirement(player, star2Points, required2) ? 2
								: meetsRequirement(player, star1Points, required1) ? 1 : 0;
				break;
			}
			case 4:
				byScore = true;
				pageScore = rateByScore(player, star1Points, star2Points, star3Points);
				break;
			case 5:
				byScore = true;
				pageScore = rateByScore(player, star1Points, star2Points, star3Points);
				break;
			default:
				break;
			}

			newBest = false;

			StringBuffer buffer = new StringBuffer();
			if (byScore) {
				int points = player.getScore();
				checkBestScore(points, 1, buffer);
				buffer.append(points);
			} else if (byTime) {
				int time = player.getTime();
				checkBestScore(time, -1, buffer);
				buffer.append(formatScore(0, time));
			}

			Texts.set(152, buffer.toString());
		}

		// The stored rating only ever rises; points are the difference between the table 76 values
		// of the new and old rating, so replaying for the same rating earns nothing.
		int pageInfoOffs = currentPage * 7;
		int prevBestScore = pageData[pageInfoOffs + 1];
		int curScore = pageScore;

		earnedPoints = 0;

		// points are only awarded for a better rating
		if (curScore > prevBestScore) {
			if (!specialPage) {
				int prevPoints = Data.getValue(76, prevBestScore, 2);
				earnedPoints = Data.getValue(76, curScore, 2) - prevPoints;
				onCommand(Command.make(56, earnedPoints));
			}
			pageData[pageInfoOffs + 1] = pageScore;
		}

		updateStatistics(pageScore);
	}

	private void updateStatistics(int curScore) {
		// Modes 0 and 1 count in counter 10, modes 4 and 5 in 11 and 12, and the others in 9;
		// counter 7 counts every finished page and counters 15 to 18 the ratings 0 to 3.
		switch (pageMode) {
		case 0:
		case 1:
			updateCounter(10, 1);
			break;
		case 4:
			updateCounter(11, 1);
			break;
		case 5:
			updateCounter(12, 1);
			break;
		default:
			updateCounter(9, 1);
			break;
		}

		updateCounter(7, 1);

		if (curScore == 0) {
			updateCounter(15, 1);
		} else if (curScore == 1) {
			updateCounter(16, 1);
		} else if (curScore == 2) {
			updateCounter(17, 1);
		} else if (curScore == 3) {
			updateCounter(18, 1);
		}

		if (newBest) {
			updateCounter(13, 1);
		}

		// progress in page ratings
		int totalStars = 0;
		int offset = 0;
		// Ratings of all 50 pages are summed; 150 is the maximum of three per page, so 75
		// collected gives 50 percent.
		for (int i = 0; i < 50; i++) {
			totalStars += pageData[offset + 1];
			offset += 7;
		}
		updateCounter(2, totalStars * 100 / 150);

		// Every achievement is checked before and after the progress counters change; once one
		// triggers, noticeTimer is 90 and the remaining calls of both passes only lower it, by 47
		// when row 0 triggers.
		for (int i = 0; i < 24; i++) {
			scanIndex = i;
			checkNextAchievement();
		}

		// progress in achievements
		int achieved = 0;
		for (int i = 0; i < 24; i++) {
			if (Data.getValue(117, i, 5) != 0) {
				achieved++;
			}
		}
		// 23 achievements count as complete; a 24th would give 104, which the min keeps at 100.
		updateCounter(3, Math.min(100, achieved * 100 / 23));

		// progress in rewards
		int reached = -1;
		// The first reward row at or above the total counts as reached; with none left all 49
		// count.
		for (int i = 0; i < 49; i++) {
			if (Data.getValue(115, i, 3) >= totalPoints) {
				reached = i;
				break;
			}
		}
		int rewards = reached;
		if (reached < 0) {
			rewards = 49;
		}
		updateCounter(4, rewards * 100 / 49);

		// The overall counter uses the same maxima: 49 rewards plus 23 achievements plus 150
		// ratings make 222.
		updateCounter(0, (rewards + achieved + totalStars) * 100 / 222);

		for (int i = 0; i < 24; i++) {
			scanIndex = i;
			checkNextAchievement();
		}
		scanIndex = 0;
	}

	private void checkBestScore(int score, int direction, StringBuffer info) {
		int bestScore;
		// direction 1 keeps the higher value and -1 the lower, and a stored 0 means no result yet:
		// with a best time of 50, a new time of 40 wins because -50 < -40.
		if ((bestScore = getBestScore(currentPage)) == 0 || bestScore * direction < score * direction) {
			pageData[3 + currentPage * 7] = score;
			newBest = true;
		}

		if (newBest) {
			info.append(Texts.get(84));
			info.append(" ");
		}
	}

	private static int rateByScore(Player player, int pass, int good, int great) {
		int score;
		if ((score = player.getScore()) >= great) {
			return 3;
		}
		if (score >= good) {
			return 2;
		}
		if (score >= pass) {
			return 1;
		}
		return 0;
	}

	private static int missingItemMask(Player player) {
		// Bits of items the player holds; the complement makes every missing item and every bit
		// above 11 a 1.
		int itemFlags = 0;
		int[] items = player.getItems();
		for (int i = 0; i < 12; i++) {
			if (items[i] > 0) {
				itemFlags |= 1 << i;
			}
		}
		return ~itemFlags;
	}

	private boolean meetsRequirement(Player player, int score, int required) {
		// All bits of required must be owned and the score must reach the threshold.
		if ((missingItemMask(player) & required) != 0) {
			return false;
		}
		if (player.getScore() < score) {
			return false;
		}
		return true;
	}

	public final boolean isItemUnlocked(int item) {
		int mask = 1 << item;
		// Items count as unlocked through progress, through the current special page, or when
		// debug flag 1 is set.
		return ((unlockedItems | pageItemMask) & mask) == mask || isDebug(1);
	}

	private void resetCheatFlags() {
		// Polls all five key masks of the cheat check in onUpdate after one of them has matched.
		wasPressed(129);
		wasPressed(520);
		wasPressed(8196);
		wasPressed(2050);
		wasPressed(1040);
	}

	protected final void onUpdate() {
		switch (state) {
		case 1:
			// Startup: state 2 waits for condition 5, state 3 loads the game data after timer 0,
			// then goes to 4 or 5 depending on condition 6, state 6 waits on timer 0 and state 7
			// on timer 1 before the menu.
			if (prevState == state) {
				setGameState(2);
			}
			break;
		case 2:
			if (!checkCondition(5)) {
				onCommand(9);
				break;
			}
			setGameState(3);
			break;
		case 3:
			if (!timerExpired(0) && prevState != state) {
				break;
			}
			loadGameData();
			if (checkCondition(6)) {
				setGameState(4);
				break;
			}
			setSlider(3, defaultVolume);
			setGameState(5);
			break;
		case 6:
			if (!timerExpired(0) && prevState != state) {
				break;
			}
			setGameState(7);
			break;
		case 7:
			if (!timerExpired(1) && prevState != state) {
				break;
			}
			showMenu();
			break;
		default:
			break;
		}

		// Once the menu dialog 6 has fully faded in, three asset groups are preloaded.
		if (dialogId == 6) {
			if (fadeLevel >= 1024) {
				Data.preload(54);
				Data.preload(30);
				Data.preload(12);
			}
		}

		if (!hasDarkBackground(currentDialog)) {
			// Outside the play states time only advances by one frame; in states 9 and 10 the
			// players are stepped as well.
			if (state != 9 && state != 10 && overridePage < 0) {
				advanceTime(1024);
			} else {
				if (state == 9) {
					Player player = currentPlayer;
					int cheatType = 0;
					// Only one cheat is applied per frame; the last two need the player to be
					// locked and do not reset the other keys.
					if (player.acceptsCheats()) {
						if (wasPressed(1040)) {
							cheatType = 1024;
							resetCheatFlags();
						} else if (wasPressed(129)) {
							cheatType = 64;
							resetCheatFlags();
						} else if (wasPressed(8196)) {
							cheatType = 128;
							resetCheatFlags();
						} else if (player.isLocked()) {
							if (wasPressed(520)) {
								cheatType = 256;
							} else if (wasPressed(2050)) {
								cheatType = 512;
							}
						}
					}
					player.applyCheat(cheatType);
				}

				timeStep = currentPlayer.getTimeStep();
				// Whole steps come from the accumulator and the fraction stays in its low 10 bits:
				// a step of 1536 gives one step with 512 left, then two steps with 0 left.
				timeAccumulator += timeStep;
				if (timeAccumulator >= 1024) {
					pendingSteps = timeAccumulator >> 10;
					timeAccumulator &= 0x3ff;
					timeStep = MathUtil.clamp(timeStep, 1843, 1843);
				}

				advanceTime(1024);

				while (--pendingSteps >= 0) {
					stepCount++;

					Player player = currentPlayer;
					if (state == 9) {
						// In state 9, when the player did not end its run this step, held buttons
						// set the status bits 2, 4, 16 and 32.
						if (!updatePlayer(player)) {
							if (isPrimaryHeld()) {
								player.setStatus(2);
							}
							if (isSecondaryHeld()) {
								player.setStatus(4);
							}
							if (isTertiaryHeld()) {
								player.setStatus(16);
							}
							if (isQuaternaryHeld()) {
								player.setStatus(32);
							}
						}
					} else if (state == 10) {
						updatePlayer(player);
					}

					int count = players.length;
					for (int i = 0; i < count; i++) {
						Player rider;
						if ((rider = players[i]) != null) {
							rider.update(soundHandler);
						}
					}

					Player current = currentPlayer;
					// The first time the current player reaches state 3 during a real page, the
					// page is scored unless updatePlayer already did it.
					if (!finished && current.getState() == 3 && isPlaying()) {
						if (!transitionActive) {
							computePageScore(-1, current);
						}
						finished = true;
					}

					if (state == 9) {
						// Event 16 starts the screen shake and counts in counter 6 and page slot
						// 5; event 8 reports the answer counts and best streak.
						if (current.hasEvent(16)) {
							shakeAmount = 255;
							updateCounter(6, 1);
							incrementPageData(5, 1);
						}
						if (current.hasEvent(8)) {
							updateCounter(21, current.getCorrectCount(true));
							updateCounter(19, current.getWrongCount(true));
							updateCounter(20, current.getMaxStreak());
						}
						if (current.getState() == 2) {
							updateCounter(22, current.getRemaining());
						}
						if (current.needsReset()) {
							current.reset();
						}
						int fall;
						// A fall of 0 or more counts in counter 5 and in one of three counters by
						// size: below 4, below 8, or larger.
						if ((fall = current.pollFall()) >= 0) {
							updateCounter(5, 1);
							if (fall < 4) {
								updateCounter(25, 1);
							} else if (fall < 8) {
								updateCounter(26, 1);
							} else {
								updateCounter(27, 1);
							}
						}
					}

					switch (state) {
					case 9:
					case 10:
						// State 9 checks one achievement per step in turn, while state 10 only
						// ever checks row 19.
						if (state == 9) {
							checkNextAchievement();
						}
						if (state == 10) {
							scanIndex = 19;
							checkNextAchievement();
						}
						// When the player reaches state 3 or 4 the page ends through state 12; the
						// remaining pending steps still run.
						if (current.getState() != 3 && current.getState() != 4) {
							continue;
						}
						setGameState(12);
						continue;
					default:
						continue;
					}
				}

				// Passes the fraction of a step that is left over after the whole steps.
				advanceTime(timeAccumulator);
			}
		}

		if (isDebug(0)) {
			statusBuffer.setLength(0);
			statusBuffer.append(frameCount);
			statusBuffer.append('(');
			statusBuffer.append(frameTime);
			statusBuffer.append(')');
			Texts.set(317, statusBuffer.toString());
		}

		if (isDebug(5)) {
			Texts.set(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
		}
		super.onUpdate();
	}

	public final synchronized void onTouch() {
		// In the menus, touching dialog 5 (or right after it) pauses through command 35 and
		// elsewhere opens the settings; during play a touch pauses and sends the back command 36.
		if (state == 8) {
			if (dialogId == 5) {
				onCommand(35);
				return;
			}
			if (lastDialogId == 5) {
				onCommand(35);
				return;
			}
		}
		if (state != 9 && state != 10) {
			if (state == 8) {
				if (dialogId != 16) {
					pauseGame();
					onCommand(33);
				}
			}
			return;
		}
		pauseGame();
		onCommand(36);
	}

	// checks one achievement per call
	private void checkNextAchievement() {
		// Checks only the row at scanIndex per call, so a full round takes 24 calls; while a
		// notice is showing, the call only counts the timer down.
		if (noticeTimer <= 0) {
			int[] entry = Data.getTable(117);
			int offset = scanIndex * 7;
			// A row is met when its column 5 is still 0 and its column 4 condition holds; it then
			// stores the seconds since lastPageTime and shows its text in widget 74 of the current
			// dialog.
			if (entry[offset + 5] == 0 && checkCondition(entry[offset + 4])) {
				noticeTimer = 90;

				long timePassed = System.currentTimeMillis() - lastPageTime;
				int seconds = (int) (timePassed / 1000L);

				Data.setValue(117, scanIndex, 5, seconds);

				int textId = Data.getValue(117, scanIndex, 0);

				Widget notice;
				if ((notice = currentDialog.find(74)) != null) {
					notice.setTextId(textId);
					notice.setLayout(4);
				}
			}

			scanIndex++;
			if (scanIndex >= 24) {
				scanIndex = 0;
			}
			return;
		}
		noticeTimer--;
	}

	public void onDestroy() {
		// Saving comes after shutdown, so both stores hold the final state.
		shutdown();
		saveProgress();
		saveScores();
		super.onDestroy();
	}

	public final boolean checkCondition(int condition) {
		int data = Command.argOf(condition);
		switch (Command.idOf(condition)) {
		case 8:
			return state > 3;
		case 11:
			// For dialog 3 the last-dialog condition also requires that the game is not in pause
			// state 11.
			if (lastDialogId == 3 && lastDialogId == data) {
				return state != 11;
			}
			return lastDialogId == data;
		case 12:
			return noticeTimer > 0;
		case 16: {
			int counter = Command.high(condition);
			int target = Command.low(condition);
			return Data.getValue(101, counter, 4) >= target;
		}
		case 17:
			return hasBestScore;
		case 18:
			return hasAvailablePage(data);
		case 19:
			return isPageAvailable(data);
		case 20: {
			int count = 0;
			for (int i = 0; i < 4; i++) {
				if (hasBonus(i)) {
					count++;
				}
			}
			// More than one unlocked bonus is needed, and special pages never offer the choice.
			return !specialPage && count > 1;
		}
		case 21:
			return hasBonus(data);
		case 22:
			return findNextPage(currentPage) >= 0;
		case 23:
			return pageScore != 0;
		case 24:
			return pageScore == 0;
		case 25:
			return rewardEntries != null;
		case 26:
			return hasNextReward;
		case 27:
			return pageScore == data;
		case 28:
			return getPageScore(data) > 0;
		case 29:
			return newBest;
		case 30:
			return LinkConfig.url != null && !LinkConfig.url.equals("none");
		default:
			return super.checkCondition(condition);
		}
	}

	public final byte[] getPageBlob(int index) {
		return pageBlobs[index];
	}

	public final byte[] getSaveBlob(int index) {
		return saveBlobs[index];
	}

	public static byte[] loadBlob(int pageId) {
		int nameId;
		// Column 11 of the page row names the data blob; a negative value returns null.
		if ((nameId = Data.getValue(114, pageId, 11)) >= 0) {
			return Data.loadData(nameId);
		}
		return null;
	}

	private int getPageScore(int page) {
		return pageData[1 + page * 7];
	}

	private int findNextPage(int page) {
		// Only the page right after the given one is checked; the last page (49) or a locked next
		// page gives -1.
		if (++page < 50 && isPageAvailable(page)) {
			return page;
		}
		return -1;
	}

	private boolean isPageAvailable(int page) {
		int rewardIndex;
		// A page with no reward row in column 14 is free; otherwise it needs that reward's
		// threshold in points, or debug flag 1.
		if ((rewardIndex = Data.getValue(114, page, 14)) < 0) {
			return true;
		}

		int required = Data.getValue(115, rewardIndex, 3);
		boolean hasPage = totalPoints >= required;
		boolean fullAccess = isDebug(1);
		if (!hasPage && !fullAccess) {
			return false;
		}
		return true;
	}

	private static void updateCounter(int counter, int amount) {
		// Counter type 3 keeps the maximum, type 4 replaces the value and any other type adds; the
		// sum is built in a long and clamped, so 2147483000 plus 1000 stays at Integer.MAX_VALUE.
		int type = Data.getValue(101, counter, 1);
		long val = Data.getValue(101, counter, 4);

		switch (type) {
		case 3:
			// maximum
			if (amount > val) {
				val = amount;
			}
			break;
		case 4:
			// replace
			val = amount;
			break;
		default:
			// sum
			val += amount;
			break;
		}

		if (val > Integer.MAX_VALUE) {
			val = Integer.MAX_VALUE;
		}
		Data.setValue(101, counter, 4, (int) val);
	}

	private void selectPage(int mode, int nextPage) {
		// Starts the page in the given mode; only a real run changes currentPage and pageMode and
		// counts a play in page slot 2.
		overridePage = -1;

		paused = mode == 2 || mode == 1;
		inMenu = mode == 3;

		if (isPlaying()) {
			currentPage = nextPage;
			pageMode = Data.getValue(114, nextPage, 0);
			Texts.setRef(150, pageTypeText(currentPage));
			incrementPageData(2, 1);
		}

		int first = startValues[0];
		int second = startValues[1];

		// Pages of category 0 start with 0 instead of the first start value.
		if (Data.getValue(114, nextPage, 2) == 0) {
			first = 0;
		}

		preparePage(nextPage, mode, first, second);

		int pageType = Data.getValue(114, nextPage, 0);
		int playMode = -1;

		// Page types 4 and 5 select player modes 2 and 4; all others use -1.
		if (pageType == 4) {
			playMode = 2;
		} else if (pageType == 5) {
			playMode = 4;
		}

		currentPlayer.setMode(playMode);

		if (nextPage == 6) {
			currentPlayer.setFlag(2048);
		}
	}

	public void preparePage(int page, int mode, int first, int second) {
		// Resets per-page flags before a new start; special pages take the OR of their three item
		// slot masks so those items count as unlocked.
		noticeTimer = 0;
		pageItemMask = 0;

		transitionActive = false;
		finished = false;
		inMenu = mode == 3;

		if (isPlaying()) {
			specialPage = Data.getValue(114, page, 2) == 0;

			if (specialPage) {
				pageItemMask |= Data.getValue(114, page, 10);
				pageItemMask |= Data.getValue(114, page, 9);
				pageItemMask |= Data.getValue(114, page, 8);
				Texts.setRef(136, Data.getValue(114, page, 12));
				Texts.setRef(137, Data.getValue(114, page, 13));
			}
		}

		int mapDefId = Data.getValue(114, page, 1);
		int spawn = Data.getValue(114, page, 7);
		int spawnTable = Data.getValue(106, mapDefId, 7);
		// Without a spawn row in page column 7 both coordinates are -1.
		if (spawn >= 0) {
			spawnX = Data.getValue(spawnTable, spawn, 0);
			spawnY = Data.getValue(spawnTable, spawn, 1);
			return;
		}
		spawnX = -1;
		spawnY = -1;
	}

	// true if any available page belongs to the category
	private boolean hasAvailablePage(int category) {
		for (int i = 0; i < 50; i++) {
			if (category == Data.getValue(114, i, 2)) {
				// Goes through condition 19, which is isPageAvailable for the page.
				if (checkCondition(Command.make(19, i))) {
					return true;
				}
			}
		}
		return false;
	}

	private void incrementPageData(int index, int count) {
		// Adds to value index of the current page's seven-value record.
		int offs = currentPage * 7 + index;
		pageData[offs] += count;
	}

	/**
	 * Fills the preview texts of a page without starting it: type text, the three threshold
	 * labels, the best result and the next reward.
	 */
	private void loadPage(int newPageId) {
		loadedPage = newPageId;
		loadedPageType = Data.getValue(114, newPageId, 0);
		specialPage = Data.getValue(114, newPageId, 2) == 0;

		if (specialPage) {
			Texts.setRef(328, Data.getValue(114, newPageId, 15));
		}

		pageHintText = Data.getValue(114, newPageId, 12);

		Texts.set(27, Texts.get(pageTypeText(newPageId)));

		int star1Points = Data.getValue(114, newPageId, 6);
		int star2Points = Data.getValue(114, newPageId, 5);
		int star3Points = Data.getValue(114, newPageId, 4);

		setScoreLabel(85, loadedPageType, star1Points);
		setScoreLabel(86, loadedPageType, star2Points);
		setScoreLabel(87, loadedPageType, star3Points);

		int bestScore = getBestScore(newPageId);

		// A stored best of 0 counts as no result.
		hasBestScore = bestScore > 0;
		if (hasBestScore) {
			Texts.setParam(8, formatScore(loadedPageType, bestScore));
		}

		pointsToNextReward = 0;
		hasNextReward = false;

		int rewardIndex;
		// The next reward is shown for normal pages only; as in addPoints, when several reward
		// columns are set the item beats the bonus and the bonus beats the page.
		if (!specialPage && (rewardIndex = findNextReward()) >= 0) {
			pointsToNextReward = Data.getValue(115, rewardIndex, 3) - totalPoints;

			int textId = -1;
			String text = "";
			hasNextReward = true;

			int pageId;
			if ((pageId = Data.getValue(115, rewardIndex, 0)) > 0) {
				int category = Data.getValue(114, pageId, 2);
				int number = Data.getValue(114, pageId, 3);

				if (pageId == 21) {
					number = 6;
				}

				textId = 2;
				text = Texts.get(Data.getValue(45, category, 0)) + "-" + number;
			}
			int bonus;
			if ((bonus = Data.getValue(115, rewardIndex, 1)) > 0) {
				int bonusName = Data.getValue(111, bonus, 0);
				textId = 3;
				text = Texts.get(bonusName);
			}
			int item;
			if ((item = Data.getValue(115, rewardIndex, 2)) > 0) {
				int itemName = Data.getValue(100, item, 0);
				textId = 4;
				text = Texts.get(itemName);
			}

			Texts.setParam(textId, text);
			Texts.setRef(28, textId);
		}
	}

	private Widget buildPageIcons(int slot, int filter) {
		// Slots 0, 1 and 2 read page columns 10, 9 and 8; filter -1 keeps every bit, and one icon
		// is added for each of the 12 item bits set.
		int mask = Data.getValue(114, currentPage, 10 - slot) & filter;

		Widget icons;
		(icons = new Widget()).loadTemplate(79, 50);

		for (int i = 0; i < 12; i++) {
			if ((mask >> i & 1) != 0) {
				Widget icon;
				(icon = new Widget()).loadTemplate(79, 55);
				icon.setImage(Data.imageId(10, i));
				icons.add(icon);
			}
		}

		return icons;
	}

	private static int pageTypeText(int pageId) {
		switch (Data.getValue(114, pageId, 0)) {
		case 0:
			return 38;
		case 1:
			return 37;
		case 2:
			return 39;
		case 3:
			return 40;
		case 4:
			return 41;
		case 5:
			return 42;
		default:
			return -1;
		}
	}

	private boolean updatePlayer(Player player) {
		// A negative advance result ends the player's run; the current player's run is scored
		// once, after which transitionActive blocks a second scoring.
		if (!player.isFinished() && player.advance(spawnY) < 0) {
			player.clearCheats();

			if (isPlaying() && !transitionActive && player == currentPlayer) {
				computePageScore(-1, player);
				transitionActive = true;
			}
			player.release(soundHandler);
			return true;
		}
		return false;
	}

	private int getBestScore(int pageNum) {
		return pageData[pageNum * 7 + 3];
	}

	private String formatScore(int mode, int actualScore) {
		if (isTimeMode(mode)) {
			// Time values are scaled by 61440/1024 = 60 before formatting, so 90 becomes 5400.
			return Texts.formatTime(actualScore * 61440 >> 10);
		}
		return String.valueOf(actualScore);
	}

	private void setScoreLabel(int labelId, int mode, int maxScore) {
		// A threshold of 0 leaves its label empty; for time modes the last character of the
		// formatted time is replaced by 0.
		if (maxScore == 0) {
			Texts.set(labelId, "");
			return;
		}
		String text = formatScore(mode, maxScore);
		if (isTimeMode(mode)) {
			// replace the last digit
			text = text.substring(0, text.length() - 1) + "0";
		}
		Texts.set(labelId, text);
	}

	private boolean hasBonus(int bonus) {
		// Bonus bit set, or debug flag 1, makes a bonus usable.
		if ((unlockedBonuses & 1 << bonus) == 0 && !isDebug(1)) {
			return false;
		}
		return true;
	}

	public void loadGameData() {
		// Progress must be read before scores, and image group 75 must be loaded before
		// layoutButtons, which otherwise leaves the buttons unplaced.
		loadProgress();
		loadScores();

		audio.setup(126);
		resetInput();

		MathUtil.seed((int) System.currentTimeMillis());
		Data.loadGroup(75);

		glyphData = Data.loadData(9);

		layoutButtons();
	}

	protected final void onPause(boolean pause) {
		super.onPause(pause);

		// Pausing resets options 0 and 1 to 0 and sets option 4 to 1.
		if (pause) {
			setOption(0, 0);
			setOption(1, 0);
			setOption(4, 1);
		}
	}

	private void loadScores() {
		// Fresh arrays come first, so without a store every page starts with zeros; 350 ints are
		// 50 pages of seven values, read after a leading short count.
		pageData = new int[350];
		pageBlobs = new byte[50][];

		DataInputStream dis;
		if ((dis = Data.openStore(2)) != null) {
			try {
				dis.readUnsignedShort();
				Data.readInts(dis, pageData);
			} catch (Exception ignore) {
				return;
			} finally {
				Data.close(dis);
			}
			return;
		}
	}

	private void loadProgress() {
		// Bonus 0 and items 0, 1, 4 and 8 are unlocked by default; the stored masks are ORed onto
		// these.
		unlockedBonuses = 1;

		// items available from the start
		unlockedItems = 0;
		unlockedItems |= 1;
		unlockedItems |= 2;
		unlockedItems |= 0x10;
		unlockedItems |= 0x100;

		totalPoints = 0;

		DataInputStream dis;
		if ((dis = Data.openStore(1)) != null) {
			try {
				unlockedItems |= dis.readInt();
				unlockedBonuses |= dis.readInt();
				totalPoints |= dis.readInt();

				int size;
				// 28 counter ints and 24 achievement bytes are expected; another count is skipped
				// over (four bytes per counter, one per achievement) and the defaults stay.
				if ((size = dis.readUnsignedShort()) != 28) {
					// skip on size mismatch
					Data.skip(dis, size << 2);
				} else {
					for (int i = 0; i < size; i++) {
						Data.setValue(101, i, 4, dis.readInt());
					}
				}
				int size2;
				if ((size2 = dis.readUnsignedShort()) != 24) {
					Data.skip(dis, size2);
				} else {
					for (int i = 0; i < size2; i++) {
						Data.setValue(117, i, 5, dis.readByte());
					}
				}
			} catch (Exception ignore) {
				return;
			} finally {
				Data.close(dis);
			}
		} else {
			// Without a stored record all counters and achievement timestamps are set to 0.
			for (int i = 0; i < 28; i++) {
				Data.setValue(101, i, 4, 0);
			}
			for (int i = 0; i < 24; i++) {
				Data.setValue(117, i, 5, 0);
			}
		}
	}

	public void showMenu() {
		setGameState(8);
		showDialog(6, 1);
		updateLayout();
	}

	private void updateLayout() {
		if (Data.isGroupLoaded(79)) {
			// Field 18 of row 26 in table 79 is scaled to the width: 20 at 480 pixels, 10 at 240.
			Data.setValue(79, 26, 18, backgroundWidth * 20 / 480);
		}
	}

	private void saveProgress() {
		if (Data.canSave()) {
			// Writes three ints, a short count of 28, 28 counter ints, a short count of 24 and 24
			// achievement bytes, 152 bytes in the order loadProgress reads them.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(140);
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				dos.writeInt(unlockedItems);
				dos.writeInt(unlockedBonuses);
				dos.writeInt(totalPoints);

				dos.writeShort(28);
				for (int i = 0; i < 28; i++) {
					dos.writeInt(Data.getValue(101, i, 4));
				}

				dos.writeShort(24);
				for (int i = 0; i < 24; i++) {
					dos.writeByte(Data.getValue(117, i, 5));
				}
			} catch (Exception ignore) {
			} finally {
				Data.close(dos);
			}

			writeStore(1, baos.toByteArray());
		}
	}

	private void saveScores() {
		if (Data.canSave() && pageData != null) {
			// Writes a short of 50 and then every pageData int, 1402 bytes for 350 ints; nothing
			// is written before loadScores has created the array.
			int size = 1 + (pageData.length << 2);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				dos.writeShort(50);
				int c = pageData.length;
				for (int i = 0; i < c; i++) {
					dos.writeInt(pageData[i]);
				}
			} catch (Exception ignore) {
			} finally {
				Data.close(dos);
			}
			writeStore(2, baos.toByteArray());
		}
	}

	public final boolean isPlaying() {
		// A page counts as played only in mode 0 with no override page; unplayed runs are neither
		// scored nor drawn by paintGame.
		return !paused && !inMenu && overridePage < 0;
	}

	private void drawText(Painter g, char[] src, int srcLen, int wFP, int hFP, int dx, int dy, int alignment) {
		for (int i = 0; i < 3; i++) {
			// wFP >> 11 is half a cell in pixels, so grid columns sit at 0, w/2 and w: a 6144 cell
			// gives x 0, 3 and 6.
			int x = i * wFP >> 11;
			glyphX[i] = x;
			glyphX[i + 3] = x;
			glyphX[i + 6] = x;
		}

		for (int i = 0; i < 3; i++) {
			int y = i * hFP >> 11;
			glyphY[i * 3] = y;
			glyphY[i * 3 + 1] = y;
			glyphY[i * 3 + 2] = y;
		}

		// Characters advance by 1.5 cells; bit 1 centres the text and bit 8 right-aligns it,
		// leaving out the half cell of trailing gap.
		int advance = wFP * 1536 >> 10;

		int dxFP = dx << 10;
		int dyFP = dy << 10;

		if ((alignment & 1) != 0) {
			// With cell 6144 and three characters centred on x 120, the start is 122880 - (27648 -
			// 3072) / 2 = 110592, so glyphs go at 108, 117 and 126.
			dxFP -= (srcLen * wFP * 1536 >> 10) - (advance - wFP) >> 1;
		} else if ((alignment & 8) != 0) {
			dxFP -= (srcLen * wFP * 1536 >> 10) - (advance - wFP);
		}

		if ((alignment & 2) != 0) {
			// Bit 2 centres vertically and bit 0x20 aligns the bottom; the calls here pass 17,
			// whose bit 16 is not tested.
			dyFP -= hFP >> 1;
		} else if ((alignment & 0x20) != 0) {
			dyFP -= hFP + 1;
		}

		for (int i = 0; i < srcLen; i++) {
			drawGlyph(g, src[i], dxFP >> 10, dyFP >> 10);
			dxFP += advance;
		}
	}

	// glyphs are line segments between points of a 3x3 grid
	private void drawGlyph(Painter g, char ch, int dx, int dy) {
		int start = 0;
		int end = 0;
		switch (ch) {
		case '+':
			start = 242;
			end = 245;
			break;
		case ',':
		case '-':
			start = 246;
			end = 247;
			break;
		case '.':
			start = 240;
			end = 241;
			break;
		// Some digits reuse letter ranges: 0 is O, 1 is I, 5 is S and 8 is B, and comma shares the
		// minus range.
		case '0':
			start = 102;
			end = 109;
			break;
		case '1':
			start = 64;
			end = 69;
			break;
		case '2':
			start = 190;
			end = 199;
			break;
		case '3':
			start = 200;
			end = 207;
			break;
		case '4':
			start = 208;
			end = 213;
			break;
		case '5':
			start = 138;
			end = 147;
			break;
		case '6':
			start = 214;
			end = 223;
			break;
		case '7':
			start = 224;
			end = 227;
			break;
		case '8':
			start = 8;
			end = 17;
			break;
		case '9':
			start = 228;
			end = 235;
			break;
		case ':':
			start = 236;
			end = 239;
			break;
		case 'A':
		case 'a':
			start = 0;
			end = 7;
			break;
		case 'B':
		case 'b':
			start = 8;
			end = 17;
			break;
		case 'C':
		case 'c':
			start = 18;
			end = 23;
			break;
		case 'D':
		case 'd':
			start = 24;
			end = 33;
			break;
		case 'E':
		case 'e':
			start = 34;
			end = 41;
			break;
		case 'F':
		case 'f':
			start = 42;
			end = 47;
			break;
		case 'G':
		case 'g':
			start = 48;
			end = 57;
			break;
		case 'H':
		case 'h':
			start = 58;
			end = 63;
			break;
		case 'I':
		case 'i':
			start = 64;
			end = 69;
			break;
		case 'J':
		case 'j':
			start = 70;
			end = 75;
			break;
		case 'K':
		case 'k':
			start = 76;
			end = 83;
			break;
		case 'L':
		case 'l':
			start = 84;
			end = 87;
			break;
		case 'M':
		case 'm':
			start = 88;
			end = 95;
			break;
		case 'N':
		case 'n':
			start = 96;
			end = 101;
			break;
		case 'O':
		case 'o':
			start = 102;
			end = 109;
			break;
		case 'P':
		case 'p':
			start = 110;
			end = 117;
			break;
		case 'Q':
		case 'q':
			start = 118;
			end = 127;
			break;
		case 'R':
		case 'r':
			start = 128;
			end = 137;
			break;
		case 'S':
		case 's':
			start = 138;
			end = 147;
			break;
		case 'T':
		case 't':
			start = 148;
			end = 151;
			break;
		case 'U':
		case 'u':
			start = 152;
			end = 157;
			break;
		case 'V':
		case 'v':
			start = 158;
			end = 165;
			break;
		case 'W':
		case 'w':
			start = 166;
			end = 173;
			break;
		case 'X':
		case 'x':
			start = 174;
			end = 177;
			break;
		case 'Y':
		case 'y':
			start = 178;
			end = 183;
			break;
		case 'Z':
		case 'z':
			start = 184;
			end = 189;
			break;
		default:
			break;
		}

		// Each byte pair is one line between two of the nine grid points set up by drawText.
		while (start < end) {
			byte p1 = glyphData[start++];
			byte p2 = glyphData[start++];
			g.drawLine(glyphX[p1] + dx, glyphY[p1] + dy, glyphX[p2] + dx, glyphY[p2] + dy);
		}
	}

	public final void paintGame(Painter g) {
		// Nothing is drawn unless a page is really played, and the HUD only in state 9.
		if (isPlaying()) {
			g.begin();

			if (state == 9) {
				Player player;
				if ((player = currentPlayer).getState() == 2) {
					// screen shake
					if (shakeAmount > 0) {
						// Shake only runs while the player is in state 2; otherwise it is
						// cancelled.
						int amount = 5 * shakeAmount >> 8;
						g.translate(MathUtil.random(-amount, amount), MathUtil.random(-amount, amount));
						shakeAmount -= 8;
					}
				} else {
					shakeAmount = 0;
				}

				// Time modes show the time centred at the top; other modes show the score with a
				// rolling counter.
				if (isTimeMode(pageMode)) {
					int time = player.getTime();
					String src = Texts.formatTime(time * 61440 >> 10);
					char[] chars = src.toCharArray();
					int srcLen = chars.length;
					g.setColor(-1);
					drawText(g, chars, srcLen, cellSize, cellSize, centerX, 5, 17);
				} else {
					int num;
					// On a score change the buffers are swapped, the new digits are moved from the
					// right end of the buffer to the start, and the old digits are lined up with
					// blank padding so they roll away digit by digit.
					if ((num = player.getScore()) != shownScore) {
						shownScore = num;

						// roll the old digits out
						rollProgress = 0;
						char[] temp = oldDigits;
						oldDigits = newDigits;
						oldDigitCount = newDigitCount;
						newDigits = temp;

						newDigitCount = toDigits(num, newDigits);
						System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);

						if (oldDigitCount != newDigitCount) {
							int delta;
							if ((delta = newDigitCount - oldDigitCount) > 0) {
								System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, delta, oldDigitCount);
								for (int i = 0; i < delta; i++) {
									oldDigits[i] = '\u00ff';
								}
							} else {
								for (int i = 0; i < newDigitCount; i++) {
									oldDigits[i] = '\u00ff';
								}
							}
						}
					}
					g.setColor(-1);
					if (rollProgress >= 1024) {
						drawText(g, newDigits, newDigitCount, cellSize, cellSize, centerX, 5, 17);
					} else {
						// only sets up the glyph grid
						drawText(g, newDigits, 0, cellSize, cellSize, 0, 0, 0);

						int left = (centerX << 10) - ((newDigitCount * cellSize * 1536 >> 10) - (cellSize >> 1) >> 1);
						int advance = cellSize * 1536 >> 10;
						int digitHeight = advance >> 10;

						g.save();
						g.setClip(left >> 10, 5, newDigitCount * advance >> 10, cellSize >> 10);

						int stagger = 1024 / newDigitCount;
						for (int i = 0; i < newDigitCount; i++) {
							int x = left + i * advance >> 10;
							// Digit i lags by i * stagger: with three digits of height 9, y starts
							// at 5 with the old glyph shown and the new one 9 lower, and ends at
							// -4, where the clip hides the old glyph; 128 per frame finishes in
							// eight frames.
							int y = MathUtil.clamp(digitHeight * (1024 - rollProgress - i * stagger) / 341, 0, digitHeight) + (5 - digitHeight);
							drawGlyph(g, oldDigits[i], x, y);
							drawGlyph(g, newDigits[i], x, y + digitHeight);
						}

						g.restore();

						rollProgress += 128;
					}
					g.setColor(-1);

					int combo;
					if ((combo = player.getCombo()) > 0) {
						if (combo != shownCombo) {
							shownCombo = combo;
							comboDigitCount = toDigits(combo, comboDigits);
							System.arraycopy(comboDigits, 9 - comboDigitCount, comboDigits, 0, comboDigitCount);
						}
						// The combo sits one cell height plus 4 pixels below the score, and popups
						// one small cell plus 4 below the combo.
						int comboY = 5 + ((cellSize >> 10) + 4);
						g.setColor(-16724746);
						drawText(g, comboDigits, comboDigitCount, cellSizeSmall, cellSizeSmall, centerX, comboY, 17);

						int textY = comboY + ((cellSizeSmall >> 10) + 4);

						int count = player.getPopupCount();
						int pos = player.getPopupStart();
						char[][] chars = player.getPopupTexts();
						int[] sizes = player.getPopupSizes();
						for (int i = 0; i < count; i++) {
							// Popups are read from a three-slot ring starting at popupStart; size
							// -1 uses the full cell, 0 one pixel less, and n scales by (3 + 2n)/3,
							// so size 1 draws 5/3 cells.
							int slot = (pos + i) % 3;
							char[] cur = chars[slot];
							int popupSize;
							int size;
							if ((popupSize = sizes[slot]) == -1) {
								size = cellSize;
							} else if (popupSize == 0) {
								size = cellSize - 1024;
							} else {
								size = cellSize * (3 + popupSize * 2) / 3;
							}

							g.setColor(comboColors[popupSize < 0 ? 0 : popupSize > 3 ? 3 : popupSize]);
							drawText(g, cur, cur.length, size, size, centerX, textY, 17);
						}
						player.clearPopups();
					}
				}

				if (!transitionActive) {
					g.setColor(-1);
					if ((player.getFlags() & 1) != 0) {
						Rect bkg = background;
						g.save();
						g.setColor(-1);

						int charge = currentPlayer.getCharge();
						int reserve = currentPlayer.getReserve();

						int iconSize = Data.imageWidth(2);
						int marginX = bkg.left + (bkg.getWidth() * 200 >> 10);
						int leftStart = marginX + iconSize + 1;
						int marginRight = bkg.getCenterX() - iconSize / 2 - 1;
						int rightStart = marginRight + iconSize + 1;
						// Bars use the geometry of layoutButtons and fill the gap between buttons
						// 0 and 1 and between buttons 1 and 2.
						int barWidth = marginRight - marginX - iconSize - 2;
						int leftLimit = leftStart + barWidth;
						int rightLimit = rightStart + barWidth;

						// Charge runs from 0 to 2048 over two bars of 1024 each, with reserve
						// drawn after the filled part: charge 1536 and reserve 256 give a full
						// first bar, half a second bar and a quarter bar of reserve.
						int firstFill = MathUtil.clamp(charge, 0, 1024);
						int secondFill = MathUtil.clamp(charge, 1024, 2048) - 1024;
						int firstReserve = MathUtil.clamp(charge + reserve, firstFill, 1024) - firstFill;

						// first bar
						int filled = firstFill * barWidth >> 10;
						drawBar(g, 5, 2, leftStart, barY, filled);
						int x = leftStart + filled;
						if (firstReserve > 0) {
							int part = firstReserve * barWidth >> 10;
							drawBar(g, 5, 1, x, barY, part);
							x += part;
						}
						drawBar(g, 5, 0, x, barY, leftLimit - x);

						// second bar
						int secondReserve = MathUtil.clamp(charge + reserve, secondFill, 2048) - secondFill - 1024;
						filled = secondFill * barWidth >> 10;
						drawBar(g, 5, 2, rightStart, barY, filled);
						x = rightStart + filled;
						if (secondReserve > 0) {
							int part = secondReserve * barWidth >> 10;
							drawBar(g, 5, 1, x, barY, part);
							x += part;
						}
						drawBar(g, 5, 0, x, barY, rightLimit - x);

						Rect b = buttons[0];
						g.drawCentered(2, b.getCenterX(), b.getCenterY(), buttonCharge(0), 3);

						b = buttons[1];
						g.drawCentered(3, b.getCenterX(), b.getCenterY(), buttonCharge(1), 3);

						b = buttons[2];
						g.drawCentered(4, b.getCenterX(), b.getCenterY(), buttonCharge(2), 3);

						g.setClip(0, 0, canvasWidth, canvasHeight);
						g.restore();

						Player current;
						if ((current = currentPlayer).iconCount > 0) {
							int digitSize = Data.imageWidth(9);
							int rowY = barY - 5 - digitSize;
							// Icons are centred in a row above the bars with 4 pixel gaps, reading
							// from a three-slot ring.
							int itemSize = current.iconCount * digitSize + (current.iconCount - 1 << 2);
							int rowX = centerX - (itemSize - digitSize >> 1);
							for (int i = 0; i < current.iconCount; i++) {
								g.drawFrame(9, rowX + i * (digitSize + 4) - 1, rowY, current.iconFrames[(current.iconStart + i) % 3]);
							}
						}

						// Only player kind 1 shows the four bonus buttons, for items bonusPage * 4
						// to bonusPage * 4 + 3.
						if (currentPlayer.getKind() == 1) {
							g.save();
							drawBonusButton(g, currentPlayer.bonusPage << 2, 3);
							drawBonusButton(g, (currentPlayer.bonusPage << 2) + 1, 4);
							drawBonusButton(g, (currentPlayer.bonusPage << 2) + 2, 5);
							drawBonusButton(g, (currentPlayer.bonusPage << 2) + 3, 6);
							g.restore();
						}
					}
				}
			}
			g.end();
		}
	}

	protected final void paintDialogBackground(Painter g, Widget ui, int id) {
		int c;
		// The screen is cleared for every state up to 7 and in state 8 except under dialog 25, so
		// the game stays visible behind dialogs during play.
		if (state > 7) {
			if (state == 8) {
				if (dialogId != 25) {
					c = g.setColor(id == 0 ? -1 : -9408411);
					g.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
					g.setColor(c);
				}
			}
		} else {
			c = g.setColor(id == 0 ? -1 : -9408411);
			g.fillRect(screenRect.left, screenRect.top, screenRect.getWidth(), screenRect.getHeight());
			g.setColor(c);
		}

		// Dark dialog types get a black box and a separate fill between header and footer.
		if (hasDarkBackground(ui)) {
			Rect b = ui.getBounds();
			int left = b.left;
			int top = b.top;
			int w = b.getWidth();
			int h = b.getHeight();

			g.setColor(-16777216);
			g.fillRect(left, top, w, h);
			g.setColor(-1);

			// fill between header and footer
			Widget heading = ui.findRelative(6, 1);
			Widget footer = ui.find(10);

			int x = left;
			int y = top;
			int right = left + w;
			int bottom = top + h;
			if (heading != null) {
				y = heading.getBounds().bottom;
			}
			if (footer != null) {
				bottom = footer.getBounds().top;
			}
			g.setColor(-1620021147);
			g.fillRect(x, y, right - x, bottom - y);
		}

		g.setColor(-4276546);

		Widget heading;
		if ((heading = ui.findRelative(6, 1)) != null) {
			Rect b;
			g.fillRect((b = heading.getBounds()).left, b.top, b.getWidth(), b.getHeight());
		}

		Widget footer;
		if ((footer = ui.find(10)) != null) {
			Rect b;
			g.fillRect((b = footer.getBounds()).left, b.top, b.getWidth(), b.getHeight());
		}

		g.setColor(-1);

		// Dialog 12 draws the highlighted option's picture left of centre at two fifths of the
		// content height, with image 52 drawn first near its lower edge.
		if (id == 12) {
			int picture;
			int h = Data.heightOf(picture = pictureIds[highlightedOption]);
			int x = contentRect.getCenterX() * 3 / 4 - Data.widthOf(picture) / 2;
			int y = contentRect.top + ((contentRect.getHeight() << 1) / 5 - h / 2);

			g.drawImage(52, x, y + h - h / 6);
			g.drawImage(picture, x, y);
		}
	}

	private static boolean hasDarkBackground(Widget ui) {
		if (ui == null) {
			return false;
		}
		int type = ui.getType();
		return type == 5 || type == 7 || type == 11 || type == 13 || type == 15;
	}

	public final void fillTriangle(Painter g, Vertex v1, Vertex v2, Vertex v3) {
		Vertex[] corners;
		(corners = triangle)[0] = v1;
		corners[1] = v2;
		corners[2] = v3;
		// Corners are in 1/1024 pixels; order receives the top, middle and bottom indices, and
		// since the three indices add up to 3 the middle one is 3 minus the other two.
		int[] order = sortOrder;

		// topmost corner
		if (v1.y < v2.y) {
			if (v1.y < v3.y) {
				order[0] = 0;
			} else {
				order[0] = 2;
			}
		} else if (v2.y < v3.y) {
			order[0] = 1;
		} else {
			order[0] = 2;
		}

		// bottommost corner
		if (v1.y > v2.y) {
			if (v1.y > v3.y) {
				order[2] = 0;
			} else {
				order[2] = 2;
			}
		} else if (v2.y > v3.y) {
			order[2] = 1;
		} else {
			order[2] = 2;
		}

		order[1] = 3 - (order[0] + order[2]);
		if (order[1] < 0) {
			return;
		}

		Vertex top = corners[order[0]];
		Vertex mid = corners[order[1]];
		Vertex bottom = corners[order[2]];
		int topX = top.x;
		int topY = top.y;
		int midX = mid.x;
		int midY = mid.y;
		int bottomX = bottom.x;
		int bottomY = bottom.y;

		// Rows are rounded up to whole pixels, so a corner at y 2.5 starts on row 3.
		int row0 = topY + 1023 >> 10;
		int row1 = midY + 1023 >> 10;
		int row2 = bottomY + 1023 >> 10;
		if (row0 >= row1 && row0 >= row2) {
			return;
		}

		// Slopes are x steps per row in 1/1024 pixels; edge xa walks from top to middle and then
		// to bottom, edge xb along the long edge from top to bottom.
		int slopeMid = row1 != row0 ? (midX - topX) / (row1 - row0) : 0;
		int slopeLong = row2 != row0 ? (bottomX - topX) / (row2 - row0) : 0;
		if (slopeMid == 0 && slopeLong == 0) {
			return;
		}

		int xa = topX;
		int xb = topX;
		if (row1 == row0) {
			xa = midX;
			xb = topX;
		} else {
			for (int row = row0; row < row1; row++) {
				g.drawLine(xa >> 10, row, xb >> 10, row);
				xa += slopeMid;
				xb += slopeLong;
			}
		}
		if (row2 != row1) {
			int slope = (bottomX - midX) / (row2 - row1);
			for (int row = row1; row < row2; row++) {
				g.drawLine(xa >> 10, row, xb >> 10, row);
				xa += slope;
				xb += slopeLong;
			}
		}
	}

	public static void drawTriangle(Painter g, Vertex v1, Vertex v2, Vertex v3) {
		// Outlines are drawn at whole-pixel corners, dropping the 1/1024 fraction.
		int x1 = v1.x >> 10;
		int y1 = v1.y >> 10;
		int x2 = v2.x >> 10;
		int y2 = v2.y >> 10;
		int x3 = v3.x >> 10;
		int y3 = v3.y >> 10;
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
	}

	protected final void paintDialogOverlay(Painter g, Widget ui) {
	}

	private void drawBonusButton(Painter g, int type, int index) {
		int frame;
		int icon;

		if (isItemUnlocked(type)) {
			// Unlocked items show frame 7 while the player has some left and 6 when the count is
			// 0; locked ones show frame 8 with icon 0.
			frame = currentPlayer.bonusCounts[type] <= 0 ? 6 : 7;
			icon = type;
		} else {
			frame = 8;
			icon = 0;
		}

		Rect button = buttons[index];
		g.drawFrame(frame, button.left, button.top, icon);
	}

	private int buttonCharge(int id) {
		// Button id needs charge of id * 1024 to show frame 2, or that much reserve for frame 1:
		// with charge 1500 buttons 0 and 1 light fully.
		if (currentPlayer.isCharging() && !currentPlayer.isLocked()) {
			int level = id << 10;
			if (currentPlayer.getCharge() >= level) {
				return 2;
			}
			if (currentPlayer.getReserve() >= level) {
				return 1;
			}
		}
		return 0;
	}

	private static void drawBar(Painter g, int image, int frame, int x, int y, int w) {
		int step = Data.imageWidth(image);
		int height = Data.imageHeight(image);

		g.save();
		// Frames are tiled across the width within a clip, so the last one is cut; nothing is
		// drawn when the clip is empty.
		if (g.clipRect(x, y, w, height)) {
			int end = x + w;
			for (; x < end; x += step) {
				g.drawFrame(image, x, y, frame);
			}
		}
		g.restore();
	}

	private static boolean isTimeMode(int mode) {
		switch (mode) {
		case 0:
		case 1:
			return true;
		default:
			return false;
		}
	}

	// writes the digits right aligned into dst and returns their count
	private static int toDigits(int v, char[] dst) {
		// Digits are written right-aligned ending at index 8: 507 fills 6 to 8 with 5, 0, 7 and
		// returns 3, and 0 gives one '0'.
		int n = 1;
		for (int i = 8; i >= 0; i--) {
			dst[i] = (char) (48 + v % 10);
			if ((v /= 10) <= 0) {
				break;
			}
			n++;
		}
		return n;
	}

	protected final void handleBackKey() {
		// During play the back key with mask 1310720 sends command 36 before the base handling.
		if ((state == 9 || state == 10) && isKeyPressed(1310720)) {
			onCommand(36);
		}
		super.handleBackKey();
	}

	protected final void afterUpdate() {
		super.afterUpdate();
	}

	public static BaseApp getInstance() {
		return BaseApp.create("");
	}

	protected final Widget findFocusParent(Widget ui, Widget node) {
		Widget parent = ui;
		// Focus parents map a widget template to the template of its container; when that
		// container is missing, ui itself is used.
		switch (node.getTemplate()) {
		case 6:
		case 9:
			parent = ui.findRelative(5, -1);
			break;
		case 15:
		case 42:
			parent = ui.findRelative(12, -1);
			break;
		case 24:
		case 29:
			parent = ui.findRelative(22, -1);
			break;
		case 27:
		case 28:
			parent = ui.findRelative(22, -1);
			break;
		case 36:
			parent = ui.findRelative(35, -1);
			break;
		case 49:
		case 51:
		case 56:
			parent = ui.findRelative(48, -1);
			break;
		case 67:
		case 68:
		case 79:
			parent = ui.findRelative(66, -1);
			break;
		case 69:
		case 70:
		case 71:
			parent = ui.findRelative(68, -1);
			break;
		case 76:
			parent = ui.findRelative(79, -1);
			break;
		case 77:
		case 78:
			parent = ui.findRelative(76, -1);
			break;
		default:
			break;
		}
		if (parent == null) {
			return ui;
		}
		return parent;
	}

	protected final Widget findButtonBar(Widget ui) {
		// Dialog type 12 keeps its buttons in widget 11, every other type in widget 10.
		if (ui.getType() == 12) {
			return ui.findRelative(11, -1);
		}
		return ui.findRelative(10, -1);
	}

	protected final int dialogLayout(int type) {
		// Layout 1 uses 14, and any other value uses 13.
		switch (type) {
		case 1:
			return 14;
		default:
			return 13;
		}
	}
}
