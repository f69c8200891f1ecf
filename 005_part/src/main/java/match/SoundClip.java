package match;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * One loaded sound. Only one clip sounds at a time: starting one stops the one before.
 */
public final class SoundClip {

    /** The clip that was started last, and its id (0 music, 1 win, 2 fail). */
    private static SoundClip playing;
    /**
     * Read outside the class to see which clip was started last; -1 before any start and after
     * that clip is released.
     */
    static byte playingId = -1;

    private Player player;

    SoundClip(Player player) {
        this.player = player;
    }

    /** Plays the clip from its start under the given id, if sound is on. */
    public void play(byte id) {
        if (!GameUtil.soundOn) {
            return;
        }

        if (playing != null && playing != this) {
            playing.stop();
        }

        try {
            // Stop and rewind first, so a clip that is still sounding restarts from its beginning.
            player.stop();
            player.setMediaTime(0L);
            player.start();
            playing = this;
            playingId = id;
        } catch (MediaException e) {
            // the phone can't play it now; the game goes on silent
        }
    }

    private void stop() {
        try {
            player.stop();
        } catch (MediaException e) {
            // already stopped
        }
    }

    public void release() {
        if (playing == this) {
            playing = null;
            playingId = -1;
        }

        // player is nulled, so a second release does nothing.
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
