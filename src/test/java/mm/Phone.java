package mm;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts mm.MainMidlet in MicroEmulator without a screen, on the Siemens profile, and presses its keys as
 * the phone does, through its event thread. The MIDlet's classes are loaded by MicroEmulator's own MIDlet
 * class loader, as from a phone's JAR, so the canvas is reached by reflection.
 */
public final class Phone {

	/**
	 * These are the key codes the Siemens profile sends for the soft keys, arrows and select.
	 */
	public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

	/**
	 * The strict class loader loads the MIDlet from target/classes as it would from a phone's JAR.
	 */
	private static final String[] ARGS = {"--device", "siemens/device.xml", "--appclassloader", "strict",
			"--appclasspath", "target/classes", "mm.MainMidlet"};

	public static MIDlet midlet;
	public static Canvas canvas;

	public static Canvas start(String... extra) throws Exception {
		// Extra options go first, so they come before the MIDlet class name, which must be last.
		String[] args = new String[extra.length + ARGS.length];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(ARGS, 0, args, extra.length, ARGS.length);
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = null;
		// This waits up to 5 s (100 × 50 ms) for the canvas to become current.
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Starts the game and waits for its main menu (state 105). */
	public static Canvas toMenu(String... extra) throws Exception {
		start(extra);
		// State 119 comes before the menu, and SELECT leads on from it.
		waitFor(119);
		press(SELECT);
		waitFor(105);
		return canvas;
	}

	/** Starts a new game (skipping the intro with key 0) and waits until the player has landed from the boat. */
	public static Canvas newGame(String... extra) throws Exception {
		toMenu(extra);
		choose(text(0));
		waitForPlay();
		return canvas;
	}

	public static void waitForPlay() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		do {
			while (!playing()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no play, state " + state());
				}
				// The intro, state 118, is skipped with key 0 whenever it shows.
				if (state() == 118) {
					press('0');
				}
				Thread.sleep(10);
			}
			// a paint in progress may be halfway through restarting the level: let it end, and look again
			settle();
		} while (!playing());
	}

	/**
	 * Playing means state 1, no restart pending, and the player standing: player state 0 with no
	 * vertical speed.
	 */
	private static boolean playing() throws Exception {
		return state() == 1 && !Boolean.TRUE.equals(get("resetPending")) && (Byte) get("playerState") == 0
				&& (Integer) get("verticalVel") == 0;
	}

	/** Opens the pause menu with a soft key; the game loop stands still there. */
	public static void pause() throws Exception {
		press(RIGHT_SOFT);
		waitFor(105);
	}

	public static void resume() throws Exception {
		choose(text(14));
		waitFor(1);
	}

	/** Puts the player, while paused, with its feet at the given pixel height. */
	public static void place(int x, int feetY) throws Exception {
		set("playerX", x);
		set("playerY", (feetY - 17) << 12);
		set("fallStartY", (feetY - 17) << 12);
		set("verticalVel", 0);
	}

	/**
	 * Holds back the monkey's next throw and the spawners' next drops for a minute, then lets the
	 * items already thrown or dropped leave, so that a rule can be watched alone; gives back the lives
	 * that earlier watches took. Ends paused.
	 */
	public static void quiet() throws Exception {
		waitForPlay();
		pause();
		set("lives", (byte) 3);
		// A minute is far beyond any single watch, so nothing is thrown or dropped meanwhile.
		long later = System.currentTimeMillis() + 60000;
		set("throwEnd", later);
		set("monkeyMode", (byte) 0);
		set("monkeySprite", (byte) 0);
		long[] next = (long[]) get("entityNextTime");
		for (int i = 0; i < next.length; i++) {
			next[i] = later;
		}
		resume();
		long end = System.currentTimeMillis() + 10000;
		// Items of types 0, 1 and 4 are still in flight; they get up to 10 s to leave.
		for (boolean flying = true; flying && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			byte[] types = (byte[]) get("entityType");
			flying = false;
			for (int i = 0; i < (Integer) get("entityCount"); i++) {
				flying |= types[i] == 0 || types[i] == 1 || types[i] == 4;
			}
		}
		pause();
	}

	public static int feetY() throws Exception {
		// playerY is fixed point with 12 fraction bits, and the feet are 17 px below it. For
		// example, 135 << 12 puts the feet at 152.
		return ((Integer) get("playerY") >> 12) + 17;
	}

	/** Walks and climbs the levels' way from the start up to the exit under the monkey. */
	public static void climbToTheExit() throws Exception {
		// The route is the column 8 ladder to 112, the column 4 ladder to 64, then right into the
		// exit.
		walkTo(8);
		climbTo(112);
		walkTo(4);
		climbTo(64);
		down(RIGHT);
		// Right is held until the exit is reached, state 25.
		waitFor(25, 3000);
		up(RIGHT);
	}

	/** Walks until the player's middle is over the middle of the given column. */
	public static void walkTo(int column) throws Exception {
		// The player's middle lies over the column's middle when playerX is column × 8 − 6; for
		// example, column 8 gives 58.
		int target = column * 8 - 6;
		int key = (Integer) get("playerX") < target ? RIGHT : LEFT;
		down(key);
		// Walking stops within 1 px of the target, or after 5 s.
		for (long end = System.currentTimeMillis() + 5000; Math.abs((Integer) get("playerX") - target) > 1
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(5);
		}
		up(key);
	}

	/** Climbs up until the feet stand at the given height. */
	public static void climbTo(int feetY) throws Exception {
		down(UP);
		// This also waits for player state 0, so the climb has ended and not just passed that
		// height.
		for (long end = System.currentTimeMillis() + 5000; feetY() != feetY || (Byte) get("playerState") != 0;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no climb to " + feetY + ", feet at " + feetY());
			}
			Thread.sleep(5);
		}
		up(UP);
	}

	public static void down(int key) throws Exception {
		// The key goes through MicroEmulator's display access, as a phone key would.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		// Settling means the key has reached the canvas before this returns.
		settle();
	}

	public static void up(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		settle();
	}

	/** Waits until the phone's event thread, which hands keys on and paints, has done all that was queued. */
	private static void settle() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so the latch opens only once those
		// are done.
		Display.getDisplay(midlet).callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread stands still");
		}
	}

	public static void press(int key) throws Exception {
		down(key);
		up(key);
	}

	/** Holds a key down for the given number of milliseconds. */
	public static void hold(int key, long millis) throws Exception {
		down(key);
		Thread.sleep(millis);
		up(key);
	}

	/** Moves the menu marker to the item showing this text. */
	public static void mark(String text) throws Exception {
		String[] items = (String[]) get("menuItems");
		// The search gives up after one lap past the list's length.
		for (int i = 0; !items[(Byte) get("menuIndex")].equals(text); i++) {
			if (i > items.length) {
				throw new AssertionError("no menu item " + text);
			}
			press(DOWN);
		}
	}

	public static void choose(String text) throws Exception {
		mark(text);
		press(SELECT);
	}

	public static String text(int index) throws Exception {
		return ((String[]) get("texts"))[index];
	}

	public static int state() throws Exception {
		return (Byte) get("gameState");
	}

	public static void waitFor(int state) throws Exception {
		waitFor(state, 20000);
	}

	public static void waitFor(int state, long millis) throws Exception {
		await("gameState", (byte) state, millis);
	}

	/** Waits up to five seconds until the field holds the value. */
	public static void await(String name, Object value) throws Exception {
		await(name, value, 5000);
	}

	private static void await(String name, Object value, long millis) throws Exception {
		// equals needs the field's own boxed type. For example, a Byte field never equals an
		// Integer 1, so callers pass (byte) values.
		for (long end = System.currentTimeMillis() + millis; !value.equals(get(name));) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is " + get(name) + ", not " + value);
			}
			Thread.sleep(10);
		}
	}

	/** Waits until the game loop has run the given number of frames more (about 20 a second). */
	public static void frames(int count) throws Exception {
		int frame = (Integer) get("frameCount");
		for (long end = System.currentTimeMillis() + 20000; (Integer) get("frameCount") < frame + count;) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no frames");
			}
			Thread.sleep(10);
		}
	}

	/** Chooses Exit and waits until the game loop has ended. */
	public static void exit() throws Exception {
		// The thread is taken before choosing Exit, since gameThread is null once the game has
		// exited.
		Thread loop = (Thread) get("gameThread");
		choose(text(7));
		loop.join(10000);
		if (loop.isAlive()) {
			throw new AssertionError("the game loop runs on");
		}
	}

	public static Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	public static void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	private static Field field(String name) throws Exception {
		// getDeclaredField finds only fields declared in the canvas's own class.
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
