/*
 * Checks the main menu with no saved game: its seven items, the marker wrapping at both ends under
 * the arrows and keys 2 and 8, and four keys that each open high scores (111), left again with 1.
 */
package mm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, its marker and the keys that choose. */
public class MenuTest {

	@BeforeClass
	public static void menu() throws Exception {
		Phone.toMenu();
	}

	@Test
	public void itemsWithoutASavedGame() throws Exception {
		// Without a saved level, text 1 is left out, so items 1 to 6 show texts 2 to 7.
		String[] expected = new String[7];
		expected[0] = Phone.text(0);
		for (int i = 1; i < 7; i++) {
			expected[i] = Phone.text(i + 1);
		}
		assertArrayEquals(expected, (String[]) Phone.get("menuItems"));
	}

	@Test
	public void markerMovesAndWraps() throws Exception {
		Phone.mark(Phone.text(0));
		// Up from the first item wraps to the last, index 6.
		Phone.press(Phone.UP);
		assertEquals((byte) 6, Phone.get("menuIndex"));
		Phone.press(Phone.DOWN);
		assertEquals((byte) 0, Phone.get("menuIndex"));
		Phone.press('8');
		assertEquals((byte) 1, Phone.get("menuIndex"));
		Phone.press('2');
		assertEquals((byte) 0, Phone.get("menuIndex"));
	}

	@Test
	public void fiveSelectAndBothSoftKeysChoose() throws Exception {
		int[] keys = {'5', Phone.SELECT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
		for (int i = 0; i < keys.length; i++) {
			Phone.mark(Phone.text(6));
			Phone.press(keys[i]);
			assertEquals(111, Phone.state());
			Phone.press('1');
			assertEquals(105, Phone.state());
		}
	}
}
