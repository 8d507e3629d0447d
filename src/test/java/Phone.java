import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Main as MicroEmulator's headless device does, with its record stores kept
 * in files under user.home, then stops the canvas's own loop and drives it tick by tick.
 */
final class Phone {

	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private static MainCanvas last;

	final MainCanvas canvas;
	final Image screen = Image.createImage(176, 208);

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
				// the emulator paints the canvas no more: tick paints it in step with the loop
				Display.getDisplay(midlet).setCurrent(new Canvas() {
					protected void paint(Graphics graphics) {
					}
				});
				canvas.runScene();
				return new Phone(canvas);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet showed no MainCanvas");
	}

	/** One pass of the canvas's loop and the repaint it asks for, n times. */
	void tick(int n) {
		for (int i = 0; i < n; i++) {
			canvas.runScene();
			canvas.update();
			canvas.paint(screen.getGraphics());
		}
		canvas.runScene();
	}

	/** Presses and lets go of a key, then lets two ticks pass. */
	void key(int code) {
		canvas.keyPressed(code);
		canvas.keyReleased(code);
		tick(2);
	}

	/** Holds a key down and lets ticks pass until the player has made that many steps, or is stopped. */
	void walk(int code, int steps) {
		MovingSprite player = player();
		canvas.keyPressed(code);
		for (int i = 0, ticks = 6 * steps + 2; i < ticks && steps > 0; i++) {
			boolean moving = player.state == 1 || player.state == 2;
			tick(1);
			if (moving && player.state != 1 && player.state != 2) {
				steps--;
			}
		}
		canvas.keyReleased(code);
		tick(1);
	}

	/** From a first start, plays the first stage until the player can move. */
	static Phone play() throws Exception {
		Phone phone = menu();
		phone.key(LEFT_SOFT);
		phone.key(LEFT_SOFT);
		phone.tick(10);
		return phone;
	}

	LevelScreen game() {
		return canvas.game;
	}

	MovingSprite player() {
		return game().level.sprites[game().level.startIndex];
	}

	/** The first sprite of the type. */
	MovingSprite sprite(int type) {
		for (int i = 0; i < game().level.spriteCount; i++) {
			if (game().level.sprites[i].type == type) {
				return game().level.sprites[i];
			}
		}
		throw new AssertionError("no sprite of type " + type);
	}

	/** Puts the player at rest in the middle of a tile, facing the way given. */
	void place(int col, int row, int direction) {
		player().posX = col * 16 + 8;
		player().posY = row * 16 + 8;
		player().direction = (byte) direction;
		tick(1);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	int scene() throws Exception {
		return (Integer) field(canvas, "currentScene");
	}

	/** From a first start, skips the logos and opens the menu from the title. */
	static Phone menu() throws Exception {
		return start().toMenu();
	}

	/** From a start with that many stages unlocked, opens the level select. */
	static Phone levelSelect(int stages) throws Exception {
		menu();
		MainCanvas.saveStore.writeRecord(1, new byte[] {1, (byte) stages});
		Phone phone = restart().toMenu();
		phone.key(LEFT_SOFT);
		return phone;
	}

	private Phone toMenu() {
		key(FIRE);
		tick(3);
		key(LEFT_SOFT);
		return this;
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
