/*
 * Starts a new game past the intro and checks level 1: width 20, 45 tiles, the boat arriving from
 * the left, the landing at the start point, the monkey near the top, and the saved level.
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import mm.utils.SaveStore;

/** New game loads level 1; the player arrives by boat from the left and jumps ashore. */
public class NewGameTest {

	@Test
	public void levelOneWithTheBoat() throws Exception {
		Phone.toMenu();
		Phone.choose(Phone.text(0));
		// Presses 0 only while the intro (118) shows, until play begins (state 1).
		while (Phone.state() != 1) {
			if (Phone.state() == 118) {
				Phone.press('0');
			}
			Thread.sleep(10);
		}
		assertEquals((byte) 0, Phone.get("levelIndex"));
		assertEquals(20, Phone.get("levelWidth"));
		assertEquals(45, ((Image[]) Phone.get("tileImages")).length);
		int boatX = (Integer) Phone.get("playerX");
		assertTrue("the boat comes in from the left", boatX < 0);
		Phone.waitForPlay();
		assertEquals(Phone.get("startX"), Phone.get("playerX"));
		assertEquals(Phone.get("startY"), Phone.get("playerY"));
		assertTrue("the monkey sits at the top", (Integer) Phone.get("monkeyY") < 40);
		// Starting level 1 stores its index 0 in record 1, where 99 stood for no level reached.
		SaveStore store = new SaveStore();
		assertEquals(0, store.readByte((byte) 1));
		store.close();
	}
}
