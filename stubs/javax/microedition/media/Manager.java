/*
 * Emulator-side stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which
 * returns null from createPlayer(String) for every locator, so the camera (capture://) cannot
 * be reached. This copy behaves as MicroEmulator's does (audio/x-wav, audio/basic, audio/mpeg
 * and audio/midi streams, playTone, empty lists of content types) and adds one thing: a
 * capture:// locator other than capture://audio gets org.microemu.standin.CapturePlayer, a
 * player whose VideoControl shows a test frame and takes snapshots.
 *
 * It reaches the program only when it stands on the class path before microemulator.jar
 * (MicroEmulator's MIDlet class loader hands every javax.* class to the system class loader,
 * which takes the first copy on the class path). It must stay out of the MIDlet jar: a phone
 * brings its own Manager.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;
import org.microemu.standin.CapturePlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String CAPTURE = "capture://";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if ("capture".equals(protocol)) {
            return CapturePlayer.contentTypes();
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (contentType == null || CapturePlayer.supportsContentType(contentType)) {
            return new String[] {"capture"};
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith(CAPTURE)) {
            Player player = CapturePlayer.create(locator);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Other locators give null here, where a JSR 135 Manager throws MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // Other types give null too, where JSR 135 throws MediaException.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume)
            throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
