/*
 * A single canvas hosts the app's screens: a base ItemContainer plus an optional overlay that is
 * painted over it and takes input in its place. Key callbacks only translate the code and queue a
 * (type, code) pair. The canvas's own thread, started by the constructor, drains that queue under
 * its lock and delivers press, release and repeat events to the active container, logging them.
 * The same thread synthesises repeats for held keys and toggles a keypad lock when '#' is held.
 * Pointer events are handled directly on the calling thread, and display switches go through
 * DisplayTask via callSerially.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import ru.yandex.mobile.mail.App;

public final class GameCanvas extends Canvas implements Runnable {
   private static Display display;
   private static GameCanvas instance = null;
   private static ItemContainer screen;
   private static ItemContainer overlay;
   /**
    * Pending events as Point objects: x is the type (0 press, 1 release, 2 repeat) and y the
    * translated key code. The vector is also the lock and monitor the worker thread waits on.
    */
   private static final Vector keyQueue = new Vector();
   /**
    * Translated code of the held key that may auto-repeat, or 0 for none.
    */
   private static int lastKey = 0;
   /**
    * Time '#' went down, or 0 when it is not held; the worker compares it with the clock to detect
    * a 1700 ms hold.
    */
   private static long lastKeyTime = 0L;
   /**
    * While true the worker still drains the queue but delivers nothing to the screens.
    */
   private boolean locked = false;
   private static ConfirmScreen lockDialog;
   private int pointerX;
   private int pointerY;
   /**
    * Item under the last pointer press; it receives drag deltas and the release outcome until the
    * next press replaces it.
    */
   private View dragItem;
   public static boolean painted = false;

   /**
    * The worker thread starts here, so the first getInstance call is what starts key processing.
    */
   private GameCanvas() {
      (new Thread(this)).start();
   }

   public static synchronized GameCanvas getInstance() {
      if (instance == null) {
         instance = new GameCanvas();
      }

      return instance;
   }

   public static void setDisplay(Display newDisplay) {
      display = newDisplay;
   }

   public static Display getDisplay() {
      return display;
   }

   public final void setScreen(ItemContainer newScreen) {
      // Brings the canvas to the front when another displayable is current or the app is paused.
      // The switch is asynchronous, and DisplayTask also clears the overlay about 100 ms later.
      if (display.getCurrent() != this || App.instance.paused) {
         display.callSerially(new DisplayTask(display, this));
      }

      // A null newScreen only performs the display switch above.
      if (newScreen != null) {
         // Keys queued for the old screen are discarded so they do not reach the new one; setting
         // the same screen again keeps them.
         if (screen != newScreen) {
            clearKeyQueue();
         }

         screen = newScreen;
         ItemContainer current;
         // A screen change dismisses any overlay except an UpdateAlert.
         if ((current = overlay) != null && !(current instanceof UpdateAlert)) {
            getInstance().clearOverlay();
         }

         this.repaint();
      }
   }

   public static void showDisplayable(Displayable displayable) {
      clearKeyQueue();
      // The switch happens about 100 ms after callSerially runs the task; queued keys were already
      // cleared.
      display.callSerially(new DisplayTask(display, displayable));
   }

   /**
    * Turns a raw key code into the codes the screens expect: Canvas game-action values, or the
    * CommandMenu soft-key codes. With CommandMenu.enabled, the codes −1 to −5 map straight to UP,
    * DOWN, LEFT, RIGHT and FIRE. Otherwise the key name is matched by substring, and select and
    * soft-key patterns are tested before plain direction words. Unmatched negative codes that are
    * not CommandMenu codes go through getGameAction; everything else is returned unchanged.
    */
   private int translateKey(int keyCode) {
      if (CommandMenu.enabled) {
         switch(-keyCode) {
         case 1:
            return 1;
         case 2:
            return 6;
         case 3:
            return 2;
         case 4:
            return 5;
         case 5:
            return 8;
         default:
            break;
         }
      } else {
         String name;
         try {
            // getKeyName can throw for codes the device does not know; the empty name then matches
            // none of the tests below.
            name = this.getKeyName(keyCode).toUpperCase();
         } catch (Exception e) {
            name = "";
         }

         // Names containing "SELECTION" are kept out of this test, so they can reach the soft-key
         // tests instead of becoming FIRE.
         if (name.indexOf("SELECT") != -1 && name.indexOf("SELECTION") == -1 || name.indexOf("CENTER") != -1 || name.indexOf("Центальная") != -1 || name.indexOf("ЦЕНТРАЛЬНАЯ") != -1 || name.indexOf("Огонь") != -1 || name.indexOf("OK") != -1 || name.indexOf("CONFIRM") != -1 || name.indexOf("SEND") != -1 || name.indexOf("FIRE") != -1 || name.indexOf("START") != -1 || name.indexOf("ENTER") != -1 || name.indexOf("TRACKBALL") != -1) {
            return 8;
         }

         // Tested before the plain LEFT check, so "SOFT1" or "LEFT SOFT" gives keyLeft, while a
         // bare "LEFT" gives 2 further down.
         if (name.indexOf("SOFT") != -1 && name.indexOf("1") != -1 || (name.indexOf("Левая") != -1 || name.indexOf("LEFT") != -1) && (name.indexOf("SOFT") != -1 || name.indexOf("SK") != -1 || name.indexOf("SELECTION") != -1 || name.indexOf("клавиша") != -1) || name.indexOf("LSK") != -1) {
            return CommandMenu.keyLeft;
         }

         if (name.indexOf("SOFT") != -1 && (name.indexOf("2") != -1 || name.indexOf("4") != -1) || (name.indexOf("Правая") != -1 || name.indexOf("RIGHT") != -1) && (name.indexOf("SOFT") != -1 || name.indexOf("SK") != -1 || name.indexOf("SELECTION") != -1 || name.indexOf("клавиша") != -1) || name.indexOf("RSK") != -1) {
            return CommandMenu.keyRight;
         }

         if (name.indexOf("CLEAR") != -1 || name.equals("C") || name.indexOf("BACK") != -1) {
            return CommandMenu.keyMenu;
         }

         if (name.indexOf("LEFT") != -1 || name.indexOf("Влево") != -1) {
            return 2;
         }

         if (name.indexOf("RIGHT") != -1 || name.indexOf("Вправо") != -1) {
            return 5;
         }

         if (name.indexOf("UP") != -1 || name.indexOf("Вверх") != -1) {
            return 1;
         }

         if (name.indexOf("DOWN") != -1 || name.indexOf("Вниз") != -1) {
            return 6;
         }
      }

      // A failing lookup, or any action other than the five below, leaves the code unchanged.
      if (keyCode < 0 && keyCode != CommandMenu.keyRight && keyCode != CommandMenu.keyLeft && keyCode != CommandMenu.keyMenu && keyCode != CommandMenu.keyMenu && keyCode != CommandMenu.keyBack) {
         int gameAction;
         try {
            if ((gameAction = this.getGameAction(keyCode)) == DOWN) {
               return DOWN;
            }
         } catch (Exception e) {
            return keyCode;
         }

         if (gameAction == UP) {
            return UP;
         }

         if (gameAction == LEFT) {
            return LEFT;
         }

         if (gameAction == RIGHT) {
            return RIGHT;
         }

         if (gameAction == FIRE) {
            return FIRE;
         }
      }

      return keyCode;
   }

   /**
    * A null overlay is ignored; clearOverlay removes one. Queued keys are dropped so they are not
    * delivered to the new overlay.
    */
   public final void setOverlay(ItemContainer newOverlay) {
      if (newOverlay != null) {
         clearKeyQueue();
         overlay = newOverlay;
         this.repaint();
      }
   }

   public final void clearOverlay() {
      overlay = null;
      this.repaint();
   }

   public static ItemContainer getScreen() {
      return screen;
   }

   /**
    * Input and resize events go to the overlay while one is set, otherwise to the base screen.
    */
   private static ItemContainer getActiveScreen() {
      return overlay == null ? screen : overlay;
   }

   /**
    * Overrides Canvas.getGameAction. On platforms 0, 3 and 12 the codes 8 and keyMenu come back as
    * their absolute value. The number keys 2, 4, 6 and 8 map to UP, LEFT, RIGHT and DOWN, and a
    * code the platform rejects is returned unchanged.
    */
   public final int getGameAction(int keyCode) {
      if ((keyCode == 8 || keyCode == CommandMenu.keyMenu) && (DeviceInfo.getPlatform() == 0 || DeviceInfo.getPlatform() == 3 || DeviceInfo.getPlatform() == 12)) {
         return Math.abs(keyCode);
      } else {
         switch(keyCode) {
         case KEY_NUM2:
            return UP;
         case KEY_NUM4:
            return LEFT;
         case KEY_NUM6:
            return RIGHT;
         case KEY_NUM8:
            return DOWN;
         default:
            try {
               return super.getGameAction(keyCode);
            } catch (Throwable e) {
               return keyCode;
            }
         }
      }
   }

   public final void run() {
      // Time of the last processed press; auto-repeat starts 700 ms after it.
      long lastPressTime = 0L;

      while (!App.exiting) {
         // Each pass holds the queue lock. wait(150) releases it so queueKey can add events, and
         // handlers that call clearKeyQueue re-enter the same lock.
         synchronized(keyQueue) {
            try {
               while (!keyQueue.isEmpty()) {
                  Point event = (Point)keyQueue.elementAt(0);
                  ItemContainer target;
                  if ((target = getActiveScreen()) != null) {
                     try {
                        switch(event.x) {
                        case 0: {
                           int key;
                           // A '#' press starts the hold timer for the keypad lock.
                           if ((key = event.y) == KEY_POUND) {
                              lastKeyTime = System.currentTimeMillis();
                           }

                           // Soft keys, keyUnknown and select (8) never become lastKey, so they
                           // never auto-repeat.
                           if (key != CommandMenu.keyLeft && key != CommandMenu.keyRight && key != CommandMenu.keyUnknown && key != 8) {
                              lastKey = event.y;
                           }

                           lastPressTime = System.currentTimeMillis();
                           // While locked, a press still updates the timers above, so a held '#'
                           // can unlock, but the screen does not see it.
                           if (!this.locked) {
                              target.keyPressed(key);
                              SessionLog.getInstance().add((byte)0, keyName(key));
                           }
                           break;
                        }
                        case 1:
                           // Releasing '#' before 1700 ms cancels the lock toggle.
                           if (event.y == KEY_POUND) {
                              lastKeyTime = 0L;
                           }

                           lastKey = 0;
                           if (!this.locked) {
                              target.keyReleased(event.y);
                              SessionLog.getInstance().add((byte)1, keyName(event.y));
                           }
                           break;
                        case 2:
                           if (!this.locked) {
                              target.keyRepeated(event.y);
                           }
                           break;
                        default:
                           break;
                        }
                     } catch (Exception e) {
                     } catch (Error e) {
                     }
                  }

                  // Handler failures are swallowed, so the worker survives and the event is still
                  // removed after its handler returns.
                  keyQueue.removeElement(event);
               }

               keyQueue.wait(150L);
               // holding '#' toggles the keypad lock
               if (lastKeyTime > 0L && System.currentTimeMillis() - lastKeyTime > 1700L) {
                  lastKeyTime = 0L;
                  if (getActiveScreen() != null && !(getActiveScreen() instanceof SplashScreen)) {
                     if (this.locked || !(getActiveScreen() instanceof MessageScreen)) {
                        if (this.locked || overlay == null) {
                           this.locked = !this.locked;
                           // The lock dialog has its commands cleared, and unlocking disposes it.
                           if (this.locked) {
                              (lockDialog = new ConfirmScreen("Клавиатура заблокирована. Для разблокировки нажмите и удерживайте кнопку '#'", null)).showBackground = true;
                              lockDialog.getForm().clearCommands();
                           } else {
                              lockDialog.dispose();
                           }
                        }
                     }
                  }
               }

               // a key held long enough is reported as repeated
               if (lastKey != 0 && keyQueue.isEmpty() && System.currentTimeMillis() - lastPressTime >= 700L) {
                  // lastPressTime is not advanced here, so after 700 ms a repeat is queued on each
                  // pass, at most about 150 ms apart, until a release zeroes lastKey. Example: a
                  // key held from t = 0 repeats near 700, 850 and 1000 ms.
                  this.queueKey(2, lastKey);
               }

               // While paused, the queue is emptied on every pass and a release is queued for a
               // held key, so the key is not left down.
               if (App.instance.paused) {
                  keyQueue.removeAllElements();
                  if (lastKey != 0) {
                     this.queueKey(1, lastKey);
                  }
               }
            } catch (Exception e) {
            }
         }
      }

      // Reached once App.exiting is set; clearing instance makes the next getInstance build a new
      // canvas and thread.
      instance = null;
   }

   /**
    * Also forgets the held key, which stops auto-repeat.
    */
   public static void clearKeyQueue() {
      synchronized(keyQueue) {
         keyQueue.removeAllElements();
         lastKey = 0;
      }
   }

   /**
    * Codes are translated on the calling thread, and a code of 0 is dropped. A press discards
    * every event still waiting, including unprocessed releases, and resets lastKey.
    */
   private void queueKey(int type, int keyCode) {
      if (keyCode != 0) {
         keyCode = this.translateKey(keyCode);
         synchronized(keyQueue) {
            if (type == 0) {
               clearKeyQueue();
            }

            keyQueue.addElement(new Point(type, keyCode));
            keyQueue.notifyAll();
         }
      }

   }

   public final void keyPressed(int keyCode) {
      this.queueKey(0, keyCode);
   }

   /**
    * Platform repeats are ignored; repeats come only from the worker's 700 ms hold check.
    */
   public final void keyRepeated(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
      this.queueKey(1, keyCode);
   }

   /**
    * Simulates a full keystroke; the press empties the queue first, so the pair arrives alone.
    */
   public final void tapKey(int keyCode) {
      this.queueKey(0, keyCode);
      this.queueKey(1, keyCode);
   }

   /**
    * The first pointer press marks the device as a touch screen and saves the settings. The item
    * under the press becomes dragItem and is told of the press, and the press is logged as
    * "x=..;y=..".
    */
   public final void pointerPressed(int x, int y) {
      try {
         ItemContainer target;
         if (!DeviceInfo.touchScreen) {
            DeviceInfo.touchScreen = true;
            AppSettings.getInstance().saveSettings();
         }

         if ((target = getActiveScreen()) != null) {
            this.pointerX = x;
            this.pointerY = y;
            this.dragItem = target.getItemAt(x, y);
            if (this.dragItem != null) {
               this.dragItem.pointerPressed(x, y);
            }

            this.repaint();
            SessionLog log = SessionLog.getInstance();
            StringBuffer text = new StringBuffer();
            text.append("x=");
            text.append(x);
            text.append(";y=");
            text.append(y);
            log.add((byte)2, text.toString());
         }

      } catch (Throwable e) {
      }
   }

   /**
    * The pressed item gets true when released over itself and false when released over another
    * item. A release over empty space notifies nobody, and dragItem is not cleared.
    */
   public final void pointerReleased(int x, int y) {
      try {
         ItemContainer target;
         if ((target = getActiveScreen()) != null) {
            View item;
            if ((item = target.getItemAt(x, y)) != null) {
               if (item == this.dragItem) {
                  item.pointerReleased(x, y, true);
               } else if (this.dragItem != null) {
                  this.dragItem.pointerReleased(x, y, false);
               }
            }

            this.repaint();
            SessionLog log = SessionLog.getInstance();
            StringBuffer text = new StringBuffer();
            text.append("x=");
            text.append(x);
            text.append(";y=");
            text.append(y);
            log.add((byte)3, text.toString());
         }

      } catch (Throwable e) {
      }
   }

   /**
    * Movement is passed relative to the previous pointer position: a press at (10, 50) then a drag
    * to (10, 70) passes (0, 20), and the next drag is measured from (10, 70).
    */
   public final void pointerDragged(int x, int y) {
      try {
         if (getActiveScreen() != null && this.dragItem != null) {
            this.dragItem.pointerDragged(x - this.pointerX, y - this.pointerY);
            this.pointerX = x;
            this.pointerY = y;
         }

      } catch (Throwable e) {
      }
   }

   /**
    * Clears the paused flag and, if another displayable is current, schedules the canvas back; the
    * active container is then refreshed.
    */
   public final void showNotify() {
      App.instance.paused = false;
      if (instance != null && display != null && display.getCurrent() != this) {
         display.callSerially(new DisplayTask(display, this));
      }

      ItemContainer target;
      if ((target = getActiveScreen()) != null) {
         target.refresh();
      }

   }

   public final void hideNotify() {
   }

   /**
    * The base screen paints first and the overlay over it. Translation and clip are reset to the
    * full canvas before each, so state left by one painter does not shift the next. A failing
    * painter is swallowed so the overlay still draws. With no base screen, the canvas is filled
    * with skin colour 7.
    */
   public final void paint(Graphics graphics) {
      ItemContainer current;
      if ((current = screen) != null) {
         if (DeviceInfo.getPlatform() == 3) {
            DeviceInfo.updateScreenSize(instance);
         }

         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());

         try {
            current.paint(graphics);
         } catch (Exception e) {
         } catch (Error e) {
         }
      } else {
         graphics.setColor(SkinLoader.getSkinColorAt(7));
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      }

      ItemContainer top;
      if ((top = overlay) != null) {
         if (DeviceInfo.getPlatform() == 3) {
            DeviceInfo.updateScreenSize(instance);
         }

         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         graphics.setClip(0, 0, this.getWidth(), this.getHeight());

         try {
            top.paint(graphics);
         } catch (Exception e) {
         } catch (Error e) {
         }
      }

      painted = true;
   }

   /**
    * Only the active container is told; a base screen under an overlay is not.
    */
   protected final void sizeChanged(int width, int height) {
      DeviceInfo.updateScreenSize(this);
      ItemContainer target;
      if ((target = getActiveScreen()) != null) {
         target.sizeChanged(width, height);
      }

   }

   public final void requestRepaint() {
      this.repaint();
   }

   /**
    * Builds names for the session log. CommandMenu codes are tested before the direction values.
    * Number keys become their digit (KEY_NUM5 gives "5"), and an unmatched 100 gives
    * "keyCode:100".
    */
   private static String keyName(int keyCode) {
      if (keyCode == CommandMenu.keyLeft) {
         return "SOFT_LEFT";
      } else if (keyCode == CommandMenu.keyRight) {
         return "SOFT_RIGHT";
      } else if (keyCode == CommandMenu.keyUnknown) {
         return "ENTER";
      } else if (keyCode == 1) {
         return "UP";
      } else if (keyCode == 6) {
         return "DOWN";
      } else if (keyCode == 2) {
         return "LEFT";
      } else if (keyCode == 5) {
         return "RIGHT";
      } else if (keyCode == CommandMenu.keyBack) {
         return "C";
      } else if (keyCode == KEY_STAR) {
         return "*";
      } else if (keyCode == KEY_POUND) {
         return "#";
      } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
         return Integer.toString(keyCode - KEY_NUM0);
      } else {
         StringBuffer text;
         (text = new StringBuffer()).append("keyCode:");
         text.append(keyCode);
         return text.toString();
      }
   }

   /**
    * Shows this canvas through the same delayed path as showDisplayable, clearing queued keys
    * first.
    */
   public final void show() {
      showDisplayable(this);
   }
}
