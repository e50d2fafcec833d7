/*
 * Shows a live camera viewfinder on this canvas and captures a JPEG snapshot for a response
 * handler. show builds the canvas and its commands, remembers the current screen as parent,
 * displays the canvas and queues it with ActionDispatcher. capture opens the camera player and
 * centers its direct video on screen. Pressing OK runs run on a new thread, which takes the
 * snapshot, passes the bytes to the callback, and calls finish to release the player and return to
 * parent. Static flags cache the support probe and whether sized snapshots work, and every
 * instance shares them.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas implements Runnable,
        CommandListener, PlayerListener {

    /**
     * Set after the first probe, so the system property is read at most once while the class stays
     * loaded.
     */
    private static boolean probed = false;
    private static boolean snapshotSupported = true;
    /**
     * Cleared the first time a 240 by 320 snapshot request fails, so later captures go straight to
     * the unsized requests.
     */
    private static boolean sizedSnapshots = true;

    private Player player;

    private VideoControl videoControl;

    private ItemContainer parent;

    private Command cancelCommand =
            new Command(
                    "Отмена",
                    Command.BACK, 99);

    private Command okCommand =
            new Command("\u041e\u041a",
                    Command.OK, 1);

    /**
     * Set by finish; run checks it so that a failure after the screen has closed shows no dialog.
     */
    private boolean finished;

    private ResponseHandler callback;

    public static boolean isSnapshotSupported() {
        if (!probed) {
            snapshotSupported = probeSnapshotSupport();
            probed = true;
        }
        return snapshotSupported;
    }

    /**
     * Any value other than null or the three spellings of false counts as support. A Throwable,
     * such as a SecurityException from reading the property, counts as no support.
     */
    private static boolean probeSnapshotSupport() {
        String encodings = null;

        try {

            encodings = System.getProperty("video.snapshot.encodings");
            if (encodings == null) {
                return false;
            }
            if (encodings.equals("FALSE")) {
                return false;
            }
            if (encodings.equals("False")) {
                return false;
            }
            if (encodings.equals("false")) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Tries the capture locators in order and moves on after any Throwable; an exception from the
     * last one reaches capture, which turns it into an error screen.
     */
    private static Player createPlayer() throws IOException, MediaException {
        Player p;
        try {
            p = Manager.createPlayer("capture://image");
        } catch (Throwable ex) {
            try {
                p = Manager.createPlayer("capture://video");
            } catch (Throwable ex2) {
                p = Manager.createPlayer("capture://devcam0");
            }
        }

        return p;
    }

    /**
     * The fields are set and the commands attached before the canvas is shown, so the listener and
     * parent exist before any command can fire.
     */
    public static void show(final ResponseHandler callback) {
        CameraCanvas c = new CameraCanvas();
        c.callback = callback;
        c.addCommand(c.okCommand);
        c.addCommand(c.cancelCommand);
        c.setCommandListener(c);
        c.parent = GameCanvas.getScreen();
        GameCanvas.showDisplayable(c);
        ActionDispatcher.enqueue(5, c);
        c.finished = false;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            finish();
        } else if (c == okCommand) {
            // The snapshot runs on its own thread so the UI thread is not blocked; each OK press
            // starts another thread.
            new Thread(this).start();
        }
    }

    private void finish() {
        // Set first so that error handlers in run firing after this point skip their dialogs.
        finished = true;
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException me) {} catch (Throwable th) {}
            try {
                player.close();
            } catch (Throwable th) {}

            player = null;
        }
        if (this.videoControl != null) {
            this.videoControl = null;
        }

        try {
            removeCommand(okCommand);
            removeCommand(cancelCommand);
        } catch (Exception ex) {}

        GameCanvas.clearKeyQueue();
        GameCanvas.getInstance().setScreen(parent);
    }

    public final void capture() {

        try {
            try {
                Thread.sleep(100);
            } catch (Exception ex) {}

            player = createPlayer();

            try {
                Thread.sleep(10);
            } catch (Exception ex) {}

            player.addPlayerListener(this);

            // The player must be realized before getControl can return its VideoControl.
            player.realize();

            videoControl =
                    (VideoControl) player.getControl("VideoControl");

            if (videoControl != null) {
                // Direct video draws the camera image straight onto this canvas, which is why
                // paint draws nothing.
                videoControl.initDisplayMode(
                        VideoControl.USE_DIRECT_VIDEO, this);

                try {
                    int w = getWidth();
                    int h = getHeight();
                    int destWidth = w;
                    int destHeight = h;

                    int[] size = new int[2];
                    int sw = Math.min(240, 320);
                    int sh = Math.max(240, 320);

                    // Compares the 240:320 portrait aspect with the canvas in fixed point shifted
                    // 10 bits, then fits the video to the limiting side. A 240x400 canvas gives
                    // 1024 > 819, so the video is 240x320 at (0, 40). A 320x240 canvas gives 768
                    // <= 1365, so the video is 180x240 at (70, 0). A zero width or height throws
                    // ArithmeticException, which the catch below ignores.
                    if (((sw << 10) / destWidth) > ((sh << 10) / destHeight)) {

                        size[0] = destWidth;
                        size[1] = (destWidth * (sh)) / (sw);
                    } else {
                        size[1] = destHeight;
                        // Width is scaled from the destination height by sw/sh.
                        size[0] = (destHeight * sw) / (sh);
                    }

                    int[] videoSize = size;

                    int vx = (getWidth() - videoSize[0]) / 2;
                    int vy = (getHeight() - videoSize[1]) / 2;

                    videoControl.setDisplayLocation(vx, vy);

                    videoControl
                            .setDisplaySize(videoSize[0], videoSize[1]);

                } catch (Exception ex) {}

                try {
                    Thread.sleep(10);
                } catch (Exception ex) {}

                videoControl.setVisible(true);
            }

            player.start();

        } catch (SecurityException ex) {
            // SecurityException is caught before RuntimeException, its superclass, so a refused
            // camera permission gets its own message. Each handler calls finish first, so parent
            // is shown again before the dialog that returns to it.
            finish();
            new ConfirmScreen(
                    "Не разрешено телефоном, проверьте настройки доступа приложения",
                    parent, null);
        } catch (RuntimeException ex) {
            finish();
            new ConfirmScreen("Не удалось получить снимок",
                    parent, null);
        } catch (OutOfMemoryError oom) {
            finish();
            new ConfirmScreen("Недостаточно памяти",
                    parent, null);
        } catch (Throwable th) {
            finish();
            new ConfirmScreen("Не удалось получить снимок",
                    parent, null);
        }

        repaint();
    }

    public final void run() {
        try {
            byte[] image = null;

            boolean fallback = true;
            // Asks for a 240 by 320 JPEG first. Only MediaException or IllegalArgumentException
            // lead to the fallback; other exceptions go to the handlers below.
            if (sizedSnapshots) {
                try {
                    image =
                            videoControl.getSnapshot("encoding=jpeg&width=240&height=320");
                    fallback = false;
                } catch (MediaException ex) {} catch (IllegalArgumentException ex) {}
            }

            if (fallback) {
                sizedSnapshots = false;

                try {
                    // Falls back to unsized JPEG, then to the platform default encoding (null) if
                    // that still yields nothing.
                    image = videoControl.getSnapshot("encoding=jpeg");
                } catch (Exception ex) {}

                if (image == null) {
                    try {
                        image = videoControl.getSnapshot(null);
                    } catch (IllegalArgumentException ex) {}
                }
            }

            // When every request yields null, an exception is thrown so the handler below shows
            // the failure message.
            if (image == null) {
                throw new Exception("Не удалось получить снимок");
            }

            // The handler receives code 2 and the JPEG bytes before the camera is released.
            callback.handle(2, image);

            finish();

        } catch (OutOfMemoryError oom) {
            // If finish already ran, the user has left the screen, so the failure is dropped
            // without a dialog.
            if (!finished) {
                finish();
                try {
                    Thread.sleep(510);
                } catch (Exception ex) {}
                new ConfirmScreen("Недостаточно памяти",
                        parent, null);
            }
        } catch (SecurityException ex) {
            if (!finished) {
                finish();
                try {
                    Thread.sleep(510);
                } catch (Exception ex1) {}
                new ConfirmScreen(
                        "Не разрешено телефоном, проверьте настройки доступа приложения",
                        parent, null);
            }
        } catch (Throwable th) {
            if (!finished) {
                finish();
                try {
                    Thread.sleep(510);
                } catch (Exception ex) {}
                new ConfirmScreen("Не удалось получить снимок",
                        parent, null);
            }
        }
    }

    /**
     * Empty because the direct video overlay draws the viewfinder.
     */
    protected final void paint(Graphics g) {

    }

    /**
     * Registered in capture, but player events are ignored.
     */
    public final void playerUpdate(Player player, String s, Object data) {}
}
