/**
 * The computer player. It lets Backgammon.generateMoves list every legal move for the roll, plays
 * each on a copy of the board and keeps the one whose position scores best for its side. Easy
 * weighs the race only and adds chance, Normal also weighs hits, blots and made points, and Hard
 * also guards its home board and drops the blot fear once the sides have crossed over.
 */
public final class AiPlayer {

    private int difficulty = 1;
    private int side = 2;
    /**
     * Scratch buffers reused for every candidate: trial holds a 28-cell board and move one 16-byte
     * entry.
     */
    private byte[] trial = new byte[28];
    private byte[] move = new byte[16];

    /** Sets the level (1 easy, 2 normal, 3 hard) and the side the computer plays (1 or 2). */
    public final void setup(int difficulty, int side) {
        this.difficulty = difficulty;
        this.side = side;
    }

    /**
     * Picks one move for the dice of the side to move, in board coordinates (16 bytes, as in
     * MoveList), or null when no checker can move.
     */
    public final byte[] chooseMoves(Backgammon game) {
        MoveList list = game.generateMoves();
        if (list.count == 0)
            return null;
        int best = 0;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < list.count; i++) {
            list.copyEntry(i, move);
            // A fresh snapshot for each candidate, because applyMoves changes trial.
            game.snapshot(trial);
            game.applyMoves(trial, move);
            int score = evaluate(trial);
            // Strict > keeps the earliest of equally scored moves.
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        // A new array, so that the next call's scratch work cannot overwrite the answer.
        byte[] chosen = new byte[16];
        list.copyEntry(best, chosen);
        return chosen;
    }

    /** Scores a board for this side: higher is better. */
    private int evaluate(byte[] board) {
        int other = side == 1 ? 2 : 1;
        // The board stores side 1 as positive counts and side 2 as negative ones; sign turns both
        // into own counts.
        int sign = side == 1 ? 1 : -1;
        // Slots 24 and 25 are the bars and 26 and 27 the borne-off checkers, for side 1 and side 2
        // in that order.
        int off = board[side == 1 ? 26 : 27];
        int ownBar = board[side == 1 ? 24 : 25];
        int otherBar = board[side == 1 ? 25 : 24];
        // Borne-off checkers and the race come first at every level.
        int score = 40 * off - 2 * Backgammon.weightedPips(board, side)
                - Backgammon.weightedPipsHalf(board, side) - 2 * Backgammon.checkerCount(board, side);
        // Easy returns before any of the terms below.
        if (difficulty <= 1)
            return score + Backgammon.randomBelow(60);
        // Each opposing checker on the bar adds 30 and each own one costs 30; the opponent's
        // weighted pips count in favour.
        score += 30 * otherBar - 30 * ownBar + Backgammon.weightedPips(board, other);
        boolean race = Backgammon.hasCrossedOver(board);
        for (int p = 0; p < 24; p++) {
            int n = sign * board[p];
            if (n >= 2) {
                score += 6;
                if (difficulty >= 3 && isHome(p))
                    score += 6;
            } else if (n == 1 && !(race && difficulty >= 3)) {
                // A lone checker can be hit; one deep in the opponent's reach costs more.
                score -= difficulty >= 3 ? 10 + distanceHome(p) / 2 : 10;
            }
        }
        return score;
    }

    /**
     * Home is points 18–23 for side 1 and 0–5 for side 2.
     */
    private boolean isHome(int point) {
        return side == 1 ? point >= 18 : point <= 5;
    }

    private int distanceHome(int point) {
        return side == 1 ? 24 - point : point + 1;
    }
}
