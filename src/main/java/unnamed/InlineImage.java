package unnamed;

import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Inline message image assembled from base64 chunks and stored in the image cache under its source
 * key.
 */
public final class InlineImage extends MimePart {

    private String source;

    public boolean failed;

    /**
     * Devices with more than 300 KB of buffer get the screen width minus a 5 px margin on each
     * side, for example 240 becomes 230. Smaller devices are capped at 64 px. Both limits use
     * width.
     */
    private static int maxWidth = (DeviceInfo.bufferSize > 300 * 1024 ? DeviceInfo
        .getScreenWidth() - 5 * 2 : 64);

    private static int maxHeight = (DeviceInfo.bufferSize > 300 * 1024 ? DeviceInfo
        .getScreenWidth() - 5 * 2 : 64);

    /** Decoded data chunks until the image is complete */
    private Vector chunks = new Vector();

    /** final image size, in bytes */
    private int totalSize;

    private boolean complete;

    private WeakReference holder;

    private int width = maxWidth;

    private int height = maxHeight;

    /** Recorded failures; three of them mark the image as failed */
    private int failCount = 0;

    /** Also save the decoded data to the cache */
    public boolean cached;

    public InlineImage(String url) {
        super(url);
        this.source = url;
    }

    /**
     * 
     * @param id image id
     * @param name file name
     * @param contentType MIME Content-Type
     * @param contentId src image url, or a content id
     * @param size image file size in bytes
     */
    public InlineImage(String id, String name, String contentType, String contentId, int size) {
        super(id, name, contentType, contentId, size);
        // Values not starting with "http" are treated as content ids and keyed as "cid:".
        if (contentId.startsWith("http"))
            source = contentId;
        else
            source = "cid:" + contentId;
    }

    /**
     * Adds a data chunk to temporary buffer.
     * 
     * @param base64 source data to append to buffer
     * @param complete is it a final chunk
     * @return true if we have a final data, false otherwise
     */
    public final boolean appendChunk(final String base64, boolean complete) {
        try {
            byte[] bytes = WapTextUtils.base64DecodeBytes(base64);
            // totalSize counts decoded bytes, so the final array fits every chunk exactly.
            this.totalSize += bytes.length;
            this.chunks.addElement(bytes);
            if (!complete)
                return false;

            // Time to glue in memory
            byte[] total = new byte[this.totalSize];
            int offset = 0;
            Enumeration enumeration = this.chunks.elements();
            while (enumeration.hasMoreElements()) {
                byte[] data = (byte[]) enumeration.nextElement();
                System.arraycopy(data, 0, total, offset, data.length);
                offset += data.length;
            }
            this.chunks = null;

            Image image = Image.createImage(total, 0, total.length);

            // Cache the decoded image
            ImageCache.putCached(this.source, image, 2);
            if (this.cached)
                CacheManager.getInstance().saveImage(this.source, total);

            return true;
        } catch (Throwable error) { // should stop loading
            this.failed = true;
            this.chunks = null;
            return true;
        }
    }

    public final Image getImage() {
        if (this.failed)
            return ImageCache.getImage("_injar113"); // broken

        return ImageCache.getImage(this.source);
    }

    public final String getSource() {
        return this.source;
    }

    public final int getSize() {
        return this.totalSize;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final void markComplete() {
        this.complete = true;
    }

    public final StateListener getHolder() {
        WeakReference ref = this.holder;
        if (ref == null)
            return null;

        Object object = ref.get();
        if (object == null)
            return null;

        return ((StateListener) object);
    }

    public final void setHolder(StateListener holder) {
        this.holder = new WeakReference(holder);
    }

    /**
     * Zero or negative means no hint and uses the maximum. Other values are clamped to the
     * maximum.
     */
    public final void setWidth(int width) {
        if (width <= 0)
            this.width = maxWidth;
        else
            this.width = Math.min(width, maxWidth);
    }

    public final void setHeight(int height) {
        if (height <= 0)
            this.height = maxHeight;
        else
            this.height = Math.min(height, maxHeight);
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void recordFailure() {
        this.failCount++;
        if (this.failCount >= 3) {
            this.failed = true;
            this.chunks = null;
        }
    }

    public final boolean isFailed() {
        return this.failed;
    }
}
