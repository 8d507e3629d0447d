/*
 * Checks the first stage's moving ground through the sprites' state and position fields. The road
 * sprite holds the player up for four rows, then drops to state -1 and comes back to 0. The
 * platform carries a player in state 3 tick by tick between rows 8 and 10, and the teleport moves
 * the ghost off its path.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The vanishing road, the moving platforms and the teleport of the first stage. */
public class PlatformTest {

	@Test
	public void theVanishingRoadCarriesThePlayerAcrossThenVanishesAndComesBack() throws Exception {
		Phone phone = Phone.play();
		phone.place(4, 7, 2);
		// Each step down from (4, 7) must land on the next tile centre, rows 8 to 11, without
		// costing a life.
		for (int row = 8; row <= 11; row++) {
			phone.walk(Phone.DOWN, 1);
			assertEquals(row * 16 + 8, phone.player().posY);
		}
		assertEquals(3, phone.game().lives);
		// Waits at most 20 ticks for the road to vanish, then 40 more for it to come back.
		for (int i = 0; i < 20 && phone.sprite(3497).state != -1; i++) {
			phone.tick(1);
		}
		assertEquals(-1, phone.sprite(3497).state);
		phone.tick(40);
		assertEquals(0, phone.sprite(3497).state);
	}

	@Test
	public void aMovingPlatformCarriesThePlayerOverTheWater() throws Exception {
		Phone phone = Phone.play();
		MovingSprite platform = phone.sprite(9127);
		phone.place(12, 7, 2);
		// Waits until the platform is on row 8 and moving in direction 2, the value place uses for
		// down, so that the step lands on it.
		while (platform.posY != 8 * 16 + 8 || platform.direction != 2) {
			phone.tick(1);
		}
		phone.walk(Phone.DOWN, 1);
		// State 3 is the ride: each tick the player's y must equal the platform's until it reaches
		// row 10, at 168.
		assertEquals(3, phone.player().state);
		while (platform.posY != 10 * 16 + 8) {
			phone.tick(1);
			assertEquals(platform.posY, phone.player().posY);
		}
		phone.walk(Phone.DOWN, 1);
		assertEquals(11 * 16 + 8, phone.player().posY);
		// Forty ticks on row 11, at 184, show that the player has landed on solid ground: lives
		// stay at 3 and the state is back to 0.
		phone.tick(40);
		assertEquals(3, phone.game().lives);
		assertEquals(0, phone.player().state);
	}

	@Test
	public void theTeleportMovesWhatPassesOverItToItsTarget() throws Exception {
		Phone phone = Phone.play();
		MovingSprite ghost = phone.sprite(6852);
		int x = ghost.posX;
		// The loop ends on the first tick at which the ghost's x drops after moving right or
		// standing still, which is the teleport, and the ghost lands on (3, 15), at 56, 248.
		for (int i = 0; i < 200 && ghost.posX >= x; i++) {
			x = ghost.posX;
			phone.tick(1);
		}
		assertEquals(3 * 16 + 8, ghost.posX);
		assertEquals(15 * 16 + 8, ghost.posY);
	}
}
