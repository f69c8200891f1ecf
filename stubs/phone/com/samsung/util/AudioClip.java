// Stand-in for the phone maker's sound clip API (com.samsung.util.AudioClip), which can't be had.
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Stand-in for the phone maker's sound clip API, which can't be had. It keeps only the members the
 * game calls and plays the clip through the standard media API (JSR-135): a player is made from
 * the clip's bytes when the clip is created, started by play and closed by stop. A phone or
 * emulator that can't play the clip leaves it silent.
 */
public class AudioClip {
    /** The only clip type the game uses: a MIDI file. */
    public static final int TYPE_MIDI = 3;

    private Player player;

    public AudioClip(int type, byte[] data, int offset, int length) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), type == TYPE_MIDI ? "audio/midi" : "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    /**
     * Plays the clip loops times, or without end when loops is 0. The volume runs from 0 (silent)
     * to 5 (loudest).
     */
    public void play(int loops, int volume) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(loops == 0 ? -1 : loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        player.close();
        player = null;
    }
}
