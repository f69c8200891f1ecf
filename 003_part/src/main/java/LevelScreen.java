/*
 * Runs one level on an 11 by 11 board as a state machine that tick, paint and the key callbacks
 * drive. The states are -1 idle, 0 staged loading, 1 play, 2 waiting for moving pieces, 3 result
 * banner, 4 pause menu, 5 confirmation, 6 circular reveal, 7 help pages and 8 restart. Handlers
 * ask for a state through setNextState, and applyState makes the switch on the next tick: it
 * releases the old state's images and acquires the new state's. Each cell is described in two
 * parallel 121-byte arrays, one of tile codes and one of piece slots, while Piece objects sit in a
 * row-ordered doubly linked list used for drawing. A static offscreen image holds the backdrop and
 * tiles, so paint blits it and draws the moving parts over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen {

    /**
     * Host canvas: it supplies the input flags, language, sound state, music player and the
     * repaint and activate calls used throughout.
     */
    private GameCanvas canvas;
    /**
     * Tile code for each board cell, 121 entries in row-major order (index row * 11 + col).
     * Loading step 1 copies it from LevelData, redrawCell and markCell change it in place, and it
     * is null outside a loaded level.
     */
    private byte[] tiles = null;
    /**
     * Per-cell piece map. Loading step 1 fills it with raw kind codes, then addPiece rewrites each
     * occupied cell to its piece slot plus one, so 0 keeps meaning an empty cell.
     */
    private byte[] pieceIndex = null;
    /**
     * Copy of pieceIndex taken by stepPieces and copied back by resetBoard; it is allocated on the
     * first stepPieces call and clearBoard leaves it in place.
     */
    private byte[] savedPieceIndex = null;
    /**
     * Cursor sprite, created in loading step 2 before any piece so that addPiece can start it at
     * the kind 1 cell; null after clearBoard.
     */
    private PlayerSprite cursor;
    /**
     * Piece slots sized by pieceCount. A kind 6 cell fills two consecutive slots, and the second
     * stays disabled until linkPieces enables it.
     */
    private Piece[] pieces = null;
    /**
     * Number of piece slots counted in loading step 2: a kind 6 cell counts twice, and kinds 0 and
     * 1 count nothing.
     */
    private byte pieceCount;
    /**
     * Loading step 2 computes this count and addPiece passes it as the last Piece constructor
     * argument.
     */
    private byte slotCount = 0;
    /**
     * First node of the draw list, which holds the lowest row. Traversal goes toward tailPiece
     * through getLinkPrev, so getLinkNext points back toward the head.
     */
    private Piece headPiece;
    /**
     * Last node of the draw list, which holds the highest row; its getLinkPrev is null.
     */
    private Piece tailPiece;
    /**
     * Top of the result banner in screen pixels. -1 means not yet placed, so entering state 3 sets
     * it to minus half the banner image height, and tick then slides it down until it reaches 80.
     */
    private int bannerY =-1;
    /**
     * Index of the first help line on screen; it moves in steps of 5, one page at a time.
     */
    private byte scrollIndex = 0;
    /**
     * Help lines for the current language, set when state 7 is entered.
     */
    private String[] menuItems = null;
    /**
     * Result of the last scrollMenu call: -1 up, 1 down, or 0 when the page limit stopped the
     * scroll.
     */
    private byte scrollDirection = 0;
    /**
     * Toggled on every help tick (200 ms apart) so the page arrows blink.
     */
    private boolean blinkOn = true;
    private String title;
    /**
     * Current state code, -1 when none; it only changes inside applyState.
     */
    private int state = -1;
    /**
     * Set by markWon or by the cheat keys. It chooses the banner half, the music and the exit path
     * of the result state, and clearBoard resets it.
     */
    private boolean won = false;
    /**
     * During loading, the next free slot in pieces. During play, the slot of the piece the cursor
     * took, which returnPiece and swapPiece read.
     */
    private byte nextPieceIndex;
    /**
     * When true, entering play starts the level's start tune once and clears the flag. Loading
     * step 0 sets it, and entering the menu sets it to whether the player reports itself paused.
     */
    private boolean musicStarted = false;
    /**
     * Loading step counter advanced by setupStage; once it passes 5, the loading tick switches to
     * play.
     */
    private int stage = 0;
    /**
     * Static flag set when key -7 is released in play. The play tick moves to state 2 once it is
     * set and some piece is moving, and clears it there; cancelHold also clears it.
     */
    private static boolean holdRequested = false;
    /**
     * Pending target for applyState; -2 means nothing is pending.
     */
    private int nextState;
    /**
     * Milliseconds a direction key has been held since the last repeat; tick compares it with 250.
     */
    private long accumulatedMillis;
    /**
     * Direction currently held, 0 for none. Values 1 to 4 make tick's repeat call pressLeft,
     * pressRight, pressUp and pressDown in that order.
     */
    private byte heldAction;
    /**
     * Whether the result texts have appeared after the banner stopped; key releases in state 3 are
     * ignored until it is true.
     */
    private boolean messageShown;
    /**
     * [0] is the previous tick time, [1] the current tick time, and [2] the milliseconds gathered
     * toward the next 150 ms menu blink step.
     */
    private long[] timestamps;
    /**
     * The five pause-menu labels, built in loading step 0 on first entry. Entry 3 is the sound
     * label and is rebuilt when sound is toggled; entry 1 is stepped over both when drawn and when
     * selected.
     */
    private final String[] menuLabels;
    /**
     * Highlighted menu entry from 0 to 4; the up and down handlers step past entry 1.
     */
    private byte menuIndex;
    /**
     * Set when a key press confirms the highlighted entry. The next select handled in tick acts on
     * menuIndex and clears this flag.
     */
    private boolean menuOpened;
    /**
     * Countdown that starts at 4 and drops by one every 150 ms in the menu. Its parity picks the
     * highlight frame, so the markers switch frames four times and then stop.
     */
    private byte blinkFrame;
    /**
     * Which confirmation state 5 shows: 0 and 1 lead to scenes 2 and 3, and 2 leads to scene -1.
     */
    private byte resultKind;
    /**
     * Value returned by GameData.advanceLevel on a win. True reloads through state 0; false resets
     * progress and moves to scene 5.
     */
    private boolean unlocked;
    /**
     * Set when the player dismisses the result message; the state 3 tick acts on it and clears it.
     */
    private boolean exitRequested;
    /**
     * Static 240 by 320 offscreen image holding the theme backdrop and all 121 tiles. drawBoard
     * blits it first, and redrawCell patches single cells in it.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Radius in pixels of the reveal opening in state 6. It grows by 10 per tick, and play follows
     * once it reaches 400.
     */
    private int waveRadius;
    /**
     * 360 offsets from the reveal centre, recomputed from waveRadius on each state 6 paint.
     */
    private int[][] rayPoints;
    /**
     * World number read in loading step 0. It selects backdrop image 13 + themeIndex and tile set
     * 16 + themeIndex.
     */
    private int themeIndex;
    /**
     * Frames since the last ripple update; ripples advance on every third drawBoard call.
     */
    private int frameCounter;
    /**
     * 50 particles, present when GameData.getEffectType() is 1; they are created on entry to state
     * 1 or 6.
     */
    private Spark[] sparks;
    /**
     * Five ripple records, present when the effect type is 2: [0] x, [1] y, [2] arm length where 0
     * means free, and [3] 0 while growing or 1 while shrinking.
     */
    private int[][] ripples;
    /**
     * True until the first play tick. While true, the loading steps also build the menu labels and
     * acquire the shared sprites, so later levels on this screen reuse them.
     */
    private boolean firstEntry;
    
    // ConCreador
    public LevelScreen(GameCanvas canvas) {
        // The screen starts with no state and then gets a pending state 0, so the applyState call
        // below runs only its entering half and begins loading. The canvas is suspended first, and
        // applyState resumes it once state 0 is set.
        this.state = -1;
        this.won = false;
        this.bannerY = -1;
        this.musicStarted = false;
        this.stage = 0;
        this.nextState = -2;
        this.accumulatedMillis = 0L;
        this.heldAction = 0;
        this.messageShown = false;
        this.timestamps = new long[]{0L, 0L, 0L};
        this.menuLabels = new String[5];
        this.menuIndex = 0;
        this.menuOpened = false;
        this.blinkFrame = 0;
        this.resultKind = 0;
        this.unlocked = false;
        this.exitRequested = false;
        this.waveRadius = 0;
        this.themeIndex = 0;
        this.frameCounter = 0;
        this.tiles = null;
        this.pieceIndex = null;
        this.savedPieceIndex = null;
        this.pieces = null;
        this.slotCount = 0;
        this.scrollIndex = 0;
        this.menuItems = null;
        this.scrollDirection = 0;
        this.blinkOn = true;
        this.sparks = null;
        this.ripples = null;
        this.canvas = canvas;
        this.canvas.setSuspended(true);
        // The buffer must exist before loading step 0 draws the backdrop into bufferGraphics.
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        this.firstEntry = true;
        // Replaces the -2 set above, so that applyState sees a change from -1 to 0.
        this.nextState = 0;
        applyState();
        HudMessage.setHidden(false);
    }

    /**
     * Turns the raw kind in one cell into a live piece. Kind 0 stays empty, and kind 1 marks where
     * the cursor starts and is then cleared from the map. Any other kind takes the next slot,
     * joins the draw list by row, and has its cell rewritten to slot + 1. Kind 6 also takes the
     * following slot for a disabled partner at the same position; the cell does not point to that
     * partner. Example: with slots 0 and 1 used, a kind 6 cell becomes 3 and fills slots 2 and 3.
     */
    private void addPiece(byte col, byte row) {
        byte kind;
        switch (kind = this.pieceIndex[row * 11 + col]) {
            case 0:
                return;
            case 1:
                this.cursor.start(col, row);
                this.pieceIndex[row * 11 + col] = 0;
                return;
            default:
                this.pieces[this.nextPieceIndex] = new Piece(this.nextPieceIndex, kind, col, row, this, this.slotCount);
                // The first piece starts the list as both head and tail, because insertPiece walks
                // from a non-null head.
                if (this.nextPieceIndex == 0) {
                    this.headPiece = this.tailPiece = this.pieces[0];
                } else {
                    insertPiece(this.pieces[this.nextPieceIndex]);
                }
                // The slot is stored one higher so that slot 0 does not read as an empty cell.
                this.pieceIndex[row * 11 + col] = (byte) (this.nextPieceIndex + 1);
                this.nextPieceIndex++;
                if (kind == 6) {
                    this.pieces[this.nextPieceIndex] = new Piece(this.nextPieceIndex, kind, col, row, this, this.slotCount);
                    this.pieces[this.nextPieceIndex].setEnabled(false);
                    insertPiece(this.pieces[this.nextPieceIndex]);
                    this.nextPieceIndex++;
                }
                return;
        }
    }

    /**
     * Releases the sprite slots that loading steps 0 to 3 acquire while firstEntry is set, then
     * refreshes the cache.
     */
    public static void releaseSprites() {
        ImageCache.release(28);
        ImageCache.release(29);
        ImageCache.release(30);
        ImageCache.release(31);
        ImageCache.release(32);
        ImageCache.release(33);
        ImageCache.release(37);
        ImageCache.release(34);
        ImageCache.release(35);
        ImageCache.release(36);
        ImageCache.release(39);
        ImageCache.release(40);
        ImageCache.release(41);
        ImageCache.release(42);
        ImageCache.release(43);
        ImageCache.refresh();
    }

    /**
     * Records a state change without making it. Input is locked here, and applyState unlocks it
     * after the switch unless the new state is -1. A second call before the next tick overwrites
     * the pending value.
     */
    private void setNextState(int state) {
        this.canvas.setInputLocked(true);
        this.nextState = state;
        this.canvas.activate();
    }

    /**
     * Makes the pending switch. It first undoes what the old state acquired, then sets state and
     * prepares the new one, then resumes the canvas and unlocks input for any state but -1, and
     * finally resets nextState to -2 and asks for a repaint.
     */
    private void applyState() {
        if (this.state == this.nextState) {
            return;
        }
        // The canvas is suspended while images are swapped; the resume comes at the end of this
        // method.
        this.canvas.setSuspended(true);
        switch (this.state) {
            case 0:
            {
                // Leaving loading: the logo is taken off the bar before its language image is
                // released. The language-to-image mapping matches the one used when state 0 is
                // entered.
                ProgressBar.setLogo(null);
                switch (this.canvas.getLanguage()) {
                    case 0:
                        ImageCache.release(7);
                        break;
                    case 1:
                        ImageCache.release(9);
                        break;
                    case 2:
                        ImageCache.release(8);
                        break;
                    case 3:
                        ImageCache.release(11);
                        break;
                    case 4:
                        ImageCache.release(10);
                        break;
                    case 5:
                        ImageCache.release(12);
                        break;
                }
                break;
            }    
            case 1:
                HudMessage.showMenuText("");
                break;
            case 3:
                ImageCache.release(23);
                break;
            case 4:
                // Going from the menu into help keeps image 21, because help uses it too; every
                // other exit from the menu releases it.
                if (this.nextState != 7) {
                    ImageCache.release(21);
                }
                break;
            case 5:
                ImageCache.release(21);
                break;
            case 7:
                // Leaving help releases both help images, including the menu image 21 that it
                // kept.
                ImageCache.release(21);
                ImageCache.release(20);
                break;
        }
        this.state = this.nextState;
        switch (this.state) {
            case 0:
            {
                long t = System.currentTimeMillis();
                // Languages 0 to 5 select logo images 7, 9, 8, 11, 10 and 12 in that order; a
                // language outside 0 to 5 acquires no logo.
                switch (this.canvas.getLanguage()) {
                    case 0:
                        ImageCache.acquire(7);
                        break;
                    case 1:
                        ImageCache.acquire(9);
                        break;
                    case 2:
                        ImageCache.acquire(8);
                        break;
                    case 3:
                        ImageCache.acquire(11);
                        break;
                    case 4:
                        ImageCache.acquire(10);
                        break;
                    case 5:
                        ImageCache.acquire(12);
                        break;
                }
                // refresh runs after the acquire and before ImageCache.images is read below.
                ImageCache.refresh();
                switch (this.canvas.getLanguage()) {
                    case 0:
                        ProgressBar.setLogo(ImageCache.images[7]);
                        break;
                    case 1:
                        ProgressBar.setLogo(ImageCache.images[9]);
                        break;
                    case 2:
                        ProgressBar.setLogo(ImageCache.images[8]);
                        break;
                    case 3:
                        ProgressBar.setLogo(ImageCache.images[11]);
                        break;
                    case 4:
                        ProgressBar.setLogo(ImageCache.images[10]);
                        break;
                    case 5:
                        ProgressBar.setLogo(ImageCache.images[12]);
                        break;
                }
                ProgressBar.setBorderColor(25, 47, 145);
                ProgressBar.setTrackColor(25, 47, 145);
                ProgressBar.setFillColor(142, 213, 232);
                ProgressBar.setProgress(0);
                this.stage = 0;
                HudMessage.setTexts("", "");
                // One loading step per tick, 500 ms apart.
                this.canvas.setFrameDelay(500L);
                // Any exception from stopping the music is swallowed, so loading goes on.
                try {
                    if (this.canvas.isSoundOn()) {
                        this.canvas.musicPlayer.stop();
                    }
                } catch (Exception e) {
                }
                break;
            } 
            case 1:
                this.canvas.clearInput();
                // The spark array is created once and reused, but every Spark in it is rebuilt on
                // each entry to play. Effect type 2 instead zeroes the ripple records, which frees
                // all five.
                if (this.sparks == null && GameData.getEffectType() == 1) {
                    this.sparks = new Spark[50];
                }
                if (this.sparks != null && GameData.getEffectType() == 1) {
                    for (int i = 0; i < this.sparks.length; i++) {
                        this.sparks[i] = new Spark(3, 2);
                    }
                }
                if (this.ripples == null && GameData.getEffectType() == 2) {
                    this.ripples = new int[5][4];
                }
                if (this.ripples != null && GameData.getEffectType() == 2) {
                    for (int i = 0; i < 5; i++) {
                        this.ripples[i][0] = 0;
                        this.ripples[i][1] = 0;
                        this.ripples[i][2] = 0;
                        this.ripples[i][3] = 0;
                    }
                }
                this.frameCounter = 0;
                // The start tune plays only when musicStarted is set and no interruption screen is
                // up. Clearing the flag stops later entries from replaying it until loading or the
                // menu sets it again.
                if (this.canvas.isSoundOn() && this.musicStarted && !this.canvas.isShowingInterrupt()) {
                    this.canvas.musicPlayer.play("/audio/ice_start.mid", 1);
                    this.musicStarted = false;
                }
                this.accumulatedMillis = 0L;
                this.heldAction = 0;
                // Carrying a piece shows text 14 alone; otherwise texts 13 and 11 are shown.
                if (this.cursor.hasCarried()) {
                    HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][14], "");
                } else {
                    HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][13], GameStrings.menuTexts[this.canvas.getLanguage()][11]);
                }
                HudMessage.showMenuText(GameStrings.menuTexts[this.canvas.getLanguage()][3]);
                this.canvas.setFrameDelay(15L);
                // Seeds the frame clock, so the first play tick measures a small delta rather than
                // the time since zero.
                this.timestamps[1] = System.currentTimeMillis();
                break;
            case 2:
                HudMessage.setTexts("", "");
                break;
            case 3:
                this.messageShown = false;
                ImageCache.acquire(23);
                ImageCache.refresh();
                // The banner is placed above the screen only while bannerY is -1. Loading step 0
                // and the state 8 restart put it back at the start height.
                if (this.bannerY == -1) {
                    this.bannerY = -ImageCache.images[23].getHeight() / 2;
                }
                HudMessage.setTexts("", "");
                HudMessage.setHidden(true);
                this.canvas.setFrameDelay(30L);
                // advanceLevel runs once per win, on entry to the result state, and its result
                // decides where the exit leads.
                if (this.won) {
                    this.unlocked = GameData.advanceLevel();
                    if (this.canvas.isSoundOn() && !this.canvas.isShowingInterrupt()) {
                        this.canvas.musicPlayer.play("/audio/ice_win.mid", 1);
                    }
                } else if (this.canvas.isSoundOn() && !this.canvas.isShowingInterrupt()) {
                    this.canvas.musicPlayer.play("/audio/ice_lose.mid", 1);
                }
                break;
            case 4:
                this.heldAction = 0;
                // Entering the menu stops the cursor's movement and pauses the music. musicStarted
                // records whether the pause took hold, so returning to play restarts the tune.
                this.cursor.setHolding();
                if (this.canvas.isSoundOn()) {
                    this.canvas.musicPlayer.pause();
                    this.musicStarted = this.canvas.musicPlayer.isPaused();
                }
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], GameStrings.menuTexts[this.canvas.getLanguage()][12]);
                // Clears the blink accumulator and seeds the clock for the 150 ms menu steps.
                this.timestamps[2] = 0L;
                this.timestamps[1] = System.currentTimeMillis();
                ImageCache.acquire(21);
                ImageCache.refresh();
                this.menuOpened = false;
                // The highlight markers start their blink countdown.
                this.blinkFrame = 4;
                break;
            case 5:
                this.canvas.clearInput();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][7], GameStrings.menuTexts[this.canvas.getLanguage()][8]);
                ImageCache.acquire(21);
                ImageCache.refresh();
                break;
            case 6:
                if (this.sparks == null && GameData.getEffectType() == 1) {
                    this.sparks = new Spark[50];
                }
                if (this.sparks != null && GameData.getEffectType() == 1) {
                    for (int i = 0; i < this.sparks.length; i++) {
                        this.sparks[i] = new Spark(3, 2);
                    }
                }
                if (this.ripples == null && GameData.getEffectType() == 2) {
                    this.ripples = new int[5][4];
                }
                if (this.ripples != null && GameData.getEffectType() == 2) {
                    for (int i = 0; i < 5; i++) {
                        this.ripples[i][0] = 0;
                        this.ripples[i][1] = 0;
                        this.ripples[i][2] = 0;
                        this.ripples[i][3] = 0;
                    }
                }
                this.frameCounter = 0;
                HudMessage.showMenuText("");
                HudMessage.setTexts("", "");
                // A fresh 360-entry table for the reveal; paint fills it from the radius on each
                // frame.
                this.rayPoints = new int[360][2];
                this.waveRadius = 0;
                this.canvas.setFrameDelay(15L);
                break;
            case 7:
                ImageCache.acquire(21);
                ImageCache.acquire(20);
                ImageCache.refresh();
                // Help opens on its first page with the arrows visible.
                this.scrollIndex = 0;
                this.blinkOn = true;
                this.title = GameStrings.menuTexts[this.canvas.getLanguage()][30];
                this.menuItems = GameStrings.helpTexts[this.canvas.getLanguage()];
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], "");
                // 200 ms ticks set the arrow blink rate in help.
                this.canvas.setFrameDelay(200L);
        }
        // For state -1 the unlock and resume are skipped, so the suspension set above stays in
        // force.
        if (this.state != -1) {
            this.canvas.setInputLocked(false);
            this.canvas.setSuspended(false);
        }
        // Marks the request as handled, so tick stops calling applyState.
        this.nextState = -2;
        this.canvas.requestRepaint();
        if (!this.canvas.isActive()) {
            this.canvas.activate();
        }
    }

    /**
     * Records a win. The result state reads it when entered, and clearBoard resets it.
     */
    public final void markWon() {
        this.won = true;
    }

    /**
     * pieceIdx is a slot number, not a value from the cell map; the flag goes to that piece's
     * addSlot.
     */
    public final void setPieceFlag(byte pieceIdx, byte flag) {
        this.pieces[pieceIdx].addSlot(flag);
    }

    /**
     * Stops at the first piece whose canAct is false. The result is true when every piece can act,
     * including when there are no pieces.
     */
    public final boolean allPiecesDone() {
        boolean allDone = true;
        int i = 0;
        for (; allDone && i < this.pieceCount; ++i) {
            allDone = this.pieces[i].canAct();
        }
        return allDone;
    }

    /**
     * Returns true as soon as one piece reports isMoving. Play uses it to enter state 2, and state
     * 2 uses it to leave.
     */
    private boolean anyPieceActive() {
        for (int i = 0; i < this.pieceCount; i++) {
            if (this.pieces[i].isMoving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * pieceIdx is a slot number, such as the ones neighborCell returns.
     */
    public final byte getPieceKind(byte pieceIdx) {
        return this.pieces[pieceIdx].getKind();
    }

    public final boolean isPieceLocked(byte pieceIdx) {
        return this.pieces[pieceIdx].isAtRest();
    }

    public final boolean isPieceDone(byte pieceIdx) {
        return this.pieces[pieceIdx].canAct();
    }

    /**
     * Only asks the piece whether it contains the given slot through containsSlot; no movement
     * starts here.
     */
    public final boolean tryMovePiece(byte pieceIdx, byte direction) {
        return this.pieces[pieceIdx].containsSlot(direction);
    }

    /**
     * Draws the current state. States 1 and 2 look the same, and the result, menu, confirmation
     * and reveal states draw the scene first and then their own layer on top.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:   // carga
                ImageCache.resetClip(g);

                g.setColor(20, 28, 74);
                g.fillRect(0, 0, 240, 320);

                ProgressBar.draw(g);
                
                break;
            case 1:    // juego
                drawScene(g);
                break;
            case 2: // animando movimientos
                drawScene(g);
                break;
            case 3:   // resultado del nivel
                drawScene(g);
                // The banner image stacks two halves. The top half is drawn after a win and the
                // bottom half after a loss, centred on x 120 at the sliding bannerY.
                if (this.won) {
                    ImageCache.drawClipped(g, ImageCache.images[23], 0, 0,
                            ImageCache.images[23].getWidth(), ImageCache.images[23].getHeight() / 2,
                            120 - ImageCache.images[23].getWidth() / 2, this.bannerY, 0);
                } else {
                    ImageCache.drawClipped(g, ImageCache.images[23], 0, ImageCache.images[23].getHeight() / 2,
                            ImageCache.images[23].getWidth(), ImageCache.images[23].getHeight() / 2,
                            120 - ImageCache.images[23].getWidth() / 2, this.bannerY, 0);
                }
                ImageCache.resetClip(g);

                break;
            case 4: // menu
                // Entries start 15 pixels below footerY, 28 pixels apart. Skipping entry 1
                // subtracts one row, so entries 2 to 4 close the gap. Example: entry 2 lands at
                // footerY + 56 - 13, exactly one row below entry 0 at footerY + 15.
                int offset = 0;
                drawScene(g);
                HudMessage.drawFrame(g, null);
                offset += 15;
                for (int i = 0; i < this.menuLabels.length; i++) {
                    // la segunda entrada del menú se salta
                    if (i == 1) {
                        i++;
                        offset -= 28;
                    }

                    // The selected banner half is used only while the highlighted entry has not
                    // yet been confirmed.
                    drawBanner(g, i == this.menuIndex && !this.menuOpened,
                            Layout.footerY + i * 28 - ImageCache.images[19].getHeight() / 4 + offset);
                    if (i == this.menuIndex) {
                        // Blinking markers sit 11 pixels outside each end of the highlighted
                        // banner, whose width is taken as the image width plus 4; 33 is the marker
                        // width that drawHighlight cuts.
                        drawHighlight(g, 120 - (ImageCache.images[19].getWidth() + 4) / 2 - 33 - 11,
                                Layout.footerY + i * 28 - ImageCache.images[19].getHeight() / 4 + offset - 6);
                        drawHighlight(g, 120 + (ImageCache.images[19].getWidth() + 4) / 2 + 11,
                                Layout.footerY + i * 28 - ImageCache.images[19].getHeight() / 4 + offset - 6);
                    }
                    BitmapFont.drawText(g, this.menuLabels[i], 120, Layout.footerY + i * 28 - 2 + offset);
                }
                HudMessage.paintTexts(g);
                break;
            case 5: // confirmación
                ImageCache.resetClip(g);
                drawScene(g);
                drawBanner(g, false, 79);
                ImageCache.resetClip(g);
                // Anchor 17 is TOP | HCENTER, so image 21 is centred on x 120.
                g.drawImage(ImageCache.images[21], 120, 93, 17);
                BitmapFont.setOffset(false);
                // The question reuses the text of the chosen menu entry: 38 and 37 match labels 0
                // and 1, and 22 matches label 4.
                switch (this.resultKind) {
                    case 0:
                        BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][38], 120, 86);
                        break;
                    case 1:
                        BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][37], 120, 86);
                        break;
                    case 2:
                        BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][22], 120, 86);
                        break;
                }
                BitmapFont.setOffset(true);
                BitmapFont.drawText(g, GameStrings.menuTexts[this.canvas.getLanguage()][1], 120, 160);
                BitmapFont.setOffset(false);
                break;
            case 6: // transición circular
                // Nothing is drawn while the interruption screen is up.
                if (!this.canvas.isShowingInterrupt()) {
                    // The reveal is centred on the cursor's pixel position plus 11, half of a
                    // 22-pixel cell.
                    int x = this.cursor.pixelX() + 11;
                    int y = this.cursor.pixelY() + 11;
                    drawScene(g);
                    ImageCache.resetClip(g);
                    g.setColor(20, 28, 74);

                    // Each table entry is multiplied by the radius and shifted right 16 bits, so
                    // the entries act as fractions with 65536 as one. Example: radius 100 and an
                    // entry of 32768 give an offset of 50.
                    for (int i = 0; i < 360; i++) {
                        this.rayPoints[i][0] = this.waveRadius * EmptyIntArrays.EMPTY_INTS_A[i] >> 16;
                        this.rayPoints[i][1] = this.waveRadius * EmptyIntArrays.EMPTY_INTS_B[i] >> 16;
                    }
                    // These four rectangles cover everything outside the square of side 2 *
                    // waveRadius around the centre. The loops below fill further strips from the
                    // ray points, one 90-entry range each.
                    g.setColor(20, 28, 74);
                    g.fillRect(0, 0, 240, y - this.waveRadius);
                    g.fillRect(0, y + this.waveRadius, 240, 320);
                    g.fillRect(0, y - this.waveRadius, x - this.waveRadius, this.waveRadius << 1);
                    g.fillRect(x + this.waveRadius, y - this.waveRadius, 240, this.waveRadius << 1);

                    int a;
                    for (a = 270; a < 359; a++) {
                        g.fillRect(x + this.rayPoints[a][0], y + this.rayPoints[a][1],
                                x + this.waveRadius, this.rayPoints[a + 1][1] - this.rayPoints[a][1]);
                    }
                    for (a = 0; a < 90; a++) {
                        g.fillRect(x + this.rayPoints[a][0], y + this.rayPoints[a][1],
                                x + this.waveRadius, this.rayPoints[a + 1][1] + this.rayPoints[a][1] - 1);
                    }
                    for (a = 90; a < 180; a++) {
                        g.fillRect(x + this.rayPoints[a][0] - this.waveRadius, y + this.rayPoints[a][1],
                                this.waveRadius, this.rayPoints[a + 1][1] + this.rayPoints[a][1] - 1);
                    }
                    for (a = 180; a < 270; a++) {
                        g.fillRect(x + this.rayPoints[a][0] - this.waveRadius, y + this.rayPoints[a][1],
                                this.waveRadius, this.rayPoints[a][1] - this.rayPoints[a + 1][1] + 1);
                    }
                }
                break;
            case 7: // ayuda
                drawBoard(g);
                if (this.sparks != null) {
                    ImageCache.resetClip(g);
                    g.setColor(255, 255, 255);
                    for (int i = 0; i < this.sparks.length; i++) {
                        this.sparks[i].paint(g);
                    }
                }
                ImageCache.resetClip(g);

                BitmapFont.setOffset(false);
                BitmapFont.setAlign(3, 3);
                HudMessage.drawLabelBox(g, this.title);
                BitmapFont.setAlign(3, 3);

                // Arrows show only during the on phase of blinkOn. Frame 1 of the four-frame strip
                // goes above the text when an earlier page exists, and frame 0 goes below it when
                // scrollIndex is before length - 5.
                if (this.blinkOn) {

                    int frame;
                    if (this.scrollIndex != 0) {

                        frame = 1;
                        ImageCache.drawClipped(g, ImageCache.images[20], frame * (ImageCache.images[20].getWidth() / 4), 0,
                                ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(),
                                120 - ImageCache.images[20].getWidth() / 8, Layout.titleY - ImageCache.images[20].getHeight() - 8, 0);
                    }

                    if (this.scrollIndex < this.menuItems.length - 5) {

                        frame = 0;
                        // Example: with a character height of 10, gap is 35, so the lower arrow
                        // sits 50 pixels below titleY, while the fifth line starts 48 pixels below
                        // it.
                        int gap = (BitmapFont.getCharHeight() - 3) * 5;
                        ImageCache.drawClipped(g, ImageCache.images[20], frame * (ImageCache.images[20].getWidth() / 4), 0,
                                ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(),
                                120 - ImageCache.images[20].getWidth() / 8, Layout.titleY + gap + 15, 0);
                    }
                }

                BitmapFont.setOffset(true);

                // Draws at most five lines from scrollIndex, charHeight + 2 apart; a short last
                // page simply draws fewer.
                for (int i = this.scrollIndex; i < this.menuItems.length && i < this.scrollIndex + 5; i++) {
                    BitmapFont.drawText(g, this.menuItems[i], 120, Layout.titleY + (i - this.scrollIndex) * (BitmapFont.getCharHeight() + 5 - 3));
                }
                BitmapFont.setOffset(false);
                HudMessage.paintTexts(g);
        }
    }

    /**
     * Image 32 holds two 33-pixel-wide frames side by side. An even blinkFrame draws the left
     * frame and an odd one the right, so counting down from 4 alternates them.
     */
    private void drawHighlight(Graphics g, int x, int y) {
        if (this.blinkFrame % 2 == 0) {
            ImageCache.drawClipped(g, ImageCache.images[32], 0, 0, 33, ImageCache.images[32].getHeight(), x, y, 0);
        } else {
            ImageCache.drawClipped(g, ImageCache.images[32], 33, 0, 33, ImageCache.images[32].getHeight(), x, y, 0);
        }
    }

    /**
     * Draws each active ripple as a plus sign whose arms reach [2] pixels either side of the
     * centre. It draws nothing when there is no board or no ripple array.
     */
    private void drawRipples(Graphics g) {
        if (this.tiles == null || this.ripples == null) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (this.ripples[i][2] > 0) {
                g.setColor(255, 255, 255);
                g.drawLine(ripples[i][0] - ripples[i][2], ripples[i][1], ripples[i][0] + ripples[i][2], ripples[i][1]);
                g.drawLine(ripples[i][0], ripples[i][1] - ripples[i][2], ripples[i][0], ripples[i][1] + ripples[i][2]);
            }
        }
    }

    /**
     * Blits the prebuilt backdrop, updates and draws the ripples, then draws pieces in list order
     * in two passes. In the first pass, paint(g, false) runs for each piece, and the cursor is
     * drawn just before the first piece whose row is greater than its own, or last if there is
     * none. The second pass runs paint(g, true) for each piece over everything else.
     */
    private void drawBoard(Graphics g) {
        ImageCache.resetClip(g);
        g.drawImage(buffer, 0, 0, 20);
        if (ripples != null) {
            ImageCache.resetClip(g);
            this.frameCounter++;
            // Ripples advance on every third frame, but not while the menu, confirmation or help
            // is up; between updates and in those states they are only redrawn.
            if (frameCounter >= 3 && state != 4 && state != 7 && state != 5) {
                if (this.tiles != null && this.ripples != null) {
                    for (int i = 0; i < 5; i++) {
                        if (this.ripples[i][2] == 0) {
                            // nuevo destello en una posición aleatoria sobre una casilla vacía
                            int x = ProgressBar.randomUpTo(219);
                            int y = ProgressBar.randomUpTo(300);
                            // Spots below the board top (y > 80) are mapped to a cell and accepted
                            // only when its tile is 0; other spots spawn without a check. Example:
                            // x 45, y 124 gives row (124 - 80) / 22 = 2 and column 46 / 22 = 2, so
                            // tiles[24] must be 0. A rejected spot leaves the ripple free for
                            // another try on the next update.
                            if (x > -1 && y > 80) {
                                if (this.tiles[(y - 80) / 22 * 11 + (x + 1) / 22] == 0) {
                                    this.ripples[i][2] = 1;
                                    this.ripples[i][0] = x;
                                    this.ripples[i][1] = y;
                                    this.ripples[i][3] = 0;
                                }
                            } else {
                                this.ripples[i][2] = 1;
                                this.ripples[i][0] = x;
                                this.ripples[i][1] = y;
                                this.ripples[i][3] = 0;
                            }
                        } else {
                            drawRipples(g);
                            // A growing ripple lengthens by 1. Once it is longer than 1, it turns
                            // to shrinking when randomUpTo(5) returns 0, and it always turns once
                            // it passes 5. A shrinking ripple loses 1 per update and becomes free
                            // again at 0.
                            if (this.ripples[i][3] == 0) {
                                this.ripples[i][2]++;
                                if (this.ripples[i][2] > 1 && ProgressBar.randomUpTo(5) == 0 || this.ripples[i][2] > 5) {
                                    this.ripples[i][3] = 1;
                                }
                            } else {
                                this.ripples[i][2]--;
                            }
                        }
                    }
                }
                this.frameCounter = 0;
            } else {
                drawRipples(g);
            }
        }
        Piece piece = this.headPiece;
        byte cursorDrawn = 0;
        while (piece != null) {
            if (this.cursor != null && this.cursor.getRow() < piece.getRow() && cursorDrawn == 0) {
                this.cursor.paint(g);
                cursorDrawn = 1;
            }
            piece.paint(g, false);
            piece = piece.getLinkPrev();
        }
        if (cursorDrawn == 0 && this.cursor != null) {
            this.cursor.paint(g);
        }
        // Second pass: the true flag lets each piece draw a layer over the cursor and the other
        // pieces.
        piece = this.headPiece;
        while (piece != null) {
            piece.paint(g, true);
            piece = piece.getLinkPrev();
        }
    }

    /**
     * The board plus sparks, then the HUD texts and top bar. The play, move, result, menu,
     * confirmation and reveal states draw the level through this method; help uses drawBoard
     * directly.
     */
    private void drawScene(Graphics g) {
        drawBoard(g);
        if (sparks != null) {
            ImageCache.resetClip(g);
            g.setColor(255, 255, 255);
            for (int i = 0; i < sparks.length; i++) {
                sparks[i].paint(g);
            }
        }
        HudMessage.paintTexts(g);
        HudMessage.paintTop(g);
    }

    /**
     * Builds a banner from image 19 centred on x 120. A left end and a right end, each half the
     * image width plus 2, frame two middle pieces of BitmapFont.getSpacing() width cut from the
     * image centre, so the ends sit 2 * spacing apart. The top half of the image is used when the
     * banner is not selected and the bottom half when it is.
     */
    private static void drawBanner(Graphics g, boolean selected, int posY) {
        if (selected) {
            ImageCache.drawClipped(g, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2,
                      ImageCache.images[19].getWidth() / 2 + 2, ImageCache.images[19].getHeight() / 2,
                      120 - 2 * BitmapFont.getSpacing() / 2 - ImageCache.images[19].getWidth() / 2 - 2, posY, 0);
            ImageCache.drawClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - 2, 
                      ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth() / 2 + 2,
                      ImageCache.images[19].getHeight() / 2, 120 + 2 * BitmapFont.getSpacing() / 2, posY, 0);
            for (int i = 0; i < 2; i++) {
                ImageCache.drawClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapFont.getSpacing() / 2, 
                          ImageCache.images[19].getHeight() / 2, BitmapFont.getSpacing(), ImageCache.images[19].getHeight() / 2,
                          120 - 2 * BitmapFont.getSpacing() / 2 + i * BitmapFont.getSpacing(), posY, 0);
            }
        } else {
            ImageCache.drawClipped(g, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth() / 2 + 2,
                    ImageCache.images[19].getHeight() / 2, 120 - 2 * BitmapFont.getSpacing() / 2 - ImageCache.images[19].getWidth() / 2 - 2,
                    posY, 0);
            ImageCache.drawClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - 2, 0,
                    ImageCache.images[19].getWidth() / 2 + 2, ImageCache.images[19].getHeight() / 2,
                    120 + 2 * BitmapFont.getSpacing() / 2, posY, 0);
            for (int i = 0; i < 2; i++) {
                ImageCache.drawClipped(g, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapFont.getSpacing() / 2, 0,
                        BitmapFont.getSpacing(), ImageCache.images[19].getHeight() / 2, 120 - 2 * BitmapFont.getSpacing() / 2 + i * BitmapFont.getSpacing(),
                        posY, 0);
            }

        }

    }

    /**
     * Runs one frame. It first handles at most one queued input (action before select), then
     * applies any pending state change, then advances the current state. It returns false only in
     * state -1, after a cache refresh.
     */
    public final boolean tick() {
        // The interruption screen freezes the scene but keeps it repainting.
        if (this.canvas.isShowingInterrupt()) {
            this.canvas.requestRepaint();
            return true;
        }
        // Action and select are checked with else-if, so one frame consumes at most one of them;
        // the menu and confirmation ticks below queue a leftover one again.
        if (this.canvas.consumeAction()) {
            int key = this.canvas.lastKey;
            switch (this.state) {
                // In play, an action press resets the key-repeat timer as well as updating the
                // HUD.
                case 1:    // juego
                    HudMessage.pressLeft();
                    this.canvas.requestRepaint();
                    this.heldAction = 0;
                    this.accumulatedMillis = 0L;
                    this.timestamps[1] = System.currentTimeMillis();
                    break;
                case 7:   // ayuda
                    this.scrollMenu(key);
            }
            this.canvas.requestRepaint();
        } else if (this.canvas.consumeSelect()) {
            int key = this.canvas.lastKey;
            switch (this.state) {
                case 1:    // juego 
                    this.handleMenuKey(key);
                    break;
                // A select in the menu does nothing unless a key press confirmed the entry and set
                // menuOpened.
                case 4: // menu
                    if (this.menuOpened) {
                        this.menuOpened = false;
                        this.canvas.requestRepaint();
                        switch (this.menuIndex) {
                            case 0:
                                this.resultKind = 0;
                                this.setNextState(5);
                                break;
                            case 1:
                                this.resultKind = 1;
                                this.setNextState(5);
                                break;
                            case 2:
                                this.setNextState(7);
                                break;
                            case 3:
                                // Toggling sound rebuilds label 3 from text 23 plus text 24 when
                                // sound is on, or text 25 when it is off.
                                this.canvas.setSoundOn(!this.canvas.isSoundOn());
                                if (this.canvas.isSoundOn()) {
                                    this.menuLabels[3] = GameStrings.menuTexts[this.canvas.getLanguage()][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][24];
                                    break;
                                }
                                this.menuLabels[3] = GameStrings.menuTexts[this.canvas.getLanguage()][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][25];
                                break;
                            case 4:
                                this.resultKind = 2;
                                this.setNextState(5);
                                break;
                            default:                                
                        }
                    }
                    break;
                case 5: // confirmación
                    // Only key -6 confirms here. The confirmation release handler queues a select
                    // for -6 and goes back to the menu for -7.
                    if (key == -6) {
                        switch (this.resultKind) {
                            case 0:
                                this.canvas.setNextScene(2);
                                // Kinds 0 and 1 release the backdrop and tile set of this theme
                                // before the board is cleared, and send the canvas to scenes 2 and
                                // 3.
                                ImageCache.release(13 + this.themeIndex);
                                ImageCache.release(16 + this.themeIndex);
                                ImageCache.refresh();
                                this.setNextState(-1);
                                this.clearBoard();
                                break;
                            case 1:
                                this.canvas.setNextScene(3);
                                ImageCache.release(13 + this.themeIndex);
                                ImageCache.release(16 + this.themeIndex);
                                ImageCache.refresh();
                                this.setNextState(-1);
                                this.clearBoard();
                                break;
                            case 2:
                                this.clearBoard();
                                this.canvas.setNextScene(-1);
                                this.setNextState(-1);
                                break;
                        }
                    }
                    break;
            }
            this.canvas.requestRepaint();
        }
        // Changes requested above, or by key callbacks since the last frame, take effect here
        // before the state's own update.
        if (this.nextState != -2) {
            this.applyState();
        }
        switch (this.state) {
            case -1: // sin estado
                ImageCache.refresh();
                return false;
            case 0:    // carga
                // One loading step per tick, and each setupStage call advances stage. The bar
                // shows 20, 40, 60 and 80; after step 4, stage is 5 and the bar is set to 100. The
                // tick after step 5 sees stage 6 and asks for play.
                if (this.stage > 5) {
                    this.setNextState(1);
                    break;
                } else {
                    this.setupStage(this.stage);
                    ProgressBar.setProgress(20 * this.stage);
                    if (this.stage == 5) {
                        ProgressBar.setProgress(100);
                    }
                    this.canvas.requestRepaint();
                    break;
                }
            case 1:    // juego
                // Clearing firstEntry here makes any later reload on this screen skip the shared
                // sprite setup.
                firstEntry = false;
                // The list is re-sorted every frame because pieces change rows while they move.
                this.sortPieces();
                this.timestamps[0] = this.timestamps[1];
                this.timestamps[1] = System.currentTimeMillis();
                // repetición de la tecla mantenida cada 250 ms
                if (this.heldAction != 0) {
                    // Example: with ticks 100 ms apart, the total reaches 300 on the third tick,
                    // fires one repeat and restarts at 0, dropping the extra 50.
                    this.accumulatedMillis += this.timestamps[1] - this.timestamps[0];
                    if (this.accumulatedMillis >= 250L) {
                        this.accumulatedMillis = 0L;
                        switch (this.heldAction) {
                            case 1:
                                this.cursor.pressLeft();
                                break;
                            case 2:
                                this.cursor.pressRight();
                                break;
                            case 3:
                                this.cursor.pressUp();
                                break;
                            case 4:
                                this.cursor.pressDown();
                                break;
                            default:
                        }
                    }
                }
                this.updatePieces();
                this.canvas.requestRepaint();
                // After the hold request, play waits until some piece actually starts moving, then
                // hands over to state 2.
                if (holdRequested && this.anyPieceActive()) {
                    holdRequested = false;
                    this.setNextState(2);
                }
                break;
            case 2:    // movimiento de piezas
                this.updatePieces();
                this.canvas.requestRepaint();
                // The result follows only when no piece is moving and the cursor is idle.
                if (!this.anyPieceActive()) {
                    if (this.cursor.isIdle()) {
                        this.setNextState(3);
                    }
                }
                break;
            case 3:   // finalizando nivel
                this.updatePieces();
                // The banner slides 10 pixels per tick until it reaches 80. Example: a 100-pixel
                // image starts at -50 and stops at 80 after 13 ticks. The next tick shows the
                // texts, and later ticks wait for exitRequested.
                if (this.bannerY < 80) {
                    this.bannerY += 10;
                } else if (!this.messageShown) {
                    if (this.won) {
                        HudMessage.setTexts("", GameStrings.menuTexts[this.canvas.getLanguage()][16]);
                    } else {
                        HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][19], GameStrings.menuTexts[this.canvas.getLanguage()][15]);
                    }
                    HudMessage.setHidden(false);
                    this.messageShown = true;
                } else if (this.exitRequested) {
                    // A win clears the level, the tile image and this theme's images. If
                    // advanceLevel unlocked more, state 0 loads again from GameData; otherwise
                    // progress returns to world 1 level 1, the record store is reset and the
                    // canvas moves to scene 5. A loss clears the board and reloads through state
                    // 0.
                    if (this.won) {
                        this.clearBoard();
                        TileMap.setTileImage(null);
                        ImageCache.release(16 + this.themeIndex);
                        ImageCache.release(13 + this.themeIndex);
                        if (this.unlocked) {
                            this.setNextState(0);
                        } else {
                            GameData.setWorld((byte) 1);
                            GameData.setLevel((byte) 1);
                            RecordStorage.resetGame();
                            this.canvas.setNextScene(5);
                            this.setNextState(-1);
                        }
                    } else {
                        this.clearBoard();
                        this.setNextState(0);
                    }
                    HudMessage.setHidden(false);
                    this.exitRequested = false;
                    break;
                }
                this.canvas.requestRepaint();
                break;
            case 4:    // menu
                // Real elapsed time is gathered here, so the menu blink steps every 150 ms
                // whatever the tick rate.
                this.timestamps[0] = this.timestamps[1];
                this.timestamps[1] = System.currentTimeMillis();
                this.timestamps[2] += this.timestamps[1] - this.timestamps[0];
                if (this.timestamps[2] >= 150L) {
                    this.timestamps[2] = 0L;
                    this.canvas.requestRepaint();
                    this.canvas.activate();
                    if (this.blinkFrame > 0) {
                        this.blinkFrame--;
                    }
                    // A pending select or action is consumed and queued again, so it is still
                    // pending for the input handling at the top of the next tick.
                    if (this.canvas.consumeSelect()) {
                        this.canvas.queueSelect();
                    } else if (this.canvas.consumeAction()) {
                        this.canvas.queueAction();
                    }
                }
                break;
            case 5:    // confirmación
                this.canvas.requestRepaint();
                this.canvas.activate();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                } else if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                }
                break;
            case 6:    // transición circular
                this.waveRadius += 10;
                this.canvas.requestRepaint();
                if (this.waveRadius >= 400) {
                    this.setNextState(1);
                }
                break;
            case 7:    // ayuda
                this.blinkOn = !this.blinkOn;
                this.canvas.requestRepaint();
                break;
            case 8:    // reiniciar nivel
                // Restart after a loss: the music stops if a player exists, the board returns to
                // the stepPieces snapshot, the banner goes back above the screen and play resumes.
                if (this.canvas.musicPlayer != null) {
                    this.canvas.musicPlayer.stop();
                }
                this.resetBoard();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][13], GameStrings.menuTexts[this.canvas.getLanguage()][11]);
                this.bannerY = -ImageCache.images[23].getHeight() / 2;
                this.setNextState(1);
        }
        return true;
    }

    /**
     * Advances the sparks, then the cursor, then each piece in slot order; each piece gets the
     * cursor cell through checkIdleTimeout before its own update.
     */
    private void updatePieces() {
        if (this.sparks != null) {
            for (int i = 0; i < this.sparks.length; i++) {
                this.sparks[i].update();
            }
        }
        this.cursor.update();
        for (int i = 0; i < pieceCount; i++) {
            pieces[i].checkIdleTimeout(cursor.getCol(), cursor.getRow());
            pieces[i].update();
        }
    }

    /**
     * Undoes the input lock and hold flag that the release of key -7 in play can set.
     */
    public final void cancelHold() {
        this.canvas.setInputLocked(false);
        holdRequested = false;
    }

    /**
     * Performs one loading step. While firstEntry is set, steps 0 to 3 also build the menu labels
     * and acquire the shared sprites. Then step 0 draws the backdrop, 1 copies the level maps, 2
     * counts pieces and allocates the slots and cursor, 3 draws the tiles into the buffer, and 4
     * and 5 create the pieces for rows 0 to 4 and 5 to 10. Steps 0 to 5 end with stage one higher;
     * other values change nothing.
     */
    private void setupStage(int step) {
        if (this.firstEntry) {
            switch (step) {
                case 0:
                    byte lang = this.canvas.getLanguage();
                    this.menuLabels[0] = GameStrings.menuTexts[lang][38];
                    this.menuLabels[1] = GameStrings.menuTexts[lang][37];
                    this.menuLabels[2] = GameStrings.menuTexts[lang][26];
                    if (this.canvas.isSoundOn()) {
                        this.menuLabels[3] = GameStrings.menuTexts[lang][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][24];
                    } else {
                        this.menuLabels[3] = GameStrings.menuTexts[lang][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][25];
                    }
                    this.menuLabels[4] = GameStrings.menuTexts[lang][22];
                    ImageCache.acquire(28);
                    ImageCache.acquire(29);
                    ImageCache.acquire(30);
                    ImageCache.loadImages();
                    break;
                case 1:
                    ImageCache.acquire(31);
                    ImageCache.acquire(32);
                    ImageCache.acquire(33);
                    ImageCache.loadImages();
                    break;
                case 2:
                    ImageCache.acquire(37);
                    ImageCache.acquire(34);
                    ImageCache.acquire(35);
                    ImageCache.acquire(36);
                    ImageCache.loadImages();
                    break;
                case 3:
                    ImageCache.acquire(39);
                    ImageCache.acquire(40);
                    ImageCache.acquire(41);
                    ImageCache.acquire(42);
                    ImageCache.acquire(43);
                    ImageCache.loadImages();
                
                    break;
                default:
                    break;
            }
        }
        switch (step) {
            case 0:
                themeIndex = GameData.getWorld();
                ImageCache.acquire(13 + themeIndex);
                ImageCache.loadImages();
                bufferGraphics.setClip(0, 0, 240, 320);
                // If the backdrop slot is still empty after loading, it is acquired and loaded a
                // second time before drawing.
                if (ImageCache.images[13 + themeIndex] == null) {
                   ImageCache.acquire(13 + themeIndex);
                   ImageCache.loadImages();
                }   
                bufferGraphics.drawImage(ImageCache.images[13 + themeIndex], 0, 0, 20);
                this.musicStarted = true;
                this.bannerY = -1;
                break;
            case 1:
                // Copies are made element by element, so play can change tiles and pieceIndex
                // without altering LevelData or LayoutData; GameData's current level and world
                // select the maps.
                this.tiles = new byte[121];
                this.pieceIndex = new byte[121];
                for (int i = 0; i < 121; i++) {
                    this.tiles[i] = LevelData.tileMaps[GameData.getLevel()][GameData.getWorld()][i];
                    this.pieceIndex[i] = LayoutData.pieceMaps[GameData.getLevel()][GameData.getWorld()][i];
                }

                this.stage++;
                return;
            case 2:
                // Example: a row with kinds 1, 4, 6 and 9 gives pieceCount 3 (6 counts twice, 1
                // counts nothing) and slotCount 3 (1, 4 and 6 count).
                this.pieceCount = 0;
                this.slotCount = 0;
                for (byte i = 0; i < 11; i++) {
                    for (byte j = 0; j < 11; j++) {
                        if (this.pieceIndex[i * 11 + j] == 6) {
                            this.pieceCount += 2;
                        } else if (this.pieceIndex[i * 11 + j] != 0 && this.pieceIndex[i * 11 + j] != 1) {
                            this.pieceCount++;
                        }
                        // slotCount excludes empty cells and kinds 3 and 9. It is passed to each
                        // Piece.
                        if (this.pieceIndex[i * 11 + j] != 0 && this.pieceIndex[i * 11 + j] != 3 && this.pieceIndex[i * 11 + j] != 9) {
                            this.slotCount++;
                        }
                    }
                }
                this.pieces = new Piece[this.pieceCount];
                this.nextPieceIndex = 0;
                // The cursor exists before any addPiece call, because the kind 1 case starts it.
                this.cursor = new PlayerSprite(this);
                break;
            case 3:
                ImageCache.acquire(16 + themeIndex);
                ImageCache.loadImages();
                // The tile set is handed to TileMap before drawing. Offsets -1 and 80 give the
                // board origin that redrawCell's clip and the ripple cell mapping also use.
                TileMap.setTileImage(ImageCache.images[16 + themeIndex]);
                ImageCache.resetClip(bufferGraphics);
                for (byte j = 0; j < 11; j++) {
                    for (byte k = 0; k < 11; k++) {
                        TileMap.drawTile(bufferGraphics, this.tiles[j * 11 + k], k, j, -1, 80);
                    }
                }
                ImageCache.resetClip(bufferGraphics);

                break;
            case 4:
                // nextPieceIndex restarts at 0, so slots follow the row-major order of cells: rows
                // 0 to 4 on this tick, rows 5 to 10 on the next.
                this.nextPieceIndex = 0;
                for (byte k = 0; k < 5; k++) {
                    for (byte l = 0; l < 11; l++) {
                        addPiece(l, k);
                    }
                }
                this.stage++;
                return;
            case 5:
                for (byte l = 5; l < 11; l++) {
                    for (byte m = 0; m < 11; m++) {
                        addPiece(m, l);
                    }
                }

                break;
            default:
                return;
        }
        this.stage++;
        return;
    }

    /**
     * Drops the level data and the win flag; savedPieceIndex, bannerY and the cached images are
     * left as they are.
     */
    private void clearBoard() {
        sparks = null;
        ripples = null;
        this.tiles = null;
        this.pieceIndex = null;
        this.pieces = null;
        this.cursor = null;
        this.won = false;
    }

    /**
     * In play, it stops the cursor's movement, clears the held key and releases the HUD menu. In
     * the menu, it cancels an entry that was confirmed but not yet handled. Nothing happens
     * without a cursor.
     */
    public final void pause() {
        if (this.cursor != null) {
            if (this.state == 1) {
                this.cursor.setHolding();
                this.menuOpened = false;
                this.heldAction = 0;
                HudMessage.releaseMenu();
            } else if (this.state == 4) {
                this.menuOpened = false;
                this.canvas.activate();
                this.heldAction = 0;
            }
        }
    }

    /**
     * Press handling. In play, keys -6 and -7 are left to the release handler. With no direction
     * held, fire queues an action for tick when the cursor is idle, and a direction starts a move
     * and sets heldAction for tick's repeat. Key 50 or game action UP calls pressLeft, 52 or LEFT
     * calls pressUp, 54 or RIGHT calls pressDown, and 56 or DOWN calls pressRight.
     */
    public final void onKeyPressed(int keyCode) {
        switch (this.state) {
            case 1: // juego
                if (keyCode == -6 || keyCode == -7) {
                    return;
                }
                // While a direction is held, other presses are ignored until its release clears
                // heldAction.
                if (this.heldAction == 0) {
                    int gameAction = 0;
                    try {
                        // getGameAction throws IllegalArgumentException for a code that is not a
                        // valid key, which leaves gameAction at 0.
                        gameAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
                    } catch (IllegalArgumentException ex) {
                    }
                    if (keyCode == 53 || gameAction == 8) {
                        if (this.cursor.isIdle()) {
                            this.canvas.queueAction();
                        }
                        return;
                    }
                    switch (keyCode) {
                        // Keys 49 and 51 do nothing on press: 49 acts on release, and 51 acts only
                        // as a release cheat.
                        case 49:
                        case 51:
                            break;
                        case 50:
                            this.heldAction = 1;
                            this.cursor.pressLeft();
                            break;
                        case 52:
                            this.heldAction = 3;
                            this.cursor.pressUp();
                            break;
                        case 54:
                            this.heldAction = 4;
                            this.cursor.pressDown();
                            break;
                        case 56:
                            this.heldAction = 2;
                            this.cursor.pressRight();
                            break;
                        default:
                            switch (gameAction) {
                                case 1:
                                    this.heldAction = 1;
                                    this.cursor.pressLeft();
                                    break;
                                case 2:
                                    this.heldAction = 3;
                                    this.cursor.pressUp();
                                    break;
                                case 3:
                                case 4:
                                default:
                                    break;
                                case 5:
                                    this.heldAction = 4;
                                    this.cursor.pressDown();
                                    break;
                                case 6:
                                    this.heldAction = 2;
                                    this.cursor.pressRight();
                                    break;
                            }
                            break;
                    }


                    // Restarts the repeat timer for any non-fire press that gets here, so the
                    // first repeat comes 250 ms after the press.
                    this.accumulatedMillis = 0L;
                    this.timestamps[1] = System.currentTimeMillis();
                }
                return;
            // In the menu, key -7, key 53 and fire confirm the highlighted entry. Moving up or
            // down wraps and steps past entry 1; confirming twice changes nothing.
            case 4: // menu
                int gameAction = 0;
                try {
                    gameAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }
                if (keyCode == -7) {
                    if (!this.menuOpened) {
                        this.menuOpened = true;
                        this.blinkFrame = 4;
                        this.canvas.activate();
                    }
                    return;
                }
                switch (keyCode) {
                    case 50:
                        if (!this.menuOpened) {
                            // Example: from entry 2, moving up gives (2 + 4) % 5 = 1, which is
                            // skipped to 0; from entry 0, moving down gives 1 and then 2.
                            this.menuIndex = (byte) ((this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length);
                        }
                        if (this.menuIndex == 1) {
                            this.menuIndex = (byte) ((this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length);
                        }
                        this.blinkFrame = 4;
                        this.canvas.activate();
                        return;
                    case 53:
                        if (!this.menuOpened) {
                            this.menuOpened = true;
                            this.blinkFrame = 4;
                            this.canvas.activate();
                            return;
                        }
                        break;
                    case 56:
                        if (!this.menuOpened) {
                            this.menuIndex = (byte) (++this.menuIndex % this.menuLabels.length);
                        }
                        if (this.menuIndex == 1) {
                            this.menuIndex = (byte) (++this.menuIndex % this.menuLabels.length);
                        }
                        this.blinkFrame = 4;
                        this.canvas.activate();                       
                        return;
                    default:
                        switch (gameAction) {
                            case 1:
                                if (!this.menuOpened) {
                                    this.menuIndex = (byte) ((this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length);
                                }
                                if (this.menuIndex == 1) {
                                    this.menuIndex = (byte) ((this.menuIndex + this.menuLabels.length - 1) % this.menuLabels.length);
                                }
                                this.blinkFrame = 4;
                                this.canvas.activate();                      
                                return;
                            case 6:
                                if (!this.menuOpened) {
                                    this.menuIndex = (byte) (++this.menuIndex % this.menuLabels.length);
                                }
                                if (this.menuIndex == 1) {
                                    this.menuIndex = (byte) (++this.menuIndex % this.menuLabels.length);
                                }
                                this.blinkFrame = 4;
                                this.canvas.activate();
                                return;
                            case 8:
                                if (!this.menuOpened) {
                                    this.menuOpened = true;
                                    this.blinkFrame = 4;
                                    this.canvas.activate();
                                }
                                return;
                            default:
                                return;
                        }
                }
                return;
            case 7: // ayuda
                gameAction = 0;
                try {
                    gameAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }
                // In help, up and down only queue an action; tick turns it into scrollMenu using
                // lastKey.
                if (keyCode == 50 || keyCode == 56 || gameAction == 1 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
        }
    }

    /**
     * Any key other than 50 or UP scrolls down, and a page moves by 5 only while staying in range.
     * Example: with 12 lines the start goes 0, 5, 10 and then stops, since 10 is not below 12 - 5.
     * With 5 or fewer lines it stays at 0.
     */
    private void scrollMenu(int keyCode) {
        int userAction = 0;
        try {
            userAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }

        if (keyCode == 50 || userAction == 1) {
            scrollDirection = -1; // Scroll Up
        } else {
            scrollDirection = 1;  // Scroll Down
        }

        if (scrollDirection == -1 && scrollIndex > 0) {
            scrollIndex -= 5;
        } else if (scrollDirection == 1 && scrollIndex < menuItems.length - 5) {
            scrollIndex += 5;
        } else {
            scrollDirection = 0;
        }
    }

    /**
     * Release handling, where most soft-key, fire and menu keys take effect.
     */
    public final void onKeyReleased(int keyCode) {
        switch (this.state) {
            case 1: // juego
                int gameAction = 0;
                try {
                    gameAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }

                // Releasing -7 in play starts the cursor's attack and locks input, but only when
                // the cursor is idle, not busy and not carrying. The hold request is set in every
                // case, and tick enters state 2 once a piece moves.
                if (keyCode == -7) {
                    if (!this.cursor.hasCarried() && !this.cursor.isBusy() && this.cursor.isIdle()) {
                        this.cursor.attack();
                        this.canvas.setInputLocked(true);
                    }
                    holdRequested = true;
                    return;
                }
                // Keys -6, 49, 53 and fire queue a select for tick's handleMenuKey when the cursor
                // is idle, and reset the menu highlight to entry 0.
                if (keyCode == -6 || keyCode == 49 || keyCode == 53 || gameAction == 8) {
                    if (this.cursor.isIdle()) {
                        this.canvas.queueSelect();
                    }
                    this.menuIndex = 0;
                    return;
                }
                // With the cheat unlocked, 51 wins the current level, and 57 wins after moving
                // progress to world 2 level 16.
                if (this.canvas.isCheatUnlocked()) {
                    if (keyCode == 51) {
                        this.won = true;
                        this.setNextState(3);
                        return;
                    }
                    if (keyCode == 57) {
                        this.won = true;
                        GameData.setWorld((byte) 2);
                        GameData.setLevel((byte) 16);
                        this.setNextState(3);
                        return;
                    }
                }
                // Releasing a direction stops the cursor's movement; any other release only clears
                // heldAction.
                switch (keyCode) {
                    default:
                        switch (gameAction) {
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                                this.cursor.setHolding();
                                this.heldAction = 0;
                                return;
                            case 3:
                            case 4:
                            default:
                                this.heldAction = 0;
                                return;
                        }
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                        this.cursor.setHolding();
                        this.heldAction = 0;
                        return;
                }

            // Result keys count only after the message is up and before an exit was asked for.
            // After a loss, -6 restarts through state 8; after a win it is ignored. -7 hides the
            // HUD and asks tick to exit.
            case 3: // resultado del nivel
                if (messageShown && !this.exitRequested) {
                    if (keyCode == -6) {
                        if (!this.won) {
                            this.setNextState(8);
                        }
                        return;
                    }
                    if (keyCode == -7) {
                        HudMessage.setHidden(true);
                        this.exitRequested = true;
                    }
                }
                return;
            case 4: // menu
                gameAction = 0;
                try {
                    gameAction = ((javax.microedition.lcdui.Canvas) this.canvas).getGameAction(keyCode);
                } catch (IllegalArgumentException ex) {
                }
                // Key -6 leaves the menu for play after saving two bytes: the sound flag and the
                // language.
                if (keyCode == -6) {
                    byte[] settings = new byte[2];
                    if (this.canvas.isSoundOn()) {
                        settings[0] = 1;
                    } else {
                        settings[0] = 0;
                    }
                    settings[1] = this.canvas.getLanguage();
                    RecordStorage.writeStates(settings);
                    this.setNextState(1);
                    return;
                }
                // Key -7, key 53 and fire queue a select; tick acts on it only if the matching
                // press set menuOpened.
                if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
                    this.canvas.queueSelect();
                }
                return;
            case 5: // confirmación
                if (keyCode == -6) {
                    this.canvas.queueSelect();
                    return;
                }
                // Key -7 goes back from the confirmation to the menu without acting.
                if (keyCode == -7) {
                    this.setNextState(4);
                }
                return;
            case 7:   // ayuda
                if (keyCode == -6) {
                    this.setNextState(4);
                }
                break;
        }
    }

    /**
     * Handles a select queued during play, using the key that produced it. Keys -6, 53 and fire
     * call abortLevel. Key 49 opens the pause menu with the sound label refreshed and entry 0
     * highlighted. Every key except -6 then clears heldAction.
     */
    private void handleMenuKey(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = ((javax.microedition.lcdui.Canvas) canvas).getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        if (keyCode == -6) {
            abortLevel();
            return;
        }
        switch (keyCode) {
            case 49:
                HudMessage.releaseMenu();
                canvas.requestRepaint();
                if (canvas.isSoundOn()) {
                    menuLabels[3] = GameStrings.menuTexts[canvas.getLanguage()][23] + "" + GameStrings.menuTexts[canvas.getLanguage()][24];
                } else {
                    menuLabels[3] = GameStrings.menuTexts[canvas.getLanguage()][23] + "" + GameStrings.menuTexts[canvas.getLanguage()][25];
                }
                setNextState(4);
                menuIndex = 0;
                break;
            case 53:
                abortLevel();
                break;
            default:
                if (gameAction == 8) {
                    abortLevel();
                }
                break;
        }
        heldAction = 0;
    }

    /**
     * Calls the cursor's interact when the cursor is idle, after updating the HUD hint. A carried
     * piece that canPlaceAtCursor accepts shows texts 13 and 11; an empty hand over a piece that
     * hasPieceAtCursor accepts shows text 14.
     */
    private void abortLevel() {
        HudMessage.releaseLeft();
        canvas.requestRepaint();
        if (cursor.isIdle()) {
            if (cursor.hasCarried() && canPlaceAtCursor()) {
                HudMessage.setTexts(GameStrings.menuTexts[canvas.getLanguage()][13], GameStrings.menuTexts[canvas.getLanguage()][11]);
            } else {
                if (!cursor.hasCarried() && hasPieceAtCursor()) {
                    HudMessage.setTexts(GameStrings.menuTexts[canvas.getLanguage()][14], "");
                }
            }
            cursor.interact();
        }
    }

   
    /**
     * Returns the level to the last stepPieces snapshot. Tiles come from the level table, the
     * backdrop and tiles are redrawn into the buffer, the piece map comes from savedPieceIndex,
     * and each piece runs reset. It needs savedPieceIndex, which stepPieces creates.
     */
    private void resetBoard() {
        for (byte i = 0; i < this.tiles.length; i++) {
            this.tiles[i] = LevelData.tileMaps[GameData.getLevel()][GameData.getWorld()][i];
        }
        bufferGraphics.drawImage(ImageCache.images[13 + this.themeIndex], 0, 0, 20);
        for (byte i = 0; i < 11; i++) {
            for (byte j = 0; j < 11; j++) {
                TileMap.drawTile(bufferGraphics, this.tiles[i * 11 + j], j, i, -1, 80);
            }
        }
        ImageCache.resetClip(bufferGraphics);
        for (byte i = 0; i < this.pieceIndex.length; i++) {
            this.pieceIndex[i] = this.savedPieceIndex[i];
        }
        for (byte i = 0; i < this.pieces.length; i++) {
            this.pieces[i].reset();
        }
    }

    /**
     * Lifts the piece under the cursor. The cell's stored slot + 1 becomes the carried slot in
     * nextPieceIndex, the piece is disabled with its timer restarted, and the cell is emptied. The
     * cursor cell must hold a piece.
     */
    public final Piece takePiece() {
        this.nextPieceIndex = (byte) (this.pieceIndex[this.cursor.index()] - 1);
        this.pieces[this.nextPieceIndex].restartTimer();
        this.pieces[this.nextPieceIndex].setEnabled(false);
        this.pieceIndex[this.cursor.index()] = 0;
        return this.pieces[this.nextPieceIndex];
    }

    /**
     * Puts the carried piece back into the cursor cell and enables it. nextPieceIndex must still
     * hold the slot that takePiece or swapPiece left there.
     */
    public final void returnPiece() {
        this.pieceIndex[this.cursor.index()] = (byte) (this.nextPieceIndex + 1);
        this.pieces[this.nextPieceIndex].restartTimer();
        this.pieces[this.nextPieceIndex].setEnabled(true);
    }

    /**
     * Exchanges the carried piece with the one in the cursor cell. The cell now points to the
     * carried piece, which is enabled, and the cell's former piece becomes the carried one and is
     * disabled. Example: carrying slot 4 over a cell holding 8 (slot 7) leaves the cell at 5 and
     * nextPieceIndex at 7.
     */
    public final Piece swapPiece() {
        byte idx = (byte) (this.pieceIndex[this.cursor.index()] - 1);
        this.pieceIndex[this.cursor.index()] = (byte) (this.nextPieceIndex + 1);
        this.pieces[this.nextPieceIndex].setEnabled(true);
        this.nextPieceIndex = idx;
        this.pieces[this.nextPieceIndex].setEnabled(false);
        return this.pieces[this.nextPieceIndex];
    }

    /**
     * Saves each piece's position and a copy of the piece map for resetBoard. It then pushes the
     * piece beside the cursor away from it: facing 7 moves the right neighbour right, and facing 3
     * moves the left neighbour left. That neighbour cell must be occupied, which hasAdjacentPiece
     * tests for the same two facings.
     */
    public final void stepPieces() {
        for (int i = 0; i < this.pieces.length; i++) {
            this.pieces[i].savePosition();
        }
        if (this.savedPieceIndex == null) {
            this.savedPieceIndex = new byte[this.pieceIndex.length];
        }
        for (int i = 0; i < this.savedPieceIndex.length; i++) {
            this.savedPieceIndex[i] = this.pieceIndex[i];
        }
        if (this.cursor.getFacing() == 7) {
            this.pieces[(byte) (this.pieceIndex[this.cursor.index() + 1] - 1)].startMoveRight();
            return;
        }
        if (this.cursor.getFacing() == 3) {
            this.pieces[(byte) (this.pieceIndex[this.cursor.index() - 1] - 1)].startMoveLeft();
        }
    }

    /**
     * False at column 0. Otherwise it tests the tile at cursor.index() + 10, which in the 11-wide
     * layout is one row down and one column left.
     */
    public final boolean canMoveLeft() {
        if (this.cursor.getCol() - 1 != -1) {
            return TileMap.isKnownTile(this.tiles[this.cursor.index() + 10]);
        }
        return false;
    }

    /**
     * False at column 10. Otherwise it tests the tile at cursor.index() + 12, one row down and one
     * column right.
     */
    public final boolean canMoveRight() {
        if (this.cursor.getCol() + 1 != 11) {
            return TileMap.isKnownTile(this.tiles[this.cursor.index() + 12]);
        }
        return false;
    }

    /**
     * False on row 0. Otherwise the tile one row above, at index - 11, must be climbable.
     */
    public final boolean canMoveUp() {
        if (this.cursor.getRow() - 1 != -1) {
            return TileMap.isClimbable(this.tiles[this.cursor.index() - 11]);
        }
        return false;
    }

    /**
     * Tests the tile one row below the cursor cell; the cursor is expected to be above the bottom
     * row.
     */
    public final boolean isBelowFree() {
        if (TileMap.isKnownTile(this.tiles[this.cursor.index() + 11])) {
            return true;
        }
        return false;
    }

    /**
     * False on row 10. Otherwise the tile one row below must be climbable.
     */
    public final boolean canMoveDown() {
        if (this.cursor.getRow() + 1 != 11) {
            return TileMap.isClimbable(this.tiles[this.cursor.index() + 11]);
        }
        return false;
    }

    /**
     * An occupied cell counts unless its piece has kind 9.
     */
    public final boolean hasPieceAtCursor() {
        if (this.pieceIndex[this.cursor.index()] != 0 && this.pieces[(byte) (this.pieceIndex[this.cursor.index()] - 1)].getKind() != 9) {
            return true;
        }
        return false;
    }

    /**
     * True for an empty cursor cell whose tile one row below is not plain.
     */
    public final boolean canPlaceAtCursor() {
        if (this.pieceIndex[this.cursor.index()] == 0 && !TileMap.isPlainTile(this.tiles[this.cursor.index() + 11])) {
            return true;
        }
        return false;
    }

    /**
     * Looks only in the facing direction, 3 for left and 7 for right; other facings give false.
     */
    public final boolean hasAdjacentPiece() {
        switch (this.cursor.getFacing()) {
            case 3:
                if (this.pieceIndex[this.cursor.index() - 1] != 0) {
                    return true;
                }
                break;
            case 7:
                if (this.pieceIndex[this.cursor.index() + 1] != 0) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Returns the piece index in the next cell for direction 0 up, 2 left, 4 down or 6 right. 110
     * means off the board and 105 means an empty cell. Both stay above any piece index. Other
     * direction values look at the cell itself.
     */
    public final byte neighborCell(byte col, byte row, byte direction) {
        byte cell;
        switch (direction) {
            case 0:
                if (row == 0) {
                    return 110; // 'n'
                }
                row--;
                break;
            case 2:
                if (col == 0) {
                    return 110; // 'n'
                }
                col--;
                break;
            case 4:
                if (row == 10) {
                    return 110; // 'n'
                }
                row++;
                break;
            case 6:
                if (col == 10) {
                    return 110; // 'n'
                }
                col++;
                break;
        }
        // Example: col 3, row 2, direction 6 reads cell 2 * 11 + 4 = 26, and a stored 5 returns
        // slot 4.
        if ((cell = this.pieceIndex[row * 11 + col]) != 0) {
            return (byte) (cell - 1);
        }
        return 105; // 'i'
    }

    /**
     * Like neighborCell, but for tiles and eight directions: 0 up, 1 up-left, 2 left, 3 down-left,
     * 4 down, 5 down-right, 6 right, 7 up-right. Each returns 110 when the step would leave the
     * board. Direction 8 returns the raw tile of the cell itself, and other values classify the
     * cell itself.
     */
    public final byte cellKindAt(byte col, byte row, byte direction) {
        switch (direction) {
            case 0:
                if (row == 0) {
                    return 110; // 'n'
                }
                row--;
                break;
            case 1:
                if (row == 0) {
                    return 110; // 'n'
                }
                if (col == 0) {
                    return 110; // 'n'
                }
                col--;
                row--;
                break;
            case 2:
                if (col == 0) {
                    return 110; // 'n'
                }
                col--;
                break;
            case 3:
                if (row == 10) {
                    return 110; // 'n'
                }
                if (col == 0) {
                    return 110; // 'n'
                }
                col--;
                row++;
                break;
            case 4:
                if (row == 10) {
                    return 110; // 'n'
                }
                row++;
                break;
            case 5:
                if (row == 10) {
                    return 110; // 'n'
                }
                if (col == 10) {
                    return 110; // 'n'
                }
                col++;
                row++;
                break;
            case 6:
                if (col == 10) {
                    return 110; // 'n'
                }
                col++;
                break;
            case 7:
                if (row == 0) {
                    return 110; // 'n'
                }
                if (col == 10) {
                    return 110; // 'n'
                }
                col++;
                row--;
                break;
            case 8:
                return this.tiles[row * 11 + col];
        }
        byte tile;
        // Special is tested before known, so a tile that is both reports 115.
        if (TileMap.isSpecialTile(tile = this.tiles[row * 11 + col])) {
            return 115;  // 's'
        }
        if (TileMap.isKnownTile(tile)) {
            return 100;  // 'd'
        }
        return 105; // 'i'
    }

    /**
     * Empties the cell in the piece map; the Piece object itself is not touched.
     */
    public final void clearSlot(byte col, byte row) {
        this.pieceIndex[row * 11 + col] = 0;
    }

    /**
     * Starts a move for the piece in slot action, from direction code dir. 2 moves left and 6
     * moves right, while 4 calls startAction. For 3 and 5, kinds 3 and 6 call startAction and
     * other kinds move left or right. 0 and other codes do nothing.
     */
    public final void applyPieceAction(byte action, byte dir) {
        switch (dir) {
            case 0:
                return;
            case 2:
                this.pieces[action].startMoveLeft();
                return;
            case 3:
                switch (this.getPieceKind(action)) {
                    case 3:
                    case 6:
                        this.pieces[action].startAction();
                        return;
                    case 4:
                    case 5:
                    default:
                        this.pieces[action].startMoveLeft();
                        return;
                }
            case 4:
                this.pieces[action].startAction();
                return;
            case 5:
                switch (this.getPieceKind(action)) {
                    case 3:
                    case 6:
                        this.pieces[action].startAction();
                        return;
                    case 4:
                    case 5:
                    default:
                        this.pieces[action].startMoveRight();
                        return;
                }
            case 6:
                this.pieces[action].startMoveRight();
                return;
        }
    }

    /**
     * Converts the cell's tile through TileMap.mapTile and redraws that cell in the buffer. A tile
     * that maps to 12 and has tile 19 above it becomes 31 instead.
     */
    public final void redrawCell(byte col, byte row) {
        if (row > 0 && TileMap.mapTile(this.tiles[row * 11 + col]) == 12 && this.tiles[(row - 1) * 11 + col] == 19) {
            this.tiles[row * 11 + col] = 31;
        } else {
            this.tiles[row * 11 + col] = TileMap.mapTile(this.tiles[row * 11 + col]);
        }
        // The clip limits drawing to the one 22-pixel cell, so the full backdrop draw repaints
        // only that cell. Example: col 2, row 3 clips at x 43, y 146.
        bufferGraphics.setClip(col * 22 - 1, row * 22 + 80, 22, 22);
        bufferGraphics.drawImage(ImageCache.images[13 + this.themeIndex], 0, 0, 20);
        TileMap.drawTile(bufferGraphics, this.tiles[row * 11 + col], col, row, -1, 80);
        ImageCache.resetClip(bufferGraphics);
    }

    /**
     * A special tile blocks. A plain tile also blocks when the tiles on both sides are known,
     * which can only happen in columns 1 to 9.
     */
    public final boolean isBlockedCell(byte col, byte row) {
        byte tile;
        if (TileMap.isSpecialTile(tile = this.tiles[row * 11 + col])) {
            return true;
        }
        if (TileMap.isPlainTile(tile) && col > 0 && col < 10 && TileMap.isKnownTile(this.tiles[row * 11 + col - 1]) && TileMap.isKnownTile(this.tiles[row * 11 + col + 1])) {
            return true;
        }
        return false;
    }

    /**
     * Sets the tile code to 2 without redrawing the buffer; redrawCell is what updates the image.
     */
    public final void markCell(byte col, byte row) {
        this.tiles[row * 11 + col] = 2;
    }

    /**
     * Moves the partner in slot a + 1, which addPiece created disabled for a kind 6 piece in slot
     * a, to (b, c) via setPosition. It then starts both pieces turning and enables the partner.
     */
    public final void linkPieces(byte a, byte b, byte c) {
        this.pieces[a + 1].setPosition(b, c);
        this.pieces[a].startTurn();
        this.pieces[a + 1].startTurn();
        this.pieces[a + 1].setEnabled(true);
    }

    // reordena la lista enlazada de piezas por fila para el orden de dibujo
    private void sortPieces() {
        // Insertion sort running from head toward tail. A node whose predecessor (getLinkNext) has
        // a higher row is unlinked and placed right after the nearest earlier node whose row is
        // not higher, or made the head if there is none. Example: rows 1, 3, 2 become 1, 2, 3 when
        // the row 2 node moves behind the row 1 node.
        Piece node = this.headPiece.getLinkPrev();
        while (node != null) {
            Piece current = node;
            Piece target;
            if ((target = current.getLinkNext()).getRow() > current.getRow()) {
                while ((target = target.getLinkNext()) != null && target.getRow() > current.getRow()) {
                }
                // Unlinking the tail makes its predecessor the new tail.
                if (current == this.tailPiece) {
                    this.tailPiece = current.getLinkNext();
                    current.getLinkNext().setLinkPrev(null);
                } else {
                    current.getLinkNext().setLinkPrev(current.getLinkPrev());
                    current.getLinkPrev().setLinkNext(current.getLinkNext());
                }
                // No earlier node has a row at or below this one, so it becomes the new head.
                if (target == null) {
                    current.setLinkPrev(this.headPiece);
                    current.setLinkNext(null);
                    this.headPiece.setLinkNext(current);
                    this.headPiece = current;
                } else {
                    current.setLinkNext(target);
                    current.setLinkPrev(target.getLinkPrev());
                    target.getLinkPrev().setLinkNext(current);
                    target.setLinkPrev(current);
                }
            }
            node = node.getLinkPrev();
        }
    }

    /**
     * Adds a piece by row. It walks from the head past nodes with a lower row and links the piece
     * just before the first node whose row is equal or higher; the piece becomes the head if that
     * is the first node and the tail if there is none. A non-null head is needed, which addPiece
     * sets with the first piece. Example: for rows 0, 2, 5, a new row 2 piece goes in before the
     * existing row 2 piece.
     */
    private void insertPiece(Piece piece) {
        Piece position;
        for (position = this.headPiece; position != null && position.getRow() < piece.getRow(); position = position.getLinkPrev()) {
        }
        if (position == this.headPiece) {
            this.headPiece = piece;
            piece.setLinkNext(null);
            piece.setLinkPrev(position);
            position.setLinkNext(piece);
        } else if (position == null) {
            piece.setLinkNext(this.tailPiece);
            piece.setLinkPrev(null);
            this.tailPiece.setLinkPrev(piece);
            this.tailPiece = piece;
        } else {
            piece.setLinkNext(position.getLinkNext());
            piece.setLinkPrev(position);
            position.getLinkNext().setLinkPrev(piece);
            position.setLinkNext(piece);
        }
    }
}
