/*
 * Climbs level 1 to the exit (state 25), waits for state 15, where the time left has moved into
 * the score, then scrolls the picture and leaves for level 2.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit under the monkey, the time bonus, the picture, and on to level 2. */
public class LevelCompleteTest {

	@Test
	public void exitBonusPictureAndLevelTwo() throws Exception {
		Phone.newGame();
		Phone.quiet();
		Phone.resume();
		Phone.climbToTheExit();
		assertEquals(25, Phone.state());
		int time = (Integer) Phone.get("timeLeft");
		assertTrue(time > 0);
		Phone.waitFor(15);
		// The score must now equal the time left, which is spent down to zero.
		assertEquals(time, Phone.get("score"));
		assertEquals(0, Phone.get("timeLeft"));
		assertNotNull(Phone.get("girlImage"));
		// Holding down moves fadeY up from 0; holding 2 brings it back.
		Phone.hold(Phone.DOWN, 300);
		assertTrue((Integer) Phone.get("fadeY") > 0);
		int fadeY = (Integer) Phone.get("fadeY");
		Phone.hold('2', 200);
		assertTrue((Integer) Phone.get("fadeY") < fadeY);
		Phone.hold(Phone.RIGHT_SOFT, 100);
		Phone.waitForPlay();
		assertEquals((byte) 1, Phone.get("levelIndex"));
	}
}
