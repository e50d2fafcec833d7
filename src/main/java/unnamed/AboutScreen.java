package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class AboutScreen extends ListScreen implements CommandListener {

	private Command closeCommand;

	private ScrollCanvas aboutView;

	public AboutScreen() {
		closeCommand = new Command("Закрыть", Command.BACK, 100);

		showThis();

		setParentForm(new ItemPanel(3, new Integer(67), "О программе"));

		addCommand(closeCommand);

		// The logo's pixel width sets the width of its table cell, so the version text column
		// takes the rest of the row.
		int imgWidth = ImageCache
				.getImage(ResourceLocator.getLogoImageName())
				.getWidth();

		StringBuffer sb;
		(sb = new StringBuffer())
				.append(
						"<html><br/><table border=\"0\" cellpadding=\"5\" width=\"98%\"><tr>");
		sb.append("<td align=\"center\" width=\"").append(imgWidth).append(
				"\">");
		sb.append("<img src=\"").append(ResourceLocator.getLogoImageName())
				.append("\"/>");
		sb.append("</td><td><br/>");
		sb.append("Версия ").append(BuildInfo.getShortVersion()).append(
				" сборка ").append(
				BuildInfo.getBuildNumber()).append("<br/>").append(
				BugReportHelper.TAG).append(BuildInfo.getBuildDate()).append(
				"<br/>");
		sb.append("</td></tr></table><br/>");

		sb
				.append(
						"<table border=\"0\" width=\"98%\"><tr><td align=\"center\"><font color=\"#7f7f7f\">")
				.append("(c) 2008-2010 «Примерсофт»")
				.append("</font></td></table>");
		sb.append("</html>");

		width = DeviceInfo.getScreenWidth();
		// The view gets whatever height is left after the title panel and the command bar. For
		// example, a 320-pixel screen with a 20-pixel panel and a 30-pixel bar leaves 270.
		height = DeviceInfo.getScreenHeight()
				- content.getHeight() - CommandMenu.getBarHeight();

		HtmlParser parser = new HtmlParser();
		HtmlDocument doc = parser.parse(sb.toString());
		LayoutEngine engine = new LayoutEngine();
		// Layout is done once, here, at the width taken above, so the page is not reflowed if the
		// screen size changes later.
		HtmlDocument renderedDoc = engine.layoutPage(doc, width);
		aboutView = new ScrollCanvas(renderedDoc, 1, null, width, height);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == closeCommand) {
			fireListener();
		}
	}

	public final void paintItems(Graphics g, int offsetX, int offsetY) {
		if (aboutView != null) {
			aboutView.paintAt(g, 0, offsetX);
		}
	}

	/**
	 * The key goes on to the list only if the view does not take its mapped flags. A
	 * repaint always follows.
	 */
	public final void keyPressed(int keyCode) {
		final int flags = WapTextUtils.getFlagsForCode(keyCode);
		if ((aboutView != null) && !aboutView.applyKeyMask(flags)) {
			super.keyPressed(keyCode);
		}

		GameCanvas.getInstance().repaint();
	}

	/**
	 * Unlike keyPressed, a repeated key only goes to the view and never to the list, so holding a
	 * key scrolls the text without moving a list selection.
	 */
	public final void keyRepeated(int keyCode) {
		final int flags = WapTextUtils.getFlagsForCode(keyCode);
		aboutView.applyKeyMask(flags);

		GameCanvas.getInstance().repaint();
	}
}
