/*
 * Moves and animates one player on a board of 22-pixel cells, 11 per row, drawn from y 80. The
 * press methods, interact, attack and setHolding only record a request or start a sequence.
 * update, called repeatedly, turns the recorded direction into a move once the board allows it and
 * advances frames by elapsed time. At the end of each frame sequence it commits the new cell and
 * picks the next mode. paint draws from the mode, step, facing and offsets that update leaves
 * behind, with any carried piece drawn first; start must run before paint, since mode 0 indexes a
 * null frameTable row.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite {

   /**
    * Board queried before each move and used to take, swap, return and push pieces.
    */
   private  LevelScreen board;
    /**
     * Per-frame delay in milliseconds for every mode except the walking modes 2 and 3, which use
     * walkDelay; beginMove copies one of them into frameDelay.
     */
    private static long defaultDelay = 80L;

    private static long walkDelay = 60L;

    /**
     * Milliseconds that must build up in timers[2] before step advances; chosen by beginMove and
     * left unchanged by changeMode and setMode.
     */
    private long frameDelay = defaultDelay;

    /**
     * Cell column; pixelX, index and the paint positions derive from it, and update changes it
     * only when a walk finishes.
     */
    private byte col = 0;

    /**
     * Cell row; changed only when a mode 4 sequence finishes.
     */
    private byte row = 0;

    /**
     * Row of frameTable being played: 1 idle, 2 and 3 the paired walking sequences, 4 and 5 the
     * paired vertical ones, 6 attack, 7 pick-up, 8 place; 9 leads into 4, and 10 leads from 4 or 5
     * back to idle.
     */
    private byte mode = 0;

    /**
     * Stop flag checked at the end of each walk cell; 1 means stop there.
     */
    private byte queued = 0;

    /**
     * One of 2, 3, 4, 6, 7, 8. A walk facing 3 decrements col and any other walk increments it; a
     * vertical move facing 4 or 6 increments row, otherwise it decrements row. Facings 2 to 4
     * paint from images[28], 6 to 8 from images[29].
     */
    private byte facing = 0;

    /**
     * Requested direction, read by every update call and not cleared there, so a request stays in
     * force until resetToIdle or another press replaces it.
     */
    private byte pendingDir = 0;

    /**
     * Facing to adopt when a mode 4 sequence hands over to mode 10; -1 means none, and it goes
     * back to -1 once used.
     */
    private byte nextDir = -1;

    /**
     * Piece being carried, or null. While set, modes 1 to 3 use frames shifted by 8 and paint
     * draws the piece under the sprite.
     */
    private Piece carried = null;

    /**
     * Set by attack when no piece is adjacent; at step 2 of mode 6 it makes update call
     * board.cancelHold once, then it is cleared.
     */
    private boolean flagged = false;

    /**
     * timers[0] is the previous timestamp, timers[1] the latest, and timers[2] the milliseconds
     * built up toward the next frame.
     */
    private long[] timers = { 0L, 0L, 0L };

    /**
     * Working copy of pendingDir for one update call; zeroed when the requested move is blocked,
     * so facing stays unchanged.
     */
    private byte turnDir = 0;

    /**
     * Extra pixels, 8 only at step 2 of mode 6; it widens the clip for every facing and also
     * shifts it left for facings 2 to 4.
     */
    private int bump = 0;

    /**
     * Added to each frame number, so that while carrying, modes 1 to 3 draw frames 8 columns
     * further along the sheet.
     */
    private int frameShift = 0;

  
    /**
     * One row per mode. A row's length is that mode's frame count, and each entry is a frame
     * number that paint turns into a 22-pixel column of a sprite sheet. Row 0 is null, so mode 0
     * must not reach paint or the frame advance.
     */
    private static final byte[][] frameTable = { null, { 1 },
            { 2, 3, 4, 5 }, { 2, 3, 4, 5 }, { 14, 15, 16, 15 },
            { 14, 15, 16, 15 }, { 17, 18, 19, 18, 17 }, { 6, 7, 6, 8 },
            { 8, 6, 7, 6 }, { 6, 7, 15 }, { 15, 7, 6 } };

    /**
     * True while a sequence plays; update advances frames and applies reversals only while it is
     * set.
     */
    private boolean moving = false;

    /**
     * Frame index into frameTable[mode]; once it reaches the row length, the mode's end handling
     * resets it or leaves the mode.
     */
    private int step = 0;

    /**
     * Pixel displacement within the current move, recomputed by updateOffsets from mode and step.
     */
    private int offsetX = 0;

    private int offsetY = 0;

    /**
     * While false, a vertical move keeps repeating even when board.isBelowFree is true; beginMove
     * into mode 9 and direction presses during modes 4 and 5 set it true.
     */
    private boolean canTurn = true;

  
    public PlayerSprite(  LevelScreen board) {
        this.board = board;
    }

   
    /**
     * Places the sprite on a cell at rest in mode 1, facing 7 for columns below 6 and 3 otherwise,
     * with queued and pending requests cleared.
     */
    public final void start(byte startCol, byte startRow) {
        col = startCol;
        row = startRow;
        queued = 0;
        pendingDir = 0;
        if (startCol < 6) {
            mode = 1;
            facing = 7;
        } else {
            mode = 1;
            facing = 3;
        }
        updateOffsets();
    }

    /**
     * Returns to mode 1 and folds vertical facings into the horizontal one on the same side: 2 and
     * 4 become 3, 6 and 8 become 7. Clearing pendingDir and queued here keeps a held request from
     * restarting movement on the next update.
     */
    private void resetToIdle() {
        mode = 1;
        switch (facing) {
            case 2:
            case 4:
                facing = 3;
                break;
            case 6:
            case 8:
                facing = 7;
                break;
        }
        queued = 0;
        pendingDir = 0;
        step = 0;
        moving = false;
        updateOffsets();
    }

  
    /**
     * Starts a sequence at step 0 and stamps timers[1], so the first elapsed measurement in update
     * counts from now and not from an older move. Modes 2 and 3 get walkDelay and the other listed
     * modes defaultDelay; mode 5 is not listed and keeps the delay set before.
     */
    private void beginMove(byte nextMode) {
        step = 0;
        setMode(nextMode);
        moving = true;
        timers[1] = System.currentTimeMillis();
        switch (mode) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                frameDelay = defaultDelay;
                break;
            case 2:
            case 3:
                frameDelay = walkDelay;
                break;
        }
        if (mode == 9) {
            canTurn = true;
        }
    }

   
    /**
     * Switches to the paired sequence mid-move and mirrors step so it continues from the matching
     * frame: with 4 frames, step 1 becomes 4 - 1 - 1 = 2. timers[2] is zeroed, so the next frame
     * waits a full delay.
     */
    private void changeMode(byte nextMode) {
        mode = nextMode;
        step = frameTable[mode].length - step - 1;
        timers[1] = System.currentTimeMillis();
        timers[2] = 0L;
        updateOffsets();
    }


    /**
     * Swaps only the sequence. update recomputes the offsets and clears timers[2] right after its
     * end-of-sequence switch, and moving stays set.
     */
    private void setMode(byte nextMode) {
        step = 0;
        mode = nextMode;
    }


    /**
     * Recomputes frameShift, offsetX, offsetY and bump from mode and step. The distance per step
     * is 22 divided by the frame count, using integer division; for 4 frames it is 5. Mode 2 then
     * gives offsetX 0, 5, 10, 15 and mode 3 gives -22, -17, -12, -7, while modes 4 and 5 do the
     * same on offsetY. Only modes 1 to 3 use the carrying shift.
     */
    private void updateOffsets() {
        switch (mode) {
            case 0:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                frameShift = 0;
                offsetX = 0;
                offsetY = 0;
                break;
            case 1:
                if (hasCarried()) {
                    frameShift = 8;
                } else {
                    frameShift = 0;
                }
                offsetX = 0;
                offsetY = 0;
                break;
            case 2:
                if (hasCarried()) {
                    frameShift = 8;
                } else {
                    frameShift = 0;
                }
                offsetX = step * (22 / frameTable[mode].length);
                offsetY = 0;
                break;
            case 3:
                if (hasCarried()) {
                    frameShift = 8;
                } else {
                    frameShift = 0;
                }
                offsetX = step * (22 / frameTable[mode].length) - 22;
                offsetY = 0;
                break;
            case 4:
                frameShift = 0;
                offsetX = 0;
                offsetY = step * (22 / frameTable[mode].length);
                break;
            case 5:
                frameShift = 0;
                offsetX = 0;
                offsetY = step * (22 / frameTable[mode].length) - 22;
                break;
        }
        if (mode == 6 && step == 2) {
            bump = 8;
        } else {
            bump = 0;
        }
    }

   
    /**
     * Row-major cell number with 11 columns: col 3, row 2 gives 2 * 11 + 3 = 25.
     */
    public final int index() {
        return row * 11 + col;
    }

   
    public final byte getFacing() {
        return facing;
    }

  
    public final byte getCol() {
        return col;
    }

   
    public final byte getRow() {
        return row;
    }

  
    /**
     * Column times 22 plus the in-move offset, one pixel left of the cell edge.
     */
    public final int pixelX() {
        return col * 22 + offsetX - 1;
    }

   
    /**
     * Row times 22 below an 80-pixel top margin, plus the vertical offset.
     */
    public final int pixelY() {
        return row * 22 + 80 + offsetY;
    }

 
    public final boolean isIdle() {
        return mode == 1;
    }

   
    public final boolean hasCarried() {
        return carried != null;
    }

 
    /**
     * True for the vertical modes 4 and 5 and for 9 and 10, which lead into and out of them.
     */
    public final boolean isBusy() {
        return mode == 4 || mode == 9 || mode == 5 || mode == 10;
    }

  
    /**
     * Draws any carried piece first, then the sprite over it. The frame's x within the sheet is
     * measured from the right edge of images[28] for facings 2 to 4 and from the left of
     * images[29] for 6 to 8; frame 6 with no shift gives (6 - 1) * 22 = 110. The width passed is
     * 22 plus bump and the height 34, and the y puts the image's bottom on the cell's bottom edge
     * (row * 22 + 80 - height + 22). A facing outside these cases draws nothing.
     */
    public final void paint( Graphics g) {
        switch (facing) {
            case 2: 
            case 3:
                if (carried != null) {
                    carried.paintPart(
                            g,
                            col * 22 - offsetX - bump,
                            row * 22 + 80
                                    - ImageCache.images[28].getHeight()
                                    + 22 - offsetY, facing, step, mode,
                            col, row);
                }
                ImageCache.drawClipped(
                        g,
                        ImageCache.images[28],
                        ImageCache.images[28].getWidth()
                                - (frameTable[mode][step] + frameShift)
                                * 22 - bump, 0, 22 + bump, 34, col * 22
                                - offsetX - bump - 1, row * 22 + 80
                                - ImageCache.images[28].getHeight() + 22
                                - offsetY, 0);
                break;
            case 4: 
                if (carried != null) {
                    carried.paintPart(
                            g,
                            col * 22 - offsetX - bump,
                            row * 22 + 80
                                    - ImageCache.images[28].getHeight()
                                    + 22 + offsetY, facing, step, mode,
                            col, row);
                }
                ImageCache.drawClipped(
                        g,
                        ImageCache.images[28],
                        ImageCache.images[28].getWidth()
                                - (frameTable[mode][step] + frameShift)
                                * 22 - bump, 0, 22 + bump, 34, col * 22
                                - offsetX - bump - 1, row * 22 + 80
                                - ImageCache.images[28].getHeight() + 22
                                + offsetY, 0);
                break;
            case 6: 
            case 7: 
                if (carried != null) {
                    carried.paintPart(
                            g,
                            col * 22 + offsetX,
                            row * 22 + 80 - ImageCache.images[29].getHeight()
                                    + 22 + offsetY, facing, step, mode,
                            col, row);
                }
                ImageCache.drawClipped(g,
                        ImageCache.images[29],
                        (frameTable[mode][step] + frameShift - 1) * 22, 0, 22
                                + bump, 34, col * 22 + offsetX - 1, row
                                * 22 + 80 - ImageCache.images[29].getHeight()
                                + 22 + offsetY, 0);
                break;
            case 8: 
                if (carried != null) {
                    carried.paintPart(
                            g,
                            col * 22 + offsetX,
                            row * 22 + 80 - ImageCache.images[29].getHeight()
                                    + 22 - offsetY, facing, step, mode,
                            col, row);
                }
                ImageCache.drawClipped(g,
                        ImageCache.images[29],
                        (frameTable[mode][step] + frameShift - 1) * 22, 0, 22
                                + bump, 34, col * 22 + offsetX - 1, row
                                * 22 + 80 - ImageCache.images[29].getHeight()
                                + 22 - offsetY, 0);
                break;
        }
    }

   
    /**
     * Runs once per tick in three phases: apply the requested direction, advance the frame by
     * elapsed time, and on the last frame commit the move and choose the next mode.
     */
    public final void update() {
        turnDir = pendingDir;
        // At rest, a horizontal request that matches facing starts a walk if the board allows it.
        // An opposite request goes idle and then, because turnDir stays set, turns to face that
        // way. Vertical requests start the mode 9 lead-in.
        if (!moving) {
            if (turnDir != 0) {
                switch (turnDir) {
                    case 3:
                        if (facing == 3) {
                            if (board.canMoveLeft()) {
                                beginMove((byte) 2);
                            } else {
                                // Blocked: zeroing turnDir keeps facing as it was.
                                turnDir = 0;
                            }
                        } else {
                            resetToIdle();
                        }
                        break;
                    case 7:
                        if (facing == 7) {
                            if (board.canMoveRight()) {
                                beginMove((byte) 2);
                            } else {
                                turnDir = 0;
                            }
                        } else {
                            resetToIdle();
                        }
                        break;
                    case 2:
                    case 8:
                        if (board.canMoveUp()) {
                            beginMove((byte) 9);
                        } else {
                            turnDir = 0;
                        }
                        break;
                    case 4:
                    case 6:
                        if (board.canMoveDown()) {
                            beginMove((byte) 9);
                        } else {
                            turnDir = 0;
                        }
                        break;
                }
                // Any request that was not blocked becomes the new facing, including a turn in
                // place.
                if (turnDir != 0) {
                    facing = turnDir;
                    turnDir = 0;
                }
            }
        } else if (turnDir != 0) {
            // While moving, only a request opposite to facing matters. Facing flips, and
            // changeMode goes to mode 3 from mode 2 and to 2 otherwise, or to 5 from 4 and to 4
            // otherwise.
            switch (turnDir) {
                case 3:
                    if (facing == 7) {
                        facing = 3;
                        if (mode == 2) {
                            changeMode((byte) 3);
                        } else {
                            changeMode((byte) 2);
                        }
                    }
                    break;
                case 7:
                    if (facing == 3) {
                        facing = 7;
                        if (mode == 2) {
                            changeMode((byte) 3);
                        } else {
                            changeMode((byte) 2);
                        }
                    }
                    break;
                case 2:
                case 8:
                    if (facing == 4) {
                        facing = 2;
                        if (mode == 4) {
                            changeMode((byte) 5);
                        } else {
                            changeMode((byte) 4);
                        }
                    } else if (facing == 6) {
                        facing = 8;
                        if (mode == 4) {
                            changeMode((byte) 5);
                        } else {
                            changeMode((byte) 4);
                        }
                    }
                    break;
                case 4:
                case 6:
                    if (facing == 2) {
                        facing = 4;
                        if (mode == 4) {
                            changeMode((byte) 5);
                        } else {
                            changeMode((byte) 4);
                        }
                    } else if (facing == 8) {
                        facing = 6;
                        if (mode == 4) {
                            changeMode((byte) 5);
                        } else {
                            changeMode((byte) 4);
                        }
                    }
                    break;
            }
        }
        // Elapsed time builds up in timers[2] across calls, and a frame advances once frameDelay
        // is reached. This needs timers[1] to be current when a move begins. changeMode and
        // beginMove set it.
        if (moving) {
            timers[0] = timers[1];
            timers[1] = System.currentTimeMillis();
            timers[2] += timers[1] - timers[0];
            // At most one frame advances per call, and any time past frameDelay is dropped when
            // timers[2] is zeroed below.
            if (timers[2] >= frameDelay) {
                step++;
                // Step 2 of mode 6 is the middle of its five frames, the same frame that draws
                // with bump.
                if (mode == 6 && step == 2 && flagged) {
                    board.cancelHold();
                    flagged = false;
                }
                // Last frame reached: each mode's branch below resets step, chains to another mode
                // or goes idle.
                if (step == frameTable[mode].length) {
                    switch (mode) {
                        case 1:
                            resetToIdle();
                            break;
                        case 2:
                            // A walk commits its cell only here, at the end. It then stops if
                            // queued, switches to a newly requested direction, or repeats while
                            // the board allows the next cell.
                            if (facing == 3) {
                                col--;
                            } else {
                                col++;
                            }
                            if (queued == 1) {
                                resetToIdle();
                            } else if (pendingDir != facing) {
                                // Adopts the new request and replays mode 2 from step 0 in that
                                // direction.
                                facing = pendingDir;
                                step = 0;
                            } else if (facing == 3) {
                                if (board.canMoveLeft()) {
                                    step = 0;
                                } else {
                                    resetToIdle();
                                }
                            } else if (board.canMoveRight()) {
                                step = 0;
                            } else {
                                resetToIdle();
                            }
                            break;
                        case 3:
                            // Mode 3 ends without changing col, then decides the same way as mode
                            // 2, handing back to mode 2.
                            if (queued == 1) {
                                resetToIdle();
                            } else if (pendingDir != facing) {
                                facing = pendingDir;
                                setMode((byte) 2);
                            } else if (facing == 3) {
                                if (board.canMoveLeft()) {
                                    setMode((byte) 2);
                                } else {
                                    resetToIdle();
                                }
                            } else if (board.canMoveRight()) {
                                setMode((byte) 2);
                            } else {
                                resetToIdle();
                            }
                            break;
                        case 4:
                            // Commits one row. Mode 4 then repeats while the board allows further
                            // movement and either the space below is not free or canTurn is false.
                            // Otherwise it hands over to mode 10, taking nextDir as facing if one
                            // was recorded.
                            if (facing == 4 || facing == 6) {
                                row++;
                                if (board.canMoveDown()) {
                                    if (!board.isBelowFree() || !canTurn) {
                                        step = 0;
                                    } else {
                                            setMode((byte) 10);
                                            if (nextDir > -1) {
                                                facing = nextDir;
                                                nextDir = -1;
                                            }
                                    }
                                } else {
                                        setMode((byte) 10);
                                        if (nextDir > -1) {
                                            facing = nextDir;
                                            nextDir = -1;
                                        }
                                }
                            } else {
                                row--;
                                if (board.canMoveUp()) {
                                    if (!board.isBelowFree() || !canTurn) {
                                        step = 0;
                                    } else {
                                            setMode((byte) 10);
                                            if (nextDir > -1) {
                                                facing = nextDir;
                                                nextDir = -1;
                                            }
                                    }
                                } else {
                                        setMode((byte) 10);
                                        if (nextDir > -1) {
                                            facing = nextDir;
                                            nextDir = -1;
                                        }
                                }
                            }
                            break;
                        // Mode 5 ends without changing row and either resumes mode 4 or hands over
                        // to mode 10 by the same test, leaving nextDir untouched.
                        case 5:
                            if (facing == 4 || facing == 6) {
                                if (board.canMoveDown()) {
                                    if (!board.isBelowFree() || !canTurn) {
                                        setMode((byte) 4);
                                    } else {
                                            setMode((byte) 10);
                                    }
                                } else {
                                        setMode((byte) 10);
                                }
                            } else {
                                if (board.canMoveUp()) {
                                    if (!board.isBelowFree() || !canTurn) {
                                        setMode((byte) 4);
                                    } else {
                                            setMode((byte) 10);
                                    }
                                } else {
                                        setMode((byte) 10);
                                }
                            }
                            break;
                        case 6:
                            // At the end of the swing, pieces are pushed only if one is adjacent.
                            if (board.hasAdjacentPiece()) {
                                board.stepPieces();
                            }
                            resetToIdle();
                            break;
                        case 7:
                            resetToIdle();
                            break;
                        case 8:
                            // With a piece at the cursor, the two are swapped: the carried piece
                            // takes the current cell, the board's piece becomes carried and the
                            // pick-up sequence plays. Otherwise the carried piece goes back to the
                            // board and is dropped.
                            if (board.hasPieceAtCursor()) {
                                carried.setPosition(col, row);
                                carried = board.swapPiece();
                                beginMove((byte) 7);
                            } else {
                                board.returnPiece();
                                carried.setPosition(col, row);
                                carried = null;
                                resetToIdle();
                            }
                            break;
                        case 9:
                            // The lead-in ends by starting the vertical sequence, which keeps the
                            // default delay set by beginMove.
                            setMode((byte) 4);
                            break;
                        case 10:
                                resetToIdle();
                            break;
                    }
                }
                // Offsets follow the new step or mode before timers[2] restarts from zero.
                updateOffsets();
                timers[2] = 0L;
            }
        }
    }

  
    /**
     * Makes the current walk stop when it finishes its cell; the next accepted direction press
     * clears this.
     */
    public final void setHolding() {
        queued = 1;
    }

   
    /**
     * Ignored during attack, pick-up and place. In modes 4 and 5 it records nextDir 3, re-enables
     * canTurn and also sets pendingDir. In modes 9 and 10 it only records nextDir, so facing 3 is
     * taken when a mode 4 sequence hands over to mode 10.
     */
    public final void pressUp() {
        switch (mode) {
            case 6:
            case 7:
            case 8:
                return;
            case 4:
            case 5:
                canTurn = true;
                nextDir = 3;
                break;
            case 9:
            case 10:
                nextDir = 3;
                return;
        }
        pendingDir = 3;
        queued = 0;
    }

   
    /**
     * Same handling as pressUp, with direction 7.
     */
    public final void pressDown() {
        switch (mode) {
            case 6:
            case 7:
            case 8:
                return;
            case 4:
            case 5:
                canTurn = true;
                nextDir = 7;
                break;
            case 9:
            case 10:
                nextDir = 7;
                return;
        }
        pendingDir = 7;
        queued = 0;
    }

   
    /**
     * Ignored while walking and in modes 6 to 10. It picks 2 for facings 2 to 4 and 8 for facings
     * 6 to 8, so the vertical request keeps the sprite on the same side; update checks canMoveUp
     * for either.
     */
    public final void pressLeft() {
        switch (mode) {
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return;
            case 4:
            case 5:
                canTurn = true;
                break;
        }
        switch (facing) {
            case 4:
                pendingDir = 2;
                break;
            case 2:
                pendingDir = 2;
                break;
            case 6:
                pendingDir = 8;
                break;
            case 8:
                pendingDir = 8;
                break;
            case 3:
                pendingDir = 2;
                break;
            case 7:
                pendingDir = 8;
                break;
        }
        queued = 0;
    }

   
    /**
     * Mirror of pressLeft, choosing 4 or 6, which update checks against canMoveDown.
     */
    public final void pressRight() {
        switch (mode) {
            case 2:
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return;
            case 4:
            case 5:
                canTurn = true;
                break;
        }
        switch (facing) {
            case 4:
                pendingDir = 4;
                break;
            case 2:
                pendingDir = 4;
                break;
            case 6:
                pendingDir = 6;
                break;
            case 8:
                pendingDir = 6;
                break;
            case 3:
                pendingDir = 4;
                break;
            case 7:
                pendingDir = 6;
                break;
        }
        queued = 0;
    }

    /**
     * Picks up when empty-handed and a piece is at the cursor. When carrying, it starts the place
     * sequence if the cursor accepts the piece or holds one to swap; the exchange itself happens
     * when mode 8 ends.
     */
    public final void interact() {
        // The piece is taken from the board at the same moment the pick-up animation starts.
        if (!hasCarried() && board.hasPieceAtCursor()) {
            beginMove((byte) 7);
            carried = board.takePiece();
        } else if (hasCarried()
                && (board.canPlaceAtCursor() || board.hasPieceAtCursor())) {
            beginMove((byte) 8);
        }
    }

  
    /**
     * Swings only from rest; the adjacent-piece check runs again when the swing ends.
     */
    public final void attack() {
        if (isIdle()) {
            if (!board.hasAdjacentPiece()) {
                // flagged records that the attack began with no piece beside it. Nothing will be
                // pushed, so the hold is cancelled mid-swing and input unlocked again.
                flagged = true;
            }
            beginMove((byte) 6);
        }
    }
}
