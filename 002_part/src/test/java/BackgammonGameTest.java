import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emu.Emu;

/**
 * The game jobs, driven from Main with the phone's keys: play a match against the computer, two
 * players, moves, undo, doubles and resigning; and the move search the computer rests on.
 */
public class BackgammonGameTest {

    private static GameCanvas2 c;

    @BeforeClass
    public static void boot() {
        Emu.start("Main");
        assertTrue(Emu.waitFor(() -> Emu.current() instanceof GameCanvas2, 3000));
        c = (GameCanvas2) Emu.current();
        // A game saved earlier opens the canvas on the continue prompt.
        if (!Emu.waitFor(() -> c.currentMenu != c.continuePrompt, 1000)) {
            Emu.paint();
        }
        if (c.currentMenu == c.continuePrompt) {
            Emu.key(-7); // a game saved by an earlier run: start afresh
        }
    }

    /** Leaves the game loop paused, as the in-game menu does, for whatever runs next. */
    @AfterClass
    public static void pause() {
        c.match.pauseGame();
        // Puts the win target back to 3 after tests that lowered it to 1.
        GameLoop.winTarget = 3;
    }

    /**
     * Waits until what a test left has played out, then pauses the loop as the game menu does, so
     * that no turn of the computer's goes on into the next game.
     */
    @Before
    public void easyAgainstComputer() {
        // Allows 20 s for a computer turn or an animation left by the previous test to finish.
        assertTrue(pump(BackgammonGameTest::waitsForPlayer, 20000));
        c.match.pauseGame();
        // Every test starts as Easy against the computer unless it picks otherwise.
        c.selectItem("Easy", 0);
        GameLoop.winTarget = 3;
        GameLoop.needsRedraw = false;
    }

    /** Waits while the game loop runs (its repaints also play the animations). */
    private static boolean pump(BooleanSupplier cond, long ms) {
        return Emu.waitFor(cond, ms);
    }

    private static int state() {
        return c.match.state;
    }

    /**
     * Whether the loop thread waits for the player: no turn of the computer's, opening roll, end of
     * a game or checker move is under way, and the turn's dice have reached the BoardController.
     */
    private static boolean waitsForPlayer() {
        int s = state();
        // Paused means a checker is still sliding to its point, as MoveAnimator does it.
        if (GameLoop.paused || s == 2 || s == 8 || s == 15) {
            return false;
        } else if (s == 1) {
            return GameCanvas2.twoPlayers && !GameLoop.canPlayerMove;
        } else if (s == 4) {
            // State 4 is side 1 to move and 5 side 2; type 2 is a human, who waits only once the
            // move-generation flag is cleared.
            return c.match.player1Type == 2 && !(Boolean) Emu.get(c.match, "needsMoveGen");
        } else if (s == 5) {
            return c.match.player2Type == 2 && !(Boolean) Emu.get(c.match, "needsMoveGen2");
        }
        return true;
    }

    /**
     * Presses a key until what it does has happened, as a player presses again a key that the game
     * dropped (it drops keys while a checker moves).
     */
    private static void press(int key, BooleanSupplier done) {
        repeat(() -> Emu.key(key), done);
    }

    /** Does the action again while what it does has not happened yet. */
    private static void repeat(Runnable action, BooleanSupplier done) {
        // The check runs both before and after the action, so the action is never repeated once it
        // has taken effect.
        assertTrue(pump(() -> {
            if (!done.getAsBoolean()) {
                action.run();
            }
            return done.getAsBoolean();
        }, 5000));
    }

    /** Starts a match as the title's Start does, or as the menu's when the title is gone. */
    private static void start() {
        if (c.pendingTap) {
            press(-6, () -> !c.pendingTap);
        } else if (GameCanvas2.twoPlayers) {
            // Both sides human (type 2).
            c.match.startGame(2, 2, 1);
        } else {
            c.selectItem("START GAME", -1);
        }
    }

    /** Starts a match and rolls for who begins. */
    private static void newGame() {
        start();
        until(() -> state() == 7);
        press(-6, () -> state() != 7);
        // Allows 8 s for the opening roll to play out and for one side to get the turn.
        assertTrue(pump(() -> (state() == 4 || state() == 5) && !GameLoop.paused, 8000));
    }

    /** Waits for the human's turn and reveals the dice with the Roll key. */
    private static void humanTurn() {
        assertTrue(pump(() -> {
            // States 16 to 18 are prompts that the -6 key dismisses.
            if (state() == 16 || state() == 17 || state() == 18) {
                Emu.key(-6);
            }
            return state() == 4 && Backgammon.turn == 1 && waitsForPlayer();
        }, 15000));
        // canPlayerMove shows that the roll has reached the player.
        press(-6, () -> GameLoop.canPlayerMove);
    }

    /** One step with FIRE: select the hovered checker, then move it to the offered point. */
    private static void fireMove() {
        BoardController h = c.match.inputHandler;
        int moves = h.moveCount;
        int turn = Backgammon.turn;
        int s = state();
        // The first FIRE selects; it is done once a checker is selected or the state has moved on.
        press(-5, () -> h.selected != -1 || state() != s);
        // The second FIRE plays the step; the last step of a turn changes the turn or the state.
        press(-5, () -> h.moveCount != moves || Backgammon.turn != turn || state() != s);
        // Waits for the checker to land before the next key.
        assertTrue(pump(() -> !GameLoop.paused, 3000));
    }

    /** Waits for what a key press does (keys reach the canvas through the event thread). */
    private static void until(BooleanSupplier cond) {
        assertTrue(pump(cond, 3000));
    }

    private static int count(int sign) {
        int n = 0;
        for (int i = 0; i < 24; i++) {
            if (Backgammon.liveBoard[i] * sign > 0) {
                n += Backgammon.liveBoard[i] * sign;
            }
        }
        // A full side totals 15, for example 13 on points, 1 on the bar and 1 borne off.
        return n + Backgammon.liveBoard[sign > 0 ? 24 : 25] + Backgammon.liveBoard[sign > 0 ? 26 : 27];
    }

    /** Pips still to go for WHITE (1) or BLACK (-1), as the game counts them. */
    private static int pips(int sign) {
        int n = 0;
        for (int i = 0; i < 24; i++) {
            if (Backgammon.liveBoard[i] * sign > 0) {
                // WHITE runs toward 24 and BLACK toward 0, so a WHITE checker on point 20 and a
                // BLACK one on point 3 each have 4 pips to go.
                n += Backgammon.liveBoard[i] * sign * (sign > 0 ? 24 - i : i + 1);
            }
        }
        // Each checker on the bar counts 25 pips.
        return n + 25 * Backgammon.liveBoard[sign > 0 ? 24 : 25];
    }

    @Test
    public void computerPlaysItsTurn() {
        // Reset so that the loop below waits for a BLACK (2) move animated during this test.
        BoardCanvas.movingColor = 0;
        newGame();
        GameLoop.needsRedraw = true; // checkers slide to their points
        humanTurn();
        while (BoardCanvas.movingColor != 2) {
            while (state() == 4) {
                fireMove();
            }
            if (state() == 21) {
                press(-6, () -> state() != 21); // accept the computer's double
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
        tap(() -> c.match.inputHandler.selected != -1);
        tap(() -> c.match.inputHandler.moveCount == 1);
        until(() -> !GameLoop.paused);
        assertEquals(1, c.match.inputHandler.moveCount);
        assertTrue(GameLoop.pointsA < pips);
        // The rest of the turn (two more steps on a double) with FIRE.
        while (state() == 4) {
            fireMove();
        }
        assertEquals(15, count(1));
    }

    /** Taps the left soft box until what it does has happened, as press does with a key. */
    private static void tap(BooleanSupplier done) {
        // (30, 310) is the left soft box at the bottom left of the screen.
        repeat(() -> Emu.tap(30, 310), done);
    }

    @Test
    public void undoAndCancel() {
        newGame();
        humanTurn();
        byte[] start = Backgammon.liveBoard.clone();
        int pips = GameLoop.pointsA;
        fireMove();
        assertFalse(java.util.Arrays.equals(start, Backgammon.liveBoard));
        // '1' undoes the step and is pressed again until the board is back where it started.
        press('1', () -> java.util.Arrays.equals(start, Backgammon.liveBoard));
        assertEquals(pips, GameLoop.pointsA);
        assertEquals(0, c.match.inputHandler.moveCount);
        // A selection is cancelled with the right soft key, which leaves the dice untouched.
        press(-5, () -> c.match.inputHandler.selected != -1);
        until(() -> GameLoop.hasLastMove); // the selection is drawn
        press(-7, () -> c.match.inputHandler.selected == -1);
        assertEquals(4, state());
        assertArrayEquals(start, Backgammon.liveBoard);
    }

    @Test
    public void twoPlayersShareThePhone() {
        c.selectItem("2 Players", 0);
        start();
        until(() -> state() == 1);
        press(-6, () -> GameLoop.canPlayerMove); // a key press rolls for who begins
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
        press(-6, () -> GameLoop.canPlayerMove);
    }

    /** Puts a position on the board in place of the opening one, as setupBoard lays it out. */
    private static void position(byte[] board) {
        for (int i = 0; i < 28; i++) {
            // All three boards and the pip counts get the position, so none of them still holds
            // the opening one.
            Backgammon.liveBoard[i] = Backgammon.savedBoard[i] = Backgammon.startBoard[i] = board[i];
        }
        GameLoop.pointsA = GameLoop.savedPointsA = GameLoop.savedPointsA2 = pips(1);
        GameLoop.pointsB = GameLoop.savedPointsB = GameLoop.savedPointsB2 = pips(-1);
    }

    /** Whether anything is drawn on the board's ground between these rows, across the middle. */
    private static boolean inkIn(Image screen, int y0, int y1) {
        // The first pixel of row y0 is taken as the ground colour.
        int ground = Emu.pixel(screen, 0, y0);
        for (int y = y0; y < y1; y++) {
            for (int x = 40; x < 200; x++) {
                if (Emu.pixel(screen, x, y) != ground) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Swaps the dice's random source; one that always gives 0 makes every chance come true. */
    private static Random random(Random r) throws Exception {
        // rng is static, so the swap holds for every game until it is restored, hence the finally
        // blocks.
        Field f = Backgammon.class.getDeclaredField("rng");
        f.setAccessible(true);
        Random old = (Random) f.get(null);
        f.set(null, r);
        return old;
    }

    @Test
    public void wholeGameAgainstHardComputerEndsTheMatch() {
        c.selectItem("Hard", 0);
        GameLoop.winTarget = 1;
        int rounds = GameLoop.level3Rounds;
        start();
        until(() -> state() == 7);
        // The prompt saying who plays which colour shows in the strip above the board.
        assertTrue(inkIn(Emu.paint(), 4, 16));
        // Both sides are bearing off their last four checkers.
        byte[] end = new byte[28];
        // Each side has 2 + 2 + 11 = 15: WHITE (positive) on 20 and 22, BLACK (negative) on 1 and
        // 3.
        end[20] = 2;
        end[22] = 2;
        end[26] = 11;
        end[1] = -2;
        end[3] = -2;
        end[27] = 11;
        position(end);
        press(-6, () -> state() != 7);
        assertTrue(pump(() -> {
            if (state() == 16 || state() == 17 || state() == 18 || state() == 7) {
                Emu.key(-6);
            } else if (state() == 4 && Backgammon.turn == 1 && !GameLoop.paused) {
                if (GameLoop.canPlayerMove) {
                    fireMove();
                } else {
                    Emu.key(-6);
                }
            }
            return state() == 22;
        }, 40000));
        // One side has borne off all fifteen; the loser had borne off some, so a single game.
        assertTrue(Backgammon.liveBoard[26] == 15 || Backgammon.liveBoard[27] == 15);
        assertEquals(1, c.match.lastPoints);
        assertEquals(1, GameLoop.playerScore + GameLoop.aiScore);
        // A player with no name set is shown as Noname.
        assertEquals(GameLoop.playerScore == 0 ? "AI" : c.userName.equals("") ? "Noname" : c.userName,
                c.match.winnerName);
        // Finishing a game at Hard counts one more round.
        assertEquals(rounds + 1, GameLoop.level3Rounds);
        press(-6, () -> state() == 6); // back to the title
        assertFalse(GameLoop.gameStarted);
    }

    @Test
    public void doubleOfferedAcceptedThenComputersDoubleDeclined() throws Exception {
        newGame();
        turnBeforeRoll();
        press(-7, () -> menuOn("Double")); // the game menu opens on Double
        Emu.key(-6); // the computer, not losing, takes it
        until(() -> c.match.cubeValue == 2);
        assertEquals(2, GameLoop.doubleState);
        assertEquals(4, state());
        press(-6, () -> GameLoop.canPlayerMove); // roll
        Random old = random(new Random() {
            // Only the no-argument nextInt is replaced; java.util.Random's nextInt(bound) draws
            // from next and stays random.
            public int nextInt() {
                return 0;
            }
        });
        try {
            while (state() == 4) {
                fireMove();
            }
            until(() -> state() == 21 || state() == 16);
            if (state() == 16) {
                press(-6, () -> state() != 16); // the rest of the dice can't be played
            }
            until(() -> state() == 21); // the computer redoubles
        } finally {
            random(old);
        }
        int ai = GameLoop.aiScore;
        press(-7, () -> GameLoop.aiScore == ai + 2); // declined: the computer takes the cube's points
        assertEquals(2, c.match.lastPoints);
        assertEquals("AI", c.match.winnerName);
        // Next game: the computer, losing (on its bar while the player bears off), refuses.
        assertTrue(pump(() -> state() == 7, 5000));
        press(-6, () -> state() != 7);
        turnBeforeRoll();
        Backgammon.liveBoard[26] = 1;
        Backgammon.liveBoard[25] = 1;
        int player = GameLoop.playerScore;
        press(-7, () -> menuOn("Double"));
        Emu.key(-6);
        until(() -> GameLoop.playerScore == player + 1);
        assertEquals(1, c.match.lastPoints);
        assertEquals(c.userName.equals("") ? "Noname" : c.userName, c.match.winnerName);
    }

    /** Whether the game menu is open on this item. */
    private static boolean menuOn(String item) {
        // String literals are interned, so == holds only while the menu keeps these same literals.
        return state() == 6 && item == c.currentMenu[c.menuIndex];
    }

    /** Plays on to a turn of the player's that starts with the dice still to roll. */
    private static void turnBeforeRoll() {
        do {
            humanTurnStart();
            if (GameLoop.canPlayerMove) {
                while (state() == 4) {
                    fireMove();
                }
            }
        } while (GameLoop.canPlayerMove || state() != 4);
        assertTrue(pump(() -> GameLoop.doubled, 2000));
    }

    @Test
    public void resignScoresByKindAndMatchResignEndsIt() {
        newGame();
        humanTurn();
        press(-7, () -> menuOn("Resign")); // after the roll the menu skips Double
        Emu.key(-6);
        until(() -> "Cube" == c.currentMenu[c.menuIndex]);
        Emu.key(-2);
        until(() -> "Mars" == c.currentMenu[c.menuIndex]);
        Emu.key(-6);
        until(() -> GameLoop.aiScore == 2);
        assertEquals("AI", c.match.winnerName);
        // The next game of the match starts by itself and keeps the score.
        assertTrue(pump(() -> state() == 7, 5000));
        assertEquals(2, GameLoop.aiScore);
        int aiWins = GameLoop.level1AiWins;
        press(-7, () -> menuOn("Resign"));
        Emu.key(-6);
        until(() -> "Cube" == c.currentMenu[c.menuIndex]);
        Emu.key(-2);
        // Three downs from Cube reach Match.
        Emu.key(-2);
        Emu.key(-2);
        until(() -> "Match" == c.currentMenu[c.menuIndex]);
        Emu.key(-6);
        assertTrue(pump(() -> state() == 22, 3000));
        // Resigning the match gives the computer the whole win target.
        assertEquals(GameLoop.winTarget, GameLoop.aiScore);
        assertEquals(0, GameLoop.playerScore);
        assertEquals(aiWins + 1, GameLoop.level1AiWins);
        press(-6, () -> state() == 6);
    }

    @Test
    public void moveSearchEntersFromTheBarAndFindsNoMoveOnAClosedBoard() {
        c.match.pauseGame(); // the loop stays out of the way
        Backgammon game = new Backgammon();
        // BLACK enters on a double 2 and may go on with the checker that entered.
        byte[] b = new byte[28];
        b[25] = 1;
        b[13] = -2;
        b[5] = -12;
        b[0] = 2;
        b[23] = 13;
        position(b);
        Backgammon.turn = 2;
        Backgammon.canHit = false; // as at the start of the computer's turn
        // A double gives four steps, so every entry has four.
        Backgammon.dice[0] = Backgammon.dice[1] = 2;
        MoveList list = game.generateMoves();
        assertTrue(list.count > 0);
        byte[] move = new byte[16];
        boolean onFromEntry = false;
        for (int i = 0; i < list.count; i++) {
            assertEquals(4, list.stepCount(i));
            list.copyEntry(i, move);
            assertEquals(25, move[0]);
            assertEquals(22, move[1]);
            // A second step from 22 to 20 shows the checker that entered moving on.
            onFromEntry |= move[4] == 22 && move[5] == 20;
        }
        assertTrue(onFromEntry);
        assertFalse(GameLoop.paused); // the search moved nothing on the live board
        // On 6-6 with point 6 made against it, the entered checker goes on once, not twice.
        b = new byte[28];
        b[25] = 1;
        b[27] = 14;
        b[6] = 2;
        b[23] = 13;
        position(b);
        Backgammon.turn = 2;
        Backgammon.dice[0] = Backgammon.dice[1] = 6;
        list = game.generateMoves();
        assertEquals(1, list.count);
        list.copyEntry(0, move);
        // It enters from 25 to 18 on one 6 and goes 18 to 12 on the next; two WHITE checkers hold
        // point 6, so the third step stays unused.
        assertArrayEquals(new byte[] {25, 18, 18, 12, -127}, new byte[] {move[0], move[1], move[4], move[5], move[8]});
        // BLACK on the bar against six made points can't move: the computer passes.
        b = new byte[28];
        b[25] = 1;
        for (int p = 18; p < 24; p++) {
            b[p] = 2;
        }
        b[0] = 3;
        // Entry on 3 or 5 would land on 21 or 19, and both are held by two WHITE checkers.
        b[5] = -14;
        position(b);
        Backgammon.turn = 2;
        Backgammon.dice[0] = 3;
        Backgammon.dice[1] = 5;
        AiPlayer ai = new AiPlayer();
        ai.setup(3, 2);
        assertEquals(null, ai.chooseMoves(game));
        // Off the bar it plays both dice, 3 and 5, toward its home in board coordinates.
        b[25] = 0;
        b[10] = -1;
        position(b);
        move = ai.chooseMoves(game);
        assertEquals(-127, move[8]);
        // The first step starts from a point holding BLACK (negative) checkers.
        assertTrue(Backgammon.liveBoard[move[0]] < 0);
        // Both steps run toward 0 and add up to 3 + 5 = 8 pips.
        assertEquals(8, move[0] - move[1] + move[4] - move[5]);
        // WHITE's search while a step still lands (paused) charges no trial hit to BLACK.
        b = new byte[28];
        b[0] = 2;
        b[2] = -1;
        b[5] = -14;
        b[26] = 13;
        position(b);
        Backgammon.turn = 1;
        Backgammon.dice[0] = 1;
        Backgammon.dice[1] = 2;
        Backgammon.blackHitFlag = false;
        // Paused as while a step lands, and set back in finally so the loop runs again for the
        // later tests.
        GameLoop.paused = true;
        try {
            assertTrue(game.generateMoves().count > 0);
        } finally {
            GameLoop.paused = false;
        }
        assertFalse(Backgammon.blackHitFlag);
        assertEquals(pips(-1), GameLoop.pointsB);
    }

    @Test
    public void playerOnSideTwoWinsAgainstTheComputer() {
        c.match.startGame(1, 2, 1); // the computer plays side 1, the player side 2
        byte[] end = new byte[28];
        // Slot 27 already holds 15, and the other side has 14 off plus one on point 20; the
        // asserts expect one point.
        end[20] = 1;
        end[26] = 14;
        end[27] = 15;
        position(end);
        Backgammon.turn = 2;
        c.match.playTurn(1, 0L); // side 2 has borne off its last checker
        assertEquals(1, c.match.lastWinPoints);
        assertEquals(1, GameLoop.playerScore);
        assertEquals(0, GameLoop.aiScore);
        assertEquals(c.userName.equals("") ? "Noname" : c.userName, c.match.winnerName);
    }

    /** Waits for the start of the human's turn, answering the prompts on the way. */
    private static void humanTurnStart() {
        assertTrue(pump(() -> {
            if (state() == 16 || state() == 17 || state() == 18) {
                Emu.key(-6);
            } else if (state() == 21) {
                Emu.key(-6);
            }
            return state() == 4 && Backgammon.turn == 1 && waitsForPlayer();
        }, 15000));
    }
}
