/*
 * Runs a scrolling platform game on a MIDP Canvas: the constructor loads settings, text, sounds
 * and images, then starts a thread whose loop calls update() while gameState is below 20 and then
 * repaints synchronously about every 50 ms. gameState picks what paint(), update(), paintMenu()
 * and handleMenuKey() do. Screens change through border transitions whose nextState field names
 * the state that follows. loadLevel() reads map.dat into tileMap, levelData and parallel entity,
 * lift and trap arrays, and update() moves the player in 12-bit fixed point against lookup tables
 * indexed by tile + 1. Key callbacks mostly latch keyCode and keyHeld for later frames, and sound
 * requests are queued and started by the loop thread after each paint.
 */
package mm.screens;

import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import mm.MainMidlet;
import mm.utils.SaveStore;
import mm.utils.TileSheet;

/**
 * Holds all game, menu and asset state in fields shared by the loop thread and the key callbacks,
 * with no locking; keyPressed() only latches values, while keyReleased() runs menu actions
 * directly through handleMenuKey().
 */
public class MonkeyCanvas extends Canvas implements Runnable {

	// Fixed point values (12 fractional bits)
	private static final int MAX_FALL_SPEED = toFixed(1, 8, 0);
	/**
	 * 17 pixels in fixed point (17 << 12 = 69632), the player sprite's height; it is subtracted
	 * from a surface's y so the sprite's feet rest on that surface.
	 */
	private static final int PLAYER_HEIGHT = toFixed(1, 17, 0);
	/**
	 * 2 pixels (8192) moved for each update while a climb key is held.
	 */
	private static final int CLIMB_STEP = toFixed(1, 2, 0);
	/**
	 * Each FIXED_n is n pixels shifted left by 12 bits; FIXED_9 (36864) is the speed below which
	 * gravity still adds DECAY each frame.
	 */
	public static final int FIXED_1 = toFixed(1, 1, 0);
	public static final int FIXED_2 = toFixed(1, 2, 0);
	public static final int FIXED_4 = toFixed(1, 4, 0);
	public static final int FIXED_9 = toFixed(1, 9, 0);
	public static final int FIXED_10 = toFixed(1, 10, 0);
	public static final int FIXED_20 = toFixed(1, 20, 0);
	public static final int FIXED_30 = toFixed(1, 30, 0);
	public static final int FIXED_40 = toFixed(1, 40, 0);
	// number of levels stored in each section of map.dat
	private static final byte[] LEVEL_GROUP_SIZES = {20, 10, 10};
	// acceleration step for the horizontal push and the vertical speed
	public static final int DECAY = toFixed(1, 0, 7200);

	/**
	 * Level size in 8-pixel tiles read from map.dat, with the stored height byte halved;
	 * worldWidth and worldHeight hold the same extent in pixels once loadLevel() finishes.
	 */
	private int levelWidth;
	private int levelHeight;
	private int worldWidth;
	private int worldHeight;
	/**
	 * One byte per tile, row-major with levelWidth columns, holding the image index into
	 * tileImages after loadLevel() subtracts 1 and caps values at 44; the TILE_ tables are read at
	 * this value + 1.
	 */
	private byte[] tileMap;
	/**
	 * Parallel to tileMap: object and direction codes from map.dat such as spawn points, the
	 * direction marks 51 to 55, lifts (56) and the goal cells (59); loadLevel() and trap collapse
	 * rewrite some cells during play.
	 */
	private byte[] levelData;
	private byte levelIndex;
	private byte[] scratchBuf;
	private Image[] tileImages;
	/**
	 * 136 x 168 pixels, that is 17 x 21 tiles, one tile wider and taller than the 128 x 160 play
	 * view, so the sub-tile scroll offsets can slide it without exposing an undrawn edge.
	 */
	private Image backBuffer;
	private Image liftImage;
	private Graphics backGraphics;
	private Image boatImage;
	private Image flagImage1;
	private Image flagImage2;
	private Image flagImage3;
	private Image girlImage;
	private Image binoImage;
	/**
	 * World position of the boat image; resetLevel() starts it at x -40 and update() slides it in
	 * 2 pixels per frame with the player on board.
	 */
	private int boatX;
	private int boatY;
	private int scrollSpeed;
	private int flagFrame;
	/**
	 * Draw position of the bino image in state 15, moved by the up and down keys in update().
	 */
	private int fadeX;
	private int fadeY;
	/**
	 * True from resetLevel() until the boat has delivered the player; while set, held keys are
	 * ignored, types 2 and 3 do not spawn items and a tile with image 0 does not kill.
	 */
	private boolean resetPending;
	/**
	 * With stunned, decides whether paint() draws the player: when active the player is drawn
	 * every frame, when stunned only three frames out of six.
	 */
	private boolean playerActive;
	private boolean stunned;
	private boolean jumping;
	private boolean pendingAction;
	/**
	 * Set by touching a type 6 entity; for 5 s from grabTime harmful items score 500 instead of
	 * killing and the halo sprite is drawn.
	 */
	private boolean grabbed;
	private long grabTime;
	private long deathTime;	// set on death; stamps 2s respawn delay
	private int haloFrame;
	private int startX;
	private int startY;
	/**
	 * playerX is in whole pixels (left edge of the 20-pixel-wide sprite), while playerY is fixed
	 * point (top of the 17-pixel-high sprite), so pixel reads of it go through fromFixed().
	 */
	private int playerX;
	private int playerY;
	private int respawnX;
	/**
	 * Fixed-point y at the last grounded or climbing frame; landing more than 40 pixels below it
	 * kills the player.
	 */
	private int fallStartY;
	/**
	 * Index of the lift the player is standing on, or -1; while set, update() carries the player
	 * along with that lift.
	 */
	private int liftIndex;
	/**
	 * Camera: first tile column and row copied into the back buffer, plus the pixel offsets 0 to 7
	 * within them; drawLevel() and scrollLevel() derive both from the player position.
	 */
	private int scrollCol;
	private int scrollRow;
	private byte scrollOffsetX;
	private byte scrollOffsetY;
	private int scrollDeltaX;
	private int scrollDeltaY;
	private byte lives;
	private int score;
	/**
	 * Time bonus: paint() recomputes it during play from the remaining seconds of a 90 s limit
	 * times 55, and state 25 then drains it into score.
	 */
	private int timeLeft;
	private long levelStartTime;
	/**
	 * Fixed-point sideways push added to playerX each update and stepped toward zero by DECAY each
	 * frame.
	 */
	private int recoil;
	/**
	 * Fixed-point pixels per frame, negative upward; jump() sets it to -16000 and gravity in
	 * update() adds DECAY.
	 */
	private int verticalVel;
	/**
	 * 0 means facing and walking right with the sprite unmirrored, 1000 means facing left with the
	 * sprite mirrored.
	 */
	private int facing;
	/**
	 * The player animation loops from animStartFrame to animEndFrame on every fourth paint;
	 * pendingAnimStart and pendingAnimEnd keep the walk or stand range to restore after landing.
	 */
	private byte animFrame;
	private byte animStartFrame;
	private byte animEndFrame;
	private byte pendingAnimStart;
	private byte pendingAnimEnd;
	/**
	 * 0 standing or walking, 1 airborne (set by jump() and by walking off a floor), 4 dying after
	 * die(), 5 on a ladder; the intro and ending code in paintMenu() reuses the field as its
	 * script step.
	 */
	private byte playerState;
	private long stunEnd;
	private int prevX;
	private int prevY;
	/**
	 * 51 or 52 after a diagonal jump key; while airborne and no key is held, update() keeps moving
	 * the player 2 pixels per frame left for 51 or right for 52, and landing clears it.
	 */
	private byte moveKey;
	private Sprite playerSprite;
	private Sprite mitchSprite;
	/**
	 * Lift positions in world pixels, each lift 16 wide and 8 high, and their per-frame step of
	 * -1, 0 or 1 on each axis.
	 */
	private int[] liftX;
	private int[] liftY;
	private int[] liftDX;
	private int[] liftDY;
	/**
	 * Collapsing floor pieces: trapTime is 0 until stood on, then the time of first contact, and
	 * -1 once the piece has fallen out of the world; trapBounce drives the shake and is 0 after
	 * the collapse.
	 */
	private int[] trapX;
	private int[] trapY;
	private int[] trapBounce;
	private long[] trapTime;
	private Image floorImage;
	private int[] spareA;
	private int[] spareB;
	private int[] spareC;
	private int[] spareD;
	/**
	 * Number of live entries in the parallel entity arrays; loadLevel() reserves slot 0 for the
	 * type 5 entity from code 47, and the other entries are unordered because removeEntity() moves
	 * the last entry into a freed slot.
	 */
	private int entityCount;
	private byte[] entityType;
	/**
	 * update() moves entities in states 0 and 2, and paint() animates only those not in states 2
	 * or 3; placed types 6 and 7, and a monkey item before release, start in state 3.
	 */
	private byte[] entityState;
	private byte[] entityFrame;
	private int[] entityX;
	private int[] entityY;
	private int[] entityArg;
	private int[] entityDX;
	private int[] entityDY;
	/**
	 * For type 0, the y where its current fall began; for a type 8 score popup, the frames it has
	 * left. entityArg holds the popup's number.
	 */
	private int[] entityTimer;
	/**
	 * Time of the last item spawned by a type 2 or 3 entity.
	 */
	private long[] entityNextTime;
	private long startTime;
	private boolean flagSet;
	private int bananaX;
	private boolean hasBananas;
	/**
	 * Top-left of the 22 x 28 mitchSprite in world pixels during play; the intro and ending reuse
	 * monkeyX and monkeyY as screen positions.
	 */
	private int monkeyX;
	private int monkeyY;
	private int vx;
	private int vy;
	/**
	 * 0 idle, 1 waiting before choosing a throw, 2 releasing a falling item, 3 releasing a rolling
	 * item; paint() advances it on every fourth frame.
	 */
	private byte monkeyMode;
	private byte monkeySprite;
	private boolean throwing;
	private long throwEnd;
	/**
	 * Counts paints since the current monkeyMode began.
	 */
	private long modeTicks;
	private boolean onVine;
	private boolean swinging;
	private boolean ropeLeft;
	private boolean climbDown;
	private boolean climbUp;
	/**
	 * Slot of the item the monkey is holding; removeEntity() retargets it when that entry is
	 * moved.
	 */
	private int thrownIndex;
	private int vineIndex;
	/**
	 * levelData code one row above the code 47 cell, read whenever the monkey releases a rolling
	 * item.
	 */
	private int tileAboveCode;
	/**
	 * Sprites for entity types 0 to 7, loaded from /0.png to /7.png with frame sizes from
	 * spriteWidths and spriteHeights; type 6 also serves as the halo and type 0 as the menu
	 * cursor.
	 */
	private Sprite[] frameSprites;
	private byte viewCols;
	private byte spriteH;
	private Image fscoreImage;
	private Image fgameImage;
	private Image lifeImage;
	/**
	 * Thirteen MIDI players, /0.mid to /12.mid, indexed by sound number; playingSound is the one
	 * started last, or -1.
	 */
	private Player[] sounds;
	private byte playingSound;
	private boolean needRedraw;
	private boolean soundOn;
	private boolean musicOn;
	/**
	 * Shared step counter whose meaning depends on gameState: border width in transitions, menu
	 * size while enterState() builds the menu, fade brightness, help page, and the width of the
	 * score box in state 25.
	 */
	private int counter;
	private int menuTicks;
	/**
	 * Incremented once per loop pass and used for blink and bob phases.
	 */
	private int frameCount;
	private long stateTime;
	/**
	 * Latched key, often translated to a game action by keyPressed(); update() acts on it every
	 * frame while keyHeld is set, and handleMenuKey() acts on it when the key is released.
	 */
	private int keyCode;
	private int previousKey;
	private long keyTime;
	/**
	 * keyPressed() ignores new presses while this is set, so only one key is handled at a time.
	 */
	private boolean keyHeld;
	public MainMidlet midlet = null;
	private boolean running;
	private Thread gameThread;
	/**
	 * Drives everything: 1 is play, 11 the game-over text, 15 the picture view, 21 the opening and
	 * 22 or 107 the closing transition, 23 and 24 level loading, 25 the bonus tally, and 101 or
	 * above menus, splash, intro and ending.
	 */
	private byte gameState;
	/**
	 * State entered when the current transition finishes, or returned to from help (117); the
	 * pause code stores the play state here.
	 */
	private byte nextState;
	private Random random;
	private long freeMemory;
	private byte animTick;
	private byte menuIndex;
	private byte helpTextIndex;
	private byte lastPage;
	/**
	 * Start offset of each help page found so far: -1 means unknown, and a negative value means
	 * the page begins in the grey colour.
	 */
	private int[] wrapOffsets;
	private String[] menuItems;
	private byte[] menuTypes;
	private StringBuffer nameBuffer;
	/**
	 * Menu screens repaint only while this is set, and each paint that completes a static menu
	 * screen clears it.
	 */
	private boolean redraw;
	/**
	 * True while the menu was opened from play: paint() then draws the game scene beneath it, and
	 * enterState() builds the six-item pause menu.
	 */
	private boolean fromGame;
	/**
	 * Image for the splash, title and fade screens and one ending picture; setting it to null
	 * makes paintMenu() load the title again.
	 */
	private Image imageTmp;
	private Image overlayImage;
	private String[] texts;
	private int lineHeight;
	private int scoreLo;
	private int scoreHi;
	private int startDelay;
	private int hintIndex;
	private boolean killed;
	private boolean capsLock;
	private Font font;
	/**
	 * Sound requested by playSound(), started by run() after the next paint; setting soundCmd to 1
	 * makes run() stop the current sound.
	 */
	private byte queuedSound;
	private byte soundCmd;
	private byte queuedLoops;
	/**
	 * Static, so it is shared by every instance; set once the player's feet pass below the bottom
	 * row.
	 */
	private static boolean finished;
	private Image monkeyImage;
	private Image treeImage;
	private byte levelSetId;
	/**
	 * False when slot 1 of the save store holds 99; decides whether the main menu offers the
	 * continue item.
	 */
	private boolean hasSave;

	private static final byte[] WIDTHS = {14, 16, 16, 40, 22, 30, 32, 36, 30, 50, 32, 28};
	private static final byte[] HEIGHTS = {16, 12, 9, 21, 25, 30, 32, 32, 30, 50, 32, 12};
	private static final byte[] FRAME_A = {2, 1, 1, 2, 3, 2, 2, 0, 2, 0, 0, 0};
	private static final byte[] FRAME_B = {1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0};
	private static final byte[] FRAME_C = {1, 5, 5, 1, 5, 5, 5, 5, 5, 50, 5, 0};
	private static final byte[] FRAME_D = {10, 10, 10, 10, 50, 50, 50, 50, 100, 100, 100, 0};

	/**
	 * Frame size for each entity type; entry 8, beyond the eight frameSprites, only sizes the
	 * contact centre of score popups.
	 */
	private static final byte[] spriteWidths = {9, 5, 30, 21, 4, 48, 15, 5, 21};   // width  of sprite n
	private static final byte[] spriteHeights = {9, 13, 48, 35, 5, 56, 15, 10, 5};   // height of sprite n
	/**
	 * Animation frames per type; type 0 uses frames 0 to 2 while rolling and 3 to 5 while falling.
	 */
	private static final byte[] frameCounts = {6, 1, 1, 1, 1, 1, 3, 1};
	/**
	 * Cached sizes of the types that update() tests most often.
	 */
	private static final byte spriteWidth0 = spriteWidths[0];
	private static final byte spriteHeight0 = spriteHeights[0];
	private static final byte spriteWidth3 = spriteWidths[3];
	private static final byte spriteHeight3 = spriteHeights[3];
	private static final byte spriteWidth4 = spriteWidths[4];
	private static final byte spriteHeight4 = spriteHeights[4];
	private static final byte spriteWidth6 = spriteWidths[6];
	private static final byte spriteHeight6 = spriteHeights[6];

	/**
	 * Indexed by tile + 1: -2 always stops the player and reverses rolling items, -1 stops the
	 * player only while falling downward, and 0 never blocks.
	 */
	public static final byte[] TILE_WALL = {-2, -2, 0, 0, 0, 0, -2, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Pixel row 0 to 7 of the walkable surface within the tile, or -1 when the tile has none; a
	 * value of 5 in tile row 10 puts the surface at y 10 * 8 + 5 = 85.
	 */
	public static final byte[] TILE_FLOOR = {0, 2, -1, -1, -1, -1, 0, 0, 0, 1, 2, 3, 4, 0, 5, 0, 6, 0, 7, 0, 0, 1, 1, 2, 2, 3,
			-1, 4, 0, 5, 0, 6, 0, 7, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Pixels the player is shifted vertically on each grounded frame on that tile, negative
	 * meaning up.
	 */
	public static final byte[] TILE_DY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, 0, -3, 0, -2, 0, -1, 0, 0, 0, 0, 0, 0, 0,
			0, -1, 0, -2, 0, -3, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * 1 where the tile can be climbed.
	 */
	public static final byte[] TILE_LADDER = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Images and positions for the intro (state 118) and ending (state 123) scenes; paintMenu()
	 * loads them and drops them when each scene finishes.
	 */
	private Image introBack;
	private Image truckImage;
	private int introX;
	private int introY;
	private int introState;
	private int introCol;
	private int introRow;
	private long introTime;

	/**
	 * Loads settings, assets, text and sounds, then enters the first splash state and starts the
	 * loop; loadText() has to run before enterState() because the menu labels come from texts.
	 */
	public MonkeyCanvas(MainMidlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		levelSetId = -1;
		soundCmd = -1;
		queuedSound = -1;
		playingSound = -1;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		scoreLo = 0;
		scoreHi = 0;
		startDelay = 10;
		hintIndex = 0;
		// Slots 2 and 3 hold the music and sound flags, and slot 1 holds the saved level, where 99
		// means there is no saved game.
		SaveStore store = new SaveStore();
		musicOn = store.readFlag((byte) 2);
		soundOn = store.readFlag((byte) 3);
		if (store.readByte((byte) 1) == 99) {
			hasSave = false;
		} else {
			hasSave = true;
		}
		store.close();
		store = null;
		System.gc();
		playerSprite = null;
		mitchSprite = null;

		random = new Random();

		viewCols = 16;
		spriteH = 22;

		loadSprites();

		backBuffer = Image.createImage(136, 168);
		backGraphics = backBuffer.getGraphics();

		readFreeMemory();

		loadText();

		// Load MIDI sounds
		sounds = new Player[13];
		// A player that fails to load is logged and its slot stays null; startQueuedSound() and
		// stopSound() catch the exceptions a null slot raises.
		for (int i = 0; i < 13; i++) {
			try {
				sounds[i] = Manager.createPlayer("/" + i + ".mid");
			} catch (Exception e) {
				System.out.println("can't load sounds " + e.toString());
			}
		}
		playingSound = -1;

		scratchBuf = new byte[9];

		// The whole loop sits in one try, so a missing image stops loading at that index and the
		// later types stay null.
		int i = 0;
		try {
			frameSprites = new Sprite[8];
			for (i = 0; i < 8; i++) {
				frameSprites[i] = new Sprite(Image.createImage("/" + i + ".png"), spriteWidths[i], spriteHeights[i]);
				frameSprites[i].defineReferencePixel(spriteWidths[i] / 2, spriteHeights[i] / 2);
			}

		} catch (Exception e) {
			System.out.println("unable to load object " + i);
		}

		redraw = true;

		// levelIndex counts from 0, and reaching 12 in the closing transition ends the game.
		levelIndex = 0;
		lives = 3;
		fromGame = false;

		try {
			boatImage = Image.createImage("/boat.png");
			binoImage = Image.createImage("/bino.png");
			flagImage1 = Image.createImage("/flag1.png");
			flagImage2 = Image.createImage("/flag2.png");
			flagImage3 = Image.createImage("/flag3.png");
		} catch (Exception e) {
		}
		// Starts the splash sequence 120, then 121, then 119, each driven by paintMenu().
		enterState((byte) 120);
		// Started last, after every field above has been set.
		startThread();
	}

	/**
	 * Loads only the images that are currently null, so it can follow releaseImages() or the
	 * intro's own release; the first failed load silently skips the rest.
	 */
	private void loadSprites() {
		try {
			if (mitchSprite == null)
				mitchSprite = new Sprite(Image.createImage("/mitch.png"), 22, 28);
			mitchSprite.defineReferencePixel(11, 14);
			if (fgameImage == null)
				fgameImage = Image.createImage("/fgame.png");
			if (fscoreImage == null)
				fscoreImage = Image.createImage("/fscore.png");
			if (lifeImage == null)
				lifeImage = Image.createImage("/life.png");
			if (liftImage == null)
				liftImage = Image.createImage("/lift.png");
			if (floorImage == null)
				floorImage = Image.createImage("/floor.png");
		} catch (Exception dropped) {
		}
	}

	/**
	 * Drops the digit, life, lift and floor images; its callers follow it with loadSprites(),
	 * which reloads exactly the fields left null.
	 */
	private void releaseImages() {
		floorImage = null;
		liftImage = null;
		lifeImage = null;
		fscoreImage = null;
		fgameImage = null;
		System.gc();
	}

	//load level
	private void loadLevel() {

		// Reads level levelIndex from map.dat, builds the tile and object tables, places player,
		// monkey, lifts, traps and entities, loads the tile set and ends in the opening
		// transition; any stale menu arrays are dropped first.
		clearMenu();
		int playerCol = 0;
		int playerRow = 0;
		SaveStore levelStore = new SaveStore();
		// Slot 1 records the level being started, which the continue item reads back.
		levelStore.writeByte((byte) 1, levelIndex);
		levelStore.close();
		levelStore = null;
		System.gc();
		int tileSet = 0;
		// Position of this level's entry within its group; for levels 0 to 19 it equals the index,
		// and lookupSlot(23) gives 3.
		byte slotSize = lookupSlot(levelIndex);
		try {
			byte[] header = new byte[1];
			InputStream levelStream = header.getClass().getResourceAsStream("/map.dat");
			// Each one-byte read repeats until a byte has been counted, because read() may deliver
			// fewer bytes than requested; the skips loop the same way.
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			// Passes over slotSize three-byte table entries to reach this level's own entry.
			for (int skipDone = 0; skipDone < slotSize * 3; skipDone += levelStream.skip(slotSize * 3 - skipDone))
				;
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			// The entry is a 24-bit big-endian number: bytes 0x00 0x01 0x2C give 0 * 65536 + 1 *
			// 256 + 44 = 300.
			int mapBytes = unsignedByte(header) * 256 * 256;
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			mapBytes += unsignedByte(header) * 256;
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			mapBytes += unsignedByte(header);
			// Skips mapBytes plus slotSize further bytes to reach this level's width byte.
			for (int skipDone = 0; skipDone < mapBytes + slotSize; skipDone += levelStream.skip(mapBytes + slotSize - skipDone))
				;
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			levelWidth = unsignedByte(header);
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			levelHeight = unsignedByte(header);
			// The stored height byte is halved to give the tile row count used from here on.
			levelHeight /= 2;
			for (int readDone = 0; readDone < 1; readDone += levelStream.read(header, 0, 1))
				;
			// Selects /tilesN.png for the tile images further down.
			tileSet = unsignedByte(header);
			// Tile bytes and then level data bytes follow, levelWidth * levelHeight of each, row
			// by row.
			tileMap = new byte[levelWidth * levelHeight];
			for (int readDone = 0; readDone < levelWidth * levelHeight; readDone += levelStream
					.read(tileMap, readDone, levelWidth * levelHeight - readDone))
				;
			levelData = new byte[levelWidth * levelHeight];
			for (int readDone = 0; readDone < levelWidth * levelHeight; readDone += levelStream
					.read(levelData, readDone, levelWidth * levelHeight - readDone))
				;
			// Stored tile numbers start at 1, so subtracting 1 gives tileImages indexes; a stored
			// 0 becomes -1, which the TILE_ tables hold at entry 0.
			for (int i = 0; i < levelWidth * levelHeight; i++) {
				tileMap[i]--;
			}
			for (int i = 0; i < levelWidth * levelHeight; i++) {
				// Any index past 44 is drawn as tile 44.
				if (tileMap[i] >= 45) {
					tileMap[i] = 44;
				}
			}
			levelStream.close();
			levelStream = null;
			System.gc();
			// The first pass only counts, so the lift, trap and entity arrays can be sized before
			// the second pass fills them.
			int liftCount = 0;
			int trapCount = 0;
			int rowBase = 0;
			for (int row = 0; row < levelHeight; row++) {
				for (int colEntry = 0; colEntry < levelWidth; colEntry++) {
					int code = levelData[rowBase + colEntry];
					// Codes of 97 and above are folded down by 47 (97 becomes 50) and written
					// back, so all later code sees only folded values.
					if (code >= 97) {
						code -= (97 - 50);
						levelData[rowBase + colEntry] = (byte) code;
					}
					switch (code) {
					case 48:
						entityCount++;
						break;

					case 49:
						entityCount++;
						break;

					case 50:
					case 58:
						entityCount++;
						break;

					// Code 54 is a trap unless the next cell holds 56, where it serves as that
					// lift's direction mark instead.
					case 54:
						if (levelData[rowBase + colEntry + 1] != 56)
							trapCount++;
						break;

					case 56:
						liftCount++;
						break;
					}
				}
				rowBase += levelWidth;
			}

			// Thirty spare slots beyond the placed entities leave room for items spawned during
			// play; addEntity() refuses once they are used up.
			entityType = new byte[entityCount + 30];
			entityFrame = new byte[entityCount + 30];
			entityState = new byte[entityCount + 30];
			entityX = new int[entityCount + 30];
			entityY = new int[entityCount + 30];
			entityTimer = new int[entityCount + 30];
			entityArg = new int[entityCount + 30];
			entityDX = new int[entityCount + 30];
			entityDY = new int[entityCount + 30];
			entityNextTime = new long[entityCount + 30];
			// Slot 0 is reserved for the type 5 entity placed by code 47, so placement starts at
			// slot 1.
			entityCount = 1;
			if (liftCount != 0) {
				liftX = new int[liftCount];
				liftY = new int[liftCount];
				liftDX = new int[liftCount];
				liftDY = new int[liftCount];
				liftCount = 0;
			}
			if (trapCount != 0) {
				trapX = new int[trapCount];
				trapY = new int[trapCount];
				trapBounce = new int[trapCount];
				trapTime = new long[trapCount];
				trapCount = 0;
			}
			hasBananas = false;
			// Pass 2: place the objects described by the level data
			int rowOffset2 = 0;
			for (int row = 0; row < levelHeight; row++) {
				for (int colEntry = 0; colEntry < levelWidth; colEntry++) {
					int code = levelData[rowOffset2 + colEntry];
					if (code >= 97) {
						code -= (97 - 50);
					}
					switch (code) {
					case 46:
						// Player start: x at the tile's left edge, y so the 17-pixel sprite stands
						// on that tile's surface; row 10 with floor 5 gives 80 - 17 + 5 = 68
						// pixels.
						startX = playerX = colEntry * 8;
						startY = playerY = toFixed(1,
								(row * 8 - 17 + TILE_FLOOR[tileMap[row * levelWidth + colEntry] + 1]), 0);
						break;

					case 47:
						// '/' spawns the starting monkey
						playerCol = colEntry;
						playerRow = row;
						monkeyMode = 0;
						monkeySprite = 0;

						// A 51 in the cell right of the spawn makes ropeLeft false, anything else
						// makes it true.
						if (levelData[rowOffset2 + colEntry + 1] == 51) {
							ropeLeft = false;
						} else {
							ropeLeft = true;
						}
						// Reads the codes one and two rows above the spawn, so code 47 needs at
						// least two rows above it.
						tileAboveCode = levelData[rowOffset2 + colEntry - levelWidth];
						if (levelData[rowOffset2 + colEntry - 2 * levelWidth] == 51) {
							climbDown = false;
							climbUp = true;
						} else {
							climbUp = false;
							climbDown = true;
						}

						entityType[0] = 5;
						entityFrame[0] = 0;
						// Centres the 48-pixel-wide type 5 sprite on the tile and stands its
						// 56-pixel height on the surface; the monkey is then placed 26 right and
						// 11 down from it.
						entityX[0] = colEntry * 8 + 4 - spriteWidths[5] / 2;
						entityDX[0] = -1;
						entityY[0] = (row + 1) * 8 + TILE_FLOOR[tileMap[row * levelWidth + colEntry] + 1]
								- spriteHeights[5] + 1;
						monkeyX = entityX[0] + 26;
						monkeyY = entityY[0] + 11;
						break;

					case 48:
						entityType[entityCount] = 6;
						entityFrame[entityCount] = 0;
						entityState[entityCount] = 3;
						entityX[entityCount] = colEntry * 8;
						entityY[entityCount] = row * 8;
						entityCount++;
						break;

					case 49:
						hasBananas = true;
						entityType[entityCount] = 2;
						entityFrame[entityCount] = 0;
						entityDX[entityCount] = -1;
						// Type 2 is placed so its right part overlaps the tile: x = col * 8 - 30 +
						// 5, with its bottom on the surface.
						entityX[entityCount] = colEntry * 8 - spriteWidths[2] + 5;
						entityY[entityCount] = (row + 1) * 8
								+ TILE_FLOOR[tileMap[row * levelWidth + colEntry] + 1] - spriteHeights[2] + 1;
						entityCount++;
						break;

					case 50:
						hasBananas = true;
						entityType[entityCount] = 3;
						entityFrame[entityCount] = 0;
						entityDX[entityCount] = -1;
						// bananaX keeps the x of the last type 3 placed.
						bananaX = entityX[entityCount] = colEntry * 8;
						entityY[entityCount] = (row + 1) * 8
								+ TILE_FLOOR[tileMap[row * levelWidth + colEntry] + 1] - spriteHeights[3] + 1;
						entityCount++;
						break;

					case 54:
						if (levelData[rowOffset2 + colEntry + 1] != 56) {
							// trapY is one pixel above the surface, so landings are tested against
							// the top of the piece.
							trapX[trapCount] = colEntry * 8;
							trapY[trapCount] = (row * 8 + TILE_FLOOR[tileMap[row * levelWidth + colEntry] + 1])
									- 1;
							trapBounce[trapCount] = 1;
							trapTime[trapCount] = 0;
							trapCount++;
						}
						break;

					case 56:
						// A lift spans this cell and the one to its left, 16 pixels; the mark in
						// the left cell sets its first step, 52 to the right and 54 downward.
						liftX[liftCount] = (colEntry - 1) * 8;
						liftY[liftCount] = row * 8;
						liftDY[liftCount] = liftDX[liftCount] = 0;
						if (levelData[rowOffset2 + colEntry - 1] == 52) {
							liftDX[liftCount] = 1;
						}
						if (levelData[rowOffset2 + colEntry - 1] == 54) {
							liftDY[liftCount] = 1;
						}
						// A 51 mark is moved into the lift's own cell: on the first update the
						// left cell then reads 0 and the right cell 51, so the lift starts moving
						// left.
						if (levelData[rowOffset2 + colEntry - 1] == 51) {
							levelData[rowOffset2 + colEntry - 1] = 0;
							levelData[rowOffset2 + colEntry] = 51;
						}
						liftCount++;
						break;

					case 58:
						entityType[entityCount] = 7;
						entityFrame[entityCount] = 0;
						entityState[entityCount] = 3;
						entityX[entityCount] = colEntry * 8;
						entityY[entityCount] = row * 8;
						entityCount++;
						break;
					}
				}
				rowOffset2 += levelWidth;
			}
			System.gc();
		} catch (Exception e) {
		}
		// Writes 59 into the three cells below the code 47 spawn; update() ends the level once the
		// grounded player's feet reach one of them.
		playerRow++;
		levelData[playerRow * levelWidth + playerCol - 1] = 59;
		levelData[playerRow * levelWidth + playerCol] = 59;
		levelData[playerRow * levelWidth + playerCol + 1] = 59;
		worldWidth = levelWidth * 8;
		worldHeight = levelHeight * 8;
		// Tile images are released only when the tile set changes, and tileImages is then taken
		// from a TileSheet built for /tilesN.png.
		if (levelSetId != tileSet && tileImages != null) {
			for (int tileIdx = 0; tileIdx < tileImages.length; tileIdx++) {
				tileImages[tileIdx] = null;
			}
		}
		levelSetId = (byte) tileSet;
		TileSheet tileSheet = new TileSheet("/tiles" + tileSet + ".png", (byte) 8, (byte) 8);
		tileImages = tileSheet.getTiles();
		tileSheet = null;
		System.gc();
		try {
			if (playerSprite == null) {
				playerSprite = new Sprite(Image.createImage("/player.png"), 20, 17);
				playerSprite.defineReferencePixel(10, 8);
			}
		} catch (Exception e) {
		}
		onVine = false;
		swinging = false;
		vy = 0;
		vx = 0;
		// resetLevel() leaves gameState 22, and the lines after it override that, so the level
		// opens with the state 21 transition starting from a border of 98.
		resetLevel();
		counter = 98;
		gameState = 21;
		nextState = 1;
	}

	// Redraws the whole visible part of the level into the back buffer
	private void drawLevel() {
		// Horizontal camera: within 48 pixels of the left, or in a 16-column world, it stays at
		// column 0; near the right end it pins to levelWidth - 17 with offset 7; otherwise the
		// player stays 48 pixels from the left, so playerX 100 gives column 6, offset 4.
		// Vertically the limits are 64 and 96 pixels, and the player stays 64 pixels below the
		// view top.
		int pixelY = fromFixed(playerY);
		if (playerX <= 48) {
			scrollCol = 0;
			scrollOffsetX = 0;
		} else if (worldWidth == 128) {
			scrollCol = 0;
			scrollOffsetX = 0;
		} else if (playerX >= worldWidth - 80) {
			scrollCol = levelWidth - viewCols - 1;
			scrollOffsetX = 7;
		} else {
			scrollCol = playerX / 8 - 6;
			scrollOffsetX = (byte) (playerX % 8);
		}
		if (pixelY <= 64) {
			scrollRow = 0;
			scrollOffsetY = 0;
		} else if (pixelY >= worldHeight - 96) {
			scrollRow = levelHeight - 20 - 1;
			scrollOffsetY = 7;
		} else {
			scrollRow = pixelY / 8 - 8;
			scrollOffsetY = (byte) (pixelY % 8);
		}
		try {
			int index = scrollRow * levelWidth + scrollCol;
			int y = 0;
			// Fills up to 21 rows of 17 tiles from the camera tile, skipping rows and columns past
			// the level edge; an exception, such as from a missing tile image, abandons the rest
			// without notice.
			for (int row = 0; row < 21; row++) {
				if (scrollRow + row < levelHeight) {
					int x = 0;
					for (int col = 0; col < 17; col++) {
						if (scrollCol + col < levelWidth) {
							backGraphics.drawImage(tileImages[tileMap[index + col]], x, y, 0);
							x += 8;
						}
					}
					index += levelWidth;
					y += 8;
				}
			}
		} catch (Exception e) {
		}
	}

	// Shifts the back buffer by whole tiles and draws the newly exposed column/row
	private void scrollLevel(int dx, int dy) {
		// dx and dy are the player's pixel movement this frame. The buffer moves only when a
		// sub-tile offset leaves the range 0 to 7; it is then shifted by a whole tile and only the
		// newly exposed column or row is drawn, instead of all 357 tiles.
		try {
			int shiftX = 0;
			int shiftY = 0;
			int edgeCol = 0;
			int edgeRow = 0;
			int pixelY = fromFixed(playerY);
			// The offsets are advanced first only to detect a tile crossing; the camera is then
			// recomputed from the player exactly as drawLevel() does, so both methods agree.
			scrollOffsetX += dx;
			scrollOffsetY += dy;
			// An offset below 0 means the view moved left: the contents shift right by 8 and
			// column 0 is new. An offset of 8 or more shifts them left and makes column 16 new.
			// Rows work the same way with row 20.
			if (scrollOffsetX < 0) {
				shiftX = 8;
				edgeCol = 0;
			} else if (scrollOffsetX >= 8) {
				shiftX = -8;
				edgeCol = 16;
			}
			if (scrollOffsetY < 0) {
				shiftY = 8;
				edgeRow = 0;
			} else if (scrollOffsetY >= 8) {
				shiftY = -8;
				edgeRow = 20;
			}
			// When the camera is pinned at an edge and its column did not change, the shift is
			// cancelled.
			if (playerX <= 48) {
				if (scrollCol == 0) {
					shiftX = 0;
				}
				scrollCol = 0;
				scrollOffsetX = 0;
			} else if (worldWidth == 128) {
				if (scrollCol == 0) {
					shiftX = 0;
				}
				scrollCol = 0;
				scrollOffsetX = 0;
			} else if (playerX >= worldWidth - 80) {
				if (scrollCol == levelWidth - viewCols - 1) {
					shiftX = 0;
				}
				scrollCol = levelWidth - viewCols - 1;
				scrollOffsetX = 7;
			} else {
				scrollCol = playerX / 8 - 6;
				scrollOffsetX = (byte) (playerX % 8);
			}
			if (pixelY <= 64) {
				if (scrollRow == 0) {
					shiftY = 0;
				}
				scrollRow = 0;
				scrollOffsetY = 0;
			} else if (pixelY >= worldHeight - 96) {
				if (scrollRow == levelHeight - 20 - 1) {
					shiftY = 0;
				}
				scrollRow = levelHeight - 20 - 1;
				scrollOffsetY = 7;
			} else {
				scrollRow = pixelY / 8 - 8;
				scrollOffsetY = (byte) (pixelY % 8);
			}
			if (shiftX == 0 && shiftY == 0) {
				return;
			}
			// The buffer is drawn onto itself: a shift toward the origin uses one self-copy, while
			// a shift away from it (mode 1 right, mode 2 down) copies 8-pixel strips starting at
			// the far edge, so each strip's source has not yet been overwritten.
			int mode = 0;
			if (shiftX > 0) {
				mode = 1;
			} else if (shiftY > 0) {
				mode = 2;
			}
			switch (mode) {
			case 0:
				backGraphics.setClip(0, 0, 136, 168);
				backGraphics.drawImage(backBuffer, shiftX, shiftY, 0);
				break;
			case 1:
				for (int x = 128; x >= 0; x -= 8) {
					backGraphics.setClip(x, 0, 8, 168);
					backGraphics.drawImage(backBuffer, 8, shiftY, 0);
				}
				break;
			case 2:
				for (int y = 160; y >= 0; y -= 8) {
					backGraphics.setClip(0, y, 136, 8);
					backGraphics.drawImage(backBuffer, shiftX, 8, 0);
				}
				break;
			default:
				break;
			}
			backGraphics.setClip(0, 0, 136, 168);
			// Draws the 21 tiles of the new column, then the 17 tiles of the new row.
			if (shiftX != 0) {
				int index = scrollRow * levelWidth + scrollCol + edgeCol;
				int x = edgeCol * 8;
				int count = 0;
				int y = 0;
				while (count < 21) {
					backGraphics.drawImage(tileImages[tileMap[index]], x, y, 0);
					count++;
					index += levelWidth;
					y += 8;
				}
			}
			if (shiftY != 0) {
				int index = (scrollRow + edgeRow) * levelWidth + scrollCol;
				int y = edgeRow * 8;
				int count = 0;
				int x = 0;
				while (count < 17) {
					backGraphics.drawImage(tileImages[tileMap[index]], x, y, 0);
					count++;
					index++;
					x += 8;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Restarts the current level after a death and on every load: removes the transient types 0, 1
	 * and 4, returns the player to the start with fresh timers, redraws the buffer and queues a
	 * closing transition. The boat is placed at x -40 with the player on board, and resetPending
	 * makes update() ride it in.
	 */
	private void resetLevel() {
		// Swap removal moves the last entry into slot i, so i is stepped back to examine that
		// moved entry as well.
		for (int i = 0; i < entityCount; i++) {
			switch (entityType[i]) {
			case 0:
			case 1:
			case 4:
				removeEntity(i);
				i--;
				break;
			default:
				break;
			}
		}
		keyHeld = false;
		finished = false;
		respawnX = playerX = startX;
		fallStartY = playerY = startY;
		animStartFrame = 0;
		animFrame = 0;
		animEndFrame = 0;
		grabbed = false;
		moveKey = 0;
		liftIndex = -1;
		playerState = 0;
		verticalVel = 0;
		recoil = 0;
		scrollDeltaY = 0;
		scrollDeltaX = 0;
		playerActive = true;
		pendingAction = false;
		jumping = false;
		stunned = false;
		needRedraw = true;
		startTime = System.currentTimeMillis();
		flagSet = false;
		// paint() overwrites timeLeft from levelStartTime each time it draws the play HUD.
		timeLeft = 5000;
		levelStartTime = System.currentTimeMillis();
		drawLevel();
		counter = 0;
		facing = 0;
		gameState = 22;
		nextState = 1;
		boatX = -40;
		// The boat sits 13 pixels above the bottom of the world.
		boatY = worldHeight - 9 - 4;
		scrollSpeed = 0;
		playerX = boatX + 8;
		resetPending = true;
	}

	/**
	 * Draws according to gameState and also runs the monkey's behaviour, the halo timer and the
	 * delayed loss of a life, so those advance once per painted frame. Menu states without a game
	 * return early; states 11, 15, 22/107, 23/24 and 25 are finished in the first switch; state 2
	 * moves the monkey and then, like play, draws HUD, level, lifts, traps, entities, boat, monkey
	 * and player, and ends with the opening transition or the pause overlay.
	 */
	public void paint(Graphics graphics) {
		graphics.setClip(0, 0, 132, 176);
		try {
			// States 101 and up are menus: without a game behind them, paintMenu() draws
			// everything and only transition 107 carries on; with fromGame set, the scene is drawn
			// and the menu goes on top at the end.
			if (gameState >= 101) {
				if (!redraw) {
					return;
				}
				if (!fromGame) {
					paintMenu(graphics);
					if (gameState != 107) {
						return;
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			switch (gameState) {
			case 2:
				// In state 2 the monkey leaves with its boat. It moves up when its foot cell has a
				// ladder tile, and once off the top it triggers the level-complete tally.
				if (swinging) {
					monkeyX += vx;
					monkeyY += vy;
					if (onVine) {
						entityX[vineIndex] += vx;
						entityY[vineIndex] += vy;
					}
					// While moving sideways, the monkey switches to climbing at 2 pixels per frame
					// once its foot x lies at pixel 3 or 4 of a ladder tile.
					if (vy == 0) {
						int footX = monkeyX + 11;
						int tile = (monkeyY + 28 - 1) / 8 * levelWidth + footX / 8;
						if ((footX % 8 == 4 || footX % 8 == 3) && TILE_LADDER[tileMap[tile] + 1] == 1) {
							vx = 0;
							vy = -2;
						}
					} else {
						// Once its bottom edge rises above y 0, the bonus tally of state 25
						// starts.
						if (monkeyY + 28 < 0) {
							gameState = 25;
							counter = 0;
							stateTime = System.currentTimeMillis();
							playSound((byte) 2, (byte) 1);
							return;
						}
						// Alternates sprites 6 and 7 on every second paint.
						if (animTick % 2 == 0) {
							if (monkeySprite == 6) {
								monkeySprite = 7;
							} else {
								monkeySprite = 6;
							}
						}
					}
				}
				break;
			case 11:
				graphics.setColor(16777215);
				graphics.setFont(font);
				graphics.drawString(texts[8], 66, 88, Graphics.TOP | Graphics.HCENTER);
				return;
			case 15:
				if (!redraw) {
					return;
				}
				try {
					graphics.drawImage(girlImage, 0, 0, 0);
				} catch (Exception e) {
				}
				try {
					graphics.drawImage(binoImage, fadeX, fadeY, 0);
					graphics.setColor(0);
					// Fills black around the bino image's position on the screen.
					if (fadeY > 0) {
						graphics.fillRect(0, 0, 132, fadeY);
					}
					if (fadeY + 96 < 176) {
						graphics.fillRect(0, fadeY + 96, 132, 176 - (fadeY + 96));
					}
					if (fadeX > 0) {
						graphics.fillRect(0, 0, fadeX, 176);
					}
					if (fadeX + 132 < 176) {
						graphics.fillRect(0, 0, 132 - (fadeX + 132), 176);
					}
				} catch (Exception e) {
				}
				graphics.setColor(255, 255, 255);
				drawOutlined(graphics, font, texts[19], 129, 173, Graphics.BOTTOM | Graphics.RIGHT);
				redraw = false;
				return;
			case 22:
			case 107: {
				// closing frame transition
				graphics.setColor(0);
				// Each paint widens the black border by 5; starting from 0, it passes 98 on the
				// twentieth paint, and nextState is then handled.
				int limit = 98;
				graphics.setClip(0, 0, 132, 176);
				graphics.fillRect(0, 0, 132, counter);
				graphics.fillRect(0, 176 - counter, 132, counter);
				graphics.fillRect(0, counter, counter, 176 - 2 * counter);
				graphics.fillRect(132 - counter, counter, counter, 176 - 2 * counter);
				counter += 5;
				if (counter > limit) {
					// nextState 23 or 24 loads a level, with 24 advancing to the next level first;
					// 15 and 118 are entered directly; any other value leads to the game-over text
					// when no lives are left, otherwise to the opening transition.
					if (nextState != 24 && nextState != 23) {
						if (nextState == 15) {
							gameState = 15;
							return;
						}
						if (nextState == 118) {
							gameState = 118;
							return;
						}
						if (lives == 0) {
							playSound((byte) 3, (byte) 1);
							gameState = 11;
							playerState = 0;
							return;
						}
						gameState = 21;
						return;
					}
					if (nextState == 24) {
						levelIndex++;
						// After the last of the 12 levels, the save slot is set to 99, meaning "no
						// saved game", and the ending plays before the score check.
						if (levelIndex == 12) {
							releaseLevel(true);
							nextState = 110;
							fromGame = false;
							playerState = 0;
							SaveStore store = new SaveStore();
							store.writeByte((byte) 1, (byte) 99);
							store.close();
							store = null;
							System.gc();
							hasSave = false;
							enterState((byte) 123);
							menuIndex = 0;
							counter = 0;
							return;
						}
					}
					// The level title is drawn on the last transition frame; the next paint, in
					// state 23 or 24, loads that level.
					graphics.setFont(font);
					graphics.setColor(16777215);
					graphics.drawString(texts[21] + " " + (levelIndex + 1) + " " + texts[22], 66, 88,
							Graphics.TOP | Graphics.HCENTER);
					gameState = nextState;
				}
				return;
			}
			case 23:
			case 24:
				loadLevel();
				return;
			case 25: {
				// level complete: move the time bonus into the score
				if (System.currentTimeMillis() - stateTime > 3000L) {
					// Waits 3 s, then moves 100 points per paint; the final remainder under 100
					// restarts the 3 s wait before the picture screen, so 4950 takes 49 steps of
					// 100 and one of 50. Because this case returns before the HUD, timeLeft is not
					// recomputed meanwhile.
					if (timeLeft <= 0) {
						counter = 0;
						gameState = 22;
						nextState = 15;
						fadeY = 0;
						fadeX = 0;
						releaseLevel(false);
						try {
							girlImage = null;
							System.gc();
							// Picture names use two digits: levelIndex 2 loads /girl03.jpg and
							// levelIndex 9 loads /girl10.jpg.
							if (levelIndex + 1 < 10) {
								girlImage = Image.createImage("/girl0" + (levelIndex + 1) + ".jpg");
								return;
							}
							girlImage = Image.createImage("/girl" + (levelIndex + 1) + ".jpg");
							return;
						} catch (Exception e) {
							return;
						}
					}
					if (timeLeft >= 100) {
						score += 100;
						timeLeft -= 100;
					} else {
						score += timeLeft;
						timeLeft = 0;
						stateTime = System.currentTimeMillis();
					}
				}
				String scoreText = texts[20] + " = " + score;
				String bonusText = texts[23] + " = " + timeLeft;
				// counter, set to 0 on entry, grows to the widest bonus text, so the box never
				// shrinks as the number gets shorter.
				if (font.stringWidth(bonusText) > counter) {
					counter = font.stringWidth(bonusText);
				}
				graphics.setColor(0);
				// The box is centred on x 66 with 5 pixels of margin and split by a line at y 88
				// between the bonus and the score.
				graphics.fillRect(66 - counter / 2 - 5, 78 - lineHeight, counter + 10, 2 * lineHeight + 20);
				graphics.setColor(16777215);
				graphics.drawRect(66 - counter / 2 - 5, 78 - lineHeight, counter + 10, 2 * lineHeight + 20);
				graphics.drawLine(66 - counter / 2 - 5, 88, 66 - counter / 2 - 5 + counter + 10, 88);
				graphics.setFont(font);
				graphics.drawString(bonusText, 66, 83, Graphics.BOTTOM | Graphics.HCENTER);
				graphics.drawString(scoreText, 66, 93, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			default:
				break;
			}
		} catch (Exception e) {
		}
		if (playerSprite == null) {
			return;
		}
		if (backBuffer == null) {
			return;
		}
		try {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 132, 176);
			// At most five life icons are drawn, 9 pixels apart.
			for (int life = 0; life < lives && life < 5; life++) {
				graphics.drawImage(lifeImage, 5 + life * 9, 4, 0);
			}
			drawNumber(graphics, 81, 5, score, Graphics.RIGHT, 0);
			// Remaining seconds of the 90 s limit times 55, truncated to whole seconds first: 45.5
			// s left gives 45 * 55 = 2475, and a fresh level starts at 90 * 55 = 4950. The value
			// is left alone while the pause menu (105) is shown.
			if (gameState != 105) {
				if (System.currentTimeMillis() - levelStartTime >= 90000L) {
					timeLeft = 0;
				} else {
					timeLeft = (int) ((90000L + levelStartTime - System.currentTimeMillis()) / 1000L * 55L);
				}
			}
			drawNumber(graphics, 127, 5, timeLeft, Graphics.RIGHT, 0);
		} catch (Exception e) {
		}
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 16, 132, 160);
			graphics.setClip(0, 16, 128, 160);
			// The buffer is offset by the sub-tile scroll and placed beneath the 16-pixel HUD.
			graphics.drawImage(backBuffer, -scrollOffsetX, 16 - scrollOffsetY, 0);
		} catch (Exception e) {
		}
		// viewX and viewY turn world pixels into screen pixels by subtraction; the -16 moves the
		// world below the HUD.
		int viewX = scrollCol * 8 + scrollOffsetX;
		int viewY = scrollRow * 8 + scrollOffsetY - 16;
		int screenX = playerX - viewX;
		try {
			if (liftX != null) {
				int length = liftX.length;
				for (int lift = 0; lift < length; lift++) {
					int x = liftX[lift] - viewX;
					int y = liftY[lift] - viewY;
					// Only lifts overlapping the 128 x 160 view are drawn.
					if (x + 16 > 0 && x < 128 && y + 8 > 16 && y < 176) {
						graphics.drawImage(liftImage, x, y, 0);
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			if (trapX != null) {
				for (int trap = trapX.length - 1; trap >= 0; trap--) {
					if (trapTime[trap] >= 0L) {
						int x = trapX[trap] - viewX;
						int y = trapY[trap] - viewY;
						if (x + 16 > 0 && x < 128 && y + 8 > 16 && y < 176) {
							// A triggered trap flips its bounce sign every third frame and is
							// drawn alternately at y + 1 and y; after collapse the bounce is 0 and
							// it stays at y.
							if (trapTime[trap] > 0L && frameCount % 3 == 0) {
								trapBounce[trap] = -trapBounce[trap];
							}
							if (trapBounce[trap] < 0) {
								graphics.drawImage(floorImage, x, y, 0);
							} else {
								graphics.drawImage(floorImage, x, y + trapBounce[trap], 0);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
		// animTick counts paints; blocks guarded by animTick >= 4 run on every fourth paint, and
		// the counter is set back to 0 further down.
		animTick++;
		try {
			// This pass draws only the type 5 entity, so the boat and monkey painted after it
			// cover it; the second pass below draws every other type.
			for (int entity = 0; entity < entityCount; entity++) {
				byte type = entityType[entity];
				if (type == 5) {
					int x = entityX[entity] - viewX;
					int y = entityY[entity] - viewY;
					byte width = spriteWidths[type];
					byte height = spriteHeights[type];
					byte frame = entityFrame[entity];
					switch (type) {
					case 0:
						if (entityDX[entity] != 0 && entityFrame[entity] > 2) {
							entityFrame[entity] = 0;
						}
						if (entityDY[entity] != 0 && entityFrame[entity] < 3) {
							entityFrame[entity] = 3;
						}
						break;
					case 8:
						drawNumber(graphics, x, y, entityArg[entity], 0, 1);
						continue;
					default:
						break;
					}
					if (x + width > 0 && x < 128 && y + height > 16 && y < 176) {
						frameSprites[type].setPosition(x, y);
						frameSprites[type].setFrame(frame);
						// A negative entityDX draws the frame unmirrored, and zero or positive
						// mirrors it.
						if (entityDX[entity] < 0) {
							frameSprites[type].setTransform(Sprite.TRANS_NONE);
							frameSprites[type].paint(graphics);
						} else {
							frameSprites[type].setTransform(Sprite.TRANS_MIRROR);
							frameSprites[type].paint(graphics);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		try {
			// The flag is placed relative to the type 5 entity and cut from a strip of
			// 5-pixel-high frames by clip and offset, with one strip image per group of four
			// levels.
			int flagX = entityX[0] - viewX + 2 - 7;
			int flagY = entityY[0] - viewY + 3;
			if (flagX + 7 > 0 && flagX < 128 && flagY + 5 > 16 && flagY < 176) {
				graphics.setClip(flagX, flagY, 7, 5);
				switch (levelIndex / 4) {
				case 0:
					graphics.drawImage(flagImage1, flagX, flagY - flagFrame * 5, 0);
					break;
				case 1:
					graphics.drawImage(flagImage2, flagX, flagY - flagFrame * 5, 0);
					break;
				case 2:
					graphics.drawImage(flagImage3, flagX, flagY - flagFrame * 5, 0);
					break;
				default:
					break;
				}
			}
			// flagFrame cycles through 5 frames, stepping on every fourth paint.
			if (animTick >= 4) {
				flagFrame = (flagFrame + 1) % 5;
			}
		} catch (Exception e) {
		}
		graphics.setClip(0, 16, 128, 160);
		// frameCount % 12 / 6 moves the boat down one pixel for 6 frames out of every 12.
		graphics.drawImage(boatImage, boatX - viewX, boatY + frameCount % 12 / 6 - viewY, 0);
		try {
			switch (monkeyMode) {
			default: {
				int drawX;
				int clipX = drawX = monkeyX - viewX;
				int drawY = monkeyY - viewY;
				// The clip keeps the 22 x 28 frame within the play view when it is partly off the
				// left, right or top edge; at drawX -5 the clip starts at 0 and is 17 wide.
				if (drawX + 22 > 0 && drawX < 128 && drawY + 28 > 16 && drawY < 176) {
					int clipW = 22;
					if (drawX < 0) {
						clipW += drawX;
						clipX = 0;
					} else if (drawX + 22 >= 128) {
						clipW = 128 - drawX;
					}
					if (drawY < 16) {
						graphics.setClip(clipX, 16, clipW, 28 - (16 - drawY));
					} else {
						graphics.setClip(clipX, drawY, clipW, 28);
					}
					mitchSprite.setPosition(drawX, drawY);
					mitchSprite.setFrame(monkeySprite);
					mitchSprite.setTransform(Sprite.TRANS_NONE);
					mitchSprite.paint(graphics);
					graphics.setClip(0, 16, 128, 160);
				}
				// modeTicks counts every paint, but the mode changes only on every fourth paint
				// and never while swinging.
				modeTicks += 1L;
				if (animTick >= 4 && !swinging) {
					switch (monkeyMode) {
					case 0:
						if (monkeySprite == 2) {
							monkeySprite = 0;
						} else {
							monkeySprite++;
						}
						// The idle time before the next throw shrinks by 416 ms per level: level 0
						// waits 4000 to 8999 ms after throwEnd, and level 11 waits -576 to 4423
						// ms.
						if (System.currentTimeMillis() - throwEnd
								> Math.abs(random.nextInt() % 5000) + 4000 - 416 * levelIndex) {
							modeTicks = 0L;
							monkeyMode = 1;
							monkeySprite = 3;
						}
						break;
					case 1:
						if (modeTicks > 12L) {
							modeTicks = 0L;
							// A 1-in-4 chance to throw a falling item (type 1) straight down.
							// Otherwise it releases a rolling item (type 0) whose first direction
							// comes from tileAboveCode.
							if (Math.abs(random.nextInt() % 4) == 0) {
								throwing = true;
								monkeyMode = 2;
								monkeySprite = 4;
								// The falling item starts at the monkey's horizontal centre and
								// stays held in state 3 until mode 2 releases it.
								thrownIndex = addEntity((byte) 1, (byte) 3, monkeyX + 11 - spriteWidths[1] / 2,
										monkeyY - 5, 0, 2);
								break;
							}
							throwing = false;
							monkeyMode = 3;
							monkeySprite = 5;
							if (tileAboveCode == 53) {
								if (Math.abs(random.nextInt() % 2) == 0) {
									climbUp = true;
								} else {
									climbUp = false;
								}
							} else if (tileAboveCode == 51) {
								climbUp = false;
							} else if (tileAboveCode == 52) {
								climbUp = true;
							}
							thrownIndex = addEntity((byte) 0, (byte) 3, monkeyX + 11 - spriteWidths[0] / 2,
									monkeyY - 2, 0, 2);
						}
						break;
					case 2:
						if (modeTicks > 6L) {
							// Releasing a falling item also sets throwEnd 2.5 s ahead, delaying
							// the next throw because mode 0 measures from throwEnd.
							entityState[thrownIndex] = 2;
							throwEnd = System.currentTimeMillis() + 2500L;
							if (gameState == 2) {
								swinging = true;
							} else {
								monkeyMode = 0;
							}
							monkeySprite = 0;
						}
						break;
					case 3:
						if (modeTicks > 3L) {
							throwEnd = System.currentTimeMillis();
							if (gameState == 2) {
								swinging = true;
							} else {
								monkeyMode = 0;
							}
							monkeySprite = 0;
							// State 0 lets update() move the rolling item, which was added with
							// entityDX 0 and entityDY 2, so it first falls.
							entityState[thrownIndex] = 0;
						}
						break;
					default:
						break;
					}
				}
				break;
			}
			}
		} catch (Exception e) {
			System.out.println("paint error monkey " + e.toString());
		}
		try {
			for (int entity = 0; entity < entityCount; entity++) {
				byte type = entityType[entity];
				if (type != 5) {
					int x = entityX[entity] - viewX;
					int y = entityY[entity] - viewY;
					byte width = spriteWidths[type];
					byte height = spriteHeights[type];
					byte frame = entityFrame[entity];
					switch (type) {
					case 0:
						if (entityDX[entity] != 0 && entityFrame[entity] > 2) {
							entityFrame[entity] = 0;
						}
						if (entityDY[entity] != 0 && entityFrame[entity] < 3) {
							entityFrame[entity] = 3;
						}
						break;
					case 8:
						drawNumber(graphics, x, y, entityArg[entity], 0, 1);
						continue;
					default:
						break;
					}
					if (x + width > 0 && x < 128 && y + height > 16 && y < 176) {
						frameSprites[type].setPosition(x, y);
						frameSprites[type].setFrame(frame);
						if (entityDX[entity] < 0) {
							frameSprites[type].setTransform(Sprite.TRANS_NONE);
							frameSprites[type].paint(graphics);
						} else {
							frameSprites[type].setTransform(Sprite.TRANS_MIRROR);
							frameSprites[type].paint(graphics);
						}
					}
				}
			}
		} catch (Exception e) {
		}
		int screenY = fromFixed(playerY) - viewY;
		try {
			// After a fall out of the level the player blinks until 1.5 s past stunEnd, which was
			// set 2 s ahead, so 3.5 s in all.
			if (playerActive || stunned && frameCount % 6 < 3) {
				if (stunned && System.currentTimeMillis() - stunEnd > 1500L) {
					playerActive = true;
					stunned = false;
				}
				// The halo shows steadily for 3 s after the pickup and blinks until 5 s; then
				// grabbed ends and soundCmd stops the looping sound.
				if (grabbed && (System.currentTimeMillis() - grabTime <= 3000L
						|| System.currentTimeMillis() - grabTime > 3000L && frameCount % 6 >= 3)) {
					if (System.currentTimeMillis() - grabTime > 5000L) {
						soundCmd = 1;
						grabbed = false;
					}
					int haloX;
					int haloY;
					// The halo is placed above the head on the side the player faces.
					if (facing == 0) {
						haloX = screenX + 10 - 2;
						haloY = screenY + 8 - spriteHeights[6] + 1 + 3;
					} else {
						haloX = screenX + 20 - spriteWidths[6] - 3;
						haloY = screenY + 8 - spriteHeights[6] + 3;
					}
					frameSprites[6].setPosition(haloX, haloY);
					frameSprites[6].setFrame(haloFrame);
					if (facing == 0) {
						frameSprites[6].setTransform(Sprite.TRANS_MIRROR);
						frameSprites[6].paint(graphics);
					} else {
						frameSprites[6].setTransform(Sprite.TRANS_NONE);
						frameSprites[6].paint(graphics);
					}
					if (animTick >= 4) {
						haloFrame++;
						if (haloFrame >= frameCounts[6]) {
							haloFrame = 0;
						}
					}
				}
				playerSprite.setPosition(screenX, screenY);
				playerSprite.setFrame(animFrame);
				if (facing == 0) {
					playerSprite.setTransform(Sprite.TRANS_NONE);
					playerSprite.paint(graphics);
				} else {
					playerSprite.setTransform(Sprite.TRANS_MIRROR);
					playerSprite.paint(graphics);
				}
				// Two seconds after die(), a life is taken and either the game-over transition or
				// resetLevel() follows.
				if (playerState == 4 && System.currentTimeMillis() - deathTime > 2000L) {
					lives--;
					needRedraw = true;
					if (lives == 0) {
						gameState = 22;
						nextState = 11;
					} else {
						resetLevel();
					}
				}
			}
		} catch (Exception e) {
		}
		// Every fourth paint advances entity animations, skipping score popups, type 4 and
		// entities in states 2 or 3.
		if (animTick >= 4) {
			for (int entity = 0; entity < entityCount; entity++) {
				if (entityType[entity] != 8 && entityType[entity] != 4 && entityState[entity] != 2
						&& entityState[entity] != 3) {
					byte type = entityType[entity];
					switch (type) {
					// Type 0 loops frames 0 to 2 while rolling and 3 to 5 while falling; the draw
					// passes above switch ranges when the motion changes.
					case 0:
						if (entityFrame[entity] < 3) {
							entityFrame[entity]++;
							if (entityFrame[entity] >= 3) {
								entityFrame[entity] = 0;
							}
							break;
						}
						entityFrame[entity]++;
						if (entityFrame[entity] >= frameCounts[type]) {
							entityFrame[entity] = 3;
						}
						break;
					default:
						entityFrame[entity]++;
						if (entityFrame[entity] >= frameCounts[type]) {
							entityFrame[entity] = 0;
						}
						break;
					}
				}
			}
			animTick = 0;
			// On a ladder the climb keys flip between frames 4 and 5 themselves, so the loop
			// leaves animFrame alone.
			if (playerState != 5) {
				if (animFrame == animEndFrame) {
					animFrame = animStartFrame;
				} else {
					animFrame++;
				}
			}
		}
		graphics.setClip(0, 16, 128, 160);
		switch (gameState) {
		case 21: {
			// opening frame transition
			graphics.setColor(0, 0, 0);
			graphics.setClip(0, 0, 132, 176);
			graphics.fillRect(0, 0, 132, counter);
			graphics.fillRect(0, 176 - counter, 132, counter);
			graphics.fillRect(0, counter, counter, 176 - 2 * counter);
			graphics.fillRect(132 - counter, counter, counter, 176 - 2 * counter);
			// Opening transition: the border shrinks 5 pixels per paint; from 98 it reaches 0
			// after 20 paints, and nextState (play) begins.
			counter -= 5;
			if (counter <= 0) {
				counter = 0;
				gameState = nextState;
			}
			break;
		}
		default:
			break;
		}
		if (gameState >= 101) {
			graphics.setClip(0, 0, 132, 176);
			// Dims the scene under the pause menu before the menu text is drawn.
			fillBox(graphics, 0, 0, 132, 176, -1073741824, false);
			paintMenu(graphics);
		}
	}

	/**
	 * Advances one frame: in state 15 it moves the picture or leaves it; otherwise it applies held
	 * keys, moves lifts and traps, applies gravity and the floor, wall and ladder rules to the
	 * player, moves and collides entities, checks the goal and the monkey, runs the boat entry and
	 * scrolls the buffer.
	 */
	private void update() {
		switch (gameState) {
		// States that only animate inside paint() do nothing here.
		case 11:
		case 13:
		case 21:
		case 22:
			return;
		case 15:
			if (keyHeld) {
				switch (keyCode) {
				// Key code -4 leaves the picture through a closing transition to the next level.
				case -4:
					redraw = true;
					counter = 0;
					gameState = 22;
					nextState = 24;
					girlImage = null;
					System.gc();
					break;
				case UP:
				case KEY_NUM2:
					if (fadeY + 96 > 0) {
						redraw = true;
						fadeY -= 2;
					}
					break;
				case DOWN:
				case KEY_NUM8:
					if (fadeY < 176) {
						redraw = true;
						fadeY += 2;
					}
					break;
				default:
					break;
				}
			}
			return;
		default: {
			// The previous position in pixels is kept so that the floor sweep can start from it
			// and scrollLevel() gets this frame's movement.
			prevX = playerX;
			prevY = fromFixed(playerY);
			// Diagonal jump drift: moveKey stays set after the key is released, so the player
			// keeps moving 2 pixels per frame until landing clears it; jump() does nothing while
			// already airborne.
			if (moveKey == 51 && !keyHeld) {
				if (playerState != 5) {
					if (playerState != 2) {
						if (facing == 0) {
							facing = 1000;
						}
						playerX -= 2;
					}
					jump();
				}
			} else if (moveKey == 52 && !keyHeld && playerState != 5) {
				if (playerState != 2) {
					if (facing == 1000) {
						facing = 0;
					}
					playerX += 2;
				}
				jump();
			}
			try {
				// Held keys are ignored while dying and while the boat brings the player in.
				if (keyHeld && playerState != 4 && !resetPending) {
					switch (keyCode) {
					case UP:
					case KEY_NUM2: {
						// climb up
						if (grabbed) {
							break;
						}
						// Ladder tests use the tile under the centre of the feet, at x + 10 and y
						// + 17.
						int centerX = prevX + 10;
						int feetY = prevY + 17;
						int tile = feetY / 8 * levelWidth + centerX / 8;
						boolean canClimb = false;
						// Already climbing, the player continues if the feet tile is a ladder, or
						// the tile below is a ladder and this one has a surface, or the tile above
						// is a ladder, this one has no surface and the feet are in its upper half.
						if (playerState == 5) {
							if (TILE_LADDER[tileMap[tile] + 1] == 1
									|| TILE_LADDER[tileMap[tile + levelWidth] + 1] == 1 && TILE_FLOOR[tileMap[tile] + 1] != -1
									|| TILE_LADDER[tileMap[tile - levelWidth] + 1] == 1 && TILE_FLOOR[tileMap[tile] + 1] == -1
											&& feetY % 8 < 4) {
								canClimb = true;
							}
						} else {
							// Starting a climb needs a 51, 52 or 53 mark in levelData plus a
							// ladder here or above, or else a ladder both here and above.
							if (levelData[tile] == 51 || levelData[tile] == 52 || levelData[tile] == 53) {
								canClimb = true;
							}
							if (canClimb && (TILE_LADDER[tileMap[tile] + 1] == 1 || TILE_LADDER[tileMap[tile - levelWidth] + 1] == 1)
									|| TILE_LADDER[tileMap[tile] + 1] == 1 && TILE_LADDER[tileMap[tile - levelWidth] + 1] == 1) {
								canClimb = true;
							} else {
								canClimb = false;
							}
						}
						if (canClimb) {
							playerState = 5;
							if (animFrame == 5) {
								animFrame = 4;
							} else {
								animFrame = 5;
							}
							// fallStartY follows the climb, so stepping off a ladder is not
							// counted as a fall.
							playerY -= CLIMB_STEP;
							fallStartY = playerY;
							// At the top of a ladder, where the tile above has neither ladder nor
							// surface, the player snaps onto this tile's surface and stands.
							if (TILE_LADDER[tileMap[tile - levelWidth] + 1] != 1
									&& TILE_FLOOR[tileMap[tile - levelWidth] + 1] == -1) {
								byte floor = TILE_FLOOR[tileMap[tile] + 1];
								int feet = fromFixed(playerY) + 17;
								int row = feet / 8;
								int offset = feet % 8;
								// The feet must be within one pixel of the surface: with floor 3,
								// at offset 4 or less within the tile.
								if (floor != -1 && offset <= floor + 1) {
									playerY = toFixed(1, row * 8 + floor, 0) - PLAYER_HEIGHT;
									animStartFrame = 0;
									animFrame = 0;
									animEndFrame = 0;
									pendingAnimStart = 0;
									pendingAnimEnd = 0;
									playerState = 0;
								}
							}
						}
						break;
					}
					case LEFT:
					case KEY_NUM4:
						// The first press against the facing direction only turns the player;
						// later frames with the key held move 2 pixels.
						if (playerState != 2 && playerState != 5) {
							if (facing == 0) {
								facing = 1000;
								break;
							}
							playerX -= 2;
						}
						break;
					case RIGHT:
					case KEY_NUM6:
						if (playerState != 2 && playerState != 5) {
							if (facing == 1000) {
								facing = 0;
								break;
							}
							playerX += 2;
						}
						break;
					case DOWN:
					case KEY_NUM8: {
						// climb down
						if (grabbed) {
							break;
						}
						// Climbing down starts when there is a ladder below the feet tile, and
						// while climbing it continues as long as there is a ladder here or below.
						int centerX = prevX + 10;
						int tile = (prevY + 17) / 8 * levelWidth + centerX / 8;
						boolean canClimb = false;
						if (playerState != 5) {
							if (TILE_LADDER[tileMap[tile] + 1] == 1 && TILE_LADDER[tileMap[tile + levelWidth] + 1] == 1
									|| TILE_LADDER[tileMap[tile + levelWidth] + 1] == 1
									|| TILE_LADDER[tileMap[tile + levelWidth] + 1] == 1) {
								canClimb = true;
							}
						} else if (TILE_LADDER[tileMap[tile] + 1] == 1 || TILE_LADDER[tileMap[tile + levelWidth] + 1] == 1) {
							canClimb = true;
						}
						if (canClimb) {
							int feet = fromFixed(playerY) + 17;
							int row = feet / 8;
							int offset = feet % 8;
							// Refuses to step into an empty non-ladder tile; while climbing this
							// applies only once the feet are at offset 4 or less.
							if (playerState != 5 && TILE_FLOOR[tileMap[tile] + 1] == -1 && TILE_LADDER[tileMap[tile] + 1] != 1
									|| playerState == 5 && TILE_FLOOR[tileMap[tile] + 1] == -1
											&& TILE_LADDER[tileMap[tile] + 1] != 1 && offset <= 4) {
								break;
							}
							playerState = 5;
							if (animFrame == 5) {
								animFrame = 4;
							} else {
								animFrame = 5;
							}
							playerY += CLIMB_STEP;
							fallStartY = playerY;
							// With no ladder below, the player stands on this tile's surface when
							// it has one.
							if (TILE_LADDER[tileMap[tile + levelWidth] + 1] != 1) {
								byte floor = TILE_FLOOR[tileMap[tile] + 1];
								if (floor != -1) {
									playerY = toFixed(1, row * 8 + floor, 0) - PLAYER_HEIGHT;
									animStartFrame = 0;
									animFrame = 0;
									animEndFrame = 0;
									pendingAnimStart = 0;
									pendingAnimEnd = 0;
									playerState = 0;
								}
							}
						}
						break;
					}
					// FIRE jumps in place and is unlatched at once, so each press acts a single
					// time.
					case FIRE:
						if (playerState != 5) {
							jump();
						}
						keyHeld = false;
						break;
					// Diagonal jump: moves 2 pixels toward the facing side and records moveKey so
					// the drift continues in the air.
					case KEY_NUM1:
					case KEY_NUM3:
						if (playerState != 5) {
							if (playerState != 2) {
								if (facing == 0) {
									playerX += 2;
									moveKey = 52;
								} else {
									playerX -= 2;
									moveKey = 51;
								}
							}
							jump();
						}
						keyHeld = false;
						break;
					default:
						break;
					}
				}
			} catch (Exception e) {
			}
			try {
				// moving lifts follow the direction marks in the level data
				if (liftX != null) {
					// Directions change only when a lift is tile-aligned: the mark under its left
					// cell is read first and the mark under its right cell overrides it.
					for (int lift = liftX.length - 1; lift >= 0; lift--) {
						liftX[lift] += liftDX[lift];
						liftY[lift] += liftDY[lift];
						if (liftX[lift] % 8 == 0 && liftY[lift] % 8 == 0) {
							int col = liftX[lift] / 8;
							int row = liftY[lift] / 8;
							switch (levelData[row * levelWidth + col]) {
							case 51:
								liftDX[lift] = -1;
								liftDY[lift] = 0;
								break;
							case 52:
								liftDX[lift] = 1;
								liftDY[lift] = 0;
								break;
							case 54:
								liftDX[lift] = 0;
								liftDY[lift] = 1;
								break;
							case 55:
								liftDX[lift] = 0;
								liftDY[lift] = -1;
								break;
							default:
								break;
							}
							int rightCol = (liftX[lift] + 16 - 8) / 8;
							switch (levelData[row * levelWidth + rightCol]) {
							case 51:
								liftDX[lift] = -1;
								liftDY[lift] = 0;
								break;
							case 52:
								liftDX[lift] = 1;
								liftDY[lift] = 0;
								break;
							case 54:
								liftDX[lift] = 0;
								liftDY[lift] = 1;
								break;
							case 55:
								liftDX[lift] = 0;
								liftDY[lift] = -1;
								break;
							default:
								break;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			if (trapX != null) {
				for (int trap = trapX.length - 1; trap >= 0; trap--) {
					// A stood-on trap collapses 800 ms after first contact: its levelData mark
					// keeps only the high bit (54 & 0x80 is 0), its tile becomes image 2, the
					// buffer is redrawn and the rest of this update is skipped. On later frames
					// the piece falls 9 pixels per frame until it leaves the world and is marked
					// -1.
					if (trapTime[trap] > 0L && System.currentTimeMillis() - trapTime[trap] > 800L) {
						if (trapBounce[trap] != 0) {
							levelData[trapY[trap] / 8 * levelWidth + trapX[trap] / 8] &= 0x80;
							tileMap[trapY[trap] / 8 * levelWidth + trapX[trap] / 8] = 2;
							trapBounce[trap] = 0;
							drawLevel();
							if (!grabbed) {
								playSound((byte) 7, (byte) 1);
							}
							return;
						}
						trapY[trap] += 9;
						if (trapY[trap] >= worldHeight) {
							trapTime[trap] = -1L;
						}
					}
				}
			}
			// While riding a lift, the player moves with its x step and stands on its top edge.
			if (liftX != null && liftIndex != -1) {
				playerX += liftDX[liftIndex];
				playerY = toFixed(1, liftY[liftIndex], 0) - PLAYER_HEIGHT;
			}
			try {
				if (playerState != 4) {
					// recoil is added first, then stepped toward zero by DECAY.
					playerX += fromFixed(recoil);
					if (recoil > 0) {
						recoil -= DECAY;
					} else if (recoil < 0) {
						recoil += DECAY;
					}
					if (playerState != 5) {
						// Gravity adds DECAY below 9 pixels per frame and removes it above 8,
						// holding the speed between those; from a jump's -16000 the rise ends on
						// the sixth frame, since -16000 + 6 * 2948 = 1688.
						if (verticalVel < FIXED_9) {
							verticalVel += DECAY;
						}
						if (verticalVel > MAX_FALL_SPEED) {
							verticalVel -= DECAY;
						}
						playerY += verticalVel;
					}
				}
				int centerX = playerX + 10;
				int col = centerX / 8;
				int feetY = fromFixed(playerY) + 17;
				int feetRow = feetY / 8;
				// finished makes the falling sound play only once per life; resetLevel() clears
				// it.
				if (feetRow >= levelHeight && !finished) {
					finished = true;
					playSound((byte) 10, (byte) 1);
				}
				if (feetRow - 3 >= levelHeight) {
					// fell out of the level
					gameState = 22;
					lives--;
					nextState = 1;
					resetLevel();
					playerActive = false;
					stunned = true;
					stunEnd = System.currentTimeMillis() + 2000L;
					return;
				}
				// Clamped so the tile lookups below stay inside the map.
				if (feetRow >= levelHeight) {
					feetRow = levelHeight - 1;
				}
				// Sweeps every tile row from the previous feet row to the current one, testing
				// intermediate rows at their bottom edge, so a fast fall cannot pass through a
				// floor: previous feet at 70 and current at 85 test row 8 at 72, row 9 at 80 and
				// row 10 at 85.
				int row = (prevY + 17) / 8;
				int lastRow = feetRow;
				if (playerState != 5 && playerState != 4) {
					for (; row <= lastRow; row++) {
						int checkY;
						if (row == lastRow) {
							checkY = fromFixed(playerY) + 17;
						} else {
							checkY = (row + 1) * 8;
						}
						byte floor = TILE_FLOOR[tileMap[row * levelWidth + col] + 1];
						if (verticalVel > 0) {
							if (floor != -1) {
								// Landing: feet at or below the surface snap the sprite so the
								// feet rest exactly on it, and the lift binding is cleared.
								if (checkY >= row * 8 + floor) {
									liftIndex = -1;
									verticalVel = 0;
									playerY = toFixed(1, row * 8 + TILE_FLOOR[tileMap[row * levelWidth + col] + 1], 0)
											- PLAYER_HEIGHT;
									pendingAction = false;
									if (trapX != null) {
										// A trap in this tile sets the landing height instead, and
										// its timer starts on first contact only.
										for (int trap = trapX.length - 1; trap >= 0; trap--) {
											if (trapTime[trap] >= 0L && centerX >= trapX[trap] && centerX <= trapX[trap] + 16
													&& checkY >= trapY[trap] && checkY < trapY[trap] + 8) {
												verticalVel = 0;
												playerY = toFixed(1, trapY[trap], 0) - PLAYER_HEIGHT;
												if (trapTime[trap] == 0L) {
													trapTime[trap] = System.currentTimeMillis();
												}
												break;
											}
										}
									}
								}
							} else {
								boolean falling = true;
								// Without a surface, a lift whose 16 x 8 box contains the feet
								// catches the player and binds liftIndex.
								if (verticalVel != 0 && liftX != null) {
									liftIndex = -1;
									for (int lift = liftX.length - 1; lift >= 0; lift--) {
										if (centerX >= liftX[lift] && centerX <= liftX[lift] + 16 && checkY >= liftY[lift]
												&& checkY < liftY[lift] + 8
												&& (verticalVel >= 0 || checkY <= liftY[lift] + 4)) {
											falling = false;
											if (keyCode == UP) {
												keyHeld = false;
											}
											pendingAction = false;
											liftIndex = lift;
											verticalVel = 0;
											playerY = toFixed(1, liftY[lift], 0) - PLAYER_HEIGHT;
											break;
										}
									}
								}
								// Walking off an edge makes the player airborne with the jump
								// frame.
								if (falling) {
									pendingAction = false;
									if (playerState != 1 && playerState != 2) {
										animStartFrame = 3;
										animFrame = 3;
										animEndFrame = 3;
										playerState = 1;
									}
								}
							}
							// After landing from a jump, the walk or stand range recorded in
							// pendingAnimStart and pendingAnimEnd is restored.
							if (verticalVel == 0 && playerState == 1) {
								animFrame = animStartFrame = pendingAnimStart;
								animEndFrame = pendingAnimEnd;
								playerState = 0;
								jumping = false;
							}
						}
						if (verticalVel == 0) {
							byte drift = TILE_DY[tileMap[feetRow * levelWidth + col] + 1];
							moveKey = 0;
							// Landing more than 40 pixels below fallStartY kills: standing at y
							// 100 and landing at 150 is a drop of 50.
							if (fromFixed(playerY) - fromFixed(fallStartY) > 40) {
								killed = true;
								die();
							}
							// Tile image 0 at the feet kills, except while the boat brings the
							// player in.
							if (tileMap[row * levelWidth + col] == 0 && !resetPending) {
								killed = true;
								die();
							}
							// Tiles with a TILE_DY value shift the player vertically while
							// grounded, and fallStartY follows.
							fallStartY = playerY += toFixed(1, drift, 0);
							// A diagonal jump key still latched on landing is consumed, so the
							// player stops instead of jumping again.
							if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3) {
								animStartFrame = 0;
								animFrame = 0;
								animEndFrame = 0;
								pendingAnimStart = 0;
								pendingAnimEnd = 0;
								playerState = 0;
								keyCode = -1;
								keyHeld = false;
							}
						}
					}
				}
			} catch (Exception e) {
			}
			int pixelY = fromFixed(playerY);
			int edgeX;
			// Probe point for walls: x + 15 when moving right and x + 5 otherwise, the edges of
			// the body within the 20-pixel sprite.
			if (playerX > prevX) {
				edgeX = playerX + 15;
			} else {
				edgeX = playerX + 5;
			}
			int edgeCol = edgeX / 8;
			if (playerX != prevX) {
				// World edges clamp the position and cancel recoil.
				if (playerX < 0) {
					recoil = 0;
					playerX = 0;
				} else if (playerX + 20 >= worldWidth) {
					recoil = 0;
					playerX = worldWidth - 20;
				} else {
					int limit;
					// Walls marked -1 block only while falling downward and -2 always; the feet
					// must also be at or below that tile's surface, which always holds for a tile
					// with none.
					if (playerState == 1 && verticalVel > 0) {
						limit = 0;
					} else {
						limit = -1;
					}
					pixelY += 17;
					int feetRow = pixelY / 8;
					if (TILE_WALL[tileMap[feetRow * levelWidth + edgeCol] + 1] < limit
							&& pixelY % 8 >= TILE_FLOOR[tileMap[feetRow * levelWidth + edgeCol] + 1]) {
						// blocked by a wall
						recoil = 0;
						if (playerX > prevX) {
							// Sets the body back against the tile boundary: moving right from x 50
							// probes x 65 in column 8 and is set back to 64 - 15 = 49.
							playerX = edgeCol * 8 - 15;
						} else {
							playerX = (edgeCol + 1) * 8 - 5;
						}
					}
				}
			}
			// Moving sideways off the ladder column ends the climb.
			if (playerState == 5 && playerX != prevX) {
				int centerX = playerX + 10;
				int tile = (prevY + 17) / 8 * levelWidth + centerX / 8;
				if (TILE_LADDER[tileMap[tile] + 1] != 1) {
					animStartFrame = 0;
					animFrame = 0;
					animEndFrame = 0;
					pendingAnimStart = 0;
					pendingAnimEnd = 0;
					playerState = 0;
				}
			}
			int rightX = playerX + 20;
			int tile = (fromFixed(playerY) + 17) / 8 * levelWidth + (playerX + 10) / 8;
			// Standing still vertically on a 59 cell, as written under the monkey's spawn, ends
			// the level with the bonus tally.
			if (gameState != 2 && levelData[tile] == 59 && verticalVel == 0) {
				// reached the boat
				gameState = 25;
				counter = 0;
				stateTime = System.currentTimeMillis();
				playSound((byte) 2, (byte) 1);
				keyHeld = false;
				return;
			}
			// killed is cleared each frame before entity contacts; die() sets it again.
			killed = false;
			try {
				// Runs from the top so that removeEntity(), which moves the last entry into the
				// freed slot, only moves entries already handled this frame; removed entries skip
				// the contact test through continue.
				for (int entity = entityCount - 1; entity >= 0; entity--) {
					byte type = entityType[entity];
					byte state = entityState[entity];
					if (state == 0 || state == 2) {
						switch (type) {
						case 0:
							entityX[entity] += entityDX[entity];
							entityY[entity] += entityDY[entity];
							// A type 0 item survives while inside the world and not over a tile
							// with image 0; otherwise it is removed below.
							if (entityX[entity] <= worldWidth && entityX[entity] >= -spriteWidth0 && entityY[entity] < worldHeight
									&& tileMap[(entityY[entity] + spriteHeight0) / 8 * levelWidth
											+ (entityX[entity] + spriteWidth0 / 2) / 8] != 0) {
								// At the world's bottom edge it is kept but skips the contact
								// test.
								if (entityY[entity] + spriteHeight0 >= worldHeight) {
									continue;
								}
								// After falling at least 8 pixels from where the fall began
								// (entityTimer), it lands on a surface unless the next cell holds
								// a lift; the mark there sets its new direction, 51 left, 52
								// right, 53 chosen at random.
								if (entityDY[entity] != 0 && entityY[entity] - entityTimer[entity] >= 8) {
									int row = (entityY[entity] + spriteHeight0) / 8;
									int spot = row * levelWidth + (entityX[entity] + spriteWidth0 / 2) / 8;
									if (levelData[spot + 1] != 56 && TILE_FLOOR[tileMap[spot] + 1] != -1) {
										switch (levelData[spot]) {
										case 51: {
											byte floor = TILE_FLOOR[tileMap[spot] + 1];
											entityY[entity] = row * 8 + floor - spriteHeight0;
											entityDX[entity] = -2;
											entityDY[entity] = 0;
											break;
										}
										case 52: {
											byte floor = TILE_FLOOR[tileMap[spot] + 1];
											entityY[entity] = row * 8 + floor - spriteHeight0;
											entityDX[entity] = 2;
											entityDY[entity] = 0;
											break;
										}
										case 53: {
											byte floor = TILE_FLOOR[tileMap[spot] + 1];
											entityY[entity] = row * 8 + floor - spriteHeight0;
											if (Math.abs(random.nextInt() % 2) == 0) {
												entityDX[entity] = -2;
											} else {
												entityDX[entity] = 2;
											}
											entityDY[entity] = 0;
											break;
										}
										default:
											break;
										}
									}
								}
								if (entityDX[entity] != 0) {
									int row = (entityY[entity] + spriteHeight0) / 8;
									int col = (entityX[entity] + spriteWidth0 / 2) / 8;
									byte floor = TILE_FLOOR[tileMap[row * levelWidth + col] + 1];
									byte floorAbove = TILE_FLOOR[tileMap[(row - 1) * levelWidth + col] + 1];
									byte floorBelow = TILE_FLOOR[tileMap[(row + 1) * levelWidth + col] + 1];
									// With no surface in this row or its neighbours, at certain x
									// alignments it starts falling at 2 pixels per frame, nudged a
									// pixel toward the tile it drops through.
									if (floor == -1 && floorAbove == -1 && floorBelow == -1) {
										if (entityX[entity] % 8 == 7 || entityDX[entity] > 0 && entityX[entity] % 8 == 0
												|| entityDX[entity] < 0 && entityX[entity] % 8 == 6) {
											int tileIndex = tileMap[(entityY[entity] + spriteHeight0) / 8 * levelWidth
													+ (entityX[entity] + spriteWidth0 / 2) / 8] + 1;
											if (TILE_FLOOR[tileIndex] == -1) {
												if (entityX[entity] % 8 == 0) {
													entityX[entity]--;
												} else if (entityX[entity] % 8 == 6) {
													entityX[entity]++;
												}
												entityDX[entity] = 0;
												entityDY[entity] = 2;
											}
										}
									} else {
										// Otherwise it follows the slope, resting on this row's
										// surface, else the one above, else the one below.
										if (floor != -1 && floorAbove == -1) {
											entityY[entity] = row * 8 + floor - spriteHeight0;
										} else if (floorAbove != -1) {
											entityY[entity] = (row - 1) * 8 + floorAbove - spriteHeight0;
										} else if (floorBelow != -1) {
											entityY[entity] = (row + 1) * 8 + floorBelow - spriteHeight0;
										}
										int spot = (entityY[entity] + spriteHeight0) / 8 * levelWidth
												+ (entityX[entity] + spriteWidth0 / 2) / 8;
										// At x % 8 of 7 or 0 it has an even chance to take a
										// ladder below; a 0 alignment is first stepped back one
										// pixel.
										if ((entityX[entity] % 8 == 7 || entityX[entity] % 8 == 0)
												&& Math.abs(random.nextInt() % 2) == 0) {
											if (entityX[entity] % 8 == 0) {
												entityX[entity]--;
											}
											byte ladderHere = TILE_LADDER[tileMap[spot] + 1];
											byte ladderBelow = TILE_LADDER[tileMap[spot + levelWidth] + 1];
											if (ladderHere == 1 && ladderBelow == 1 || ladderHere != 1 && ladderBelow == 1) {
												entityDX[entity] = 0;
												entityDY[entity] = 2;
												entityTimer[entity] = entityY[entity];
											}
										}
									}
									int headRow = (entityY[entity] + spriteHeight0 - 1) / 8;
									// A -2 wall ahead of either edge reverses its direction.
									if (TILE_WALL[tileMap[headRow * levelWidth + (entityX[entity] + spriteWidth0) / 8] + 1] == -2
											&& entityDX[entity] > 0) {
										entityDX[entity] = -entityDX[entity];
										break;
									}
									if (entityX[entity] >= 0) {
										int leftRow = (entityY[entity] + spriteHeight0 - 1) / 8;
										if (TILE_WALL[tileMap[leftRow * levelWidth + entityX[entity] / 8] + 1] == -2
												&& entityDX[entity] < 0) {
											entityDX[entity] = -entityDX[entity];
										}
									}
								}
								break;
							}
							removeEntity(entity);
							continue;
						case 1:
						case 4:
							// Types 1 and 4 fall while on frame 0; within the bottom 32 pixels of
							// the world they vanish on reaching a surface, and anywhere below the
							// world.
							if (entityFrame[entity] == 0) {
								entityY[entity] += entityDY[entity];
								if (entityY[entity] > worldHeight - 32) {
									int col = (entityX[entity] + spriteWidth4 / 2) / 8;
									int row = (entityY[entity] + spriteHeight4) / 8;
									byte floor = TILE_FLOOR[tileMap[row * levelWidth + col] + 1];
									if (floor != -1 && entityY[entity] + spriteHeight4 >= row * 8 + floor) {
										removeEntity(entity);
										continue;
									}
								}
							}
							if (entityY[entity] > worldHeight) {
								removeEntity(entity);
								continue;
							}
							break;
						case 2:
							// Spawners add a type 4 item every 10 s plus up to 5000 + 500 *
							// levelIndex ms, and type 3 waits 15 s instead of 10; at level 2 type
							// 2 waits 10000 to 15999 ms.
							if (!resetPending && System.currentTimeMillis() - entityNextTime[entity]
									> 10000 + Math.abs(random.nextInt() % (5000 + levelIndex * 500))) {
								addEntity((byte) 4, (byte) 2, entityX[entity] + 5, entityY[entity] + 16, 0, 2);
								entityNextTime[entity] = System.currentTimeMillis();
							}
							break;
						case 3:
							if (!resetPending && System.currentTimeMillis() - entityNextTime[entity]
									> 15000 + Math.abs(random.nextInt() % (5000 + levelIndex * 500))) {
								addEntity((byte) 4, (byte) 2, entityX[entity] + 15, entityY[entity] + 9, 0, 2);
								entityNextTime[entity] = System.currentTimeMillis();
							}
							break;
						case 8:
							// Score popups rise a pixel per frame for 20 frames.
							entityY[entity]--;
							entityTimer[entity]--;
							if (entityTimer[entity] < 0) {
								removeEntity(entity);
								continue;
							}
							break;
						default:
							break;
						}
					}
					// Contact needs the entity's centre inside the player's 20 x 17 box, widened 5
					// pixels on each side for harmful items while grabbed.
					int centerX = entityX[entity] + (spriteWidths[type] >> 1);
					int centerY = entityY[entity] + (spriteHeights[type] >> 1);
					int left;
					int right;
					if (grabbed && (type == 0 || type == 4 || type == 1)) {
						left = playerX - 5;
						right = rightX + 5;
					} else {
						left = playerX;
						right = rightX;
					}
					if (centerX > left && centerX < right && centerY > fromFixed(playerY)
							&& centerY < fromFixed(playerY) + 17) {
						boolean remove = true;
						// Types 0, 1 and 4 kill unless grabbed, when they give 500 with a popup; a
						// type 1 or 4 on frame 1 is passed through. Types 2, 3, 5 and 8 stay. Type
						// 6 starts grabbed and type 7 gives 500. Removal follows unless remove was
						// cleared.
						switch (type) {
						case 0:
							if (grabbed) {
								score += 500;
								int popup = addEntity((byte) 8, (byte) 0, entityX[entity] + spriteWidths[type] / 2 - 10,
										entityY[entity] + spriteHeights[type] / 2 - 2, 0, 0);
								entityTimer[popup] = 20;
								entityArg[popup] = 500;
								break;
							}
							die();
							break;
						case 1:
						case 4:
							if (entityFrame[entity] == 1) {
								remove = false;
								break;
							}
							if (grabbed) {
								score += 500;
								int popup = addEntity((byte) 8, (byte) 0, entityX[entity] + spriteWidths[type] / 2 - 10,
										entityY[entity] + spriteHeights[type] / 2 - 2, 0, 0);
								entityTimer[popup] = 20;
								entityArg[popup] = 500;
								break;
							}
							die();
							break;
						case 2:
						case 3:
						case 5:
						case 8:
							remove = false;
							break;
						case 6:
							entityState[entity] = 0;
							haloFrame = 0;
							if (!grabbed) {
								playSound((byte) 4, (byte) -1);
							}
							grabbed = true;
							grabTime = System.currentTimeMillis();
							break;
						case 7: {
							if (!grabbed) {
								playSound((byte) 1, (byte) 1);
							}
							score += 500;
							int popup = addEntity((byte) 8, (byte) 0, entityX[entity] + spriteWidths[type] / 2 - 10,
									entityY[entity] + spriteHeights[type] / 2 - 2, 0, 0);
							entityTimer[popup] = 20;
							entityArg[popup] = 500;
							break;
						}
						default:
							break;
						}
						if (remove) {
							removeEntity(entity);
						}
					}
				}
			} catch (Exception e) {
			}
			int playerLeft = playerX;
			int playerRight = rightX;
			// Touching the monkey's centre kills.
			int monkeyCenterX = monkeyX + 11;
			int monkeyCenterY = monkeyY + 14;
			if (monkeyCenterX > playerLeft && monkeyCenterX < playerRight && monkeyCenterY > fromFixed(playerY)
					&& monkeyCenterY < fromFixed(playerY) + 17) {
				die();
			}
			// Boat entry: the boat advances 2 pixels per frame, carrying and bobbing the player,
			// until the player reaches startX; one jump then lands them and resetPending ends.
			// With startX 16 the boat goes from -40 to 8 in 24 frames.
			if (boatX + 8 < startX) {
				// the boat carries the player in at level start
				boatX += 2;
				playerX = boatX + 8;
				playerY = toFixed(1, boatY - 17 + 4 + frameCount % 12 / 6, 0);
			} else if (resetPending) {
				jump();
				resetPending = false;
			}
			try {
				// Scrolls by this frame's movement in pixels.
				scrollLevel(playerX - prevX, fromFixed(playerY) - prevY);
			} catch (Exception e) {
			}
		}
		}
	}

	/**
	 * Launches upward at -16000, about 3.9 pixels per frame, with the jump frame, unless already
	 * airborne; it also clears the lift binding.
	 */
	public void jump() {
		if (playerState != 1) {
			verticalVel = -16000;
			liftIndex = -1;
			animStartFrame = 3;
			animFrame = 3;
			animEndFrame = 3;
			playerState = 1;
			if (!grabbed) {
				playSound((byte) 8, (byte) 1);
			}
		}
	}

	/**
	 * Starts the dying animation, frames 6 to 9, a single time; paint() takes the life 2 s after
	 * deathTime. It is ignored outside state 1 and while already dying.
	 */
	private void die() {
		if (gameState != 1) {
			return;
		}
		if (playerState == 4) {
			return;
		}
		playerState = 4;
		animStartFrame = 6;
		animFrame = 6;
		animEndFrame = 9;
		deathTime = System.currentTimeMillis();
		moveKey = 0;
		playSound((byte) 11, (byte) 1);
		killed = true;
	}

	// Removes an entity by moving the last one into its slot
	private void removeEntity(int index) {
		// Order is not kept; thrownIndex is redirected when it pointed at the moved last entry.
		entityCount--;
		if (index == entityCount) {
			return;
		}
		if (thrownIndex == entityCount) {
			thrownIndex = index;
		}
		entityType[index] = entityType[entityCount];
		entityFrame[index] = entityFrame[entityCount];
		entityX[index] = entityX[entityCount];
		entityY[index] = entityY[entityCount];
		entityTimer[index] = entityTimer[entityCount];
		entityArg[index] = entityArg[entityCount];
		entityDX[index] = entityDX[entityCount];
		entityDY[index] = entityDY[entityCount];
		entityState[index] = entityState[entityCount];
		entityNextTime[index] = entityNextTime[entityCount];
	}

	/**
	 * Appends an entity with frame 0, timer 0 and spawn time now and returns its slot; when the
	 * arrays are full it returns 0 without adding.
	 */
	private int addEntity(byte type, byte state, int x, int y, int dx, int dy) {
		if (entityCount == entityType.length) {
			return 0;
		}
		entityType[entityCount] = type;
		entityFrame[entityCount] = 0;
		entityX[entityCount] = x;
		entityY[entityCount] = y;
		entityTimer[entityCount] = 0;
		entityDX[entityCount] = dx;
		entityArg[entityCount] = dx;
		entityDY[entityCount] = dy;
		entityState[entityCount] = state;
		entityNextTime[entityCount] = System.currentTimeMillis();
		entityCount++;
		return entityCount - 1;
	}

	/**
	 * Draws value from a digit strip image: each digit is clipped to one cell and the strip is
	 * shifted up by digit * cell height. Style 0 uses 5 x 6 digits from fscoreImage, others 4 x 5
	 * from fgameImage; a non-zero align right-aligns at x, so 1234 in style 0 at 81 starts at 61.
	 * It leaves the full-screen clip set.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, int align, int style) {
		int digitW;
		int digitH;
		Image digits;
		if (style == 0) {
			digitW = 5;
			digitH = 6;
			digits = fscoreImage;
		} else {
			digitW = 4;
			digitH = 5;
			digits = fgameImage;
		}
		String text = String.valueOf(value);
		int length = text.length();
		if (align != 0) {
			x -= length * digitW;
		}
		for (int i = 0; i < length; i++) {
			int digit = text.charAt(i) - 48;
			graphics.setClip(x + i * digitW, y, digitW, digitH);
			graphics.drawImage(digits, x + i * digitW, y - digit * digitH, 0);
		}
		graphics.setClip(0, 0, 132, 176);
	}

	/**
	 * Closes the players and drops every large resource; run() calls it once, after its loop ends.
	 */
	private void releaseAll() {
		if (sounds != null) {
			for (int i = 0; i < sounds.length; i++) {
				if (sounds[i] != null)
					sounds[i].close();
				sounds[i] = null;
			}
			sounds = null;
		}
		backGraphics = null;
		backBuffer = null;
		scratchBuf = null;
		tileImages = null;
		levelData = null;
		tileMap = null;
		fgameImage = null;
		fscoreImage = null;
		lifeImage = null;
		random = null;
		mitchSprite = null;
		liftImage = null;
		floorImage = null;
		frameSprites = null;
		boatImage = null;
		flagImage3 = null;
		flagImage2 = null;
		flagImage1 = null;
		System.gc();
	}

	/**
	 * Drops the level tables and entity arrays and empties tileImages in place; tileImages must
	 * not be null.
	 */
	private void releaseLevel(boolean full) {
		tileMap = null;
		levelData = null;
		liftX = null;
		liftY = null;
		liftDX = null;
		liftDY = null;
		trapX = null;
		trapY = null;
		trapBounce = null;
		trapTime = null;
		spareA = null;
		spareB = null;
		spareC = null;
		spareD = null;
		entityType = null;
		entityFrame = null;
		entityState = null;
		entityX = null;
		entityY = null;
		entityTimer = null;
		entityArg = null;
		entityDX = null;
		entityDY = null;
		entityNextTime = null;
		System.gc();
		for (int i = 0; i < tileImages.length; i++) {
			tileImages[i] = null;
		}
		System.gc();
	}

	/**
	 * Turns a press into keyCode and keyHeld for later frames. Any key on the game-over text goes
	 * to the high-score check; keys are ignored while dying or while another key is latched; soft
	 * keys -4 and -1 during play open the pause menu.
	 */
	public void keyPressed(int key) {
		int gameAction = getGameAction(key);
		if (gameState == 11) {
			verticalVel = 0;
			fromGame = false;
			enterState((byte) 110);
			menuIndex = 0;
			releaseLevel(true);
			return;
		}
		if (playerState == 4) {
			return;
		}
		if (keyHeld) {
			return;
		}
		previousKey = keyCode;
		keyCode = 0;
		keyTime = System.currentTimeMillis();
		// Reaches the pause code at the end only for -4 or -1 in state 1.
		if (key != -4 && key != -1 || gameState != 1) {
			// Outside play and menus only state 15 takes keys, with up and down mapped to 2 and 8
			// for update().
			if (gameState != 1 && gameState < 101) {
				if (gameState == 15) {
					keyHeld = true;
					keyCode = key;
					if (gameAction == DOWN) {
						keyCode = KEY_NUM8;
					}
					if (gameAction == UP) {
						keyCode = KEY_NUM2;
					}
				}
			} else {
				keyHeld = true;
				keyCode = key;
				switch (key) {
				case -4:
					keyCode = -4;
					keyHeld = true;
					break;
				case -1:
					keyCode = -1;
					keyHeld = true;
					break;
				case KEY_NUM1:
				case KEY_NUM3:
					// KEY_NUM1 and KEY_NUM3 stay as keyCode for update(); in the air they also set
					// pendingAction.
					if (verticalVel != 0) {
						pendingAction = true;
					}
					break;
				// Key 2 becomes UP on the ground; in the air it sets pendingAction and is dropped
				// by clearing keyHeld.
				case KEY_NUM2:
					if (verticalVel != 0) {
						pendingAction = true;
						keyHeld = false;
						break;
					}
					keyCode = UP;
					keyHeld = true;
					break;
				case KEY_NUM4:
					// Walking keys start the two-frame walk loop when standing, and always record
					// it as the range to use after landing.
					if (gameState < 101) {
						if (playerState == 0) {
							animStartFrame = 1;
							animFrame = 1;
							animEndFrame = 2;
						}
						pendingAnimStart = 1;
						pendingAnimEnd = 2;
					}
					keyCode = LEFT;
					keyHeld = true;
					break;
				case KEY_NUM5:
					keyCode = FIRE;
					keyHeld = true;
					break;
				case KEY_NUM6:
					if (gameState < 101) {
						if (playerState == 0) {
							animStartFrame = 1;
							animFrame = 1;
							animEndFrame = 2;
						}
						pendingAnimStart = 1;
						pendingAnimEnd = 2;
					}
					keyCode = RIGHT;
					keyHeld = true;
					break;
				case KEY_NUM7:
					break;
				case KEY_NUM8:
					keyCode = DOWN;
					keyHeld = true;
					break;
				// Other keys go by their game action, so arrow keys work like the number keys and
				// GAME_A acts as UP.
				default:
					switch (gameAction) {
					case UP:
						if (verticalVel != 0) {
							pendingAction = true;
							keyHeld = false;
							break;
						}
						keyCode = UP;
						keyHeld = true;
						break;
					case LEFT:
						if (gameState < 101) {
							if (playerState == 0) {
								animStartFrame = 1;
								animFrame = 1;
								animEndFrame = 2;
							}
							pendingAnimStart = 1;
							pendingAnimEnd = 2;
						}
						keyCode = LEFT;
						keyHeld = true;
						break;
					case RIGHT:
						if (gameState < 101) {
							if (playerState == 0) {
								animStartFrame = 1;
								animFrame = 1;
								animEndFrame = 2;
							}
							pendingAnimStart = 1;
							pendingAnimEnd = 2;
						}
						keyCode = RIGHT;
						keyHeld = true;
						break;
					case DOWN:
						keyCode = DOWN;
						keyHeld = true;
						break;
					case FIRE:
						keyCode = FIRE;
						keyHeld = true;
						break;
					case GAME_A:
						keyCode = UP;
						keyHeld = true;
						break;
					default:
						break;
					}
					break;
				}
			}
			return;
		}
		// soft key during play opens the pause menu
		nextState = gameState;
		fromGame = true;
		enterState((byte) 105);
	}

	/**
	 * In menus every action happens on release, through handleMenuKey() using the keyCode latched
	 * on press. In play it unlatches the key and returns a standing player from the walk loop to
	 * the standing frame.
	 */
	public void keyReleased(int key) {
		if (gameState >= 101) {
			handleMenuKey();
			redraw = true;
			return;
		}
		if (playerState == 4) {
			return;
		}
		keyHeld = false;
		switch (keyCode) {
		case LEFT:
		case RIGHT:
		case KEY_NUM4:
		case KEY_NUM6:
			if (playerState == 0) {
				animStartFrame = 0;
				animFrame = 0;
				animEndFrame = 0;
			}
			pendingAnimStart = 0;
			pendingAnimEnd = 0;
			break;
		case DOWN:
			// Releasing DOWN from playerState 3 returns to standing.
			if (playerState == 3) {
				animStartFrame = 0;
				animFrame = 0;
				animEndFrame = 0;
				playerState = 0;
			}
			break;
		default:
			break;
		}
	}

	// Queues a sound; it is started from the game thread
	public void playSound(byte sound, byte loops) {
		// A later request before run() handles it replaces an earlier one.
		this.queuedSound = sound;
		this.queuedLoops = loops;
	}

	/**
	 * Called by run(): starts the queued sound only for numbers 0 to 5 other than 1 and only when
	 * music is on, stopping the previous one first; other numbers are dropped.
	 */
	public void startQueuedSound() {
		byte sound = this.queuedSound;
		byte loops = this.queuedLoops;
		if (sounds == null) {
			return;
		}
		if (sound <= 5) {
			if (sound == 1) {
				return;
			}
			if (!musicOn) {
				return;
			}
			stopSound();
			try {
				sounds[sound].setLoopCount(loops);
				sounds[sound].start();
			} catch (Exception e) {
			}
			playingSound = sound;
		}
	}

	/**
	 * Stops the last started sound and forgets it; exceptions from the player are ignored.
	 */
	public void stopSound() {
		if (playingSound == -1) {
			return;
		}
		if (sounds == null) {
			return;
		}
		try {
			if (playingSound <= 5) {
				sounds[playingSound].stop();
			}
		} catch (Exception e) {
		}
		playingSound = -1;
	}

	/**
	 * Reads /t.txt: a first line that is skipped, the string count, the line height (0 means the
	 * font's height), then that many lines into texts.
	 */
	public void loadText() {
		try {
			InputStream stream = getClass().getResourceAsStream("/t.txt");
			readLine(stream);
			int count = Integer.parseInt(readLine(stream));
			lineHeight = Integer.parseInt(readLine(stream));
			if (lineHeight == 0) {
				lineHeight = font.getHeight();
			}
			texts = new String[count];
			for (int i = 0; i < count; i++) {
				texts[i] = readLine(stream);
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("1 " + e.toString());
		}
	}

	/**
	 * Reads one line up to LF, dropping CR bytes, and decodes it; an empty line gives an empty
	 * string, end of stream with nothing read gives null, and an exception gives "x".
	 */
	public String readLine(InputStream stream) throws IOException {
		String line;
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int read;
			while ((read = stream.read()) != -1 && read != 10) {
				if (read != 13) {
					buffer.write(read);
				}
			}
			buffer.close();
			byte[] bytes = buffer.toByteArray();
			if (bytes.length > 0) {
				line = decodeUtf(bytes);
			} else if (read != -1) {
				line = "";
			} else {
				line = null;
			}
		} catch (Exception e) {
			System.out.println("2 " + e.toString());
			return "x";
		}
		return line;
	}

	// Decodes UTF-8 bytes by prefixing the length and reading them as modified UTF
	public static String decodeUtf(byte[] bytes) {
		// readUTF() expects a two-byte big-endian length first, so 5 bytes get the prefix 0x00
		// 0x05; bytes that are not valid modified UTF-8 give null.
		if (bytes == null) {
			return null;
		}
		try {
			int length = bytes.length;
			byte[] data = new byte[length + 2];
			data[0] = (byte) (length >>> 8);
			data[1] = (byte) length;
			System.arraycopy(bytes, 0, data, 2, length);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			return new DataInputStream(stream).readUTF();
		} catch (Exception e) {
			System.out.println("3 " + e.toString());
			return null;
		}
	}

	protected void showNotify() {
	}

	/**
	 * Losing the display during play opens the pause menu, as the soft keys do.
	 */
	protected void hideNotify() {
		if (gameState == 1) {
			nextState = gameState;
			fromGame = true;
			enterState((byte) 105);
		}
	}

	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Loop of about 20 frames a second: update() for states below 20, a synchronous repaint, the
	 * queued sound start and stop, then a sleep for the rest of 50 ms. When running turns false
	 * through state 108, it frees resources and exits the MIDlet.
	 */
	public void run() {
		running = true;
		int frameDelay = 50;
		frameCount = 0;
		while (running) {
			long frameStart = System.currentTimeMillis();
			try {
				if (gameState < 20) {
					update();
				}
			} catch (Exception e) {
				System.out.println("update exception");
			}
			try {
				// serviceRepaints() waits for paint(), so state changes made while painting are
				// done before sounds are handled and before the next update.
				repaint();
				serviceRepaints();
			} catch (Exception e) {
				System.out.println("paint exception " + e.toString());
			}
			if (queuedSound != -1) {
				startQueuedSound();
				queuedSound = -1;
			}
			if (soundCmd != -1) {
				stopSound();
				soundCmd = -1;
			}
			long elapsed = System.currentTimeMillis() - frameStart;
			frameCount++;
			// Frames slower than 50 ms skip the sleep, with no catching up.
			if (elapsed < frameDelay && running) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception e) {
					System.out.println("ex");
				}
			}
		}
		gameThread = null;
		releaseAll();
		clearMenu();
		System.gc();
		midlet.exitApp();
	}

	/**
	 * Acts once per release on the key latched in keyCode: menu navigation, leaving info screens,
	 * six-character name entry, help paging, and skipping the intro or leaving the ending.
	 */
	public void handleMenuKey() {
		if (keyHeld) {
			keyHeld = false;
			switch (gameState) {
			case 105:
				switch (keyCode) {
				case -4:
				case -1:
				case FIRE:
					redraw = true;
					selectMenuItem();
					break;
				case UP:
					// UP and DOWN wrap around the ends of the menu.
					if (menuIndex == 0) {
						menuIndex = (byte) (menuItems.length - 1);
					} else {
						menuIndex--;
					}
					redraw = true;
					break;
				case DOWN:
					if (menuIndex == menuItems.length - 1) {
						menuIndex = 0;
					} else {
						menuIndex++;
					}
					redraw = true;
					break;
				default:
					break;
				}
				break;
			case 109:
				playSound((byte) 12, (byte) 1);
				overlayImage = null;
				imageTmp = null;
				System.gc();
				redraw = true;
				gameState = 105;
				break;
			case 111:
				playSound((byte) 12, (byte) 1);
				redraw = true;
				gameState = 105;
				if (imageTmp != null) {
					playSound((byte) 4, (byte) -1);
				}
				break;
			case 112:
				// high score name entry
				redraw = true;
				switch (keyCode) {
				case -4: {
					playSound((byte) 12, (byte) 1);
					SaveStore store = new SaveStore();
					// The name and score are written to the save store, and the score table
					// follows.
					store.addScore(nameBuffer.toString(), score);
					store.close();
					store = null;
					nameBuffer = null;
					System.gc();
					menuIndex = 0;
					gameState = 111;
					redraw = true;
					break;
				}
				case -1:
					// Caps toggles the case of the letter under the cursor and of later edits.
					capsLock = !capsLock;
					if (capsLock) {
						nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
					} else {
						nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
					}
					playSound((byte) 12, (byte) 1);
					break;
				// UP steps the letter back with a space between A and Z, so A goes to space and
				// space goes to Z; DOWN goes the other way.
				case UP:
					if (capsLock) {
						if (nameBuffer.charAt(menuIndex) == 'A') {
							nameBuffer.setCharAt(menuIndex, ' ');
							break;
						}
						if (nameBuffer.charAt(menuIndex) == ' ') {
							nameBuffer.setCharAt(menuIndex, 'Z');
							break;
						}
						nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) - 1));
						break;
					}
					if (nameBuffer.charAt(menuIndex) == 'a') {
						nameBuffer.setCharAt(menuIndex, ' ');
						break;
					}
					if (nameBuffer.charAt(menuIndex) == ' ') {
						nameBuffer.setCharAt(menuIndex, 'z');
						break;
					}
					nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) - 1));
					break;
				case LEFT:
					// The cursor stays within positions 0 to 5, and the letter it reaches takes
					// the current case.
					if (menuIndex > 0) {
						menuIndex--;
					}
					if (capsLock) {
						nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
						break;
					}
					nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
					break;
				case RIGHT:
					if (menuIndex != 5) {
						menuIndex++;
					}
					if (capsLock) {
						nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
						break;
					}
					nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
					break;
				case DOWN:
					if (capsLock) {
						if (nameBuffer.charAt(menuIndex) == 'Z') {
							nameBuffer.setCharAt(menuIndex, ' ');
							break;
						}
						if (nameBuffer.charAt(menuIndex) == ' ') {
							nameBuffer.setCharAt(menuIndex, 'A');
							break;
						}
						nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) + 1));
						break;
					}
					if (nameBuffer.charAt(menuIndex) == 'z') {
						nameBuffer.setCharAt(menuIndex, ' ');
						break;
					}
					if (nameBuffer.charAt(menuIndex) == ' ') {
						nameBuffer.setCharAt(menuIndex, 'a');
						break;
					}
					nameBuffer.setCharAt(menuIndex, (char) (nameBuffer.charAt(menuIndex) + 1));
					break;
				default:
					break;
				}
				break;
			case 117:
				switch (keyCode) {
				case -4:
					// The -4 key pages forward while counter is below lastPage; on the last page,
					// where lastPage is 0, it returns to nextState and drops the page offsets.
					if (counter < lastPage) {
						counter++;
						break;
					}
					playSound((byte) 12, (byte) 1);
					wrapOffsets = null;
					System.gc();
					gameState = nextState;
					break;
				case -1:
					if (counter > 0) {
						counter--;
					}
					break;
				default:
					break;
				}
				redraw = true;
				break;
			case 118:
				if (keyCode == KEY_NUM0) {
					// skip the intro
					playSound((byte) 12, (byte) 1);
					introBack = null;
					truckImage = null;
					treeImage = null;
					monkeyImage = null;
					System.gc();
					loadSprites();
					gameState = 107;
					nextState = 23;
					counter = 0;
				}
				break;
			case 119:
				gameState = 122;
				redraw = true;
				break;
			case 123:
				// The ending takes a key only once its script reaches step 40, then goes to
				// nextState, set to the high-score check.
				if (playerState == 40) {
					playSound((byte) 12, (byte) 1);
					introBack = null;
					truckImage = null;
					mitchSprite = null;
					treeImage = null;
					monkeyImage = null;
					overlayImage = null;
					imageTmp = null;
					System.gc();
					gameState = nextState;
					counter = 0;
				}
				break;
			default:
				break;
			}
		}
		// Transition 107 always repaints.
		if (gameState == 107) {
			redraw = true;
		}
	}

	/**
	 * Draws the menu-range states and also runs their scripts: splash timers, intro and ending
	 * animations, fades, the high-score lookup and the state changes between them. The labelled
	 * block draws the background; states that leave the switch with a plain break also get the
	 * grey box and centred image at its end.
	 */
	public void paintMenu(Graphics graphics) {
		if (!redraw) {
			return;
		}
		graphics.setClip(0, 0, 132, 176);
		drawBackground: {
			switch (gameState) {
			case 105:
			case 111:
			case 112:
			case 117:
			case 119:
			case 122:
				// The title image and its looping sound load once when the main menu appears; from
				// the pause menu the game scene is the background instead.
				if (imageTmp == null && !fromGame) {
					try {
						menuTicks = 0;
						counter = 0;
						imageTmp = Image.createImage("/title.jpg");
					} catch (Exception e) {
						System.out.println("Cannot load logo " + e.toString());
					}
					playSound((byte) 4, (byte) -1);
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, 132, 176);
				if (imageTmp != null) {
					graphics.drawImage(imageTmp, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
				}
				if (gameState == 119) {
					redraw = false;
					return;
				}
				break drawBackground;
			case 107:
				return;
			case 113:
				if (imageTmp == null) {
					try {
						imageTmp = Image.createImage("/iii.png");
					} catch (Exception e) {
					}
				}
				// Plain break: 113 and 114 go on to the grey box and image after the switch.
				break;
			case 114:
				break;
			case 115:
				// Fades from grey level counter to black, 20 per paint, then enters 113.
				graphics.setColor(counter, counter, counter);
				graphics.fillRect(0, 0, 132, 176);
				counter -= 20;
				if (counter <= 0) {
					counter = 0;
					gameState = 113;
				}
				break drawBackground;
			case 118:
				if (introBack == null) {
					try {
						introBack = Image.createImage("/intro.png");
						truckImage = Image.createImage("/truck.png");
						monkeyImage = Image.createImage("/imonkey.png");
						treeImage = Image.createImage("/itree.png");
						playerState = 0;
						introX = 132;
						introState = 0;
						introCol = 65;
						introRow = 140;
						introY = 131;
						monkeyX = 97;
						monkeyY = -28;
						animTick = 0;
						playSound((byte) 5, (byte) 1);
					} catch (Exception e) {
					}
				}
				break drawBackground;
			case 120:
				if (imageTmp == null) {
					try {
						imageTmp = Image.createImage("/logo.png");
					} catch (Exception e) {
					}
					// stateTime is 0 when the logo failed to load, so the 1 s check passes at
					// once; state 121 does the same with its 2.5 s wait.
					stateTime = System.currentTimeMillis();
					if (imageTmp == null) {
						stateTime = 0L;
					}
				}
				if (System.currentTimeMillis() - stateTime > 1000L) {
					imageTmp = null;
					System.gc();
					gameState = 121;
					return;
				}
				break drawBackground;
			case 121:
				if (imageTmp == null) {
					try {
						imageTmp = Image.createImage("/cherry.png");
					} catch (Exception e) {
					}
					stateTime = System.currentTimeMillis();
					if (imageTmp == null) {
						stateTime = 0L;
					}
				}
				if (System.currentTimeMillis() - stateTime > 2500L) {
					imageTmp = null;
					System.gc();
					gameState = 119;
					return;
				}
				break drawBackground;
			case 123:
				// ending sequence images
				if (introBack == null) {
					try {
						// Each scene of the ending starts with introBack null, which triggers this
						// load; step 20 reuses the intro's background, truck and tree with a
						// different monkey strip.
						switch (playerState) {
						case 0:
							mitchSprite = null;
							monkeySprite = 0;
							System.gc();
							introBack = Image.createImage("/oflat.png");
							imageTmp = null;
							System.gc();
							imageTmp = Image.createImage("/oplayer.png");
							monkeyImage = Image.createImage("/omonkey0.png");
							introTime = System.currentTimeMillis();
							break;
						case 10:
							introBack = null;
							System.gc();
							introBack = Image.createImage("/oflat2.png");
							if (monkeyImage == null) {
								monkeyImage = Image.createImage("/omonkey0.png");
							}
							monkeyY = -22;
							monkeySprite = 0;
							introRow = 0;
							break;
						case 20:
							monkeySprite = 0;
							introCol = 65;
							introRow = 140;
							introX = 33;
							introY = 131;
							introState = 2;
							introBack = null;
							truckImage = null;
							monkeyImage = null;
							treeImage = null;
							mitchSprite = null;
							System.gc();
							introBack = Image.createImage("/intro.png");
							truckImage = Image.createImage("/truck.png");
							monkeyImage = Image.createImage("/omonkey.png");
							treeImage = Image.createImage("/itree.png");
							imageTmp = Image.createImage("/done.png");
							introTime = System.currentTimeMillis();
							break;
						default:
							break;
						}
					} catch (Exception e) {
					}
				}
				break drawBackground;
			default:
				break drawBackground;
			}
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 132, 176);
			graphics.setColor(counter, counter, counter);
			graphics.fillRect(26, 82, 80, 13);
			graphics.drawImage(imageTmp, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
		}
		switch (gameState) {
		case 110: {
			SaveStore store = new SaveStore();
			// getRank() gives -1 when the score does not enter the table; playerX is borrowed to
			// hold the result.
			playerX = store.getRank(score);
			store.close();
			store = null;
			System.gc();
			if (playerX != -1) {
				gameState = 112;
				capsLock = true;
				// Six spaces: the name is edited in place, one character at a time.
				nameBuffer = new StringBuffer("      ");
				menuIndex = 0;
			} else {
				gameState = 111;
			}
			redraw = true;
			return;
		}
		case 111:
		case 112:
		case 117:
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, 132, 176);
			break;
		case 113:
			// Brightness rises 20 per paint to 255 and holds for 1 s; state 114 then lowers it
			// again and returns to the menu.
			if (counter == 255) {
				if (System.currentTimeMillis() - stateTime > 1000L) {
					gameState = 114;
				}
			} else {
				counter += 20;
				if (counter >= 255) {
					stateTime = System.currentTimeMillis();
					counter = 255;
				}
			}
			return;
		case 114:
			counter -= 20;
			if (counter <= 0) {
				overlayImage = null;
				imageTmp = null;
				System.gc();
				gameState = 105;
			}
			return;
		case 118:
			// intro: the truck arrives and the monkey climbs down
			graphics.drawImage(introBack, 0, 0, 0);
			// Intro script, one step per playerState value: the truck drives in to x 33, the
			// monkey drops to y 62 and pauses, then moves, and finally the truck leaves left while
			// the monkey climbs out of the top, after which a 107 transition leads to level
			// loading.
			animTick++;
			switch (playerState) {
			case 0:
				if (introX > 33) {
					introX -= 2;
				}
				if (introX <= 33) {
					introX = 33;
					introTime = System.currentTimeMillis();
					introState = 1;
					monkeySprite = 1;
					playerState = 1;
				}
				// introState picks the truck frame and toggles on every fourth paint.
				if (animTick >= 4) {
					if (introState == 0) {
						introState = 1;
						break;
					}
					introState = 0;
				}
				break;
			case 1:
				if (monkeyY < 62) {
					monkeyY += 4;
				}
				if (monkeyY >= 62) {
					monkeyY = 62;
				}
				if (monkeyY >= 62) {
					if (System.currentTimeMillis() - introTime > 500L) {
						playerState = 2;
					}
					break;
				}
				if (animTick >= 4) {
					if (monkeySprite == 1) {
						monkeySprite = 2;
						break;
					}
					monkeySprite = 1;
				}
				break;
			case 2:
				introTime = System.currentTimeMillis();
				introState = 2;
				playerState = 3;
				break;
			case 3:
				if (monkeyY < 62) {
					monkeyY += 4;
				}
				if (monkeyY >= 62) {
					monkeyY = 62;
				}
				if (monkeyY == 62) {
					if (System.currentTimeMillis() - introTime > 500L) {
						monkeySprite = 0;
						playerState = 4;
					}
					break;
				}
				if (animTick >= 4) {
					if (monkeySprite == 1) {
						monkeySprite = 2;
						break;
					}
					monkeySprite = 1;
				}
				break;
			case 4:
				if (monkeyY < 78) {
					monkeyY += 2;
				}
				if (monkeyY >= 78) {
					monkeyY = 78;
				}
				if (monkeyX > 68) {
					monkeyX -= 2;
				}
				if (monkeyX >= 68) {
					monkeyX = 68;
				}
				if (introRow > 115) {
					introRow--;
					break;
				}
				playerState = 5;
				break;
			case 5:
				if (introRow < 122) {
					introRow++;
					break;
				}
				playerState = 6;
				break;
			case 6:
				introState = 0;
				if (monkeyY < 133) {
					monkeyY += 2;
				}
				if (monkeyY >= 133) {
					monkeyY = 133;
					introCol += 2;
					introRow -= 5;
					playerState = 7;
				}
				break;
			case 7:
				if (monkeyY > 78) {
					monkeyY -= 2;
					introRow -= 2;
				}
				if (monkeyY <= 78) {
					introRow += 78 - monkeyY;
					monkeyY = 78;
					playerState = 8;
				}
				break;
			case 8:
				if (introX + 64 >= 0) {
					introX -= 2;
				}
				if (animTick >= 4) {
					if (introState == 0) {
						introState = 1;
					} else {
						introState = 0;
					}
				}
				if (monkeyX != 97) {
					if (monkeyY > 62) {
						monkeyY -= 2;
						introRow -= 2;
					}
					if (monkeyY <= 62) {
						introRow += 62 - monkeyY;
						monkeyY = 62;
					}
					if (monkeyX < 97) {
						introCol += 2;
						monkeyX += 2;
					}
					if (monkeyX >= 97) {
						introCol -= 97 - monkeyX;
						monkeyX = 97;
					}
				} else {
					if (monkeySprite == 0) {
						monkeySprite = 1;
					}
					monkeyY -= 2;
					introRow -= 2;
					if (animTick >= 4) {
						if (monkeySprite == 1) {
							monkeySprite = 2;
						} else {
							monkeySprite = 1;
						}
					}
				}
				if (introX + 64 < 0 && monkeyY + 26 < 0) {
					introBack = null;
					truckImage = null;
					monkeyImage = null;
					treeImage = null;
					overlayImage = null;
					imageTmp = null;
					System.gc();
					loadSprites();
					gameState = 107;
					nextState = 23;
					counter = 0;
					return;
				}
				break;
			default:
				break;
			}
			// Frame 0 is drawn behind the truck, the climbing frames in front of it.
			if (monkeySprite == 0) {
				graphics.setClip(monkeyX, monkeyY, 30, 26);
				graphics.drawImage(monkeyImage, monkeyX, monkeyY - monkeySprite * 26, 0);
				graphics.setClip(0, 0, 132, 176);
			}
			graphics.setClip(introX, introY, 64, 41);
			graphics.drawImage(truckImage, introX, introY - introState * 41, 0);
			if (monkeySprite != 0) {
				graphics.setClip(monkeyX, monkeyY, 30, 26);
				graphics.drawImage(monkeyImage, monkeyX, monkeyY - monkeySprite * 26, 0);
				graphics.setClip(0, 0, 132, 176);
			}
			if (animTick >= 4) {
				animTick = 0;
			}
			redraw = true;
			return;
		case 120:
		case 121:
			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, 132, 176);
			graphics.drawImage(imageTmp, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 122:
			counter += 536870912;
			if (counter == -1073741824) {
				gameState = 105;
			}
			return;
		case 123:
			// ending sequence
			if (introBack != null) {
				// Step 10 scrolls the background vertically by drawing it twice, 176 pixels apart,
				// offset by introRow.
				if (playerState != 10) {
					graphics.drawImage(introBack, 0, 0, 0);
				} else {
					graphics.drawImage(introBack, 0, -introRow, 0);
					graphics.drawImage(introBack, 0, 176 - introRow, 0);
				}
			}
			animTick++;
			switch (playerState) {
			case 0:
				// After 1 s the monkey toggles frames on every fourth paint, and after 4 s step 10
				// begins.
				if (System.currentTimeMillis() - introTime > 1000L && animTick >= 4) {
					animTick = 0;
					if (monkeySprite == 0) {
						monkeySprite = 1;
					} else {
						monkeySprite = 0;
					}
				}
				if (imageTmp != null) {
					graphics.drawImage(imageTmp, 40, 8, 0);
				}
				graphics.setClip(75, 17 - 2 * monkeySprite, 32, 22);
				if (monkeyImage != null) {
					graphics.drawImage(monkeyImage, 75, -27 - 2 * monkeySprite, 0);
				}
				if (System.currentTimeMillis() - introTime > 4000L) {
					introBack = null;
					mitchSprite = null;
					overlayImage = null;
					imageTmp = null;
					playerState = 10;
				}
				return;
			case 10:
				// introRow wraps to 1 at 176, and the step ends once the monkey passes below the
				// screen.
				introRow += 2;
				monkeyY += 2;
				if (introRow >= 176) {
					introRow = 1;
				}
				if (monkeyY >= 176) {
					playerState = 20;
					introBack = null;
					mitchSprite = null;
				}
				if (animTick >= 4) {
					animTick = 0;
					if (monkeySprite == 0) {
						monkeySprite = 1;
					} else {
						monkeySprite = 0;
					}
				}
				if (monkeyY + 22 >= 0) {
					if (monkeyY < 0) {
						graphics.setClip(22, 0, 32, 22 + monkeyY);
					} else {
						graphics.setClip(22, monkeyY, 32, 22);
					}
					graphics.drawImage(monkeyImage, 22, monkeyY - monkeySprite * 22, 0);
				}
				return;
			case 20:
				if (System.currentTimeMillis() - introTime > 1000L) {
					playerState = 24;
				}
				break;
			case 24:
				if (introRow > 115) {
					introRow--;
					break;
				}
				playerState = 25;
				break;
			case 25:
				if (introRow < 122) {
					introRow++;
					break;
				}
				introState = 0;
				playerState = 28;
				break;
			case 28:
				// The truck leaves left at 2 pixels per paint; then a picture slides down to y 15,
				// and 600 ms later the script reaches step 40, when a key is accepted.
				if (introX + 64 >= 0) {
					introX -= 2;
					introCol -= 2;
				}
				if (animTick >= 4) {
					if (introState == 0) {
						introState = 1;
					} else {
						introState = 0;
					}
				}
				if (introX + 64 < 0) {
					introY = -22;
					playerState = 30;
				}
				break;
			case 30:
				introY++;
				if (introY >= 15) {
					introY = 15;
					playerState = 31;
					introTime = System.currentTimeMillis();
				}
				break;
			case 31:
				if (System.currentTimeMillis() - introTime > 600L) {
					playerState = 32;
					introTime = System.currentTimeMillis();
				}
				break;
			case 32:
				playerState = 40;
				break;
			default:
				break;
			}
			graphics.setClip(82, 131, 46, 41);
			graphics.drawImage(monkeyImage, 82, 131 - monkeySprite * 41, 0);
			graphics.setClip(0, 0, 132, 176);
			graphics.setColor(0);
			if (animTick >= 4) {
				monkeySprite++;
				if (monkeySprite == 4) {
					monkeySprite = 0;
				}
			}
			graphics.setClip(introX, introY, 64, 41);
			graphics.drawImage(truckImage, introX, introY - introState * 41, 0);
			graphics.setClip(0, 0, 132, 176);
			if (playerState >= 30) {
				graphics.drawImage(imageTmp, 6, introY, 0);
			}
			if (animTick >= 4) {
				animTick = 0;
			}
			redraw = true;
			return;
		default:
			break;
		}
		graphics.setFont(font);
		switch (gameState) {
		case 105: {
			if (menuItems == null) {
				redraw = true;
				return;
			}
			graphics.setColor(255, 255, 255);
			graphics.setClip(0, 0, 132, 176);
			// Items are centred vertically with lineHeight + 5 spacing: 8 items with lineHeight 12
			// start at (176 - 7 * 17) / 2 = 28.
			int top = (176 - (menuItems.length - 1) * (lineHeight + 5)) / 2;
			int selectedWidth = 0;
			for (int item = 0; item < menuItems.length; item++) {
				// Types 2 and 3 show the music or sound flag by appending texts[12] when on and
				// texts[13] when off.
				if (menuTypes[item] == 2) {
					if (musicOn) {
						drawOutlined(graphics, font, menuItems[item] + texts[12], 66, top + item * (lineHeight + 5),
								Graphics.TOP | Graphics.HCENTER);
						if (item == menuIndex) {
							selectedWidth = font.stringWidth(menuItems[item] + texts[12]);
						}
					} else {
						drawOutlined(graphics, font, menuItems[item] + texts[13], 66, top + item * (lineHeight + 5),
								Graphics.TOP | Graphics.HCENTER);
						if (item == menuIndex) {
							selectedWidth = font.stringWidth(menuItems[item] + texts[13]);
						}
					}
				} else if (menuTypes[item] == 3) {
					if (soundOn) {
						drawOutlined(graphics, font, menuItems[item] + texts[12], 66, top + item * (lineHeight + 5),
								Graphics.TOP | Graphics.HCENTER);
						if (item == menuIndex) {
							selectedWidth = font.stringWidth(menuItems[item] + texts[12]);
						}
					} else {
						drawOutlined(graphics, font, menuItems[item] + texts[13], 66, top + item * (lineHeight + 5),
								Graphics.TOP | Graphics.HCENTER);
						if (item == menuIndex) {
							selectedWidth = font.stringWidth(menuItems[item] + texts[13]);
						}
					}
				} else {
					drawOutlined(graphics, font, menuItems[item], 66, top + item * (lineHeight + 5),
							Graphics.TOP | Graphics.HCENTER);
					if (item == menuIndex) {
						selectedWidth = font.stringWidth(menuItems[item]);
					}
				}
				if (item == menuIndex) {
					// The cursor sprite sits 15 pixels left of the selected item's centred text.
					frameSprites[0].setPosition(66 - selectedWidth / 2 - 15, 3 + top + item * (lineHeight + 5));
					frameSprites[0].setFrame(0);
					frameSprites[0].setTransform(Sprite.TRANS_NONE);
					frameSprites[0].paint(graphics);
				}
			}
			redraw = false;
			break;
		}
		case 108:
			// State 108 stops the loop; run() then releases everything and exits.
			running = false;
			break;
		case 111: {
			// high score table
			graphics.setColor(255, 255, 255);
			int titleY = 10;
			graphics.drawLine(122, titleY + lineHeight / 2, 132, titleY + lineHeight / 2);
			// The title is right-aligned at x 119, with rules filling the space on both sides.
			graphics.drawLine(0, titleY + lineHeight / 2, 116 - font.stringWidth(texts[9]), titleY + lineHeight / 2);
			drawOutlined(graphics, font, texts[9], 119, titleY, Graphics.TOP | Graphics.RIGHT);
			SaveStore store = new SaveStore();
			for (int rank = 0; rank < 5; rank++) {
				graphics.setColor(16777215);
				graphics.drawString("" + (rank + 1), 2, 25 + rank * (lineHeight + 3), Graphics.TOP | Graphics.LEFT);
				graphics.drawString(store.getScore(rank), 127, 25 + rank * (lineHeight + 3),
						Graphics.TOP | Graphics.RIGHT);
				graphics.drawString(store.getName(rank), 15, 25 + rank * (lineHeight + 3),
						Graphics.TOP | Graphics.LEFT);
			}
			store.close();
			store = null;
			System.gc();
			redraw = false;
			break;
		}
		case 112: {
			graphics.setColor(255, 255, 255);
			graphics.setFont(font);
			graphics.drawString(texts[24] + score, 66, 10, Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(texts[17], 66, 10 + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
			int charWidth = font.charWidth('A');
			// Letters sit two character widths apart and are centred: with charWidth 7 the row is
			// 84 wide and starts at x 24, so position 3 is at x 66.
			int totalWidth = charWidth * 6 * 2;
			for (int pos = 0; pos < 6; pos++) {
				if (pos == menuIndex) {
					graphics.setColor(200, 0, 10);
					// A blank under the cursor gets an underline so the position stays visible.
					if (nameBuffer.charAt(pos) == ' ') {
						graphics.drawLine((132 - totalWidth) / 2 + pos * charWidth * 2, 88 + 2 * lineHeight,
								(132 - totalWidth) / 2 + pos * charWidth * 2 + charWidth, 88 + 2 * lineHeight);
					}
				} else {
					graphics.setColor(255, 255, 255);
				}
				graphics.drawString(String.valueOf(nameBuffer.charAt(pos)), (132 - totalWidth) / 2 + pos * charWidth * 2,
						88 + lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			graphics.setColor(255, 255, 255);
			graphics.drawString("Ok", 129, 176 - lineHeight - 2, Graphics.TOP | Graphics.RIGHT);
			if (capsLock) {
				graphics.drawString(texts[26], 3, 176 - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawString(texts[25], 3, 176 - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
			redraw = false;
			break;
		}
		case 117:
			// paged help text
			if (wrapOffsets == null) {
				wrapOffsets = new int[30];
				for (int i = 0; i < 30; i++) {
					wrapOffsets[i] = -1;
				}
			}
			// Only 30 page offsets are kept, so a page number past 29 restarts at 0.
			if (counter > 29) {
				counter = 0;
			}
			// drawWrapped() returns the next page number, or 0 on the last page, so counter <
			// lastPage means another page follows.
			lastPage = (byte) drawWrapped(graphics, texts[helpTextIndex], 5, 3, 122, 176 - 2 * lineHeight, counter,
					Graphics.TOP | Graphics.HCENTER);
			graphics.setColor(16777215);
			if (counter != 0) {
				graphics.drawString(texts[18], 3, 176 - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
			}
			if (counter < lastPage) {
				graphics.drawString(texts[19], 129, 176 - lineHeight - 2, Graphics.TOP | Graphics.RIGHT);
			} else {
				graphics.drawString(texts[7], 129, 176 - lineHeight - 2, Graphics.TOP | Graphics.RIGHT);
			}
			redraw = false;
			return;
		default:
			break;
		}
	}

	/**
	 * Runs the chosen item by its type code in menuTypes, which equals the index of its label in
	 * texts except for the pause-only 8 (resume) and 9 (end game).
	 */
	private void selectMenuItem() {
		System.gc();
		redraw = true;
		counter = 0;
		switch (menuTypes[menuIndex]) {
		case 0:
			// new game
			stopSound();
			// New game counts as having a save from now on; after the closing transition the intro
			// (118) plays before level 0 loads.
			hasSave = true;
			levelIndex = 0;
			lives = 3;
			score = 0;
			gameState = 107;
			nextState = 118;
			counter = 0;
			releaseImages();
			loadSprites();
			break;
		case 1: {
			// continue from the saved level
			stopSound();
			SaveStore store = new SaveStore();
			// Continue starts at the level stored by the last loadLevel(), with score 0 and three
			// lives.
			levelIndex = store.readByte((byte) 1);
			store.close();
			store = null;
			System.gc();
			score = 0;
			lives = 3;
			gameState = 107;
			nextState = 23;
			counter = 0;
			releaseImages();
			loadSprites();
			break;
		}
		case 2:
			musicOn = !musicOn;
			if (musicOn) {
				playSound((byte) 4, (byte) 1);
				break;
			}
			// Turning music off asks run() to stop the current sound.
			soundCmd = 1;
			break;
		case 3:
			soundOn = !soundOn;
			break;
		case 4:
			gameState = 117;
			nextState = 105;
			// Both help items page through one entry of texts (16 or 11) and return to the menu.
			helpTextIndex = 16;
			break;
		case 5:
			gameState = 117;
			nextState = 105;
			helpTextIndex = 11;
			break;
		case 6:
			gameState = 111;
			break;
		case 7: {
			// save settings and quit
			SaveStore store = new SaveStore();
			store.writeFlag((byte) 2, musicOn);
			store.writeFlag((byte) 3, soundOn);
			store.close();
			store = null;
			System.gc();
			// 108 makes the next menu paint stop the loop.
			gameState = 108;
			break;
		}
		case 8:
			// resume
			clearMenu();
			needRedraw = true;
			// Shifts the level timer's start by the time spent paused, measured from the stateTime
			// set when the pause menu opened.
			levelStartTime += System.currentTimeMillis() - stateTime;
			gameState = 1;
			break;
		case 9:
			// end game
			clearMenu();
			// Ending the game runs a closing transition with no lives left, which leads to the
			// game-over text.
			lives = 0;
			counter = 0;
			gameState = 22;
			break;
		default:
			break;
		}
	}

	// Switches to a menu state and builds the main or pause menu
	private void enterState(byte state) {
		// Main menu: 8 items with a save and 7 without; after the new-game item and the optional
		// continue item, the labels are texts[2] to texts[7], each typed with its own text index.
		// counter only sizes the arrays here and is set to 255 at the end.
		gameState = state;
		introBack = null;
		if (!fromGame) {
			counter = 8;
			if (!hasSave) {
				counter = 7;
			}
			menuItems = new String[counter];
			menuTypes = new byte[counter];
			menuItems[0] = texts[0];
			menuTypes[0] = 0;
			int textIdx;
			int slot;
			if (counter == 8) {
				menuItems[1] = texts[1];
				menuTypes[1] = 1;
				textIdx = 2;
				slot = 2;
			} else {
				slot = 1;
				textIdx = 2;
			}
			while (slot < counter) {
				menuItems[slot] = texts[textIdx];
				menuTypes[slot] = (byte) textIdx;
				slot++;
				textIdx++;
			}
		} else {
			// Pause menu: resume, music, sound, scores, help and end game.
			menuItems = new String[6];
			menuTypes = new byte[6];
			menuItems[0] = texts[14];
			menuTypes[0] = 8;
			menuItems[1] = texts[2];
			menuTypes[1] = 2;
			menuItems[2] = texts[3];
			menuTypes[2] = 3;
			menuItems[3] = texts[6];
			menuTypes[3] = 6;
			menuItems[4] = texts[4];
			menuTypes[4] = 4;
			menuItems[5] = texts[15];
			menuTypes[5] = 9;
		}
		stateTime = System.currentTimeMillis();
		menuIndex = 0;
		counter = 255;
		redraw = true;
	}

	private void clearMenu() {
		nameBuffer = null;
		menuItems = null;
		menuTypes = null;
		System.gc();
	}

	/**
	 * Fills a rectangle in the given RGB colour, with an optional black outline whose right and
	 * bottom edges lie one pixel beyond the fill.
	 */
	public static void fillBox(Graphics graphics, int x, int y, int width, int height, int color, boolean border) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		if (border) {
			graphics.setColor(0);
			graphics.drawRect(x, y, width, height);
		}
	}

	// Draws white text with a one pixel black outline
	public static void drawOutlined(Graphics graphics, Font font, String text, int x, int y, int anchor) {
		// Four black copies one pixel off in each direction, then the white text on top; the
		// colour is left white.
		graphics.setFont(font);
		graphics.setColor(0, 0, 0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, x, y, anchor);
	}

	// Draws one page of word-wrapped text; "#C1"/"#C2" switch colour, "#h"/"#n" break lines.
	// Returns the next page number, or 0 when the text ends on this page.
	public int drawWrapped(Graphics graphics, String text, int x, int y, int width, int height, int page, int anchor) {
		// lineY is the current line's offset from y and lineStep the spacing; wrapOffsets[page]
		// must already hold the page's start, which each call writes for page + 1.
		int lineStart = 0;
		int lineY = 5;
		int lineStep = lineHeight + 5;
		boolean breakLine = false;
		boolean skipExtra = false;
		boolean fullStep = true;
		int drawX = x;
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			drawX = 66;
		}
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			drawX += width;
		}
		graphics.setFont(font);
		try {
			// -1 marks page 0 before any wrapping, started in the grey colour; other negative
			// values start in grey at the negated offset.
			int pos = wrapOffsets[page];
			int color;
			if (pos == -1) {
				pos = 0;
				color = 9539744;
			} else {
				if (pos < 0) {
					pos = -pos;
					color = 9539744;
				} else {
					color = 16777215;
				}
			}
			graphics.setColor(color);
			int breakPos = pos;
			lineStart = pos;
			for (; pos < text.length(); pos++) {
				char ch = text.charAt(pos);
				if (ch == '#') {
					pos++;
					switch (text.charAt(pos)) {
					case 'C':
						pos++;
						if (text.charAt(pos) == '2') {
							color = 9539744;
						} else {
							color = 16777215;
						}
						graphics.setColor(color);
						pos++;
						lineStart += 3;
						break;
					case 'h':
						breakPos = pos - 1;
						skipExtra = true;
						breakLine = true;
						fullStep = false;
						break;
					case 'n':
						breakPos = pos - 1;
						skipExtra = true;
						breakLine = true;
						fullStep = true;
						break;
					default:
						break;
					}
				} else {
					// Spaces are remembered as break points; once the text since lineStart is
					// wider than width - 20, the line breaks at the last space.
					if (ch == ' ') {
						breakPos = pos;
					}
					if (font.substringWidth(text, lineStart, pos - lineStart) > width - 20) {
						fullStep = false;
						breakLine = true;
					}
				}
				if (breakLine) {
					int currentY = lineY;
					if (fullStep) {
						lineY += lineStep;
					} else {
						lineY += lineStep - 4;
					}
					// The page is full when the line would end past height: with lineHeight 12 and
					// height 152, width-wrapped lines go at 5, 18, 31 and so on, and the one at
					// 148 starts the next page after eleven lines.
					if (currentY + lineStep - 5 >= height) {
						// page full: remember where the next page starts (negative = grey colour)
						if (color == 9539744) {
							lineStart = -lineStart;
						}
						// Remembers where the next page starts, negated when it begins in grey.
						wrapOffsets[page + 1] = lineStart;
						return page + 1;
					}
					graphics.drawString(text.substring(lineStart, breakPos), drawX, y + currentY, anchor);
					// The next line starts after the break character, and after a marker's letter
					// too.
					lineStart = breakPos + 1;
					if (skipExtra) {
						lineStart++;
					}
					breakPos = pos + 1;
					skipExtra = false;
					breakLine = false;
				}
			}
		} catch (Exception e) {
		}
		// Text left after the loop is drawn as the last line; returning 0 tells the caller that
		// this was the last page.
		if (lineStart != text.length()) {
			graphics.drawString(text.substring(lineStart, text.length()), drawX, y + lineY, anchor);
		}
		return 0;
	}

	// Converts to fixed point with 12 fractional bits; fraction is given in 1/10000
	public static int toFixed(int sign, int whole, int fraction) {
		// whole is shifted 12 bits and the fraction scaled by 4095/10000: toFixed(1, 0, 7200) =
		// 2948 and toFixed(1, 17, 0) = 69632; sign then multiplies the sum.
		return ((whole << 12) + fraction * 4095 / 10000) * sign;
	}

	/**
	 * Arithmetic shift, rounding toward negative infinity: 69632 gives 17 and -1 gives -1.
	 */
	public static int fromFixed(long value) {
		return (int) (value >> 12);
	}

	/**
	 * Reads bytes[0] as 0 to 255: -1 gives 255 and -128 gives 128.
	 */
	public int unsignedByte(byte[] bytes) {
		if (bytes[0] < 0) {
			return 256 + bytes[0];
		}
		return bytes[0];
	}

	// Returns the position of a level inside its section of map.dat
	public byte lookupSlot(byte level) {
		// Walks the group sizes 20, 10 and 10: level 23 is past the first 20, so it returns 3, and
		// levels from 40 on return 0.
		byte start = 0;
		for (int i = 0; i < LEVEL_GROUP_SIZES.length; i++) {
			if (level < start + LEVEL_GROUP_SIZES[i]) {
				return (byte) (level - start);
			}
			start += LEVEL_GROUP_SIZES[i];
		}
		return 0;
	}

	/**
	 * Samples the runtime's free heap once, after the back buffer has been allocated.
	 */
	private void readFreeMemory() {
		freeMemory = Runtime.getRuntime().freeMemory();
	}
}
