package mm;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Music and Sound flip, Exit saves them, and the next start reads them back. */
public class SettingsTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void flipSaveAndReadBack() throws Exception {
		// record stores on disk, below a fresh home, so that they outlive the first start
		System.setProperty("user.home", home.getRoot().getPath());
		Phone.toMenu("--rms", "file");
		Phone.await("playingSound", (byte) 4);
		Phone.choose(Phone.text(2));
		assertEquals(Boolean.FALSE, Phone.get("musicOn"));
		// Turning music off stops the playing sound; turning it back on restarts it.
		Phone.await("playingSound", (byte) -1);
		Phone.press(Phone.SELECT);
		assertEquals(Boolean.TRUE, Phone.get("musicOn"));
		Phone.await("playingSound", (byte) 4);
		// Music goes off again unchecked; the restart expects it off.
		Phone.press(Phone.SELECT);
		Phone.choose(Phone.text(3));
		assertEquals(Boolean.FALSE, Phone.get("soundOn"));
		Phone.exit();

		// Same file option, so this start reads what Exit saved.
		Phone.start("--rms", "file");
		assertEquals(Boolean.FALSE, Phone.get("musicOn"));
		assertEquals(Boolean.FALSE, Phone.get("soundOn"));
		assertEquals(true, new File(home.getRoot(), ".microemulator").isDirectory());
	}
}
