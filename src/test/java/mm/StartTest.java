/*
 * Starts the phone and checks its screen states in order, timing the minimum time each splash
 * stays, then waits for the title music before a key press reaches the menu.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The splashes, the title with its music, then the main menu. */
public class StartTest {

	@Test
	public void splashesThenTitleThenMenu() throws Exception {
		long started = System.currentTimeMillis();
		Phone.start();
		assertEquals(120, Phone.state());
		Phone.waitFor(121);
		long cherry = System.currentTimeMillis();
		assertTrue(cherry - started >= 1000);
		Phone.waitFor(119);
		// This is timed from when state 121 appeared, so 2500 ms is that state's own minimum.
		assertTrue(System.currentTimeMillis() - cherry >= 2500);
		Phone.await("playingSound", (byte) 4);
		Phone.press('7');
		Phone.waitFor(105);
	}
}
