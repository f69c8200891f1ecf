import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;

/** The game jobs, driven from Main with the phone's keys: play, two players, undo, double, resign. */
public class BackgammonGameTest {

    private static GameCanvas2 c;

    @BeforeClass
    public static void boot() {
        Emu.start("Main");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas2, 3000));
        c = (GameCanvas2) Emu.current();
        if (!Emu.waitFor(() -> c.currentMenu != c.continuePrompt, 1000)) {
            Emu.paint();
        }
    }

    @Before
    public void easyAgainstComputer() {
        pump(() -> !GameLoop.paused, 5000);
        c.selectItem("Easy", 0);
        GameLoop.needsRedraw = false;
    }

    /** Waits while the game loop runs (its repaints also play the animations). */
    private static boolean pump(BooleanSupplier cond, long ms) {
        return Emu.waitFor(cond, ms);
    }

    private static int state() {
        return c.match.state;
    }

    /** Starts a match as the title's Start does, and rolls for who begins. */
    private static void newGame() {
        if (c.pendingTap) {
            Emu.key(-6);
        } else {
            c.selectItem("START GAME", -1);
        }
        assertTrue(pump(() -> state() == 7, 2000));
        Emu.key(-6);
        assertTrue(pump(() -> (state() == 4 || state() == 5) && !GameLoop.paused, 8000));
    }

    /** Waits for the human's turn and reveals the dice with the Roll key. */
    private static void humanTurn() {
        assertTrue(pump(() -> {
            if (state() == 17 || state() == 16) {
                Emu.key(-6);
            }
            return state() == 4 && Backgammon.turn == 1 && !GameLoop.paused;
        }, 15000));
        if (!GameLoop.canPlayerMove) {
            Emu.key(-6);
        }
        assertTrue(GameLoop.canPlayerMove);
    }

    /** One step with FIRE: select the hovered checker, then move it to the offered point. */
    private static void fireMove() {
        Emu.key(-5);
        Emu.key(-5);
        pump(() -> !GameLoop.paused, 3000);
    }

    private static int count(int sign) {
        int n = 0;
        for (int i = 0; i < 24; i++) {
            if (Backgammon.board3[i] * sign > 0) {
                n += Backgammon.board3[i] * sign;
            }
        }
        return n + Backgammon.board3[sign > 0 ? 24 : 25] + Backgammon.board3[sign > 0 ? 26 : 27];
    }

    /** Pips still to go for WHITE (1) or BLACK (-1), as the game counts them. */
    private static int pips(int sign) {
        int n = 0;
        for (int i = 0; i < 24; i++) {
            if (Backgammon.board3[i] * sign > 0) {
                n += Backgammon.board3[i] * sign * (sign > 0 ? 24 - i : i + 1);
            }
        }
        return n + 25 * Backgammon.board3[sign > 0 ? 24 : 25];
    }

    @Test
    public void computerPlaysItsTurn() {
        BoardCanvas.movingColor = 0;
        newGame();
        GameLoop.needsRedraw = true; // checkers slide to their points
        humanTurn();
        while (BoardCanvas.movingColor != 2) {
            while (state() == 4) {
                fireMove();
            }
            if (state() == 21) {
                Emu.key(-6); // accept the computer's double
            }
            humanTurn();
        }
        // The computer's steps went through the animation, which keeps its pip count.
        assertEquals(pips(-1), GameLoop.pointsB);
        assertEquals(pips(1), GameLoop.pointsA);
        assertEquals(15, count(-1));
        assertEquals(15, count(1));
    }

    @Test
    public void playerMovesWithKeysAndTouch() {
        newGame();
        humanTurn();
        int pips = GameLoop.pointsA;
        // Touch: the left soft box selects the hovered checker, the right arrow box moves the
        // cursor, and the box again plays the step.
        Emu.tap(30, 310);
        assertNotEquals(-1, c.match.inputHandler.selected);
        Emu.tap(30, 310);
        pump(() -> !GameLoop.paused, 3000);
        assertEquals(1, c.match.inputHandler.moveCount);
        assertTrue(GameLoop.pointsA < pips);
        fireMove();
        assertTrue(state() != 4);
        assertEquals(15, count(1));
    }

    @Test
    public void undoAndCancel() {
        newGame();
        humanTurn();
        byte[] start = Backgammon.board3.clone();
        int pips = GameLoop.pointsA;
        fireMove();
        assertFalse(java.util.Arrays.equals(start, Backgammon.board3));
        Emu.key('1');
        assertArrayEquals(start, Backgammon.board3);
        assertEquals(pips, GameLoop.pointsA);
        assertEquals(0, c.match.inputHandler.moveCount);
        // A selection is cancelled with the right soft key, which leaves the dice untouched.
        Emu.key(-5);
        assertNotEquals(-1, c.match.inputHandler.selected);
        Emu.key(-7);
        assertEquals(-1, c.match.inputHandler.selected);
        assertEquals(4, state());
        assertArrayEquals(start, Backgammon.board3);
    }

    @Test
    public void twoPlayersShareThePhone() {
        c.selectItem("2 Players", 0);
        if (c.pendingTap) {
            Emu.key(-6); // Start on the title
        } else {
            c.match.startGame(2, 2, 1); // what Start does in two-player mode
        }
        assertEquals(1, state());
        Emu.key(-6); // a key press rolls for who begins
        assertTrue(pump(() -> (state() == 4 || state() == 5) && !GameLoop.paused, 8000));
        assertEquals(2, c.match.player1Type);
        assertEquals(2, c.match.player2Type);
        int side = Backgammon.turn;
        while ((state() == 4 || state() == 5) && Backgammon.turn == side) {
            fireMove();
        }
        // The turn passes to the other player, who rolls with a key of his own.
        assertEquals(3 - side, Backgammon.turn);
        assertFalse(GameLoop.canPlayerMove);
        Emu.key(-6);
        assertTrue(GameLoop.canPlayerMove);
        c.selectItem("Easy", 0);
    }
}
