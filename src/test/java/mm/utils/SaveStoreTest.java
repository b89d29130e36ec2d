/*
 * Runs SaveStore on a phone started once for the class, closing each store and opening a new one
 * to check that writes persist.
 */
package mm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import mm.Phone;

/** SaveStore's rules: what a fresh store answers, and the order of the top five. */
public class SaveStoreTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	@Test
	public void freshStoreAndItsRecords() {
		SaveStore store = new SaveStore();
		assertEquals(99, store.readByte((byte) 1));
		assertTrue(store.readFlag((byte) 2));
		assertTrue(store.readFlag((byte) 3));
		store.writeByte((byte) 1, (byte) 4);
		store.writeFlag((byte) 3, false);
		store.close();
		store = new SaveStore();
		assertEquals(4, store.readByte((byte) 1));
		assertTrue(store.readFlag((byte) 2));
		assertEquals(false, store.readFlag((byte) 3));
		store.close();
	}

	@Test
	public void topFiveInOrder() {
		SaveStore store = new SaveStore();
		assertEquals(-1, store.getRank(0));
		int[] scores = {300, 100, 500, 200, 400, 250};
		for (int i = 0; i < scores.length; i++) {
			store.addScore("p" + scores[i], scores[i]);
		}
		// At 150, this score is below all five kept scores, so it is dropped.
		store.addScore("low", 150);
		store.close();
		store = new SaveStore();
		String[] names = {"p500", "p400", "p300", "p250", "p200"};
		for (int rank = 0; rank < 5; rank++) {
			assertEquals(names[rank], store.getName(rank));
			// getScore returns text, so it is compared with the name minus its leading p.
			assertEquals(names[rank].substring(1), store.getScore(rank));
		}
		// With 500, 400, 300, 250 and 200 kept, 301 lands at index 2, a tie at 300 goes below it,
		// and 200 would fall to index 5, so it gets -1.
		assertEquals(2, store.getRank(301));
		assertEquals(3, store.getRank(300));
		assertEquals(-1, store.getRank(200));
		store.close();
	}
}
