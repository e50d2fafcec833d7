/*
 * Runnable handed to Display.callSerially. It waits 100 ms, drops the canvas overlay and then
 * makes the given displayable current, ignoring every failure.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class DisplayTask implements Runnable {
  private Display display;
  private Displayable displayable;

  public DisplayTask(Display display, Displayable displayable) {
    this.display = display;
    this.displayable = displayable;
  }

  public final void run() {
    try {
      Thread.sleep(100L);
    } catch(Exception e) {}

    try {
      GameCanvas.getInstance().clearOverlay();
      this.display.setCurrent(this.displayable);

    } catch(Exception e) {
    }
  }
}
