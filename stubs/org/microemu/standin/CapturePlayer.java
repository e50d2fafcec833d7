/*
 * Emulator-side stand-in for a phone camera (JSR 135 capture://), served by the stand-in
 * javax.microedition.media.Manager. Its VideoControl (USE_DIRECT_VIDEO on a Canvas) draws a
 * frame over the canvas on MicroEmulator's screen about ten times a second while the player is
 * started and visible, and getSnapshot returns that frame as an image in the asked encoding
 * ("encoding=jpeg&width=240&height=320", "encoding=png", ..., null = jpeg); sizes default to
 * 480x640. The frame is a generated test card, or the picture in the file named by the system
 * property microemu.camera.image when it is set. capture://audio is refused, as the stand-in
 * has no microphone. Not part of the MIDlet jar.
 */
package org.microemu.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;

public final class CapturePlayer implements Player {

    /** The source size of the preview (portrait, as a phone held upright). */
    static final int SOURCE_WIDTH = 240;
    static final int SOURCE_HEIGHT = 320;

    /** The size of a snapshot that names no width and height. */
    static final int SNAPSHOT_WIDTH = 480;
    static final int SNAPSHOT_HEIGHT = 640;

    private static final String[] ENCODINGS = {"jpeg", "png", "bmp"};
    private static final String[] CONTENT_TYPES = {"image/jpeg", "image/png", "image/bmp"};

    private final String locator;
    private final Vector listeners = new Vector();
    private final Video video = new Video();
    private int state = UNREALIZED;
    private long startedAt;
    private long mediaTime;
    private Thread painter;
    private int frames;

    private CapturePlayer(String locator) {
        this.locator = locator;
    }

    public static Player create(String locator) throws MediaException {
        String device = locator.substring("capture://".length());
        int q = device.indexOf('?');
        if (q >= 0) {
            device = device.substring(0, q);
        }
        if (device.length() == 0 || device.equals("audio")) {
            throw new MediaException("no capture device " + locator);
        }
        Logger.info("camera stand-in: player for " + locator);
        return new CapturePlayer(locator);
    }

    public static String[] contentTypes() {
        return (String[]) CONTENT_TYPES.clone();
    }

    public static boolean supportsContentType(String type) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- Player

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            painter = new Thread(new Runnable() {
                public void run() {
                    paintLoop(Thread.currentThread());
                }
            }, "camera stand-in preview");
            painter.setDaemon(true);
            painter.start();
        }
        fire(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkNotClosed();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            painter = null;
        }
        fire(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public void deallocate() {
        checkNotClosed();
        try {
            stop();
        } catch (MediaException e) {
        }
        synchronized (this) {
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            painter = null;
        }
        fire(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
        Logger.info("camera stand-in: closed " + locator);
    }

    public long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player not realized");
        }
        throw new MediaException("a live capture has no settable media time");
    }

    public synchronized long getMediaTime() {
        checkNotClosed();
        if (state == STARTED) {
            return mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
        }
        return mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        checkNotClosed();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkRealized();
        return CONTENT_TYPES[0];
    }

    /**
     * The count is checked but not stored, so it has no effect here, where the JSR 135 Player
     * would play the media that many times.
     */
    public void setLoopCount(int count) {
        checkNotClosed();
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        if (state == STARTED) {
            throw new IllegalStateException("player started");
        }
    }

    public void addPlayerListener(PlayerListener listener) {
        checkNotClosed();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkNotClosed();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {video};
    }

    public Control getControl(String type) {
        checkRealized();
        if (type == null) {
            throw new IllegalArgumentException("control type null");
        }
        if (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) {
            return video;
        }
        return null;
    }

    private void checkNotClosed() {
        if (getState() == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    private void checkRealized() {
        int s = getState();
        if (s == UNREALIZED || s == CLOSED) {
            throw new IllegalStateException("player not realized");
        }
    }

    private void fire(String event, Object data) {
        Object[] copy;
        synchronized (listeners) {
            copy = new Object[listeners.size()];
            listeners.copyInto(copy);
        }
        for (int i = 0; i < copy.length; i++) {
            try {
                ((PlayerListener) copy[i]).playerUpdate(this, event, data);
            } catch (Throwable t) {
                Logger.error("camera stand-in: player listener failed", t);
            }
        }
    }

    // ---------------------------------------------------------------- frames

    /** Draws one frame of the stand-in camera at the given size. */
    BufferedImage frame(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            BufferedImage picture = picture();
            if (picture != null) {
                // Scales the picture to cover the frame, cropping what sticks out.
                double scale = Math.max((double) width / picture.getWidth(),
                        (double) height / picture.getHeight());
                int w = (int) Math.ceil(picture.getWidth() * scale);
                int h = (int) Math.ceil(picture.getHeight() * scale);
                g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
            } else {
                testCard(g, width, height);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    private static String pictureName;
    private static BufferedImage picture;

    /** The picture named by microemu.camera.image, read once per name; null when unset. */
    private static synchronized BufferedImage picture() {
        String name = System.getProperty("microemu.camera.image");
        if (name == null || name.length() == 0) {
            return null;
        }
        if (!name.equals(pictureName)) {
            pictureName = name;
            try {
                picture = ImageIO.read(new File(name));
            } catch (IOException e) {
                picture = null;
            }
            if (picture == null) {
                Logger.error("camera stand-in: cannot read the picture " + name);
            }
        }
        return picture;
    }

    private void testCard(Graphics2D g, int width, int height) {
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA,
                Color.RED, Color.BLUE, Color.BLACK};
        for (int i = 0; i < bars.length; i++) {
            g.setColor(bars[i]);
            int x0 = width * i / bars.length;
            int x1 = width * (i + 1) / bars.length;
            g.fillRect(x0, 0, x1 - x0, height);
        }
        int unit = Math.max(1, Math.min(width, height) / 12);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, height / 2 - unit * 2, width, unit * 4);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(Math.max(1, unit / 6)));
        int d = Math.min(width, height) * 2 / 3;
        g.drawOval((width - d) / 2, (height - d) / 2, d, d);
        g.drawLine(width / 2, 0, width / 2, height);
        g.drawLine(0, height / 2, width, height / 2);
        String time = new SimpleDateFormat("HH:mm:ss.S").format(new Date());
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, unit));
            g.drawString("camera stand-in", unit / 2, height / 2 - unit / 2);
            g.drawString(time + "  #" + (frames++), unit / 2, height / 2 + unit + unit / 4);
        } catch (Throwable t) {
            // A JVM without fonts still gets the picture, only without the caption.
        }
    }

    /** Paints the preview over the canvas until the player stops or the thread is replaced. */
    private void paintLoop(Thread self) {
        while (true) {
            synchronized (this) {
                if (painter != self || state != STARTED) {
                    return;
                }
            }
            try {
                video.paintPreview();
            } catch (Throwable t) {
                Logger.debug("camera stand-in: preview not painted", t);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- VideoControl

    private final class Video implements VideoControl {
        private Canvas canvas;
        private int x;
        private int y;
        private int width = SOURCE_WIDTH;
        private int height = SOURCE_HEIGHT;
        private boolean visible;

        public synchronized Object initDisplayMode(int mode, Object arg) {
            if (canvas != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException(
                        "the camera stand-in only shows USE_DIRECT_VIDEO on a Canvas");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public synchronized void setDisplayLocation(int x, int y) {
            checkMode();
            this.x = x;
            this.y = y;
        }

        public synchronized void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("display size " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
        }

        public synchronized void setVisible(boolean visible) {
            checkMode();
            this.visible = visible;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            synchronized (this) {
                checkMode();
            }
            String encoding = "jpeg";
            int w = SNAPSHOT_WIDTH;
            int h = SNAPSHOT_HEIGHT;
            if (imageType != null) {
                encoding = null;
                String[] pairs = split(imageType, '&');
                for (int i = 0; i < pairs.length; i++) {
                    int eq = pairs[i].indexOf('=');
                    if (eq <= 0) {
                        throw new MediaException("bad image type " + imageType);
                    }
                    String key = pairs[i].substring(0, eq);
                    String value = pairs[i].substring(eq + 1);
                    try {
                        if (key.equals("encoding")) {
                            encoding = value;
                        } else if (key.equals("width")) {
                            w = Integer.parseInt(value);
                        } else if (key.equals("height")) {
                            h = Integer.parseInt(value);
                        }
                    } catch (NumberFormatException e) {
                        throw new MediaException("bad image type " + imageType);
                    }
                }
                if (encoding == null || w <= 0 || h <= 0) {
                    throw new MediaException("bad image type " + imageType);
                }
            }
            String format = encoding.equals("jpg") ? "jpeg" : encoding;
            boolean known = false;
            for (int i = 0; i < ENCODINGS.length; i++) {
                known |= ENCODINGS[i].equals(format);
            }
            if (!known) {
                throw new MediaException("unsupported snapshot encoding " + encoding);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                if (!ImageIO.write(frame(w, h), format, out)) {
                    throw new MediaException("no writer for " + format);
                }
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            Logger.info("camera stand-in: snapshot " + format + " " + w + "x" + h + ", "
                    + out.size() + " bytes");
            return out.toByteArray();
        }

        private void checkMode() {
            if (canvas == null) {
                throw new IllegalStateException("initDisplayMode not called");
            }
        }

        /**
         * Draws the frame into MicroEmulator's screen image where the canvas shows the video,
         * then asks the screen to repaint. Does nothing while the canvas is not on the screen.
         */
        void paintPreview() {
            Canvas c;
            int px;
            int py;
            int pw;
            int ph;
            synchronized (this) {
                if (!visible || canvas == null) {
                    return;
                }
                c = canvas;
                px = x;
                py = y;
                pw = width;
                ph = height;
            }
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
            if (da == null || da.getCurrent() != c) {
                return;
            }
            Device device = DeviceFactory.getDevice();
            DeviceDisplay display = device == null ? null : device.getDeviceDisplay();
            if (!(display instanceof J2SEDeviceDisplay)) {
                return;
            }
            MutableImage screen = display.getDisplayImage();
            if (!(screen instanceof J2SEMutableImage)) {
                return;
            }
            // A canvas smaller than the screen is drawn at the paintable area's corner, as
            // J2SEDeviceDisplay.paintDisplayable does.
            J2SEDeviceDisplay j2se = (J2SEDeviceDisplay) display;
            int ox = 0;
            int oy = 0;
            Rectangle rect = j2se.getDisplayRectangle();
            if (c.getWidth() != rect.width || c.getHeight() != rect.height) {
                Rectangle paintable = j2se.getDisplayPaintable();
                ox = paintable.x;
                oy = paintable.y;
            }
            BufferedImage picture = frame(pw, ph);
            synchronized (screen) {
                Graphics2D g = (Graphics2D) ((J2SEMutableImage) screen).getImage().getGraphics();
                try {
                    g.clipRect(ox, oy, c.getWidth(), c.getHeight());
                    g.drawImage(picture, ox + px, oy + py, null);
                } finally {
                    g.dispose();
                }
            }
            display.repaint(ox, oy, c.getWidth(), c.getHeight());
        }
    }

    private static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int from = 0;
        while (true) {
            int at = s.indexOf(sep, from);
            if (at < 0) {
                parts.addElement(s.substring(from));
                break;
            }
            parts.addElement(s.substring(from, at));
            from = at + 1;
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }
}
