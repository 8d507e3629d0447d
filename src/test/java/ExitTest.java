import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The keys, the exit and the way from one stage to the next. */
public class ExitTest {

	/** Lets ticks pass until the exit has opened. */
	static void open(Phone phone) {
		for (int i = 0; i < 20 && phone.sprite(3525).state != 2; i++) {
			phone.tick(1);
		}
	}

	/** Walks a route such as "D3 R2": a direction and how many tiles, leg by leg. */
	static void go(Phone phone, String route) {
		for (String leg : route.split(" ")) {
			int[] codes = {Phone.UP, Phone.RIGHT, Phone.DOWN, Phone.LEFT};
			phone.walk(codes["URDL".indexOf(leg.charAt(0))], Integer.parseInt(leg.substring(1)));
		}
	}

	/** Lets ticks pass until what the player waits for is seen. */
	static void until(Phone phone, BooleanSupplier seen) {
		for (int i = 0; i < 300 && !seen.getAsBoolean(); i++) {
			phone.tick(1);
		}
		assertTrue(seen.getAsBoolean());
	}

	/** From the first row of the exit hall, around the teleport and past the ghost, to the tile above the exit. */
	static void toTheExit(Phone phone) {
		go(phone, "D3 L4 U1");
		until(phone, () -> phone.sprite(6852).posX < 200);
		go(phone, "U2 L15 D2");
	}

	@Test
	public void threeKeysOpenTheExitWhichLoadsTheNextStageAndSavesIt() throws Exception {
		Phone phone = Phone.play();
		MovingSprite stone = phone.sprite(9127), chump = phone.sprite(9317);
		// the first key, over the vanishing road, and back on it once it has come again
		go(phone, "D3 R2 D7 L3 R3 U1");
		until(phone, () -> {
			for (MovingSprite road : phone.game().level.sprites) {
				if (road != null && road.type == 3497 && road.state != 0) {
					return false;
				}
			}
			return true;
		});
		// the second key, down and up on the stone platform
		go(phone, "U4 R8");
		until(phone, () -> stone.posY == 8 * 16 + 8 && stone.direction == 2);
		go(phone, "D1");
		until(phone, () -> stone.posY == 10 * 16 + 8);
		go(phone, "D1 L4 D1 U1 R4");
		until(phone, () -> stone.posY == 10 * 16 + 8);
		go(phone, "U1");
		until(phone, () -> stone.posY == 8 * 16 + 8);
		// down on the other platform, past the last room to the exit, which stays shut with two keys
		go(phone, "U1 R7");
		until(phone, () -> chump.posY == 8 * 16 + 8);
		go(phone, "D1");
		until(phone, () -> chump.posY == 10 * 16 + 8);
		go(phone, "D1 R2 D3");
		toTheExit(phone);
		assertEquals(2, phone.game().keys);
		go(phone, "D1");
		assertEquals(16 * 16 + 8, phone.player().posY);
		assertEquals(0, phone.sprite(3525).state);

		// back for the third key, which opens the exit; the menu and back keep the level as it is
		go(phone, "U2 R15");
		until(phone, () -> phone.sprite(6852).posX < 200);
		go(phone, "D3 R4 U5 L5");
		assertEquals(3, phone.game().keys);
		open(phone);
		assertEquals(0, phone.game().level.getAttr(2, 17));
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.RIGHT_SOFT);
		go(phone, "R5 D2");
		toTheExit(phone);
		assertEquals(3, phone.game().lives);
		assertEquals("die", phone.player().actionName);
		while (phone.game().timer != 10) {
			phone.tick(1);
		}
		assertEquals(1, phone.game().stage);
		phone.tick(12);
		assertEquals(14, phone.game().level.width);
		assertEquals(0, phone.game().keys);
		assertEquals(2, MainCanvas.unlockedStages);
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
