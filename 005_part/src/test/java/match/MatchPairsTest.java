package match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import emu.Emu;

/**
 * The pairs puzzle run from its MIDlet. After the first level is dealt the test stops the frame
 * thread (as a suspend does) and runs the host's frames itself, so the play is fast and exact.
 */
public class MatchPairsTest {

    /**
     * The values of MIDP's GameCanvas RIGHT_PRESSED, DOWN_PRESSED and FIRE_PRESSED bits, written
     * straight into GameCanvas.keys.
     */
    private static final int RIGHT = 32, DOWN = 64, FIRE = 256;
    /**
     * ARGB pixels expected at a cell's centre: the first and second level's photo under a matched
     * pair, and a turned-back tile.
     */
    private static final int PHOTO1 = 0xFFE0C080, PHOTO2 = 0xFF80C0E0, TILE = 0xFF5A6478;

    private static GameCanvas canvas;

    // ---- driving the game ----

    private static void boot(boolean stepped) {
        // These statics outlive a test in the same JVM, so each boot resets them.
        GameUtil.soundOn = true;
        GameUtil.vibrateOn = true;
        GameUtil.gameState = 0;
        Emu.start("match.MatchMidlet");
        // The first level is dealt on the frame thread, so startApp has started it by then.
        assertTrue(Emu.waitFor(() -> GameUtil.gameState == 6, 5000));
        canvas = (GameCanvas) Emu.current();
        if (stepped) {
            Emu.pauseApp();
        }
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // frame() answers false once the game has ended.
            assertTrue("game ended", canvas.frame());
        }
    }

    private static void until(BooleanSupplier cond) {
        for (int i = 0; i < 3000 && !cond.getAsBoolean(); i++) {
            assertTrue("game ended", canvas.frame());
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Runs frames until the game ends; false if it has not within 3000. */
    private static boolean runToEnd() {
        for (int i = 0; i < 3000; i++) {
            if (!canvas.frame()) {
                return true;
            }
        }
        return false;
    }

    /** One press of the key bits, seen by one frame, then released. */
    private static void hit(int bits) {
        GameCanvas.keys = bits;
        frames(2);
    }

    /** A real key of the phone, pressed and released, then the frames that see it. */
    private static void key(int code) {
        Emu.key(code);
        frames(2);
    }

    private static void toReady() {
        until(() -> MatchGame.phase == 7 && (Byte) get("subState") == 2);
    }

    private static void play() {
        toReady();
        hit(FIRE);
        until(() -> MatchGame.phase == 5);
    }

    private static void moveTo(int idx) {
        // Only right and down are pressed; the cursor wraps at the edges, so every cell is
        // reached. Tile 13 is column 3, row 2.
        while ((Integer) get("cursorCol") != idx % 5) {
            hit(RIGHT);
        }
        while ((Integer) get("cursorRow") != idx / 5) {
            hit(DOWN);
        }
    }

    /** Moves to a tile, flips it and waits until it is shown or judged. */
    private static void flip(int idx) {
        moveTo(idx);
        hit(FIRE);
        until(() -> state()[idx] != 5 && MatchGame.phase != 6);
    }

    private static void pair(int a, int b) {
        flip(a);
        flip(b);
        until(() -> state()[a] != 6 && state()[b] != 6);
    }

    private static byte[] state() {
        return (byte[]) get("tileState");
    }

    private static byte[] type() {
        return (byte[]) get("tileType");
    }

    private static int find(int t, int after) {
        // For a paired type, passing the first hit as after finds its twin; -1 when there is none.
        for (int i = after + 1; i < 25; i++) {
            if (type()[i] == t) {
                return i;
            }
        }
        return -1;
    }

    /** Matches the pairs of types from..to-1; the bonus tile stays hidden. */
    private static void match(int from, int to) {
        // Types 0 to 11 fill two cells each and type 12 the single bonus cell: 12 × 2 + 1 = 25.
        for (int t = from; t < to; t++) {
            int a = find(t, -1);
            pair(a, find(t, a));
        }
    }

    /** The message shown, its two lines joined where it was split; null if none. */
    private static String message() {
        if ((Integer) get("msgState") == -1) {
            return null;
        }
        String second = (String) get("msgLine2");
        return get("msgLine1") + (second.length() == 0 ? "" : " " + second);
    }

    private static boolean shows(int text) {
        return GameUtil.texts[text].equals(message());
    }

    private static Object get(String name) {
        return Emu.get(MatchGame.class, name);
    }

    private static void set(String name, Object value) {
        Emu.set(MatchGame.class, name, value);
    }

    private static int cellPixel(int idx) {
        Image img = Emu.paint();
        // Cells are 48 px squares with the board 80 px down; tile 7 samples (2 × 48 + 24, 80 + 48
        // + 24) = (120, 152).
        return Emu.pixel(img, idx % 5 * 48 + 24, 80 + idx / 5 * 48 + 24);
    }

    // ---- jobs ----

    /** Job 1: the MIDlet's own loop brings the level up; the cursor wraps, a miss turns back, a pair uncovers the photo. */
    @Test
    public void playsATimedLevel() {
        // Cleared so the wait below cannot pass on a phase left over from an earlier test.
        MatchGame.phase = -1;
        boot(false);
        assertTrue(Emu.waitFor(() -> MatchGame.phase == 7, 10000));
        Emu.pauseApp();
        play();
        // The first level allows 160 s, give or take 2 s of play.
        assertEquals(160000, (long) (MatchGame.deadline - System.currentTimeMillis()), 2000);

        // From the top-left cell, -3 then -1 wrap the cursor to column 4, row 4.
        key(-3);
        key(-1);
        assertEquals(4, get("cursorCol"));
        assertEquals(4, get("cursorRow"));

        int a = find(0, -1);
        int miss = find(1, -1);
        moveTo(a);
        key(-5);
        until(() -> state()[a] == 1);
        flip(miss);
        until(() -> state()[a] == 0 && state()[miss] == 0);

        int b = find(0, a);
        pair(a, b);
        assertEquals(2, state()[a]);
        assertEquals(2, state()[b]);
        until(() -> (Integer) get("sparkActive") == 0 && MatchGame.phase == 5);
        assertEquals(PHOTO1, cellPixel(a));
        assertEquals(TILE, cellPixel(miss));
    }

    /** Job 2: the bonus tile is only shown at first, then adds 40 s; hidden at a win it adds 80 s. */
    @Test
    public void bonusTileAddsTime() {
        boot(true);
        play();
        int bonus = find(12, -1);
        long before = MatchGame.deadline;
        flip(bonus);
        assertTrue(shows(18));
        until(() -> state()[bonus] == 0);
        assertEquals(before, MatchGame.deadline);

        // 10 s left plus the bonus's 40 s gives the expected 50 s.
        MatchGame.deadline = System.currentTimeMillis() + 10000;
        flip(bonus);
        assertTrue(shows(19));
        assertEquals(2, state()[bonus]);
        assertEquals(50000, MatchGame.deadline - System.currentTimeMillis(), 1000);

        // A second game: the bonus is left alone and the win reveals it.
        boot(true);
        play();
        int hidden = find(12, -1);
        match(0, 11);
        // 10 s left at the winning pair plus 80 s for the hidden bonus gives the expected 90 s.
        MatchGame.deadline = System.currentTimeMillis() + 10000;
        match(11, 12);
        assertEquals(11, MatchGame.phase);
        until(() -> state()[hidden] == 2);
        assertTrue(shows(35));
        assertEquals(90000, MatchGame.remaining, 1000);
    }

    /** Job 3: idle play brings an encouragement, repeated misses a hint, and two unmatched tiles swap. */
    @Test
    public void hintsAndSwaps() {
        boot(true);
        play();
        until(() -> message() == null);
        until(() -> message() != null);
        int shown = Arrays.asList(GameUtil.texts).subList(20, 26).indexOf(message());
        assertTrue(message(), shown >= 0);
        until(() -> message() == null);
        set("nextMsgDelay", 100000);

        int a = find(0, -1);
        // Each pair is a miss of type 0 against another type; up to six are tried until a message
        // comes.
        for (int i = 0; i < 6 && message() == null; i++) {
            pair(a, find(1 + i, -1));
        }
        assertTrue(message(), shows(23) || shows(24) || shows(25));

        int matched = find(2, -1);
        pair(matched, find(2, matched));
        // Cloned so the comparison below has the types from before the swap.
        byte[] before = type().clone();
        set("nextEventTime", 0L);
        // With nextEventTime at 0, this one frame starts a swap.
        frames(1);
        int sa = (Integer) get("swapA");
        int sb = (Integer) get("swapB");
        assertTrue(sa >= 0 && sb >= 0 && sa != sb);
        assertNotEquals(2, state()[sa]);
        assertNotEquals(2, state()[sb]);
        // The swap eases from the tile's own cell into the other's, bending most at mid-swap.
        until(() -> (Integer) get("shuffleTimer") == 1);
        assertTrue(Math.abs((Integer) get("swapADx")) + Math.abs((Integer) get("swapADy")) < 12);
        until(() -> (Integer) get("shuffleTimer") == 34);
        // At shuffleTimer 34, tile A is offset by the whole distance between the two cells, 48 px
        // per column or row, within 1 px.
        assertEquals((sb % 5 - sa % 5) * 48, (Integer) get("swapADx"), 1);
        assertEquals((sb / 5 - sa / 5) * 48, (Integer) get("swapADy"), 1);
        until(() -> (Integer) get("swapA") == -1);
        assertEquals(before[sa], type()[sb]);
        assertEquals(before[sb], type()[sa]);
    }

    /** Job 4: GAME_B pauses and holds the clock; the menu resumes, toggles sound and vibration, and quits as a loss. */
    @Test
    public void pauseMenu() {
        boot(true);
        toReady();
        key(-2);
        assertEquals((byte) 0, get("menuSel"));
        key(-5);
        until(() -> MatchGame.phase == 5);
        assertTrue(shows(31));

        key(-7);
        until(() -> MatchGame.phase == 7 && (Byte) get("subState") == 2);
        // While paused the clock is held: 300 ms later the time left still equals remaining within
        // 60 ms.
        long left = MatchGame.remaining;
        Emu.sleep(300);
        frames(1);
        assertEquals(left, MatchGame.deadline - System.currentTimeMillis(), 60);

        key(-2);
        key(-5);
        assertFalse(GameUtil.soundOn);
        key(-2);
        key(-6);
        assertFalse(GameUtil.vibrateOn);
        key(-7);
        until(() -> MatchGame.phase == 5);

        key(-7);
        until(() -> MatchGame.phase == 7 && (Byte) get("subState") == 2);
        key(-2);
        key(-2);
        key(-2);
        // Three presses down from item 0 reach item 3, which quits.
        assertEquals((byte) 3, get("menuSel"));
        key(-5);
        until(() -> MatchGame.phase == 4);
        assertTrue(runToEnd());
        assertEquals(9, MatchGame.phase);
        assertEquals(0, MatchGame.totalScore);
    }

    /** Job 5: a win turns the time left into score and marks a record, then a shorter level with the next photo; a loss ends the game. */
    @Test
    public void winScoresAndLossEnds() {
        boot(true);
        ScoreStore.count = 0;
        play();
        match(0, 12);
        until(() -> SoundClip.playingId == 1 && shows(27));
        until(() -> shows(29));
        int score = MatchGame.totalScore;
        assertEquals(128 * 62, score);

        hit(FIRE);
        until(() -> MatchGame.phase == 1);
        // The second level allows 143 s, 17 s fewer than the first.
        assertEquals(143000, get("timeLimit"));
        play();
        int a = find(0, -1);
        pair(a, find(0, a));
        until(() -> (Integer) get("sparkActive") == 0);
        assertEquals(PHOTO2, cellPixel(a));

        MatchGame.deadline = System.currentTimeMillis();
        until(() -> MatchGame.phase == 11);
        until(() -> SoundClip.playingId == 2 && shows(30));
        until(() -> (Integer) get("msgState") == 3 && (Integer) get("pauseTicks") == 0);
        Image img = Emu.paint();
        // MessageOverlay's bottom-left select prompt covers this pixel while the loss message
        // waits for FIRE.
        assertEquals(0xFF000000, Emu.pixel(img, 1, 317));
        hit(FIRE);
        assertTrue(runToEnd());
        assertEquals(score, MatchGame.totalScore);

        ScoreStore.count = 0;
        // A fresh load from the record store shows the win was saved.
        ScoreStore.load();
        assertEquals(1, ScoreStore.count);
        assertEquals(score, ScoreStore.scores[0]);
    }

    /** A win that stays under the lowest stored score is tallied without the record mark. */
    @Test
    public void noRecordBelowTheTable() {
        boot(true);
        ScoreStore.count = 0;
        ScoreStore.add(1000000);
        // The new MIDlet reloads the table from the record store.
        boot(true);
        assertEquals(1, ScoreStore.count);
        play();
        match(0, 12);
        until(() -> MatchGame.remaining > 0 && (Integer) get("msgState") == 3);
        while (MatchGame.remaining > 0 || (Integer) get("pauseTicks") != 0) {
            // The record mark, text 29, must not appear at any point of the tally.
            assertFalse(shows(29));
            frames(1);
        }
        assertTrue(message().startsWith(GameUtil.texts[28]));
    }
}
