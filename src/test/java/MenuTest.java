/*
 * Drives the title menu and the screens it opens, from a first start, and reads currentScene after
 * each key. UP and DOWN move menuIndex, which wraps from 1 to 5 and back, and the left soft key
 * picks the item under it. The quit dialog's first option returns to the menu, and its other
 * option shows the thanks card, after which the MIDlet ends. The help text scrolls and can be
 * paused, and the about screen stays until the left soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void leftSoftKeyOnTheTitleOpensTheMenuAndTheCursorWraps() throws Exception {
		Phone phone = Phone.menu();
		assertEquals(3, phone.scene());
		assertEquals(1, phone.canvas.menuIndex);
		phone.key(Phone.UP);
		assertEquals(5, phone.canvas.menuIndex);
		phone.key(Phone.DOWN);
		assertEquals(1, phone.canvas.menuIndex);
		phone.key(Phone.DOWN);
		assertEquals(2, phone.canvas.menuIndex);
	}

	@Test
	public void quitDialogNoGoesBackToTheMenu() throws Exception {
		Phone phone = Phone.menu();
		// On the menu the right soft key opens the quit dialog directly, with dialogIndex at 0;
		// RIGHT then LEFT brings the cursor back there, so the left soft key takes the option that
		// returns to the menu.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(9, phone.scene());
		assertEquals(0, phone.canvas.dialogIndex);
		phone.key(Phone.RIGHT);
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.scene());
	}

	@Test
	public void quitYesShowsTheThanksCardThenEndsTheMidlet() throws Exception {
		Phone phone = Phone.menu();
		MIDlet main = MIDletBridge.getCurrentMIDlet();
		// UP from item 1 wraps to item 5, which opens the same dialog; RIGHT moves to the other
		// option, which leads to the thanks card, scene 10.
		phone.key(Phone.UP);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(9, phone.scene());
		phone.key(Phone.RIGHT);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(10, phone.scene());
		// The same MIDlet is still current after 13 ticks on the card and is gone after the 14th,
		// which pins how long the card stays up.
		phone.tick(13);
		assertSame(main, MIDletBridge.getCurrentMIDlet());
		phone.tick(1);
		assertNotSame(main, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void helpScrollsPausesAndReturnsAtTheEndOfTheText() throws Exception {
		Phone phone = Phone.menu();
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(7, phone.scene());
		// scrollY falls while the text runs. The first right soft key freezes it, the second lets
		// it run again, and within 400 ticks the end of the text returns to the menu.
		int y = phone.canvas.scrollY;
		phone.tick(3);
		assertTrue(phone.canvas.scrollY < y);
		phone.key(Phone.RIGHT_SOFT);
		y = phone.canvas.scrollY;
		phone.tick(3);
		assertEquals(y, phone.canvas.scrollY);
		phone.key(Phone.RIGHT_SOFT);
		phone.tick(400);
		assertEquals(3, phone.scene());
	}

	@Test
	public void helpLeftSoftKeyGoesBack() throws Exception {
		Phone phone = Phone.menu();
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		// A second left soft key on the help screen leaves it at once.
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.scene());
	}

	@Test
	public void aboutShowsUntilTheLeftSoftKey() throws Exception {
		Phone phone = Phone.menu();
		phone.key(Phone.UP);
		phone.key(Phone.UP);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(8, phone.scene());
		// The right soft key does nothing on the about screen; only the left soft key leaves it.
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(8, phone.scene());
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.scene());
	}
}
