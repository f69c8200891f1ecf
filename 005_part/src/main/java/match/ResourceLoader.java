package match;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Reads the puzzle's resources from the jar.
 *
 * A .s2 sprite file is one unsigned byte, the frame count, followed by a PNG image that holds the
 * frames side by side from left to right, all of the same width.
 */
public final class ResourceLoader {

    private ResourceLoader() {
    }

    /**
     * Throws an IOException carrying the name when the resource is absent; the stream is closed
     * even when the PNG fails to decode.
     */
    public static Sprite loadSprite(String name) throws IOException {
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }

        try {
            DataInputStream data = new DataInputStream(in);
            int frames = data.readUnsignedByte();
            return new Sprite(Image.createImage(data), frames);
        } finally {
            in.close();
        }
    }

    /** A MIDI clip played loops times (-1 for ever), or null if it can't be had. */
    public static SoundClip loadSound(String name, int loops) {
        // Any failure, a missing resource or one the phone can't play, gives null, so callers
        // check before playing.
        InputStream in = ResourceLoader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }

        try {
            Player player = Manager.createPlayer(in, "audio/midi");
            // Realizing and prefetching at load time keeps that delay out of the first start.
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
            return new SoundClip(player);
        } catch (IOException e) {
            return null;
        } catch (MediaException e) {
            return null;
        }
    }
}
