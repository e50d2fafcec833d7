/*
 * Shows a laid-out HtmlDocument in a fixed viewport and has two modes. Mode 1 scrolls the view
 * directly in 8-pixel steps. Mode 0 moves a pointer, kept in marginRight and marginBottom as
 * content coordinates, and scrolls only enough to keep that pointer 40 pixels inside the edges.
 * Key masks and pointer events all end in relayout, which clamps the pointer, makes the element
 * under it the focus and adjusts the scroll. paintAt walks the element tree by type with a
 * TextStyle that is saved and restored around every subtree, then draws scrollbars and the pointer
 * image. Activating the focus follows anchors, passes other links to the listener, lays out type
 * 78 again, or opens a text dialog whose result comes back through handle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollCanvas extends View implements ResponseHandler {
    public HtmlDocument page;
    public ResponseHandler listener;
    /**
     * Content coordinate of the viewport's left edge; scrollY is the same for the top edge.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Document width from setPage, padded by 5 only when it is wider than the view; contentHeight
     * follows the same rule.
     */
    private int contentWidth;
    public int contentHeight;
    /**
     * Number of list containers (types 44 and 68) around the element being painted; it selects the
     * bullet shape.
     */
    private int nestDepth;
    /**
     * Number of items already painted in the innermost ordered list; the next marker shows this
     * value plus one.
     */
    private int listCounter;
    /**
     * 1 when updateFocus found an element under the pointer, else 0; it chooses which pointer
     * image is drawn.
     */
    private int hasFocus;
    private HtmlElement focusedItem;
    private long lastActionTime;
    /**
     * Number of consecutive key presses each under 350 ms apart; a pointer step grows to 8 + 5 ×
     * this count pixels.
     */
    private int repeatCount = 0;
    /**
     * While true and under 5000 ms old, paintAt draws the pointer image.
     */
    private boolean flashing = false;
    private long flashStartTime;
    /**
     * One-shot flag set by vertical page jumps, which set scrollY themselves, so that the next
     * clampScroll leaves scrollY as it is.
     */
    private boolean skipScrollClamp = false;
    private final int mode;
    private TextStyle defaultStyle = new TextStyle();
    /**
     * Screen point of the last press; pointerReleased compares the release point against it to
     * tell a tap from a drag.
     */
    private int lastPointerX;
    private int lastPointerY;

    /**
     * Starts unscrolled, with the pointer at x 0 and y 41; setPage then derives the content size
     * from the document.
     */
    public ScrollCanvas(HtmlDocument document, int mode, ResponseHandler listener,
                        int width, int height) {
        this.listener = listener;
        this.mode = mode;
        this.scrollX = 0;
        this.scrollY = 0;
        this.width = width;
        this.height = height;
        this.marginRight = 0;
        this.marginBottom = 41;
        this.nestDepth = 0;
        setPage(document);
    }

    /**
     * A null document leaves the previous page and sizes in place. The width is the span minus 1,
     * and each dimension gains 5 only when it overflows the view. For example, a span of 300 in a
     * 240-wide view gives 299 + 5 = 304.
     */
    public final void setPage(HtmlDocument document) {
        if (document != null) {
            this.page = document;
            this.contentWidth = document.maxX - document.minX - 1;
            this.contentHeight = document.maxY - document.minY;
            if (this.contentWidth > this.width) {
                this.contentWidth += 5;
            }
            if (this.contentHeight > this.height) {
                this.contentHeight += 5;
            }
        }
    }

    /**
     * Bits 1, 2, 4 and 8 move up, down, left and right. Bits 256, 512, 1024 and 2048 turn the
     * matching move into a page jump, and bit 16 activates the focus. Returns whether anything
     * moved. When bit 16 is set, the activation result replaces the move result, and relayout runs
     * only if the final result is true.
     */
    public final boolean applyKeyMask(int keyMask) {
        boolean moved = false;
        long now = 0L;
        int pageJump = 0;
        // One vertical page step is the view height less one plain-font line. For example, height
        // 300 with a 16-pixel font gives 284.
        int jumpAmount = this.height - FontCache.getStyledFont(false, false).getHeight();
        if ((keyMask & 1) != 0) {
            now = System.currentTimeMillis();
            recordTime(now);
            if (this.mode == 1) {
                // Mode 1 scrolls the view itself by a fixed 8 pixels, ignoring repeats and page
                // bits; relayout clamps it afterwards.
                this.scrollY -= 8;
            } else if (this.mode == 0) {
                if ((keyMask & 256) != 0) {
                    pageJump = 1;
                    this.marginBottom -= jumpAmount;
                    this.repeatCount = 0;
                    if (this.height < this.contentHeight) {
                        this.skipScrollClamp = true;
                        // A page up moves the pointer and the view together. If scrollY is less
                        // than a full view height, the view goes straight to 0. For example,
                        // scrollY 200 with height 300 gives 0, and scrollY 500 gives 500 - 284 =
                        // 216.
                        this.scrollY = this.scrollY - this.height < 0 ? 0 : this.scrollY - jumpAmount;
                    }
                } else {
                    // A held key accelerates the step. The third quick press (repeatCount 2) moves
                    // 8 + 10 = 18 pixels.
                    this.marginBottom = (int) ((long) this.marginBottom - (8L + 5L * this.repeatCount));
                }
            }
            moved = true;
        }
        if ((keyMask & 2) != 0) {
            now = System.currentTimeMillis();
            recordTime(now);
            if (this.mode == 1) {
                this.scrollY += 8;
            } else if (this.mode == 0) {
                if ((keyMask & 512) != 0) {
                    pageJump = 1;
                    this.marginBottom += jumpAmount;
                    this.repeatCount = 0;
                    if (this.height < this.contentHeight) {
                        this.skipScrollClamp = true;
                        // A page down stops at the last full page. For example, scrollY 500,
                        // height 300, jump 284 and content 1000 give 1084 > 1000, so scrollY
                        // becomes 700.
                        this.scrollY = this.scrollY + this.height + jumpAmount > this.contentHeight ? this.contentHeight - this.height : this.scrollY + jumpAmount;
                    }
                } else {
                    this.marginBottom = (int) ((long) this.marginBottom + (8L + 5L * this.repeatCount));
                }
            }
            moved = true;
        }
        if ((keyMask & 4) != 0) {
            now = System.currentTimeMillis();
            recordTime(now);
            if (this.mode == 1) {
                this.scrollX -= 8;
            } else if (this.mode == 0) {
                if ((keyMask & 1024) != 0) {
                    pageJump = 1;
                    // A horizontal page moves the pointer by a whole view width but leaves scrollX
                    // to clampScroll, because skipScrollClamp is not set here.
                    this.marginRight -= this.width;
                    this.repeatCount = 0;
                } else {
                    this.marginRight = (int) ((long) this.marginRight - (8L + 5L * this.repeatCount));
                }
            }
            moved = true;
        }
        if ((keyMask & 8) != 0) {
            now = System.currentTimeMillis();
            recordTime(now);
            if (this.mode == 1) {
                this.scrollX += 8;
            } else if (this.mode == 0) {
                if ((keyMask & 2048) != 0) {
                    pageJump = 1;
                    this.marginRight += this.width;
                    this.repeatCount = 0;
                } else {
                    this.marginRight = (int) ((long) this.marginRight + (8L + 5L * this.repeatCount));
                }
            }
            moved = true;
        }
        // Only step moves restart the 5-second pointer flash; page jumps leave it as it is.
        if (moved && pageJump == 0) {
            this.flashStartTime = System.currentTimeMillis();
            this.flashing = true;
        }
        if ((keyMask & 16) != 0) {
            moved = activateFocused();
        }
        if (moved) {
            relayout();
        }
        return moved;
    }

    /**
     * Returns true for links, including links without an href, and for text fields of types 34 and
     * 60. Type 78 and elements with no focus return false, so applyKeyMask then skips its
     * relayout.
     */
    private boolean activateFocused() {
        boolean result = false;
        if (this.focusedItem != null) {
            byte type = this.focusedItem.type;
            if (type == 0) {
                String href = HtmlElement.getStringAttr(this.focusedItem, 5, null);
                if (href != null) {
                    // A fragment link moves the pointer to the element the page finds for the text
                    // after "#". Any other href goes to the listener as event 6.
                    if (href.startsWith("#")) {
                        String anchor = href.substring(1);
                        HtmlElement target = this.page.findElement(anchor);
                        if (target != null) {
                            focusItem(target);
                        }
                    } else if (this.listener != null) {
                        this.listener.handle(6, href);
                    }
                }
                result = true;
            } else if (type == 78) {
                // Clears flag 2 on the element before relayout, then focuses the element again at
                // its new place.
                this.focusedItem.setFlag(2, false);
                int pageMin = this.page.size;
                LayoutEngine engine = new LayoutEngine();
                engine.setAllowWrap(false);
                engine.layoutPage(this.page, pageMin);
                focusItem(this.focusedItem);
            } else if (type == 34) {
                String currentText = this.focusedItem.text;
                // The dialog gets this canvas as its handler; handle accepts the edited text as
                // event 10.
                new TextBoxDialog("", currentText, -1, this, 0);
                result = true;
            } else if (type == 60) {
                String currentText = this.focusedItem.text;
                new TextBoxDialog("", currentText, -1, this, 0);
                result = true;
            }
        }
        return result;
    }

    /**
     * Acts only on event 10, whose param is the new text for the focused element, and always
     * returns 0. Attribute 16 is rewritten as "inittext" only when the element already has it.
     */
    public final int handle(int event, Object param) {
        if (event == 10) {
            String text = (String) param;
            if (this.focusedItem != null) {
                this.focusedItem.setText(text);
                String initText = HtmlElement.getStringAttr(this.focusedItem, 16, null);
                if (initText != null) {
                    HtmlElement.setAttribute(this.focusedItem, "inittext", text);
                }
                // Type 60 content is laid out again, because its size depends on the text; the
                // element keeps the focus at its new place.
                if (this.focusedItem.type == 60) {
                    LayoutEngine.setText(this.focusedItem, text);
                    int pageMin = this.page.size;
                    LayoutEngine engine = new LayoutEngine();
                    engine.setAllowWrap(false);
                    engine.layoutPage(this.page, pageMin);
                    focusItem(this.focusedItem);
                }
            }
        }
        return 0;
    }

    /**
     * Places the pointer inside the element: half its width to the right of the left edge, capped
     * at 10, and half its height down from the top, kept between 1 and 20. For example, a 60×14
     * box at (100, 200) puts the pointer at (110, 207). The scroll is settled before the focus is
     * looked up.
     */
    public final void focusItem(HtmlElement element) {
        if (element != null) {
            int hOffset = Math.max(0, Math.min(10, (element.right - element.left) / 2));
            int vOffset = Math.min(20, Math.max(1, (element.bottom - element.top) / 2));
            this.marginRight = element.left + hOffset;
            this.marginBottom = element.top + vOffset;
            clampScroll();
            updateFocus();
        }
    }

    /**
     * Picks the first element in page.nodes that contains the pointer and either has no children,
     * is type 60, or has a child that also contains the pointer. This keeps a container from
     * taking the focus when the point falls in a gap between its children. applyFlag is called
     * only when the focus actually changes.
     */
    private void updateFocus() {
        int px = this.marginRight;
        int py = this.marginBottom;
        HtmlElement best = null;
        Vector elements = this.page.nodes;
        int count = elements.size();
        for (int i = 0; i < count; i++) {
            HtmlElement elem = (HtmlElement) elements.elementAt(i);
            if (HtmlElement.containsPoint(elem, px, py)) {
                boolean pass = false;
                Vector children = elem.children;
                // children must be non-null for every node, because isEmpty is called without a
                // check.
                if (children.isEmpty() || elem.type == 60) {
                    pass = true;
                } else {
                    int childCount = children.size();
                    for (int j = 0; j < childCount; j++) {
                        HtmlElement child = (HtmlElement) children.elementAt(j);
                        if (HtmlElement.containsPoint(child, px, py)) {
                            pass = true;
                            break;
                        }
                    }
                }
                if (pass) {
                    best = elem;
                    break;
                }
            }
        }
        HtmlElement newFocus = best;
        if (this.focusedItem != newFocus) {
            if (this.focusedItem != null) {
                HtmlElement.applyFlag(this.focusedItem, false);
            }
            this.focusedItem = newFocus;
            if (this.focusedItem != null) {
                HtmlElement.applyFlag(this.focusedItem, true);
            }
        }
        if (newFocus != null) {
            this.hasFocus = 1;
        } else {
            this.hasFocus = 0;
        }
    }

    /**
     * Scrolls only along axes where the content exceeds the view, and only far enough to keep the
     * pointer 40 pixels inside the edge. For example, width 240, content 500, scrollX 0 and
     * pointer x 230 (which is past 0 + 240 - 40) give scrollX = min(260, 30) = 30.
     */
    private void clampScroll() {
        if (this.skipScrollClamp) {
            this.skipScrollClamp = false;
            return;
        }
        if (this.width < this.contentWidth) {
            if (this.marginRight < this.scrollX + 40) {
                this.scrollX = Math.max(0, this.marginRight - 40);
            } else if (this.marginRight > this.scrollX + this.width - 40) {
                this.scrollX = Math.min(this.contentWidth - this.width, this.marginRight - this.width + 40);
            }
        }
        if (this.height < this.contentHeight) {
            if (this.marginBottom < this.scrollY + 40) {
                this.scrollY = Math.max(0, this.marginBottom - 40);
            } else if (this.marginBottom > this.scrollY + this.height - 40) {
                this.scrollY = Math.min(this.contentHeight - this.height, this.marginBottom - this.height + 40);
            }
        }
    }

    /**
     * A press under 350 ms after the previous one counts as a repeat; any slower press resets the
     * count to 0.
     */
    private void recordTime(long now) {
        if (System.currentTimeMillis() - this.lastActionTime < 350L) {
            this.repeatCount++;
        } else {
            this.repeatCount = 0;
        }
        this.lastActionTime = now;
    }

    /**
     * Keeps the pointer within the content, at least 3 pixels short of the right edge and 6 short
     * of the bottom.
     */
    public final void clampCursor() {
        if (this.marginRight < 0) {
            this.marginRight = 0;
        } else if (this.marginRight > this.contentWidth - 3) {
            this.marginRight = this.contentWidth - 3;
        }
        if (this.marginBottom < 0) {
            this.marginBottom = 0;
        } else if (this.marginBottom > this.contentHeight - 6) {
            this.marginBottom = this.contentHeight - 6;
        }
    }

    /**
     * Records the screen origin for pointerPressed. It paints the page on a white background only
     * while page.ready is false, and in mode 0 it then adds scrollbars and the flashing pointer.
     * Each of the two parts catches every Throwable, so a failure in the page paint does not stop
     * the overlays.
     */
    public final void paintAt(Graphics g, int offsetX, int offsetY) {
        this.marginLeft = offsetX;
        this.marginTop = offsetY;
        try {
            if (!this.page.ready) {
                HtmlElement root = this.page.root;
                g.setClip(offsetX, offsetY, this.width, this.height);
                g.setColor(16777215);
                g.fillRect(offsetX, offsetY, this.width, this.height);
                paintItem(g, root, this.defaultStyle, offsetX, offsetY);
            }
        } catch (Throwable th) {
        }
        try {
            if (this.mode == 0) {
                int barHeight;
                int barY;
                if (this.contentWidth > this.width) {
                    // Thumb size and position scale the view to the content. For example, width
                    // 240, content 480 and scrollX 120 give a 120-pixel thumb at offset 60. Skin
                    // colour 12 fills the 5-pixel track, and colour 11 fills the 3-pixel thumb
                    // inset by one pixel.
                    barHeight = this.width * this.width / this.contentWidth;
                    barY = this.scrollX * this.width / this.contentWidth;
                    g.setColor(SkinLoader.getSkinColorAt(12));
                    g.fillRect(offsetX, offsetY + this.height - 5, this.width, 5);
                    g.setColor(SkinLoader.getSkinColorAt(11));
                    g.fillRect(offsetX + barY, offsetY + this.height - 5 + 1, barHeight, 3);
                }
                if (this.contentHeight > this.height) {
                    barHeight = this.height * this.height / this.contentHeight;
                    barY = this.scrollY * this.height / this.contentHeight;
                    g.setColor(SkinLoader.getSkinColorAt(12));
                    g.fillRect(offsetX + this.width - 5, offsetY, 5, this.height);
                    g.setColor(SkinLoader.getSkinColorAt(11));
                    g.fillRect(offsetX + this.width - 5 + 1, offsetY + barY, 3, barHeight);
                }
            }
            // The first paint more than 5000 ms after the last step move clears flashing; until
            // then, one image is drawn without a focus and another with one.
            if (this.mode == 0 && this.flashing) {
                long flashDur = System.currentTimeMillis() - this.flashStartTime;
                if (flashDur > 5000L) {
                    this.flashing = false;
                } else {
                    Image pointer = ImageCache.getImage(this.hasFocus == 0 ? "_injar114" : "_injar115");
                    // The pointer's content coordinates become screen coordinates by subtracting
                    // the scroll and adding the origin saved above.
                    int pointerX = this.marginRight - this.scrollX + offsetX;
                    int pointerY = this.marginBottom - this.scrollY + offsetY;
                    g.drawImage(pointer, pointerX, pointerY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * True only in mode 0 when the content is wider than the view; canScrollY applies the same
     * test to height.
     */
    public final boolean canScrollX() {
        if (this.mode == 0 && this.contentWidth > this.width) {
            return true;
        }
        return false;
    }

    public final boolean canScrollY() {
        if (this.mode == 0 && this.contentHeight > this.height) {
            return true;
        }
        return false;
    }

    /**
     * An element whose box lies wholly outside the scrolled viewport is skipped together with its
     * whole subtree. Otherwise the element's tag is applied to the style, the element is drawn by
     * type, and the saved copy is restored at the end, so style changes reach only descendants.
     */
    private void paintItem(Graphics g, HtmlElement el, TextStyle style, int screenX, int screenY) {
        boolean visible = true;
        int viewLeft = this.scrollX;
        int viewTop = this.scrollY;
        int viewRight = this.scrollX + this.width;
        int viewBottom = this.scrollY + this.height;
        visible = el.left < viewRight && el.right > viewLeft && el.top < viewBottom && el.bottom > viewTop;
        if (visible) {
            byte type = el.type;
            TextStyle savedStyle = style.copy();
            TagTable.applyTag(el, style);
            int sx1;
            int sy1;
            int sx2;
            int sy2;
            int bgColor;
            if (type == 77) {
                // Flag 8 hides the text run. Flag 1 replaces the style's colours with a fixed
                // highlight fill and red text.
                if (!el.hasFlag(8)) {
                    String text = el.text;
                    sx1 = el.left - this.scrollX + screenX;
                    sy1 = el.top - this.scrollY + screenY;
                    sx2 = el.right - this.scrollX + screenX;
                    sy2 = el.bottom - this.scrollY + screenY;
                    g.setFont(FontCache.getStyledFont(style.bold, style.italic));
                    if (el.hasFlag(1)) {
                        g.setColor(11388654);
                        // The fill is inset one pixel at the top and bottom of the line box.
                        g.fillRect(sx1, sy1 + 1, sx2 - sx1, sy2 - sy1 - 2);
                    } else if (style.backgroundColor != -1) {
                        g.setColor(style.backgroundColor);
                        g.fillRect(sx1, sy1 + 1, sx2 - sx1, sy2 - sy1 - 2);
                    }
                    if (el.hasFlag(1)) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(style.textColor);
                    }
                    g.drawString(text, sx1, sy1, Graphics.TOP | Graphics.LEFT);
                    if (style.underline) {
                        g.drawLine(sx1, sy2 - 1, sx2, sy2 - 1);
                    }
                    if (style.strikeThrough) {
                        // The strike line sits one pixel below the middle of the box. For example,
                        // top 10 and bottom 24 draw it at y 18.
                        int sy = (sy1 + sy2 >> 1) + 1;
                        g.drawLine(sx1, sy, sx2, sy);
                    }
                }
            } else if (type == 33) {
                sx1 = el.left - this.scrollX + screenX;
                sy1 = el.top - this.scrollY + screenY;
                sx2 = el.right - this.scrollX + screenX;
                sy2 = el.bottom - this.scrollY + screenY;
                String src = HtmlElement.getStringAttr(el, 8, "");
                // The image comes from the cache by the source in attribute 8. If it is missing, a
                // box is filled with attribute 2's colour, or a fixed grey when that is -1, and
                // the attribute 6 text is drawn in black.
                Image img = ImageCache.getImage(src);
                String alt = HtmlElement.getStringAttr(el, 6, "");
                g.setFont(FontCache.getStyledFont(false, false));
                if (img != null) {
                    g.drawImage(img, sx1, sy1, Graphics.TOP | Graphics.LEFT);
                } else {
                    bgColor = HtmlElement.getIntAttr(el, 2, this.defaultStyle.backgroundColor);
                    if (bgColor == -1) {
                        bgColor = 14474460;
                    }
                    g.setColor(bgColor);
                    g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                    g.setColor(0);
                    g.drawString(alt, sx1 + 1, sy1, Graphics.TOP | Graphics.LEFT);
                }
                if (el.hasFlag(1)) {
                    g.setColor(11388654);
                    g.drawRect(sx1, sy1, sx2 - sx1 - 1, sy2 - sy1 - 1);
                }
            } else if (type == 30) {
                sx1 = el.left - this.scrollX + screenX;
                sy1 = el.top - this.scrollY + screenY;
                sx2 = el.right - this.scrollX + screenX;
                sy2 = el.bottom - this.scrollY + screenY;
                // A one-pixel raised bevel around the element's box.
                drawBevel(g, sx1, sy1, sx2, sy2, 1, 14211288, 4671303);
            } else if (type == 57) {
                sx1 = el.left - this.scrollX + screenX;
                sy1 = el.top - this.scrollY + screenY;
                sx2 = el.right - this.scrollX + screenX;
                sy2 = el.bottom - this.scrollY + screenY;
                // Attribute 2 overrides the background for this box and its children. The border
                // is drawn after the children, so it lies on top of them.
                bgColor = HtmlElement.getIntAttr(el, 2, style.backgroundColor);
                int borderWidth = HtmlElement.getIntAttr(el, 17, 0);
                int bevelWidth = Math.min(5, HtmlElement.getIntAttr(el, 10, 0));
                int savedColor = style.backgroundColor;
                style.backgroundColor = bgColor;
                if (style.backgroundColor != -1) {
                    g.setColor(bgColor);
                    g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                }
                paintChildren(g, el, style, screenX, screenY);
                style.backgroundColor = savedColor;
                if (bevelWidth > 0 || borderWidth != 0) {
                    // A non-zero attribute 17 is itself the border colour and gives a 2-pixel flat
                    // border. Otherwise attribute 10, capped at 5, sets the width of a raised
                    // bevel.
                    int effectiveWidth = borderWidth != 0 ? 2 : bevelWidth;
                    int lightColor = borderWidth != 0 ? borderWidth : 14211288;
                    int darkColor = borderWidth != 0 ? borderWidth : 4671303;
                    drawBevel(g, sx1, sy1, sx2 - 1, sy2, effectiveWidth, lightColor, darkColor);
                }
            } else if (type == 59 || type == 62) {
                sx1 = el.left - this.scrollX + screenX;
                sy1 = el.top - this.scrollY + screenY;
                sx2 = el.right - this.scrollX + screenX;
                sy2 = el.bottom - this.scrollY + screenY;
                bgColor = HtmlElement.getIntAttr(el, 2, style.backgroundColor);
                if (bgColor != -1) {
                    g.setColor(bgColor);
                    g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
                }
                int savedColor = style.backgroundColor;
                style.backgroundColor = bgColor;
                HtmlElement foundFrame = findEnclosingFrame(el);
                int frameBw = 0;
                int frameBc = 0;
                if (foundFrame != null) {
                    // When the nearest enclosing type 57 has a positive attribute 10, the cell
                    // gets a sunken one-pixel bevel, pushed outward by that frame's attribute 12.
                    // With the default of 1, it starts two pixels above and left of the cell.
                    frameBw = HtmlElement.getIntAttr(foundFrame, 10, 0) > 0 ? 1 : 0;
                    frameBc = HtmlElement.getIntAttr(foundFrame, 12, 1);
                }
                if (frameBw > 0) {
                    drawBevel(g, sx1 - 1 - frameBc, sy1 - 1 - frameBc, sx2 + frameBc, sy2 + frameBc, 1, 4671303, 14211288);
                }
                paintChildren(g, el, style, screenX, screenY);
                style.backgroundColor = savedColor;
            } else if (type != 44 && type != 68) {
                if (type == 37) {
                    sx1 = el.left - this.scrollX + screenX;
                    sy1 = el.top - this.scrollY + screenY;
                    Font f = FontCache.getStyledFont(style.bold, style.italic);
                    // The marker depends on the parent's type: numbered for 44, a bullet for 68,
                    // and none for any other parent.
                    boolean insideOrdered = el.parent.type == 44;
                    boolean insideUnordered = el.parent.type == 68;
                    if (insideOrdered) {
                        String marker = "" + (this.listCounter + 1) + ".";
                        this.listCounter++;
                        // The number ends where the item's text starts and is reserved at least 10
                        // pixels. For example, "1." drawn 8 pixels wide still starts at sx1 - 10.
                        int markerWidth = Math.max(10, f.stringWidth(marker));
                        g.drawString(marker, sx1 - markerWidth, sy1, Graphics.TOP | Graphics.LEFT);
                    } else if (insideUnordered) {
                        // The 4-pixel bullet is centred on the font height. For example, height 16
                        // puts it 6 pixels below the top.
                        int dotY = sy1 + (f.getHeight() - 4) / 2;
                        int dotX = sx1 - 10;
                        // bullet shape depends on list nesting level
                        switch (this.nestDepth % 4) {
                            case 1:
                                g.setColor(0);
                                g.fillArc(dotX, dotY, 4, 4, 0, 360);
                                break;
                            case 2:
                                g.setColor(0);
                                g.drawArc(dotX, dotY, 4, 4, 0, 360);
                                break;
                            case 3:
                                g.setColor(0);
                                g.fillRect(dotX, dotY, 4, 4);
                                break;
                            case 0:
                                g.setColor(0);
                                g.drawRect(dotX, dotY, 4, 4);
                        }
                    }
                    paintChildren(g, el, style, screenX, screenY);
                } else if (type == 34) {
                    paintTextBox(g, el, style, screenX, screenY);
                } else if (type == 60) {
                    sx1 = el.left - this.scrollX + screenX;
                    sy1 = el.top - this.scrollY + screenY;
                    sx2 = el.right - this.scrollX + screenX;
                    sy2 = el.bottom - this.scrollY + screenY;
                    String val = el.text;
                    // An empty value shows the attribute 15 placeholder in grey instead of the
                    // children. The border colour depends on flag 1.
                    if (val != null && val.length() > 0) {
                        paintChildren(g, el, style, screenX, screenY);
                    } else {
                        g.setColor(13027014);
                        String placeholder = HtmlElement.getStringAttr(el, 15, "");
                        g.drawString(placeholder, sx1 + 2 + 1, sy1 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(el.hasFlag(1) ? 238 : 8363449);
                    g.drawRect(sx1 + 1, sy1 + 1, sx2 - sx1 - 1, sy2 - sy1 - 2);
                } else if (type == 79) {
                    paintIcon(g, el, screenX, screenY);
                } else if (type == 72 || type == 43 || type == 73) {
                    sx1 = el.left - this.scrollX + screenX;
                    sy1 = el.top - this.scrollY + screenY;
                    g.setColor(9478288);
                    // A fixed-size grey square with a white caption; its size is the static
                    // videoLabelWidth, not the element's box.
                    g.fillRect(sx1, sy1, LayoutEngine.videoLabelWidth, LayoutEngine.videoLabelWidth);
                    g.setColor(16777215);
                    g.drawString("Видео", sx1 + 1, sy1 + 1, Graphics.TOP | Graphics.LEFT);
                } else if (type != 74 && type != 75) {
                    paintChildren(g, el, style, screenX, screenY);
                }
            } else {
                // Entering a list raises the nesting depth. An ordered list restarts numbering and
                // restores the outer counter afterwards, so an outer list continues its count
                // after a nested list.
                this.nestDepth++;
                boolean isOrdered = el.type == 44;
                int savedCounter = this.listCounter;
                if (isOrdered) {
                    this.listCounter = 0;
                }
                paintChildren(g, el, style, screenX, screenY);
                this.listCounter = savedCounter;
                this.nestDepth--;
            }
            style.copyFrom(savedStyle);
        }
    }

    /**
     * Applies the element's tag to the style a second time, after paintItem has already applied
     * it. It fills the box if the resulting background is not -1, paints the children in order and
     * then restores the style.
     */
    private void paintChildren(Graphics g, HtmlElement el, TextStyle style, int screenX, int screenY) {
        TextStyle savedStyle = style.copy();
        TagTable.applyTag(el, style);
        int sx1 = el.left - this.scrollX + screenX;
        int sy1 = el.top - this.scrollY + screenY;
        int sx2 = el.right - this.scrollX + screenX;
        int sy2 = el.bottom - this.scrollY + screenY;
        if (style.backgroundColor != -1) {
            g.setColor(style.backgroundColor);
            g.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
        }
        Vector kids = el.children;
        int cnt = kids.size();
        for (int i = 0; i < cnt; i++) {
            HtmlElement child = (HtmlElement) kids.elementAt(i);
            paintItem(g, child, style, screenX, screenY);
        }
        style.copyFrom(savedStyle);
    }

    // nearest element of type 57, starting with the element itself and walking up the parents
    private static HtmlElement findEnclosingFrame(HtmlElement el) {
        for (; el != null; el = el.parent) {
            if (el.type == 57) {
                return el;
            }
        }
        return null;
    }

    /**
     * Draws `width` nested lines in topColor along the top and left edges, then in bottomColor
     * along the right and bottom edges, each inner line one pixel shorter. A light top colour
     * gives a raised look, and swapped colours give a sunken one.
     */
    private static void drawBevel(Graphics g, int sx1, int sy1, int sx2, int sy2, int width, int topColor, int bottomColor) {
        g.setColor(topColor);
        int i;
        for (i = 0; i < width; i++) {
            g.drawLine(sx1, sy1 + i, sx2 - i, sy1 + i);
            g.drawLine(sx1 + i, sy1, sx1 + i, sy2 - i);
        }
        g.setColor(bottomColor);
        for (i = 0; i < width; i++) {
            g.drawLine(sx2 - i, sy2, sx2 - i, sy1 + i);
            g.drawLine(sx2, sy2 - i, sx1 + i, sy2 - i);
        }
    }

    /**
     * Fills the box white and clips drawing to it, so long text is cut at its edges. It shows the
     * value in the text colour or the placeholder in grey, then draws the border, whose colour
     * depends on flag 1.
     */
    private void paintTextBox(Graphics g, HtmlElement el, TextStyle style, int screenX, int screenY) {
        String value = el.text;
        String placeholder = HtmlElement.getStringAttr(el, 15, "");
        int sx1 = el.left - this.scrollX + screenX;
        int sy1 = el.top - this.scrollY + screenY;
        int sx2 = el.right - this.scrollX + screenX;
        int sy2 = el.bottom - this.scrollY + screenY;
        g.setColor(16777215);
        g.fillRect(sx1 + 1, sy1 + 1, sx2 - sx1 - 1, sy2 - sy1 - 2);
        Font f = FontCache.getStyledFont(style.bold, style.italic);
        g.setFont(f);
        int savedX = g.getClipX();
        int savedY = g.getClipY();
        int savedW = g.getClipWidth();
        int savedH = g.getClipHeight();
        g.clipRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
        String toShow;
        if (value != null && value.length() > 0) {
            toShow = value;
            g.setColor(style.textColor);
        } else {
            toShow = placeholder;
            g.setColor(13027014);
        }
        g.drawString(toShow, sx1 + 2 + 1, sy1 + 1, Graphics.TOP | Graphics.LEFT);
        // The earlier clip is restored so that the border and later siblings are not clipped to
        // this box.
        g.setClip(savedX, savedY, savedW, savedH);
        g.setColor(el.hasFlag(1) ? 238 : 8363449);
        g.drawRect(sx1 + 1, sy1 + 1, sx2 - sx1 - 1, sy2 - sy1 - 2);
    }

    /**
     * Treats x and y as drag offsets: the content follows the finger, so a drag of +20 lowers
     * scrollX by 20. Each axis is clamped to [0, content - view], and an axis whose content fits
     * keeps its current scroll.
     */
    public final void pointerDragged(int x, int y) {
        int targetX = this.scrollX - x;
        int targetY = this.scrollY - y;
        if (this.width < this.contentWidth) {
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > this.contentWidth - this.width) {
                targetX = this.contentWidth - this.width;
            }
        } else {
            targetX = this.scrollX;
        }
        if (this.height < this.contentHeight) {
            if (targetY < 0) {
                targetY = 0;
            } else if (targetY > this.contentHeight - this.height) {
                targetY = this.contentHeight - this.height;
            }
        } else {
            targetY = this.scrollY;
        }
        this.scrollX = targetX;
        this.scrollY = targetY;
        relayout();
    }

    /**
     * Maps a screen point to content coordinates using the origin saved by paintAt and remembers
     * it for the tap check in pointerReleased.
     */
    public final void pointerPressed(int x, int y) {
        this.marginRight = x - this.marginLeft + this.scrollX;
        this.marginBottom = y - this.marginTop + this.scrollY;
        this.lastPointerX = x;
        this.lastPointerY = y;
        // In mode 0, relayout selects the focus under the new point and scrolls to keep that point
        // in view.
        relayout();
    }

    /**
     * Counts as a tap only when sameItem is set and the release lies within 14 pixels of the press
     * on both axes. A tap activates the focus directly, without relayout.
     */
    public final void pointerReleased(int x, int y, boolean sameItem) {
        if (sameItem && Math.abs(this.lastPointerX - x) < 15 && Math.abs(this.lastPointerY - y) < 15) {
            activateFocused();
        }
    }

    /**
     * Mode 1 clamps the scroll to [0, content - view], or to 0 when content fits or the scroll is
     * negative. Mode 0 clamps the pointer, then finds the focus under it, then clamps the scroll.
     */
    public final void relayout() {
        if (this.mode == 1) {
            // A negative scroll fails this test and is reset to 0.
            if (this.contentWidth > this.width && this.scrollX >= 0) {
                if (this.scrollX + this.width > this.contentWidth) {
                    this.scrollX = this.contentWidth - this.width;
                }
            } else {
                this.scrollX = 0;
            }
            if (this.contentHeight > this.height && this.scrollY >= 0) {
                if (this.scrollY + this.height > this.contentHeight) {
                    this.scrollY = this.contentHeight - this.height;
                }
            } else {
                this.scrollY = 0;
            }
        } else if (this.mode == 0) {
            // The order matters: the focus is looked up at the clamped pointer, and the scroll
            // then follows that pointer.
            clampCursor();
            updateFocus();
            clampScroll();
        }
    }

    /**
     * Paints the shared FeedScreen.articleHeader view at the element's position. While doing so,
     * the clip is widened one pixel to the left, plus 5 pixels to the right when the content fits
     * vertically, and is narrowed back by the same amounts afterwards.
     */
    private void paintIcon(Graphics g, HtmlElement el, int screenX, int screenY) {
        View canvas = FeedScreen.articleHeader;
        if (canvas != null) {
            int sx1 = el.left - this.scrollX + screenX;
            int sy1 = el.top - this.scrollY + screenY;
            int extra = this.contentHeight <= this.height ? 5 : 0;
            g.setClip(g.getClipX() - 1, g.getClipY(), g.getClipWidth() + 1 + extra, g.getClipHeight());
            canvas.paintAt(g, sx1 - 1, sy1);
            g.setClip(g.getClipX() + 1, g.getClipY(), g.getClipWidth() - 1 - extra, g.getClipHeight());
        }
    }
}
