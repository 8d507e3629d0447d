/*
 * Runs the whole application as a scene state machine on one full-screen canvas. The run() loop
 * repeats the same three steps: runScene() enters the pending scene, the thread sleeps 100 ms, and
 * update() ticks the active scene, which may return the next scene. update() then forces a repaint
 * that paint() sends to the matching scene renderer. Key events are turned into small direction
 * and softkey codes in keyCode and passed to per-scene handlers. Scenes share timer as their
 * state: 0 means active and -1 means leaving toward returnScene. The sound flag and the unlocked
 * stage count persist as a two-byte record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main scene controller and application canvas.
 */
public class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Used only when the exit countdown ends, to destroy the application.
	 */
	private Main app;
	Display display;

	public static Random random;
	private int initialState = 1;
	public boolean running;
	/**
	 * Ticks since the current scene was entered; reset on every scene entry and wrapped in
	 * update().
	 */
	public static int frameCount;
	/**
	 * Shared per-scene counter. The splash counts down from 61 and the exit card counts down from
	 * 15. The menu, level select, help, about and confirm scenes use 0 for active and -1 for
	 * leaving.
	 */
	public static int timer;

	/**
	 * Scenes are 0 splash, 1 loading, 2 title, 3 menu, 4 game, 5 level select, 7 help, 8 about,
	 * 9 confirm, 10 exit; other values are ignored by every dispatch.
	 */
	private int nextScene;      // scene requested for the next update
	/**
	 * Starts at -1 in the constructor, so the first runScene() sees a change and enters scene 0.
	 */
	private int currentScene;   // scene currently entered
	/**
	 * Read by a scene tick once that scene has set timer to -1.
	 */
	private int returnScene;    // target on menu return / confirm dialog exit

	// persistent settings (store "Game", record 1: [sound flag, stage count])
	public static byte unlockedStages;
	public boolean soundOn, gameMusicOn;
	/**
	 * One slot, created in the constructor and filled by loadAssets(); the menu's sound toggle
	 * uses slot 0.
	 */
	public MidiPlayer[] sounds;

	// key state tracking for auto-repeat
	public boolean keyHeld;
	/**
	 * Counts update ticks while a key stays down and drives auto-repeat.
	 */
	public int holdTicks;
	/**
	 * Normalized key: 2 up, 4 left, 6 right, 8 down, 5 fire, 10 for raw code -6, 3 for raw code
	 * -7; 0 when no key is held.
	 */
	public static int keyCode;
	/**
	 * Holds keyCode for the one tick in which an auto-repeat fires, and 0 at other times.
	 */
	public static int repeatKey;

	public ImageLoader imageLoader;

	// shared sprites / layout
	public static Image bgImage;
	public static Image scrollImage;
	public static Image iconImage;

	/**
	 * Top-left corner of the centered 120x144 panel that the menu-style scenes draw.
	 */
	public int originX, originY;
	public int panelWidth, panelHeight;
	public byte creditIndex;
	public byte dialogIndex; // 0 = quit game, 1 = return to game

	/**
	 * Set by paint() for the duration of a frame; update() waits on it.
	 */
	public boolean painting;
	/**
	 * Screen y of the first help line; it decreases one pixel per unpaused tick.
	 */
	public int scrollY;
	public boolean scrollPaused;
	public LevelScreen game;
	public static SaveStore saveStore;
	/**
	 * Progress bar state: items to load, items loaded, and bar width in pixels (0..148).
	 */
	public int loadTotal, loadedCount, loadProgress;
	/**
	 * Confirm dialog choice, 0 or 1; 0 highlights the left label and leads back to the menu.
	 */
	public byte choiceIndex;
	/**
	 * One-based menu cursor, 1..5.
	 */
	public byte menuIndex;
	public byte listIndex;
	public static boolean gameStarted;

	public MainCanvas(Main app, Display display) {
		this.display = display;
		this.app = app;
		currentScene = -1;
		nextScene = 0;
		keyHeld = false;
		holdTicks = 0;
		keyCode = 0;
		repeatKey = 0;
		imageLoader = new ImageLoader();
		saveStore = new SaveStore("Game");
		panelWidth = 120;
		panelHeight = 144;
		// Subtraction binds tighter than >>, so this is (screenWidth - panelWidth) / 2, which
		// centers the panel.
		originX = GameConstants.screenWidth - panelWidth >> 1;
		originY = GameConstants.screenHeight - panelHeight >> 1;
		gameStarted = false;
		sounds = new MidiPlayer[1];
		gameMusicOn = false;
		painting = false;
		// Only sets running; the loop itself runs when run() is called on a thread.
		start();
	}

	/**
	 * Release session resources if no game run is in progress.
	 */
	public void dropGame() {
		// Keeps the LevelScreen while a run is in progress, so it is released only before a game
		// has started.
		if (!gameStarted && game != null) {
			game = null;
		}
	}

	public void shutdown() {
		dropGame();
	}

	public void start() {
		running = true;
	}

	/**
	 * Ends the main loop.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Scene changes requested during update() are entered at the top of the next pass, before the
	 * next sleep.
	 */
	public void run() {
		while (running) {
			runScene();
			try {
				// About ten ticks per second, plus the time spent updating and painting.
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
			}
			update();
		}
	}

	/**
	 * Perform scene entry when the pending scene differs.
	 */
	public void runScene() {
		// The game state is advanced here on every pass while in scene 4, even when no scene
		// change is pending.
		if (currentScene == 4 && game != null) {
			game.changeState();
		}
		if (nextScene == currentScene) {
			return;
		}
		// Input and the frame counter are reset so a key held in the old scene does not carry into
		// the new one.
		frameCount = 0;
		holdTicks = 0;
		keyCode = 0;
		repeatKey = 0;
		switch (nextScene) {
		case 0:
			enterSplash();
			break;

		case 1:
			enterLoadingScreen();
			break;

		case 2:
			enterTitle();
			break;

		case 3:
			enterMenu();
			break;

		case 4:
			enterGame();
			break;

		case 5:
			enterLevelSelect();
			break;

		case 7:
			enterHelp();
			break;

		case 8:
			enterAbout();
			break;

		case 9:
			enterConfirm();
			break;

		case 10:
			enterExit();
			break;
		}
		// currentScene changes only after the enter method returns, so paint() keeps drawing the
		// old scene until then.
		currentScene = nextScene;
	}

	/**
	 * Per-tick scene update; requests repaint after processing the active scene.
	 */
	public void update() {
		// Spin until paint() clears painting, so scene state is not changed in the middle of a
		// frame.
		while (painting) {
		}
		int target = -1;
		// frameCount runs from 0 to 2520 and then returns to 0.
		if (frameCount < 2520) {
			frameCount++;
		} else {
			frameCount = 0;
		}
		// Once a key has been held for more than 5 ticks (about 0.6 s), repeatKey takes keyCode
		// for one tick and the count starts again.
		if (keyHeld) {
			holdTicks++;
			if (holdTicks > 5) {
				repeatKey = keyCode;
				holdTicks = 0;
			}
		}
		switch (currentScene) {
		case 0:
			target = splashTick();
			break;

		case 1:
			target = loadingTick();
			break;

		case 2:
			target = titleTick();
			break;

		case 3:
			target = menuTick();
			break;

		case 4:
			target = gameTick();
			break;

		case 5:
			target = levelSelectTick();
			break;

		case 7:
			target = helpTick();
			break;

		case 8:
			target = aboutTick();
			break;

		case 9:
			target = confirmTick();
			break;

		case 10:
			target = exitTick();
			break;
		}
		// A tick returns -1 to stay in the current scene; any other value becomes the pending
		// scene.
		if (target != -1) {
			nextScene = target;
		}
		// Clearing after the tick limits each repeat to the single tick that raised it.
		repeatKey = 0;
		repaint();
		// The frame is drawn before the loop goes on to enter the next scene.
		serviceRepaints();
	}

	/**
	 * Dispatch to the renderer of the active scene. Per-scene overlays
	 * (cursor, dialogs) are drawn inside the scene paint methods that own them.
	 */
	protected void paint(Graphics graphics) {
		// update() busy-waits on this flag until the frame ends.
		painting = true;
		switch (currentScene) {
		case 0:
			paintSplash(graphics);
			break;

		case 1:
			paintLoading(graphics);
			break;

		case 2:
			paintTitle(graphics);
			break;

		case 3:
			paintMenu(graphics);
			break;

		case 4:
			paintGame(graphics);
			break;

		case 5:
			paintLevelSelect(graphics);
			break;

		case 7:
			paintHelp(graphics);
			break;

		case 8:
			paintAbout(graphics);
			break;

		case 9:
			paintConfirm(graphics);
			break;

		case 10:
			paintExit(graphics);
			break;
		}
		painting = false;
	}

	public void keyPressed(int code) {
		int gameAction = super.getGameAction(code);
		// Only the first press of a held sequence resets the hold state; later presses keep
		// holdTicks running.
		if (!keyHeld) {
			holdTicks = 0;
			keyHeld = true;
			keyCode = code;
			repeatKey = 0;
		}
		// Game actions are mapped first to a direction or fire code.
		switch (gameAction) {
		case UP:
			keyCode = 2;
			break;

		case LEFT:
			keyCode = 4;
			break;

		case RIGHT:
			keyCode = 6;
			break;

		case DOWN:
			keyCode = 8;
			break;

		case FIRE:
			keyCode = 5;
			break;
		}
		// Raw codes are tested after game actions, so for these keys the raw mapping wins.
		// Example: -6 always becomes 10, the code that the menus treat as select.
		switch (code) {
		case -7:
			keyCode = 3;
			break;

		case -6:
			keyCode = 10;
			break;

		case -4:
			keyCode = 6;
			break;

		case -3:
			keyCode = 4;
			break;

		case -2:
			keyCode = 8;
			break;

		case -1:
			keyCode = 2;
			break;
		}
		switch (currentScene) {
		case 0:
			onSplashKey();
			break;

		case 1:
			onLoadingKey();
			break;

		case 2:
			onTitleKey();
			break;

		case 3:
			onMenuKey();
			break;

		case 4:
			onGameKey();
			break;

		case 5:
			onLevelSelectKey();
			break;

		case 7:
			onHelpKey();
			break;

		case 8:
			onAboutKey();
			break;

		case 9:
			onConfirmKey();
			break;

		case 10:
			onExitKey();
			break;
		}
	}

	public void keyReleased(int code) {
		// The same mapping runs on release, so key-up handlers see the same normalized code as
		// key-down handlers.
		switch (super.getGameAction(code)) {
		case UP:
			keyCode = 2;
			break;

		case LEFT:
			keyCode = 4;
			break;

		case RIGHT:
			keyCode = 6;
			break;

		case DOWN:
			keyCode = 8;
			break;

		case FIRE:
			keyCode = 5;
			break;
		}
		switch (code) {
		case -7:
			keyCode = 3;
			break;

		case -6:
			keyCode = 10;
			break;

		case -4:
			keyCode = 6;
			break;

		case -3:
			keyCode = 4;
			break;

		case -2:
			keyCode = 8;
			break;

		case -1:
			keyCode = 2;
			break;
		}
		switch (currentScene) {
		case 0:
			onSplashKeyUp();
			break;

		case 1:
			onLoadingKeyUp();
			break;

		case 2:
			onTitleKeyUp();
			break;

		case 3:
			onMenuKeyUp();
			break;

		case 4:
			onGameKeyUp();
			break;

		case 5:
			onLevelSelectKeyUp();
			break;

		case 7:
			onHelpKeyUp();
			break;

		case 8:
			onAboutKeyUp();
			break;

		case 9:
			onConfirmKeyUp();
			break;

		case 10:
			onExitKeyUp();
			break;
		}
		// Hold state is cleared only after the scene handler has seen the released key.
		if (keyHeld) {
			holdTicks = 0;
			keyHeld = false;
			keyCode = 0;
			repeatKey = 0;
		}
	}

	private void enterSplash() {
		// splashTick() counts 61 down to 1. At 60, 40 and 20 it loads logoNames[2], [1] and [0]
		// (timer/20 - 1), then leaves after about 60 ticks.
		timer = 61;
		bgImage = imageLoader.loadImage(GameConstants.logoNames[2]);
	}

	/**
	 * Logo slideshow driver; swaps the background image at fixed intervals.
	 */
	private int splashTick() {
		// When timer reaches 1 or less, the splash returns scene 1 (loading).
		if (timer > 1) {
			timer--;
			if (timer % 20 == 0) {
				bgImage = imageLoader.loadImage(GameConstants.logoNames[timer / 20 - 1]);
			}
			return -1;
		}
		return 1;
	}

	/**
	 * Logo slideshow renderer (white backdrop, centered picture).
	 */
	private void paintSplash(Graphics graphics) {
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		// The loading scene's entry clears bgImage before currentScene leaves the splash.
		if (bgImage != null) {
			graphics.drawImage(bgImage, GameConstants.screenWidth - bgImage.getWidth() >> 1, GameConstants.screenHeight - bgImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void onSplashKey() {
		if (keyCode != -1) {
			// Zeroing timer makes the next tick leave at once, which skips the remaining logos.
			timer = 0;
		}
	}

	private void onSplashKeyUp() {
	}

	private void enterLoadingScreen() {
		// Clearing bgImage releases the logo and makes enterTitle() load the title picture.
		bgImage = null;
		// Matches the advanceProgress() calls in loadAssets(): three fixed calls plus one per
		// sounds slot (1).
		loadTotal = 4;
		loadedCount = 0;
		loadProgress = 0;
	}

	private int loadingTick() {
		// All assets load during this single tick, after which the title scene is requested.
		loadAssets();
		return 2;
	}

	/**
	 * Loading screen: black field, caption, progress bar.
	 */
	private void paintLoading(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		graphics.setColor(0xbbbbbb);
		graphics.drawString("正在加载", 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
		graphics.setColor(0xffffff);
		graphics.drawRect(12, 106, 152, 12);
		// The bar fills at most 148 one-pixel columns, from x 14 to 161, inside the 152-wide frame
		// drawn at x 12.
		for (int i = 0; i < loadProgress; i++) {
			// i & 0x3f cycles through 0..63, so |32 - that| * 4 + 64 ranges over 64..192. Example:
			// i 0 gives 192 and i 32 gives 64, a band that repeats every 64 columns.
			int shade = 64 + (Math.abs(32 - (i & 0x3f)) << 2);
			graphics.setColor(shade, shade, shade);
			graphics.fillRect(14 + i, 108, 1, 9);
		}
	}

	private void onLoadingKey() {
	}

	private void onLoadingKeyUp() {
	}

	/**
	 * Advance the loading progress and repaint.
	 */
	public void advanceProgress() {
		loadedCount++;
		// The multiplication comes before the integer division, so no precision is lost. Example:
		// 2 of 4 gives 2*148/4 = 74.
		loadProgress = loadedCount * 148 / loadTotal;
		repaint();
	}

	/**
	 * Load shared sprites and the persistent settings record.
	 */
	public void loadAssets() {
		advanceProgress();
		scrollImage = imageLoader.loadImage("scroll.png");
		advanceProgress();
		iconImage = imageLoader.loadImage("icon.png");
		advanceProgress();
		// Record layout is [sound flag, unlockedStages]. Any flag other than 1 means sound off. A
		// missing record is created as [1, 1].
		byte[] saved = saveStore.readRecord(1);
		if (saved == null) {
			byte[] fresh = new byte[2];
			soundOn = true;
			fresh[0] = 1;
			unlockedStages = 1;
			fresh[1] = unlockedStages;
			saveStore.writeRecord(1, fresh);
		} else {
			if (saved[0] == 1) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			unlockedStages = saved[1];
		}
		// One iteration per sounds slot, each advancing the bar before creating its player.
		for (int i = 0; i < 1; i++) {
			advanceProgress();
			sounds[i] = new MidiPlayer(i);
		}
	}

	private void enterTitle() {
		if (!gameStarted) {
			if (bgImage == null) {
				// Loads the title picture only when the splash cleanup left bgImage null.
				bgImage = imageLoader.loadImage("Title");
			}
		} else {
			// With a run in progress the title picture is left as it is, and only the game's
			// dirMask is cleared.
			game.dirMask = 0;
		}
	}

	private int titleTick() {
		return -1;
	}

	/**
	 * Title screen: background picture plus the softkey icon.
	 */
	private void paintTitle(Graphics graphics) {
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		graphics.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (currentScene == 2) {
			// The clip starts 19 pixels below the image's y (184 - 165), so only the lower strip
			// of iconImage appears in the 24x22 box.
			graphics.setClip(2, 184, 24, 22);
			graphics.drawImage(iconImage, 2, 165, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void onTitleKey() {
		// Only code 10 leaves the title; the menu opens with its cursor on the first entry.
		if (keyCode == 10) {
			menuIndex = 1;
			nextScene = 3;
		}
	}

	private void onTitleKeyUp() {
	}

	private void enterMenu() {
		// 0 marks the menu as active for input and for drawing the cursor.
		timer = 0;
	}

	/**
	 * Start menu; returns the chosen scene once the menu has been left.
	 */
	private int menuTick() {
		if (timer < 0) {
			return returnScene;
		}
		return -1;
	}

	/**
	 * Title menu: panel, five entries with sound on/off row, softkey hints,
	 * and cursor (drawn only while the menu is active).
	 */
	private void paintMenu(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setColor(0x603913);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		for (int i = 0; i < 5; i++) {
			graphics.drawString(GameConstants.menuLabels[i], 
				originX + 41, originY + 26 + 19 * i, Graphics.TOP | Graphics.LEFT);
			// The third row (index 2) also shows an on or off label that follows soundOn.
			if (i == 2) {
				if (soundOn) {
					graphics.drawString(GameConstants.menuLabels[5], 
						originX + 73, originY + 26 + 19 * i, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawString(GameConstants.menuLabels[6], 
						originX + 73, originY + 26 + 19 * i, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// The left softkey label changes while the cursor is on the sound row.
		if (menuIndex == 3) {
			graphics.drawString(GameConstants.menuLabels[9], 
				originX + 16 + 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			graphics.drawString(GameConstants.menuLabels[7], 
				originX + 16 + 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
		}
		// The right softkey label depends on whether a game run is in progress.
		if (gameStarted) {
			graphics.drawString(GameConstants.menuLabels[8], 
				originX + panelWidth - 16 - 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			graphics.drawString(GameConstants.menuLabels[10], 
				originX + panelWidth - 16 - 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (timer == 0) {
			// menuIndex is one-based, so the cursor row is (menuIndex - 1) * 19 below the first
			// entry.
			graphics.setClip(originX + 20, originY + 26 + 19 * (menuIndex - 1), 17, 13);
			graphics.drawImage(iconImage, originX + 20, originY + 26 + 19 * (menuIndex - 1), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Start-menu input: cursor moves, action keys run the selected entry.
	 */
	private void onMenuKey() {
		// Once the menu is leaving (timer -1), further keys are ignored until the next scene is
		// entered.
		if (timer != 0) {
			return;
		}
		switch (keyCode) {
		case 2:
			if (menuIndex > 1) {
				menuIndex--;
			} else {
				// Moving up from the first entry wraps to the fifth; moving down from the fifth
				// wraps to the first.
				menuIndex = 5;
			}
			break;

		// Code 3 resumes the game if a run exists; otherwise it opens the quit dialog (dialogIndex
		// 0).
		case 3:
			timer = -1;
			if (gameStarted) {
				returnScene = 4;
			} else {
				dialogIndex = 0;
				returnScene = 9;
			}
			break;

		case 8:
			if (menuIndex < 5) {
				menuIndex++;
			} else {
				menuIndex = 1;
			}
			break;

		case 10:
			switch (menuIndex) {
			case 1:
				timer = -1;
				returnScene = 5;
				break;

			case 2:
				timer = -1;
				returnScene = 7;
				break;

			case 3:
				// The toggle applies immediately and rewrites the whole two-byte record.
				if (soundOn) {
					soundOn = false;
					sounds[0].stopPlayback();
					gameMusicOn = false;
					// Byte 1 is rewritten unchanged so toggling sound keeps unlockedStages.
					byte[] off = new byte[2];
					off[0] = 0;
					off[1] = unlockedStages;
					saveStore.writeRecord(1, off);
				} else {
					soundOn = true;
					// Music restarts only if a game run is in progress; the flag alone changes
					// otherwise.
					if (gameStarted) {
						sounds[0].startPlayback(true);
						gameMusicOn = true;
					}
					byte[] on = new byte[2];
					on[0] = 1;
					on[1] = unlockedStages;
					saveStore.writeRecord(1, on);
				}
				break;

			case 4:
				timer = -1;
				returnScene = 8;
				break;

			case 5:
				timer = -1;
				dialogIndex = 0;
				returnScene = 9;
				break;
			}
			break;
		}
	}

	private void onMenuKeyUp() {
	}

	private void enterGame() {
		// Skipped when confirmTick() has already built a fresh LevelScreen and set gameStarted.
		if (!gameStarted) {
			random = new Random();
			game = new LevelScreen(this);
			game.changeState();
			gameStarted = true;
		}
	}

	private int gameTick() {
		// The game's return value follows the same rule as other ticks: -1 stays, anything else
		// switches scenes.
		return game.tick();
	}

	private void paintGame(Graphics graphics) {
		game.paint(graphics);
	}

	private void onGameKey() {
		game.keyPressed();
	}

	private void onGameKeyUp() {
		game.keyReleased();
	}

	private void enterLevelSelect() {
		timer = 0;
		// -1 puts the cursor on the first row, since rows are drawn at (listIndex+1)*16. Valid
		// range is -1..unlockedStages-2; for example, unlockedStages 3 gives -1, 0, 1.
		listIndex = -1;
	}

	/**
	 * Level select; returns the chosen scene once the screen has been left.
	 */
	private int levelSelectTick() {
		if (timer < 0) {
			return returnScene;
		}
		return -1;
	}

	/**
	 * Level-select screen: one line per saved level, softkey hints, cursor.
	 */
	private void paintLevelSelect(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setColor(0x603913);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		// One 16-pixel row per unlocked stage, so stageNames needs at least unlockedStages
		// entries.
		for (int i = 0; i < unlockedStages; i++) {
			graphics.drawString(GameConstants.stageNames[i], originX + 41, originY + 26 + (i << 4), Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawString(GameConstants.menuLabels[7], originX + 16 + 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(GameConstants.menuLabels[8], originX + panelWidth - 16 - 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		if (timer == 0) {
			// The cursor row is (listIndex + 1) * 16, which places listIndex -1 on the first row.
			graphics.setClip(originX + 20, originY + 26 + (listIndex + 1 << 4), 17, 13);
			graphics.drawImage(iconImage, originX + 20, originY + 26 + (listIndex + 1 << 4), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Level-select input: choose a level, action to start it, back to menu.
	 */
	private void onLevelSelectKey() {
		if (timer != 0) {
			return;
		}
		switch (keyCode) {
		case 2:
			// The test is true while listIndex > -1. Moving up from the top wraps to
			// unlockedStages - 2; for example, 3 stages wrap to 1, the third row.
			if (listIndex + 2 > 1) {
				listIndex--;
			} else {
				listIndex = (byte) (unlockedStages - 2);
			}
			break;

		case 3:
			timer = -1;
			returnScene = 3;
			break;

		case 8:
			// With 3 stages the cursor moves -1, 0, 1 and then wraps back to -1.
			if (listIndex + 2 < unlockedStages) {
				listIndex++;
			} else {
				listIndex = -1;
			}
			break;

		case 10:
			timer = -1;
			// While a run is in progress, the player must confirm before returning to the game
			// (dialogIndex 1); otherwise the game scene is entered directly.
			if (gameStarted) {
				dialogIndex = 1;
				returnScene = 9;
			} else {
				returnScene = 4;
			}
			break;
		}
	}

	private void onLevelSelectKeyUp() {
	}

	private void enterHelp() {
		timer = 0;
		creditIndex = 0;
		scrollPaused = false;
		// The first line starts at originY + 116 (144 - 12 - 16), near the bottom of the panel.
		scrollY = originY + panelHeight - 12 - 16;
	}

	/**
	 * Help scroll driver; auto-closes once the scroll text exits the panel.
	 */
	private int helpTick() {
		if (timer < 0) {
			return returnScene;
		}
		// The scroll ends at originY - 276 (12 - 288). From the start position that takes 392
		// unpaused ticks, after which the menu is requested.
		if (scrollY > originY + 12 - 288) {
			if (!scrollPaused) {
				scrollY--;
			}
		} else {
			timer = -1;
			returnScene = 3;
		}
		return -1;
	}

	/**
	 * Help screen: panel, story scroller clipped to the panel interior,
	 * pause hint, softkey hints.
	 */
	private void paintHelp(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		// The clip is reset to the whole screen, so the band test below is what limits the lines
		// to the panel.
		graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
		if (timer == 0) {
			for (byte row = 0; row < GameConstants.storyLineCount; row++) {
				int y = scrollY + (row << 4);
				// A line is drawn only while its top lies strictly between originY + 12 and
				// originY + 104 (144 - 12 - 28).
				if (y > originY + 12 && y < originY + panelHeight - 12 - 28) {
					graphics.setColor(94, 57, 15);
					graphics.drawString(GameConstants.storyLines[row], originX + 18, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		graphics.setColor(0x603913);
		graphics.drawString(GameConstants.menuLabels[7], 
			originX + 16 + 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
		if (scrollPaused) {
			graphics.drawString(GameConstants.menuLabels[12], 
				originX + panelWidth - 16 - 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			graphics.drawString(GameConstants.menuLabels[11], 
				originX + panelWidth - 16 - 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Help input: pause/resume scroll, action returns to the menu.
	 */
	private void onHelpKey() {
		switch (keyCode) {
		// Code 3 toggles the pause; helpTick() then stops decrementing scrollY.
		case 3:
			if (scrollPaused) {
				scrollPaused = false;
			} else {
				scrollPaused = true;
			}
			break;

		case 10:
			timer = -1;
			returnScene = 3;
			break;
		}
	}

	private void onHelpKeyUp() {
	}

	private void enterAbout() {
		timer = 0;
	}

	private int aboutTick() {
		if (timer < 0) {
			return returnScene;
		}
		return -1;
	}

	/**
	 * About screen: publisher and maker lines.
	 */
	private void paintAbout(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setColor(0x603913);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		// Six lines at 16-pixel spacing starting 16 pixels below the panel top.
		for (int i = 0; i < 6; i++) {
			graphics.drawString(GameConstants.publisherLines[i], 
				originX + 16 + 2, originY + 16 + (i << 4), Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawString(GameConstants.menuLabels[7], 
			originX + 16 + 2, originY + panelHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
	}

	private void onAboutKey() {
		if (timer != 0) {
			return;
		}
		if (keyCode == 10) {
			timer = -1;
			returnScene = 3;
		}
	}

	private void onAboutKeyUp() {
	}

	private void enterConfirm() {
		// Each time the dialog opens, the choice resets to 0.
		choiceIndex = 0;
		timer = 0;
	}

	/**
	 * Returns the chosen scene once confirmed; a fresh game run is created
	 * when returning to the game.
	 */
	private int confirmTick() {
		if (timer < 0) {
			// A return to the game always discards the running LevelScreen and builds a new one.
			// gameStarted is set here so enterGame() does not build a second one.
			if (returnScene == 4) {
				game = null;
				game = new LevelScreen(this);
				game.changeState();
				gameStarted = true;
			}
			return returnScene;
		}
		return -1;
	}

	/**
	 * Yes/No confirmation dialog (quit game or return to game, per dialogIndex).
	 */
	private void paintConfirm(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setColor(0x603913);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		graphics.drawString(GameConstants.quitMessages[dialogIndex], 
			originX + (panelWidth >> 1), originY + (panelHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
		// The label drawn second gets the highlight color 0xb0cabf, so choiceIndex 0 highlights
		// the left label and 1 highlights the right.
		if (choiceIndex == 0) {
			graphics.drawString("否", 
				originX + panelWidth - 16 - 24, originY + (panelHeight >> 1) + 15, Graphics.BOTTOM | Graphics.RIGHT);
			graphics.setColor(0xb0cabf);
			graphics.drawString("是", 
				originX + 16 + 24, originY + (panelHeight >> 1) + 15, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			graphics.drawString("是", 
				originX + 16 + 24, originY + (panelHeight >> 1) + 15, Graphics.BOTTOM | Graphics.LEFT);
			graphics.setColor(0xb0cabf);
			graphics.drawString("否", 
				originX + panelWidth - 16 - 24, originY + (panelHeight >> 1) + 15, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Yes/No dialog input: toggle choice, action confirms.
	 */
	private void onConfirmKey() {
		if (timer != 0) {
			return;
		}
		switch (keyCode) {
		case 4:
		case 6:
			// Left and right both flip the choice between 0 and 1 (0 becomes 1, and 1 becomes 0).
			choiceIndex = (byte) (++choiceIndex & 1);
			break;

		case 10:
			timer = -1;
			// Choice 0 returns to the menu. Choice 1 exits the app if dialogIndex is 0, or returns
			// to the game if dialogIndex is 1.
			if (choiceIndex == 0) {
				returnScene = 3;
			} else if (dialogIndex == 0) {
				returnScene = 10;
			} else if (dialogIndex == 1) {
				returnScene = 4;
			}
			break;
		}
	}

	private void onConfirmKeyUp() {
	}

	private void enterExit() {
		choiceIndex = 0;
		// The exit card stays up for 15 ticks, about 1.5 s, before shutdown.
		timer = 15;
	}

	private int exitTick() {
		if (timer > 0) {
			timer--;
			if (timer == 0) {
				// Order matters: the game is dropped first, then the run loop is told to stop,
				// then the application is destroyed.
				shutdown();
				stop();
				app.destroyApp(true);
			}
		}
		// This scene never hands off to another; the loop simply ends.
		return -1;
	}

	/**
	 * Quit-game card shown for the short countdown before app exit.
	 */
	private void paintExit(Graphics graphics) {
		paintPanel(graphics, originX, originY, panelWidth, panelHeight);
		graphics.setColor(0x603913);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
		graphics.drawString(GameConstants.creditLabels[0], 
			originX + (panelWidth >> 1), originY + (panelHeight >> 1) - 15, Graphics.TOP | Graphics.HCENTER);
		graphics.drawString(GameConstants.creditLabels[1], 
			originX + (panelWidth >> 1), originY + (panelHeight >> 1) + 15, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private void onExitKey() {
	}

	private void onExitKeyUp() {
	}

	/**
	 * Draw a 9-slice framed panel from the 3x3 tile pattern in scrollImage.
	 */
	public void paintPanel(Graphics graphics, int x, int y, int width, int height) {
		int cellW = 16;
		int cellH = 16;
		// Both sides must be at least 32 pixels (two cells); smaller sizes only print a message
		// and draw nothing.
		if (width >= cellW << 1 && height >= cellH << 1) {
			// Each 16x16 cell is clipped and drawn with the image shifted by -16 per tile column
			// and row, so tile (c, r) of a 3x3 grid in scrollImage shows through.
			for (int col = 0; col < width; col += cellW) {
				for (int row = 0; row < height; row += cellH) {
					if (col == 0) {
						if (row == 0) {
							graphics.setClip(x + col, y + row, cellW, cellH);
							graphics.drawImage(scrollImage, x + col, y + row, Graphics.TOP | Graphics.LEFT);
						} else if (height - row <= cellH) {
							graphics.setClip(x + col, y + height - cellH, cellW, cellH);
							graphics.drawImage(scrollImage, x + col, y + height - cellH - (cellH << 1), Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.setClip(x + col, y + row, cellW, cellH);
							graphics.drawImage(scrollImage, x + col, y + row - cellH, Graphics.TOP | Graphics.LEFT);
						}
					} else if (width - col <= cellW) {
						if (row == 0) {
							graphics.setClip(x + width - cellW, y + row, cellW, cellH);
							graphics.drawImage(scrollImage, x + width - cellW - (cellW << 1), y + row, Graphics.TOP | Graphics.LEFT);
						} else if (height - row <= cellH) {
							graphics.setClip(x + width - cellW, y + height - cellH, cellW, cellH);
							graphics.drawImage(scrollImage, x + width - cellW - (cellW << 1), y + height - cellH - (cellH << 1), Graphics.TOP | Graphics.LEFT);
						} else {
							graphics.setClip(x + width - cellW, y + row, cellW, cellH);
							graphics.drawImage(scrollImage, x + width - cellW - (cellW << 1), y + row - cellH, Graphics.TOP | Graphics.LEFT);
						}
					} else if (row == 0) {
						graphics.setClip(x + col, y + row, cellW, cellH);
						graphics.drawImage(scrollImage, x + col - cellW, y + row, Graphics.TOP | Graphics.LEFT);
					} else if (height - row <= cellH) {
						graphics.setClip(x + col, y + height - cellH, cellW, cellH);
						graphics.drawImage(scrollImage, x + col - cellW, y + height - cellH - (cellH << 1), Graphics.TOP | Graphics.LEFT);
					} else {
						graphics.setClip(x + col, y + row, cellW, cellH);
						graphics.drawImage(scrollImage, x + col - cellW, y + row - cellH, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// The full-screen clip is restored because callers draw text right after the panel.
			graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
			return;
		}
		System.out.println("UI error: size error!");
	}
}
