package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import mm.utils.SaveStore;

/** End game, Game over, then a score in the top five asks for a name and shows the table. */
public class GameOverTest {

	@Test
	public void gameOverNameEntryAndTable() throws Exception {
		Phone.newGame();
		Phone.pause();
		// 1200 is high enough to take the top place in the table.
		Phone.set("score", 1200);
		Phone.choose(Phone.text(15));
		// State 11 is Game over.
		Phone.waitFor(11, 3000);
		Phone.press('5');
		// State 112 is the name entry.
		Phone.waitFor(112);
		// capitals first: down gives A, B; right moves on; the left soft key switches to small letters,
		// which moving back applies to the letter there
		Phone.press(Phone.DOWN);
		Phone.press('8');
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.UP);
		Phone.press('6');
		Phone.press(Phone.LEFT);
		Phone.press('4');
		// The name is six characters, with spaces filling the unused places.
		assertEquals("bz    ", Phone.get("nameBuffer").toString());
		Phone.press(Phone.RIGHT_SOFT);
		// Confirming stores the name and shows the table, state 111.
		assertEquals(111, Phone.state());
		SaveStore store = new SaveStore();
		assertEquals("bz    ", store.getName(0));
		assertEquals("1200", store.getScore(0));
		store.close();
		Phone.press('1');
		assertEquals(105, Phone.state());
	}
}
