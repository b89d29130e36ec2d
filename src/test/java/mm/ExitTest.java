package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 14: Exit ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMenu();
		Phone.exit();
		assertEquals(108, Phone.state());
		assertNull(Phone.get("gameThread"));
		assertNull(Phone.get("sounds"));
	}
}
