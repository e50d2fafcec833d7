/*
 * Draws and hit-tests the top tab bar through a lazily created singleton, with one tab for each
 * screen in ScreenStack. paint lays out a scrolling window of tabs, adding half-width arrow
 * buttons when tabs lie off either side, and stores the window start in scrollOffset. hitTest
 * rebuilds the same layout from that stored offset, so it matches only what the last paint drew.
 * selectTab turns a hit result into navigation. Flagged tabs and arrows switch gradients on
 * ListScreen.sharedIndex, which ScrollHost toggles every tick, so they blink.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RendererFactory
{
    /**
     * Tabs whose absolute index is below this count get a full tab slot, and later tabs share the
     * width that is left; it is 2 from the static block until setVisibleCount changes it.
     */
    private static int visibleCount;
    /**
     * Extra width for tab 2 when both feed step arrows show: 11 px, or 0 once the constructor runs
     * on a wide screen.
     */
    private static int iconWidthA;
    /**
     * Extra width for tab 2 when only one step arrow shows: 5 px, or 0 on wide screens.
     */
    private static int iconWidthB;
    /**
     * Extra shift of tab 2's content past the back-step image: 12 px, or 0 on wide screens.
     */
    private static int iconOffset;
    private static RendererFactory instance;
    /**
     * First tab index drawn; paint writes it and hitTest only reads it, so touches are matched
     * against the last painted layout.
     */
    private int scrollOffset;
    /**
     * The number of tabs that fit without scrolling; when there are more screens, one of these
     * slots goes to the two half-width arrows.
     */
    private static int pageSize;
    /**
     * Two-frame sheet of button corner pieces that drawButton uses; it is loaded once and shared.
     */
    private static SpriteSheet font;
    /**
     * Zero means the bar geometry is not yet computed; otherwise it holds barTop plus barHeight.
     */
    private int barHeightCache;
    private int barTop;
    private int barHeight;
    
    public static synchronized RendererFactory getInstance() {
        if (RendererFactory.instance == null) {
            RendererFactory.instance = new RendererFactory();
        }
        return RendererFactory.instance;
    }
    
    private RendererFactory() {
        if (RendererFactory.font == null) {
            RendererFactory.font = new SpriteSheet("_injar108", 2, 2);
        }
        // The width-based page size, as setVisibleCount sets it: 5 above 200 px width, else 4.
        RendererFactory.pageSize = ((DeviceInfo.screenWidth > 200) ? 5 : 4);
        // The static block runs before this, so on wide screens these zeros replace the 11, 5 and
        // 12 px defaults.
        if (DeviceInfo.isWideScreen()) {
            RendererFactory.iconOffset = 0;
            RendererFactory.iconWidthB = 0;
            RendererFactory.iconWidthA = 0;
        }
    }
    
    /**
     * pageSize is recomputed here with the same width rule the static block uses.
     */
    public static void setVisibleCount(final int visibleCount) {
        RendererFactory.visibleCount = visibleCount;
        RendererFactory.pageSize = ((DeviceInfo.screenWidth > 200) ? 5 : 4);
    }
    
    /**
     * Builds the bar's panel from the tab icon sheet with this singleton as content; offsetX is
     * 11, 11 or 13 px for tabs 0 to 2 on wide screens, 4 px otherwise, and 0 for any other index.
     */
    public static ItemPanel createCommand(final int tabIndex) {
        final ItemPanel panel;
        (panel = new ItemPanel(SpriteSheet.getTabIcons())).content = getInstance();
        int offsetX = 0;
        if (DeviceInfo.isWideScreen()) {
            switch (tabIndex) {
                case 0: {
                    offsetX = 11;
                    break;
                }
                case 1: {
                    offsetX = 11;
                    break;
                }
                case 2: {
                    offsetX = 13;
                    break;
                }
            }
        }
        else {
            switch (tabIndex) {
                case 0: {
                    offsetX = 4;
                    break;
                }
                case 1: {
                    offsetX = 4;
                    break;
                }
                case 2: {
                    offsetX = 4;
                    break;
                }
            }
        }
        panel.offsetX = offsetX;
        panel.compact = true;
        return panel;
    }
    
    /**
     * Computed once: barTop is the taller of a tab icon frame and the small font plus 7 px of
     * padding, and a 6 px strip sits below it. For example, 16 px icons and a 14 px font give
     * barTop 23 and 29 in all. hitTest reads barTop directly, so a paint must come first.
     */
    public final int getBarHeight() {
        if (this.barHeightCache == 0) {
            this.barTop = 4 + Math.max(SpriteSheet.getTabIcons().frameHeight, FontCache.getSmallPlainFont().getHeight()) + 3;
            this.barHeight = 6;
            this.barHeightCache = this.barTop + this.barHeight;
        }
        return this.barHeightCache;
    }
    
    /**
     * The width of a full tab slot: 27 px, or 42 px on wide screens. Tab panels lay out their
     * content in it.
     */
    public final int getPreferredWidth() {
        return (DeviceInfo.isWideScreen() ? 40 : 25) + 2;
    }

    public final void paint(final Graphics graphics) {
        // Called only for its side effect of setting barTop and barHeight before they are read
        // below.
        this.getBarHeight();
        final SpriteSheet smallIcons = SpriteSheet.getSmallIcons();
        final int screenWidth = DeviceInfo.getScreenWidth();
        final int startX = DeviceInfo.getPlatformVariant() + 1;
        final int availableWidth = screenWidth - startX;
        // The selected tab is 2 px shorter than barTop and the others 3 px shorter still, so the
        // selected tab stands taller.
        final int selectedTabHeight = this.barTop - 2;
        final int tabHeight = selectedTabHeight - 3;
        final int size = ScreenStack.getScreens().size();
        final int index = ScreenStack.index;
        final int pageSize = RendererFactory.pageSize;
        int visibleItems;
        // With more screens than pageSize, one slot is left for the arrows, so pageSize 5 and 7
        // screens give 4 visible tabs; with 3 screens the count is capped to 3.
        if ((visibleItems = ((size > pageSize) ? (pageSize - 1) : pageSize)) > size) {
            visibleItems = size;
        }
        if (size <= pageSize) {
            this.scrollOffset = 0;
        }
        else {
            // Centres the selected tab, then clamps. With pageSize 5, 7 screens and index 6, 6 - 2
            // = 4 is capped to 7 - 4 = 3, so tabs 3 to 6 show with only a left arrow.
            this.scrollOffset = index - (pageSize - 1) / 2;
            this.scrollOffset = Math.min(this.scrollOffset, size - (pageSize - 1));
            this.scrollOffset = Math.max(this.scrollOffset, 0);
        }
        final boolean hasLeftArrow = this.scrollOffset > 0;
        final boolean hasRightArrow = this.scrollOffset + visibleItems < size;
        final boolean pendingItems = hasPendingItems(size, this.scrollOffset);
        final boolean pendingBelow = hasPendingBelow(size, this.scrollOffset, visibleItems);
        final int tabWidth = this.getPreferredWidth();
        final int arrowsWidth = (hasLeftArrow ? (tabWidth >> 1) : 0) + (hasRightArrow ? (tabWidth >> 1) : 0);
        // The window's tabs below visibleCount; the value goes negative once scrolled past them,
        // hence the clamp to 0.
        final int fullTabs = Math.max(0, RendererFactory.visibleCount - this.scrollOffset);
        int sharedTabWidth = 0;
        if (visibleItems > fullTabs) {
            // The remaining width is split evenly among the other visible tabs. Example on a
            // narrow screen, with startX 1, width 240, scrollOffset 3 and only a left arrow: (239
            // - 0 - 13) / 4 = 56 px each. Integer division leaves the remainder unused.
            sharedTabWidth = (availableWidth - fullTabs * tabWidth - arrowsWidth) / (visibleItems - fullTabs);
        }
        ListScreen.translateTo(graphics, 0, 0);
        graphics.setClip(0, 0, screenWidth, this.barTop);
        HtmlElement.fillGradient(graphics, 21, 0, 0, screenWidth, this.barTop);
        // Centres the arrow icon vertically in a normal-height tab, then moves it one pixel up.
        final int arrowIconY = this.barTop - tabHeight + (tabHeight - smallIcons.frameHeight) / 2 - 1;
        final int firstTab = this.scrollOffset;
        final int endTab = Math.min(this.scrollOffset + visibleItems, size);
        int tabX = startX;
        if (hasLeftArrow) {
            final int arrowWidth = tabWidth >> 1;
            int gradient;
            if (pendingItems) {
                // The arrow shows 25 only on ticks when sharedIndex is 0, and the plain 23
                // otherwise, so it blinks.
                gradient = ((ListScreen.sharedIndex == 0) ? 25 : 23);
            }
            else {
                gradient = 23;
            }
            drawButton(graphics, startX, this.barTop - tabHeight, arrowWidth, tabHeight, gradient);
            smallIcons.draw(graphics, 37, startX + (arrowWidth - smallIcons.frameWidth) / 2, arrowIconY);
            tabX += arrowWidth;
        }
        for (int i = firstTab; i < endTab; ++i) {
            // Translation and clip are reset on every pass, because the previous tab translated
            // and narrowed them.
            ListScreen.translateTo(graphics, 0, 0);
            graphics.setClip(0, 0, screenWidth, this.barTop);
            final View item;
            // Screens with no view item get no tab and do not advance tabX.
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) != null) {
                int width;
                if (i < RendererFactory.visibleCount) {
                    width = tabWidth;
                }
                else {
                    width = sharedTabWidth;
                }
                final boolean selected = i == index;
                final int height = selected ? selectedTabHeight : tabHeight;
                boolean flagged = false;
                boolean stepBack = false;
                boolean stepForward = false;
                // Tab 0 is flagged by subscriptions and tab 1 by pending requests while
                // unselected. Tab 2 may widen for feed step arrows on non-touch devices in feed
                // mode 2.
                switch (i) {
                    case 0: {
                        flagged = FolderManager.hasSubscriptions();
                        break;
                    }
                    case 1: {
                        if (!selected) {
                            MainController.getInstance();
                            flagged = MainController.hasPendingRequests();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (!DeviceInfo.touchScreen && FeedScreen.mode == 2) {
                            stepBack = FeedScreen.canStep(false);
                            stepForward = FeedScreen.canStep(true);
                            if (stepBack && stepForward) {
                                // On narrow screens tab 2 grows 19 px for two arrows or 9 px for
                                // one; wide screens add only 8 or 4. The extra width is not taken
                                // from sharedTabWidth, so later tabs shift right.
                                width += 8 + RendererFactory.iconWidthA;
                                break;
                            }
                            if (stepBack || stepForward) {
                                width += 4 + RendererFactory.iconWidthB;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                int gradient;
                // Gradient 22 marks the selected tab and 23 the others; flagged tabs switch to 24
                // or 25 on ticks when sharedIndex is 0.
                if (selected) {
                    if (flagged) {
                        gradient = ((ListScreen.sharedIndex == 0) ? 24 : 22);
                    }
                    else {
                        gradient = 22;
                    }
                }
                else if (flagged) {
                    gradient = ((ListScreen.sharedIndex == 0) ? 25 : 23);
                }
                else {
                    gradient = 23;
                }
                drawButton(graphics, tabX, this.barTop - height, width, height, gradient);
                // The origin moves just inside the tab with the item's bottom on barTop, and the
                // clip shrinks to the inner width, so the item cannot paint over its neighbours.
                graphics.translate(tabX + 1, this.barTop - item.getHeight());
                graphics.clipRect(0, 0, width - 2, item.getHeight());
                Image previousImage;
                if (stepBack && (previousImage = ImageCache.getImage("_injar511")) != null) {
                    graphics.drawImage(previousImage, 0, 3, Graphics.TOP | Graphics.LEFT);
                }
                if (stepForward) {
                    Image nextImage;
                    if ((nextImage = ImageCache.getImage("_injar513")) != null) {
                        // The image is anchored by its right edge at the tab's inner right edge.
                        graphics.drawImage(nextImage, width - 2, 3, Graphics.TOP | Graphics.RIGHT);
                    }
                }
                if (stepBack) {
                    // Moves the item past the back image: 15 px, or 3 px on wide screens.
                    graphics.translate(3 + RendererFactory.iconOffset, 0);
                }
                item.paint(graphics, 0, selected);
                tabX += width;
            }
        }
        if (hasRightArrow) {
            ListScreen.translateTo(graphics, 0, 0);
            graphics.setClip(0, 0, screenWidth, this.barTop);
            final int arrowWidth = tabWidth / 2;
            int gradient;
            if (pendingBelow) {
                gradient = ((ListScreen.sharedIndex == 0) ? 25 : 23);
            }
            else {
                gradient = 23;
            }
            drawButton(graphics, tabX, this.barTop - tabHeight, arrowWidth, tabHeight, gradient);
            // The icon sits flush right in the arrow button and is then moved a further 5 px right
            // (3 px on wide screens), unlike the centred left icon.
            smallIcons.draw(graphics, 38, tabX + (arrowWidth - smallIcons.frameWidth) + (DeviceInfo.isWideScreen() ? 3 : 5), arrowIconY);
        }
        ListScreen.translateTo(graphics, 0, 0);
        // The clip widens to take in the separator strip below the tabs.
        graphics.setClip(0, 0, screenWidth, this.barTop + this.barHeight);
        graphics.setColor(SkinLoader.getSkinColor(22, 1));
        // The strip is drawn last, so it covers the bottom of every tab; an outline in another
        // skin color then marks its lower edge.
        graphics.fillRect(0, this.barTop, screenWidth, this.barHeight);
        graphics.setColor(SkinLoader.getSkinColorAt(6));
        graphics.drawRect(0, this.barTop + this.barHeight - 1, screenWidth, 1);
    }
    
    /**
     * Fills the gradient one pixel narrower than width, then draws corner frame 0 at the left and
     * frame 1 set back by frameHeight plus one pixel from the right edge.
     */
    private static void drawButton(final Graphics graphics, final int x, final int y, final int width, final int height, final int gradient) {
        final int frameHeight = RendererFactory.font.frameHeight;
        HtmlElement.fillGradient(graphics, gradient, x, y, width - 1, height);
        RendererFactory.font.draw(graphics, 0, x, y);
        RendererFactory.font.draw(graphics, 1, x + width - frameHeight - 1, y);
    }
    
    /**
     * Decides whether the left arrow is flagged. With subscriptions, any scroll counts. Otherwise
     * it returns true if a contact tab left of the window has a pending request, or, once more
     * than one tab is hidden, if any pending request has no contact tab at all.
     */
    private static boolean hasPendingItems(final int count, final int offset) {
        if (FolderManager.hasSubscriptions()) {
            return offset > 0;
        }
        for (int i = 0; i < offset; ++i) {
            final View item;
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) instanceof ContactView && MainController.isPendingRequest(((ContactView)item).contact.jid)) {
                return true;
            }
        }
        if (offset > 1) {
            final Enumeration pendingRequests = MainController.getPendingRequests();
            while (pendingRequests.hasMoreElements()) {
                final String jid = (String) pendingRequests.nextElement();
                boolean hasTab = false;
                for (int j = 0; j < count; ++j) {
                    final View item;
                    // All screens are scanned for each pending request, so the cost grows with
                    // requests times screens.
                    if ((item = ((Screen) ScreenStack.getScreens().elementAt(j)).getItem()) instanceof ContactView && ((ContactView)item).contact.jid.equals(jid)) {
                        hasTab = true;
                        break;
                    }
                }
                if (!hasTab) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True if any contact tab right of the visible window has a pending request; this flags the
     * right arrow.
     */
    private static boolean hasPendingBelow(final int count, final int offset, final int visible) {
        for (int i = offset + visible; i < count; ++i) {
            final View item;
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) instanceof ContactView && MainController.isPendingRequest(((ContactView)item).contact.jid)) {
                return true;
            }
        }
        return false;
    }
    
    // Returns the tab index under the point, -3 for the left arrow, -4 for the right arrow, -1 for none.
    public final int hitTest(final int x, final int y) {
        try {
            final SpriteSheet smallIcons;
            final int frameWidth = (smallIcons = SpriteSheet.getSmallIcons()).frameWidth;
            final int screenWidth = DeviceInfo.getScreenWidth();
            final int startX = DeviceInfo.getPlatformVariant() + 1;
            final int availableWidth = screenWidth - startX;
            final int selectedTabHeight = this.barTop - 2;
            final int tabHeight = selectedTabHeight - 3;
            final int size = ScreenStack.getScreens().size();
            final int index = ScreenStack.index;
            int visibleItems;
            if ((visibleItems = ((size > RendererFactory.pageSize) ? (RendererFactory.pageSize - 1) : RendererFactory.pageSize)) > size) {
                visibleItems = size;
            }
            final boolean hasLeftArrow = this.scrollOffset > 0;
            final boolean hasRightArrow = this.scrollOffset + visibleItems < size;
            final boolean pendingItems = hasPendingItems(size, this.scrollOffset);
            final boolean pendingBelow = hasPendingBelow(size, this.scrollOffset, visibleItems);
            final int tabWidth = (DeviceInfo.isWideScreen() ? 40 : 25) + 2;
            final int arrowsWidth = (hasLeftArrow ? (tabWidth >> 1) : 0) + (hasRightArrow ? (tabWidth >> 1) : 0);
            final int fullTabs = Math.max(0, RendererFactory.visibleCount - this.scrollOffset);
            int sharedTabWidth = 0;
            if (visibleItems > fullTabs) {
                sharedTabWidth = (availableWidth - fullTabs * tabWidth - arrowsWidth) / (visibleItems - fullTabs);
            }
            final int arrowIconY = this.barTop - tabHeight + (tabHeight - smallIcons.frameHeight) / 2 - 1;
            final int firstTab = this.scrollOffset;
            final int endTab = Math.min(this.scrollOffset + visibleItems, size);
            int tabX = startX;
            if (hasLeftArrow) {
                final int arrowWidth = tabWidth >> 1;
                final int iconX = tabX + (arrowWidth - frameWidth) / 2;
                // Only the icon's horizontal span counts for the left arrow, not the whole
                // half-width button.
                if (x > iconX && x < iconX + frameWidth && y > arrowIconY) {
                    return -3;
                }
                tabX += arrowWidth;
            }
            for (int i = firstTab; i < endTab; ++i) {
                if (((Screen) ScreenStack.getScreens().elementAt(i)).getItem() != null) {
                    int width = (i < RendererFactory.visibleCount) ? tabWidth : sharedTabWidth;
                    // Tab 2 widens for feed step arrows as in paint.
                    if (i == 2 && !DeviceInfo.touchScreen && FeedScreen.mode == 2) {
                        final boolean stepBack = FeedScreen.canStep(false);
                        final boolean stepForward = FeedScreen.canStep(true);
                        width += (stepBack && stepForward) ? 8 + RendererFactory.iconWidthA : ((stepBack || stepForward) ? 4 + RendererFactory.iconWidthB : 0);
                    }
                    final int height = (i == index) ? selectedTabHeight : tabHeight;
                    // Uses the same heights as paint, so a touch above an unselected tab's lower
                    // top misses it.
                    if (x > tabX && x < tabX + width && y > this.barTop - height) {
                        return i;
                    }
                    tabX += width;
                }
            }
            if (!hasRightArrow) {
                // No tab was hit and there is no right arrow.
                return -1;
            }
            final int arrowWidth = tabWidth / 2;
            final int arrowX = tabX;
            if (x > arrowX && x < arrowX + arrowWidth && y > this.barTop - tabHeight) {
                return -4;
            }
            return -1;
        }
        catch (Throwable t) {
            return -1;
        }
    }
    
    /**
     * Relies on fall-through. -4 shows the next screen and ends at case -1's return; -3 shows the
     * previous screen and falls into default, where the negative value returns. A tab index
     * switches screens and tells a ResponseHandler screen, with code 11, which screen was shown
     * before.
     */
    public static void selectTab(final int tab) {
        switch (tab) {
            case -4: {
                ScreenStack.showNext();
            }
            case -1: {
                return;
            }
            case -3: {
                ScreenStack.showPrevious();
            }
            default: {
                if (tab >= 0) {
                    final Screen previousScreen = ScreenStack.currentScreen();
                    ScreenStack.setIndex(tab);
                    final Screen currentScreen;
                    if ((currentScreen = ScreenStack.currentScreen()) != null && currentScreen instanceof ResponseHandler) {
                        ((ResponseHandler)currentScreen).handle(11, previousScreen);
                    }
                    return;
                }
                return;
            }
        }
    }
    
    static {
        // Defaults set before any instance exists; the constructor zeroes the three icon values on
        // wide screens.
        RendererFactory.visibleCount = 2;
        RendererFactory.iconWidthA = 11;
        RendererFactory.iconWidthB = 5;
        RendererFactory.iconOffset = 12;
        RendererFactory.pageSize = ((DeviceInfo.screenWidth > 200) ? 5 : 4);
    }
}
