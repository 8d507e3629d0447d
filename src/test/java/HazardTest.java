/*
 * Plays the first stage from a first start and checks what a death does. An enemy or a deadly tile
 * takes a life and switches the player's action to die. The revive helper then waits for the
 * player's state to come back to 0, and the player reappears at the stage start or at a checkpoint
 * it has touched. With one life left, a death leaves the level for the title, clears gameStarted
 * and turns the game music off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Deaths, respawns and the end of the game, on the first stage. */
public class HazardTest {

	/** Lets ticks pass until the player is back at rest after a death. */
	static void revive(Phone phone) {
		// The loop is capped at 100 ticks, so a player that never comes back to rest ends it and
		// the position checks that follow fail instead of hanging the test.
		for (int i = 0; i < 100 && phone.player().state != 0; i++) {
			phone.tick(1);
		}
		phone.tick(1);
	}

	@Test
	public void anEnemyCostsALifeAndThePlayerRevivesAtTheStart() throws Exception {
		Phone phone = Phone.play();
		// The test expects an enemy on the tile at column 11, row 2; two ticks are enough for the
		// touch to take a life, 3 to 2.
		phone.place(11, 2, 0);
		phone.tick(2);
		assertEquals(2, phone.game().lives);
		assertEquals("die", phone.player().actionName);
		revive(phone);
		// Tile centres are col * 16 + 8, so (2, 2) is at 40, 40, the stage start, and the revive
		// costs no further life.
		assertEquals(2 * 16 + 8, phone.player().posX);
		assertEquals(2 * 16 + 8, phone.player().posY);
		assertEquals(2, phone.game().lives);
	}

	@Test
	public void deadlyTilesAndSpikesKillAndTheCheckpointIsTheRespawnPoint() throws Exception {
		Phone phone = Phone.play();
		phone.place(8, 2, 2);
		phone.walk(Phone.DOWN, 1);
		// Stepping down from (8, 2) onto (8, 3) sets this sprite to state 1.
		assertEquals(1, phone.sprite(3317).state);
		int[] seen = new int[1], player = new int[1];
		phone.screen.getRGB(seen, 0, 1, 8 * 16 + 8 - (Integer) Phone.field(phone.game(), "cameraX"), 3 * 16 + 8 - (Integer) Phone.field(phone.game(), "cameraY"), 1, 1);
		// Pixel (40, 8) of StartPoint.png, in its third 16-pixel frame, must match the screen
		// pixel at the checkpoint's centre once the camera offset is taken off.
		Image.createImage("/StartPoint.png").getRGB(player, 0, 1, 2 * 16 + 8, 8, 1, 1);
		assertEquals(player[0], seen[0]);
		phone.place(5, 7, 2);
		phone.walk(Phone.DOWN, 1);
		// After this death the player comes back on the checkpoint (8, 3), at 136, 56, not at the
		// stage start.
		assertEquals(2, phone.game().lives);
		revive(phone);
		assertEquals(8 * 16 + 8, phone.player().posX);
		assertEquals(3 * 16 + 8, phone.player().posY);
		phone.place(9, 2, 0);
		phone.walk(Phone.UP, 1);
		// Stepping up from (9, 2) takes a second life, 2 to 1.
		assertEquals(1, phone.game().lives);
	}

	@Test
	public void losingTheLastLifeEndsTheGameAndReturnsToTheTitle() throws Exception {
		Phone phone = Phone.play();
		phone.game().lives = 1;
		phone.place(5, 7, 2);
		phone.walk(Phone.DOWN, 1);
		// Waits at most 40 ticks while the level scene, 4, is still current.
		for (int i = 0; i < 40 && phone.scene() == 4; i++) {
			phone.tick(1);
		}
		assertEquals(2, phone.scene());
		assertFalse(MainCanvas.gameStarted);
		assertFalse(phone.canvas.gameMusicOn);
	}
}
