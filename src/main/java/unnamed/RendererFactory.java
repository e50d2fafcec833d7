package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the tab bar over ScreenStack screens and maps touches back to tabs. paint and hitTest
 * must keep identical layout arithmetic.
 */
public final class RendererFactory
{
    private static int visibleCount;
    private static int iconWidthA;
    private static int iconWidthB;
    private static int iconOffset;
    private static RendererFactory instance;
    private int scrollOffset;
    private static int pageSize;
    private static SpriteSheet font;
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
        // On wide screens the extra widths are zeroed, so feed step arrows widen tab 2 by only 8
        // or 4 px.
        if (DeviceInfo.isWideScreen()) {
            RendererFactory.iconOffset = 0;
            RendererFactory.iconWidthB = 0;
            RendererFactory.iconWidthA = 0;
        }
    }
    
    /**
     * The first visibleCount tabs get full width, and later tabs share what is left.
     */
    public static void setVisibleCount(final int visibleCount) {
        RendererFactory.visibleCount = visibleCount;
        RendererFactory.pageSize = ((DeviceInfo.screenWidth > 200) ? 5 : 4);
    }
    
    public static ItemPanel createCommand(final int n) {
        final ItemPanel panel;
        (panel = new ItemPanel(SpriteSheet.getTabIcons())).content = getInstance();
        int offsetX = 0;
        if (DeviceInfo.isWideScreen()) {
            // Only tabs 0 to 2 get an offset; other indices keep 0.
            switch (n) {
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
            switch (n) {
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
    
    public final int getBarHeight() {
        // Computed once, with 0 meaning not yet computed. For example, 16 px icons and a 14 px
        // font give barTop 4+16+3=23 and a total of 29.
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
        // Ensures barTop and barHeight are set before they are used below.
        this.getBarHeight();
        final SpriteSheet smallIcons = SpriteSheet.getSmallIcons();
        final int screenWidth = DeviceInfo.getScreenWidth();
        final int max = DeviceInfo.getPlatformVariant() + 1;
        final int n = screenWidth - max;
        final int n2 = this.barTop - 2;
        final int n3 = n2 - 3;
        final int size = ScreenStack.getScreens().size();
        final int index = ScreenStack.index;
        final int pageSize = RendererFactory.pageSize;
        int visibleItems;
        // When tabs overflow a page, one slot goes to the two half-width arrows. Page size 4 with
        // 7 screens shows 3 tabs.
        if ((visibleItems = ((size > pageSize) ? (pageSize - 1) : pageSize)) > size) {
            visibleItems = size;
        }
        if (size <= pageSize) {
            this.scrollOffset = 0;
        }
        else {
            // Centres the current tab. Index 5, page 4, size 7 gives 5-1=4, capped at 7-3=4, so
            // tabs 4 to 6 show and the last page ends exactly at size.
            this.scrollOffset = index - (pageSize - 1) / 2;
            this.scrollOffset = Math.min(this.scrollOffset, size - (pageSize - 1));
            this.scrollOffset = Math.max(this.scrollOffset, 0);
        }
        final boolean b = this.scrollOffset > 0;
        final boolean b2 = this.scrollOffset + visibleItems < size;
        final boolean pendingItems = hasPendingItems(size, this.scrollOffset);
        final boolean pendingBelow = hasPendingBelow(size, this.scrollOffset, visibleItems);
        // Full tab width is 27 px, or 42 px on wide screens. Each arrow takes half.
        final int n4 = this.getPreferredWidth();
        final int n5 = (b ? (n4 >> 1) : 0) + (b2 ? (n4 >> 1) : 0);
        final int max2 = Math.max(0, RendererFactory.visibleCount - this.scrollOffset);
        int n7 = 0;
        if (visibleItems > max2) {
            // Tabs past visibleCount split the remaining width evenly. With 239 px, offset 0, two
            // full tabs and a right arrow: (239-54-13)/1=172. The guard avoids dividing by zero.
            n7 = (n - max2 * n4 - n5) / (visibleItems - max2);
        }
        ListScreen.translateTo(graphics, 0, 0);
        graphics.setClip(0, 0, screenWidth, this.barTop);
        HtmlElement.fillGradient(graphics, 21, 0, 0, screenWidth, this.barTop);
        final int n8 = this.barTop - n3 + (n3 - smallIcons.frameHeight) / 2 - 1;
        final int scrollOffset = this.scrollOffset;
        final int min = Math.min(this.scrollOffset + visibleItems, size);
        int max3 = max;
        if (b) {
            final int n9 = n4 >> 1;
            int n10;
            if (pendingItems) {
                // A pending item hidden to the left blinks via gradient 25 when sharedIndex is 0.
                n10 = ((ListScreen.sharedIndex == 0) ? 25 : 23);
            }
            else {
                n10 = 23;
            }
            drawButton(graphics, max, this.barTop - n3, n9, n3, n10);
            smallIcons.draw(graphics, 37, max + (n9 - smallIcons.frameWidth) / 2, n8);
            max3 += n9;
        }
        for (int i = scrollOffset; i < min; ++i) {
            ListScreen.translateTo(graphics, 0, 0);
            graphics.setClip(0, 0, screenWidth, this.barTop);
            final View item;
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) != null) {
                int n11;
                if (i < RendererFactory.visibleCount) {
                    n11 = n4;
                }
                else {
                    n11 = n7;
                }
                final boolean b3 = i == index;
                // The selected tab is drawn 2 px taller than the rest.
                final int n12 = b3 ? n2 : n3;
                boolean b4 = false;
                boolean b5 = false;
                boolean b6 = false;
                // Behaviour depends on position. Tab 0 flags subscriptions, tab 1 flags pending
                // requests only when not selected, and tab 2 widens for feed step arrows.
                switch (i) {
                    case 0: {
                        b4 = FolderManager.hasSubscriptions();
                        break;
                    }
                    case 1: {
                        if (!b3) {
                            MainController.getInstance();
                            b4 = MainController.hasPendingRequests();
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (!DeviceInfo.enabled && FeedScreen.mode == 2) {
                            b5 = FeedScreen.canStep(false);
                            b6 = FeedScreen.canStep(true);
                            if (b5 && b6) {
                                n11 += 8 + RendererFactory.iconWidthA;
                                break;
                            }
                            if (b5 || b6) {
                                n11 += 4 + RendererFactory.iconWidthB;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                int n13;
                if (b3) {
                    if (b4) {
                        n13 = ((ListScreen.sharedIndex == 0) ? 24 : 22);
                    }
                    else {
                        n13 = 22;
                    }
                }
                else if (b4) {
                    n13 = ((ListScreen.sharedIndex == 0) ? 25 : 23);
                }
                else {
                    n13 = 23;
                }
                drawButton(graphics, max3, this.barTop - n12, n11, n12, n13);
                // Content is bottom-aligned in the tab and clipped 2 px short of its right edge.
                graphics.translate(max3 + 1, this.barTop - item.getHeight());
                graphics.clipRect(0, 0, n11 - 2, item.getHeight());
                Image image;
                if (b5 && (image = ImageCache.getImage("_injar511")) != null) {
                    graphics.drawImage(image, 0, 3, 20);
                }
                if (b6) {
                    Image image2;
                    if ((image2 = ImageCache.getImage("_injar513")) != null) {
                        graphics.drawImage(image2, n11 - 2, 3, 24);
                    }
                }
                if (b5) {
                    // Shifts content right so it clears the left step image.
                    graphics.translate(3 + RendererFactory.iconOffset, 0);
                }
                item.paint(graphics, 0, b3);
                max3 += n11;
            }
        }
        if (b2) {
            ListScreen.translateTo(graphics, 0, 0);
            graphics.setClip(0, 0, screenWidth, this.barTop);
            final int n14 = n4 / 2;
            int n15;
            if (pendingBelow) {
                n15 = ((ListScreen.sharedIndex == 0) ? 25 : 23);
            }
            else {
                n15 = 23;
            }
            drawButton(graphics, max3, this.barTop - n3, n14, n3, n15);
            smallIcons.draw(graphics, 38, max3 + (n14 - smallIcons.frameWidth) + (DeviceInfo.isWideScreen() ? 3 : 5), n8);
        }
        ListScreen.translateTo(graphics, 0, 0);
        // Strip under the tabs spanning the full width.
        graphics.setClip(0, 0, screenWidth, this.barTop + this.barHeight);
        graphics.setColor(SkinLoader.getSkinColor(22, 1));
        graphics.fillRect(0, this.barTop, screenWidth, this.barHeight);
        graphics.setColor(SkinLoader.getSkinColorAt(6));
        graphics.drawRect(0, this.barTop + this.barHeight - 1, screenWidth, 1);
    }
    
    /**
     * Fills width minus 1 with the gradient, then puts corner frame 0 at the left and frame 1 at
     * the right edge.
     */
    private static void drawButton(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int frameHeight = RendererFactory.font.frameHeight;
        HtmlElement.fillGradient(graphics, n5, n, n2, n3 - 1, n4);
        RendererFactory.font.draw(graphics, 0, n, n2);
        RendererFactory.font.draw(graphics, 1, n + n3 - frameHeight - 1, n2);
    }
    
    /**
     * Decides whether the left arrow blinks. With subscriptions, any tab scrolled off the left
     * counts. Otherwise a pending contact scrolled off the left counts. With at least two tabs
     * hidden, a pending request that has no tab at all also counts.
     */
    private static boolean hasPendingItems(final int n, final int n2) {
        if (FolderManager.hasSubscriptions()) {
            return n2 > 0;
        }
        for (int i = 0; i < n2; ++i) {
            final View item;
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) instanceof ContactView && MainController.isPendingRequest(((ContactView)item).contact.jid)) {
                return true;
            }
        }
        if (n2 > 1) {
            final Enumeration pendingRequests = MainController.getPendingRequests();
            while (pendingRequests.hasMoreElements()) {
                final String s = (String) pendingRequests.nextElement();
                boolean b2 = false;
                for (int j = 0; j < n; ++j) {
                    final View item2;
                    if ((item2 = ((Screen) ScreenStack.getScreens().elementAt(j)).getItem()) instanceof ContactView && ((ContactView)item2).contact.jid.equals(s)) {
                        b2 = true;
                        break;
                    }
                }
                if (!b2) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True if a pending contact sits in a tab to the right of the visible page.
     */
    private static boolean hasPendingBelow(final int n, final int n2, final int n3) {
        for (int i = n2 + n3; i < n; ++i) {
            final View item;
            if ((item = ((Screen) ScreenStack.getScreens().elementAt(i)).getItem()) instanceof ContactView && MainController.isPendingRequest(((ContactView)item).contact.jid)) {
                return true;
            }
        }
        return false;
    }
    
    // Returns the tab index under the point, -3 for the left arrow, -4 for the right arrow, -1 for none.
    public final int hitTest(final int n, final int n2) {
        // Uses scrollOffset from the last paint. Any exception, such as the stack shrinking since
        // then, yields -1.
        try {
            final SpriteSheet smallIcons;
            final int frameWidth = (smallIcons = SpriteSheet.getSmallIcons()).frameWidth;
            final int screenWidth = DeviceInfo.getScreenWidth();
            final int max = DeviceInfo.getPlatformVariant() + 1;
            final int n3 = screenWidth - max;
            final int n4 = this.barTop - 2;
            final int n5 = n4 - 3;
            final int size = ScreenStack.getScreens().size();
            final int index = ScreenStack.index;
            int pageSize;
            if ((pageSize = ((size > RendererFactory.pageSize) ? (RendererFactory.pageSize - 1) : RendererFactory.pageSize)) > size) {
                pageSize = size;
            }
            final boolean b = this.scrollOffset > 0;
            final boolean b2 = this.scrollOffset + pageSize < size;
            final boolean pendingItems = hasPendingItems(size, this.scrollOffset);
            final boolean pendingBelow = hasPendingBelow(size, this.scrollOffset, pageSize);
            final int n6 = (DeviceInfo.isWideScreen() ? 40 : 25) + 2;
            final int n7 = (b ? (n6 >> 1) : 0) + (b2 ? (n6 >> 1) : 0);
            final int max2 = Math.max(0, RendererFactory.visibleCount - this.scrollOffset);
            int n8 = 0;
            if (pageSize > max2) {
                n8 = (n3 - max2 * n6 - n7) / (pageSize - max2);
            }
            final int n9 = this.barTop - n5 + (n5 - smallIcons.frameHeight) / 2 - 1;
            final int scrollOffset = this.scrollOffset;
            final int min = Math.min(this.scrollOffset + pageSize, size);
            int max3 = max;
            if (b) {
                final int n10 = n6 >> 1;
                final int n11 = max3 + (n10 - frameWidth) / 2;
                // The left arrow responds only across its icon's width, below the icon's top.
                if (n > n11 && n < n11 + frameWidth && n2 > n9) {
                    return -3;
                }
                max3 += n10;
            }
            for (int i = scrollOffset; i < min; ++i) {
                if (((Screen) ScreenStack.getScreens().elementAt(i)).getItem() != null) {
                    int n12 = (i < RendererFactory.visibleCount) ? n6 : n8;
                    // Tab 2 widens for feed step arrows as in paint.
                    if (i == 2 && !DeviceInfo.enabled && FeedScreen.mode == 2) {
                        final boolean b5 = FeedScreen.canStep(false);
                        final boolean b6 = FeedScreen.canStep(true);
                        n12 += (b5 && b6) ? 8 + RendererFactory.iconWidthA : ((b5 || b6) ? 4 + RendererFactory.iconWidthB : 0);
                    }
                    final int n13 = (i == index) ? n4 : n5;
                    // Comparisons are strict, so a point exactly on a tab edge hits nothing.
                    if (n > max3 && n < max3 + n12 && n2 > this.barTop - n13) {
                        return i;
                    }
                    max3 += n12;
                }
            }
            if (!b2) {
                return -1;
            }
            final int n14 = n6 / 2;
            final int n15 = max3;
            if (n > n15 && n < n15 + n14 && n2 > this.barTop - n5) {
                return -4;
            }
            return -1;
        }
        catch (Throwable t) {
            return -1;
        }
    }
    
    /**
     * -4 shows the next screen and falls through to return. -3 shows the previous one and falls
     * into default, which ignores negatives. A tab index switches screens, then sends code 11 with
     * the previous screen to the new one.
     */
    public static void handleSoftKey(final int n) {
        switch (n) {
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
                if (n >= 0) {
                    final Screen currentScreen = ScreenStack.currentScreen();
                    ScreenStack.setIndex(n);
                    final Screen currentScreen2;
                    if ((currentScreen2 = ScreenStack.currentScreen()) != null && currentScreen2 instanceof ResponseHandler) {
                        ((ResponseHandler)currentScreen2).handle(11, currentScreen);
                    }
                    return;
                }
                return;
            }
        }
    }
    
    static {
        // Defaults: two full-width tabs, and a page size of 5 above 200 px width, else 4.
        RendererFactory.visibleCount = 2;
        RendererFactory.iconWidthA = 11;
        RendererFactory.iconWidthB = 5;
        RendererFactory.iconOffset = 12;
        RendererFactory.pageSize = ((DeviceInfo.screenWidth > 200) ? 5 : 4);
    }
}
