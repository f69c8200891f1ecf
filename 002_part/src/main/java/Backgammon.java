/*
 * Keeps a backgammon position in shared static byte arrays, rolls dice, tests and applies single
 * steps, and builds the list of plays for the side to move. A board is 28 bytes: points 0 to 23
 * hold positive WHITE counts and negative BLACK counts, and indices 24 to 27 are the WHITE bar,
 * the BLACK bar, the WHITE tray and the BLACK tray. generateMoves copies liveBoard and, for BLACK,
 * mirrors it so that all search code moves WHITE upward. It then enters bar checkers, runs nested
 * searches that fill moves, and mirrors both the board and the list back. The apply methods also
 * charge GameLoop.pointsA and pointsB and hand the first recorded step to the drawing code through
 * pendingTarget, pendingSource and pendingDest. Board, dice and turn are static and shared by all
 * instances, while the search buffers belong to each instance.
 */
import java.util.Random;

public final class Backgammon {
    public static boolean bearingOff = false;
    public static boolean bearingOffTop = false;
    /**
     * 1 means WHITE (positive counts) and 2 means BLACK (negative counts). Move tests, apply
     * methods and pipDistance all branch on it.
     */
    public static int turn;
    /**
     * After a roll, each entry holds a value from 1 to 6.
     */
    public static byte[] dice = new byte[2];
    /**
     * BLACK's bar count at index 25 is stored as a positive number, like WHITE's bar count at
     * index 24.
     */
    public static byte[] liveBoard = new byte[28];
    /**
     * setupBoard fills both savedBoard and startBoard with the opening layout.
     */
    public static byte[] savedBoard = new byte[28];
    public static byte[] startBoard = new byte[28];
    private static Random rng = new Random(System.currentTimeMillis());
    /**
     * Used only by mirrorBoard, so reading the source and writing the result never overlap.
     */
    private byte[] scratch = new byte[28];
    public static int randomValue;
    public static boolean diceRolled = false;
    /**
     * The value -1 means no step has been recorded yet. The first recorded step sets it to its
     * destination, alongside pendingSource and pendingDest.
     */
    public static int pendingTarget = -1;
    /**
     * Each flag lets a hit charge the opponent's points only while it is false, and setting it
     * blocks further charges.
     */
    public static boolean whiteHitFlag = false;
    public static boolean blackHitFlag = false;
    /**
     * When this is false and twoPlayers is off, BLACK steps are applied but never recorded or
     * charged.
     */
    public static boolean canHit = false;
    public static int pendingSource = -1;
    public static int pendingDest = -1;
    /**
     * The die value for each step: two entries are used for a normal roll and four for doubles.
     * generateMoves sets it before any search reads it.
     */
    public byte[] diceMoves = { 0, 0, 0, 0 };
    public byte moveCount = 0;
    public byte[] workBoard = new byte[28];
    public byte[] targetBoard = new byte[28];
    public byte[] scratchBoard2 = new byte[28];
    public byte[] scratchBoard3 = new byte[28];
    public MoveList moves = new MoveList();
    /**
     * Holds one entry as four 4-byte steps (from, to, hit, die index), with -127 in the from byte
     * marking an unused step.
     */
    private byte[] moveBuf = new byte[16];

    /**
     * Turns BLACK's view into WHITE's: point i takes the negated count of point 23 - i, and the
     * bars and trays swap. For example, board[5] = -5 becomes board[18] = 5. Applying it twice
     * restores the board.
     */
    private void mirrorBoard(byte[] board) {
        int i;
        for (i = 0; i < 24; i++)
            scratch[i] = (byte) (-board[24 - i - 1]);
        scratch[24] = board[25];
        scratch[25] = board[24];
        scratch[26] = board[27];
        scratch[27] = board[26];
        for (i = 0; i < 28; i++)
            board[i] = scratch[i];
    }

    public Backgammon() {
        turn = 0;
    }

    /**
     * Reduces the magnitude of a random int modulo 6, and callers add 1 to get a face value. Each
     * call also overwrites randomValue.
     */
    private static int rollDie() {
        randomValue = rng.nextInt();
        return (randomValue < 0 ? -randomValue : randomValue) % 6;
    }

    /**
     * Same reduction as rollDie but modulo limit, so a limit of zero throws ArithmeticException.
     */
    public static int randomBelow(int limit) {
        randomValue = rng.nextInt();
        return (randomValue < 0 ? -randomValue : randomValue) % limit;
    }

    /**
     * Returns true only on a tie, and then leaves turn unchanged. A higher dice[0] gives WHITE the
     * turn and sets canPlayerMove; a lower one gives BLACK the turn. Both decided cases set
     * retryRequested.
     */
    public static boolean rollOpening() {
        dice[0] = (byte) (1 + rollDie());
        dice[1] = (byte) (1 + rollDie());
        diceRolled = true;
        if (dice[0] > dice[1]) {
            turn = 1;
            GameLoop.canPlayerMove = true;
            GameLoop.retryRequested = true;
            return false;
        } else if (dice[0] < dice[1]) {
            turn = 2;
            GameLoop.retryRequested = true;
            return false;
        } else
            return true;
    }

    public static void rollDice() {
        dice[0] = (byte) (1 + rollDie());
        dice[1] = (byte) (1 + rollDie());
    }

    /**
     * Clears all 28 slots, so the bars and trays start empty.
     */
    public static void setupBoard() {
        for (int i = 0; i < liveBoard.length; i++)
            liveBoard[i] = 0;
        // WHITE holds 2 + 5 + 3 + 5 = 15 checkers on 0, 11, 16 and 18. BLACK holds the mirror
        // image on 23, 12, 7 and 5.
        liveBoard[0] = 2;
        liveBoard[5] = -5;
        liveBoard[7] = -3;
        liveBoard[11] = 5;
        liveBoard[12] = -5;
        liveBoard[16] = 3;
        liveBoard[18] = 5;
        liveBoard[23] = -2;
        for (int i = 0; i < savedBoard.length; i++) {
            savedBoard[i] = liveBoard[i];
            startBoard[i] = liveBoard[i];
        }
        // Both saved copies of each side's points take the current totals at setup.
        GameLoop.savedPointsA = GameLoop.savedPointsA2 = GameLoop.pointsA;
        GameLoop.savedPointsB = GameLoop.savedPointsB2 = GameLoop.pointsB;
    }

    /**
     * True when the side to move has no checker on its bar and none outside its home board, which
     * is the condition for bearing off.
     */
    public final boolean isFinished() {
        if (turn == 1)
            return whiteAllHome();
        else
            return blackAllHome();
    }

    /**
     * BLACK's home board is points 0 to 5, so any negative count on 6 to 23, or a BLACK bar
     * checker, fails the test.
     */
    private static boolean blackAllHome() {
        if (liveBoard[25] != 0)
            return false;
        for (int i = 23; i > 5; i--)
            if (liveBoard[i] < 0)
                return false;

        return true;
    }

    /**
     * WHITE's home board is points 18 to 23, so any positive count on 0 to 17, or a WHITE bar
     * checker, fails the test.
     */
    private static boolean whiteAllHome() {
        if (liveBoard[24] != 0)
            return false;
        for (int i = 0; i < 18; i++)
            if (liveBoard[i] > 0)
                return false;

        return true;
    }

    /**
     * Same test as whiteAllHome, but on the given board rather than liveBoard. The search calls it on
     * trial boards.
     */
    private static boolean allHomeOn(byte[] board) {
        if (board[24] != 0)
            return false;
        for (int i = 0; i < 18; i++)
            if (board[i] > 0)
                return false;

        return true;
    }

    /**
     * Tests one WHITE step on the given board. from must hold a WHITE checker. A destination is
     * open when it is empty, holds WHITE, or holds a single BLACK blot (-1). Search callers pass
     * to = 26 for any step that runs past point 23.
     */
    public final boolean canMoveFrom(int from, int to, int die, byte[] board) {
        if (board[from] <= 0)
            return false;
        // From the bar, to is the entry point die - 1, and no home test applies.
        if (from == 24) {
            if (board[to] >= -1)
                return true;
            else
                return false;
        }
        // Bearing off is allowed only when every WHITE checker on the board is already home.
        if (to >= 24) {
            if (allHomeOn(board))
                return canBearOffFrom(from, die, board);
            else
                return false;
        }
        if (board[to] >= -1)
            return true;
        else
            return false;
    }

    /**
     * Callers reach this only when from + die is 24 or more. An exact roll (from == 24 - die, e.g.
     * die 3 from point 21) always bears off. An overshoot is allowed only if no WHITE checker sits
     * on a home point below from. For example, die 6 from point 20 is refused while point 19 holds
     * WHITE.
     */
    private static boolean canBearOffFrom(int from, int die, byte[] board) {
        if (from == 24 - die)
            return true;
        for (int i = 18; i < from; i++)
            if (board[i] > 0)
                return false;

        return true;
    }

    /**
     * BLACK counterpart of canMoveFrom: from must hold a negative count, and a destination is open
     * at counts of 1 or less. Reaching a point below 0 means bearing off.
     */
    public final boolean canMoveBack(int from, int to, int die, byte[] board) {
        if (board[from] >= 0)
            return false;
        if (from == 25) {
            if (board[to] <= 1)
                return true;
            else
                return false;
        }
        if (to < 0) {
            // The home test reads liveBoard itself, not the board that was passed in.
            if (blackAllHome())
                return blackBearOffFrom(from, die, board);
            else
                return false;
        }
        if (board[to] <= 1)
            return true;
        else
            return false;
    }

    /**
     * BLACK bears off exactly when from == die - 1. An overshoot needs no BLACK checker on points
     * from + 1 to 5.
     */
    private static boolean blackBearOffFrom(int from, int die, byte[] board) {
        if (from == die - 1)
            return true;
        for (int i = 5; i > from; i--)
            if (board[i] < 0)
                return false;

        return true;
    }

    /**
     * Copies liveBoard into the caller's board.
     */
    public final void snapshot(byte[] board) {
        copyBoard(liveBoard, board);
    }

    private static void copyBoard(byte[] source, byte[] target) {
        for (int i = 0; i < 28; i++)
            target[i] = source[i];
    }

    /**
     * Plays one WHITE step on board. to = 26 or any value of 24 or more adds to WHITE's tray;
     * otherwise the count at to rises. The hit flag must already tell whether to held a single
     * BLACK checker.
     */
    private void applyWhiteMove(byte[] board, byte from, byte to, byte hit) {
        board[from]--;
        // Only the first move by the player whose turn it is, while the game is not paused, is
        // recorded for the animation and charged to pointsA, and only that move charges a hit to
        // pointsB. Trial moves made during the search do not pass this test once paused is set.
        boolean recorded = pendingTarget == -1 && getTurn() == 1 && !GameLoop.paused;
        if (recorded) {
            BoardCanvas.movingColor = 1;
            pendingTarget = to;
            GameLoop.paused = true;
            pendingSource = from;
            pendingDest = to;
            // pointsA drops by the distance moved. Point 5 to point 9 costs 4, bearing off from 21
            // costs 3, and entering onto point 2 costs 3.
            if (to < 24 && from != 24) {
                GameLoop.pointsA -= to - from;
            } else if (to == 26) {
                GameLoop.pointsA -= 24 - from;
            } else if (from == 24)
                GameLoop.pointsA -= to + 1;
        }
        if (to >= 24)
            board[26]++;
        else {
            board[to]++;
            // The first increment above turned the blot's -1 into 0. The checker goes to BLACK's
            // bar at index 25, and a second increment leaves one WHITE checker on to. Its distance
            // from the BLACK bar, 24 - to, is added back to pointsB, e.g. 20 for a hit on point 4.
            if (hit == 1) {
                if (!blackHitFlag && recorded) {
                    blackHitFlag = true;
                    GameLoop.pointsB += 24 - to;
                }
                board[25]++;
                board[to]++;
            }
        }
    }

    /**
     * BLACK counterpart of applyWhiteMove. Leaving the bar lowers its positive count, while
     * leaving a point raises the negative count toward zero.
     */
    private void applyBlackMove(byte[] board, byte from, byte to, byte hit) {
        if (from == 25)
            board[from]--;
        else
            board[from]++;
        // Besides the checks WHITE uses, a BLACK step is recorded only if canHit is set or two
        // players are playing.
        if (pendingTarget == -1 && getTurn() == 2 && !GameLoop.paused
                && (canHit || GameCanvas2.twoPlayers)) {
            BoardCanvas.movingColor = 2;
            pendingTarget = to;
            GameLoop.paused = true;
            pendingSource = from;
            pendingDest = to;
            // A negative to also takes the first branch, so a step from 2 to -1 costs from - to =
            // 3, the same as from + 1 for to == 27. Entering from the bar onto point 20 costs 24 -
            // 20 = 4.
            if (to < 24 && from != 25) {
                GameLoop.pointsB -= from - to;
            } else if (to == 27) {
                GameLoop.pointsB -= from + 1;
            } else if (from == 25)
                GameLoop.pointsB -= 24 - to;
        }
        // Destinations below 0, 24 and 27 all add to BLACK's tray at index 27.
        if (to >= 0 && to != 24 && to != 27) {
            board[to]--;
            if (hit == 1) {
                // This charge needs only paused, not the recording test above. The hit WHITE
                // checker goes to bar index 24 and pointsA grows by to + 1, e.g. 5 for a hit on
                // point 4.
                if (!whiteHitFlag && getTurn() == 2 && GameLoop.paused) {
                    whiteHitFlag = true;
                    GameLoop.pointsA += to + 1;
                }
                board[24]++;
                // After the first decrement the hit point held 0, so this leaves one BLACK checker
                // there.
                board[to]--;
            }
        } else {
            board[27]++;
        }
    }

    /**
     * Plays every used step of a move buffer laid out as moveBuf, for the side whose turn it is.
     */
    public final void applyMoves(byte[] board, byte[] moveList) {
        // Steps are applied in order on the same board, so a later step sees the hits and moves of
        // earlier ones.
        for (int i = 0; i < 4; i++)
            if (moveList[4 * i] != -127)
                if (turn == 1)
                    applyWhiteMove(board, moveList[4 * i], moveList[4 * i + 1],
                            moveList[4 * i + 2]);
                else
                    applyBlackMove(board, moveList[4 * i], moveList[4 * i + 1],
                            moveList[4 * i + 2]);

    }

    /**
     * Applies one step on any board for the side to move. Unlike makeMove, it leaves the
     * bearing-off flags alone.
     */
    public final void applyMoveAt(byte from, byte to, byte hit, byte[] board) {
        if (turn == 1)
            applyWhiteMove(board, from, to, hit);
        else
            applyBlackMove(board, from, to, hit);
    }

    /**
     * Plays one step on the live board. A step that bears off sets bearingOff, and bearingOffTop
     * records which side did it: true for BLACK, whose tray (slot 27) is drawn at the top.
     */
    public final void makeMove(byte from, byte to, byte hit) {
        if (turn == 1) {
            // For both sides, a destination index of 24 or more is treated here as a tray.
            if (to >= 24) {
                bearingOff = true;
                bearingOffTop = false;
            }
            applyWhiteMove(liveBoard, from, to, hit);
        } else {
            if (to >= 24) {
                bearingOff = true;
                bearingOffTop = true;
            }
            applyBlackMove(liveBoard, from, to, hit);
        }
    }

    /**
     * Always plays as WHITE, whatever turn is. The search uses it on the mirrored work board.
     */
    private void applyWhiteMoves(byte[] board, byte[] moveList) {
        for (int i = 0; i < 4; i++)
            if (moveList[4 * i] != -127)
                applyWhiteMove(board, moveList[4 * i], moveList[4 * i + 1],
                        moveList[4 * i + 2]);

    }

    /**
     * Builds the play list for the side to move and returns the shared moves object, so each call
     * replaces the previous result.
     */
    public final MoveList generateMoves() {
        moves.reset(this);
        if (dice[0] != dice[1]) {
            moveCount = 2;
            diceMoves[0] = dice[0];
            diceMoves[1] = dice[1];
        } else {
            moveCount = 4;
            for (int i1 = 0; i1 < 4; i1++)
                diceMoves[i1] = dice[0];

        }
        // workBoard stays in the searcher's orientation for the whole call. targetBoard is the
        // copy that gets modified.
        copyBoard(liveBoard, workBoard);
        if (turn == 2)
            mirrorBoard(workBoard);
        copyBoard(workBoard, targetBoard);
        // If enterFromBar returns false, some checker is still stuck on the bar. Only the entries
        // it committed remain, and no other search runs.
        if (enterFromBar(targetBoard)) {
            // A count of 0 here only happens when the bar was empty, so a full search starts from
            // the untouched position.
            if (moves.count == 0) {
                // Fallbacks go from longest to shortest: both dice, then one die. For doubles the
                // order is four, three, two and one steps, so shorter plays appear only when no
                // longer one exists.
                if (moveCount == 2) {
                    if (!searchBothDice(workBoard, targetBoard))
                        searchSingleMoves(workBoard);
                } else if (moveCount == 4) {
                    if (!searchFourSteps(workBoard, targetBoard, scratchBoard2, scratchBoard3)
                            && !searchThreeSteps(workBoard, targetBoard, scratchBoard2)
                            && !searchBothDice(workBoard, targetBoard))
                        searchSingleMoves(workBoard);
                }
            } else {
                // Each bar-entry entry is finished with the steps its dice have left. Example:
                // doubles with one checker entered leaves 3 steps, tried as three, then two, then
                // one.
                for (int i1 = 0; i1 < moves.count; i1++) {
                    copyBoard(workBoard, targetBoard);
                    int usedSteps = moves.stepCount(i1);
                    // Entries that already use every die need nothing more.
                    if (moveCount - usedSteps == 0)
                        continue;
                    // The entry's own steps are played once here, so every search below, and each
                    // fallback after it, goes on from the same advanced board.
                    moves.copyEntry(i1, moveBuf);
                    applyWhiteMoves(targetBoard, moveBuf);
                    if (moveCount - usedSteps == 1)
                        extendMove(usedSteps, targetBoard);
                    else if (moveCount - usedSteps == 2) {
                        if (!searchTwoStep(usedSteps, targetBoard, scratchBoard2))
                            extendMove(usedSteps, targetBoard);
                    } else if (moveCount - usedSteps == 3) {
                        if (!searchThreeStep(usedSteps, targetBoard, scratchBoard2, scratchBoard3)
                                && !searchTwoStep(usedSteps, targetBoard, scratchBoard2))
                            extendMove(usedSteps, targetBoard);
                    }
                }
                // Called once, after every entry has been extended.
                moves.finishExtension();
            }
        }
        // Mirrors the work board and the collected steps back into BLACK's orientation.
        if (turn == 2) {
            mirrorBoard(workBoard);
            moves.mirror();
        }
        return moves;
    }

    /**
     * Tries die 0 then die 1, and separately die 1 then die 0. Each first step starts from a fresh
     * copy of board. Every legal second step on the advanced board commits a two-step entry, and
     * the fourth argument records which die each step used.
     */
    private boolean searchBothDice(byte[] board, byte[] target) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            copyBoard(board, target);
            byte b2 = (byte) (b1 + diceMoves[0]);
            // Any destination past point 23 becomes the WHITE tray index 26, which sends
            // canMoveFrom into its bear-off test.
            if (b2 >= 24)
                b2 = 26;
            if (canMoveFrom(b1, b2, diceMoves[0], target)) {
                boolean hit1 = hasBlot(b2, target);
                applyWhiteMove(target, b1, b2, (byte) (hit1 ? 1 : 0));
                for (byte b3 = 0; b3 < 24; b3++) {
                    byte b4 = (byte) (b3 + diceMoves[1]);
                    if (b4 >= 24)
                        b4 = 26;
                    if (canMoveFrom(b3, b4, diceMoves[1], target)) {
                        moves.setStep(0, b1, b2, hit1 ? 1 : 0, 0);
                        moves.commitStep(1, b3, b4, hasBlot(b4, target) ? 1 : 0, 1);
                        found = true;
                    }
                }

            }
            // The second ordering matters: using the other die first can open a point or allow a
            // bear-off that the first order blocks.
            copyBoard(board, target);
            byte b3 = (byte) (b1 + diceMoves[1]);
            if (b3 >= 24)
                b3 = 26;
            if (canMoveFrom(b1, b3, diceMoves[1], target)) {
                boolean hit1 = hasBlot(b3, target);
                applyWhiteMove(target, b1, b3, (byte) (hit1 ? 1 : 0));
                for (byte b4 = 0; b4 < 24; b4++) {
                    byte b5 = (byte) (b4 + diceMoves[0]);
                    if (b5 >= 24)
                        b5 = 26;
                    if (canMoveFrom(b4, b5, diceMoves[0], target)) {
                        moves.setStep(0, b1, b3, hit1 ? 1 : 0, 1);
                        moves.commitStep(1, b4, b5, hasBlot(b5, target) ? 1 : 0, 0);
                        found = true;
                    }
                }

            }
        }

        return found;
    }

    /**
     * Commits one-step entries, each on the unchanged board. It is used only when no two-step play
     * exists.
     */
    private boolean searchSingleMoves(byte[] board) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            byte b2 = (byte) (b1 + diceMoves[0]);
            if (b2 >= 24)
                b2 = 26;
            if (canMoveFrom(b1, b2, diceMoves[0], board)) {
                moves.commitStep(0, b1, b2, hasBlot(b2, board) ? 1 : 0, 0);
                found = true;
            }
            // On doubles both entries of diceMoves are equal, so the second die would repeat the
            // same steps.
            if (dice[0] != dice[1]) {
                byte b3 = (byte) (b1 + diceMoves[1]);
                if (b3 >= 24)
                    b3 = 26;
                if (canMoveFrom(b1, b3, diceMoves[1], board)) {
                    moves.commitStep(0, b1, b3, hasBlot(b3, board) ? 1 : 0, 1);
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Adds exactly one more step to the entry in moveBuf, on board already past its own steps.
     * With one step already used, the other die is taken. For example, if the stored die index is
     * 0, die 1 is used.
     */
    private void extendMove(int usedSteps, byte[] board) {
        int die = 0;
        if (usedSteps == 1)
            die = moveBuf[3] == 0 ? 1 : 0;
        // When usedSteps is not 1, every remaining step is part of doubles, so index 0 holds the
        // right value. Switching to index 1 on doubles still reads the same value.
        for (byte b2 = 0; b2 < 24; b2++) {
            byte b3 = (byte) (b2 + diceMoves[die]);
            if (b3 >= 24)
                b3 = 26;
            if (canMoveFrom(b2, b3, diceMoves[die], board)) {
                // The entry's earlier steps are reloaded before each commit, so every new entry
                // repeats the prefix and adds one step.
                moves.loadPrefix(usedSteps, moveBuf);
                moves.commitStep(usedSteps, b2, b3, hasBlot(b3, board) ? 1 : 0, die);
            }
        }
    }

    /**
     * Adds two more steps to the entry in moveBuf. It is only reached for doubles, so every step
     * uses diceMoves[0].
     */
    private boolean searchTwoStep(int usedSteps, byte[] board, byte[] step1Board) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            copyBoard(board, step1Board);
            byte b2 = (byte) (b1 + diceMoves[0]);
            if (b2 >= 24)
                b2 = 26;
            // step1Board has just been copied from board, so testing on board gives the same
            // answer.
            if (canMoveFrom(b1, b2, diceMoves[0], board)) {
                boolean hit1 = hasBlot(b2, step1Board);
                applyWhiteMove(step1Board, b1, b2, (byte) (hit1 ? 1 : 0));
                for (byte b3 = 0; b3 < 24; b3++) {
                    byte b4 = (byte) (b3 + diceMoves[1]);
                    if (b4 >= 24)
                        b4 = 26;
                    if (canMoveFrom(b3, b4, diceMoves[1], step1Board)) {
                        moves.loadPrefix(usedSteps, moveBuf);
                        moves.setStep(usedSteps, b1, b2, hit1 ? 1 : 0, 0);
                        moves.commitStep(usedSteps + 1, b3, b4, hasBlot(b4, step1Board) ? 1 : 0, 0);
                        found = true;
                    }
                }

            }
        }

        return found;
    }

    /**
     * Adds three more steps to the entry in moveBuf, on the board advanced by the entry's prefix as
     * in extendMove and searchTwoStep.
     */
    private boolean searchThreeStep(int usedSteps, byte[] board,
                                    byte[] step1Board, byte[] step2Board) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            // Each nesting level copies its parent's board before moving, so sibling branches
            // never see each other's steps.
            copyBoard(board, step1Board);
            byte b2 = (byte) (b1 + diceMoves[0]);
            if (b2 >= 24)
                b2 = 26;
            if (canMoveFrom(b1, b2, diceMoves[0], step1Board)) {
                boolean hit1 = hasBlot(b2, step1Board);
                applyWhiteMove(step1Board, b1, b2, (byte) (hit1 ? 1 : 0));
                for (byte b3 = 0; b3 < 24; b3++) {
                    copyBoard(step1Board, step2Board);
                    byte b4 = (byte) (b3 + diceMoves[0]);
                    if (b4 >= 24)
                        b4 = 26;
                    if (canMoveFrom(b3, b4, diceMoves[0], step2Board)) {
                        boolean hit2 = hasBlot(b4, step2Board);
                        applyWhiteMove(step2Board, b3, b4, (byte) (hit2 ? 1 : 0));
                        for (byte b5 = 0; b5 < 24; b5++) {
                            byte b6 = (byte) (b5 + diceMoves[0]);
                            if (b6 >= 24)
                                b6 = 26;
                            if (canMoveFrom(b5, b6, diceMoves[0], step2Board)) {
                                moves.loadPrefix(usedSteps, moveBuf);
                                moves.setStep(usedSteps, b1, b2, hit1 ? 1 : 0, 0);
                                moves.setStep(usedSteps + 1, b3, b4, hit2 ? 1 : 0, 0);
                                moves.commitStep(usedSteps + 2, b5, b6, hasBlot(b6, step2Board) ? 1 : 0, 0);
                                found = true;
                            }
                        }

                    }
                }

            }
        }

        return found;
    }

    /**
     * Full search for doubles from the start position. It tries up to 24^4 step combinations, and
     * each complete four-step sequence becomes one entry. The innermost level only tests its step,
     * so it needs no copy.
     */
    private boolean searchFourSteps(byte[] board, byte[] step1Board, byte[] step2Board, byte[] step3Board) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            copyBoard(board, step1Board);
            byte b2 = (byte) (b1 + diceMoves[0]);
            if (b2 >= 24)
                b2 = 26;
            if (canMoveFrom(b1, b2, diceMoves[0], step1Board)) {
                boolean hit1 = hasBlot(b2, step1Board);
                applyWhiteMove(step1Board, b1, b2, (byte) (hit1 ? 1 : 0));
                for (byte b3 = 0; b3 < 24; b3++) {
                    copyBoard(step1Board, step2Board);
                    byte b4 = (byte) (b3 + diceMoves[1]);
                    if (b4 >= 24)
                        b4 = 26;
                    if (canMoveFrom(b3, b4, diceMoves[1], step2Board)) {
                        boolean hit2 = hasBlot(b4, step2Board);
                        applyWhiteMove(step2Board, b3, b4, (byte) (hit2 ? 1 : 0));
                        for (byte b5 = 0; b5 < 24; b5++) {
                            copyBoard(step2Board, step3Board);
                            byte b6 = (byte) (b5 + diceMoves[1]);
                            if (b6 >= 24)
                                b6 = 26;
                            if (canMoveFrom(b5, b6, diceMoves[1], step3Board)) {
                                boolean hit3 = hasBlot(b6, step3Board);
                                applyWhiteMove(step3Board, b5, b6, (byte) (hit3 ? 1 : 0));
                                for (byte b7 = 0; b7 < 24; b7++) {
                                    // The inner levels read diceMoves[1], which equals
                                    // diceMoves[0] here because only doubles reach this search.
                                    byte b8 = (byte) (b7 + diceMoves[1]);
                                    if (b8 >= 24)
                                        b8 = 26;
                                    if (canMoveFrom(b7, b8, diceMoves[1], step3Board)) {
                                        moves.setStep(0, b1, b2, hit1 ? 1 : 0, 0);
                                        moves.setStep(1, b3, b4, hit2 ? 1 : 0, 0);
                                        moves.setStep(2, b5, b6, hit3 ? 1 : 0, 0);
                                        moves.commitStep(3, b7, b8, hasBlot(b8, step3Board) ? 1 : 0, 0);
                                        found = true;
                                    }
                                }

                            }
                        }

                    }
                }

            }
        }

        return found;
    }

    /**
     * For doubles when no four-step play exists: same nesting as searchFourSteps, one level
     * shorter.
     */
    private boolean searchThreeSteps(byte[] board, byte[] step1Board, byte[] step2Board) {
        boolean found = false;
        for (byte b1 = 0; b1 < 24; b1++) {
            copyBoard(board, step1Board);
            byte b2 = (byte) (b1 + diceMoves[0]);
            if (b2 >= 24)
                b2 = 26;
            if (canMoveFrom(b1, b2, diceMoves[0], step1Board)) {
                boolean hit1 = hasBlot(b2, step1Board);
                applyWhiteMove(step1Board, b1, b2, (byte) (hit1 ? 1 : 0));
                for (byte b3 = 0; b3 < 24; b3++) {
                    copyBoard(step1Board, step2Board);
                    byte b4 = (byte) (b3 + diceMoves[1]);
                    if (b4 >= 24)
                        b4 = 26;
                    if (canMoveFrom(b3, b4, diceMoves[1], step2Board)) {
                        boolean hit2 = hasBlot(b4, step2Board);
                        applyWhiteMove(step2Board, b3, b4, (byte) (hit2 ? 1 : 0));
                        for (byte b5 = 0; b5 < 24; b5++) {
                            byte b6 = (byte) (b5 + diceMoves[1]);
                            if (b6 >= 24)
                                b6 = 26;
                            if (canMoveFrom(b5, b6, diceMoves[1], step2Board)) {
                                moves.setStep(0, b1, b2, hit1 ? 1 : 0, 0);
                                moves.setStep(1, b3, b4, hit2 ? 1 : 0, 0);
                                moves.commitStep(2, b5, b6, hasBlot(b6, step2Board) ? 1 : 0, 0);
                                found = true;
                            }
                        }

                    }
                }

            }
        }

        return found;
    }

    /**
     * Enters WHITE bar checkers and returns true when none remain on the bar. With an empty bar it
     * returns true at once and adds nothing. The hit flag is true when the entry point holds a
     * single BLACK checker.
     */
    private boolean enterFromBar(byte[] board) {
        int entered = 0;
        int remaining;
        if ((remaining = board[24]) == 0)
            return true;
        // One checker on the bar with a normal roll: each die that can enter gives its own
        // one-step entry, on the unmodified board. Example: dice 3 and 5 try points 2 and 4. If
        // both are open, remaining ends at -1 and two entries exist.
        if (remaining == 1 && dice[0] != dice[1]) {
            if (canMoveFrom(24, diceMoves[0] - 1, diceMoves[0], board)) {
                moves.commitStep(0, 24, diceMoves[0] - 1, board[diceMoves[0] - 1] == -1 ? 1 : 0,
                        0);
                remaining--;
            }
            if (canMoveFrom(24, diceMoves[1] - 1, diceMoves[1], board)) {
                moves.commitStep(0, 24, diceMoves[1] - 1, board[diceMoves[1] - 1] == -1 ? 1 : 0,
                        1);
                remaining--;
            }
        } else {
            // Otherwise the dice are tried in order and each entry is applied to board, so a later
            // die sees the checkers already entered. All entered steps go into one entry, each
            // marked with die index 0.
            int count = 0;
            for (int i3 = 0; i3 < moveCount && remaining > 0; i3++) {
                if (canMoveFrom(24, diceMoves[i3] - 1, diceMoves[i3], board)) {
                    moves.setStep(count, 24, diceMoves[i3] - 1, board[diceMoves[i3] - 1] == -1 ? 1 : 0,
                            0);
                    remaining--;
                    applyWhiteMove(board, (byte) 24, (byte) (diceMoves[i3] - 1),
                            board[diceMoves[i3] - 1] == -1 ? (byte) 1 : (byte) 0);
                    count++;
                    entered = 1;
                }
            }

            // Nothing is committed when no checker could enter.
            if (entered != 0)
                moves.commit();
        }
        if (remaining <= 0)
            return true;
        else
            return false;
    }

    /**
     * player 1 looks for a single BLACK checker (-1) on point, and any other player looks for a
     * single WHITE checker (1).
     */
    public static boolean hasOpponentBlot(int point, byte[] board, int player) {
        if (player == 1) {
            if (board[point] == -1)
                return true;
            else
                return false;
        } else if (board[point] == 1)
            return true;
        else
            return false;
    }

    /**
     * WHITE-view test used by the search, which always moves WHITE on a possibly mirrored board.
     */
    private static boolean hasBlot(int point, byte[] board) {
        if (board[point] == -1)
            return true;
        else
            return false;
    }

    /**
     * Returns the bar index if the player has a checker there, otherwise the lowest point holding
     * one of its checkers. A result of 0 also comes back when no checker is found.
     */
    public static int firstSourcePoint(int player) {
        if (player == 1) {
            if (liveBoard[24] > 0)
                return 24;
            for (int i1 = 0; i1 < 24; i1++)
                if (liveBoard[i1] > 0)
                    return i1;

        } else {
            if (liveBoard[25] > 0)
                return 25;
            for (int i1 = 0; i1 < 24; i1++)
                if (liveBoard[i1] < 0)
                    return i1;

        }
        return 0;
    }

    public static int getTurn() {
        return turn;
    }

    public static void setTurn(int value) {
        turn = value;
    }

    /**
     * Checkers in the trays are not counted. A player wins only when its own side has none left
     * while the other side still has some, so a board with neither side left returns false for
     * both players.
     */
    public static boolean isWin(int player) {
        int blackLeft = 0;
        int whiteLeft = 0;
        for (int i3 = 0; i3 < 24; i3++)
            if (liveBoard[i3] > 0)
                whiteLeft = 1;                                          // WHITE still on board
            else if (liveBoard[i3] < 0)
                blackLeft = 1;                                          // BLACK still on board
        if (liveBoard[24] > 0)
            whiteLeft = 1;                                              // WHITE on bar
        if (liveBoard[25] > 0)
            blackLeft = 1;                                              // BLACK on bar
        if (player == 1) {
            if (blackLeft != 0 && whiteLeft == 0)
                return true;                                            // WHITE won
            else
                return false;
        }
        if (blackLeft == 0 && whiteLeft != 0)
            return true;                                                // BLACK won
        else
            return false;
    }

    /**
     * With point on the board, WHITE gets point - die, or point + 1 when die is 24. For example,
     * die 5 and point 9 give 4. BLACK gets die - point, or 24 - point when die is 25. For an
     * off-board point, WHITE gets 24 - die and BLACK gets die + 1. These match the distances the
     * apply methods charge.
     */
    public static int pipDistance(int die, int point) {
        int result;
        if (point >= 0 && point < 24) {
            if (turn == 1) {
                if (die == 24)
                    result = point + 1;
                else
                    result = point - die;
            } else if (die == 25)
                result = 24 - point;
            else
                result = die - point;
            return result;
        }
        if (turn == 1)
            result = 24 - die;
        else
            result = die + 1;
        return result;
    }

    /**
     * Counts the player's checkers on points and bar, leaving out the tray. At the opening layout
     * each side gets 15.
     */
    public static int checkerCount(byte[] board, int player) {
        int sum = 0;
        int result;
        if (player == 1) {
            for (int i3 = 0; i3 < 24; i3++)
                if (board[i3] > 0)
                    sum += board[i3];
            result = sum + board[24];
        } else {
            for (int i3 = 0; i3 < 24; i3++)
                if (board[i3] < 0)
                    sum += board[i3];
            sum = -sum;
            result = sum + board[25];
        }
        return result;
    }

    /**
     * Weights each WHITE checker outside home by its distance 24 - i, and each BLACK checker
     * outside home by i + 1. Home points and bars add nothing. The opening layout gives WHITE 2 *
     * 24 + 5 * 13 + 3 * 8 = 137.
     */
    public static int weightedPips(byte[] board, int player) {
        int sum = 0;
        if (player == 1) {
            for (int i2 = 0; i2 < 18; i2++)
                if (board[i2] > 0)
                    sum += (24 - i2) * board[i2];
        } else {
            for (int i2 = 6; i2 < 24; i2++)
                if (board[i2] < 0)
                    sum += -((i2 + 1) * board[i2]);
        }
        return sum;
    }

    /**
     * Same idea limited to each side's starting half. A WHITE checker on point i < 12 weighs 12 -
     * i, so point 0 weighs 12 and point 11 weighs 1. A BLACK checker on point i >= 12 weighs i -
     * 11.
     */
    public static int weightedPipsHalf(byte[] board, int player) {
        int sum = 0;
        if (player == 1) {
            for (int i2 = 0; i2 < 12; i2++)
                if (board[i2] > 0)
                    sum += (12 - i2) * board[i2];
        } else {
            for (int i2 = 12; i2 < 24; i2++)
                if (board[i2] < 0)
                    sum += -((i2 - 11) * board[i2]);
        }
        return sum;
    }

    /**
     * True when no checker is on either bar and every WHITE checker lies above every BLACK
     * checker, so the two sides can no longer meet. Example: lowest WHITE on 10 and highest BLACK
     * on 8 gives true. A side with no checkers on the points keeps its default, 24 for WHITE or 0
     * for BLACK.
     */
    public static boolean hasCrossedOver(byte[] board) {
        int lowestWhite = 24;
        int highestBlack = 0;
        if (board[24] > 0 || board[25] > 0)
            return false;
        for (int i3 = 0; i3 < 24; i3++)
            if (board[i3] > 0) {
                lowestWhite = i3;
                break;
            }
        for (int i3 = 23; i3 >= 0; i3--)
            if (board[i3] < 0) {
                highestBlack = i3;
                break;
            }
        if (lowestWhite > highestBlack)
            return true;
        else
            return false;
    }
}
