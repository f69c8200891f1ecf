package match;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared state and small helpers of the pairs puzzle: the host state, settings, texts, music and
 * the fixed-point maths MatchGame uses (angles in radians x1024, results x1024).
 */
public final class GameUtil {

    /** 5 while resources load, 6 while a level runs. */
    public static int gameState;

    /** Set by the host before loading; startLevel clears it. Nothing but the loading screen paints while set. */
    public static boolean busy;

    /**
     * setTrack checks this flag only when it starts a track.
     */
    public static boolean soundOn = true;
    public static boolean vibrateOn = true;

    /** Tiled behind the board; frame 3 is the in-game background. */
    public static Sprite backgroundTile;

    /** Mutable screen-sized image the game keeps its fades and menu strip in. */
    public static Image menuImage;

    /**
     * Used both to measure message widths in MatchGame and to draw the texts, so both must use
     * this same font.
     */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Callers read entries by fixed index (7, 11 to 36), so inserting or removing an entry shifts
     * every text after it.
     */
    public static final String[] texts = {
        "", "", "", "", "", "", "",
        "Quit",                                          // 7
        "", "", "",
        "Sound",                                         // 11
        "Vibration",                                     // 12
        "on",                                            // 13
        "off",                                           // 14
        "OK",                                            // 15 left soft key prompt
        "Back",                                          // 16 right soft key prompt
        "Continue",                                      // 17
        "A bonus tile! Pick it again for more time",     // 18
        "Bonus: 40 more seconds!",                       // 19
        "Hurry up, time is nearly out!",                 // 20
        "Faster, the clock is running!",                 // 21
        "Now and then two tiles swap places",            // 22
        "Try to remember the pictures you have seen",    // 23
        "Each pair you find uncovers the photo",         // 24
        "One tile has no partner: it gives extra time",  // 25
        "Loading",                                       // 26
        "Well done!",                                    // 27
        "Score",                                         // 28
        "New high score!",                               // 29
        "Game over",                                     // 30
        "Go!",                                           // 31
        "Great!",                                        // 32
        "Well spotted!",                                 // 33
        "Nice pair!",                                    // 34
        "Bonus tile found: 80 more seconds!",            // 35
        "Ready? Press fire"                              // 36
    };

    private static final Random rnd = new Random();

    private static SoundClip music;

    private GameUtil() {
    }

    /** Starts music track n (/sound_trackN.mid, looped) if sound is on; -1 only stops the music. */
    public static void setTrack(int n) {
        // Releasing the old clip first keeps at most one music clip loaded; a call with the same
        // track restarts it from the top.
        if (music != null) {
            music.release();
            music = null;
        }

        if (n >= 0 && soundOn) {
            music = ResourceLoader.loadSound(new StringBuffer().append("/sound_track").append(n).append(".mid").toString(), -1);
            if (music != null) {
                music.play((byte) 0);
            }
        }
    }

    /** Index of the space nearest the middle of msg, where it splits into two lines. */
    public static int breakIndex(String msg) {
        // Checks left of the middle before right at each distance, so a tie goes left; with no
        // space at all the middle index itself is returned.
        int mid = msg.length() / 2;
        for (int d = 0; d <= mid; d++) {
            if (mid - d >= 0 && msg.charAt(mid - d) == ' ') {
                return mid - d;
            }
            if (mid + d < msg.length() && msg.charAt(mid + d) == ' ') {
                return mid + d;
            }
        }
        return mid;
    }

    /** A random number from 0 to n-1. */
    public static int random(int n) {
        // n must be positive; Random.nextInt throws IllegalArgumentException for zero or below.
        return rnd.nextInt(n);
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    /**
     * The cast truncates toward zero, so 1608 (just under pi/2) gives 1023, not 1024.
     */
    public static int sin(int angle) {
        return (int) (Math.sin(angle / 1024.0) * 1024.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 1024.0) * 1024.0);
    }

    /**
     * The product must fit in an int before the shift; 2048 * 1536 >> 10 gives 3072, i.e. 2.0 *
     * 1.5 = 3.0.
     */
    public static int mulFix(int a, int b) {
        return a * b >> 10;
    }
}
