/*
 * Plays a notification sound and a vibration from one background thread. request records which of
 * the two is wanted, accepts at most one request per two seconds, and wakes the thread. run
 * handles a vibration first and then a sound, pausing vibrateMs after each, and waits when neither
 * is pending. The sound file and content type are fixed at creation, taken from the first entry of
 * contentTypes that the device lists as supported.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import ru.yandex.mobile.mail.App;

public final class SoundPlayer implements Runnable {
    private static SoundPlayer instance;
    private Player player;
    /**
     * The order sets preference: the first type the device supports wins and selects the matching
     * entry of ResourceLocator.resourcePaths.
     */
    private static final String[] contentTypes =
            { "audio/amr", "audio/midi", "audio/x-midi", "audio/mid"};
    private static boolean supported = true;
    private static int typeIndex = 0;
    /**
     * Vibration length in milliseconds, also used as the pause after each vibration or sound. The
     * constructor sets it to 500.
     */
    private int vibrateMs;
    private String resourcePath;
    private String contentType;
    private long lastRequest = 0;
    private boolean soundPending;
    private boolean vibratePending;

    private SoundPlayer(String contentType, String resourcePath) {
        this.resourcePath = resourcePath;
        this.contentType = contentType;
        vibrateMs = 500;
    }

    private SoundPlayer() {
    }

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            String[] supportedTypes = Manager.getSupportedContentTypes(null);
            boolean found = false;
            // Stops at the first match. If nothing matches, typeIndex stays 0 and supported
            // becomes false.
            for (int i = 0; i < contentTypes.length; i++) {
                for (int j = 0; j < supportedTypes.length; j++) {
                    if (contentTypes[i].equals(supportedTypes[j])) {
                        typeIndex = i;
                        supported = true;
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            // No known content type is supported: fall back to a plain tone
            if (!found) {
                supported = false;
            }

            instance = new SoundPlayer(contentTypes[typeIndex], ResourceLocator.resourcePaths[typeIndex]);
            // The single instance runs its own loop on the new thread started here.
            new Thread(instance).start();
        }

        return instance;
    }

    // Bit 2 requests a sound, bit 1 a vibration; requests within 2 s of the previous one are ignored
    public final void request(int requestMask) {
        long currentTime = System.currentTimeMillis();
        // Example: after a request at 10000 ms, a request at 11500 is dropped and one at 12001 is
        // accepted.
        if (lastRequest + 2000 < currentTime) {
            lastRequest = System.currentTimeMillis();

            if ((requestMask & 2) != 0) {
                soundPending = true;
            }

            if ((requestMask & 1) != 0) {
                vibratePending = true;
            }

            // notifyAll needs this object's monitor, and it wakes the thread waiting in run.
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void run() {
        // Any Throwable ends the inner loop, and the outer loop starts it again, so the thread
        // keeps serving requests.
        while (true) {
            try {
                while (true) {
                    if (vibratePending) {
                        App app = App.instance;
                        // While the app is paused on platform 2, a vibration MIDI file is played
                        // instead of calling the display vibrator.
                        if (app.paused && DeviceInfo.getPlatform() == 2) {
                            play("/vib.mid", "audio/midi");
                        } else {
                            vibrate();
                        }

                        vibratePending = false;

                        try {
                            Thread.sleep(vibrateMs);
                        } catch (Exception ignored) {
                        }
                    }

                    if (soundPending) {
                        play(resourcePath, contentType);
                        soundPending = false;

                        try {
                            Thread.sleep(vibrateMs);
                        } catch (Exception ignored) {
                        }
                    }

                    if (!soundPending && !vibratePending) {
                        // instance is this same object, so the wait holds the monitor it needs. It
                        // returns after a notify or after 5 seconds, and then the flags are
                        // checked again.
                        synchronized (instance) {
                            wait(5000L);
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
    }

    private void vibrate() {
        try {
            if (vibrateMs > 0) {
                GameCanvas.getDisplay().vibrate(vibrateMs);
            }
        } catch (Throwable ignored) {
        }

    }

    private void play(String resourcePath, String contentType) {
        if (!supported) {
            try {
                // Plays MIDI note 75 for 300 ms at volume 100.
                Manager.playTone(75, 300, 100);
            } catch (Exception ignored) {
            }
        } else {
            // The previous player is stopped and closed first, so only one player exists at a
            // time.
            stopPlayer();
            if (resourcePath != null) {
                InputStream is = null;

                try {
                    is = this.getClass().getResourceAsStream(resourcePath);
                    player = Manager.createPlayer(is, contentType);

                    // Each optional step has its own try, so a device that lacks one of them still
                    // reaches start.
                    try {
                        player.realize();
                    } catch (Exception ignored) {
                    }

                    try {
                        ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                    } catch (Throwable ignored) {
                    }

                    try {
                        player.prefetch();
                    } catch (Exception ignored) {
                    }

                    try {
                        player.setLoopCount(1);
                    } catch (Exception ignored) {
                    }

                    player.start();
                } catch (Exception exception) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ignored) {
                        }
                    }

                }
            }
        }
    }

    /**
     * Synchronized on this object. player is cleared even when there was none.
     */
    private synchronized void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }

            try {
                player.close();
            } catch (Exception ignored) {
            }
        }

        player = null;
    }
}
