/*
 * Downloads a map image from url and shows it on the MapScreen held in screen. Callers fill the
 * public url, message and screen fields before accept runs. When screen is null the fetched bytes
 * are discarded, which is how MapScreen's OK command cancels a pending result.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class StaticMapLoader implements ResultCallback {

    public static StaticMapLoader instance;
    public String url;
    public String message;
    private HttpClient httpClient = new HttpClient();
    public MapScreen screen;

    public static synchronized StaticMapLoader getInstance() {
        if (instance == null) {
            instance = new StaticMapLoader();
        }
        return instance;
    }

    private StaticMapLoader() {
    }

    /**
     * A decode failure is swallowed, and the branch below depends on whether the cache yields an
     * image. The screen's items become a new Vector holding either a fixed error text, or the
     * optional message followed by a centred block wrapping the whole image as one sprite. A
     * failed fetch throws before the screen is touched.
     */
    public final void accept(Object arg) {
        try {
            byte[] data = this.httpClient.fetch(this.url);
            if (this.screen != null) {
                try {
                    ImageCache.putCached("_StaticApiMapLoaderImageKey",
                            javax.microedition.lcdui.Image.createImage(data, 0, data.length),
                            1);
                } catch (Exception e) {
                }
                MapScreen mapScreen = this.screen;
                Vector items = new Vector();
                mapScreen.items = items;
                StaticMapLoader self = getInstance();
                javax.microedition.lcdui.Image image =
                        ImageCache.getImage("_StaticApiMapLoaderImageKey");
                self = getInstance();
                String content = null;
                String msg = self.message;
                if (image == null) {
                    TextItem errorItem = new TextItem(
                            content,
                            "\u041d\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0437\u0430\u0433\u0440"
                            + "\u0443\u0437\u0438\u0442\u044C \u043A\u0430\u0440\u0442\u0443.",
                            mapScreen.getContentWidth());
                    errorItem.selectable = false;
                    items.addElement(errorItem);
                } else {
                    TextItem msgItem = null;
                    // The message gets a trailing newline and has link detection and selection
                    // turned off.
                    if (msg != null) {
                        msgItem = new TextItem(
                                content,
                                new StringBuffer().append(msg).append("\n").toString(),
                                mapScreen.getContentWidth());
                        msgItem.linksDisabled = true;
                        msgItem.selectable = false;
                        msgItem.rebuildText();
                    }
                    RichText rt = new RichText(new SpriteSheet(image, 1, 1));
                    rt.addCode(0);
                    TextItem block = new TextItem(
                            content, "", mapScreen.getContentWidth());
                    block.addLine(rt);
                    block.centered = true;
                    if (msgItem != null) {
                        items.addElement(msgItem);
                    }
                    items.addElement(block);
                }
                // Offsets are recomputed for the new items before the screen refreshes.
                MapScreen.showHint(null, 1);
                mapScreen.recalcOffsets();
                MapScreen.refreshScreen();
            }
        } catch (Exception e) {
        }
    }
}
