import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emu.Emu;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

/**
 * Drives the platform game's MIDlet for the tests: keys as the phone sends them and the way from a
 * fresh start to the main menu.
 */
final class TpmDriver {
    /**
     * Negative codes are the ones phones send for these game and soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private TpmDriver() {
    }

    /** Presses and releases a key, then gives the game loop time to act on it. */
    static void key(int code) {
        Emu.key(code);
        // 100 ms gives the game loop at least one frame to handle the key.
        Emu.sleep(100);
    }

    static void until(String what, BooleanSupplier condition) {
        // A state's setup frame (stateChanging 1) may load the music and ends by clearing the keys,
        // so keys count only once it is over.
        assertTrue(what, Emu.waitFor(() -> condition.getAsBoolean() && Engine.instance.stateChanging == 0, 8000));
        // The extra 150 ms lets the new state settle before the next key is sent.
        Emu.sleep(150);
    }

    static boolean showsItems(String first) {
        String[] items = TextBox.items;
        return items != null && items.length > 0 && first.equals(items[0]);
    }

    static boolean showsLines(String first) {
        String[] lines = TextBox.lines;
        return lines != null && lines.length > 0 && first.equals(lines[0]);
    }

    /** The colour of the screen's top left corner, as paint leaves it. */
    static int corner() {
        return pixelAt(2, 2);
    }

    static int pixelAt(int x, int y) {
        // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
        return Emu.pixel(Emu.paint(), x, y) & 0xffffff;
    }

    /** Starts the game with no saved settings, as on a first run. */
    static void startFirstRun() {
        if (Engine.instance != null) {
            finish();
        }
        try {
            // Deleting the store makes the game start with its defaults. It throws when there is
            // no store yet, which is fine here.
            RecordStore.deleteRecordStore("GameTest");
        } catch (Exception e) {
            // no record store yet
        }
        Emu.start("TPM");
    }

    /** Starts the game on a first run and answers the language list and the sound prompt. */
    static void startToMainMenu() {
        startFirstRun();
        until("splash", () -> corner() == 0xffffff);
        // Two presses get past the splash screens to the language list.
        key(FIRE);
        key(FIRE);
        // An identity check: the list shown is the very array of language names.
        until("language list", () -> TextBox.items == Display.languageNames);
        key(FIRE);
        until("sound prompt", () -> showsLines("Sound"));
        key(FIRE);
        // With lines cleared, the sound prompt is gone and only the menu is left.
        until("main menu", () -> showsItems("Play") && TextBox.lines == null);
    }

    /** Stops the game loop as destroyApp does (its last frame exits the MIDlet) and waits for it. */
    static void finish() {
        Engine.instance.stopThread();
        // The loop counts as ended once no frame has run for 300 ms; a wait longer than 3 s fails
        // the test.
        assertTrue("game loop ends", Emu.waitFor(() -> System.currentTimeMillis() - Engine.lastFrameTime > 300, 3000));
    }

    /** Moves the menu selection to the row and chooses it. */
    static void choose(int row) {
        // Capping the presses at ten makes an unreachable row fail the assert instead of looping
        // forever.
        for (int i = 0; i < 10 && TextBox.selectedIndex != row; i++) {
            key(TextBox.selectedIndex < row ? DOWN : UP);
        }
        assertEquals("selected row", row, TextBox.selectedIndex);
        key(FIRE);
    }
}
