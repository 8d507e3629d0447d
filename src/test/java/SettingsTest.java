/*
 * Turns sound off from the menu and checks that byte 0 of record 1 holds 0, then quits and
 * restarts with the record store kept. On the title soundOn is still off, and turning it on writes
 * 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void soundToggleIsSavedAndKeptAcrossARestart() throws Exception {
		Phone phone = Phone.menu();
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		assertFalse(phone.canvas.soundOn);
		assertEquals(0, MainCanvas.saveStore.readRecord(1)[0]);
		phone.key(Phone.UP);
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT);
		phone.key(Phone.LEFT_SOFT);
		// Fifteen ticks on the thanks card give the MIDlet time to end before the restart.
		phone.tick(15);

		phone = Phone.restart();
		phone.key(Phone.FIRE);
		phone.tick(3);
		assertEquals(2, phone.scene());
		assertFalse(phone.canvas.soundOn);
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		assertTrue(phone.canvas.soundOn);
		assertEquals(1, MainCanvas.saveStore.readRecord(1)[0]);
	}
}
