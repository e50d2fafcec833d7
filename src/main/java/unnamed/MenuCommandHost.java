package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * Supplies extra commands to a CommandMenu and is told when one of them is chosen.
 */
public interface MenuCommandHost {
  public Vector getCommands();
  public void onMenuCommand(Command command);
}
