/*
 * Callbacks for a screen; ScreenStack calls onActivate and onDeactivate on screens.
 */
package unnamed;

public interface Screen {
   void onActivate();

   void onDeactivate();

   void onUpdate();

   View getItem();

   View getFocusItem();
}
