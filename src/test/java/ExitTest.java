import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The keys, the exit and the way from one stage to the next. */
public class ExitTest {

	/** Lets ticks pass until the exit has opened. */
	static void open(Phone phone) {
		for (int i = 0; i < 20 && phone.sprite(3525).state != 2; i++) {
			phone.tick(1);
		}
	}

	@Test
	public void threeKeysOpenTheExitWhichLoadsTheNextStageAndSavesIt() throws Exception {
		Phone phone = Phone.play();
		phone.place(2, 12, 3);
		phone.walk(Phone.LEFT, 1);
		phone.place(8, 11, 2);
		phone.walk(Phone.DOWN, 1);
		assertEquals(2, phone.game().keys);
		phone.place(2, 16, 2);
		phone.walk(Phone.DOWN, 1);
		assertEquals(16 * 16 + 8, phone.player().posY);
		assertEquals(0, phone.sprite(3525).state);

		phone.place(16, 11, 2);
		phone.walk(Phone.DOWN, 1);
		assertEquals(3, phone.game().keys);
		open(phone);
		assertEquals(0, phone.game().level.getAttr(2, 17));
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		phone.place(2, 15, 2);
		phone.walk(Phone.DOWN, 1);
		assertEquals("die", phone.player().imageName);
		while (phone.game().timer != 10) {
			phone.tick(1);
		}
		assertEquals(1, phone.game().stage);
		phone.tick(12);
		assertEquals(14, phone.game().level.width);
		assertEquals(0, phone.game().keys);
		assertEquals(2, MainCanvas.savedValue);
		assertEquals(2, MainCanvas.saveStore.readRecord(1)[1]);
	}

	@Test
	public void theSixthStagesExitEndsTheGame() throws Exception {
		Phone phone = Phone.levelSelect(6);
		phone.key(Phone.UP);
		phone.key(Phone.LEFT_SOFT);
		phone.tick(10);
		assertEquals(5, phone.game().stage);
		phone.place(11, 1, 1);
		phone.walk(Phone.RIGHT, 1);
		phone.place(2, 9, 3);
		phone.walk(Phone.LEFT, 1);
		phone.place(11, 14, 1);
		phone.walk(Phone.RIGHT, 1);
		phone.place(6, 14, 1);
		open(phone);
		for (int i = 0; i < 40 && phone.scene() == 4; i++) {
			phone.tick(1);
		}
		assertEquals(2, phone.scene());
		assertFalse(MainCanvas.gameStarted);
	}
}
