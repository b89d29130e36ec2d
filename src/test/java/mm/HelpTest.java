/*
 * Checks the paged text screen (state 117) opened from the main menu: help starts at text 16 and
 * fills more than one page, which the right soft key steps forward and the left back, while about
 * starts at text 11 on a single page; stepping past the last page goes back to the menu (105).
 */
package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help and About, paged with the soft keys. */
public class HelpTest {

	@BeforeClass
	public static void menu() throws Exception {
		Phone.toMenu();
	}

	private static void pageOn(int key) throws Exception {
		Phone.press(key);
		// Leaves a pause after each key before the page counter is read.
		Thread.sleep(150);
	}

	@Test
	public void helpPagesOnAndBack() throws Exception {
		Phone.choose(Phone.text(4));
		assertEquals(117, Phone.state());
		assertEquals((byte) 16, Phone.get("helpTextIndex"));
		Phone.frames(2);
		assertTrue("help fills more than one page", (Byte) Phone.get("lastPage") > 0);
		pageOn(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.get("counter"));
		pageOn(Phone.LEFT_SOFT);
		assertEquals(0, Phone.get("counter"));
		// On the first page the left soft key stays at page 0.
		pageOn(Phone.LEFT_SOFT);
		assertEquals(0, Phone.get("counter"));
		int pages = 0;
		// Pages on until the menu returns, giving up after 30 presses.
		while (Phone.state() == 117 && pages < 30) {
			pageOn(Phone.RIGHT_SOFT);
			pages++;
		}
		assertTrue(pages > 1);
		assertEquals(105, Phone.state());
	}

	@Test
	public void aboutShowsItsText() throws Exception {
		Phone.choose(Phone.text(5));
		assertEquals(117, Phone.state());
		assertEquals((byte) 11, Phone.get("helpTextIndex"));
		Phone.frames(2);
		assertEquals((byte) 0, Phone.get("lastPage"));
		pageOn(Phone.RIGHT_SOFT);
		assertEquals(105, Phone.state());
	}
}
