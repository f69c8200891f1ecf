/*
 * Animates and moves one board piece on a grid of 22-pixel cells, 11 columns wide, whose row 0 is
 * drawn 80 pixels down. Each kind has its own byte frame table, sprite strip and movement rules. A
 * start method (startMoveLeft, startMoveRight, startAction or startTurn) saves the cell and sets a
 * state. After that, update runs each tick: it advances a 100 ms frame clock, and on frame 1 of a
 * state it checks and pushes neighbouring pieces through the LevelScreen. When a state's frames
 * run out, it picks the next state and cell, either through advanceStep or through code for that
 * kind. paint draws the current triple, checkIdleTimeout starts the timed idle animation of state
 * 30, and reset returns the piece to its saved cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Piece
{
    /**
     * The board that every move consults: neighborCell, cellKindAt, piece kind and lock queries,
     * pushes and the win check all go through it, so pieces interact only through this object.
     */
    private LevelScreen board;
    /**
     * Previous and next links. This class only stores them and hands them back through the
     * accessors; nothing here walks them.
     */
    private Piece linkPrev;
    private Piece linkNext;

    // Animation tables per state: triples of (sprite frame, x offset, y offset); row 29 holds the part frames.
    private static final byte[][] kind2Frames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
        {8, -22, 0, 9, -22, 0, 10, -22, 0},
        {11, 0, 7, 12, 0, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {6, -22, 0, 5, -22, 0, 4, -22, 0},
        {3, 0, 7, 2, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -22, 7, 6, -22, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -22, 7, 8, -22, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
        {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
        {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
        {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
        {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
        {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
        null, null, null, null, null, null, null, null,
        {4, 10},
        {52, 0, 0, 51, 0, 0, 52, 0, 0}
    };
    
    /**
     * Rows 0 to 12 match the other walking kinds, and rows 13 to 29 are all null, so kind 9 has no
     * part frames for paintPart. Every frame code in row 30 is above 50, so the whole seven-frame
     * idle loop is drawn from altSprite.
     */
    private static final byte[][] kind9Frames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
        {8, -22, 0, 9, -22, 0, 10, -22, 0},
        {11, 0, 7, 12, 0, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {6, -22, 0, 5, -22, 0, 4, -22, 0},
        {3, 0, 7, 2, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -22, 7, 6, -22, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -22, 7, 8, -22, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        {51, 0, 0, 51, 0, 0, 52, 0, 0, 52, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0}
    };
    
    /**
     * Only the rows kind 3 can reach are filled: 0, 1, 7, 13 to 20, 23 (four frames, entered from
     * startAction) and 30. Row 29 is {1, 1}, so paintPart takes strip frame 1 for both part types.
     * Frames here are 33 pixels wide, and most rows shift x by -5.
     */
    private static final byte[][] kind3Frames = {
        {1, -5, 0, 4, -5, 0, 1, -5, 0},
        {4, -5, 0, 1, -5, 0, 4, -5, 0},
        null, null, null, null, null,
        {4, -5, 0, 1, -5, 0, 4, -5, 0},
        null, null, null, null, null,
        {1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0},
        {1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0, 1, -5, 0},
        {1, -7, -22, 4, -9, -21, 1, -13, -22, 4, -17, -21},
        {1, -3, -22, 4, 1, -21, 1, 7, -22, 4, 9, -21},
        {1, -5, -29, 4, -5, -33, 1, -5, -39, 4, -5, -44},
        {1, -5, -29, 4, -5, -33, 1, -5, -39, 4, -5, -44},
        {1, -5, -29, 4, -5, -22, 1, -5, -14, 4, -5, -14},
        {1, -5, -29, 4, -5, -22, 1, -5, -14, 4, -5, -14},
        null, null,
        {1, -5, 0, 2, -5, 0, 3, -5, 0, 2, -5, 0},
        null, null, null, null, null,
        {1, 1},
        {4, -5, 0, 1, -5, 0, 4, -5, 0}
    };
    
    /**
     * Kind 5's transitions in update never set state 5 or 11, and those rows are null. Rows 21 and
     * 22 are entered when a kind-3 piece lies ahead or the ground ends. Row 30 mixes codes 51 and
     * 52 (altSprite) with code 1 (main sprite), so the idle loop alternates between the two
     * images.
     */
    private static final byte[][] kind5Frames = {
        {1, 0, 0, 12, -22, 0, 13, -22, 0},
        {1, 0, 0, 8, -22, 0, 9, -22, 0},
        {4, -11, 7, 7, -11, 14, 6, -11, 22},
        {5, -11, 0, 4, -11, 5, 7, -11, 11, 6, -11, 15},
        {5, -44, 0, 3, -22, 0, 10, -22, 0},
        null,
        {7, -11, 0, 6, -15, 0},
        {1, 0, 0, 2, 0, 0, 3, 0, 0},
        {4, -11, 7, 5, -11, 14, 6, -11, 22},
        {4, -11, 0, 5, -11, 5, 6, -11, 11, 7, -11, 15},
        {4, -22, 0, 9, 0, 0, 11, 0, 0},
        null,
        {6, -11, 0, 7, -5, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
        {4, -11, -22, 4, -5, -21, 4, 0, -22, 4, 5, -21},
        {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
        {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
        {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
        {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
        {5, 0, 0, 4, -5, 0, 7, -11, 0, 6, -15, 0},
        {4, -22, 0, 5, -15, 0, 6, -11, 0, 7, -5, 0},
        null, null, null, null, null, null,
        {4, 4},
        {51, -2, 0, 1, 0, 0, 52, 1, 0, 1, 0, 0, 51, -2, 0, 1, 0, 0, 52, 1, 0}
    };
    
    /**
     * Rows 25 to 28 hold kind 7's own move: 27 and 28 slide the sprite 7, 14 and 22 pixels, and 25
     * and 26 cycle strip frames 15 to 18. The push checks in update skip all four states. Row 30
     * alternates main frames 15 and 16 shifted 8 pixels left.
     */
    private static final byte[][] kind7Frames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -22, 0},
        {8, -22, 0, 9, -22, 0, 10, -22, 0},
        {11, 0, 7, 12, 0, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {6, -22, 0, 5, -22, 0, 4, -22, 0},
        {3, 0, 7, 2, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -22, 7, 6, -22, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -22, 7, 8, -22, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
        {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
        {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
        {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
        {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
        {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
        null, null, null, null,
        {15, -11, 0, 16, -11, 0, 17, -11, 0, 18, -11, 0},
        {15, -11, 0, 16, -11, 0, 17, -11, 0, 18, -11, 0},
        {1, -7, 0, 1, -14, 0, 1, -22, 0},
        {1, 7, 0, 1, 14, 0, 1, 22, 0},
        {4, 10},
        {15, -8, 0, 16, -8, 0, 15, -8, 0, 16, -8, 0}
    };
    
    /**
     * Row 0 uses strip frames 24 and 25 where the other walking tables use 13 and 14. Row 23 has
     * two frames; when it ends, update stops the piece and calls linkPieces.
     */
    private static final byte[][] kind6Frames = {
        {1, 0, 0, 24, 0, 0, 25, 0, 0, 7, -22, 0},
        {8, -22, 0, 9, -22, 0, 10, -22, 0},
        {11, 0, 7, 12, 0, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {6, -22, 0, 5, -22, 0, 4, -22, 0},
        {3, 0, 7, 2, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -22, 7, 6, -22, 14, 7, -22, 22},
        {7, -22, 7, 7, -22, 14, 7, -22, 22},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -22, 7, 8, -22, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -11, -22, 4, -15, -21, 4, -22, -22, 4, -29, -21},
        {10, -11, -22, 10, -5, -21, 10, 0, -22, 10, 5, -21},
        {4, -11, -29, 4, -11, -33, 4, -11, -39, 4, -11, -44},
        {10, -11, -29, 10, -11, -33, 10, -11, -39, 10, -11, -44},
        {4, -11, -29, 4, -11, -22, 4, -11, -14, 4, -11, -14},
        {10, -11, -29, 10, -11, -22, 10, -11, -14, 10, -11, -14},
        null, null,
        {13, 0, 0, 14, 0, 0},
        null, null, null, null, null,
        {4, 10},
        {13, 0, 0, 14, 0, 0, 13, 0, 0}
    };
    
    /**
     * The only non-null rows are 2 to 4 and 8 to 10, the states that startTurn and the kind-1 code
     * in update move through. Row 31 holds {1, 1, 1}, and rows 29 and 30 are null.
     */
    private static final byte[][] kind1Frames = {
        null, null,
        {15, 0, 0, 16, 0, 0, 17, 0, 0},
        {17, 0, 7, 17, 0, 14, 17, 0, 22},
        {17, 0, 0, 18, 0, 0, 19, 0, 0},
        null, null,
        null,
        {20, -22, 0, 21, -22, 0, 17, 0, 0},
        {17, 0, 7, 17, 0, 14, 17, 0, 22},
        {17, 0, 0, 22, -22, 0, 23, -22, 0},
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null, null, null, null, null,
        null, null,
        {1, 1, 1},
        null
    };
    
    /**
     * Every triple uses strip frame 1, so kind 8 changes only its offsets. Rows 1 and 4 slide -7,
     * -14 and -22 pixels, rows 7 and 10 slide +7 to +22, and the other movement rows drop 7, 14
     * and 22. Its frame width of 22 is exactly one cell.
     */
    private static final byte[][] kind8Frames = {
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, -7, 0, 1, -14, 0, 1, -22, 0},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, -7, 0, 1, -14, 0, 1, -22, 0},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 7, 0, 1, 14, 0, 1, 22, 0},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 7, 0, 1, 14, 0, 1, 22, 0},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 7, 1, 0, 14, 1, 0, 22},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, -22, 1, -5, -21, 1, -11, -22, 1, -14, -21},
        {1, 0, -22, 1, 5, -21, 1, 11, -22, 1, 14, -21},
        {1, 0, -29, 1, 0, -33, 1, 0, -39, 1, 0, -44},
        {1, 0, -29, 1, 0, -33, 1, 0, -39, 1, 0, -44},
        {1, 0, -29, 1, 0, -22, 1, 0, -14, 1, 0, -14},
        {1, 0, -29, 1, 0, -22, 1, 0, -14, 1, 0, -14},
        null, null, null, null, null, null, null, null,
        {1, 1},
        {51, 0, 0, 52, 0, 0, 53, 0, 0}
    };
    
    /**
     * Most movement rows have negative y offsets (-7, -14, -22), matching the posY decrements in
     * kind 4's update code. Rows 31 and 32 are the two off-board rise rows that paint positions
     * from riseSteps instead of posY. In row 0, triple 0 is {1, -22, 0} and triple 3 is {7, 0, 0};
     * these are the poses paint draws for frame -1 and frame -2.
     */
    private static final byte[][] kind4Frames = {
        {1, -22, 0, 13, -22, 5, 14, -22, 5, 7, 0, 0},
        {12, -22, 0, 11, -22, 0, 10, -22, 0},
        {9, 0, -7, 8, 0, -14, 1, -22, -22},
        {1, -22, -7, 1, -22, -14, 1, -22, -22},
        {2, -22, 0, 3, -22, 0, 4, -22, 0},
        {5, 0, -7, 6, 0, -14, 7, 0, -22},
        {7, 0, -7, 7, 0, -14, 7, 0, -22},
        {6, 0, 0, 5, 0, 0, 4, 0, 0},
        {3, -22, -7, 2, -22, -14, 1, -22, -22},
        {1, -22, -7, 1, -22, -14, 1, -22, -22},
        {8, 0, 0, 9, 0, 0, 10, 0, 0},
        {11, -22, -7, 12, -22, -14, 7, 0, -22},
        {7, 0, -7, 7, 0, -14, 7, 0, -22},
        {1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0},
        {1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0, 1, -22, 0},
        {4, -11, -11, 4, -15, -14, 4, -22, -11, 4, -29, -14},
        {10, -11, -11, 10, -5, -14, 10, 0, -11, 10, 5, -14},
        {4, -11, -14, 4, -11, -14, 4, -11, -18, 4, -11, -22},
        {10, -11, -14, 10, -11, -14, 10, -11, -18, 10, -11, -22},
        {4, -11, -14, 4, -11, -6, 4, -11, -5, 4, -11, 0},
        {10, -11, -14, 10, -11, -6, 10, -11, -5, 10, -11, 0},
        null, null, null, null, null, null, null, null,
        {4, 10},
        {51, 0, 0, 52, 0, 0, 53, 0, 0, 54, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0},
        {1, -22, -7, 1, -22, -14, 1, -22, -22},
        {7, 0, -7, 7, 0, -14, 7, 0, -22}
    };

    /**
     * This piece's own id on the board. It is passed to tryMovePiece, setPieceFlag and linkPieces,
     * and compared with a neighbour id so that a piece never pushes itself.
     */
    private byte ownerId;
    /**
     * Selects the movement rules in update; the constructor also uses it to pick the table and
     * sprite. startTurn switches it to 1, and reset turns a kind 1 back into 6.
     */
    private byte kind;
    /**
     * Column 0 to 10 while on the board. Moves can carry it to -1 or 11; neighbour checks then
     * stop, and kind 5 goes inactive there.
     */
    private byte posX;
    private byte posY;
    private boolean enabled = true;
    /**
     * The column and row captured by savePosition when each move starts; reset restores them.
     * Until the first save they are both 0.
     */
    private byte[] savedPos = new byte[2];
    private int step = 0;
    /**
     * While true, update advances frames and states. paint draws a piece only when this equals its
     * forceDraw argument, which splits moving and resting pieces into separate paint passes.
     */
    private boolean active = false;
    /**
     * Set by stop and by several kind-5 and rise transitions, and cleared only by reset. canAct
     * returns it, and checkIdleTimeout never starts the idle animation while it is set.
     */
    private boolean stopped = false;
    /**
     * Set when a frame-1 push reached a locked neighbour that is not kind 3. From then on,
     * neighbour checks are skipped, and landing in advanceStep or in kind 4's code goes to
     * resetToIdle instead of to the next walking state.
     */
    private boolean blocked = false;
    /**
     * Created only for kind 3, with slotCount entries, and every entry starts as -1. addSlot fills
     * the first -1, and containsSlot scans the array.
     */
    private byte[] slots = null;
    /**
     * Static, so every piece shares it. Each reset of a kind-6 or kind-1 piece reads it and then
     * flips it: the first such reset keeps its piece enabled, the second disables it, and so on
     * alternately.
     */
    private static boolean toggle = true;
    /**
     * Counts completed cycles of states 31 and 32. paint raises the sprite 22 pixels per step, and
     * update ends the rise once riseSteps * 22 exceeds 102, which happens at step 5 (110).
     */
    private int riseSteps = 0;
    private Image sprite = null;
    private Image altSprite = null;
    /**
     * Width of one frame in the sprite strip: 44, 33 or 22 depending on kind. paint shifts the
     * image left by frameWidth * (code - 1) to bring frame `code` under the clip.
     */
    private int frameWidth;
    /**
     * Height of the main strip and of the alt strip. paint subtracts (height - 22) so that the
     * sprite's bottom edge lines up with the bottom of its 22-pixel cell.
     */
    private int frameHeight;
    private int altFrameHeight;
    /**
     * Painted before the piece and updated at the start of each update, even while the piece is
     * inactive. It is dropped once its update returns true. Kind 7 creates one after two cycles of
     * state 25 or 26.
     */
    private WorkerEffect effect = null;
    /**
     * Scratch value for paintPart. It holds a pixel offset into the strip in one branch and a
     * table row number in the other.
     */
    private int frameIndex = 0;
    /**
     * [0] is the previous tick time, [1] the latest tick time, and [2] the milliseconds gathered
     * since the last frame step. Each start method sets [1] to now and [2] to 0, so time spent at
     * rest is not counted.
     */
    private long[] timing = {0L, 0L, 0L};
    /**
     * The current table, indexed [state][frame * 3 + 0..2]. reset puts kind6Frames back for pieces
     * that startTurn switched to kind1Frames.
     */
    private byte[][] frames;
    private long[] framesAlt;
    /**
     * Milliseconds a frame lasts. It is set back to 100 at the end of every state, and no other
     * code here changes it.
     */
    private long interval = 100L;
    /**
     * How many ticks each idle frame of state 30 is held. Kind 4 sets this to 0, which makes state
     * 30 advance every tick like any other state.
     */
    private int repeatCount = 2;
    private int repeatDone = 0;
    /**
     * Time in milliseconds after which checkIdleTimeout may start the idle animation.
     */
    private long nextTime;
    /**
     * Row of frames to play. update and advanceStep choose the next row when a row's frames run
     * out. isAtRest treats 0 and 30 as resting, and paint positions 31 and 32 from riseSteps.
     */
    private byte state = 0;
    /**
     * Index of the current triple in the row. The values -1 and -2 make paint draw triple 0 or
     * triple 3 of row 0 for a single tick.
     */
    private byte frame = 0;
    /**
     * Completed cycles of kind 7's state 25 or 26. When it reaches 2, the state changes. It is
     * cleared only by reset.
     */
    private byte cycleCount = 0;

    /**
     * Binds the piece to its board and cell, then chooses table, sprite and frame width from kind.
     * Kinds 2, 4, 5, 8 and 9 also load altSprite for frame codes above 50. Any kind outside 2 to 9
     * leaves sprite null, so getHeight throws. slotCount matters only for kind 3.
     */
    public Piece(byte ownerId, byte kind, byte posX, byte posY, LevelScreen board, byte slotCount)
    {
        this.board = board;
        this.ownerId = ownerId;
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        // Kind 3 keeps ids in slots, and -1 marks an empty entry. The loop fills every entry with
        // -1 because a new byte array starts at 0, which would read as a stored id.
        if (this.kind == 3)
        {
            this.slots = new byte[slotCount];
            for (int i = 0; i < this.slots.length; i++)
            {
                this.slots[i] = -1;
            }
        }
        switch (this.kind)
        {
            case 2:
                this.frames = kind2Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[31];
                this.altSprite = ImageCache.images[40];
                this.altFrameHeight = this.altSprite.getHeight();
                break;
            case 3:
                this.frames = kind3Frames;
                this.framesAlt = null;
                this.frameWidth = 33;
                this.sprite = ImageCache.images[32];
                break;
            case 4:
                this.frames = kind4Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[30];
                this.altSprite = ImageCache.images[39];
                this.altFrameHeight = this.altSprite.getHeight();
                this.repeatCount = 0;
                break;
            case 5:
                this.frames = kind5Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[34];
                this.altSprite = ImageCache.images[42];
                this.altFrameHeight = this.altSprite.getHeight();
                break;
            case 6:
                this.frames = kind6Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[37];
                break;
            case 7:
                this.frames = kind7Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[36];
                break;
            case 8:
                this.frames = kind8Frames;
                this.framesAlt = null;
                this.frameWidth = 22;
                this.sprite = ImageCache.images[33];
                this.altSprite = ImageCache.images[41];
                this.altFrameHeight = this.altSprite.getHeight();
                break;
            case 9:
                this.frames = kind9Frames;
                this.framesAlt = null;
                this.frameWidth = 44;
                this.sprite = ImageCache.images[35];
                this.altSprite = ImageCache.images[43];
                this.altFrameHeight = this.altSprite.getHeight();
                break;
            default:
                break;
        }
        // Computed after the switch because every case sets sprite, while only some of them set
        // altSprite and altFrameHeight.
        this.frameHeight = this.sprite.getHeight();
        this.frame = 0;
        // Staggers the first idle animation by randomUpTo(9) whole seconds, so pieces created
        // together do not start idling at the same moment.
        this.nextTime = System.currentTimeMillis() + (long) (ProgressBar.randomUpTo(9) * 1000);
    }

    public final byte getRow()
    {
        return this.posY;
    }

    public final Piece getLinkPrev()
    {
        return this.linkPrev;
    }

    public final void setLinkPrev(Piece _prev)
    {
        this.linkPrev = _prev;
    }

    public final Piece getLinkNext()
    {
        return this.linkNext;
    }

    public final void setLinkNext(Piece _next)
    {
        this.linkNext = _next;
    }

    /**
     * Moves the piece back to the cell saved by the last savePosition and clears every motion flag
     * and counter. It returns the cell index posY * 11 + posX; for example, column 3 of row 2
     * gives 25. A piece that was never saved goes to cell (0, 0).
     */
    public final byte reset()
    {
        this.state = 0;
        this.frame = 0;
        this.posX = this.savedPos[0];
        this.posY = this.savedPos[1];
        this.active = false;
        this.stopped = false;
        this.blocked = false;
        this.enabled = true;
        // Undoes startTurn: kind 1 returns to kind 6 with its table. The shared toggle then
        // enables or disables this piece, and the flip means the next such reset gets the opposite
        // setting.
        if (this.kind == 6 || this.kind == 1)
        {
            if (!toggle)
            {
                this.enabled = false;
            }
            this.kind = 6;
            this.frames = kind6Frames;
            toggle = !toggle;
        }
        // Empties every slot again, so a replay of a kind-3 piece starts with no stored ids.
        if (this.kind == 3)
        {
            for (int i = 0; i < this.slots.length; i++)
            {
                this.slots[i] = -1;
            }
        }
        this.step = 0;
        this.cycleCount = 0;
        this.riseSteps = 0;
        // The position used here is the one restored above, not the one the piece reached before
        // reset.
        return (byte) (this.posY * 11 + this.posX);
    }

    /**
     * Turns the piece into kind 1 with kind1Frames and starts it moving. The piece steps one cell
     * left after state 23 and one cell right otherwise. The posX change is made here because states
     * 2 and 8 draw from the cell just entered.
     */
    public final void startTurn()
    {
        this.frames = kind1Frames;
        this.kind = 1;
        if (this.state == 23)
        {
            this.state = 2;
            this.posX--;
        }
        else
        {
            this.state = 8;
            this.posX++;
        }
        this.frame = 0;
        this.timing[2] = 0;
        this.timing[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Does not touch savedPos, so reset still returns the piece to the cell saved by the last move
     * start. Call savePosition afterwards to make this cell the reset target.
     */
    public final void setPosition(byte x, byte y)
    {
        this.posX = x;
        this.posY = y;
    }

    public final void savePosition()
    {
        this.savedPos[0] = this.posX;
        this.savedPos[1] = this.posY;
    }

    public final void setEnabled(boolean _enabled)
    {
        this.enabled = _enabled;
    }

    /**
     * Writes pieceId into the first entry holding -1. Duplicates are stored again. If no entry is
     * -1, the loop runs past the end and throws ArrayIndexOutOfBoundsException. Only kind 3 has
     * slots, so on any other kind this throws NullPointerException.
     */
    public final void addSlot(byte pieceId)
    {
        int i = 0;
        while (this.slots[i] != -1)
        {
            i++;
        }
        this.slots[i] = pieceId;
    }

    /**
     * Stops any animation and schedules the next idle animation (randomUpTo(7) + 2) seconds ahead,
     * as the end of state 30 does. stopped is left unchanged.
     */
    public final void restartTimer()
    {
        this.active = false;
        this.state = 0;
        this.frame = 0;
        this.nextTime = System.currentTimeMillis() + (long) ((ProgressBar.randomUpTo(7) + 2) * 1000);
    }

    public final byte getKind()
    {
        return this.kind;
    }

    /**
     * True for kinds 3 and 8 and for disabled pieces. For any other piece it is true only once
     * stop, or a kind-5 or rise transition, has set stopped.
     */
    public final boolean canAct()
    {
        if ((this.kind == 3) || (this.kind == 8))
        {
            return true;
        }
        if (!this.enabled)
        {
            return true;
        }
        return this.stopped;
    }

    /**
     * The idle animation of state 30 and every kind-3 piece count as not moving, even while
     * active.
     */
    public final boolean isMoving()
    {
        if (this.state == 30)
        {
            return false;
        }
        if (this.kind == 3)
        {
            return false;
        }
        return this.active;
    }

    /**
     * Only state 0 and the idle state 30 count as resting. update uses this to decide which
     * stopped pieces keep the last frame of their state.
     */
    public final boolean isAtRest()
    {
        if ((this.state == 0) || (this.state == 30))
        {
            return true;
        }
        return false;
    }

    /**
     * Linear scan of the slots. Only kind 3 creates the array, so for other kinds this throws
     * NullPointerException.
     */
    public final boolean containsSlot(byte pieceId)
    {
        for (int i = 0; i < this.slots.length; i++)
        {
            if (this.slots[i] == pieceId)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the piece only when its active flag equals forceDraw, so a pass with false draws
     * resting pieces and a pass with true draws moving ones. The effect is drawn first,
     * underneath. Every sprite draw clips to one frameWidth-wide cell of the strip and anchors at
     * 20 (Graphics.TOP | Graphics.LEFT).
     */
    public final void paint(Graphics g, boolean forceDraw)
    {
        if (this.active != forceDraw)
        {
            return;
        }
        if (this.effect != null)
        {
            this.effect.paint(g);
        }
        if (this.enabled)
        {
            // Frame -1, set when a push turns the piece around, shows triple 0 of row 0 for one
            // tick instead of a frame of the current row.
            if (this.frame == -1)
            {
                // Worked example with triple {7, -22, 0} at posX 3, posY 2: clip x = 3*22 - 1 - 22
                // = 43 and clip y = 2*22 + 80 - (h - 22) = 146 - h, for strip height h. The image
                // x is 43 - 44*6 = -221, which puts strip frame 7 (pixels 264 to 307) inside the
                // clip.
                g.setClip(this.posX * 22 - 1 + this.frames[0][1], this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[0][2], this.frameWidth, this.frameHeight);
                g.drawImage(this.sprite, this.posX * 22 - 1 + this.frames[0][1] - this.frameWidth * (this.frames[0][0] - 1), this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[0][2], 20);
            }
            else if (this.frame == -2)
            {
                // Frame -2 shows triple 3 of row 0 (bytes 9 to 11) the same way. For kind 2 that
                // is strip frame 7 shifted one cell left.
                g.setClip(this.posX * 22 - 1 + this.frames[0][10], this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[0][11], this.frameWidth, this.frameHeight);
                g.drawImage(this.sprite, this.posX * 22 - 1 + this.frames[0][10] - this.frameWidth * (this.frames[0][9] - 1), this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[0][11], 20);
            }
            else if (this.frames[this.state][this.frame * 3] > 50)
            {
                // Codes above 50 select altSprite, and frame 51 is its first cell. For example,
                // code 52 shifts the alt strip left by one frameWidth. Height alignment uses
                // altFrameHeight.
                g.setClip(this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1], this.posY * 22 + 80 - (this.altFrameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], this.frameWidth, this.altFrameHeight);
                g.drawImage(this.altSprite, this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.state][this.frame * 3] - 51), this.posY * 22 + 80 - (this.altFrameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], 20);
            }
            else
            {
                // The usual case: the triple at frame * 3 of the current row, with code 1 as the
                // first cell of the main strip.
                g.setClip(this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1], this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], this.frameWidth, this.frameHeight);
                g.drawImage(this.sprite, this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.state][this.frame * 3] - 1), this.posY * 22 + 80 - (this.frameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], 20);
            }
        }
        else if ((this.state == 32) || (this.state == 31))
        {
            // Disabled pieces are drawn only in the rise states 31 and 32. Their y ignores posY
            // and starts at the top of the board, 80, rising 22 pixels per riseSteps. For example,
            // step 2 puts the cell top at 80 - 44 = 36 before the offsets are added.
            g.setClip(this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1], 80 - this.riseSteps * 22 - (this.frameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], this.frameWidth, this.frameHeight);
            g.drawImage(this.sprite, this.posX * 22 - 1 + this.frames[this.state][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.state][this.frame * 3] - 1), 80 - this.riseSteps * 22 - (this.frameHeight - 22) + this.frames[this.state][this.frame * 3 + 2], 20);
        }
        // A kind-4 piece resting on frame 1 or 2 of row 0 draws over the tile of the cell above,
        // so that tile is drawn again on top of it.
        if ((this.kind == 4) && (this.state == 0) && ((this.frame == 1) || (this.frame == 2)))
        {
            TileMap.drawTile(g, this.board.cellKindAt(this.posX, (byte) (this.posY - 1), (byte) 8), this.posX, (this.posY - 1), -1, 80);
        }
    }

    /**
     * Draws this kind's part frame at a caller-supplied position. partType codes 2 and 4 are
     * treated as 3, and codes 6 and 8 as 7. direction 7 and 8 draw from table row 13 or 14 at a
     * board cell. Any other direction draws the strip frame named by row 29 at (x, y), offset by
     * the Layout tables.
     */
    public final void paintPart(Graphics g, int x, int y, byte partType, int pieceType, byte direction, int posX, int posY)
    {
        switch (partType)
        {
            case 2:
            case 4:
                partType = 3;
                break;
            case 6:
            case 8:
                partType = 7;
                break;
            default:
                break;
        }
        switch (direction)
        {
            case 7:
                break;
            case 8:
                // Mirrors the index into the row, so pieceType 1 becomes 3 and 0 becomes 4.
                // Direction 8 then draws the same row as direction 7 with the order reversed.
                pieceType = 4 - pieceType;
                break;
            default:
                if (partType == 3)
                {
                    // Turns the frame number in row 29 into a strip pixel offset, as paint does.
                    // For kind 2 ({4, 10}, width 44), part type 3 uses (4 - 1) * 44 = 132; any
                    // other part type uses (10 - 1) * 44 = 396.
                    this.frameIndex = (this.frames[29][0] - 1) * this.frameWidth;
                }
                else
                {
                    this.frameIndex = (this.frames[29][1] - 1) * this.frameWidth;
                }
                if (partType == 3)
                {
                    // The two part types read different columns of Layout.spriteRects for this
                    // kind. The y is aimed so that the sprite's bottom sits at y +
                    // frameSizes[pieceType + 2].
                    ImageCache.drawClipped(g, this.sprite, this.frameIndex, 0, this.frameWidth, this.frameHeight, x + 22 + 3 - 8 - Layout.spriteRects[this.kind][0], y - this.frameHeight + Layout.frameSizes[pieceType + 2] + Layout.spriteRects[this.kind][1], 20);
                }
                else
                {
                    ImageCache.drawClipped(g, this.sprite, this.frameIndex, 0, this.frameWidth, this.frameHeight, x + 3 + 8 - Layout.spriteRects[this.kind][2], y - this.frameHeight + Layout.frameSizes[pieceType + 2] + Layout.spriteRects[this.kind][3], 20);
                }
                return;
        }
        // Here frameIndex is a table row: 13 for part type 3 and 14 otherwise. pieceType picks the
        // triple whose offsets place the draw.
        if (partType == 3)
        {
            this.frameIndex = 13;
        }
        else
        {
            this.frameIndex = 14;
        }
        // The source offset is 0, so this draw uses the first strip frame. The position starts
        // from the posX and posY parameters, not from this piece's own cell.
        ImageCache.drawClipped(g, this.sprite, 0, 0, this.frameWidth, this.frameHeight, posX * 22 - 1 + this.frames[this.frameIndex][pieceType * 3 + 1], posY * 22 + 80 + this.frames[this.frameIndex][pieceType * 3 + 2] - (this.frameHeight - 22) + this.frames[this.frameIndex][this.frame * 3 + 2], 20);
    }

    /**
     * One tick of the piece. It updates the effect, and if active it adds up elapsed time. Once
     * the interval is reached, it advances one frame. On frame 1 it runs the neighbour push for
     * the kind, and when the row's frames run out it chooses the next state and cell. It must be
     * called each frame for animations to progress.
     */
    public final void update()
    {
        // Runs before the active check, so an effect keeps animating, and can finish, after its
        // piece has stopped.
        if (this.effect != null && this.effect.update())
        {
            this.effect = null;
        }
        if (this.active)
        {
            // Start methods set timing[1] to the start time, so the first tick after a start
            // measures only the time since the move began.
            this.timing[0] = this.timing[1];
            this.timing[1] = System.currentTimeMillis();
            this.timing[2] += this.timing[1] - this.timing[0];
            // At most one frame advances per call, and timing[2] is zeroed rather than reduced.
            // For example, 250 ms between ticks still gives a single frame step.
            if (this.timing[2] >= this.interval)
            {
                // Frame -2 becomes -1 here so that the increment below yields 0, just as it does
                // for -1. The turned-around pose therefore lasts exactly one tick whichever marker
                // was set.
                if (this.frame == -2)
                {
                    this.frame = -1;
                }
                // In the idle animation each frame is held repeatCount ticks. With the default of
                // 2, repeatDone goes 1, then 2, then the frame advances and repeatDone returns to
                // 0. Kind 4's repeatCount of 0 skips this and advances every tick.
                if (this.state == 30 && this.repeatCount > 0)
                {
                    this.repeatDone++;
                    if (this.repeatDone == this.repeatCount)
                    {
                        this.frame++;
                        this.repeatDone = 0;
                    }
                }
                else
                {
                    this.frame++;
                }
                
                // Neighbour checks run once per state, on the tick that reaches frame 1. They run
                // only while the column is 0 to 10, outside the idle animation, and before any
                // push has blocked the piece. Kind 3 never checks neighbours.
                if (this.posX >= 0 && this.posX < 11 && this.frame == 1 && this.state != 30 && !this.blocked)
                {
                    if (this.kind != 3)
                    {
                        // Kind 4's push reads the same neighborCell codes as the other kinds,
                        // except code 0 where they use 4. That matches its own use of code 0 after
                        // each posY decrement.
                        if (this.kind == 4)
                        {
                            boolean pushed = false;
                            byte neighbor = 0;
                            byte pieceKind = 0;
                            switch (this.state)
                            {
                                case 1:
                                case 4:
                                    // neighborCell returns either 105, 110 or a value that is then
                                    // used as a piece id in the board calls. pieceKind is the
                                    // action code later passed to applyPieceAction for this state.
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 2);
                                    pieceKind = 2;
                                    break;
                                case 2:
                                case 5:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 0);
                                    pieceKind = 3;
                                    break;
                                case 7:
                                case 10:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 6);
                                    pieceKind = 6;
                                    break;
                                case 8:
                                case 11:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 0);
                                    pieceKind = 5;
                                    break;
                                default:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 0);
                                    break;
                            }
                            // The values 105 and 110 are never treated as piece ids, so no board
                            // call is made for them.
                            if ((neighbor != 105) && (neighbor != 110))
                            {
                                byte blockedKind = this.board.getPieceKind(neighbor);
                                // A kind-3 neighbour reverses the piece: state 1 becomes 7 and 4
                                // becomes 10, or the other way round. The -1 or -2 frame shows the
                                // turn pose for one tick before the new row starts at frame 0.
                                if (blockedKind == 3)
                                {
                                    switch (this.state)
                                    {
                                        case 1:
                                            this.state = 7;
                                            this.frame = -2;
                                            break;
                                        case 4:
                                            this.state = 10;
                                            this.frame = -1;
                                            break;
                                        case 7:
                                            this.state = 1;
                                            this.frame = -2;
                                            break;
                                        case 10:
                                            this.state = 4;
                                            this.frame = -1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // A locked kind-3 neighbour is first offered to tryMovePiece. If
                                // the board refuses, the piece id is flagged; if it accepts, this
                                // piece stops animating (stopped stays false). Either way the
                                // neighbour then receives the action.
                                if (this.board.isPieceLocked(neighbor))
                                {
                                    if (this.board.getPieceKind(neighbor) == 3)
                                    {
                                        if (!this.board.tryMovePiece(neighbor, this.ownerId))
                                        {
                                            this.board.setPieceFlag(neighbor, this.ownerId);
                                        }
                                        else
                                        {
                                            this.active = false;
                                        }
                                    }
                                    this.board.applyPieceAction(neighbor, (byte) pieceKind);
                                    pushed = true;
                                }
                            }
                            // Reaching a locked neighbour blocks further checks, except when the
                            // neighbour is kind 3, so a piece pushing a kind-3 piece keeps
                            // checking on later states.
                            if (pushed && this.board.getPieceKind(neighbor) != 3)
                            {
                                this.blocked = pushed;
                            }
                        }
                        else if (this.kind == 5)
                        {
                            // States 4 and 10 are kind 5's stopping rows, so it does not check
                            // neighbours in them.
                            if ((this.state != 4) && (this.state != 10))
                            {
                                boolean pushed = false;
                                byte neighbor = 0;
                                int pieceKind = 0;
                                switch (this.state)
                                {
                                    case 1:
                                    case 6:
                                    case 21:
                                        // Code 2 goes with states 1, 6 and 21, and code 6 with 7,
                                        // 12 and 22, the rows that move posX down and up. Code 4
                                        // goes with the falling rows 2, 3, 8 and 9.
                                        neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 2);
                                        pieceKind = 2;
                                        break;
                                    case 2:
                                    case 3:
                                        neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 4);
                                        pieceKind = 3;
                                        break;
                                    case 7:
                                    case 12:
                                    case 22:
                                        neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 6);
                                        pieceKind = 6;
                                        break;
                                    case 8:
                                    case 9:
                                        neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 4);
                                        pieceKind = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // A kind-3 piece in the way turns a falling kind 5 sideways: 2 or
                                // 3 becomes 22, and 8 or 9 becomes 21. The kind-3 piece always
                                // receives action 4 first, whatever pieceKind this state chose.
                                if ((neighbor != 105) && (neighbor != 110) && this.board.getPieceKind(neighbor) == 3)
                                {
                                    switch (this.state)
                                    {
                                        case 2:
                                        case 3:
                                            this.state = 22;
                                            break;
                                        case 8:
                                        case 9:
                                            this.state = 21;
                                            break;
                                        default:
                                            break;
                                    }
                                    this.board.applyPieceAction(neighbor, (byte) 4);
                                }
                                // The neighbour then goes through the same tryMovePiece and
                                // setPieceFlag handling as for kind 4. Here that handling happens
                                // before the lock test, and only the lock decides whether
                                // applyPieceAction and the push follow.
                                if ((neighbor != 105) && (neighbor != 110))
                                {
                                    if (this.board.getPieceKind(neighbor) == 3)
                                    {
                                        if (!this.board.tryMovePiece(neighbor, this.ownerId))
                                        {
                                            this.board.setPieceFlag(neighbor, this.ownerId);
                                        }
                                        else
                                        {
                                            this.active = false;
                                        }
                                    }
                                    if (this.board.isPieceLocked(neighbor))
                                    {
                                        this.board.applyPieceAction(neighbor, (byte) pieceKind);
                                        pushed = true;
                                    }
                                }
                                // kind is always 5 at this point, so only a non-kind-3 neighbour
                                // blocks the piece.
                                if (pushed && ((this.kind != 5) || (this.board.getPieceKind(neighbor) != 3)))
                                {
                                    this.blocked = pushed;
                                }
                                // Unlike the other kinds, a blocked kind 5 ends its move on this
                                // tick. The sideways rows go to their stop rows 4 or 10. The
                                // falling rows step one row down and rest at state 0, frame 1.
                                if (this.blocked)
                                {
                                    switch (this.state)
                                    {
                                        case 1:
                                        case 6:
                                        case 21:
                                            this.state = 4;
                                            this.stopped = true;
                                            break;
                                        case 2:
                                        case 3:
                                        case 8:
                                        case 9:
                                            this.posY++;
                                            this.state = 0;
                                            this.frame = 1;
                                            this.stop();
                                            break;
                                        case 7:
                                        case 12:
                                        case 22:
                                            this.state = 10;
                                            this.stopped = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        else if ((this.kind != 1 || (this.state != 4 && this.state != 10 && this.state != 2 && this.state != 8)) && (this.kind != 7 || (this.state != 25 && this.state != 26 && this.state != 27 && this.state != 28)))
                        {
                            // Every kind other than 3, 4 and 5 comes here, except kind 1 in states
                            // 2, 4, 8 and 10 and kind 7 in its own move states 25 to 28. Both of
                            // those skip neighbour checks.
                            boolean isDefaultBlock = false;
                            byte neighbor = 0;
                            int pieceKind = 0;
                            switch (this.state)
                            {
                                // Same codes as kind 5, with states 4 and 10 added to the code-2
                                // and code-6 groups. States 5, 6, 11 and 12 check with code 4 like
                                // the falling rows.
                                case 1:
                                case 4:
                                case 21:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 2);
                                    pieceKind = 2;
                                    break;
                                case 2:
                                case 3:
                                case 5:
                                case 6:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 4);
                                    pieceKind = 3;
                                    break;
                                case 7:
                                case 10:
                                case 22:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 6);
                                    pieceKind = 6;
                                    break;
                                case 8:
                                case 9:
                                case 11:
                                case 12:
                                    neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 4);
                                    pieceKind = 5;
                                    break;
                                // State 23 pushes both neighbours, left with action 3 and right
                                // with action 5. The right-hand cell id is left in neighbor.
                                case 23:
                                    {
                                        byte extraX;
                                        if ((extraX = this.board.neighborCell(this.posX, this.posY, (byte) 2)) != 105 && extraX != 110 && this.board.isPieceLocked(extraX))
                                        {
                                            this.board.applyPieceAction(extraX, (byte) 3);
                                            isDefaultBlock = true;
                                        }
                                        if ((neighbor = this.board.neighborCell(this.posX, this.posY, (byte) 6)) != 105 && neighbor != 110 && this.board.isPieceLocked(neighbor))
                                        {
                                            this.board.applyPieceAction(neighbor, (byte) 5);
                                            isDefaultBlock = true;
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // Kind 6 in state 23 already pushed both sides above, so it skips the
                            // single-neighbour handling. Its neighbor value matters only for the
                            // blocked test.
                            if ((this.kind != 6 || this.state != 23))
                            {
                                if ((neighbor != 105) && (neighbor != 110))
                                {
                                    if (this.board.getPieceKind(neighbor) == 3)
                                    {
                                        // A kind-3 neighbour turns the piece around. Kind 1 also
                                        // shifts a column when it switches between rows 2 and 8,
                                        // mirroring startTurn. In states 4 and 10 kind 1 is never
                                        // checked here, so those two cases only affect the other
                                        // kinds.
                                        switch (this.state)
                                        {
                                            case 1:
                                                this.state = 7;
                                                this.frame = -1;
                                                break;
                                            case 2:
                                            case 3:
                                                if (this.kind == 1)
                                                {
                                                    this.posX++;
                                                    this.state = 8;
                                                }
                                                else
                                                {
                                                    this.state = 10;
                                                }
                                                break;
                                            case 4:
                                                if (this.kind != 1)
                                                {
                                                    this.state = 10;
                                                    this.frame = -2;
                                                }
                                                break;
                                            case 5:
                                            case 6:
                                                this.state = 7;
                                                break;
                                            case 7:
                                                this.state = 1;
                                                this.frame = -1;
                                                break;
                                            case 8:
                                            case 9:
                                                if (this.kind == 1)
                                                {
                                                    this.posX--;
                                                    this.state = 2;
                                                }
                                                else
                                                {
                                                    this.state = 4;
                                                }
                                                break;
                                            case 10:
                                                if (this.kind != 1)
                                                {
                                                    this.state = 4;
                                                    this.frame = -2;
                                                }
                                                break;
                                            case 11:
                                            case 12:
                                                this.state = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // A neighbour id equal to ownerId is this piece itself, and it
                                    // is never moved, flagged or pushed.
                                    if (neighbor != this.ownerId)
                                    {
                                        if (this.board.getPieceKind(neighbor) == 3)
                                        {
                                            if (!this.board.tryMovePiece(neighbor, this.ownerId))
                                            {
                                                this.board.setPieceFlag(neighbor, this.ownerId);
                                            }
                                            else
                                            {
                                                this.active = false;
                                            }
                                        }
                                        if (this.board.isPieceLocked(neighbor))
                                        {
                                            this.board.applyPieceAction(neighbor, (byte) pieceKind);
                                            isDefaultBlock = true;
                                        }
                                    }
                                }
                                // The blocked flag is set only when the last neighbour examined is
                                // not kind 3. In state 23 that is the right-hand cell.
                                if (isDefaultBlock && this.board.getPieceKind(neighbor) != 3)
                                {
                                    this.blocked = isDefaultBlock;
                                }
                            }
                        }
                    }
                }
                // The row is finished once frame equals its triple count. For example, a 9-byte
                // row has 3 frames, so this fires when frame reaches 3.
                if (this.frame == this.frames[this.state].length / 3)
                {
                    this.frame = 0;
                    this.interval = 100L;
                    // At the end of the idle animation the piece returns to rest and the next idle
                    // is scheduled (randomUpTo(7) + 2) seconds ahead.
                    if (this.state == 30)
                    {
                        this.nextTime = System.currentTimeMillis() + (long) ((ProgressBar.randomUpTo(7) + 2) * 1000);
                        this.active = false;
                        this.state = 0;
                        this.frame = 0;
                    }
                    else
                    {
                        switch (this.kind)
                        {
                            // Kind 1 clears any block at each row end, so a push on one row does
                            // not suppress checks on the next. It then drops down a column until
                            // cellKindAt code 4 returns something other than 105 or 115.
                            case 1:
                                {
                                    if (this.blocked)
                                    {
                                        this.blocked = false;
                                    }
                                    switch (this.state)
                                    {
                                        case 2:
                                            // Row 2 ends above a cell that code 4 reports as 105
                                            // or 115, so the piece continues into falling row 3;
                                            // any other value sends it to stop row 4.
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115)
                                            {
                                                this.state = 4;
                                            }
                                            else
                                            {
                                                this.state = 3;
                                            }
                                            break;
                                        case 3:
                                            // Row 3 repeats, one cell down per cycle, until the
                                            // cell below stops reporting 105 or 115.
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115)
                                            {
                                                this.state = 4;
                                            }
                                            break;
                                        case 4:
                                            this.stop();
                                            break;
                                        case 8:
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115)
                                            {
                                                this.state = 10;
                                            }
                                            else
                                            {
                                                this.state = 9;
                                            }
                                            break;
                                        case 9:
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115)
                                            {
                                                this.state = 10;
                                            }
                                            break;
                                        case 10:
                                            this.stop();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Kind 2 has no rules of its own; it uses the shared walking and
                            // falling steps in advanceStep.
                            case 2:
                                this.advanceStep();
                                break;
                            // Kind 3 never moves. The action row 23 hands over to row 1, any other
                            // row returns to rest, and a finished rest row makes it inactive.
                            case 3:
                                switch (this.state)
                                {
                                    case 0:
                                        this.active = false;
                                        break;
                                    case 23:
                                        this.state = 1;
                                        break;
                                    default:
                                        this.frame = 0;
                                        this.state = 0;
                                        break;
                                }
                                break;
                            // Kind 4 mirrors advanceStep upward: a piece in a sideways row steps a
                            // column and then climbs one row per cycle (posY--) while cellKindAt
                            // code 0 returns 105 or 115. It lands on 100, stops on 110 part-way,
                            // or leaves the board on 110 after two climbs.
                            case 4:
                                {
                                    switch (this.state)
                                    {
                                        case 1:
                                            if (this.blocked)
                                            {
                                                this.stop();
                                                break;
                                            }
                                            // cellKindAt code 1 decides the step to the left: 100
                                            // or 110 stop the piece in place, and 105 or 115 move
                                            // it one column left into climbing row 2.
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 1))
                                            {
                                                case 100:
                                                case 110:
                                                    this.stop();
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.posX--;
                                                    this.state = 2;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 2:
                                            // The row decrement comes first, so the cell checked
                                            // is the one just entered.
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    // A landing after a block gives up the move: the
                                                    // piece rests in state 0, showing frame 2.
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 4;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.state = 3;
                                                    break;
                                                case 110:
                                                    this.stop();
                                                    this.frame = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 3:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 4;
                                                    break;
                                                // Leaving through the top: the piece is disabled and
                                                // switches to the off-board rise of states 31/32,
                                                // drawn by paint from riseSteps.
                                                case 110:
                                                    this.stopped = true;
                                                    this.enabled = false;
                                                    this.state = 31;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 4:
                                            if (this.blocked)
                                            {
                                                this.stop();
                                                break;
                                            }
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 1))
                                            {
                                                case 100:
                                                case 110:
                                                    this.stop();
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.posX--;
                                                    this.state = 5;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 5:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 1;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.state = 6;
                                                    break;
                                                case 110:
                                                    this.stop();
                                                    this.frame = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 6:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 1;
                                                    break;
                                                case 110:
                                                    this.stopped = true;
                                                    this.enabled = false;
                                                    this.state = 32;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 7:
                                            if (this.blocked)
                                            {
                                                this.stop();
                                                break;
                                            }
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 7))
                                            {
                                                case 100:
                                                case 110:
                                                    this.stop();
                                                    this.frame = 2;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.posX++;
                                                    this.state = 8;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 8:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 10;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.state = 9;
                                                    break;
                                                case 110:
                                                    this.stop();
                                                    this.frame = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 9:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 10;
                                                    break;
                                                case 110:
                                                    this.stopped = true;
                                                    this.enabled = false;
                                                    this.state = 31;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 10:
                                            if (this.blocked)
                                            {
                                                this.stop();
                                                break;
                                            }
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 7))
                                            {
                                                case 100:
                                                case 110:
                                                    this.stop();
                                                    this.frame = 2;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.posX++;
                                                    this.state = 11;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 11:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 7;
                                                    break;
                                                case 105:
                                                case 115:
                                                    this.state = 12;
                                                    break;
                                                case 110:
                                                    this.stop();
                                                    this.frame = 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        case 12:
                                            this.posY--;
                                            switch (this.board.cellKindAt(this.posX, this.posY, (byte) 0))
                                            {
                                                case 100:
                                                    if (this.blocked)
                                                    {
                                                        this.resetToIdle();
                                                        break;
                                                    }
                                                    this.state = 7;
                                                    break;
                                                case 110:
                                                    this.stopped = true;
                                                    this.enabled = false;
                                                    this.state = 32;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        // Each finished rise cycle lifts the piece one more cell.
                                        // After the fifth (5 * 22 = 110 > 102) it goes inactive at
                                        // state 0, still disabled.
                                        case 31:
                                            this.riseSteps++;
                                            if (this.riseSteps * 22 > 102)
                                            {
                                                this.active = false;
                                                this.state = 0;
                                            }
                                            break;
                                        case 32:
                                            this.riseSteps++;
                                            if (this.riseSteps * 22 > 102)
                                            {
                                                this.active = false;
                                                this.state = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Kind 5 walks along a row, looking one cell ahead with neighborCell
                            // (code 2 leftward, 6 rightward). It falls with posY++ while
                            // cellKindAt code 4 allows. Rows 21 and 22 carry it sideways past the
                            // edge. Columns -1 and 11 end its motion.
                            case 5:
                                {
                                    switch (this.state)
                                    {
                                        case 1:
                                            {
                                                // Column -1 is past the left edge, so motion ends
                                                // there without setting stopped.
                                                if (this.posX == -1)
                                                {
                                                    this.active = false;
                                                    break;
                                                }
                                                byte nextCell;
                                                // When the cell ahead is 110, stopped is set, yet
                                                // the piece still steps left and stays active in row
                                                // 1.
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 2)) == 110)
                                                {
                                                    this.stopped = true;
                                                    this.posX--;
                                                    break;
                                                }
                                                // An open cell ahead (105) leads to a side step into
                                                // row 21 when cellKindAt code 3 reports 100, and to
                                                // falling row 2 otherwise.
                                                if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 3) == 100)
                                                    {
                                                        this.state = 21;
                                                        this.posX--;
                                                        break;
                                                    }
                                                    this.state = 2;
                                                    this.posX--;
                                                    break;
                                                }
                                                else
                                                {
                                                    // Any other value is a piece id. A kind-3 piece
                                                    // turns the walker right (row 22). A piece that
                                                    // isPieceDone does not accept halts the walker in
                                                    // row 4. Otherwise the walker moves past it.
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 22;
                                                        break;
                                                    }
                                                    if (!this.board.isPieceDone(nextCell))
                                                    {
                                                        this.state = 4;
                                                        break;
                                                    }
                                                    this.posX--;
                                                    break;
                                                }
                                            }
                                        // The first fall step always descends one row. Ground
                                        // below (code 4 is 100) ends in row 6, and anything else
                                        // continues in falling row 3.
                                        case 2:
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 100)
                                            {
                                                this.state = 6;
                                                break;
                                            }
                                            this.state = 3;
                                            break;
                                        // Row 3 checks before moving: a 110 below halts it in row
                                        // 4, and otherwise it drops another row, ending in row 6
                                        // if code 4 then reports 100.
                                        case 3:
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 110)
                                            {
                                                this.state = 4;
                                                break;
                                            }
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 100)
                                            {
                                                this.state = 6;
                                            }
                                            break;
                                        case 4:
                                            this.stop();
                                            break;
                                        // Row 6 looks ahead after landing. A 110 ahead, or an open
                                        // cell ahead when code 3 reports anything but 105 or 115,
                                        // takes the side-step row 21. An open cell with 105 or 115
                                        // there falls again. A kind-3 piece turns the walker
                                        // right, and any other piece stops it in row 4.
                                        case 6:
                                            {
                                                byte nextCell;
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 2)) == 110)
                                                {
                                                    this.posX--;
                                                    this.state = 21;
                                                    break;
                                                }
                                                if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 115)
                                                    {
                                                        this.posX--;
                                                        this.state = 21;
                                                        break;
                                                    }
                                                    this.posX--;
                                                    this.state = 2;
                                                    break;
                                                }
                                                else
                                                {
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 22;
                                                        break;
                                                    }
                                                    this.state = 4;
                                                    this.stopped = true;
                                                    break;
                                                }
                                            }
                                        // Mirror of row 1 for rightward walking: column 11 ends
                                        // motion, a cell lookahead uses code 6, and the side check
                                        // uses code 5.
                                        case 7:
                                            {
                                                if (this.posX == 11)
                                                {
                                                    this.active = false;
                                                    break;
                                                }
                                                byte nextCell;
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 6)) == 110)
                                                {
                                                    this.stopped = true;
                                                    this.posX++;
                                                    break;
                                                }
                                                if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 5) == 100)
                                                    {
                                                        this.state = 22;
                                                        this.posX++;
                                                        break;
                                                    }
                                                    this.state = 8;
                                                    this.posX++;
                                                    break;
                                                }
                                                else
                                                {
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 21;
                                                        break;
                                                    }
                                                    if (!this.board.isPieceDone(nextCell))
                                                    {
                                                        this.state = 10;
                                                        this.stopped = true;
                                                        break;
                                                    }
                                                    this.posX++;
                                                    break;
                                                }
                                            }
                                        // Mirror of row 2: one row down, then row 12 on ground
                                        // (100) or row 9 to keep falling.
                                        case 8:
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 100)
                                            {
                                                this.state = 12;
                                                break;
                                            }
                                            this.state = 9;
                                            break;
                                        // Mirror of row 3, halting in stop row 10 with stopped set
                                        // when the cell below is 110.
                                        case 9:
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 110)
                                            {
                                                this.state = 10;
                                                this.stopped = true;
                                                break;
                                            }
                                            this.posY++;
                                            if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) == 100)
                                            {
                                                this.state = 12;
                                            }
                                            break;
                                        case 10:
                                            this.stop();
                                            break;
                                        // Mirror of row 6 for rightward walking, with rows 22, 8,
                                        // 21 and 10 in place of 21, 2, 22 and 4.
                                        case 12:
                                            {
                                                byte nextCell;
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 6)) == 110)
                                                {
                                                    this.posX++;
                                                    this.state = 22;
                                                    break;
                                                }
                                                if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 115)
                                                    {
                                                        this.state = 22;
                                                        this.posX++;
                                                        break;
                                                    }
                                                    this.state = 8;
                                                    this.posX++;
                                                    break;
                                                }
                                                else
                                                {
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 21;
                                                        break;
                                                    }
                                                    this.state = 10;
                                                    this.stopped = true;
                                                    break;
                                                }
                                            }
                                        // Row 21 moves one column left per cycle, even after
                                        // setting stopped on a 110. An open cell ahead switches to
                                        // falling row 2 unless cellKindAt code 3 reports 100.
                                        case 21:
                                            {
                                                if (this.posX == -1)
                                                {
                                                    this.active = false;
                                                    break;
                                                }
                                                byte nextCell;
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 2)) == 110)
                                                {
                                                    this.stopped = true;
                                                }
                                                else if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 100)
                                                    {
                                                        this.state = 2;
                                                    }
                                                }
                                                else
                                                {
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 22;
                                                        break;
                                                    }
                                                    if (!this.board.isPieceDone(nextCell))
                                                    {
                                                        this.state = 4;
                                                        this.stopped = true;
                                                        break;
                                                    }
                                                }
                                                this.posX--;
                                                break;
                                            }
                                        // Mirror of row 21 moving right: column 11 ends motion,
                                        // and an open cell ahead drops into row 8 unless code 5
                                        // reports 100.
                                        case 22:
                                            {
                                                if (this.posX == 11)
                                                {
                                                    this.active = false;
                                                    break;
                                                }
                                                byte nextCell;
                                                if ((nextCell = this.board.neighborCell(this.posX, this.posY, (byte) 6)) == 110)
                                                {
                                                    this.stopped = true;
                                                }
                                                else if (nextCell == 105)
                                                {
                                                    if (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 100)
                                                    {
                                                        this.state = 8;
                                                    }
                                                }
                                                else
                                                {
                                                    if (this.board.getPieceKind(nextCell) == 3)
                                                    {
                                                        this.state = 21;
                                                        break;
                                                    }
                                                    if (!this.board.isPieceDone(nextCell))
                                                    {
                                                        this.state = 10;
                                                        this.stopped = true;
                                                        break;
                                                    }
                                                }
                                                this.posX++;
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                break;
                            // Kind 6 walks through advanceStep. Its action row 23 is not a walking
                            // row, so advanceStep leaves it unchanged; when that row ends, the
                            // piece stops and the board links it at its current cell.
                            case 6:
                                {
                                    this.advanceStep();
                                    if (this.state == 23)
                                    {
                                        this.stop();
                                        this.board.linkPieces(this.ownerId, this.posX, this.posY);
                                    }
                                }
                                break;
                            // advanceStep does not handle rows 25 to 28, so they are handled here.
                            // Rows 27 and 28 step one column and continue in 25 or 26. Each of
                            // those runs twice, counted in cycleCount, then turns into walking row
                            // 6 or 12 and starts a WorkerEffect if none is running.
                            case 7:
                                this.advanceStep();
                                switch (this.state)
                                {
                                    case 25:
                                        this.blocked = false;
                                        this.cycleCount++;
                                        if (this.cycleCount == 2)
                                        {
                                            this.state = 6;
                                            if (this.effect == null)
                                            {
                                                this.effect = new WorkerEffect(this.board, (byte) 0, this.posX, this.posY);
                                            }
                                        }
                                        break;
                                    case 26:
                                        this.blocked = false;
                                        this.cycleCount++;
                                        if (this.cycleCount == 2)
                                        {
                                            this.state = 12;
                                            if (this.effect == null)
                                            {
                                                this.effect = new WorkerEffect(this.board, (byte) 0, this.posX, this.posY);
                                            }
                                        }
                                        break;
                                    case 27:
                                        this.posX--;
                                        this.state = 25;
                                        break;
                                    case 28:
                                        this.posX++;
                                        this.state = 26;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Kind 8 first tests the cell under it in every movement row. If
                            // isBlockedCell is true, the board marks that cell and the piece moves
                            // into it and rests inactive in state 0. The advanceStep call then
                            // returns at once because the state is 0.
                            case 8:
                                {
                                    switch (this.state)
                                    {
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 11:
                                        case 12:
                                            if (this.board.isBlockedCell(this.posX, (byte) (this.posY + 1)))
                                            {
                                                this.board.markCell(this.posX, (byte) (this.posY + 1));
                                                this.posY++;
                                                this.state = 0;
                                                this.active = false;
                                                break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    this.advanceStep();
                                }
                                break;
                            // Kind 9 walks through advanceStep. Once it has stopped, each finished
                            // row asks the board whether all pieces are done and marks the level
                            // won.
                            case 9:
                                this.advanceStep();
                                if (this.stopped && this.board.allPiecesDone())
                                {
                                    this.board.markWon();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // A piece that went inactive in a movement row keeps the last frame of that
                    // row as its resting pose. For example, a 3-frame row shows frame 2. The rise
                    // rows are excluded because they keep drawing while disabled.
                    if ((this.state != 32) && (this.state != 31) && !this.isMoving() && !this.isAtRest())
                    {
                        this.frame = (byte) (this.frames[this.state].length / 3 - 1);
                    }
                }
                // Clearing the accumulator after a frame step makes the next step wait a full
                // interval.
                this.timing[2] = 0;
            }
        }
    }

    /**
     * Ends a blocked move in the rest state, on the third frame of row 0, instead of leaving the
     * last frame of the movement row.
     */
    private void resetToIdle()
    {
        this.stop();
        this.state = 0;
        this.frame = 2;
    }

    /**
     * The common end of a move: stop animating and report stopped through canAct.
     */
    private void stop()
    {
        this.active = false;
        this.stopped = true;
    }

    /**
     * Shared walking and falling steps for kinds 2, 6, 7, 8 and 9, run when a row ends. Rows 1 to
     * 3 and 4 to 6 walk and fall leftward, and 7 to 9 and 10 to 12 rightward. A landing from rows
     * 2 or 3 continues in row 4, and one from 5 or 6 continues in row 1, so walking alternates
     * between the two rows.
     */
    private void advanceStep()
    {
        switch (this.state)
        {
            // Resting pieces do not move, so kind 8 can call this after landing without effect.
            case 0:
                return;
            case 1:
                // A sideways step needs cellKindAt code 3 to report 105 or 115, and for kind 8
                // only 105. For example, a 115 lets kind 2 step left into row 2, but stops kind 8.
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 115 || this.kind == 8))
                {
                    this.stop();
                    return;
                }
                this.posX--;
                this.state = 2;
                return;
            case 2:
                // Row 2 always descends one row first, then tests code 4 at the new cell: solid
                // ground ends the fall in walking row 4, or at rest if a push blocked the piece,
                // and 105 or 115 continues into row 3.
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 4;
                    return;
                }
                this.state = 3;
                return;
            // Row 3 keeps falling one row per cycle and stays in row 3 until the cell below stops
            // allowing passage.
            case 3:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 4;
                    return;
                }
                break;
            // The second left walking row mirrors row 1, then falls through rows 5 and 6, which
            // land back in row 1.
            case 4:
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 3) != 115 || this.kind == 8))
                {
                    this.stop();
                    return;
                }
                this.posX--;
                this.state = 5;
                return;
            case 5:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 1;
                    return;
                }
                this.state = 6;
                return;
            case 6:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 1;
                    return;
                }
                break;
            // Rightward mirror of row 1, using cellKindAt code 5 and posX++.
            case 7:
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 115 || this.kind == 8))
                {
                    this.stop();
                    return;
                }
                this.posX++;
                this.state = 8;
                return;
            case 8:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 10;
                    return;
                }
                this.state = 9;
                return;
            case 9:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 10;
                    return;
                }
                break;
            // Rightward mirror of row 4, leading through rows 11 and 12 back to row 7.
            case 10:
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 5) != 115 || this.kind == 8))
                {
                    this.stop();
                    return;
                }
                this.posX++;
                this.state = 11;
                return;
            case 11:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 7;
                    return;
                }
                this.state = 12;
                return;
            // Last falling row: it repeats until ground is found, then returns to walking row 7,
            // or rests if blocked.
            case 12:
                this.posY++;
                if (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 105 && (this.board.cellKindAt(this.posX, this.posY, (byte) 4) != 115 || this.kind == 8))
                {
                    if (this.blocked)
                    {
                        this.resetToIdle();
                        return;
                    }
                    this.state = 7;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the idle animation (state 30) for a resting, enabled piece whose scheduled time has
     * come, unless the player is near. Being near means within two columns and within one row on
     * either side.
     */
    public final void checkIdleTimeout(int playerX, int playerY)
    {
        if (!this.enabled)
        {
            return;
        }
        if (this.stopped)
        {
            return;
        }
        if (this.active)
        {
            return;
        }
        // Strict bounds: with the player at column 5, row 4, columns 3 to 7 on rows 3 to 5 stay
        // quiet.
        if (this.posX > playerX - 3 && this.posX < playerX + 3 && this.posY > playerY - 2 && this.posY < playerY + 2)
        {
            return;
        }
        // frame is not reset here; restartTimer and the end of state 30 both leave it at 0 before
        // the next idle start.
        if (System.currentTimeMillis() >= this.nextTime)
        {
            this.state = 30;
            this.active = true;
        }
    }

    /**
     * Saves the current cell as the reset target and begins row 23 from frame 0 with a fresh
     * clock. Each kind's update code then decides what follows that row.
     */
    public final void startAction()
    {
        this.savePosition();
        if (this.kind == 3)
        {
            this.state = 23;
            this.frame = 0;
            this.timing[2] = 0;
            this.timing[1] = System.currentTimeMillis();
            this.active = true;
        }
        else
        {
            this.state = 23;
            this.frame = 0;
            this.timing[2] = 0;
            this.timing[1] = System.currentTimeMillis();
            this.active = true;
        }
    }

    /**
     * Saves the cell for reset, frees this cell on the board (except for kind 3) and picks the
     * first leftward row, then starts the clock.
     */
    public final void startMoveLeft()
    {
        this.savePosition();
        if (this.kind != 3)
        {
            this.board.clearSlot(this.posX, this.posY);
        }
        // Kind 7 takes its own two-stage move (row 27) when neighborCell code 2 is 105 and
        // cellKindAt code 3 is 100; otherwise it walks in row 1 like the other kinds.
        if (this.kind == 7)
        {
            if (this.board.neighborCell(this.posX, this.posY, (byte) 2) == 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 3) == 100)
            {
                this.state = 27;
            }
            else
            {
                this.state = 1;
            }
        }
        else if (this.kind != 4)
        {
            this.state = 1;
        }
        else if (this.board.cellKindAt(this.posX, this.posY, (byte) 0) == 100)
        {
            // Kind 4 starts in row 4 when cellKindAt code 0 is 100 and in row 3 otherwise. Both
            // are rows its update code climbs from.
            this.state = 4;
        }
        else
        {
            this.state = 3;
        }
        this.frame = 0;
        this.timing[2] = 0;
        this.timing[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Rightward mirror of startMoveLeft: kind 7 uses row 28 on neighborCell code 6 and cellKindAt
     * code 5, kind 4 uses row 10 or 9, and the others use row 7.
     */
    public final void startMoveRight()
    {
        this.savePosition();
        if (this.kind != 3)
        {
            this.board.clearSlot(this.posX, this.posY);
        }
        if (this.kind == 7)
        {
            if (this.board.neighborCell(this.posX, this.posY, (byte) 6) == 105 && this.board.cellKindAt(this.posX, this.posY, (byte) 5) == 100)
            {
                this.state = 28;
            }
            else
            {
                this.state = 7;
            }
        }
        else if (this.kind != 4)
        {
            this.state = 7;
        }
        else if (this.board.cellKindAt(this.posX, this.posY, (byte) 0) == 100)
        {
            this.state = 10;
        }
        else
        {
            this.state = 9;
        }
        this.frame = 0;
        this.timing[2] = 0;
        this.timing[1] = System.currentTimeMillis();
        this.active = true;
    }
}
