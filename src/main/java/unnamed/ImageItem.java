package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends View implements Labeled {

	private Image image;

	public ImageItem(Image image) {
		this.image = image;
	}

	public final void paint(Graphics gr, int width, boolean selected) {

		if (image != null) {
			// The width argument is used as the x position of the image, not as a bound.
			gr.drawImage(image, width, 0, Graphics.TOP|Graphics.LEFT);
		}

		if (selected) {
			int oldColor = gr.getColor();
			gr.setColor(0xFF0000);
			// The selection marker covers the top-left quarter of the image with red.
			gr.fillRect(width, 0, getWidth() >> 1, getHeight() >> 1);
			gr.setColor(oldColor);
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
