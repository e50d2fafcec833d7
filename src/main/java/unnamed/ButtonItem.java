/*
 * Draws one push button with a text label, centred on the screen. The constructor sets all
 * geometry from the default font and the screen width. paint draws the same framed box in a
 * focused or an unfocused colour scheme, then the label.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ButtonItem extends View {
   private final String label;
   private final Font font;
   private final int fontHeight;
   private int labelWidth;
   private final int buttonHeight;
   private int x;
   private int y;

   /**
    * The row is twice the font height and the button 7/4 of it, centred vertically. x is chosen so
    * the drawn box, labelWidth + 16 wide, is centred on the screen. For a 16 px font, a 60 px
    * label and a 240 px screen: height 32, buttonHeight 28, y = 2, x = 90 − 8 = 82, so the box
    * spans 82 to 158 around the centre 120.
    */
   public ButtonItem(String text) {
      this.font = FontCache.getStyledFont(false, false);
      this.fontHeight = this.font.getHeight();
      this.height = this.fontHeight << 1;
      this.buttonHeight = this.fontHeight * 7 / 4;
      this.y = (this.height - this.buttonHeight) / 2;
      this.labelWidth = this.font.stringWidth(text);
      this.width = this.labelWidth;
      this.x = (DeviceInfo.getScreenWidth() - this.labelWidth) / 2 - 8;
      this.backColor = 16777215;
      this.label = text;
   }

   public final void paint(Graphics graphics, int index, boolean focused) {
      graphics.setFont(this.font);
      int left = this.x;
      // Shift binds looser than minus, so this is y + (buttonHeight − fontHeight) / 2; with the
      // numbers above that is 2 + 6 = 8.
      int textY = this.y + (this.buttonHeight - this.fontHeight >> 1);
      int top = this.y+1;
      int boxWidth = this.labelWidth + 8 + 8 + 8;
      int boxHeight = this.buttonHeight - 2;
      int borderColor;
      int right;
      int fillColor;
      if (focused) {
         fillColor = SkinLoader.getSkinColor(27, 1);
         borderColor = SkinLoader.getSkinColor(27, 0);
         graphics.setColor(fillColor);
         graphics.fillRect(left + 1, top + 1, boxWidth - 8 - 1, boxHeight - 2);
         graphics.setColor(5203325);
         graphics.drawRect(left, top, boxWidth - 8 - 1, boxHeight - 2);
         graphics.setColor(borderColor);
         graphics.drawRect(left, top, boxWidth - 8, boxHeight - 1);
         graphics.setColor(0);
         // The right and bottom edges of the outer frame are redrawn in colour 0, in both
         // branches.
         right = boxWidth+left - 8;
         graphics.drawLine(left, top + boxHeight - 1, right, top + boxHeight - 1);
         graphics.drawLine(right, top, right, top + boxHeight - 1);
         graphics.setColor(16777215);
         graphics.drawString(this.label, left + 8, textY, Graphics.TOP | Graphics.LEFT);
      } else {
         graphics.setColor(11384519);
         graphics.fillRect(left + 1, top + 1, boxWidth - 8 - 1, boxHeight - 2);
         graphics.setColor(5203325);
         graphics.drawRect(left, top, boxWidth - 8 - 1, boxHeight - 2);
         graphics.setColor(12700889);
         graphics.drawRect(left, top, boxWidth - 8, boxHeight - 1);
         graphics.setColor(0);
         right = boxWidth+left - 8;
         graphics.drawLine(left, top + boxHeight - 1, right, top + boxHeight - 1);
         graphics.drawLine(right, top, right, top + boxHeight - 1);
         graphics.drawString(this.label, left + 8, textY, Graphics.TOP | Graphics.LEFT);
      }

   }
}
