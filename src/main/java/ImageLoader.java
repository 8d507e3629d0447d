import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads the PNG images that ship as resources.
 */
public final class ImageLoader {

	/**
	 * Returns the image of the resource that name gives; ".png" is added where the name has none.
	 */
	public Image loadImage(String name) {
		if (!name.endsWith(".png")) {
			name = name + ".png";
		}
		try {
			return Image.createImage("/" + name);
		} catch (IOException e) {
			System.out.println("Image() error:" + name + " " + e);
			return null;
		}
	}
}
