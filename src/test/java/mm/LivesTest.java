package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A death takes 2 s, then a life, and the level restarts with the boat; no lives left is Game over. */
public class LivesTest {

	private static void walkIntoTheWater() throws Exception {
		Phone.quiet();
		Phone.place(24, 152);
		// Facing 1000 is left, so holding left walks at once.
		Phone.set("facing", 1000);
		Phone.resume();
		Phone.hold(Phone.LEFT, 900);
	}

	@Test
	public void deathRestartsThenGameOver() throws Exception {
		Phone.newGame();
		walkIntoTheWater();
		long died = System.currentTimeMillis();
		assertEquals((byte) 4, Phone.get("playerState"));
		Phone.await("resetPending", Boolean.TRUE);
		// The level resets at least 1 s after the death.
		assertTrue(System.currentTimeMillis() - died >= 1000);
		assertEquals((byte) 2, Phone.get("lives"));
		// A negative x means the boat is bringing the player back in from the left.
		assertTrue("the boat brings the player back", (Integer) Phone.get("playerX") < 0);
		Phone.waitForPlay();
		walkIntoTheWater();
		// With lives set to 1, this death leaves 0 and leads to Game over, state 11.
		Phone.set("lives", (byte) 1);
		Phone.waitFor(11, 5000);
		assertEquals((byte) 0, Phone.get("lives"));
	}
}
