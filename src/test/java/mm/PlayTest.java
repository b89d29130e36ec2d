package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walking, climbing, jumping and leaping, and the status bar. */
public class PlayTest {

	@BeforeClass
	public static void play() throws Exception {
		Phone.newGame();
	}

	@Test
	public void walkClimbJumpAndLeap() throws Exception {
		int x = (Integer) Phone.get("playerX");
		// facing right: the first press of left only turns
		Phone.down(Phone.LEFT);
		// 60 ms with the opposite key only turns the player; x moves at most 2 px.
		Thread.sleep(60);
		Phone.up(Phone.LEFT);
		assertEquals(1000, Phone.get("facing"));
		assertTrue(Math.abs((Integer) Phone.get("playerX") - x) <= 2);
		// 6 walks right.
		Phone.hold('6', 500);
		Thread.sleep(100);
		assertTrue((Integer) Phone.get("playerX") > x + 10);
		// up the ladder at column 8, from the ground (feet at 152) to the floor at 112
		Phone.walkTo(8);
		// 1.5 s is enough to climb to the floor at 112 and stop.
		Phone.hold('2', 1500);
		assertEquals(112, Phone.feetY());
		assertEquals((byte) 0, Phone.get("playerState"));
		// and down again with 8
		Phone.hold('8', 1500);
		assertEquals(152, Phone.feetY());
		// A short tap of 5 jumps straight up.
		Phone.hold('5', 80);
		Thread.sleep(150);
		assertTrue("a jump rises", Phone.feetY() < 152);
		Phone.waitForPlay();
		assertEquals(152, Phone.feetY());
		x = (Integer) Phone.get("playerX");
		// 3 leaps to the right.
		Phone.hold('3', 80);
		Thread.sleep(150);
		assertTrue("a leap rises", Phone.feetY() < 152);
		Phone.waitForPlay();
		assertTrue("and moves on", (Integer) Phone.get("playerX") > x);
	}

	@Test
	public void statusBarTimeRunsDown() throws Exception {
		int time = (Integer) Phone.get("timeLeft");
		// The time starts at 4950 or less and has dropped after a second.
		assertTrue(time <= 4950 && time > 0);
		Thread.sleep(1100);
		assertTrue((Integer) Phone.get("timeLeft") < time);
		assertEquals((byte) 3, Phone.get("lives"));
	}
}
