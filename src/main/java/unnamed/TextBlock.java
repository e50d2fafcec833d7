/*
 * Base for views that hold a vector of rich-text lines. It caches a height, sums the line heights
 * on update, and paints the lines top to bottom, optionally centering each.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class TextBlock extends View {

    protected Vector lines;

    protected int textHeight = -1;

    public boolean centered = false;

    public final int getHeight() {
        // Until updateHeight runs, the height defaults to one medium plain font line.
        if (textHeight < 0) {
            textHeight = FontCache.getMediumPlainFont().getHeight();
        }
        return textHeight;
    }

    public final int getWidth() {
        return 0;
    }

    protected void updateHeight() {
        textHeight = 0;

        for (Enumeration en = lines.elements(); en.hasMoreElements();) {
            RichText line = (RichText) en.nextElement();
            textHeight += line.getHeight();
        }
    }

    public void paint(Graphics g, int i, boolean showBg) {
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();

        g.translate(1, 0);

        int lineCount = this.lines.size();
        for (int j = 0; j < lineCount; j++) {
            RichText line = (RichText) this.lines.elementAt(j);
            // An empty line ends painting, so any lines after it are not drawn.
            if (line.items.isEmpty()) {
                break;
            }
            final int lineHeight = line.getHeight();
            int clipY = g.getClipY();
            g.setColor(line.padding);
            // Lines wholly outside the clip are not drawn but still advance the translation, so
            // the lines below keep their positions.
            if ((clipY > lineHeight || (clipY + g.getClipHeight() <= 0))) {

            } else {
                int offsetX = 0;
                if (this.centered) {
                    int lineWidth = line.getWidth();
                    // Shift operators bind looser than minus, so this is half the spare clip
                    // width; for example, a clip of 176 and a line of 100 give 38.
                    offsetX = g.getClipWidth() - lineWidth >> 1;
                    g.translate(offsetX, 0);
                }

                line.paint(g, 0, showBg);
                if (this.centered)
                    g.translate(-offsetX, 0);
            }
            g.translate(0, lineHeight);
        }

        // Restores the caller's translation, undoing the one-pixel shift and every line advance.
        g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    }
}
