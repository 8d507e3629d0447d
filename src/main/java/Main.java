import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the game canvas and runs its loop on a thread of its own.
 */
public class Main extends MIDlet {

	private MainCanvas canvas;

	protected void startApp() {
		// A resume after pauseApp keeps the canvas that is already running.
		if (canvas == null) {
			canvas = new MainCanvas(this, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
