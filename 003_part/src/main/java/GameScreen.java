/*
 * Runs a map screen in which a marker moves between numbered stages. In the play state, a key
 * press asks moveUp, moveDown, moveLeft or moveRight for a target stage, and a true result
 * switches to the move state, where update slides the marker and the view toward the target in
 * timed steps. States change by setting nextState, and applyState then runs the old state's exit
 * work and the new state's entry work, either at once through requestState or on the next update
 * through changeState. The warp state opens a banner, stamps the cells above the stage in phases
 * and closes the banner again; the win and defeat states animate bars or a shrinking circle, pick
 * the next scene and exit. A held direction is kept in pendingKey and repeated every 500 ms.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
    /**
     * Screen states. STATE_EXIT makes update return false, and nextState uses -2, which is outside
     * this range, to mean that no change is pending.
     */
    private static final int STATE_EXIT = -1;
    private static final int STATE_PICK = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_MOVE = 2;
    private static final int STATE_WARP = 3;
    private static final int STATE_WIN = 4;
    private static final int STATE_DEFEAT = 5;
    /**
     * Direction codes stored in pendingKey; direction itself is only ever set to PLAY_LEFT or
     * PLAY_RIGHT and decides which branch an up or down move takes.
     */
    private static final int PLAY_UP = 1;
    private static final int PLAY_DOWN = 2;
    private static final int PLAY_LEFT = 3;
    private static final int PLAY_RIGHT = 4;
    /**
     * Kind of move in progress. MOVE_NORMAL means none is queued; the move methods refuse a new
     * move unless it is normal, except for up from stage 13 and down from stage 22, and leaving
     * the move or warp state resets it.
     */
    private static final byte MOVE_NORMAL = 0;
    private static final byte MOVE_VERTICAL = 1;
    private static final byte MOVE_HORIZONTAL = 2;
    private static final byte MOVE_SHIFT = 3;
    private static final byte MOVE_SWITCH = 4;
    /**
     * Only the length (7) is read here: it caps bounceIndex, which stays between 2 and 6 while the
     * marker travels.
     */
    private static final byte[] BOUNCE_FRAMES = {
        7, 6, 1, 2, 3, 4, 5
    };
    /**
     * Per-update growth of barHeight in the win state; starting from 0, the bars pass the end test
     * after 82 updates (82 * 2 = 164, and 164 * 2 = 328 > 325).
     */
    private static final int RISE_STEP = 2;
    /**
     * Wrap point of tick and the per-update shrink of the defeat circle: from a radius of 240 it
     * reaches 0 after 24 updates.
     */
    private static final int BORDER_STEP = 10;
    /**
     * Screen width used for every full-width fill, and also the starting radius of the defeat
     * circle; the screen height appears as the literal 320.
     */
    private static final int BORDER_LIMIT = 240;
    /**
     * The banner slides the view 75 pixels when a stage is still unreached, and 37 pixels
     * otherwise.
     */
    private static final int BANNER_OPEN = 75;
    private static final int BANNER_LIFT = 37;
    /**
     * Image slots released by leave; the road image's height also bounds vertical scrolling.
     */
    private static final int IMG_OPTIONS = 24;
    private static final int IMG_ROAD = 26;
    private static final int IMG_LINES = 28;
    private static final int IMG_ARROW = 29;

    /**
     * The two-per-stage tables are read at (stage - 1) * 2 for the left entry and at (stage - 1) *
     * 2 + 1 for the right entry, so stage 1 uses entries 0 and 1.
     */
    private static final int[] pathNeighbors;
    /**
     * Read at stage - 2 when moving down or right, and at stage - 3 when moving left, so its first
     * entry belongs to stage 2.
     */
    private static final int[] pathStepTable;
    private static final int[] pairLinks;
    private static final int[] levelOffsets;

    static
    {
        //stages reached by moving up, two per stage; also the cells stamped after a warp//
        pathNeighbors = new int[] {
            2, 3, 4, 5, 5, 6, 7, 8, 8, 9,
            9, 10, 11, 12, 12, 13, 13, 14, 14, 15,
            11, 11, 12, 12, 18, 19, 14, 14, 15, 15,
            22, 22, 22, 22, 22, 22, 22, 22, 22, 22,
            22, 22, 22, 22
        };
        //stage reached by moving down; also checked before sideways moves//
        pathStepTable = new int[] {
            1, 1, 2, 3, 3, 4, 5, 6, 6, 7,
            8, 9, 10, 10, 11, 12, 13, 14, 15, 15,
            19
        };
        //left and right end of the row of each stage//
        pairLinks = new int[] {
            1, 1, 2, 3, 2, 3, 4, 6, 4, 6,
            4, 6, 7, 10, 7, 10, 7, 10, 7, 10,
            11, 15, 11, 15, 11, 15, 11, 15, 11, 15,
            18, 19, 18, 19, 18, 19, 18, 19, 18, 19,
            18, 19, 22, 22
        };
        levelOffsets = new int[] {
            0, -5, 133, 0, 166, 200, 0, 37, 261, 0,
            111, 306, 2, 185, 131, 2, 143, 267, 2, 38,
            317, 3, 2, 206, 3, 169, 328
        };
    }

    //[Field]
    private int stage;
    /**
     * Stage the current move heads for; stage takes this value on arrival, so after every finished
     * move the two are equal.
     */
    private int targetStage;
    private boolean running;
    /**
     * Pending state; -2 means none, and update calls applyState whenever it holds anything else.
     */
    private int nextState;

    //[Field]
    //move/drag state//
    private byte subState;
    /**
     * Counts 75 ms stamp steps in the warp state; the phase advances each time it reaches 2.
     */
    private int stepCount;
    /**
     * View offset. It copies moveX and moveY only while the marker is inside the scroll limits, so
     * the view stops at the map edges.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Negated map position of the marker; a move is finished when these equal -targetX and
     * -targetY exactly.
     */
    private int moveX;
    private int moveY;
    private byte moveMode;
    /**
     * Facing, PLAY_LEFT or PLAY_RIGHT; it picks the left or right entry of a two-way branch, and a
     * sideways key pointing the other way only turns the marker.
     */
    private byte direction;
    private byte bounceIndex;

    /**
     * Offset of the marker from its stage's drawn position during a move; it is reset to 0 on
     * arrival.
     */
    private int pixelX;
    private int pixelY;
    private int frameIndex;
    /**
     * Shared by two states. In the move state, false means the start and target positions must be
     * loaded on the next update; in the warp state, false means the cells to stamp must be chosen.
     */
    private boolean moving;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    /**
     * Displacement after stepIndex of stepTotal steps, a linear share of deltaX and deltaY.
     */
    private int stepX;
    private int stepY;
    private int deltaX;
    private int deltaY;
    /**
     * deltaY / 6, so each vertical step covers about 6 pixels; its sign follows deltaY, which
     * keeps stepX and stepY pointing toward the target.
     */
    private int stepTotal;
    private int stepIndex;
    /**
     * The defeat circle holds one point per degree, 360 in all, recomputed from radius on every
     * paint.
     */
    private int radius;
    private int[][] circlePoints;

    /**
     * Height of the top and bottom bars drawn by paint; it grows in the banner and win animations
     * and shrinks when the banner closes.
     */
    private int barHeight;
    /**
     * Pixels the banner has scrolled the view; it counts up in subState 2 and back down in
     * subState 1, which restores scrollY.
     */
    private int pulseCounter;
    /**
     * Source position in the stamp sprite sheet for the current phase.
     */
    private int spriteX;
    private int spriteY;
    private int phase;
    /**
     * Zero-based cells being stamped in the warp state; 0 stands for none, and cellA is handled
     * before cellB.
     */
    private int cellA;
    private int cellB;
    //[Field-Timer]
    private long timer;
    /**
     * Milliseconds since the held key last repeated; the key repeats when this reaches 500.
     */
    private byte pendingKey;

    //[Field]
    private int state;
    //[Field-Tick]
    private int tick;

    //[Construct]
    public GameScreen()
    {
    }

    /**
     * Records the clamped stage before saving, so the saved bytes include it, then frees the four
     * images used by this screen.
     */
    public final void leave()
    {
        GameData.setStage(getVisibleStage());
        RecordStorage.saveGame(GameData.saveBytes);
        ImageCache.release(IMG_OPTIONS);
        ImageCache.release(IMG_ROAD);
        ImageCache.release(IMG_LINES);
        ImageCache.release(IMG_ARROW);
        ImageCache.refresh();
    }

    /**
     * Deferred switch: only nextState is set, and the canvas is woken so the next update applies
     * it. Leaving the pick state also locks input until then.
     */
    private void changeState(int newState)
    {
        if (state == STATE_PICK)
            ((GameCanvas)null).setInputLocked(true);
        nextState = newState;
        ((GameCanvas)null).activate();
    }

    /**
     * Immediate switch: the exit and entry work runs before this method returns.
     */
    private void requestState(int newState)
    {
        nextState = newState;
        applyState();
    }

    /**
     * Runs the exit work of the current state, stores the new state, runs its entry work, then
     * clears nextState back to -2 and repaints.
     */
    private void applyState()
    {
        if (state == nextState) return;

        if (state == STATE_EXIT)
        {
            ((GameCanvas)null).setSuspended(true);
            ((GameCanvas)null).setInputLocked(true);
        }
        switch (state)
        {
            // Leaving the move state stores the visible stage, so a stage above 15 is recorded as
            // 16.
            case STATE_MOVE:
                GameScreen self = this;
                self.moveMode = MOVE_NORMAL;
                GameData.setStage(self.getVisibleStage());
                break;
            // Leaving the warp state saves the stamped progress and drops any held key, and
            // clearing input stops keys pressed during the animation from acting afterward.
            case STATE_WARP:
                self = this;
                RecordStorage.saveGame(GameData.saveBytes);
                self.moveMode = MOVE_NORMAL;
                self.pendingKey = 0;
                ((GameCanvas)null).clearInput();
                break;
            // Leaving the win state records outcome 1 and saves before the next scene loads.
            case STATE_WIN:
                GameData.setOutcome((byte)1);
                RecordStorage.saveGame(GameData.saveBytes);
                break;
            default:
                break;
        }
        state = nextState;
        switch (state)
        {
            // The hint texts are shown only when no key is held. timer starts at 500, so a key
            // still held on arrival repeats on the very first update; the 200 ms frame delay paces
            // the play loop.
            case STATE_PLAY:
                GameScreen self = this;
                ((GameCanvas)null).setInputLocked(false);
                if (self.pendingKey == 0) 
                    HudMessage.setTexts(GameStrings.menuTexts[((GameCanvas)null).getLanguage()][10], GameStrings.menuTexts[((GameCanvas)null).getLanguage()][20]);
                ((long[])null)[1] = System.currentTimeMillis();
                self.timer = 500L;
                ((GameCanvas)null).setFrameDelay(200L);
                break;
            // Animation states switch to a 20 ms frame delay and clear the hint texts; tick
            // restarts at 0.
            case STATE_MOVE:
                self = this;
                ((GameCanvas)null).setInputLocked(true);
                HudMessage.setTexts("", "");
                self.tick = 0;
                ((GameCanvas)null).setFrameDelay(20L);
                break;
            case STATE_WARP:
                self = this;
                ((GameCanvas)null).setInputLocked(true);
                HudMessage.setTexts("", "");
                self.tick = 0;
                ((GameCanvas)null).setFrameDelay(20L);
                break;
            case STATE_WIN:
                self = this;
                ((GameCanvas)null).setInputLocked(true);
                HudMessage.setTexts("", "");
                self.tick = 0;
                ((GameCanvas)null).setFrameDelay(20L);
                break;
            case STATE_DEFEAT:
                self = this;
                ((GameCanvas)null).setInputLocked(true);
                HudMessage.setTexts("", "");
                // The point array is allocated here because paint reads it only in this state, and
                // the radius starts at the screen width so the first circle covers the screen.
                self.circlePoints = new int[360][2];
                self.radius = BORDER_LIMIT;
                self.tick = 0;
                ((GameCanvas)null).setFrameDelay(20L);
                break;
        }
        nextState = -2;
        if (state != STATE_EXIT)
            ((GameCanvas)null).setInputLocked(false);
        ((GameCanvas)null).requestRepaint();
        if (!((GameCanvas)null).isActive())
            ((GameCanvas)null).activate();
    }

    /**
     * Stages above 15 are all reported as 16; for example, stages 18, 19 and 22 return 16, while
     * stage 7 returns 7.
     */
    private byte getVisibleStage()
    {
        if (stage > 15)
            return 16;
        return (byte) stage;
    }

    /**
     * Reads the save byte for the visible stage: stage n up to 15 reads index n - 1, and every
     * higher stage reads index 15.
     */
    private int getStageValue()
    {
        if (stage > 15)
            return GameData.saveBytes[15];
        return GameData.saveBytes[stage - 1];
    }

    /**
     * Returns 1 + n(n+1)/2: n = 4 gives 1 + 10 = 11, n = 5 gives 16, and n of 0 or less gives 1.
     */
    private static int triangular(int n)
    {
        int sum = 0;
        int step = 1;
        for (int k = 0; k < n; k++)
        {
            sum += step;
            ++step;
        }
        ++sum;
        return sum;
    }

    //[Paints]
    public final void paint(Graphics graphics)
    {
        // The top and bottom bars use barHeight; the lower fill is 320 tall and reaches past the
        // screen, so it covers everything below 320 - barHeight.
        ImageCache.resetClip(graphics);
        graphics.setColor(20, 28, 74);
        graphics.fillRect(0, 0, BORDER_LIMIT, barHeight);
        graphics.fillRect(0, 320 - barHeight, BORDER_LIMIT, 320);

        // The circle is centred on the marker: the stage's x and y from the stage table, plus the
        // scroll, the fixed screen offsets and the marker's pixel offset.
        if (state == STATE_DEFEAT)
        {
            GameScreen self = this;

            //darkens everything outside a circle around the current stage//
            int cx = ((int[])null)[(self.stage - 1) * 3 + 1] + self.scrollX + 96 + self.pixelX + 13 + 11;
            int cy = ((int[])null)[(self.stage - 1) * 3 + 2] + self.scrollY + 135 + self.pixelY - 14 + 11;
            ImageCache.resetClip(graphics);
            graphics.setColor(20, 28, 74);
            for (int k = 0; k < 360; k++)
            {
                // Each point is the radius times a table entry, shifted right 16 bits, so an entry
                // of 65536 gives the full radius and smaller entries give a fraction of it.
                self.circlePoints[k][0] = self.radius * EmptyIntArrays.EMPTY_INTS_A[k] >> 16;
                self.circlePoints[k][1] = self.radius * EmptyIntArrays.EMPTY_INTS_B[k] >> 16;
            }
            // These four rectangles fill the areas above, below, left of and right of the circle's
            // bounding square.
            graphics.fillRect(0, 0, BORDER_LIMIT, cy - self.radius);
            graphics.fillRect(0, cy + self.radius, BORDER_LIMIT, 320);
            graphics.fillRect(0, cy - self.radius, cx - self.radius, self.radius << 1);
            graphics.fillRect(cx + self.radius, cy - self.radius, BORDER_LIMIT, self.radius << 1);
            // Each of these loops covers one quarter of the circle, filling strips between the
            // circle's edge and the bounding square, with the heights taken from points k and k +
            // 1. Each loop stops one short of its end, so k + 1 stays inside the 360 points.
            for (int k = 270; k < 359; k++)
                graphics.fillRect(cx + self.circlePoints[k][0], cy + self.circlePoints[k][1], cx + self.radius, self.circlePoints[k + 1][1] - self.circlePoints[k][1]);
            for (int k = 0; k < 90; k++)
                graphics.fillRect(cx + self.circlePoints[k][0], cy + self.circlePoints[k][1], cx + self.radius, self.circlePoints[k + 1][1] + self.circlePoints[k][1] - 1);
            for (int k = 90; k < 180; k++)
                graphics.fillRect(cx + self.circlePoints[k][0] - self.radius, cy + self.circlePoints[k][1], self.radius, self.circlePoints[k + 1][1] + self.circlePoints[k][1] - 1);
            for (int k = 180; k < 270; k++)
                graphics.fillRect(cx + self.circlePoints[k][0] - self.radius, cy + self.circlePoints[k][1], self.radius, self.circlePoints[k][1] - self.circlePoints[k + 1][1] + 1);
        }
        if (state == STATE_PLAY) HudMessage.paintTexts(graphics);
    }

    //[Update]
    public final boolean update()
    {
        // The pending change is applied first, so the switch below already runs the new state's
        // logic.
        if (nextState != -2) applyState();

        switch (state)
        {
            // Returning false tells the caller that this screen is finished.
            case STATE_EXIT:
                return false;
        
            // The time between updates accumulates in timer while a key is held. At 500 ms the
            // move is retried, and a blocked move clears pendingKey so the repeating stops; with
            // the 200 ms frame delay, a retry comes about every third update.
            case STATE_PLAY:
                GameScreen self = this;
                ((long[])null)[0] = ((long[])null)[1];
                ((long[])null)[1] = System.currentTimeMillis();
                if (self.pendingKey != 0)
                {
                    self.timer += ((long[])null)[1] - ((long[])null)[0];
                    if (self.timer >= 500L)
                    {
                        self.timer = 0L;
                        switch (self.pendingKey)
                        {
                            case PLAY_UP:
                                if (self.moveUp()) self.changeState(STATE_MOVE);
                                else self.pendingKey = 0;
                                break;
                            case PLAY_DOWN:
                                if (self.moveDown()) self.changeState(STATE_MOVE);
                                else self.pendingKey = 0;
                                break;
                            case PLAY_LEFT:
                                if (self.moveLeft()) self.changeState(STATE_MOVE);
                                else self.pendingKey = 0;
                                break;
                            case PLAY_RIGHT:
                                if (self.moveRight()) self.changeState(STATE_MOVE);
                                else self.pendingKey = 0;
                                break;
                            default:
                                self.pendingKey = 0;
                                break;
                        }
                    }
                }
                ((GameCanvas)null).requestRepaint();
                break;
        
            // On the first update of a move, the start and target are read from the stage table,
            // where stage n has x at (n - 1) * 3 + 1 and y at (n - 1) * 3 + 2. The marker faces
            // left only when the target lies strictly left of the start.
            case STATE_MOVE:
                self = this;
                if (!self.moving)
                {
                    self.targetX = ((int[])null)[(self.targetStage - 1) * 3 + 1];
                    self.targetY = ((int[])null)[(self.targetStage - 1) * 3 + 2];
                    self.startX = ((int[])null)[(self.stage - 1) * 3 + 1];
                    self.startY = ((int[])null)[(self.stage - 1) * 3 + 2];
                    if (self.startX > self.targetX)
                        self.direction = PLAY_LEFT;
                    else
                        self.direction = PLAY_RIGHT;
                    self.stepIndex = 0;
                    self.deltaX = self.targetX - self.startX;
                    self.deltaY = self.targetY - self.startY;
                    self.stepTotal = self.deltaY / 6;
                    ((long[])null)[1] = System.currentTimeMillis();
                    self.moving = true;
                }
                ((long[])null)[0] = ((long[])null)[1];
                ((long[])null)[1] = System.currentTimeMillis();
                ((long[])null)[2] += ((long[])null)[1] - ((long[])null)[0];
                boolean arrived;
                // Animation steps happen only after 100 ms have built up, so the movement speed
                // does not depend on the 20 ms frame delay.
                if (((long[])null)[2] >= 100L)
                {
                    self.frameIndex++;
                    // frameIndex cycles 0 to 3.
                    if (self.frameIndex == 4)
                        self.frameIndex = 0;
                    switch (self.moveMode)
                    {
                        // Example, moving up: with deltaY -60, stepTotal is -10. Step 1 gives
                        // stepY = 1 * -60 / -10 = 6, so pixelY becomes -6 and moveY becomes
                        // -startY + 6; after 10 steps moveY equals -startY + 60, which is
                        // -targetY. The absolute value handles the negative stepTotal.
                        case MOVE_VERTICAL:
                            self.stepIndex++;
                            self.stepX = self.stepIndex * self.deltaX / self.stepTotal;
                            self.stepY = self.stepIndex * self.deltaY / self.stepTotal;
                            self.pixelX = -self.stepX;
                            self.pixelY = -self.stepY;
                            self.moveX = -self.startX + self.stepX;
                            self.moveY = -self.startY + self.stepY;
                            if (self.stepIndex >= Math.abs(self.stepTotal))
                            {
                                self.moveX = -self.targetX;
                                self.moveY = -self.targetY;
                            }
                            break;
                        // Example, moving down: with deltaY 60, stepTotal is 10 and each step adds
                        // 6 to pixelY; after 10 steps moveY is -startY - 60, which is -targetY.
                        case MOVE_HORIZONTAL:
                            self.stepIndex++;
                            self.stepX = self.stepIndex * self.deltaX / self.stepTotal;
                            self.stepY = self.stepIndex * self.deltaY / self.stepTotal;
                            self.pixelX = self.stepX;
                            self.pixelY = self.stepY;
                            self.moveX = -self.startX - self.stepX;
                            self.moveY = -self.startY - self.stepY;
                            if (self.stepIndex >= self.stepTotal)
                            {
                                self.moveX = -self.targetX;
                                self.moveY = -self.targetY;
                            }
                            break;
                        // Sideways moves change x by 6 per step; moveY is seeded with -startY if
                        // it is still 0. Starting from moveX = -100 toward targetX = 70, the steps
                        // run -94, -88 and so on up to -70, and any overshoot is clamped to the
                        // exact target.
                        case MOVE_SHIFT:
                            if (self.moveY == 0)
                                self.moveY = -self.startY;
                            if (self.moveX < -self.targetX)
                            {
                                self.moveX += 6;
                                // The sideways move travels 6 pixels per step on both moveX and
                                // pixelX.
                                self.pixelX -= 6;
                            }
                            else
                            {
                                self.moveX -= 6;
                                self.pixelX += 6;
                            }
                            if (self.moveX >= -self.targetX)
                            {
                                self.moveX = -self.targetX;
                                self.moveY = -self.targetY;
                            }
                            break;
                        // Rightward moves mirror the leftward case: from moveX = -70 toward
                        // targetX = 100, moveX falls by 6 per step until it reaches or passes
                        // -100, where it is clamped.
                        case MOVE_SWITCH:
                            if (self.moveY == 0)
                                self.moveY = -self.startY;
                            if (self.moveX < -self.targetX)
                            {
                                self.moveX += 6;
                                self.pixelX -= 6;
                            }
                            else
                            {
                                self.moveX -= 6;
                                self.pixelX += 6;
                            }
                            if (self.moveX <= -self.targetX)
                            {
                                self.moveX = -self.targetX;
                                self.moveY = -self.targetY;
                            }
                            break;
                    }

                    // The view follows sideways only while the marker x lies between stage 16's x
                    // (triangular(5) = 16) plus 108, and an entry near the end of the stage table
                    // minus 108.
                    if (-self.moveX >= ((int[])null)[(triangular(5) - 1) * 3 + 1] + 96 + 12 && -self.moveX <= ((int[])null)[((Object[])null).length - 5] - 96 - 12)
                        self.scrollX = self.moveX;
                    // The view follows vertically only while the marker lies below a limit set by
                    // the table's last entry and the road image's height.
                    if (-self.moveY >= ((int[])null)[((Object[])null).length - 1] + 135 - ImageCache.images[IMG_ROAD].getHeight())
                        self.scrollY = self.moveY;
                    if (self.moveX == -self.targetX && self.moveY == -self.targetY)
                    {
                        self.pixelX = 0;
                        self.pixelY = 0;
                        self.bounceIndex = 0;
                        self.moving = false;

                        // Stages 18 and 19 are waypoints, so arriving there continues the move.
                        // Coming up from 13, the marker goes on vertically to 22; otherwise it
                        // goes on horizontally to 13. Because moving is now false, the next update
                        // reloads the start and target positions.
                        if (self.targetStage == 18 || self.targetStage == 19)
                        {
                            if (self.stage == 13)
                            {
                                self.stage = self.targetStage;
                                self.moveMode = MOVE_VERTICAL;
                                self.targetStage = 22;
                            }
                            else
                            {
                                self.stage = self.targetStage;
                                self.moveMode = MOVE_HORIZONTAL;
                                self.targetStage = 13;
                            }
                            arrived = false;
                        }
                        else
                        {
                            self.stage = self.targetStage;
                            arrived = true;
                        }
                    }
                    else
                    {
                        // While travelling, bounceIndex cycles 2 to 6 and then wraps to 3, and the
                        // 100 ms accumulator is cleared for the next step.
                        self.bounceIndex++;
                        if (self.bounceIndex < 2)
                            self.bounceIndex = 2;
                        else if (self.bounceIndex >= BOUNCE_FRAMES.length)
                            self.bounceIndex = 3;
                        ((long[])null)[2] = 0L;
                        arrived = false;
                    }
                }
                else
                    arrived = false;
                // On arrival, the held key is tested from the new stage, and if it cannot move
                // further it is released through keyReleased. The deferred switch to play then
                // repeats a key that is still held, since timer starts at 500.
                if (arrived)
                {
                    self.frameIndex = 0;
                    switch (self.pendingKey)
                    {
                        case PLAY_UP:
                            // Continuing up needs this stage's own cell, at offset (stage - 1) *
                            // 3, to hold 6.
                            if (((int[])null)[(self.stage - 1) * 3] != 6)
                                self.keyReleased(((GameCanvas)null).lastKey);
                            break;
                        case PLAY_DOWN:
                            // Repeats moveDown's tests without queuing a move, although from stage
                            // 22 it does set targetStage from the facing.
                            boolean canMove;
                            if (self.stage != 1)
                            {
                                if (self.stage == 22)
                                {
                                    if (self.direction == PLAY_RIGHT)
                                    {
                                        self.targetStage = 19;
                                        canMove = true;
                                    }
                                    else
                                    {
                                        self.targetStage = 18;
                                        canMove = true;
                                    }
                                }
                                else if (self.stage == 2 || self.stage == 4 || self.stage == 7 || self.stage == 11 || self.stage == 3 || self.stage == 6 || self.stage == 10 || self.stage == 15)
                                    canMove = true;
                                else
                                {
                                    // Finds the stages whose up-move leads here: a match at index
                                    // n belongs to stage n / 2 + 1, so the pair holds zero-based
                                    // stage indexes. For stage 5, matches at 3 and 4 give pair[0]
                                    // = 1 and pair[1] = 2, meaning stages 2 and 3.
                                    int[] pair = new int[2];
                                    pair[0] = -1;
                                    pair[1] = -1;
                                    int count = 0;
                                    for (int n = 0; n < pathNeighbors.length && count < 2; n++)
                                    {
                                        if (pathNeighbors[n] == self.stage)
                                        {
                                            if (n % 2 == 0)
                                                pair[1] = n / 2;
                                            else
                                                pair[0] = n / 2;
                                            count++;
                                        }
                                    }
                                    if (pair[0] == -1)
                                        pair[0] = self.stage;
                                    if (pair[1] == -1)
                                        pair[1] = self.stage;
                                    if (self.direction == PLAY_RIGHT)
                                    {
                                        if (((int[])null)[pair[1] * 3] == 6)
                                            canMove = true;
                                        else if (((int[])null)[pair[0] * 3] == 6)
                                            canMove = true;
                                        else
                                        {
                                            canMove = false;
                                        }
                                    }
                                    else if (((int[])null)[pair[0] * 3] == 6)
                                        canMove = true;
                                    else if(((int[])null)[pair[1] * 3] == 6)
                                        canMove = true;
                                    else
                                        canMove = false;
                                }
                            }
                            else
                                canMove = false;
                            if (canMove == false) self.keyReleased(((GameCanvas)null).lastKey);
                            break;
                        case PLAY_LEFT:
                            // Left is blocked at the row's left end or when the cell of stage
                            // pathStepTable[stage - 3] is not 6. The left-end test comes first, so
                            // stages 1 and 2, whose rows start at themselves, never reach the
                            // negative index.
                            if (self.stage == pairLinks[self.stage - 1 << 1] || ((int[])null)[(pathStepTable[self.stage - 3] - 1) * 3] != 6)
                                self.keyReleased(((GameCanvas)null).lastKey);
                            break;
                        case PLAY_RIGHT:
                            // Right is blocked at the row's right end, read from the odd pairLinks
                            // entry, or when the cell of stage pathStepTable[stage - 2] is not 6.
                            if (self.stage == pairLinks[(self.stage - 1 << 1) + 1] || ((int[])null)[(pathStepTable[self.stage - 2] - 1) * 3] != 6)
                                self.keyReleased(((GameCanvas)null).lastKey);
                            break;
                        default:
                            break;
                    }
                    self.changeState(STATE_PLAY);
                }
                // tick cycles from 0 to 9 in every animation state.
                self.tick++;
                if (self.tick == BORDER_STEP)
                    self.tick = 0;
                ((GameCanvas)null).requestRepaint();
                break;
        
            case STATE_WARP:
                self = this;
                self.tick++;
                if (self.tick == BORDER_STEP)
                    self.tick = 0;
                // triangular(4) is 11. From stage 11 on, the warp ends at once unless a stage
                // is still unreached.
                if (self.stage >= triangular(4) && !GameData.hasUnreachedStage())
                {
                    self.changeState(STATE_PLAY);
                    ((GameCanvas)null).clearInput();
                }
                else
                    switch (self.subState)
                    {
                        // Starting from 0, the banner is fully open after 15 updates, and then
                        // subState 2 begins sliding.
                        case 0:
                            // The banner opens 5 pixels per tick
                            // until it reaches BANNER_OPEN (75).
                            self.barHeight += 5;
                            if (self.barHeight >= BANNER_OPEN)
                                self.subState = 2;
                            break;
                        // Closing: the view first scrolls back up one pixel per update until
                        // pulseCounter is 0, then the bars shrink 5 pixels per update, and
                        // subState -1 ends the warp.
                        case 1:
                            if (self.pulseCounter > 0)
                            {
                                self.pulseCounter--;
                                self.scrollY--;
                            }
                            else
                            {
                                self.barHeight -= 5;
                                if (self.barHeight <= 0)
                                    self.subState = -1;
                            }
                            break;
                        case 2:
                            if (GameData.hasUnreachedStage())
                            {
                                // While a stage is unreached, the view slides the full 75
                                // pixels and, after 500 ms, marks row 12's cell as 6 and closes.
                                // Otherwise it slides 37 pixels and stamps the neighbouring cells.
                                if (self.pulseCounter < BANNER_OPEN)
                                {
                                    self.pulseCounter++;
                                    self.scrollY++;
                                }
                                else
                                {
                                    // The time slots are seeded when empty, so the first measured
                                    // interval is 0 rather than the whole clock value.
                                    if (((long[])null)[1] == 0L)
                                        ((long[])null)[1] = System.currentTimeMillis();
                                    ((long[])null)[0] = ((long[])null)[1];
                                    ((long[])null)[1] = System.currentTimeMillis();
                                    ((long[])null)[2] += ((long[])null)[1] - ((long[])null)[0];
                                    // Index 36 is stage 13's cell, because stage n's cell sits at
                                    // (n - 1) * 3.
                                    if (((long[])null)[2] >= 500L)
                                    {
                                        ((int[])null)[36] = 6;
                                        self.subState = 1;
                                        ((long[])null)[2] = 0L;
                                    }
                                }
                            }
                            else if (self.pulseCounter < BANNER_LIFT)
                            {
                                self.pulseCounter++;
                                self.scrollY++;
                            }
                            else
                            {
                                if (((long[])null)[1] == 0L)
                                    ((long[])null)[1] = System.currentTimeMillis();
                                ((long[])null)[0] = ((long[])null)[1];
                                ((long[])null)[1] = System.currentTimeMillis();
                                ((long[])null)[2] += ((long[])null)[1] - ((long[])null)[0];
                                // The stamp animation advances once every 75 ms, and the phase
                                // moves on every second step.
                                if (((long[])null)[2] >= 75L)
                                {
                                    // The two stages above the current one are chosen from
                                    // pathNeighbors; only cells below 5 are taken, their save
                                    // bytes are cleared, and 0 marks a slot to skip.
                                    if (!self.moving)
                                    {
                                        if (((int[])null)[(pathNeighbors[self.stage - 1 << 1] - 1) * 3] < 5)
                                        {
                                            self.cellA = pathNeighbors[self.stage - 1 << 1] - 1;
                                            GameData.saveBytes[self.cellA] = 0;
                                        }
                                        else
                                            self.cellA = 0;
                                        if (((int[])null)[(pathNeighbors[(self.stage - 1 << 1) + 1] - 1) * 3] < 5)
                                        {
                                            self.cellB = pathNeighbors[(self.stage - 1 << 1) + 1] - 1;
                                            GameData.saveBytes[self.cellB] = 0;
                                        }
                                        else
                                            self.cellB = 0;
                                        self.phase = 0;
                                        self.stepCount = 0;
                                        self.moving = true;
                                    }
                                    switch (self.phase)
                                    {
                                        // The sprite sheet position for each phase is 0, 48 or 96
                                        // across on row 0 or row 50.
                                        case 0:
                                            self.spriteX = 0;
                                            self.spriteY = 0;
                                            break;
                                        case 1:
                                            self.spriteX = 48;
                                            self.spriteY = 0;
                                            break;
                                        case 2:
                                            self.spriteX = 96;
                                            self.spriteY = 0;
                                            break;
                                        case 3:
                                            self.spriteX = 0;
                                            self.spriteY = 50;
                                            break;
                                        case 4:
                                            self.spriteX = 48;
                                            self.spriteY = 50;
                                            break;
                                    }
                                    // Each cell's value rises through 1 to 5 as the phase rises.
                                    // At phase 5 the first cell is finished, and if a second cell
                                    // remains, the phase restarts at 0 for it; with two cells this
                                    // takes about 22 steps of 75 ms.
                                    self.stepCount++;
                                    if (self.stepCount == 2)
                                    {
                                        self.phase = self.phase + 1;
                                        self.stepCount = 0;
                                        if (self.cellA != 0)
                                        {
                                            if (((int[])null)[self.cellA * 3] < 5)
                                                ((int[])null)[self.cellA * 3] = self.phase;
                                        }
                                        else if (((int[])null)[self.cellB * 3] < 5)
                                        {
                                            ((int[])null)[self.cellB * 3] = self.phase;
                                        }
                                    }
                                    if (self.phase == 5)
                                    {
                                        if (self.cellA != 0)
                                        {
                                            self.cellA = 0;
                                            if (self.cellB != 0)
                                                self.phase = 0;
                                        }
                                        else if (self.cellB != 0)
                                        {
                                            self.cellB = 0;
                                        }
                                    }
                                    // Phase 6 comes only after both cells are done. It marks the
                                    // current stage's own cell as 6 and starts the closing
                                    // subState.
                                    if (self.phase == 6)
                                    {
                                        ((int[])null)[(self.stage - 1) * 3] = 6;
                                        self.moving = false;
                                        self.subState = 1;
                                    }
                                    ((long[])null)[2] = 0L;
                                }
                            }
                            break;
                        // subState -1 ends the warp: play is entered at once, input is flushed,
                        // and subState returns to 0 so the next warp opens from the start.
                        default:
                            self.pendingKey = 0;
                            self.requestState(STATE_PLAY);
                            ((GameCanvas)null).clearInput();
                            self.subState = 0;
                            break;
                    }
                ((GameCanvas)null).requestRepaint();
                break;
            // The win animation grows the bars by RISE_STEP each update, and once twice their
            // height passes 325 they cover the 320-pixel screen, so the screen moves to scene 5.
            case STATE_WIN:
                self = this;
                self.tick++;
                if (self.tick == BORDER_STEP)
                    self.tick = 0;
                ((GameCanvas)null).requestRepaint();
                self.barHeight += RISE_STEP;
                if (((self.barHeight << 1 > 325) ? true : false))
                {
                    ((GameCanvas)null).setNextScene(5);
                    self.changeState(STATE_EXIT);
                }
                break;
            // The defeat circle shrinks by 10 pixels per update; when the radius reaches 0, the
            // screen moves to scene 4.
            case STATE_DEFEAT:
                self = this;
                self.tick++;
                if (self.tick == BORDER_STEP)
                    self.tick = 0;
                self.radius -= BORDER_STEP;
                if (self.radius <= 0)
                {
                    ((GameCanvas)null).requestRepaint();
                    self.running = false;
                    ((GameCanvas)null).setNextScene(4);
                    self.changeState(STATE_EXIT);
                }
                else
                    ((GameCanvas)null).requestRepaint();
                break;
        }

        return true;
    }

    //[Sets]
    public final void clearKey()
    {
        pendingKey = 0;
    }

    //[Events]
    public final void keyPressed(int key)
    {
        // Keys count only in the play state. getGameAction can throw for an unknown key code, in
        // which case action stays 0.
        if (state != STATE_PLAY) return;
        int action = 0;
        try { action = ((Canvas)null).getGameAction(key);
        } catch (IllegalArgumentException ex) {}

        // When the canvas reports the unlock, keypad codes 49, 51 and 55 ('1', '3' and '7')
        // rewrite the stage table and the save bytes instead of moving.
        if (((GameCanvas)null).isCheatUnlocked())
        {
            // '1' marks the first 10 cells as 6 and the rest as 5, sets stage 13's cell to 6, sets
            // every save byte to 3 and saves.
            if (key == 49)
            {
                for (int k = 0; k < 10; k++)
                    ((int[])null)[k * 3] = 6;
                for (int k = 10; k < ((Object[])null).length / 3 - 1; k++)
                    ((int[])null)[k * 3] = 5;
                ((int[])null)[36] = 6;
                ((int[])null)[((Object[])null).length - 3] = 5;
                for (int k = 0; k < GameData.saveBytes.length; k++)
                {
                    GameData.saveBytes[k] = 3;
                }
                RecordStorage.saveGame(GameData.saveBytes);
                RecordStorage.saveGame(GameData.saveBytes);
                ((GameCanvas)null).requestRepaint();
                return;
            }
            // '3' sets one save byte, chosen by GameData.randomIndex, to 3, then goes to the win
            // state if the visible stage is 16, and otherwise starts the warp at once.
            if (key == 51)
            {
                GameData.saveBytes[GameData.randomIndex()] = 3;
                if (getVisibleStage() == 16)
                    changeState(STATE_WIN);
                else requestState(STATE_WARP);
                return;
            }
            // '7' sets the cells like '1' but leaves stage 13's cell at 5, sets every save byte
            // except the last to 3, sets save byte 12 to 2 and the last byte to 0.
            if (key == 55)
            {
                for (int k = 0; k < 10; k++)
                    ((int[])null)[k * 3] = 6;
                for (int k = 10; k < ((Object[])null).length / 3 - 1; k++)
                    ((int[])null)[k * 3] = 5;
                for (int k = 0; k < GameData.saveBytes.length - 1; k++)
                {
                    GameData.saveBytes[k] = 3;
                }
                GameData.saveBytes[12] = 2;
                GameData.saveBytes[GameData.saveBytes.length - 1] = 0;
                RecordStorage.saveGame(GameData.saveBytes);
                RecordStorage.saveGame(GameData.saveBytes);
                ((GameCanvas)null).requestRepaint();
                return;
            }
        }

        ((long[])null)[1] = System.currentTimeMillis();
        // Resetting timer makes the first repeat of this key wait a full 500 ms.
        timer = 0L;
        
        // Keypad '2', '8', '4' and '6' (codes 50, 56, 52 and 54) or the Canvas game actions UP
        // (1), DOWN (6), LEFT (2) and RIGHT (5). pendingKey is set even when the move fails, so a
        // press that only turns the marker is retried after 500 ms and then moves.
        if (key == 50 || action == 1)
        {
            pendingKey = PLAY_UP;
            if (moveUp())
                changeState(STATE_MOVE);
        }
        else if (key == 56 || action == 6)
        {
            pendingKey = PLAY_DOWN;
            if (moveDown())
                changeState(STATE_MOVE);
        }
        else if (key == 52 || action == 2)
        {
            pendingKey = PLAY_LEFT;
            if (moveLeft())
                changeState(STATE_MOVE);
        }
        else if (key == 54 || action == 5)
        {
            pendingKey = PLAY_RIGHT;
            if (moveRight())
                changeState(STATE_MOVE);
        }
    }

    /**
     * A release always drops the held key, and in the play state it can also leave the map.
     */
    public final void keyReleased(int key)
    {
        int action = 0;
        try
        {
            action = ((Canvas)null).getGameAction(key);
        }
        catch (final IllegalArgumentException ex) {}
        
        pendingKey = 0;
        // Key -6 in the play state leaves for scene 2.
        if (key == -6 && state == 1)
        {
            ((GameCanvas)null).setNextScene(2);
            changeState(STATE_EXIT);
            return;
        }
        // Otherwise, only key -7, keypad '5' (53) or the FIRE action (8) in the play state
        // continues; any other release stops here.
        if (key != -7 && key != 53 && action != 8 || state != 1) return;
        
        HudMessage.setHidden(true);
        GameScreen self = this;
        // The outcome comes from the visible stage's save byte: 3 gives 1, and any other value v
        // gives v + 1, so 0 gives 1 and 2 gives 3.
        if (self.getStageValue() == 3)
            GameData.setOutcome((byte)1);
        else
            GameData.setOutcome((byte)(self.getStageValue() + 1));
        ((GameCanvas)null).setNextScene(4);
        self.changeState(STATE_EXIT);
    }

    /**
     * Stage 13 is tested before the moveMode check, so the chained move from 13 up through 18 or
     * 19 can start while a mode is still set; facing right picks 19, facing left picks 18.
     */
    private boolean moveUp()
    {
        if (stage == 13 && ((int[])null)[(stage - 1) * 3] == 6)
        {
            moveMode = MOVE_VERTICAL;
            if (direction == PLAY_RIGHT)
                targetStage = 19;
            else
                targetStage = 18;
            return true;
        }

        if (moveMode != MOVE_NORMAL) return false;
        
        // Up needs this stage's cell to be 6. For stage 1, pathNeighbors gives 2 and 3, so facing
        // right goes to 3 and facing left goes to 2.
        if (((int[])null)[(stage - 1) * 3] == 6)
        {
            if (direction == PLAY_RIGHT)
            {
                moveMode = MOVE_VERTICAL;
                targetStage = pathNeighbors[(stage - 1 << 1) + 1];
                return true;
            }
            moveMode = MOVE_VERTICAL;
            targetStage = pathNeighbors[stage - 1 << 1];
            return true;
        }
        return false;
    }

    /**
     * Stage 1 has nothing below it. Stage 22 goes down to 19 or 18 by facing, and it is tested
     * before the moveMode check.
     */
    private boolean moveDown()
    {
        if (stage != 1)
        {
            if (stage == 22)
            {
                moveMode = MOVE_HORIZONTAL;
                if (direction == PLAY_RIGHT)
                {
                    targetStage = 19;
                    return true;
                }
                targetStage = 18;
                return true;
            }

            if (moveMode != MOVE_NORMAL) return false;

            // These stages each have a single stage below them, given by pathStepTable; for
            // example, stage 4 reads index 2 and goes to stage 2.
            if (stage == 2 || stage == 4 || stage == 7 || stage == 11 || stage == 3 || stage == 6 || stage == 10 || stage == 15)
            {
                moveMode = MOVE_HORIZONTAL;
                targetStage = pathStepTable[stage - 2];
                return true;
            }

            // For the other stages, both stages below are found. If one is not found, the stage's
            // own number stands in for it.
            int[] pair = new int[2];
            pair[0] = -1;
            pair[1] = -1;
            int count = 0;
            for (int n = 0; n < pathNeighbors.length && count < 2; n++)
            {
                if (pathNeighbors[n] == stage)
                {
                    if (n % 2 == 0)
                        pair[1] = n / 2;
                    else
                        pair[0] = n / 2;
                    count++;
                }
            }
            
            if (pair[0] == -1)
                pair[0] = stage;
            if (pair[1] == -1)
                pair[1] = stage;

            // Facing right tries the right-hand stage below first, and facing left tries the
            // left-hand one first; a stage qualifies only if its cell holds 6, and targetStage
            // adds 1 to turn the zero-based index back into a stage number. For stage 5 facing
            // right, stage 3 is tried before stage 2.
            if (direction == PLAY_RIGHT)
            {
                if (((int[])null)[pair[1] * 3] == 6)
                {
                    moveMode = MOVE_HORIZONTAL;
                    targetStage = pair[1] + 1;
                    return true;
                }
                if (((int[])null)[pair[0] * 3] == 6)
                {
                    moveMode = MOVE_HORIZONTAL;
                    targetStage = pair[0] + 1;
                    return true;
                }
            }
            else
            {
                if (((int[])null)[pair[0] * 3] == 6)
                {
                    moveMode = MOVE_HORIZONTAL;
                    targetStage = pair[0] + 1;
                    return true;
                }
                if (((int[])null)[pair[1] * 3] == 6)
                {
                    moveMode = MOVE_HORIZONTAL;
                    targetStage = pair[1] + 1;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Facing right, the first press only turns the marker left and reports no move. Facing left,
     * the marker moves to the stage one lower unless the row end or the cell test blocks it.
     */
    private boolean moveLeft()
    {
        if (moveMode != MOVE_NORMAL) return false;
        
        if (direction == PLAY_RIGHT)
        {
            direction = PLAY_LEFT;
            return false;
        }
        if (stage == pairLinks[stage - 1 << 1] || ((int[])null)[(pathStepTable[stage - 3] - 1) * 3] != 6)
            return false;
        
        moveMode = MOVE_SHIFT;
        targetStage = targetStage - 1;
        return true;
    }

    /**
     * Mirrors moveLeft. For example, at stage 5 the row runs from 4 to 6, and the move to 6 needs
     * stage 3's cell, at index 6, to hold 6.
     */
    private boolean moveRight()
    {
        if (moveMode != MOVE_NORMAL) return false;
        if (direction == PLAY_LEFT)
        {
            direction = PLAY_RIGHT;
            return false;
        }
        if (stage == pairLinks[(stage - 1 << 1) + 1] || ((int[])null)[(pathStepTable[stage - 2] - 1) * 3] != 6)
            return false;
        
        direction = PLAY_RIGHT;
        moveMode = MOVE_SWITCH;
        targetStage = targetStage + 1;
        return true;
    }
}
