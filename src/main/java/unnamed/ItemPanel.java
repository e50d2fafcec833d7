/*
 * Text panel that draws its items shifted right by offsetX. In compact mode it moves them one
 * pixel up when focused and one pixel down otherwise. In normal mode it fills a background first,
 * unless backColor is -1. A tap is hit-tested against the attached content to select a tab, and
 * canClose simply reports the enabled flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends RichText implements Closable {

	public RendererFactory content;

	public int offsetX;

	public boolean enabled = true;

	public boolean compact;

	public ItemPanel(int marks, Object embed, Object extra) {
		super(new SpriteSheet("_injar500", 7, 8));

		offsetX = 0;

		compact = false;

		// Sizes the item list to marks slots before embed and extra are added.
		items.setSize(marks);

		font = FontCache.getSmallPlainFont();

		if (embed != null) {
			addItem(embed);
		}

		if (extra != null) {
			addColorCode(0);
			addItem(extra);
		}

		startX = DeviceInfo.getPlatformVariant() + 2;

		// -1 means no background fill
		backColor = -1;
	}

	public ItemPanel(Object title) {
		this(1, title, null);
	}

	public ItemPanel(SpriteSheet atlas) {
		super(atlas);
		font = FontCache.getSmallPlainFont();
		backColor = -1;
	}

	public final void paint(Graphics g, int index, boolean focused) {
		g.translate(offsetX, 0);
		if (compact) {
			// Compact mode draws no background. The closing translate undoes both the offsetX
			// shift and the one-pixel vertical shift.
			g.translate(0, focused ? -1:1);
			super.paint(g, index, focused);
			g.translate(-offsetX, focused ? 1:-1);
			return;
		} else {
			if (backColor != -1) {
				g.setColor(backColor);
				g.fillRect(0, 0, g.getClipWidth(), getHeight());
			}
			super.paint(g, index, focused);
			g.translate(-offsetX, 0);
		}
	}

	public final void pointerPressed(int x, int y) {
		if (content != null) {
			RendererFactory.selectTab(content.hitTest(x,
					y));
		}
	}

	public final int getHostWidth() {
		if (content != null) {
			return content.getPreferredWidth();
		}
		// Without attached content, the panel's own height is returned as the width.
		return getHeight();
	}

	public final boolean canClose() {
		return enabled;
	}

	public final void pointerReleased(int x, int y, boolean inside) {
		// stub
	}

}
