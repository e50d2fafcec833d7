/*
 * Runs the soft-key bar at the bottom of the screen and the command lists opened from it. Commands
 * are split by priority into a left and a right CommandList, and updateLabels gives each soft key
 * either its single command or a shared entry that opens the list. state selects what paint draws
 * and where keys and pointer hits go. paint also sets activeMenu and anchors each list to the bar
 * top, so key and pointer handling rely on an earlier paint. Chosen soft-key commands go through
 * dispatchCommand to the host and then to the CommandListener, while popup choices go to the
 * handler passed to showPopup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CommandMenu implements ItemContainer {

  /**
   * Raw key codes for the left and right soft keys and the menu key, compared against incoming
   * codes in handleKey and keyPressed.
   */
  public static int keyLeft = -6;// -6
  public static int keyRight = -7;//-7
  public static int keyMenu = -11;

  public static int keyBack = -8;

  public static int dragDistance = 10;

  public static boolean enabled = true;

  public static int keyUnknown = -99;
  
  /**
   * Soft-key labels are cut to this width; e.g. a 240 px screen gives 112.
   */
  private int labelMaxWidth = DeviceInfo.getScreenWidth() / 2 - 8;

  // 0 = closed, 1 = left menu, 2 = right menu, 3 = popup, 4 = popup over the left menu, 5 = popup at the soft key bar
  private int state = 0;

  private CommandList leftMenu;
  private CommandList rightMenu;
  private CommandList popupMenu;
  /**
   * List that receives keys while a menu is open; it is set by paint, and by handleKey when a soft
   * key opens a list.
   */
  private CommandList activeMenu;

  private CommandListener commandListener;
  /**
   * callback gets popup choices with code 3; listener gets code 4 when a soft key opens its list.
   */
  private ResponseHandler callback;
  private ResponseHandler listener;
  /**
   * Sees every dispatched command before the CommandListener does.
   */
  private MenuCommandHost menuHandler;

  private Command rightCommand;
  private Command leftCommand;
  private String rightLabel;
  private String leftLabel;

  /**
   * Static cache of the time label and half its width, shared by all instances; getItemAt treats
   * that half width on either side of the center as the time area.
   */
  private static String lastLabel;
  private static int lastLabelWidth;

  /**
   * Most recently added BACK command, fired by the menu key while the menus are closed.
   */
  private Command backCommand;

  /**
   * Two separate objects with the same label let updateLabels and handleKey tell, by identity,
   * which side's "more" entry is showing.
   */
  private final static Command leftMoreCommand = new Command("Функции", Command.SCREEN, 1);
  private final static Command rightMoreCommand = new Command("Функции", Command.SCREEN, 1);

  /**
   * Normally 100; setMenuHandler lifts it to 200 while re-adding the existing commands.
   */
  private int priorityThreshold = 100;

  public final static Object lock = new Object();


  public CommandMenu() {
    // These alignment values equal the bits CommandList tests: Graphics.RIGHT is 8 and
    // Graphics.BOTTOM is 0x20, so the right list hangs up and to the left from the bar's right
    // end.
    rightMenu = new CommandList(this, Graphics.BOTTOM|Graphics.RIGHT);
    leftMenu = new CommandList(this, Graphics.BOTTOM);
  }

  public final void onPopupDismissed(CommandList src) {
    // Below state 3, the selected command of activeMenu fires and the menu closes. A tap in the
    // left list under a nested popup (state 4) just closes the popup, without a repaint. Otherwise
    // the popup choice goes to callback. Each case reads activeMenu as the last paint left it.
    if (state < 3) {
      state = 0;
      dispatchCommand(activeMenu.getCommand(activeMenu.selectedIndex));
    } else if (state == 4 && src != popupMenu) {
      state = 1;
      popupMenu = null;
      return;
    } else {
      state = 0;
      callback.handle(3, activeMenu.getCommand(activeMenu.selectedIndex));
    }
    repaintIfNeeded();
  }

  public final boolean isMenuOpen() {
    return state != 0;
  }

  // =========================================================================
  public final void addCommand(Command cmd) {
    // Example: priority 50 goes to the left list and 150 to the right.
    if(cmd.getPriority() < priorityThreshold) {
      leftMenu.insertCommand(cmd);
    } else {
      rightMenu.insertCommand(cmd);
    }

    if (cmd.getCommandType() == Command.BACK) {
      this.backCommand = cmd;
    }
    updateLabels();
    repaintIfNeeded();
  }

  // =========================================================================
  public final void removeCommand(Command cmd) {
    // setMenuHandler may have moved a command of priority 100 to 199 to the left menu.
    if(cmd.getPriority() < priorityThreshold || leftMenu.commands.contains(cmd)) {
      leftMenu.removeCommand(cmd);
    } else {
      rightMenu.removeCommand(cmd);
    }
    if (cmd == backCommand) {
      backCommand = null;
    }
    updateLabels();
    repaintIfNeeded();
  }

  // =========================================================================
  public final void clearCommands() {
    rightMenu.commands.removeAllElements();
    leftMenu.commands.removeAllElements();
    backCommand = null;
    updateLabels();
    repaintIfNeeded();
  }

  // =========================================================================
  private void addCommands(Vector cmds) {
    for (int i = 0; i < cmds.size(); i++) {
      Command c = (Command)cmds.elementAt(i);
      if(c.getPriority() < priorityThreshold) {
        leftMenu.insertCommand(c);
      } else {
        rightMenu.insertCommand(c);
      }
    }
  }

  // =========================================================================
  public final void showPopup(Vector cmds, int selected, int x, int y, ResponseHandler h, int state, int align) {
    // The new list shares the caller's Vector, and state takes the given value; paint treats 3, 4
    // and 5 as popups. No repaint is requested here.
    popupMenu = new CommandList(this, align);
    popupMenu.commands = cmds;
    this.state = state;
    popupMenu.x = x;
    popupMenu.y = y;
    callback = h;
    popupMenu.selectedIndex = selected;
  }

  // =========================================================================
  public final void setCommandListener(CommandListener l) {
    commandListener = l;
  }

  // =========================================================================
  public final void setEventListener(ResponseHandler h) {
    listener = h;
  }

  // =========================================================================
  private static int paintSoftKeys(Graphics g, String leftLabel, String rightLabel, String timeLabel) {
    // Draws the bar at the bottom of the clip and returns its height, which paint uses to find the
    // bar top. The time label is centered only if half its width clears both side labels with 10
    // px to spare: width 240, left label 50 and half time 20 give 50 + 10 + 20 = 80 < 120, so it
    // shows.
    Font defFont = FontCache.getDefaultBoldFont();

    int h = defFont.getHeight();
    int textY = 0;

    if (DeviceInfo.touchScreen) {
      // On a touch screen the bar is doubled in height and the text is centered
      // vertically. getBarHeight must apply the same doubling.
      h <<= 1;
      textY = (h - defFont.getHeight()) / 2;
    }

    int w = g.getClipWidth();

    ListScreen.translateTo(g, 0, g.getClipHeight() - h);

    HtmlElement.fillGradient(g, 27, 0, 0, w, h);

    g.setColor(SkinLoader.getSkinColorAt(2));

    g.setFont(defFont);
    int leftWidth = 0;
    int rightWidth = 0;

    if (leftLabel != null) {
      leftWidth = defFont.stringWidth(leftLabel);
      g.drawString(leftLabel, 5, textY, Graphics.LEFT|Graphics.TOP);
    }

    if (rightLabel != null) {
      rightWidth = defFont.stringWidth(rightLabel);
      g.drawString(rightLabel, w - 5, textY, Graphics.RIGHT|Graphics.TOP);
    }

    if (timeLabel != null) {
      int timeWidth = 0;

      // The half width is cached statically and reset whenever no time label is passed.
      if (timeLabel.equals(lastLabel)) {
        timeWidth = lastLabelWidth;
      } else {
        timeWidth = defFont.stringWidth(timeLabel) >> 1;
        lastLabel = timeLabel;
        lastLabelWidth = timeWidth;
      }

      int mid = w >> 1;

      if (leftWidth + 5 + 5 + timeWidth < mid &&
          timeWidth + 5 + rightWidth + 5 < mid) {
        g.drawString(timeLabel, mid, textY, Graphics.HCENTER|Graphics.TOP);
      }
    } else {
      lastLabel = null;
      lastLabelWidth = 0;
    }

    return h;
  }

  // =========================================================================
  public final View getItemAt(final int x, final int y) {
    // Taps below the bar top map to the left or right spacer by x, outside the time area, when
    // that side has a label or a menu is open; taps in the time area fall through. For an open
    // menu, the lists are anchored as paint would anchor them before the hit test, and the list
    // containing the point is returned.
    int barHeight = getBarHeight();
    int screenHeight = DeviceInfo.getScreenHeight();
    int screenWidth = DeviceInfo.getScreenWidth();

    int barTop = screenHeight - barHeight;
    if (y > barTop) {
      int midX = screenWidth >> 1;
      if (x < midX - lastLabelWidth) {
        return (leftLabel != null || isMenuOpen()) ? View.spacerLeft : null;
      } else if (x > midX + lastLabelWidth) {
        return (rightLabel != null || isMenuOpen()) ? View.spacerRight : null;
      }
    }

    if (isMenuOpen()) {
      CommandList list = null;

      switch (state) {
      case 1:
        list = leftMenu;
        list.y = barTop;
        break;

      case 2:
        list = rightMenu;
        if (list != null) {
          list.x = screenWidth;
          list.y = barTop;
        }
        break;

      // The popup is tested first because it overlaps the left list.
      case 4:
        leftMenu.y = barTop;
        popupMenu.x = leftMenu.selectionX;
        popupMenu.y = leftMenu.selectionY + offsetY;
        if (popupMenu.containsPoint(x, y)) {
          list = popupMenu;
        } else if (leftMenu.containsPoint(x, y)) {
          list = leftMenu;
        }
        break;

      case 3:
        list = popupMenu;
        break;

      case 5:
        list = popupMenu;
        if (list != null) {
          list.x = DeviceInfo.getScreenWidth();
          list.y = barTop;
        }
        break;
      }

      if (list != null && list.containsPoint(x, y)) {
        return list;
      }
    }
    return null;
  }

  // =========================================================================
  public final void paint(Graphics g) {
    synchronized (lock) {
      if (!isMenuOpen()) {
        // The labels are the truncated ones cached by updateLabels.
        paintSoftKeys(g, leftLabel, rightLabel, WapTextUtils.currentHourMinute());
      } else {
        // When a menu is open the bar shows fixed select and back labels. barTop is the top of the
        // bar, where the lists are anchored from below.
        int barTop = g.getClipHeight() - paintSoftKeys(g, "Выбрать", "Назад", WapTextUtils.currentHourMinute());
        ListScreen.translateTo(g, 0, 0);

        switch (state) {
        case 1:
          activeMenu = leftMenu;
          activeMenu.y = barTop;
          break;

        case 2:
          activeMenu = rightMenu;
          activeMenu.x = g.getClipWidth();
          activeMenu.y = barTop;
          break;

        case 3:
          activeMenu = popupMenu;
          break;

        case 4:
          {
            // CommandList.paint leaves a translation and a smaller clip, so both are reset before
            // the popup is placed at the selected row's corner, one border lower.
            int w = g.getClipWidth();
            int h = g.getClipHeight();
            leftMenu.y = barTop;
            leftMenu.paint(g);
            ListScreen.translateTo(g, 0, 0);
            g.setClip(0, 0, w, h);
            popupMenu.x = leftMenu.selectionX;
            popupMenu.y = leftMenu.selectionY + offsetY;
          }
          activeMenu = popupMenu;
          break;

        case 5:
          activeMenu = popupMenu;
          activeMenu.x = g.getClipWidth();
          activeMenu.y = barTop;
          break;
        }

        // activeMenu is set here and where a soft key opens its menu. Key handling before the
        // first paint of a popup finds it still null or stale.
        activeMenu.paint(g);
      }
    }
  }

  // =========================================================================
  // Key handling while a menu is open: UP and DOWN move the selection,
  // LEFT leaves the popup, RIGHT selects entries marked with the submenu arrow, FIRE selects.
  public final void keyPressed(int keyCode) {
    // No list is active until paint or handleKey sets one.
    if (activeMenu == null)return;

    int idx = activeMenu.selectedIndex;
    int size = activeMenu.commands.size();

    if (keyCode != keyLeft && keyCode != keyRight && keyCode != keyMenu) {
      switch (keyCode) {
        case Canvas.UP:
          // UP and DOWN wrap, so UP from row 0 goes to the last row.
          if (--idx < 0) {
            idx = size - 1;
          }
          repaintIfNeeded();
          break;
        case Canvas.LEFT:
          if (state == 4) {
            // Leaves the nested popup and shows the left list again.
            state = 1;
          }
          break;
        case Canvas.RIGHT:
          if (activeMenu.getCommand(idx).getCommandType() == Command.HELP) {
            // Entries of type HELP carry the submenu arrow, so RIGHT activates them the same way
            // as select.
            keyCode = keyLeft;
          }
          break;
        case Canvas.DOWN:
          if (++idx >= size) {
            idx = 0;
          }
          repaintIfNeeded();
          break;
        case Canvas.FIRE:
          // Rewriting the code to keyLeft routes it to onPopupDismissed below.
          keyCode = keyLeft;
          break;
      }
      activeMenu.selectedIndex = idx;
    }

    if (keyCode == keyLeft) {
      onPopupDismissed(activeMenu);

    } else if (keyCode == keyRight || keyCode == keyMenu) {
      // The right soft key or the menu key turns a nested popup back into the left list, and
      // otherwise closes everything.
      state = state == 4 ? 1 : 0;
    }

    repaintIfNeeded();
  }

  // =========================================================================
  public final boolean handleKey(int keyCode) {
    // While a menu is open, every key is consumed.
    if (state != 0) {
      keyPressed(keyCode);
      return true;
    } else {
      if (keyCode == keyLeft) {
        // The shared entry opens the list at its first row; otherwise leftCommand fires directly.
        if (leftCommand == leftMoreCommand) {
          leftMenu.selectedIndex = 0;
          state = 1;
          activeMenu = leftMenu;
          if (listener != null) {
            listener.handle(4, null);
          }
          repaintIfNeeded();

        } else {
          dispatchCommand(leftCommand);
        }
        return true;

      } else if (keyCode == keyRight) {
        if (rightCommand == rightMoreCommand) {
          rightMenu.selectedIndex = 0;
          state = 2;
          activeMenu = rightMenu;
          if (listener != null) {
            listener.handle(4, null);
          }
          repaintIfNeeded();

        } else {
          dispatchCommand(rightCommand);
        }
        return true;

      } else if (keyCode == keyMenu && backCommand != null) {
        // The menu key fires the back command, yet handleKey still returns false.
        dispatchCommand(backCommand);
      }
    }
    return false;
  }

  // =========================================================================
  private void dispatchCommand(Command cmd) {
    // The host sees the command first; the listener then gets it with a null Displayable.
    if (menuHandler != null) {
      menuHandler.onMenuCommand(cmd);
    }
    if (commandListener != null) {
      commandListener.commandAction(cmd, null);
    }
  }

  // =========================================================================
  private void updateLabels() {
    // The right key gets nothing, the single command, or the shared entry when two or more
    // commands exist.
    switch (rightMenu.commands.size()) {
    case 0:
      rightCommand = null;
      break;

    case 1:
      rightCommand = rightMenu.getCommand(0);
      break;

    default:
      rightCommand = rightMoreCommand;
      break;
    }

    switch (leftMenu.commands.size()) {
    case 0:
      leftCommand = null;
      break;

    case 1:
      Command c = leftMenu.getCommand(0);

      // A single left command also falls through to the shared entry if its plain-font width
      // reaches labelMaxWidth: a 130 px label against 112 does.
      if (FontCache.getDefaultPlainFont().stringWidth(c.getLabel()) < labelMaxWidth) {
        leftCommand = c;
        break;
      }
      // fall through

    default:
      leftCommand = leftMoreCommand;
      break;
    }

    rightLabel = rightCommand == null ? null : WapTextUtils.getCachedLabel(rightCommand.getLabel(), labelMaxWidth, FontCache.getDefaultPlainFont()).text;
    leftLabel = leftCommand == null ? null : WapTextUtils.getCachedLabel(leftCommand.getLabel(), labelMaxWidth, FontCache.getDefaultPlainFont()).text;
  }

  // =========================================================================
  private static void repaintIfNeeded() {
    if (GameCanvas.getScreen() instanceof ItemContainer) {
      GameCanvas.getInstance().repaint();
    }
  }

  // =========================================================================
  public static int getBarHeight() {
    int h = FontCache.getDefaultPlainFont().getHeight();

    if (DeviceInfo.touchScreen) {
      h <<= 1;
    }

    return h;
  }

  // =========================================================================
  public final void setMenuHandler(MenuCommandHost host) {
    if (menuHandler == host) {
      return;
    }

    // The old host's commands were added at threshold 100, so they are removed by the same rule.
    if (menuHandler != null) {
      Vector oldCommands = menuHandler.getCommands();
      for (int i = 0; i < oldCommands.size(); i++) {
        Command c = (Command)oldCommands.elementAt(i);
        if ( c.getPriority() < priorityThreshold) {
          leftMenu.removeCommand(c);
        } else {
          rightMenu.removeCommand(c);
        }
      }
    }

    menuHandler = host;
    Vector oldLeft = leftMenu.commands;
    leftMenu.commands = new Vector();
    Vector oldRight = rightMenu.commands;
    rightMenu.commands = new Vector();

    // The host's commands are sorted at threshold 100, and the old commands are then re-added at
    // 200, so existing priorities 100 to 199 move to the left list. Without a host they are sorted
    // at 100 and move back to the right.
    if (host != null) {
      addCommands(host.getCommands());
      priorityThreshold = 200;
    }
    addCommands(oldLeft);
    addCommands(oldRight);
    priorityThreshold = 100;

    updateLabels();
  }

  public final void keyRepeated(int keyCode) {
  }

  public final boolean closeMenu() {
    boolean wasOpen = state != 0;
    state = 0;
    repaintIfNeeded();
    return wasOpen;
  }

  public final void keyReleased(int keyCode) {
  }

  public final void refresh() {
  }

  public final void sizeChanged(int width, int height) {
  }

  /**
   * Border size; the lists keep it as spacing above and below, and a nested popup sits this far
   * below the selected row.
   */
  int offsetY = Painter.getBorderSize();

  // =========================================================================
  final void onLeftMenuChanged(CommandList src) {
    // Called when a pointer changes a list's selection; a change in the left list under a nested
    // popup closes the popup.
    if (state == 4 && src == leftMenu) {
      state = 1;
      popupMenu = null;
    }

    repaintIfNeeded();
  }
}
