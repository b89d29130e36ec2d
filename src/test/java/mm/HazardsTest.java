package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The hazards and pick-ups of a level, each watched alone. */
public class HazardsTest {

	@BeforeClass
	public static void play() throws Exception {
		Phone.newGame();
	}

	/**
	 * Stands the player, while paused, under the spawner on the ground's right, makes it drop its next
	 * item now, and lets the item fall.
	 */
	private static void underTheDrop() throws Exception {
		// This is x 88 with the feet on the ground at 152.
		Phone.place(88, 152);
		byte[] types = (byte[]) Phone.get("entityType");
		long[] next = (long[]) Phone.get("entityNextTime");
		for (int i = 0; i < types.length; i++) {
			// Here type 2 is a spawner, and a next time of 0 makes its drop due at once.
			if (types[i] == 2) {
				next[i] = 0;
			}
		}
		Phone.resume();
		// A second lets the dropped item reach the ground.
		Thread.sleep(1000);
	}

	@Test
	public void walkingIntoTheWaterKills() throws Exception {
		Phone.quiet();
		Phone.place(24, 152);
		Phone.resume();
		// Facing 1000 is left, so holding left walks at once instead of only turning.
		Phone.set("facing", 1000);
		Phone.hold(Phone.LEFT, 900);
		Phone.await("playerState", (byte) 4);
	}

	@Test
	public void droppedAndThrownItemsKill() throws Exception {
		Phone.quiet();
		underTheDrop();
		assertEquals((byte) 4, Phone.get("playerState"));
		Phone.quiet();
		// beside the monkey, on the top floor
		Phone.place(85, 64);
		// A throwEnd of 0 undoes quiet's hold, so the monkey may throw at once.
		Phone.set("throwEnd", 0L);
		Phone.resume();
		// The thrown item gets up to 6 s to reach the player.
		long end = System.currentTimeMillis() + 6000;
		while ((Byte) Phone.get("playerState") != 4 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals((byte) 4, Phone.get("playerState"));
	}

	@Test
	public void grabAndBonusScore500() throws Exception {
		Phone.quiet();
		Phone.set("facing", 0);
		Phone.resume();
		int score = (Integer) Phone.get("score");
		// the grab item lies on the ground right of the start
		Phone.walkTo(10);
		// While grabbed, a falling item does not kill; it scores 500 instead.
		assertEquals(Boolean.TRUE, Phone.get("grabbed"));
		Phone.pause();
		underTheDrop();
		assertEquals((byte) 0, Phone.get("playerState"));
		assertEquals(score + 500, Phone.get("score"));
		// the bonus item lies on the ledge at the right
		Phone.pause();
		Phone.place(136, 112);
		Phone.resume();
		// The bonus item adds another 500.
		Phone.await("score", score + 1000);
		// The grab has worn off within 5 s.
		Thread.sleep(5000);
		assertEquals(Boolean.FALSE, Phone.get("grabbed"));
	}

	@Test
	public void trapFloorFallsAfter800ms() throws Exception {
		Phone.quiet();
		Phone.place(96, 152);
		Phone.resume();
		// This is row 19 (152 / 8), column 13, in a map 20 tiles wide.
		int cell = 19 * 20 + 13;
		Thread.sleep(400);
		// At 400 ms the trap tile still reads 8; once it has fallen it reads 2 and the player
		// drops through.
		assertEquals((byte) 8, ((byte[]) Phone.get("tileMap"))[cell]);
		Phone.await("playerState", (byte) 4);
		assertEquals((byte) 2, ((byte[]) Phone.get("tileMap"))[cell]);
	}

	@Test
	public void liftsTurnAtTheirMarks() throws Exception {
		Phone.quiet();
		Phone.resume();
		int[] liftX = (int[]) Phone.get("liftX");
		int[] liftY = (int[]) Phone.get("liftY");
		int[] liftDX = (int[]) Phone.get("liftDX");
		int[] liftDY = (int[]) Phone.get("liftDY");
		boolean left = false, right = false, up = false, down = false;
		// 250 steps of 20 ms, about 5 s, give each lift time to turn both ways.
		for (int i = 0; i < 250; i++) {
			// the first between columns 0 and 2, the second between rows 14 and 19
			assertTrue(liftX[0] >= 0 && liftX[0] <= 16 && liftY[0] == 88);
			assertTrue(liftY[1] >= 112 && liftY[1] <= 152 && liftX[1] == 128);
			left |= liftDX[0] < 0;
			right |= liftDX[0] > 0;
			up |= liftDY[1] < 0;
			down |= liftDY[1] > 0;
			Thread.sleep(20);
		}
		assertTrue(left && right && up && down);
	}
}
