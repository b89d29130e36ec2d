package mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu over the game, opened by a soft key or by losing the screen. */
public class PauseTest {

	@BeforeClass
	public static void play() throws Exception {
		Phone.newGame();
	}

	@Test
	public void softKeyPausesAndTheClockStands() throws Exception {
		Phone.waitForPlay();
		// Left soft pauses as well as right soft.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(105, Phone.state());
		// The pause menu starts with text 14 (Resume) and ends with text 15 (End game) in place of
		// Exit.
		assertArrayEquals(new String[] {Phone.text(14), Phone.text(2), Phone.text(3), Phone.text(6), Phone.text(4),
				Phone.text(15)}, (String[]) Phone.get("menuItems"));
		int time = (Integer) Phone.get("timeLeft");
		Thread.sleep(2100);
		Phone.resume();
		Thread.sleep(100);
		// After 2.1 s paused, at most 55 units have gone, so the clock stood while paused.
		assertTrue(time - (Integer) Phone.get("timeLeft") <= 55);
	}

	@Test
	public void losingTheScreenPauses() throws Exception {
		Phone.waitForPlay();
		Display display = Display.getDisplay(Phone.midlet);
		// Showing another screen hides the canvas, which pauses the game.
		display.setCurrent(new Form("call"));
		Phone.waitFor(105, 3000);
		display.setCurrent(Phone.canvas);
		// This gives the canvas time to be shown again.
		Thread.sleep(300);
		// High scores and Help go back to the pause menu
		Phone.choose(Phone.text(6));
		assertEquals(111, Phone.state());
		Phone.press('1');
		assertEquals(105, Phone.state());
		Phone.resume();
	}
}
