/*
 * Shows the traffic figures kept by ScrollCounter as an HTML page in a scrollable view, with
 * commands to reset the counters or close. buildStatsPage writes two tables: one from getX and
 * getY and one from getMaxX and getMaxY, each value formatted by WapTextUtils.formatFileSize. It
 * then parses the page, lays it out to the screen width and wraps it in statsView. Key presses
 * scroll that view, and only keys the view does not use reach the inherited list handling.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class StatsScreen extends ListScreen implements CommandListener {
  private Command resetCommand = new Command("Сбросить", Command.OK, 1);
  private Command closeCommand = new Command("Закрыть", Command.BACK, 200);
  private View statsView;

  public StatsScreen() {
    showThis();
    setWrap(false);
    buildStatsPage();
    addCommand(resetCommand);
    addCommand(closeCommand);
    setCommandListener(this);
  }

  private void buildStatsPage() {
    ScrollCounter counts = ScrollCounter.getInstance();

    setParentForm(new ItemPanel(3, new Integer(82), "Статистика"));
    // Value cells are as wide as "1999 MB" in the medium font, so the size columns line up.
    int cellWidth = FontCache.getMediumPlainFont().stringWidth("1999 MB");
    String tdOpen = "<td width=\"" + cellWidth + "\">";

    StringBuffer html = new StringBuffer("<html>");

    html.append("<b>").append("Статистика").append("</b>").append("<br/>");

    html.append("<b>").append("За сеанс:").append("</b>").append("<br/>");
    html.append("<table border=\"1\" width=\"100%\">");
    html.append("<tr>");
    html.append("<td>").append("Отправлено:").append("</td>");
    html.append(tdOpen).append(WapTextUtils.formatFileSize((long) counts.getX())).append("</td>");
    html.append("</tr>");
    html.append("<tr>");
    html.append("<td>").append("Получено:").append("</td>");
    html.append(tdOpen).append(WapTextUtils.formatFileSize((long) counts.getY())).append("</td>");
    html.append("</tr>");
    html.append("</table>");

    html.append("<br/>");

    html.append("<b>").append("Всего:").append("</b>");
    html.append("<table border=\"1\" width=\"100%\">");
    html.append("<tr>");
    html.append("<td>").append("Отправлено:").append("</td>");
    html.append(tdOpen).append(WapTextUtils.formatFileSize((long) counts.getMaxX())).append("</td>");
    html.append("</tr>");
    html.append("<tr>");
    html.append("<td>").append("Получено:").append("</td>");
    html.append(tdOpen).append(WapTextUtils.formatFileSize((long) counts.getMaxY())).append("</td>");
    html.append("</tr>");
    html.append("</table>");

    html.append("</html>");

    int width = DeviceInfo.getScreenWidth();
    // The view fills the height left after the header's content and the command bar.
    int height = DeviceInfo.getScreenHeight() - content.getHeight() - CommandMenu.getBarHeight();

    HtmlDocument document = new HtmlParser().parse(html.toString());
    HtmlDocument layout = new LayoutEngine().layoutPage(document, width);
    statsView = new ScrollCanvas(layout, 1, null, width, height);
    GameCanvas.getInstance().repaint();
  }

  public final void commandAction(Command command, Displayable displayable) {
    // Clears both the limits and the counts, then rebuilds the page so the fresh values show at
    // once.
    if (command == resetCommand) {
      ScrollCounter.getInstance().resetLimits();
      ScrollCounter.getInstance().reset();
      buildStatsPage();
      return;
    }

    if (command == closeCommand) {
      fireListener();
    }
    return;
  }

  public final void paintItems(Graphics g, int topY, int height) {
    if (statsView != null)
      statsView.paintAt(g, 0, topY);
  }

  public final void keyPressed(int keyCode) {
    // Turns the key code into flags for the view. If the view does not use them, the list gets the
    // key.
    int flags = WapTextUtils.getFlagsForCode(keyCode);
    if (statsView != null && !statsView.applyKeyMask(flags))
      super.keyPressed(keyCode);
    GameCanvas.getInstance().repaint();
  }

  public final void keyRepeated(int keyCode) {
    // Repeated keys only scroll the view. statsView is built in the constructor, so it already
    // exists here.
    int flags = WapTextUtils.getFlagsForCode(keyCode);
    statsView.applyKeyMask(flags);
    GameCanvas.getInstance().repaint();
  }
}
