/*
 * Keeps a static, ordered list of Screen objects and an index naming the current one. Each move of
 * the index deactivates the old current screen before activating the new one and asking the canvas
 * to repaint. showNext and showPrevious wrap around the ends.
 */
package unnamed;

import java.util.Vector;

public final class ScreenStack {
   private static Vector screens;
   public static int index = 0;

   private static void notifyDeactivate() {
      Screen current;
      if ((current = currentScreen()) != null) {
         current.onDeactivate();
      }

   }

   private static void notifyActivate() {
      Screen current;
      if ((current = currentScreen()) != null) {
         current.onActivate();
         GameCanvas.getInstance().requestRepaint();
      }

   }

   /**
    * Removing a screen that lies before the current one moves index down, so it still names the
    * same screen: with [A, B, C] at index 2, removing A leaves [B, C] at index 1. An object not in
    * the list changes nothing.
    */
   public static void removeScreen(Object screen) {
      if (screen != null) {
         boolean current = currentScreen() == screen;
         int at = screens.indexOf(screen);
         if (current) {
            ((Screen) screen).onDeactivate();
            // Removing the current screen resets the index to 0 and activates the new current one.
            index = 0;
         } else if (at >= 0 && at < index) {
            --index;
         }

         screens.removeElement(screen);
         if (current) {
            notifyActivate();
         }
      }
   }

   private ScreenStack() {
   }

   /**
    * When activating, the previous current screen is deactivated unless it is this same object.
    * The new screen is activated directly, without a repaint request.
    */
   public static void pushScreen(Screen screen, boolean activate) {
      screens.addElement(screen);
      if (activate) {
         if (currentScreen() != screen) {
            notifyDeactivate();
         }
         index = screens.size() - 1;
         screen.onActivate();
      }

   }

   /**
    * From index 0 this wraps to the last screen: with three screens, 0 becomes 2.
    */
   public static void showPrevious() {
      notifyDeactivate();
      if (index <= 0) {
         index = screens.size() - 1;
      } else {
         --index;
      }

      notifyActivate();
   }

   /**
    * From the last index this wraps to 0.
    */
   public static void showNext() {
      notifyDeactivate();
      if (index + 1 >= screens.size()) {
         index = 0;
      } else {
         ++index;
      }

      notifyActivate();
   }

   public static void popScreen() {
      notifyDeactivate();
      int removed = index;
      // The index moves down and the screen is removed before the screen below is activated;
      // popping index 0 keeps 0, which then points at the former second entry.
      index = Math.max(0, removed - 1);
      screens.removeElementAt(removed);
      notifyActivate();
   }

   public static Screen currentScreen() {
      return index >= 0 && index < screens.size() ? (Screen)screens.elementAt(index) : null;
   }

   public static Vector getScreens() {
      return screens;
   }

   /**
    * Nothing is removed here. A screen found by equals becomes current, and its deactivate and
    * activate calls run even if it already was current. An unlisted object that is a Screen just
    * gets onDeactivate then onActivate, and null is returned.
    */
   public static Object removeOrFind(Object target) {
      if (target != null) {
         int size = screens.size();

         int i;
         Object element;
         for(i = 0; i < size; ++i) {
            if ((element = screens.elementAt(i)).equals(target)) {
               notifyDeactivate();
               index = i;
               notifyActivate();
               return element;
            }
         }

         if (target instanceof Screen) {
            Screen screen;
            (screen = (Screen)target).onDeactivate();
            screen.onActivate();
         }
      }

      return null;
   }

   /**
    * Out-of-range or unchanged indexes are ignored.
    */
   public static void setIndex(int newIndex) {
      int size = screens.size();
      if (newIndex >= 0 && newIndex < size && index != newIndex) {
         notifyDeactivate();
         index = newIndex;
         notifyActivate();
      }

   }

   public static Screen findScreen(Object target) {
      int size = screens.size();

      for(int i = 0; i < size; ++i) {
         if (screens.elementAt(i).equals(target)) {
            return (Screen)screens.elementAt(i);
         }
      }

      return null;
   }

   /**
    * Also run by the static initialiser; a later call drops every screen without deactivating any.
    */
   public static void initScreens() {
      screens = new Vector();
      index = 0;
   }

   static {
      initScreens();
   }
}
