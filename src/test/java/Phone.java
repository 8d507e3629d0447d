import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main as MicroEmulator's headless device does, with its record stores kept
 * in files under user.home, then stops the canvas's own loop and drives it tick by tick.
 */
final class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;

	private static MainCanvas last;

	final MainCanvas canvas;

	private Phone(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/** A first start, with no saved settings. */
	static Phone start() throws Exception {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return restart();
	}

	/** A start that keeps what earlier runs saved. */
	static Phone restart() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
		for (int i = 0; i < 200; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			Object shown = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
			if (shown instanceof MainCanvas && shown != last) {
				MainCanvas canvas = (MainCanvas) shown;
				last = canvas;
				canvas.stop();
				// the loop ends after the pass it is in, if it has begun at all
				Thread.sleep(400);
				canvas.runScene();
				return new Phone(canvas);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet showed no MainCanvas");
	}

	/** One pass of the canvas's loop, n times. */
	void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.runScene();
			canvas.update();
		}
		canvas.runScene();
	}

	/** Presses and lets go of a key, then lets two ticks pass. */
	void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		tick(2);
	}

	int scene() throws Exception {
		Field field = MainCanvas.class.getDeclaredField("currentScene");
		field.setAccessible(true);
		return field.getInt(canvas);
	}

	/** From a first start, skips the logos and opens the menu from the title. */
	static Phone menu() throws Exception {
		Phone phone = start();
		phone.key(FIVE);
		phone.tick(3);
		phone.key(LEFT_SOFT);
		return phone;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
