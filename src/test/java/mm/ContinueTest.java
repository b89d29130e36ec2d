package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import mm.utils.SaveStore;

/**
 * Continue after a restart starts at the saved level; after the last level nothing is saved,
 * and the ending plays before the score check.
 */
public class ContinueTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void continueTheLastLevelThenEndingAndNoSave() throws Exception {
		// record stores on disk, below a fresh home, so that they outlive the first start
		System.setProperty("user.home", home.getRoot().getPath());
		// With "--rms file" the record stores live on disk under user.home.
		Phone.toMenu("--rms", "file");
		// A fresh store holds no level, so the menu lacks text 1 and shows seven items.
		assertEquals(7, ((String[]) Phone.get("menuItems")).length);
		// as if level 12 had been reached
		SaveStore store = new SaveStore();
		// Record 1 holds a level index from 0, so 11 is the twelfth and last level.
		store.writeByte((byte) 1, (byte) 11);
		store.close();
		Phone.exit();

		Phone.toMenu("--rms", "file");
		// Text 1 is the item that appears only once a level is saved.
		Phone.choose(Phone.text(1));
		Phone.waitForPlay();
		assertEquals((byte) 11, Phone.get("levelIndex"));
		// Continuing brings three lives and a score of 0.
		assertEquals((byte) 3, Phone.get("lives"));
		assertEquals(0, Phone.get("score"));
		Phone.quiet();
		Phone.resume();
		Phone.climbToTheExit();
		Phone.waitFor(15);
		Phone.hold(Phone.RIGHT_SOFT, 100);
		// State 123 is the ending.
		Phone.waitFor(123);
		// no key leads on before the ending has run
		Phone.press('5');
		assertEquals(123, Phone.state());
		// Player state 40 marks the ending as run; 30 s is the limit.
		for (long end = System.currentTimeMillis() + 30000; (Byte) Phone.get("playerState") != 40;) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		Phone.press('5');
		Phone.waitFor(112);
		store = new SaveStore();
		// Finishing the last level leaves 99, SaveStore's value for no level.
		assertEquals(99, store.readByte((byte) 1));
		store.close();
	}
}
