/*
 * Runs New game twice: first key 0 cuts the intro (118) short, then, after Game over and the
 * table, the intro is left to run to level 1.
 */
package mm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** New game plays the intro, then level 1; key 0 skips it. */
public class IntroTest {

	@Test
	public void introThenLevelOneOrSkipped() throws Exception {
		Phone.toMenu();
		Phone.choose(Phone.text(0));
		Phone.waitFor(118);
		Phone.press('0');
		Phone.waitFor(1, 3000);
		assertEquals((byte) 0, Phone.get("levelIndex"));
		Phone.pause();
		Phone.choose(Phone.text(15));
		Phone.waitFor(11, 3000);
		Phone.press('5');
		Phone.waitFor(111);
		Phone.press('5');
		Phone.choose(Phone.text(0));
		Phone.waitFor(118);
		// Three seconds in, the intro still plays.
		Thread.sleep(3000);
		assertEquals(118, Phone.state());
		Phone.waitFor(1, 30000);
		assertEquals((byte) 0, Phone.get("levelIndex"));
	}
}
