import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import emu.Emu;

/** Job 2: playing a level of the board puzzle game, and the push rules it rests on. */
public class PenguinPlayTest {

    /**
     * Runs after every test, passed or failed, so each test starts from its own fresh launch.
     */
    @After
    public void tearDown() {
        PenguinDriver.finish();
    }

    /**
     * Starts level 1 with the penguin at column 0, row 9, walks to the ladder at column 1 and
     * climbs to row 7. Rows count down going up, and both tests play from that ledge.
     */
    private static void toLedge() {
        PenguinDriver.firstStartToMenu();
        PenguinDriver.play();
        assertEquals(0, PenguinDriver.col());
        assertEquals(9, PenguinDriver.row());
        PenguinDriver.act(54, () -> PenguinDriver.col() == 1, "a walk right");
        PenguinDriver.act(50, () -> PenguinDriver.row() == 7, "the climb up the ladder");
    }

    @Test
    public void walkClimbTakeDropAndPushTheKingOffLast() {
        toLedge();
        PenguinDriver.act(54, () -> PenguinDriver.col() == 2, "a walk right");
        PenguinDriver.act(54, () -> PenguinDriver.col() == 3, "a walk right");
        // The take is seen on the cursor: its "carried" field turns non-null, and the drop below
        // turns it null again.
        PenguinDriver.act(53, () -> Emu.get(PenguinDriver.cursor(), "carried") != null, "the take");
        PenguinDriver.act(54, () -> PenguinDriver.col() == 4, "a walk right");
        PenguinDriver.act(54, () -> PenguinDriver.col() == 5, "a walk right");
        PenguinDriver.act(53, () -> Emu.get(PenguinDriver.cursor(), "carried") == null, "the drop");
        // Piece 0 is the penguin. After the drop it stands at column 5, the place it later slides
        // from.
        Object penguin = ((Object[]) Emu.get(PenguinDriver.level(), "pieces"))[0];
        assertEquals(5, PenguinDriver.num(penguin, "posX"));
        // Facing 3 is left and 7 is right. The first key in a new direction only turns, so a walk
        // left needs a second key 52.
        PenguinDriver.act(52, () -> PenguinDriver.num(PenguinDriver.cursor(), "facing") == 3, "a turn left");
        PenguinDriver.act(52, () -> PenguinDriver.col() == 4, "a walk left");
        PenguinDriver.act(54, () -> PenguinDriver.num(PenguinDriver.cursor(), "facing") == 7, "a turn right");
        // The push: the penguin slides into the king, which falls off the ledge and stops last.
        Emu.key(-7);
        PenguinDriver.waitLevel(3);
        assertTrue(PenguinDriver.flag(PenguinDriver.level(), "won"));
    }

    @Test
    public void pushingNothingPlaysOnAndPushingTheKingAloneLosesUntilRetry() {
        toLedge();
        // Facing the empty cell left of the ladder top: the swing ends and play goes on.
        PenguinDriver.act(52, () -> PenguinDriver.num(PenguinDriver.cursor(), "facing") == 3, "a turn left");
        // The condition is always true, so act only sends the key; the state check on the next
        // line is what tests the outcome.
        PenguinDriver.act(-7, () -> true, "a push of nothing");
        assertEquals(1, PenguinDriver.levelState());
        PenguinDriver.act(54, () -> PenguinDriver.num(PenguinDriver.cursor(), "facing") == 7, "a turn right");
        // to is copied to a final local because a lambda may only capture effectively final
        // variables, and c changes every turn.
        for (int c = 2; c <= 5; c++) {
            final int to = c;
            PenguinDriver.act(54, () -> PenguinDriver.col() == to, "a walk right");
        }
        // The king falls while the penguin never moved: the level is lost.
        Emu.key(-7);
        PenguinDriver.waitLevel(3);
        assertFalse(PenguinDriver.flag(PenguinDriver.level(), "won"));
        // RETRY puts the board back as it stood before the push.
        PenguinDriver.must(Emu.waitFor(() -> PenguinDriver.flag(PenguinDriver.level(), "messageShown"), 4000), "the result");
        Emu.key(-6);
        PenguinDriver.waitLevel(1);
        // Piece 1 is the king. Column 6, row 7 is where it stood before the push.
        Object king = ((Object[]) Emu.get(PenguinDriver.level(), "pieces"))[1];
        assertEquals(6, PenguinDriver.num(king, "posX"));
        assertEquals(7, PenguinDriver.num(king, "posY"));
    }
}
