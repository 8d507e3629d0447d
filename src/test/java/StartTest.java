/*
 * Follows a first start from the logo scene, 0, through loading, 1, to the title, 2, telling the
 * logos apart by the top-left pixel of bgImage. Also checks that any key skips straight to the
 * title and that the first visit to the menu writes record 1 with sound on and one stage unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	/**
	 * Masks off the alpha byte, so only the RGB value is compared.
	 */
	static int colour(Image image) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void logosInTurnThenLoadingBarThenTitle() throws Exception {
		Phone phone = Phone.start();
		List<Integer> logos = new ArrayList<Integer>();
		while (phone.scene() == 0) {
			if (!logos.contains(colour(MainCanvas.bgImage))) {
				logos.add(colour(MainCanvas.bgImage));
			}
			phone.tick(1);
		}
		// Logo1, Logo2, Logo3
		assertEquals("[12599360, 4235328, 4219072]", logos.toString());
		assertEquals(1, phone.scene());
		// A single tick of loading brings loadProgress to 148 and reaches the title.
		phone.tick(1);
		assertEquals(148, phone.canvas.loadProgress);
		assertEquals(2, phone.scene());
		assertEquals(0x203050, colour(MainCanvas.bgImage));
	}

	@Test
	public void anyKeySkipsTheLogos() throws Exception {
		Phone phone = Phone.start();
		// Key code 35 is not a direction or soft key, so skipping does not depend on which key is
		// pressed.
		phone.key(35);
		assertEquals(2, phone.scene());
	}

	@Test
	public void missingSettingsRecordIsWrittenWithDefaults() throws Exception {
		Phone phone = Phone.menu();
		assertTrue(phone.canvas.soundOn);
		assertEquals(1, MainCanvas.unlockedStages);
		byte[] record = MainCanvas.saveStore.readRecord(1);
		assertEquals(1, record[0]);
		assertEquals(1, record[1]);
	}
}
