/*
 * Adds a score of 700 through the store itself, opens high scores (111) from the menu, checks that
 * after two frames no redraw is pending, then returns with left.
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mm.utils.SaveStore;

/** The high-score table, and any key back. */
public class HighScoresTest {

	@Test
	public void tableThenAnyKeyBack() throws Exception {
		Phone.toMenu();
		SaveStore store = new SaveStore();
		store.addScore("kim   ", 700);
		store.close();
		Phone.choose(Phone.text(6));
		assertEquals(111, Phone.state());
		Phone.frames(2);
		assertEquals(Boolean.FALSE, Phone.get("redraw"));
		Phone.press(Phone.LEFT);
		assertEquals(105, Phone.state());
	}
}
