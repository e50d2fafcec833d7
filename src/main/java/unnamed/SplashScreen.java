/*
 * Paints a splash screen: a background in skin colour 7 and, when all five images load from
 * ImageCache, a white rounded panel with four images stacked and centred on it. The other
 * ItemContainer methods do nothing and getItemAt reports no item, so keys and taps have no effect.
 * startTime records when the screen was created, and nextScreen is not read in this class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SplashScreen implements ItemContainer {
    public ItemContainer nextScreen;
    public final long startTime;

    public SplashScreen() {
        startTime = System.currentTimeMillis();
    }

    public final void paint(Graphics g) {
        int screenWidth = DeviceInfo.getScreenWidth();
        int screenHeight = DeviceInfo.getScreenHeight();
        g.setColor(SkinLoader.getSkinColorAt(7));
        g.fillRect(0, 0, screenWidth, screenHeight);
        Image cornerImage = ImageCache.getImage("_injar103");
        Image image = ImageCache.getImage(ResourceLocator.getLogoImageName());
        Image logoImage = ImageCache.getImage("_injar105");
        Image brandImage = ImageCache.getImage(ResourceLocator.getBrandImageName());
        Image footerImage = ImageCache.getImage("_injar112");
        // If any image is missing, only the background is drawn.
        if (cornerImage != null && image != null && logoImage != null && brandImage != null
                && footerImage != null) {
            // Each corner piece is a square quarter of the corner image, half its width on a side.
            // The pieces are taken from the top-left, top-right, bottom-left and bottom-right
            // quarters in turn.
            int cornerSize = cornerImage.getWidth() / 2;
            // Splits the free height into eight gaps: one above and one below the panel, one
            // inside it at the top and one at the bottom, three between the images and one extra
            // before the footer. Example: height 320 and image heights 60, 40, 30 and 20 give
            // 170/8 = 21.
            int verticalSpacing = (screenHeight - image.getHeight() - logoImage.getHeight()
                    - brandImage.getHeight() - footerImage.getHeight()) / 8;
            int frameHeight = screenHeight - (verticalSpacing << 1);
            // The panel is as wide as the largest of three quarters of its height, the first two
            // images' widths and the brand width plus 5. It is centred horizontally.
            int horizontalOffset = (screenWidth - Math.max(Math.max(Math.max(frameHeight * 3 / 4, image.getWidth()),
                    logoImage.getWidth()), brandImage.getWidth() + 5)) / 2;
            // rounded corners of the white frame, taken from the four quarters of the corner image
            g.drawRegion(cornerImage, 0, 0, cornerSize, cornerSize, Sprite.TRANS_NONE,
                    horizontalOffset, verticalSpacing, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, cornerSize, 0, cornerSize, cornerSize, Sprite.TRANS_NONE,
                    screenWidth - horizontalOffset - cornerSize, verticalSpacing, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, 0, cornerSize, cornerSize, cornerSize, Sprite.TRANS_NONE,
                    horizontalOffset, screenHeight - verticalSpacing - cornerSize, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(cornerImage, cornerSize, cornerSize, cornerSize, cornerSize, Sprite.TRANS_NONE,
                    screenWidth - horizontalOffset - cornerSize, screenHeight - verticalSpacing - cornerSize, Graphics.TOP | Graphics.LEFT);
            // Fills the panel between the corners with two side strips and the full-height middle.
            g.setColor(16777215);
            g.fillRect(horizontalOffset, verticalSpacing + cornerSize, cornerSize,
                    frameHeight - (cornerSize << 1));
            g.fillRect(screenWidth - horizontalOffset - cornerSize, verticalSpacing + cornerSize, cornerSize,
                    frameHeight - (cornerSize << 1));
            g.fillRect(horizontalOffset + cornerSize, verticalSpacing,
                    screenWidth - (horizontalOffset << 1) - (cornerSize << 1), frameHeight);
            // The content starts one gap inside the panel's top edge.
            int y = verticalSpacing + verticalSpacing;
            g.drawImage(image, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + verticalSpacing;
            g.drawImage(logoImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += logoImage.getHeight() + verticalSpacing;
            g.drawImage(brandImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += brandImage.getHeight() + (verticalSpacing << 1);
            g.drawImage(footerImage, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            // Holds each paint for 100 ms, and an interrupt is ignored.
            try {
                Thread.sleep(100L);
            } catch (Exception ignored) {
            }
        }
    }

    public final View getItemAt(int x, int y) {
        return null;
    }

    public final void keyPressed(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    public final void refresh() {
    }

    public final void sizeChanged(int width, int height) {
    }
}
