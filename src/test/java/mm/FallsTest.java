package mm;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Falls: over 40 px kills, 40 does not; falling out of the level costs a life. */
public class FallsTest {

	@BeforeClass
	public static void play() throws Exception {
		Phone.newGame();
	}

	/**
	 * The player is placed while paused, then 16 frames (under a second) let the fall end.
	 */
	private static void fall(int x, int feetY) throws Exception {
		Phone.quiet();
		Phone.place(x, feetY);
		Phone.resume();
		Phone.frames(16);
	}

	@Test
	public void overFortyPixelsKills() throws Exception {
		// column 12: open from the top floor down to the ground at 152
		fall(86, 112);
		// Feet from 112 to 152 is a 40 px fall, which the player survives.
		assertEquals(152, Phone.feetY());
		assertEquals((byte) 0, Phone.get("playerState"));
		// From 104 it is 48 px, and player state 4 means dead.
		fall(86, 104);
		assertEquals((byte) 4, Phone.get("playerState"));
	}

	@Test
	public void fallingOutOfTheLevelCostsALife() throws Exception {
		byte lives = (Byte) Phone.get("lives");
		// column 18: open below the ledge, and no ground
		fall(140, 130);
		assertEquals((byte) (lives - 1), Phone.get("lives"));
		Phone.waitForPlay();
		// The level restarts with the player back at the start.
		assertEquals(Phone.get("startX"), Phone.get("playerX"));
	}
}
