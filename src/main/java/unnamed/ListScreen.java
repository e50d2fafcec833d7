/*
 * A scrollable list screen drawn on a canvas, with items, a title bar, a scroll bar, timed hints
 * and a command menu. Subclasses supply items through getItemCount, getItem and layoutItems, and
 * each paint rebuilds cumulative offsets that drive drawing, hit testing and scrolling. Key and
 * pointer handlers change the shared selected, scrollOffset and visibleHeight fields, and
 * moveSelection skips items that report canClose. clampScrollUp and clampScrollDown then pull the
 * selected row back into view. The CommandMenu sees every key and tap first, and a small ring
 * buffer queues keys typed while an InputTextItem is selected.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListScreen extends View implements ItemContainer {
	/**
	 * Set only by markTouched; lets a release that lands on no row still activate the selection.
	 */
	private boolean clickEnabled;

	private boolean hintDisabled = false;
	/**
	 * When true, navigation leaves the selection alone, and UP and DOWN page the view instead of
	 * moving between items.
	 */
	public boolean frozen = false;
	protected int lastBottom;

	/**
	 * Overlap kept when paging inside an item taller than the view, which scrolls by visibleHeight
	 * minus this value.
	 */
	public int scrollStep = 15;
	public static boolean showMemory;
	
	protected int canvasWidth, canvasHeight;

	/**
	 * While true, showHint stores nothing but still repaints.
	 */
	protected static boolean hintsSuppressed = false;
	protected int selected;
	/**
	 * When true, the next paintItems calls clampScrollUp to bring the selection into view; manual
	 * scrolling clears it so the view stays where the user left it.
	 */
	private boolean resetScroll = true;
	/**
	 * Entry i is the top of item i in content pixels and the last entry is the total height.
	 * Heights 20 and 30 give {0,20,50}. With zero items recalcOffsets leaves this array unchanged.
	 */
	private int[] itemOffsets = {0};
	protected int totalHeight;

	private static String secondaryHint;
	private static String primaryHint;
	private static long secondaryHintUntil;
	private static long primaryHintUntil;

	/**
	 * Content pixel shown at the top of the list area.
	 */
	public int scrollOffset;
	/**
	 * List area height, set by each paintItems call; the scroll methods rely on a prior paint.
	 */
	private int visibleHeight;

	protected int selectedOffset;
	protected boolean showStatus;
	public static boolean keepAlive;
	public static int sharedIndex;

	protected View content;
	private boolean wrapAround = true;
	/**
	 * Entry 0 is the screen y of the list top, and later entries are the bottoms of the rows drawn
	 * in the last paint.
	 */
	private final int[] rowEnds;
	/**
	 * Screen that fireListener returns to; showThis records the screen it replaces.
	 */
	protected ItemContainer listener;
	private ScrollBar scrollBar;
	public final CommandMenu menu;

	private static long lastKeyTime;
	private static int lastDigit;
	private static boolean digitPressed;

	protected int touchX, touchY = 0;
	private int pressedRow;
	private int pressX, pressY;
	private boolean pointerDown;
	private boolean clickCandidate;

	/**
	 * Ring buffer of keys typed into a text item; head equals tail when empty.
	 */
	private int queueHead;
	private int queueTail;
	private final int[] keyQueue;

	/**
	 * Hook run at the start of every paint, before offsets are measured.
	 */
	protected void layoutItems() {
	}

	protected int getItemCount() {
		return 0;
	}

	protected View getItem(int index) {
		return null;
	}

	/**
	 * Delivers a release at (-1,-1) to the selected item as a tap, then re-measures and re-clamps
	 * because the item may change height. Exceptions are swallowed.
	 */
	public void activateSelected() {
		try {
			View item;
			if ((item = (View) currentItem()) != null) {
				item.pointerReleased(-1, -1, true);
				recalcOffsets();
				clampScrollUp();
			}
		} catch (Exception e) {
		}
	}

	public void onCustomKey(int keyCode) {
	}

	public void onSelectionChanged(int index) {
	}

	public final int getSelected() {
		return selected;
	}

	public final void setSelected(int sel) {
		this.selected = sel;
	}

	/**
	 * A selected item that is a ValueSource contributes getValue() instead of getHeight(), so the
	 * selected row can differ in height from its unselected form. Null items add zero height but
	 * still get an offset entry.
	 */
	public final synchronized void recalcOffsets() {
		int n, height;
		if ((n = getItemCount()) == 0) {
			totalHeight = 0;
			return;
		}
		int[] offs = new int[n + 1];
		height = 0;
		View item;
		for (int i = 0; i < n; ++i) {
			if ((item = getItem(i)) != null) {
				if (i == selected && item instanceof ValueSource) {
					ValueSource valueSource = (ValueSource) item;
					height += valueSource.getValue();
				} else {
					height += item.getHeight();
				}
			}
			offs[i + 1] = height;
		}
		totalHeight = height;
		itemOffsets = offs;
	}

	// binary search over the item offsets for the row containing pos
	private int findItemAt(int pos) {
		try {
			int sta, end;
			// Narrows sta and end until they are adjacent. Offsets {0,20,50,60} and pos 25 give
			// mid 1, sta 1, and 25 < 50 returns 1. A negative pos returns 0, and a pos past the
			// last top returns the last index. Stale offsets that throw give -1.
			if ((end = getItemCount() - 1) < 0) {
				return -1;
			}
			sta = 0;
			while (end - sta > 1) {
				int mid = end + sta >> 1;
				if (pos < itemOffsets[mid]) {
					end = mid;
					continue;
				}
				sta = mid;
			}

			if (pos < itemOffsets[end]) {
				return sta;
			}
			return end;
		} catch (Exception e) {
			return -1;
		}
	}

	public final void setWrap(boolean wrap) {
		this.wrapAround = wrap;
	}

	/**
	 * content doubles as the title bar drawn by paintTitleBar.
	 */
	public final RichText getParentForm() {
		return (RichText) content;
	}

	public final void setParentForm(RichText form) {
		this.content = form;
	}

	/**
	 * Any exception from getItem, such as an index out of range, yields null.
	 */
	public final Object currentItem() {
		try {
			return getItem(selected);
		} catch (Exception e) {
			return null;
		}
	}

	public final Object getSelectedItem() {
		return currentItem();
	}

	/**
	 * Screen size comes from DeviceInfo here; paint refreshes it from the canvas except when the
	 * platform value is 1.
	 */
	public ListScreen() {
		rowEnds = new int[32];
		keyQueue = new int[10];
		canvasWidth = DeviceInfo.getScreenWidth();
		canvasHeight = DeviceInfo.getScreenHeight();
		if (DeviceInfo.getPlatform() == 13) {
			GameCanvas.getInstance().setTitle("YandexMail");
		}
		scrollBar = new ScrollBar();
		menu = new CommandMenu();
		clickEnabled = false;
	}

	public final void addCommand(Command command) {
		menu.addCommand(command);
	}

	public final void removeCommand(Command c) {
		menu.removeCommand(c);
	}

	public final void clearCommands() {
		menu.clearCommands();
	}

	public final void setCommandListener(CommandListener commandListener) {
		menu.setCommandListener(commandListener);
	}

	public final void setMenuCallback(ResponseHandler panel) {

		menu.setEventListener(panel);
	}

	/**
	 * Records the current screen as listener so that the menu key can return to it.
	 */
	public void showThis() {
		listener = GameCanvas.getScreen();
		GameCanvas.getInstance().setScreen(this);
		GameCanvas.getInstance().repaint();
	}

	public static void refreshScreen() {
		GameCanvas.getInstance().repaint();
	}

	public void refresh() {
		updateFocus();
	}

	public void sizeChanged(int w, int h) {
		this.canvasWidth = w;
		this.canvasHeight = h;
	}

	/**
	 * layoutItems and recalcOffsets must run before drawing so the offsets match the items. The
	 * list area is the canvas minus the title and menu bar heights: a canvas of 320, a title of 30
	 * and a bar of 40 leave 250.
	 */
	public void paint(Graphics graphics) {
		if (DeviceInfo.getPlatform() != 1) {
			this.canvasWidth = GameCanvas.getInstance().getWidth();
			this.canvasHeight = GameCanvas.getInstance().getHeight();
		}

		this.layoutItems();
		this.recalcOffsets();
		int titleH;
		titleH = this.paintTitleBar(graphics);
		translateTo(graphics, 0, 0);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);

		// memory bar
		if (showMemory) {
			// Free memory over total, scaled to 32 pixels by the shift: half free draws a 16 pixel
			// bar inside the 34 pixel frame.
			int freeBar = (int) ((Runtime.getRuntime().freeMemory() << 5) / Runtime.getRuntime().totalMemory());
			graphics.setColor(16777215);
			graphics.fillRect(this.canvasWidth - 34, 0, 34, 3);
			graphics.setColor(127);
			graphics.fillRect(this.canvasWidth - 33, 1, freeBar, 2);
		}

		int menuH = CommandMenu.getBarHeight();
		int listH = this.canvasHeight - titleH - menuH;
		paintItems(graphics, titleH, listH);
		int listW = this.canvasWidth;
		// Hint text is clipped to the list width, narrowed by the scroll bar when the content
		// overflows.
		if (this.totalHeight > listH) {
			listW -= this.scrollBar.width;
		}

		translateTo(graphics, 0, 0);
		graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		String hint;
		// Shows the text of a Labeled selected item through drawHint.
		if (this.showStatus) {
			hint = null;
			Object item;
			if ((item = this.currentItem()) instanceof Labeled) {
				hint = ((Labeled) item).getText();
			}

			if (hint != null) {
				translateTo(graphics, 0, -1);
				this.drawHint(graphics, hint);
			}
		}

		// A live primary hint wins, and a secondary hint is drawn only when no primary was shown.
		// Both are translated to the list area's bottom-right corner before drawing.
		if (!this.hintDisabled) {
			boolean shown = false;
			if (primaryHintUntil > System.currentTimeMillis() && (hint = primaryHint) != null) {
				translateTo(graphics, 0, titleH);
				graphics.setClip(0, 0, listW, listH);
				graphics.translate(listW, listH);
				Painter.drawLabel(graphics, hint, 40);
				shown = true;
			}

			if (!shown && secondaryHintUntil > System.currentTimeMillis() && (hint = secondaryHint) != null) {
				translateTo(graphics, 0, titleH);
				graphics.setClip(0, 0, listW, listH);
				graphics.translate(listW, listH);
				Painter.drawLabel(graphics, hint, 40);
			}
		}

		translateTo(graphics, 0, 0);
		graphics.setClip(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
		this.menu.setMenuHandler(this.currentItem() instanceof MenuCommandHost ? (MenuCommandHost) this.currentItem()
				: null);
		this.menu.paint(graphics);
		// Remembers the list height of this paint.
		this.lastBottom = listH;
		try {
			// Pauses 10 ms after each frame.
			Thread.sleep(10);
		} catch (Exception e) {
		}
	}

	/**
	 * anchor is the screen y of the list top, and h is the list height.
	 */
	protected void paintItems(Graphics graphics, int anchor, int h) {
		try {
			View item;
			this.visibleHeight = h;
			this.rowEnds[0] = anchor;
			int count = this.getItemCount();
			boolean scrollBarVisible = this.totalHeight > h;
			// Unless frozen, pulls the selection into range and re-clamps the scroll when
			// resetScroll asks for it.
			if (!this.frozen) {
				if (count == 0) {
					this.selected = 0;
					this.scrollOffset = 0;
				} else if (this.selected >= count) {
					this.selected = count - 1;
					this.resetScroll = true;
				}

				if (count > 0 && this.resetScroll) {
					this.clampScrollUp();
				}
			}

			int rowWidth = scrollBarVisible ? this.canvasWidth - this.scrollBar.width : this.canvasWidth;
			// Drawing starts at the item that contains scrollOffset and stops once a row's top
			// reaches h.
			int index = this.findItemAt(scrollOffset);
			int row = 0;
			int bottom = anchor;
			if (index >= 0) {
				try {
					int last = this.itemOffsets.length - 1;

					while (index < last) {
						int rowY;
						// rowY is relative to the list top and is negative for a first row that is
						// partly scrolled off.
						if ((rowY = this.itemOffsets[index] - this.scrollOffset) >= h) {
							break;
						}

						if ((item = this.getItem(index)) != null) {
							boolean isSelected = index == this.selected;
							int rowH = this.itemOffsets[index + 1] - this.itemOffsets[index];
							translateTo(graphics, 0, anchor);
							graphics.setClip(0, 0, rowWidth, h);
							graphics.translate(0, rowY);
							// Spacing flags: 8 disables framing. A framed selected row uses
							// drawSelection. Flag 1 draws an inset box 3 px in from each side, and
							// flags 2 and 4 add top and bottom strokes that each shrink the fill
							// by a pixel.
							boolean framed = !((item.spacing & 8) == 8);
							if (isSelected && framed) {
								this.drawSelection(graphics, rowWidth, rowH, item.spacing);
							} else if ((item.spacing & 1) == 1 && framed) {
								boolean drawTopStroke = (item.spacing & 2) == 2;
								boolean drawBottomStroke = (item.spacing & 4) == 4;
								graphics.setColor(this.backColor);
								graphics.fillRect(0, 0, rowWidth, rowH);
								graphics.setColor(item.getBackColor());
								int fillY = 0;
								int fillH = rowH;
								int fillW = rowWidth - 6;
								if (drawTopStroke) {
									graphics.drawLine(4, 0, fillW + 4 - 3, 0);
									fillY = 1;
									--fillH;
								}

								if (drawBottomStroke) {
									int lineY = fillY + fillH - 1;
									graphics.drawLine(4, lineY, fillW + 4 - 3, lineY);
									--fillH;
								}

								graphics.fillRect(3, fillY, fillW, fillH);
							} else {
								graphics.setColor(item.getBackColor());
								graphics.fillRect(0, 0, rowWidth, rowH);
							}

							// The value from getPadding becomes the current colour, and item
							// content is clipped 2 px in from both sides.
							graphics.setColor(item.getPadding());
							graphics.translate(2, 0);
							graphics.clipRect(0, 0, rowWidth - 2 - 2, rowH);
							if (isSelected) {
								item.paint(graphics, this.selectedOffset, true);
							} else {
								item.paint(graphics, 0, false);
							}

							// Records the row's screen bottom for later hit tests and for the
							// background fill below.
							this.rowEnds[++row] = bottom = anchor + rowY + rowH;
						}

						++index;
					}
				} catch (Exception exception) {
				}
			}

			// Fills the space under the last row with the background.
			int remaining = anchor + h - bottom;
			if (remaining > 0) {
				translateTo(graphics, 0, bottom);
				graphics.setClip(0, 0, rowWidth, remaining);
				graphics.setColor(this.backColor);
				graphics.fillRect(0, 0, rowWidth, remaining);
			}

			String hint;
			// A negative index means no item was found, so the hint is centred. Line y is (h +
			// fontHeight*(2*line - count))/2: with h 100, font 10 and two lines, the rows start at
			// 40 and 50.
			if (index < 0 && (hint = this.getHint()) != null) {
				Font font = FontCache.getSmallPlainFont();
				graphics.setColor(0);
				graphics.setFont(font);
				translateTo(graphics, 0, anchor);
				Vector lines = new Vector(2);
				WapTextUtils.wrapTextInto(hint, font, lines, this.canvasWidth);
				int lineCount = lines.size();

				for (int line = 0; line < lineCount; ++line) {
					String text = (String) lines.elementAt(line);
					graphics.drawString(text, (this.canvasWidth - font.stringWidth(text)) / 2,
							(h + font.getHeight() * ((line << 1) - lineCount)) / 2, Graphics.TOP | Graphics.LEFT);
				}
			}

			// The thumb length is trackHeight*visible/total plus the arrow height, and its top is
			// trackHeight*position/total, capped to end at the track. A 200 track with 10 for
			// arrows leaves 190; visible 200 of 800 gives a thumb of 57, and position 300 puts it
			// at 71.
			if (scrollBarVisible) {
				translateTo(graphics, 0, anchor);
				graphics.setClip(0, 0, this.canvasWidth, h);
				ScrollBar bar = this.scrollBar;
				bar.position = this.scrollOffset;
				bar.total = this.totalHeight;
				bar.visible = h;
				bar.trackHeight = graphics.getClipHeight();
				bar.offsetX = graphics.getClipWidth() - bar.width;
				graphics.translate(bar.offsetX, 0);
				graphics.setColor(SkinLoader.getSkinColorAt(9));
				graphics.fillRect(1, 1, bar.width - 2, bar.trackHeight - 2);
				graphics.setColor(SkinLoader.getSkinColorAt(10));
				graphics.drawRect(0, 0, bar.width - 1, bar.trackHeight - 1);
				bar.trackHeight -= bar.arrowHeight;
				bar.thumbHeight = bar.trackHeight * bar.visible / bar.total + bar.arrowHeight;
				bar.thumbY = bar.trackHeight * bar.position / bar.total;
				if (bar.thumbHeight + bar.thumbY > bar.trackHeight) {
					bar.thumbHeight = bar.trackHeight - bar.thumbY;
				}

				graphics.setColor(SkinLoader.getSkinColorAt(12));
				graphics.fillRect(1, bar.thumbY, bar.width - 2, bar.thumbHeight);
				graphics.setColor(SkinLoader.getSkinColorAt(11));
				graphics.drawRect(0, bar.thumbY, bar.width - 1, bar.thumbHeight);
				return;
			}

			// A zero total marks the bar as hidden.
			this.scrollBar.total = 0;
		} catch (Exception exception) {
		}
	}

	/**
	 * Returns the content height as the title height, or 0 when there is no content.
	 */
	protected int paintTitleBar(Graphics graphics) {
		if (content == null) {
			return 0;
		}
		int h = content.getHeight();
		HtmlElement.fillGradient(graphics, 13, 0, 0, canvasWidth, h);
		graphics.setColor(0);
		content.paint(graphics, 0, false);
		return h;
	}

	protected void drawHint(Graphics graphics, String text) {
		Painter.drawLabel(graphics, text, 32);
	}

	/**
	 * Sets an absolute translation by undoing the current one.
	 */
	public static void translateTo(Graphics graphics, int x, int y) {
		graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
	}

	/**
	 * Selects item 0, then moveSelection(1) skips forward past items that report canClose.
	 */
	public void selectFirst() {
		resetScroll = true;
		scrollOffset = 0;
		if (!frozen) {
			selected = 0;
			moveSelection(1);
		}
		updateFocus();
	}

	/**
	 * Frozen screens keep their selection and only scroll; otherwise the last item is selected and
	 * the skip runs backward.
	 */
	public void selectLast() {
		resetScroll = true;
		int s = getItemCount();
		if (!frozen) {
			selected = (s == 0) ? 0 : (s - 1);
			moveSelection(-1);
		} else {
			// When frozen, the selection is left alone and the view scrolls so the content bottom
			// meets the view bottom, or stays at the top when the content is shorter than the view.
			scrollOffset = Math.max(0, totalHeight - visibleHeight);
		}

		updateFocus();
	}

	/**
	 * Clamps ix into the item range; with no items the selection becomes -1. Does nothing while
	 * frozen.
	 */
	public final void select(int ix) {
		int s;
		if (!frozen) {
			s = getItemCount();
			if (ix < 0) {
				ix = 0;
			}

			if (ix >= s) {
				ix = s - 1;
			}

			selected = ix;
			moveSelection(1);
			resetScroll = true;
			updateFocus();
			GameCanvas.getInstance().repaint();
		}
	}

	/**
	 * Shows the item's top first, then aligns its bottom if the item fits, and finally clamps to
	 * the content end. With offsets {0,40,80,120}, a view of 60, item 2 selected and scroll 0,
	 * alignBottom is 60, so the scroll becomes 60.
	 */
	protected final void clampScrollUp() {
		if (selected >= 0 && !frozen && selected < itemOffsets.length - 1) {
			try {
				int itemTop;
				if ((itemTop = itemOffsets[selected]) < scrollOffset) {
					scrollOffset = itemTop;
				}

				View item;
				int alignBottom;
				if ((item = (View) currentItem()) != null && item.getHeight() <= visibleHeight
						&& selected + 1 < itemOffsets.length
						&& (alignBottom = itemOffsets[selected + 1] - visibleHeight) > scrollOffset) {
					scrollOffset = alignBottom;
				}

				if (itemTop >= scrollOffset + visibleHeight) {
					scrollOffset = itemTop;
				}

				if (scrollOffset + visibleHeight > totalHeight) {
					if (visibleHeight < totalHeight) {
						scrollOffset = totalHeight - visibleHeight;
					} else {
						scrollOffset = 0;
					}
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Aligns the item's bottom first, so a taller-than-view item shows its end. If the item fits
	 * and its top is hidden, its top is shown. The final check re-aligns the bottom when the item
	 * lies wholly above the view.
	 */
	protected final void clampScrollDown() {
		if (selected >= 0 && !frozen && selected < itemOffsets.length - 1) {
			try {
				int alignBottom;
				if ((alignBottom = itemOffsets[selected + 1] - visibleHeight) > scrollOffset) {
					scrollOffset = alignBottom;
				}

				Object item;
				if ((item = currentItem()) == null) {
					return;
				}

				int itemTop;
				if (((View) item).getHeight() <= visibleHeight && (itemTop = itemOffsets[selected]) < scrollOffset) {
					scrollOffset = itemTop;
				}

				if (itemOffsets[selected + 1] <= scrollOffset) {
					scrollOffset = alignBottom;
				}
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Gives lastDigit only once some digit key has been released.
	 */
	public static int getLastDigit() {
		return digitPressed ? lastDigit : 0;
	}

	/**
	 * True while a key recorded by keyPressed has been down for more than a second; keyReleased
	 * zeroes the time.
	 */
	public static boolean isKeyHeld() {
		if (lastKeyTime == 0L) {
			return false;
		} else {
			return System.currentTimeMillis() - lastKeyTime > 1000L;
		}
	}

	public static void resetKeyState() {
		lastDigit = 0;
		lastKeyTime = 0L;
	}

	/**
	 * Used for repeats. With a text item selected and the menu closed, only soft keys, the menu
	 * key and UP or DOWN reach handleKeyCode, and other keys are left to the item.
	 */
	public void handleKey(int keyCode) {
		Object item;
		if ((item = currentItem()) != null && item instanceof InputTextItem && !this.menu.isMenuOpen()) {
			boolean inputChar = InputTextItem.isInputChar(keyCode);
			if (keyCode == CommandMenu.keyLeft || keyCode == CommandMenu.keyRight || keyCode == CommandMenu.keyMenu
					|| (keyCode == Canvas.UP && keyCode != Canvas.KEY_NUM2 && !inputChar) || (keyCode == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && !inputChar)) {
				this.handleKeyCode(keyCode);
			}

		} else {
			this.handleKeyCode(keyCode);
		}
	}

	public void keyRepeated(int keyCode) {
		handleKey(keyCode);
	}

	public void keyReleased(int keyCode) {
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			digitPressed = true;
		}

		lastKeyTime = 0L;
		lastDigit = 0;
	}

	/**
	 * For a text item, queues the key for dequeueKey and records the time and key. Unlike repeats,
	 * it also handles FIRE. Otherwise the queue is emptied so stale keys are not consumed later.
	 */
	public void keyPressed(int keyCode) {
		Object item;
		if ((item = currentItem()) != null && item instanceof InputTextItem && !this.menu.isMenuOpen()) {
			this.enqueueKey(keyCode);
			lastKeyTime = System.currentTimeMillis();
			lastDigit = keyCode;
			boolean inputChar = InputTextItem.isInputChar(keyCode);
			if (keyCode == CommandMenu.keyLeft || keyCode == CommandMenu.keyRight || keyCode == CommandMenu.keyMenu
					|| (keyCode == Canvas.UP && keyCode != Canvas.KEY_NUM2 && !inputChar) || (keyCode == Canvas.DOWN && keyCode != Canvas.KEY_NUM8 && !inputChar)
					|| (keyCode == Canvas.FIRE && !inputChar)) {
				this.handleKeyCode(keyCode);
			}

		} else {
			synchronized (this.keyQueue) {
				this.queueTail = this.queueHead = 0;
				this.keyQueue[0] = 0;
			}

			this.handleKeyCode(keyCode);
		}
	}

	/**
	 * Hit-test order is the menu, then the title content, then the list area, which returns this.
	 * Taps above the list return null, and so do taps below it in the menu bar. It also updates
	 * the menu handler the same way paint does.
	 */
	public final View getItemAt(int x, int y) {
		int barH;
		// barH is reused as the bottom of the list area.
		int height = (barH = CommandMenu.getBarHeight()) != 0 ? this.canvasHeight - barH : this.canvasHeight;
		barH = height;
		Object current;
		if ((current = this.currentItem()) != null && current instanceof MenuCommandHost) {
			this.menu.setMenuHandler((MenuCommandHost) current);
		} else {
			this.menu.setMenuHandler(null);
		}

		View hit;
		if ((hit = this.menu.getItemAt(x, y)) == null) {
			if (this.content != null) {
				if (y <= (this.content instanceof ItemPanel ? ((ItemPanel) this.content).getHeight()
						: this.content.getHeight())) {
					return this.content;
				}
			}

			if (y < this.rowEnds[0]) {
				return null;
			}
		}

		if (hit == null && y <= barH) {
			return this;
		} else {
			return hit;
		}
	}

	/**
	 * The menu consumes the key first. KEY_NUM1 and KEY_NUM7 jump to the first and last items, and
	 * other digits are ignored. The menu key switches screens and returns without a repaint.
	 */
	public void handleKeyCode(int keyCode) {
		if (!this.menu.handleKey(keyCode)) {
			switch (keyCode) {
			case -200: {
				this.onCustomKey(keyCode);
				break;
			}
			case 0:
				break;
			case Canvas.KEY_NUM1:
				this.selectFirst();
				break;
			case Canvas.KEY_NUM7:
				this.selectLast();
				break;
			default:
				if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
					break;
				}

				switch (keyCode) {
				case Canvas.UP:
					this.moveUp();
					break;
				case Canvas.LEFT:
					this.pageUp();
					break;
				case Canvas.RIGHT:
					this.pageDown();
					break;
				case Canvas.DOWN:
					this.moveDown();
					break;
				case Canvas.FIRE: {
					this.touchY = -1;
					this.touchX = -1;
					this.activateSelected();
					break;
				}
				default:
					if (keyCode == CommandMenu.keyUnknown) {
						this.resetAndActivate();
					} else if (keyCode == CommandMenu.keyMenu) {
						this.fireListener();
						return;
					} else {
						this.onCustomKey(keyCode);
					}
				}
			}

			GameCanvas.getInstance().repaint();
		}
	}

	/**
	 * Scrolls inside a tall current item before moving. After stepping back, clampScrollDown shows
	 * the new item's bottom, so a tall item can then be read upward.
	 */
	public void moveUp() {
		if (this.frozen) {
			this.pageUp();
		} else {
			if (this.selected == 0) {
				if (this.wrapAround) {
					this.selectLast();
				} else {
					this.scrollUpWithinItem();
				}

				this.updateFocus();
			} else {
				if (this.scrollUpWithinItem()) {
					return;
				}

				--this.selected;
				if (this.moveSelection(-1)) {
					this.clampScrollDown();
				}

				this.updateFocus();
			}
		}
	}

	/**
	 * Setting resetScroll lets the next paint's clampScrollUp show the newly selected item.
	 */
	public void moveDown() {
		if (this.frozen) {
			this.pageDown();
		} else {
			if (this.selected == this.getItemCount() - 1) {
				if (this.wrapAround) {
					this.selectFirst();
				} else {
					this.scrollDownWithinItem();
				}

				this.updateFocus();
			} else {
				if (this.scrollDownWithinItem()) {
					return;
				}

				this.resetScroll = true;
				++this.selected;
				this.moveSelection(1);
				this.updateFocus();
			}
		}
	}

	/**
	 * Returns true when it scrolled instead of leaving the item. If the bottom is within two
	 * views, it scrolls to leave 8 px past it: a view of 100 and an item bottom at 150 scroll 58.
	 * Otherwise it scrolls visibleHeight minus scrollStep, which is 85 with the default step.
	 */
	private boolean scrollDownWithinItem() {
		try {
			this.resetScroll = false;
			if (((View) this.currentItem()).getHeight() <= this.visibleHeight) {
				this.resetScroll = true;
				return false;
			} else if (!this.isItemVisible()) {
				return false;
			} else {
				int itemBottom;
				if ((itemBottom = this.itemOffsets[this.selected + 1] - this.scrollOffset) <= this.visibleHeight) {
					return false;
				} else if (itemBottom <= 2 * this.visibleHeight) {
					this.scrollOffset = this.scrollOffset + itemBottom - this.visibleHeight + 8;
					return true;
				} else {
					this.scrollOffset = this.scrollOffset + (this.visibleHeight - this.scrollStep);
					return true;
				}
			}
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Mirrors scrollDownWithinItem: it jumps to the item top when the hidden part fits in one
	 * view, and otherwise steps back by visibleHeight minus scrollStep.
	 */
	private boolean scrollUpWithinItem() {
		try {
			this.resetScroll = false;
			if (((View) this.currentItem()).getHeight() <= this.visibleHeight) {
				return false;
			} else if (!this.isItemVisible()) {
				return false;
			} else {
				int hiddenAbove;
				if ((hiddenAbove = this.scrollOffset - this.itemOffsets[this.selected]) <= 0) {
					return false;
				} else if (hiddenAbove <= this.visibleHeight) {
					this.scrollOffset = this.itemOffsets[this.selected];
					return true;
				} else {
					this.scrollOffset -= this.visibleHeight - this.scrollStep;
					return true;
				}
			}
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Scrolls back one view, stopping at 0 and selecting the first item. If the selection has left
	 * the view, it picks the item one view above the old top. Then it skips forward past closable
	 * items.
	 */
	public void pageUp() {
		try {
			this.resetScroll = false;
			this.scrollOffset -= this.visibleHeight;
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
				if (!this.frozen) {
					this.selected = 0;
				}
			}

			if (!this.isItemVisible() && !this.frozen) {
				this.selected = this.findItemAt(this.itemOffsets[this.selected] - this.visibleHeight);
				if (((View) this.currentItem()).getHeight() <= this.visibleHeight) {
					this.clampScrollUp();
				}
			}

			this.moveSelection(1);
			this.updateFocus();
		} catch (Exception exception) {
		}
	}

	/**
	 * Scrolls one view, capped at total minus view (or 0 for short content), and selects the last
	 * item when capped. If the selection has left the view, it picks the item one view below the
	 * old top, then skips backward.
	 */
	public void pageDown() {
		try {
			this.resetScroll = false;
			this.scrollOffset += this.visibleHeight;
			int maxOffset;
			if ((maxOffset = this.totalHeight - this.visibleHeight) < this.scrollOffset) {
				this.scrollOffset = this.totalHeight < this.visibleHeight ? 0 : maxOffset;
				if (!this.frozen) {
					this.selected = this.getItemCount() - 1;
				}
			} else if (!this.isItemVisible() && !this.frozen) {
				this.selected = this.findItemAt(this.itemOffsets[this.selected] + this.visibleHeight);
				if (((View) this.currentItem()).getHeight() <= this.visibleHeight) {
					this.clampScrollUp();
				}
			}

			this.moveSelection(-1);
			this.updateFocus();
		} catch (Exception exception) {
		}
	}

	/**
	 * Overlap test against the view. Frozen or unselected screens count as visible. Before the
	 * first paint, it falls back to the screen height minus 35.
	 */
	public final boolean isItemVisible() {
		try {
			if (this.frozen || this.selected < 0) {
				return true;
			} else {
				int itemTop = this.itemOffsets[this.selected] - this.scrollOffset;
				int itemBottom = this.itemOffsets[this.selected + 1] - this.scrollOffset;
				if ((this.visibleHeight <= 0)) {
					this.visibleHeight = DeviceInfo.getScreenHeight() - 35;
				}

				if (itemTop >= this.visibleHeight) {
					return false;
				} else {
					return itemBottom >= 0;
				}
			}
		} catch (Exception exception) {
			return false;
		}
	}

	protected void resetAndActivate() {
		this.touchY = -1;
		this.touchX = -1;
		this.activateSelected();
	}

	/**
	 * Tells the subclass the selection, then passes how far the item is wider than the area beside
	 * the scroll bar: 250 on a 240 canvas with a 6 px bar gives 16. An item that fits gives -1.
	 */
	protected final void updateFocus() {
		try {
			if (this.getItemCount() <= 0) {
				return;
			}

			this.onSelectionChanged(this.selected);
			View item;
			if (this.selected >= 0 && (item = this.getItem(this.selected)) != null) {
				int overflow;
				if ((overflow = item.getWidth() - (this.canvasWidth - this.scrollBar.width)) < 0) {
					overflow = -1;
				}

				ScrollHost.animate(overflow, this);
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Same geometry as the inset rows in paintItems, but in the skin's selection colour.
	 */
	protected void drawSelection(Graphics graphics, int itemWidth, int itemHeight, int spacing) {
		if ((spacing & 1) == 1) {
			boolean drawTopStroke = (spacing & 2) == 2;
			boolean drawBottomStroke = (spacing & 4) == 4;
			graphics.setColor(this.backColor);
			graphics.fillRect(0, 0, itemWidth, itemHeight);
			graphics.setColor(SkinLoader.getSkinColor(26, 1));
			int strokeOffsetY = 0;
			int contentHeight = itemHeight;
			int contentX = 3;
			int contentWidth = itemWidth - 6;
			if (drawTopStroke) {
				graphics.drawLine(4, 0, contentWidth + 4 - 3, 0);
				strokeOffsetY = 1;
				--contentHeight;
			}

			if (drawBottomStroke) {
				int bottomY = strokeOffsetY + contentHeight - 1;
				graphics.drawLine(4, bottomY, contentWidth + 4 - 3, bottomY);
				--contentHeight;
			}

			graphics.fillRect(contentX, strokeOffsetY, contentWidth, contentHeight);
		} else {
			graphics.setColor(SkinLoader.getSkinColor(26, 1));
			graphics.fillRect(0, 0, itemWidth, itemHeight);
		}

	}

	public final void setListener(ItemContainer container) {
		this.listener = container;
	}

	public void fireListener() {
		if (this.listener != null) {
			GameCanvas.getInstance().setScreen(this.listener);
		}
	}

	/**
	 * Canvas width less the scroll bar and 2 px margins on each side.
	 */
	public final int getContentWidth() {
		return this.canvasWidth - this.scrollBar.width - 4;
	}

	/**
	 * Clears the hint of that kind when it starts with text minus its last four characters,
	 * keeping at least one: "Loading" matches on "Loa". An empty text throws from substring.
	 */
	public static void showHintIfMatch(String text, int kind) {
		String current;
		if (text != null
				&& (current = (kind == 0) ? primaryHint : secondaryHint) != null
				&& !(current == null) && current.startsWith(text.substring(0, Math.max(1, text.length() - 4)))) {
			showHint(null, kind);
		}
	}

	/**
	 * Kind 0 sets the primary hint and any other kind the secondary. The label is fitted to the
	 * screen width minus 10 and lives 120000 ms. A null label clears the slot.
	 */
	public static void showHint(String label, int kind) {
		String t = null;
		if (label != null) {
			t = (WapTextUtils.getCachedLabel(label, DeviceInfo.screenWidth - 10, FontCache.getSmallPlainFont())).text;
		}

		if (!hintsSuppressed) {
			if (kind == 0) {
				primaryHint = t;
				primaryHintUntil = System.currentTimeMillis() + 120000L;
			} else {
				secondaryHint = t;
				secondaryHintUntil = System.currentTimeMillis() + 120000L;
			}
		}

		GameCanvas.getInstance().repaint();
	}

	/**
	 * Replaces a hint only when the slot is empty or expired.
	 */
	public static void showIfClear(String label, int kind) {
		String current = (kind == 0) ? primaryHint : secondaryHint;
		long until = (kind == 0) ? primaryHintUntil : secondaryHintUntil;
		if (current == null || until <= System.currentTimeMillis()) {
			showHint(label, kind);
		}
	}

	public final void showMenu(Vector commands, int selected, int x, int y, ResponseHandler handler, int state,
			int align) {
		this.menu.showPopup(commands, selected, x, y, handler, state, align);
		GameCanvas.getInstance().repaint();
	}

	/**
	 * Steps in direction past items that report canClose, at most count times. Without wrap,
	 * hitting an end reverses the direction and returns false. With wrap, a scrolled view first
	 * returns to its own end, and only an end view wraps around. Frozen screens return false.
	 */
	protected final boolean moveSelection(int direction) {
		if (this.frozen) {
			return false;
		} else {
			boolean hitEnd = false;
			int remaining = this.getItemCount();
			if (this.selected >= remaining) {
				this.selected = remaining - 1;
				this.updateFocus();
				this.clampScrollDown();
			}

			Object item;
			while (remaining > 0 && (item = this.currentItem()) != null && item instanceof Closable) {
				--remaining;
				if (!((Closable) item).canClose()) {
					break;
				}

				this.selected += direction;
				if (this.selected < 0) {
					if (this.wrapAround) {
						if (this.scrollOffset != 0) {
							this.scrollOffset = 0;
							this.selected = 0;
							this.moveSelection(1);
							return false;
						}

						this.selected = this.getItemCount() - 1;
					} else {
						this.resetScroll = true;
						this.scrollOffset = 0;
						this.selected = 0;
						direction = 1;
						this.updateFocus();
						this.clampScrollUp();
						hitEnd = true;
					}
				}

				if (this.selected >= this.getItemCount()) {
					if (this.wrapAround) {
						if (this.scrollOffset + this.visibleHeight < this.totalHeight) {
							this.scrollOffset = this.totalHeight - this.visibleHeight;
							this.selected = this.getItemCount();
							this.moveSelection(-1);
							return false;
						}

						this.selected = 0;
						this.scrollOffset = 0;
					} else {
						this.resetScroll = true;
						int count = this.getItemCount();
						this.selected = (count == 0) ? 0 : (count - 1);
						direction = -1;
						this.updateFocus();
						this.clampScrollDown();
						hitEnd = true;
					}
				}
			}

			return !hitEnd;
		}
	}

	protected String getHint() {
		return null;
	}

	public final void markTouched() {
		this.clickEnabled = true;
	}

	/**
	 * A tap that closes an open menu is consumed. A tap on another row selects it. A tap on the
	 * selected row or on no row marks a click candidate, which the release activates.
	 */
	public void pointerPressed(int x, int y) {
		if (!this.menu.closeMenu()) {
			int rowIndex = itemAtY(y);
			this.pressedRow = rowIndex;
			this.touchX = x;
			this.pressX = x;
			this.touchY = y;
			this.pressY = y;
			boolean outsideSelection;
			if (rowIndex >= 0 && rowIndex != selected) {
				select(rowIndex);
				outsideSelection = false;
			} else if (frozen || selected == rowIndex || selected < 0 || rowIndex < 0) {
				outsideSelection = true;
			} else {
				outsideSelection = false;
			}

			this.clickCandidate = outsideSelection;
			this.pointerDown = true;
			onLayoutDone();
			return;
		}
		this.pointerDown = false;
	}

	/**
	 * Activates only for the same row and a click candidate, with at most 6 px of movement on each
	 * axis. A release on no row also needs markTouched.
	 */
	public void pointerReleased(int x, int y, boolean inside) {
		if (pointerDown) {
			if (inside) {
				int rowIndex = itemAtY(y);
				if (rowIndex == pressedRow && clickCandidate && (rowIndex >= 0 || clickEnabled)
						&& Math.abs(pressX - x) <= 6 && Math.abs(pressY - y) <= 6) {
					activateSelected();
				}
			}

			pointerDown = false;
		}
	}

	/**
	 * Subtracts y from the scroll, clamped between the first offset and total minus view: scroll
	 * 100, y 30 and a limit of 400 give 70.
	 */
	public void pointerDragged(int x, int y) {
		if (pressedRow >= 0 && selected >= 0) {
			int newOffset = scrollOffset - y;

			try {
				int limit = itemOffsets[itemOffsets.length - 1] - visibleHeight;
				if (newOffset > limit) {
					newOffset = limit;
				}

				limit = itemOffsets[0];
				if (newOffset < limit) {
					newOffset = limit;
				}

				resetScroll = false;
				GameCanvas.getInstance().repaint();
			} catch (Exception e) {
			}

			scrollOffset = newOffset;
			touchX += x;
			touchY += y;
		}

	}

	/**
	 * Walks the visible rows the same way paintItems does, from rowEnds[0] down to the menu bar.
	 */
	protected final int itemAtY(int mouseY) {
		int lastRow = findItemAt(scrollOffset);
		int startY = rowEnds[0];
		if (mouseY < startY) {
			return -1;
		} else {
			int barH = CommandMenu.getBarHeight();
			int maxVisibleH = canvasHeight - startY - barH;
			if (lastRow >= 0) {
				try {
					int lastIndex = itemOffsets.length - 1;

					while (lastRow < lastIndex) {
						int offsetY;
						if ((offsetY = itemOffsets[lastRow] - scrollOffset) >= maxVisibleH) {
							break;
						}

						int rowH = itemOffsets[lastRow + 1] - itemOffsets[lastRow];
						// The top edge is inclusive and the bottom one exclusive, so a tap on a
						// row boundary hits the lower row.
						if (mouseY >= startY + offsetY && mouseY < startY + offsetY + rowH) {
							return lastRow;
						}

						++lastRow;
					}
				} catch (Exception exception) {
				}
			}

			return -1;
		}
	}

	public final void disableHint() {
		this.hintDisabled = true;
	}

	/**
	 * Zero is dropped because an empty slot reads as 0.
	 */
	public final void enqueueKey(int keyCode) {
		if (keyCode == 0) {
			return;
		}

		synchronized (this.keyQueue) {
			this.keyQueue[this.queueTail++] = keyCode;
			if (this.queueTail == this.keyQueue.length) {
				this.queueTail = 0;
			}

		}
	}

	/**
	 * When empty it returns the head slot, which each dequeue and keyPressed's reset leave as 0.
	 */
	public final int dequeueKey() {
		synchronized (this.keyQueue) {
			if (this.queueHead == this.queueTail) {
				return this.keyQueue[this.queueHead];
			} else {
				int key = this.keyQueue[this.queueHead];
				this.keyQueue[this.queueHead] = 0;
				++this.queueHead;
				if (this.queueHead == this.keyQueue.length) {
					this.queueHead = 0;
				}

				return key;
			}
		}
	}

	/**
	 * Hook run after every handled press.
	 */
	protected void onLayoutDone() {
	}
}
