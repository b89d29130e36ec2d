/*
 * Runs the game as a MIDlet: the first start builds the one canvas and shows it, later starts show
 * the same canvas again, and exitApp ends the MIDlet.
 */
package mm;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import mm.screens.MonkeyCanvas;

public class MainMidlet extends MIDlet {

	private MonkeyCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new MonkeyCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Called by the canvas when the game ends
	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
