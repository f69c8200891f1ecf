/*
 * Plays one MIDI class resource at a time through a single MMAPI Player, with pause, resume and
 * looping. play() loads a new player, or, for the resource already loaded, only adjusts its loop
 * count or resumes it; a different resource closes the old player first. pause() and resume() stop
 * and restart the player while keeping the media time, and stop() closes it and clears every field
 * through reset(). As the player's listener, playerUpdate() rewinds on end of media for a negative
 * loop count and closes the player otherwise.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private Player player;
    private VolumeControl volumeControl;
    private InputStream resourceStream;
    private String currentResource = null;
    private int loopCount = 0;
    private boolean paused = false;
    /**
     * Media time saved by pause(), restored by resume() or play().
     */
    private long pausedTime = 0L;

    private void reset() {
        this.player = null;
        this.volumeControl = null;
        this.resourceStream = null;
        this.currentResource = null;
        this.loopCount = 0;
        this.paused = false;
        this.pausedTime = 0L;
        System.gc();
    }

    /**
     * Builds a realized, prefetched player at volume 50. It returns true only on success, and only
     * then records the resource and loop count.
     */
    private boolean load(String resource, int loops) {
        try {
            this.resourceStream = this.getClass().getResourceAsStream(resource);
            if (this.resourceStream == null)
                return false;
            this.player = Manager.createPlayer(this.resourceStream, "audio/midi");
            if (this.player == null)
                return false;
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loops);
            this.volumeControl = (VolumeControl) ((Controllable) this.player).getControl("VolumeControl");
            if (this.volumeControl != null) {
                this.volumeControl.setLevel(50);
            }
        } catch (MediaException e) {
            if (this.player != null)
                this.player.close();
            reset();
            return false;
        } catch (IOException e) {
            reset();
            return false;
        }

        this.currentResource = resource;
        this.loopCount = loops;
        return true;
    }

    private void start() {
        try {
            if (this.player == null)
                return;
            // 0 is Player.CLOSED, which cannot be started.
            if (this.player.getState() == 0)
                return;
            this.player.start();
        } catch (MediaException e) {
        }
    }

    public final void stop() {
        if (this.player == null)
            return;
        if (this.player.getState() == 0)
            return;
        try {
            this.player.stop();
            // 400 is Player.STARTED; the loop waits until stop() has taken effect before resources
            // are released.
            while (this.player.getState() == 400) {
                Thread.yield();
            }
            this.player.deallocate();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            this.player.close();
            this.paused = false;
            reset();
        } catch (MediaException e) {
            // On failure the player is closed but the fields are kept, so a later play sees state
            // 0 and resets.
            this.player.close();
        } catch (IllegalStateException e) {
            this.player.close();
        }
    }

    public final void pause() {
        if (this.player == null)
            return;
        if (this.player.getState() == 0)
            return;
        try {
            // The position is read before stopping, so resume can continue from it.
            this.pausedTime = this.player.getMediaTime();
            this.player.stop();
            while (this.player.getState() == 400) {
                Thread.yield();
            }
            this.player.deallocate();
            this.paused = true;
        } catch (MediaException e) {
        }
    }

    public final void resume() {
        if (!this.paused)
            return;
        if (this.player == null)
            return;
        try {
            this.player.start();
            // The saved media time is applied after start() so playback continues from the paused
            // position.
            this.player.setMediaTime(this.pausedTime);
            this.pausedTime = 0L;
            this.paused = false;
        } catch (MediaException e) {
        }
    }

    public final void play(String resource, int loops) {
        if (this.player == null) {
            // Waits for PREFETCHED (300); a failed load leaves player null and nothing plays.
            if (!load(resource, loops))
                return;
            while (this.player.getState() != 300) {
                Thread.yield();
            }
            this.start();
        } else {
            // reset() clears a closed player's fields, so the comparison below finds no current
            // resource and a new player is loaded.
            if (this.player.getState() == 0) {
                reset();
            }

            // Compares by reference (==); Java string literals with the same text share one
            // reference.
            if (this.currentResource == resource) {
                // Only an endless loop can be changed to a finite count. A started player takes no
                // new count; the field alone then closes it at its next end of media.
                if (this.loopCount == -1 && this.loopCount != loops) {
                    this.loopCount = loops;
                    if (this.player.getState() != 400)
                        this.player.setLoopCount(loops);
                }

                if (this.paused) {
                    try {
                        this.player.start();
                        this.player.setMediaTime(this.pausedTime);
                        this.paused = false;
                    } catch (MediaException e) {
                    }
                }
            } else {
                if (this.player != null) {
                    this.player.close();
                    reset();
                }

                load(resource, loops);
                this.start();
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Compared by reference with the literal "endOfMedia", the value of
        // PlayerListener.END_OF_MEDIA.
        if (event == "endOfMedia") {
            if (this.loopCount < 0) {
                this.pausedTime = 0L;

                try {
                    player.setMediaTime(this.pausedTime);
                } catch (Exception e) {
                }
            } else {
                player.close();
            }
        }
    }

    public final boolean isPaused() {
        return this.paused;
    }
}
