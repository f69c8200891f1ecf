package kry;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import emu.Emu;

/**
 * Test helper: starts the shooter in the harness and runs its loop. The game waits for each tick
 * to be painted before the next, and the harness paints only on request, so ticks() paints.
 */
final class KryDriver {
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private KryDriver() {
    }

    /** Starts the MIDlet and waits for the main menu. */
    static GameScreen start() {
        Emu.start("kry.Kry");
        // Waits up to 8000 ms until loading is done, baseState is 0 and the menu shows five items.
        if (!Emu.waitFor(() -> Emu.current() instanceof GameScreen && !(Boolean) Emu.get(Emu.current(), "loading") && BaseScreen.baseState == 0 && Menu.itemLabels.length == 5, 8000)) {
            throw new AssertionError("no main menu");
        }
        return (GameScreen) Emu.current();
    }

    /** Ends the MIDlet as the phone would, which stops the game's loop. */
    static void finish() {
        try {
            Emu.access().destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Paints and waits, ms milliseconds long, so the game loop runs. */
    static void ticks(long ms) {
        // The condition never holds, so until runs for the full ms.
        until(() -> false, ms);
    }

    /** Runs the game loop until the condition holds, at most ms milliseconds; tells whether it held. */
    static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            Emu.paint();
            Emu.sleep(10);
        }
        // Checked once more after the loop, so a condition met on the last paint still counts.
        return done.getAsBoolean();
    }

    /** Runs until the game is in the given state (1 playing, 2 level banner, 3 game over, 4 cleared). */
    static void untilState(GameScreen gs, int state, long ms) {
        if (!until(() -> ((Integer) Emu.get(gs, "state")).intValue() == state, ms)) {
            throw new AssertionError("state " + Emu.get(gs, "state") + ", not " + state);
        }
    }

    /**
     * Presses a key and lets the loop act on it before letting go: the emulator hands keys on from
     * its own thread, later than a fixed wait may allow.
     */
    static void key(int code) {
        GameScreen gs = (GameScreen) Emu.current();
        Emu.press(code);
        // Waits for the press to show in either keyState or keysNew, then for keysNew to clear
        // once the loop has taken it. A timeout is not an error; the key is released anyway.
        Emu.waitFor(() -> BaseScreen.keyState != 0 || ((Integer) Emu.get(gs, "keysNew")).intValue() != 0, 300);
        until(() -> ((Integer) Emu.get(gs, "keysNew")).intValue() == 0, 2000);
        ticks(40);
        Emu.release(code);
        // The next key press starts only after the release has shown.
        Emu.waitFor(() -> BaseScreen.keyState == 0, 300);
    }

    /** From the main menu: Play, then New game; waits for play. */
    static void play(GameScreen gs) {
        // The first press picks Play and the second picks New game.
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        untilState(gs, 1, 8000);
    }

    /** Starts the MIDlet and a new game, and waits for play. */
    static GameScreen play() {
        GameScreen gs = start();
        play(gs);
        return gs;
    }

    static Vector sprites(GameScreen gs) {
        return (Vector) Emu.get(gs, "sprites");
    }
}
