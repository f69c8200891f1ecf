/**
 * Plays the computer's chosen move on the live board one step at a time. GameLoop calls step on
 * every tick; a step is played only while the loop is not paused, and playing it pauses the loop
 * until BoardCanvas has animated the checker to its point.
 */
public final class MoveAnimator {

    private byte[] moves;

    /** Steps played from the current move array; it restarts with each new array. */
    public int moveCount = 0;

    /** Forgets the move being played. */
    public final void reset() {
        moves = null;
        moveCount = 0;
    }

    /** Plays the next step of moveList on the board once the previous one has landed. */
    public final void step(byte[] moveList, Backgammon board) {
        // Compared by reference, so only a new array restarts at step 0.
        if (moveList != moves) {
            moves = moveList;
            moveCount = 0;
        }
        if (GameLoop.paused || isDone())
            return;
        // BLACK's steps are only recorded for the animation while canHit is set.
        if (Backgammon.getTurn() == 2)
            Backgammon.canHit = true;
        // Step i reads from, to and hit at bytes 4i, 4i+1 and 4i+2; the die index at 4i+3 is not
        // read here.
        board.makeMove(moves[4 * moveCount], moves[4 * moveCount + 1], moves[4 * moveCount + 2]);
        moveCount++;
    }

    /** True once every step is played and the last one has landed. */
    public final boolean isFinished() {
        return isDone() && !GameLoop.paused;
    }

    private boolean isDone() {
        // A move has at most four steps, and a from of -127 ends it early; moveCount >= 4 is
        // checked first so that byte 16 is never read.
        return moves == null || moveCount >= 4 || moves[4 * moveCount] == -127;
    }
}
