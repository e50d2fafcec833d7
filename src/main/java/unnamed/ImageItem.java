package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends View implements Labeled {

	private Image image;

	public ImageItem(Image image) {
		this.image = image;
	}

	public final void paint(Graphics g, int x, boolean selected) {

		if (image != null) {
			// The x argument is used as the x position of the image, not as a bound.
			g.drawImage(image, x, 0, Graphics.TOP|Graphics.LEFT);
		}

		if (selected) {
			int oldColor = g.getColor();
			g.setColor(0xFF0000);
			// The selection marker covers the top-left quarter of the image with red.
			g.fillRect(x, 0, getWidth() >> 1, getHeight() >> 1);
			g.setColor(oldColor);
		}
	}

	public final String getText() {
		return null;
	}

	public final int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	public final int getWidth() {
		return image == null ? 0 : image.getWidth();
	}
}
