/*
 * Shows a priority-ordered list of commands as a box anchored at x and y, and handles its touch
 * input for the owning CommandMenu. paint derives the box position and height from the anchor, the
 * alignment bits and the clip, then scrolls so the selected row stays visible and draws arrow
 * icons where rows are cut off. containsPoint repeats that geometry against the screen size and
 * stores the box in the inherited margin and size fields. indexAt reads those fields, plus the
 * scrollOffset left by the last paint, to turn a point into a row. Pointer handlers change
 * selectedIndex and report to the owner through onLeftMenuChanged and onPopupDismissed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CommandList extends View {
  private final CommandMenu owner;
  /**
   * Kept in ascending priority order by insertCommand; CommandMenu also swaps whole vectors in
   * directly.
   */
  public Vector commands;
  public int selectedIndex;
  public int x;
  public int y;
  // bit 8: x is the right edge, bit 0x20: y is the bottom edge
  private int alignment;
  /**
   * Pixel offset of the first visible row; only paint changes it, so hit tests use the value from
   * the last paint.
   */
  private int scrollOffset = 0;
  /**
   * Canvas coordinates of the selected row's right edge and bottom, recorded during paint;
   * CommandMenu anchors a nested popup at this corner.
   */
  int selectionX;
  int selectionY;

  private int pressIndex;
  /**
   * Current pointer position, advanced by each drag delta; downX and downY keep the press point
   * for the tap test.
   */
  private int pressX;
  private int pressY;
  private int downX;
  private int downY;
  private boolean dragged;

  // =========================================================================
  public CommandList(CommandMenu owner, int align) {
    this.owner = owner;
    commands = new Vector(1);
    alignment = align;
  }

  // =========================================================================
  public final void insertCommand(Command cmd) {
    // Inserts before the first entry whose priority is at least p, so a new command goes ahead of
    // equal priorities: with priorities 1, 3, 5, a new 3 lands at index 1. Meeting the same object
    // first leaves the list unchanged.
    int p = cmd.getPriority();
    int i = 0;
    for (; i < commands.size(); ++i) {
      Command c = (Command)commands.elementAt(i);
      if (c == cmd) {
        return;
      } else if (c.getPriority() >= p) {

        break;
      }
    }

    commands.insertElementAt(cmd, i);
  }

  // =========================================================================
  public final void removeCommand(Command cmd) {
    commands.removeElement(cmd);
  }

  // =========================================================================
  final Command getCommand(int idx) {
    return (Command)commands.elementAt(idx);
  }

  // =========================================================================
  private int computeWidth() {
    int maxW = 0;
    boolean icon = false;
    int ic = commands.size();
    int lw = DeviceInfo.screenWidth - 16 - 8;

    for (int i = 0; i < ic; i++) {
      Command cmd = getCommand(i);
      int w = WapTextUtils.getCachedLabel(cmd.getLabel(), lw, FontCache.getDefaultPlainFont()).width;
      if (cmd.getCommandType() == Command.HELP) {
        icon = true;
      }

      if (w > maxW) {
        maxW = w;
      }
    }

    // The 16 px of padding matches the 8 px text inset in paint, and one small-icon width is added
    // if any HELP command needs its icon. Example: widest label 60 and icon 10 give 86; an empty
    // list gives 16.
    maxW += 16;
    if (icon) {
      maxW += SpriteSheet.getSmallIcons().frameWidth;
    }

    return maxW;
  }

  // =========================================================================
  public final void paint(Graphics g) {
    Font defFont = FontCache.getDefaultPlainFont();
    int h = defFont.getHeight();
    int textY = 0;

    if (DeviceInfo.touchScreen) {
      h <<= 1;
      textY = (h - defFont.getHeight()) / 2;

    } else {
      // Rows are at least 11 px tall, to fit the arrow icons; containsPoint and indexAt use the
      // same minimum.
      if (h < 11) {
        h = 11;
      }
    }

    int w = computeWidth();
    int sx = x;

    if ((alignment & 8) != 0) {
      sx -= w;
    }

    // The left clamp runs last, so a box wider than the clip starts at 0.
    if (sx + w > g.getClipWidth()) {
      sx = g.getClipWidth() - w;
    }
    if (sx < 0) {
      sx = 0;
    }

    int sh = g.getClipHeight();
    int totalH = h * commands.size();
    int oh = totalH;
    // Tallest box allowed is the clip height less both borders and 32 px; e.g. with offsetY 2, 320
    // - 4 - 32 = 284.
    int sc = sh - 2 * owner.offsetY - 32;

    if (oh > sc) {
      oh = sc;
    }

    int sy = y;

    if ((alignment & 0x20) != 0) {
      sy -= oh + (owner.offsetY << 1);
    }
    if (sy < 0) {
      sy = 0;
    }

    // Scrolls so the selected row fits the window: with h 20, selectedIndex 5 and oh 60, row top
    // 100 gives scrollOffset 100 + 20 - 60 = 60.
    int selectedY = h * selectedIndex;
    if (selectedY < scrollOffset) {
      scrollOffset = selectedY;
    }

    if (selectedY + h > scrollOffset + oh) {
      scrollOffset = selectedY + h - oh;
    }

    ListScreen.translateTo(g, sx, sy);
    Painter.drawScrollbar(g, oh, w, 0);

    SpriteSheet icons = SpriteSheet.getSmallIcons();
    int ix = (w - icons.frameWidth) / 2;
    int ih2 = icons.frameHeight / 2;
    int ilc = oh;
    if (scrollOffset + oh < totalH) {
      icons.draw(g, 87, ix, oh - icons.frameHeight);
      ilc -= ih2;
    }
    if (selectedY + h > scrollOffset + ilc) {
      scrollOffset = selectedY + h - ilc;
    }
    if (scrollOffset > 0) {
      icons.draw(g, 86, ix, 0);
      // Rows move down by half the upper icon's height and the window shrinks again, so the fit is
      // checked once more.
      g.translate(0, ih2);
      ilc -= ih2;

      if (selectedY + h > scrollOffset + ilc) {
        scrollOffset = selectedY + h - ilc;
      }
    }

    g.setClip(0, 0, w, ilc);
    g.translate(0, -scrollOffset);

    int cc = commands.size();
    for (int idx = 0; idx < cc; ++idx) {
      Command cmd = getCommand(idx);
      if (idx == this.selectedIndex) {
        HtmlElement.fillGradient(g, 17, 2, 0, w - 5, h);
        g.setColor(SkinLoader.getSkinColorAt(1));
        selectionY = g.getTranslateY() + h;
        selectionX = g.getTranslateX() + w - 5;
      } else {
        g.setColor(SkinLoader.getSkinColorAt(0));
      }

      g.setFont(defFont);
      g.drawString(WapTextUtils.getCachedLabel(cmd.getLabel(), w - 16, defFont).text, 8, textY, Graphics.LEFT|Graphics.TOP);

      if (cmd.getCommandType() == Command.HELP) {
        icons = SpriteSheet.getSmallIcons();
        icons.draw(g, 38, w - icons.frameWidth, (h - icons.frameHeight) / 2);
      }

      g.translate(0, h);
    }
  }

  // =========================================================================
  public final boolean containsPoint(int bx, int by) {
    // Uses the same geometry as paint, but measured against the screen size instead of the clip
    // and without the arrow adjustments.
    int oh = FontCache.getDefaultPlainFont().getHeight();
    if (DeviceInfo.touchScreen) {
      oh <<= 1;
    } else if (oh < 11) {
      oh = 11;
    }

    int ow = computeWidth();
    int sx = x;

    if ((alignment & 8) != 0) {
      sx -= ow;
    }

    int vw = DeviceInfo.getScreenWidth();
    if (sx + ow > vw) {
      sx = vw - ow;
    }
    if (sx < 0) {
      sx = 0;
    }

    int sh = DeviceInfo.getScreenHeight();
    int or = oh * commands.size();
    int sc = sh - 2 * owner.offsetY - 32;

    if (or > sc) {
      or = sc;
    }

    int sy = y;

    if ((alignment & 0x20) != 0) {
      sy -= or + (owner.offsetY << 1);
    }
    if (sy < 0) {
      sy = 0;
    }


    this.marginLeft = sx;
    this.marginTop = sy;
    this.width = ow;
    this.height = or;

    return bx > sx && by > sy &&
           bx <= sx + ow && by <= sy + or;
  }

  // =========================================================================
  public final void pointerPressed(int x, int y) {
    // Presses outside the list are ignored; a hit selects the row at once, and the owner may then
    // collapse a nested popup.
    int idx = indexAt(x, y);
    if (idx >= 0) {
      pressIndex = idx;
      selectedIndex = idx;
      pressX = x;
      downX = x;
      pressY = y;
      downY = y;
      dragged = false;
      owner.onLeftMenuChanged(this);
    }
  }

  // =========================================================================
  public final void pointerReleased(int x, int y, boolean sameItem) {
    if (sameItem) {
      int idx = indexAt(x, y);

      // A tap activates only when it is released on the pressed row, within 14 px of the press
      // point on each axis, and no drag has moved the selection.
      if (idx == pressIndex && idx >= 0 &&
          Math.abs(downX - x) < 15 &&
          Math.abs(downY - y) < 15 && !dragged) {

        owner.onPopupDismissed(this);
      }
    }
  }

  // =========================================================================
  public final void pointerDragged(int dx, int dy) {
    if (pressIndex < 0 || selectedIndex < 0) return;

    int idx = indexAt(pressX + dx, pressY + dy);

    pressX += dx;
    pressY += dy;

    // Over another row, the selection moves one step toward it per event rather than jumping:
    // selected 2 dragged onto row 5 becomes 3.
    if (idx >= 0) {
      if (selectedIndex != idx) {
        dragged = true;
        if (selectedIndex > idx) {
          if (selectedIndex > 0) {
            --selectedIndex;
            owner.onLeftMenuChanged(this);
          }
        } else {
          if (selectedIndex < (commands.size() - 1)) {
            ++selectedIndex;
            owner.onLeftMenuChanged(this);
          }
        }
      }
    } else if (pressY < downY) {
      if (dy < 0 && selectedIndex > 0) {
        --selectedIndex;
        owner.onLeftMenuChanged(this);
      }
    } else if (pressY > downY) {
      if (dy > 0 && selectedIndex < (commands.size() - 1)) {
        ++selectedIndex;
        owner.onLeftMenuChanged(this);
      }
    }
  }

  // =========================================================================
  private int indexAt(int px, int py) {
    if (!containsPoint(px, py)) {
      return -1;

    } else {
      int cc = commands.size();
      int y = marginTop - scrollOffset;
      int h = FontCache.getDefaultPlainFont().getHeight();

      if (DeviceInfo.touchScreen) {
        h <<= 1;
      } else if (h < 11) {
        h = 11;
      }
      // paint shifts the rows down by half the arrow height while the up arrow shows.
      if (scrollOffset > 0) {
        y += SpriteSheet.getSmallIcons().frameHeight / 2;
      }

      // Returns the first row whose bottom lies below py.
      for (int i = 0; i < cc; ++i) {
        y += h;

        if (py < y) {
          return i;
        }
      }
    }

    return -1;
  }
}
