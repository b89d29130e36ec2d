package mm;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import mm.screens.MonkeyCanvas;

/** Starts mm.MainMidlet in MicroEmulator without a screen, on the Siemens profile, and works its keys. */
public final class Phone {

	public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, SELECT = -26;

	public static MIDlet midlet;
	public static MonkeyCanvas canvas;

	public static MonkeyCanvas start(String... extra) throws Exception {
		String[] args = new String[extra.length + 4];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "mm.MainMidlet"}, 0,
				args, extra.length, 4);
		Headless.main(args);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = null;
		for (int i = 0; i < 100 && canvas == null; i++) {
			Thread.sleep(50);
			canvas = (MonkeyCanvas) Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	/** Starts the game and waits for its main menu (state 105). */
	public static MonkeyCanvas toMenu(String... extra) throws Exception {
		start(extra);
		waitFor(119);
		press(SELECT);
		waitFor(105);
		return canvas;
	}

	public static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Holds a key down for the given number of milliseconds. */
	public static void hold(int key, long millis) throws InterruptedException {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
	}

	/** Moves the menu marker to the item showing this text. */
	public static void mark(String text) throws Exception {
		String[] items = (String[]) get("menuItems");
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
		long end = System.currentTimeMillis() + 20000;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", not " + state);
			}
			Thread.sleep(10);
		}
	}

	public static Object get(String name) throws Exception {
		Field field = MonkeyCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	public static void set(String name, Object value) throws Exception {
		Field field = MonkeyCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}
}
