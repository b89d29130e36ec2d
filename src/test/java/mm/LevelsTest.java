package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** map.dat: each of the 12 levels is found at its slot, with room to play, the monkey's exit and its objects. */
public class LevelsTest {

	@Test
	public void everyLevelLoads() throws Exception {
		Phone.newGame();
		Phone.pause();
		// loadLevel is private, so it is reached by reflection.
		Method load = Phone.canvas.getClass().getDeclaredMethod("loadLevel");
		load.setAccessible(true);
		for (int level = 0; level < 12; level++) {
			Phone.set("levelIndex", (byte) level);
			load.invoke(Phone.canvas);
			int width = (Integer) Phone.get("levelWidth");
			int height = (Integer) Phone.get("levelHeight");
			// Every level is at least 16 by 21 tiles.
			assertTrue(width >= 16 && height >= 21);
			byte[] objects = (byte[]) Phone.get("levelData");
			int exits = 0;
			for (int i = 0; i < objects.length; i++) {
				// Code 59 marks the exit; every level has three of them.
				exits += objects[i] == 59 ? 1 : 0;
			}
			assertEquals("level " + level, 3, exits);
			assertTrue((Integer) Phone.get("startX") > 0);
			byte[] types = (byte[]) Phone.get("entityType");
			// Slot 0 always holds type 5.
			assertEquals((byte) 5, types[0]);
			int spawners = 0;
			for (int i = 0; i < (Integer) Phone.get("entityCount"); i++) {
				spawners += types[i] == 3 ? 1 : 0;
			}
			// code 50, or 97 folded down to it
			assertEquals(1, spawners);
		}
	}
}
