package mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.toMenu();
		Phone.exit();
		// State 108 is where Exit leaves the canvas.
		assertEquals(108, Phone.state());
		assertNull(Phone.get("gameThread"));
		assertNull(Phone.get("sounds"));
	}

	@Test
	public void exitEndsTheMidletWhenASoundFailedToLoad() throws Exception {
		Phone.toMenu();
		// the start leaves no player where a sound could not be loaded
		((Object[]) Phone.get("sounds"))[12] = null;
		Phone.exit();
		assertNull(Phone.get("sounds"));
		// Once the MIDlet is destroyed, another MIDlet or none is current.
		assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
