/*
 * Checks the rules of play on the first stage, starting from the point where the player can first
 * move. A held direction first turns the player and then steps one tile, FIRE steps two tiles, and
 * walls and the map edge stop a step. The camera starts following once the player passes a fixed
 * screen x. Further tests count pickups, leave for the menu and come back to the same LevelScreen,
 * toggle the music, and start another stage from the level select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Walking, the camera, the pickups, the in-game menu and the music, on the first stage. */
public class PlayTest {

	@Test
	public void aDirectionKeyTurnsThenStepsAndFireStepsTwoTiles() throws Exception {
		Phone phone = Phone.play();
		MovingSprite player = phone.player();
		// The first tick of a held RIGHT only sets direction 1; five more ticks and one after the
		// release finish the step from 40 to 56.
		assertEquals(2 * 16 + 8, player.posX);
		phone.canvas.keyPressed(Phone.RIGHT);
		phone.tick(1);
		assertEquals(1, player.direction);
		assertEquals(2 * 16 + 8, player.posX);
		phone.tick(5);
		phone.canvas.keyReleased(Phone.RIGHT);
		phone.tick(1);
		assertEquals(3 * 16 + 8, player.posX);
		phone.walk(Phone.DOWN, 1);
		assertEquals(3 * 16 + 8, player.posY);
		// Facing down after the last walk, FIRE moves two rows, 3 to 5, and walk counts this as a
		// single step.
		phone.walk(Phone.FIRE, 1);
		assertEquals(5 * 16 + 8, player.posY);
		assertEquals(0, player.state);
	}

	@Test
	public void wallsAndTheMapEdgeStopAStepAndTheTwoTileStepFallsBackToOne() throws Exception {
		Phone phone = Phone.play();
		MovingSprite player = phone.player();
		phone.place(6, 2, 1);
		// A step right from (6, 2) is blocked, so x stays at 104.
		phone.walk(Phone.RIGHT, 1);
		assertEquals(6 * 16 + 8, player.posX);
		phone.place(5, 2, 1);
		// From (5, 2) the two-tile FIRE step is blocked on its second tile, so it moves one tile
		// and also ends at 104; at column 0 the map edge keeps x at 8.
		phone.walk(Phone.FIRE, 1);
		assertEquals(6 * 16 + 8, player.posX);
		phone.place(0, 3, 3);
		phone.walk(Phone.LEFT, 1);
		assertEquals(8, player.posX);
	}

	@Test
	public void fireLetGoAfterAnotherKeyStopsTheTwoTileSteps() throws Exception {
		Phone phone = Phone.play();
		phone.place(2, 3, 1);
		// FIRE is held while UP is pressed and let go; letting go of FIRE afterwards must leave
		// dirMask at 0.
		phone.canvas.keyPressed(Phone.FIRE);
		phone.canvas.keyPressed(Phone.UP);
		phone.tick(1);
		phone.canvas.keyReleased(Phone.UP);
		phone.tick(1);
		phone.canvas.keyReleased(Phone.FIRE);
		assertEquals(0, phone.game().dirMask);
	}

	@Test
	public void theCameraFollowsPastTheMiddleOfTheScreen() throws Exception {
		Phone phone = Phone.play();
		// These steps take the player to column 6 with cameraX still 0. Two more reach column 8,
		// at 136, where cameraX becomes 136 - 117 = 19.
		phone.walk(Phone.DOWN, 1);
		phone.walk(Phone.RIGHT, 1);
		phone.walk(Phone.RIGHT, 3);
		assertEquals(0, Phone.field(phone.game(), "cameraX"));
		phone.walk(Phone.RIGHT, 2);
		assertEquals(8 * 16 + 8, phone.player().posX);
		assertEquals(8 * 16 + 8 - 117, Phone.field(phone.game(), "cameraX"));
	}

	@Test
	public void pickupsAreCountedAndTheTorchAndTheBoneChangeOnTouch() throws Exception {
		Phone phone = Phone.play();
		LevelScreen game = phone.game();
		// Up twice and right four times crosses the gem, which counts 1 and sets that sprite to
		// state -1. The step right from (21, 1) then adds a life, 3 to 4, and the step left from
		// (2, 12) adds a key.
		phone.walk(Phone.UP, 1);
		phone.walk(Phone.UP, 1);
		phone.walk(Phone.RIGHT, 1);
		phone.walk(Phone.RIGHT, 3);
		assertEquals(1, game.gems);
		assertEquals(-1, phone.sprite(1104).state);
		phone.place(21, 1, 1);
		phone.walk(Phone.RIGHT, 1);
		assertEquals(4, game.lives);
		phone.place(2, 12, 3);
		phone.walk(Phone.LEFT, 1);
		assertEquals(1, game.keys);
		phone.place(2, 4, 3);
		phone.walk(Phone.LEFT, 1);
		// The sprite touched from (2, 4) switches its action to stay1; the one touched from (5, 4)
		// needs two more ticks to reach state 3 and stay2.
		assertEquals("stay1", phone.sprite(1006).actionName);
		phone.place(5, 4, 3);
		phone.walk(Phone.LEFT, 1);
		phone.tick(2);
		assertEquals(3, phone.sprite(1106).state);
		assertEquals("stay2", phone.sprite(1106).actionName);
	}

	@Test
	public void anEmptyMapCellIsSkippedWhenTheMapIsDrawn() throws Exception {
		Phone phone = Phone.play();
		((short[][]) Phone.field(phone.game().level, "tileData"))[0][2 * 24 + 4] = -1;
		phone.tick(1);
		assertEquals(4, phone.scene());
	}

	@Test
	public void theLeftSoftKeyLeavesForTheMenuAndTheRightSoftKeyComesBack() throws Exception {
		Phone phone = Phone.play();
		LevelScreen game = phone.game();
		phone.walk(Phone.RIGHT, 1);
		// The left soft key leads to the menu, 3, and the right soft key returns to the same
		// LevelScreen with the player still on column 3, at 56.
		phone.key(Phone.LEFT_SOFT);
		assertEquals(3, phone.scene());
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(4, phone.scene());
		assertSame(game, phone.game());
		assertEquals(3 * 16 + 8, phone.player().posX);
	}

	@Test
	public void theMusicPlaysInALevelAndStopsWhenSoundIsTurnedOff() throws Exception {
		Phone phone = Phone.play();
		assertTrue(phone.canvas.gameMusicOn);
		assertTrue(MidiPlayer.playing);
		// On the menu two DOWNs reach the sound item; picking it stops the music and gameMusicOn,
		// and picking it again starts both.
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		assertTrue(!phone.canvas.gameMusicOn && !MidiPlayer.playing);
		phone.key(Phone.LEFT_SOFT);
		assertTrue(phone.canvas.gameMusicOn && MidiPlayer.playing);
	}

	@Test
	public void levelSelectListsTheUnlockedStagesAndAsksBeforeEndingAGame() throws Exception {
		// With three stages unlocked the level select opens as scene 5; the right soft key goes
		// back to the menu, and picking after one DOWN starts stage 1.
		Phone phone = Phone.levelSelect(3);
		assertEquals(5, phone.scene());
		phone.key(Phone.UP);
		assertEquals(1, phone.canvas.listIndex);
		phone.key(Phone.DOWN);
		assertEquals(-1, phone.canvas.listIndex);
		phone.key(Phone.RIGHT_SOFT);
		assertEquals(3, phone.scene());
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.DOWN);
		phone.key(Phone.LEFT_SOFT);
		phone.tick(10);
		assertEquals(1, phone.game().stage);
		LevelScreen first = phone.game();

		// From the game, two left soft keys reach the level select. Picking a stage while a game
		// runs opens the dialog at dialogIndex 1, and LEFT followed by the left soft key replaces
		// the running LevelScreen with a new one for stage 2.
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.LEFT_SOFT);
		phone.key(Phone.UP);
		phone.key(Phone.LEFT_SOFT);
		assertEquals(9, phone.scene());
		assertEquals(1, phone.canvas.dialogIndex);
		phone.key(Phone.LEFT);
		phone.key(Phone.LEFT_SOFT);
		phone.tick(10);
		assertEquals(4, phone.scene());
		assertNotSame(first, phone.game());
		assertEquals(2, phone.game().stage);
		assertEquals(14, phone.game().level.width);
	}
}
