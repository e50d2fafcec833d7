/*
 * Base for modal message boxes drawn as a canvas overlay above a parent screen. The constructor
 * gives the box its own CommandMenu, registers itself as that menu's CommandListener and installs
 * itself as the overlay, so subclasses add commands and answer them in commandAction. paint wraps
 * the title once, centers the box, draws its lines and an optional progress bar, then draws the
 * soft-key bar over the full screen. dispose removes the overlay and switches back to the parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class MessageScreen extends View implements ItemContainer, CommandListener {
  protected String title;
  protected ItemContainer parentScreen;
  private Vector lines;
  private int textWidth;
  private int width;
  /**
   * Count of wrapped title lines; lines below this index draw in bold, the rest in plain.
   */
  private int styledLines;
  private Font font;

  protected ResponseHandler listener;
  private int barHeight = 6;
  /**
   * The progress bar is drawn only while maxProgress is positive, filled to progress out of
   * maxProgress.
   */
  protected int progress;
  protected int maxProgress;
  protected CommandMenu menu;

  public boolean showBackground = false;

  // =========================================================================
  public MessageScreen(String title, ItemContainer parent) {
    this.menu = new CommandMenu();
    this.parentScreen = parent;
    this.title = title;
    menu.setCommandListener(this);
    GameCanvas.getInstance().setOverlay(this);
  }

  // =========================================================================
  public final void paint(Graphics g) {
    int w = g.getClipWidth();
    int h = g.getClipHeight();

    if (showBackground) {
      g.setColor(SkinLoader.getSkinColorAt(7));
      g.fillRect(0, 0, w, h);
    }

    this.textWidth = w - 20;
    // Wraps and measures the title only on the first paint, so a later size change keeps the old
    // wrapping and width.
    if (lines == null) {
      this.font = FontCache.getMediumBoldFont();
      lines = new Vector();
      this.font = FontCache.getMediumBoldFont();
      width = Math.max(width, WapTextUtils.wrapTextMaxWidth(title, this.font, lines, this.textWidth));
      this.styledLines = lines.size();
      // Adds 16 px of padding around the widest wrapped line.
      width += 16;
    }

    int boxHeight = (lines.size() * font.getHeight());

    if (maxProgress > 0) {
      // Reserves room below the text for the progress bar, which is barHeight px tall.
      boxHeight += 2 * this.barHeight;
    }

    // canvas translate(x,y)坐标偏移
    g.translate((w - this.width) / 2, (h - boxHeight) / 2);
    Painter.drawScrollbar(g, boxHeight, this.width, 1);

    for (int i = 0; i < lines.size(); ++i) {
      String line = (String)lines.elementAt(i);
      this.font = i < this.styledLines ? FontCache.getMediumBoldFont() : FontCache.getMediumPlainFont();
      g.setFont(this.font);
      int y = i * this.font.getHeight();
      int x = (g.getClipWidth() - this.font.stringWidth(line)) / 2;
      g.setColor(0x000000);
      g.drawString(line, x, y, Graphics.LEFT|Graphics.TOP);
    }

    if (this.maxProgress > 0) {
      // The bar sits in the first of the two reserved bar heights.
      int barY = boxHeight - 2 * this.barHeight;
      g.setColor(0xffffff);
      g.fillRect(3, barY, this.width - 6, this.barHeight);
      g.setColor(0x808080);
      g.drawRect(3, barY, this.width - 6, this.barHeight);
      g.setColor(0x2e63a3);
      // Multiplies before dividing to keep integer precision: width 100 gives 94 px inside, and
      // progress 1 of 4 fills 94 * 1 / 4 = 23 px.
      g.fillRect(3, barY, (this.width - 6) * this.progress / this.maxProgress, this.barHeight);
    }

    //绘制最下给的软键
    ListScreen.translateTo(g, 0, 0);
    g.setClip(0, 0, w, h);
    this.menu.paint(g);
  }

  // =========================================================================
  public final View getItemAt(int x, int y) {
    View item;
    // Pointer hits on the soft-key bar or an open list go to the menu; any other point goes to the
    // screen itself.
    if ((item = this.menu.getItemAt(x, y)) == null) {
      item = this;
    }
    return item;
  }

  // =========================================================================
  //带来的参数 为 硬件按钮
  public final void keyPressed(int keyCode) {
    // Every key goes to the menu, and its boolean result is ignored.
    this.menu.handleKey(keyCode);
  }

  // =========================================================================
  public final void dispose() {
    // The overlay is cleared before the parent screen is restored.
    GameCanvas.getInstance().clearOverlay();
    if (parentScreen != null) {
      GameCanvas.getInstance().setScreen(parentScreen);
    }
    parentScreen = null;
    listener = null;
  }

  // =========================================================================
  public final void sizeChanged(int width, int height) {
  }

  // =========================================================================
  public final void keyReleased(int keyCode) {
  }

  public final void keyRepeated(int keyCode) {
  }

  public final void refresh() {
  }
}
