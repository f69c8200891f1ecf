/*
 * Runs one level of a 5x5 memory-matching board on a MIDP canvas: it deals 25 tiles over a photo,
 * lets the player turn up two at a time against a countdown bar, and turns the time left into
 * score once the board is cleared. startLevel relies on the arrays, photo count and board geometry
 * that loadResources sets up, and update and paint then work from what startLevel filled in. All
 * state lives in static fields: update advances the current phase plus the tile, spark, message
 * and shuffle animations, setState runs the leave-work of the old phase and the enter-work of the
 * new one, and paint draws from those same fields. Tile state codes are 0 waiting to be picked, 1
 * showing its icon, 2 cleared and not drawn, 3 appearing, 4 vanishing, 5 opening and 6 closing.
 */
package match;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchGame {

    public static int m_iScore, m_iMoves, m_iTimer, m_iStreak;
    public static int m_iBonus, m_iCombo, m_iPenalty, m_iLives, m_iLevel;
    public static int m_iTileRows, m_iTileCols, m_iRound;

    // ---- Music track chosen on load ----
    public static int musicTrack;

    // ---- Sprites & assets ----
    private static Sprite iconsSprite;
    /**
     * Drawn above and below the pause menu band, as frames 1 and 2, when more rows lie in that
     * direction.
     */
    private static Sprite arrowsSprite;
    /**
     * Frames 1 to 3 are the spark images; its size also centres each spark in a cell.
     */
    private static Sprite starsSprite;
    /**
     * Frames 1 and 2 alternate at a rate set by the time bar.
     */
    private static Sprite cursorSprite;
    private static Sprite titleSprite;
    /**
     * Tiled across the screen at barY; its height places the fill strip.
     */
    private static Sprite barSprite;
    /**
     * Index 0 draws the appear and vanish frames (states 3 and 4) and index 1 the frames for every
     * other visible state, chosen by sprIdx in paint.
     */
    private static Sprite[] tileSprites = new Sprite[2];
    /**
     * Loaded per level by startLevel and drawn under the board.
     */
    private static Sprite photoSprite;

    private static SoundClip successSound;
    private static SoundClip failSound;

    // ---- Photo tracking ----
    private static int photoCount;
    /**
     * True from loadResources until the first startLevel finishes; it selects the fade-in entry
     * state 0 and a full starting bar.
     */
    private static boolean firstRun;

    // ---- Background ----
    private static Image background;
    /**
     * Whether any key was down on the previous tick; input is read only while it is false, so a
     * held key acts once.
     */
    private static boolean keyHeld;

    // ---- Game state ----
    public static int phase;
    /**
     * Ticks left in phase 6 before the two picked tiles are compared.
     */
    private static int delayTicks;
    /**
     * Shared progress counter for the band fades, the photo reveal and the menu opening; update
     * moves it and paint reads it.
     */
    private static int transitionPos;
    /**
     * End value for transitionPos, large enough that every 12-px band is fully open.
     */
    private static int transitionTarget;

    // ---- Timing ----
    public static long deadline;
    /**
     * Time of the current tick, read once in update and used by the timer, shuffle and result
     * code.
     */
    private static long frameTime;
    /**
     * Level number cut to a byte; it sets the shuffle interval.
     */
    private static byte difficulty;
    /**
     * Level duration in milliseconds, also the full length of the time bar.
     */
    private static int timeLimit;

    // ---- Time bar ----
    private static int barWidth;

    // ---- Score display ----
    public static int totalScore;
    /**
     * Index into ScoreStore.scores that the end-of-level total is compared against.
     */
    private static int scoreSlot;

    // ---- UI layout ----
    private static int barY;
    /**
     * Ticks since the bar last crossed a threshold; the bar flashes while this is 36 or less.
     */
    private static int flashTimer;
    /**
     * The threshold that flashed last.
     */
    private static int prevTimeBar;
    /**
     * The next exact bar length that makes the bar flash.
     */
    private static int timeBarTarget;

    // ---- Icon clip offsets and widths per reveal frame ----
    private static final byte[] clipOffsets = {0, 0, 0, 0, 18, 9, 0};
    /**
     * Indexed by the tile frame 0 to 6 in paint together with clipOffsets: frames 0 to 3 have
     * width 0 so no icon shows, frame 4 shows 18 px starting 18 px in, frame 5 shows 33 px from 9,
     * frame 6 shows 46 px from the left edge, so the icon widens from its middle as a tile opens.
     */
    private static final byte[] clipWidths  = {0, 0, 0, 0, 18, 33, 46};

    // ---- Board tiles ----
    private static byte[] tileState;
    /**
     * One type per cell: pairs of 0 to 11 plus a single 12; 99 marks a cell not yet dealt.
     */
    private static byte[] tileType;
    /**
     * Pixel position of the top-left cell, set by loadResources.
     */
    private static int boardX;
    private static int boardY;
    /**
     * Offset that centres the tile sprite within an icon-wide square.
     */
    private static int tileInset;
    /**
     * Gap kept at the sides of the board, below it and above the bar.
     */
    private static int boardMargin;
    /**
     * Pixel step between cells, a fifth of the screen width.
     */
    private static int tileSize;

    // ---- Tile animation ----
    private static int[] tileAnim;
    /**
     * Per-cell draw offsets, together with tileDX recomputed every tick by updateTiles from the
     * wobble and the swap motion.
     */
    private static int[] tileDX;
    private static int[] tileDY;
    /**
     * Wobble phases, together with velY advanced by 592 per tick while the matching decay is
     * positive.
     */
    private static int[] velX;
    private static int[] velY;
    /**
     * Wobble amplitudes, together with decayY set to 4096 or 2048 when the cursor leaves a cell
     * and falling by 148 per tick to 0.
     */
    private static int[] decayX;
    private static int[] decayY;

    // ---- Selection & cursor ----
    private static int selectedCount;
    /**
     * 0 until the type-12 tile is first resolved, then counts ticks; it drives that tile's pulse
     * and makes the next resolve clear it.
     */
    private static int hintTicks;
    /**
     * Cursor cell, column and row each 0 to 4.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Cursor pixel position, recomputed only when the cell changes.
     */
    private static int cursorPx;
    private static int cursorPy;
    /**
     * Blink counter for the cursor, wrapped to 0 once it passes cursorFrameMax.
     */
    private static int cursorFrame;
    private static int cursorFrameMax;

    // ---- Pixel buffer ----
    private static int[] rowPixels;

    // ---- Menu state ----
    private static byte subState;
    /**
     * Selected menu row, 0 to 3.
     */
    private static byte menuSel;
    /**
     * Arrow bob phase, kept below 6432.
     */
    private static int wobble;
    /**
     * Pixel slide of the menu text, eased back toward 0 each tick.
     */
    private static int scrollOffset;
    /**
     * False until the menu is left for the first time; it enables moving between rows and showing
     * the arrows.
     */
    private static boolean menuOpen;

    // ---- Remaining time ----
    public static long remaining;

    // ---- Message overlay ----
    private static int msgState;
    /**
     * Centre x of the message, rebuilt on every tick.
     */
    private static int msgX;
    /**
     * Slide distance while the message moves, a hold counter in state 2.
     */
    private static int msgOffset;
    private static int msgWidth1;
    private static int msgWidth2;
    private static String msgLine1;
    private static String msgLine2;
    /**
     * Ticks until the next idle remark during play.
     */
    private static int nextMsgDelay;
    /**
     * Mismatches since the last mismatch remark.
     */
    private static int failCount;

    // ---- End-of-level result ----
    private static int resultStep;
    /**
     * Positive values are a wait before the time-to-score count; negative values count the blink
     * of the high-score line.
     */
    private static int pauseTicks;
    /**
     * Set by resolvePair on a cleared board; cleared by a timeout or by quitting from the menu.
     */
    private static boolean won;

    // ---- Sparkle effects ----
    private static int sparkActive;
    /**
     * Spark positions in pixels shifted left 10 bits; -9999 in sparkX marks a dead spark.
     */
    private static int[] sparkX;
    private static int[] sparkY;
    private static int[] sparkVX;
    private static int[] sparkVY;
    /**
     * 0 to 2, drawn as frames 1 to 3 of starsSprite.
     */
    private static byte[] sparkFrame;

    // ---- Shuffle ----
    private static long nextEventTime;
    /**
     * Runs from -50 to 35: negative values shake and then rest the pair, 0 to 35 move it.
     */
    private static int shuffleTimer;
    /**
     * Cells of the pair being swapped; -1 when no swap is under way.
     */
    private static int swapA;
    private static int swapB;
    /**
     * Offsets added to the swapping tiles' draw positions by updateTiles.
     */
    private static int swapADx;
    private static int swapADy;
    private static int swapBDx;
    private static int swapBDy;
    /**
     * Time of the previous tick, compared with frameTime to catch long gaps.
     */
    private static long lastFrameTime;
    /**
     * 1 if the bar last shrank, 2 if it last grew; paint shortens the lead only while the bar is
     * not growing.
     */
    private static int trend;
    /**
     * Extra length drawn past barWidth, adjusted in paint.
     */
    private static int timeTickOffset = 12;

    /**
     * Loads each sprite and sound only if its field is still null, so a second call reloads just
     * what is missing; any IOException ends the remaining loads in the block silently. It then
     * counts the photo files, allocates the 25-cell and 40-spark arrays and derives the board
     * geometry from the screen and sprite sizes.
     */
    public static void loadResources() {
        GameUtil.gameState = 5;
        phase = 10;
        firstRun = true;
        GameUtil.setTrack(musicTrack);

        try {
            if (iconsSprite == null) {
                iconsSprite = ResourceLoader.loadSprite("/icons.s2");
            }
            if (arrowsSprite == null) {
                arrowsSprite = ResourceLoader.loadSprite("/ingame_arrows.s2");
            }
            if (starsSprite == null) {
                starsSprite = ResourceLoader.loadSprite("/ingame_stars.s2");
            }
            if (cursorSprite == null) {
                cursorSprite = ResourceLoader.loadSprite("/ingame_cursor.s2");
            }
            if (titleSprite == null) {
                titleSprite = ResourceLoader.loadSprite("/ingame_title.s2");
            }
            if (barSprite == null) {
                barSprite = ResourceLoader.loadSprite("/ingame_bar.s2");
            }
            if (tileSprites[0] == null) {
                tileSprites[0] = ResourceLoader.loadSprite("/square_appear.s2");
            }
            if (tileSprites[1] == null) {
                tileSprites[1] = ResourceLoader.loadSprite("/square_icon.s2");
            }
            if (GameUtil.backgroundTile == null) {
                GameUtil.backgroundTile = ResourceLoader.loadSprite("/menu_background.s2");
            }
            if (successSound == null) {
                successSound = ResourceLoader.loadSound("/sound_success.mid", 1);
            }
            if (failSound == null) {
                failSound = ResourceLoader.loadSound("/sound_failed.mid", 1);
            }
        } catch (IOException error) {
            // loading failure is non-fatal; continue with whatever loaded
        }

        GameCanvas.pump();

        photoCount = 0;
        String photoName;

        // Probes /photo1.s2, /photo2.s2 and so on, stopping at the first missing name, so
        // photoCount is the length of the unbroken run starting at 1.
        while (true) {
            photoName = new StringBuffer().append("/photo").append(photoCount + 1).append(".s2").toString();
            if (MatchGame.class.getResourceAsStream(photoName) == null) {
                break;
            }
            photoCount++;
            GameCanvas.pump();
        }

        // Shares the image held in GameUtil.menuImage; when it is null the band fades are skipped
        // and the pause menu falls back to a plain strip.
        background = GameUtil.menuImage;

        // Each 25-element array holds one entry per cell of the board, indexed as row * 5 + col.
        if (tileState == null) {
            tileState = new byte[25];
        }
        if (tileType == null) {
            tileType = new byte[25];
        }
        if (tileAnim == null) {
            tileAnim = new int[25];
        }
        if (tileDX == null) {
            tileDX = new int[25];
        }
        if (tileDY == null) {
            tileDY = new int[25];
        }
        if (velX == null) {
            velX = new int[25];
        }
        if (velY == null) {
            velY = new int[25];
        }
        if (decayX == null) {
            decayX = new int[25];
        }
        if (decayY == null) {
            decayY = new int[25];
        }

        GameCanvas.pump();
        tileSize = GameCanvas.screenWidth / 5;

        if (sparkX == null) {
            sparkX = new int[40];
        }
        if (sparkY == null) {
            sparkY = new int[40];
        }
        if (sparkVX == null) {
            sparkVX = new int[40];
        }
        if (sparkVY == null) {
            sparkVY = new int[40];
        }
        if (sparkFrame == null) {
            sparkFrame = new byte[40];
        }

        GameCanvas.pump();

        // Half the difference between the icon width and the tile sprite width.
        tileInset = (iconsSprite.size[2] - tileSprites[1].size[2]) / 2;
        // The board spans four cell steps plus one icon width and is centred horizontally; e.g.
        // with screenWidth 240 the steps span 4 * 48 = 192, so an icon 40 wide leaves (240 - 192 -
        // 40) / 2 = 4 px on each side, and the same margin is kept below the board and between the
        // bar and the top of the tiles.
        boardX = boardMargin = (GameCanvas.screenWidth - (tileSize << 2) - iconsSprite.size[2]) / 2;
        boardY = GameCanvas.screenHeight - (tileSize << 2) - iconsSprite.size[2] - boardMargin;
        barY = boardY + tileInset - barSprite.size[3] - boardMargin;

        System.gc();
        totalScore = 0;
        // Starts at the lowest table entry; the result phase walks it toward index 0 while the
        // total ties or beats the entry there.
        scoreSlot = ScoreStore.count - 1;
    }

    /**
     * Drops the arrays, sprites and sounds so that a later loadResources allocates and loads them
     * again; GameUtil.backgroundTile and background are left as they are.
     */
    public static void releaseResources() {
        tileState = null;
        tileType = null;
        tileAnim = null;
        tileDX = null;
        tileDY = null;
        velX = null;
        velY = null;
        decayX = null;
        decayY = null;
        sparkX = null;
        sparkY = null;
        sparkVX = null;
        sparkVY = null;
        sparkFrame = null;
        rowPixels = null;
        System.gc();
        successSound.release();
        successSound = null;
        failSound.release();
        failSound = null;
        iconsSprite = null;
        arrowsSprite = null;
        starsSprite = null;
        cursorSprite = null;
        titleSprite = null;
        barSprite = null;
        tileSprites[0] = null;
        tileSprites[1] = null;
        photoSprite = null;
        rowPixels = null;
        System.gc();
        System.gc();
    }

    /**
     * Prepares a level: loads its photo, sets the time limit, resets the cursor, message, bar and
     * spark state, and deals the board with staggered appear delays before entering state 0 or 1.
     */
    public static void startLevel(int level) {
        phase = 10;
        difficulty = (byte) level;

        GameCanvas.pump();
        GameUtil.setTrack(-1);

        // Photos are used in turn, wrapping with the level; e.g. with 3 photos, level 4 shows
        // /photo2.s2.
        int idx = level % photoCount;

        try {
            // The old photo is released and System.gc requested before the new one loads, so both
            // are not referenced at once.
            photoSprite = null;
            System.gc();
            photoSprite = ResourceLoader.loadSprite(new StringBuffer().append("/photo").append(idx + 1).append(".s2").toString());
            System.gc();
        } catch (IOException error) {
            // photo load failure is non-fatal
        }

        // Each level is 17000 ms shorter, with a floor of 60000: level 0 gets 160000, level 5 gets
        // 75000, and level 6 would get 58000 so it is raised to 60000.
        timeLimit = GameUtil.max(160000 - level * 17000, 60000);

        keyHeld = false;
        cursorCol = 0;
        cursorRow = 0;
        // The cursor sprite sits 4 px up and left of the cell's top-left corner.
        cursorPx = cursorCol * tileSize - 4 + boardX;
        cursorPy = cursorRow * tileSize - 4 + boardY;
        cursorFrame = 0;
        selectedCount = 0;
        hintTicks = 0;
        nextMsgDelay = 75;
        failCount = 0;
        msgState = -1;
        // 36 keeps the bar from flashing at the start, since updateTimer increments this before
        // paint tests for 36 or less.
        flashTimer = 36;
        prevTimeBar = GameCanvas.screenWidth;
        timeBarTarget = GameCanvas.screenWidth / 2;
        pauseTicks = 0;
        menuOpen = false;
        remaining = 0L;
        shuffleTimer = 0;
        swapA = -1;
        swapB = -1;
        // On the first level the bar starts full; on later levels it starts empty and updateTimer
        // grows it 2 px per tick toward the real length.
        barWidth = firstRun ? GameCanvas.screenWidth : 0;
        sparkActive = 0;

        // Marks every spark slot dead.
        for (int i = 0; i < 40; i++) {
            sparkX[i] = -9999;
        }

        // The dealing loop below looks for these 99 markers to find free cells.
        for (int i = 0; i < 25; i++) {
            tileType[i] = 99;
        }

        int layout = GameUtil.random(6);

        // Deals tile i into a random free cell: its type is i / 2, giving pairs of types 0 to 11
        // from tiles 0 to 23 and a single type 12 from tile 24.
        for (int i = 0; i < 25; i++) {
            tileState[i] = 3;

            // pick is chosen among the 25 - i cells that are still free.
            int pick = GameUtil.random(25 - i);
            int slot;

            // Walks to the free cell whose zero-based rank among free cells equals pick, because
            // --pick runs only on free cells; e.g. pick 0 stops at the first free cell and pick 2
            // at the third.
            for (slot = 0; tileType[slot] != 99 || --pick >= 0; slot++) {
                // skip to the pick-th free slot
            }

            tileType[slot] = (byte) (i / 2);
            velX[i] = 0;
            velY[i] = 0;
            decayX[i] = 0;
            decayY[i] = 0;

            // Each layout gives cell i a start delay of at least 6; updateTiles subtracts 1194 per
            // tick from the shifted value and paint first shows the tile below 6 << 10, so larger
            // delays appear later. E.g. layout 5 gives cell 7 (row 1, col 2) 6 + (3 << 1) = 12,
            // and 12288 shows after 6 ticks and settles after 11.
            switch (layout) {
                case 0:
                    tileAnim[i] = 6 + i * 5 % 13 * 3 / 2;
                    break;
                case 1:
                    tileAnim[i] = 6 + (i * 7 % 19 << 1) / 2;
                    break;
                case 2:
                    tileAnim[i] = 6 + i * 6 % 17 * 3 / 2;
                    break;
                case 3:
                    tileAnim[i] = 6 + i * 9 % 17 * 3 / 2;
                    break;
                case 4:
                    tileAnim[i] = 6 + (i * 11 % 23 << 1) / 2;
                    break;
                case 5:
                    tileAnim[i] = 6 + (i % 5 + i / 5 << 1);
                    break;
            }

            // Converts to the 10-bit fixed point used by updateTiles and paint.
            tileAnim[i] <<= 10;
            GameCanvas.pump();
        }

        // State 0 fades the scene in through the background bands; state 1 goes straight to the
        // photo reveal.
        setState(firstRun ? 0 : 1);
        firstRun = false;
        GameUtil.gameState = 6;
        GameUtil.busy = false;
    }

    /**
     * Starts a message sliding in from the right and re-arms the idle remark countdown. A message
     * as wide as the screen or wider is split at GameUtil.breakIndex, and the character at that
     * index goes on neither line.
     */
    private static void setMessage(String msg) {
        msgState = 0;
        msgOffset = GameCanvas.screenWidth;
        msgX = GameCanvas.screenWidth << 1;
        nextMsgDelay = GameUtil.random(175) + 75;

        if (GameUtil.font.stringWidth(msg) < GameCanvas.screenWidth) {
            msgLine1 = msg;
            msgLine2 = "";
        } else {
            int breakIdx = GameUtil.breakIndex(msg);
            msgLine1 = msg.substring(0, breakIdx);
            msgLine2 = msg.substring(breakIdx + 1, msg.length());
        }

        msgWidth1 = GameUtil.font.stringWidth(msgLine1);
        msgWidth2 = GameUtil.font.stringWidth(msgLine2);
    }

    /**
     * Changes phase in two steps: the first switch runs leave-work for the current phase, the
     * second runs enter-work for the new one, and phase is then set to state. Some enter-work sets
     * phase to 1 or 5 for a moment so that paint renders that scene into the background image
     * before the transition starts.
     */
    public static void setState(int state) {
        switch (phase) {
            // Leaving the photo reveal starts the clock and schedules the first shuffle.
            case 1:
                deadline = System.currentTimeMillis() + timeLimit;
                // Shuffle interval is twice timeLimit below difficulty 2, otherwise timeLimit /
                // difficulty; e.g. level 4 has timeLimit 92000, so a shuffle every 23000 ms.
                nextEventTime = System.currentTimeMillis() +
                        (difficulty < 2 ? timeLimit << 1 : timeLimit / difficulty);
                break;
            case 7:
                // Leaving the pause menu frees its pixel buffer; the first exit also shows
                // texts[31] and sets menuOpen, which enables row movement on later visits.
                rowPixels = null;
                System.gc();
                if (!menuOpen) {
                    setMessage(GameUtil.texts[31]);
                }
                menuOpen = true;
                break;
        }

        switch (state) {
            case 0:
                phase = 1;

                // With phase set to 1, paint draws the reveal scene into the background image,
                // which paintBackground then shows band by band.
                if (background != null) {
                    paint(background.getGraphics());
                }

                // Starting transitionPos at the target keeps every band's height at or near zero,
                // so the fade opens from nothing.
                transitionTarget = GameCanvas.screenHeight * 5 / 3 / 12 + 12;
                transitionPos = transitionTarget;
                break;
            case 1:
                // The reveal starts at -16, so paint draws no bands for the first 8 ticks, and
                // ends at a target at which even the lowest photo band is fully shown.
                transitionTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
                transitionPos = -16;
                break;
            case 2:
                // Every tile not already cleared starts vanishing from frame 0; updateTiles enters
                // state 8 once all have finished.
                for (int i = 0; i < 25; i++) {
                    if (tileState[i] != 2) {
                        tileState[i] = 4;
                    }
                    tileAnim[i] = 0;
                }
                break;
            case 4:
                // Copies the previous target into transitionPos so the photo reveal runs backwards
                // from fully shown.
                transitionPos = transitionTarget;
                transitionTarget = photoSprite.size[2] * 5 / 3 / 12 + 12;
                break;
            case 7:
                // Saves the time left; while in phase 7, update keeps deadline at now plus this
                // amount, so the clock stands still.
                remaining = deadline - System.currentTimeMillis();

                if (background != null) {
                    // Captures the current play scene into background, whose pixels paintMenu
                    // reads back for the menu band.
                    paint(background.getGraphics());
                }

                subState = 0;
                menuSel = 0;
                scrollOffset = 24;
                transitionPos = 0;
                wobble = 0;
                // One int per pixel for the 24-row menu band.
                rowPixels = new int[GameCanvas.screenWidth * 24];
                break;
            case 8:
                // Renders the play scene into background, which phase 8 then fades to black band
                // by band, bottom bands first.
                phase = 5;

                if (background != null) {
                    paint(background.getGraphics());
                }

                transitionTarget = GameCanvas.screenHeight * 5 / 3 / 12 + 12;
                transitionPos = 0;
                break;
            case 11:
                // Freezes the clock as well; after a win with the type-12 tile still on the board,
                // step 0 clears it first, otherwise the sequence starts at step 1.
                remaining = deadline - System.currentTimeMillis();
                boolean hasMatch = false;
                pauseTicks = 16;

                if (won) {
                    for (int i = 0; i < 25; i++) {
                        if (tileState[i] == 2 || tileType[i] != 12) {
                            continue;
                        }
                        hasMatch = true;
                        break;
                    }
                }

                resultStep = hasMatch ? 0 : 1;
                break;
        }

        phase = state;
    }

    /**
     * Advances one tick. A gap of more than a second between calls is charged as one second by
     * pushing deadline forward by the excess; e.g. a 4000 ms gap adds 3000 ms.
     */
    public static void update() {
        lastFrameTime = frameTime;
        frameTime = System.currentTimeMillis();

        if (lastFrameTime != 0L && frameTime - lastFrameTime > 1000L) {
            deadline += frameTime - lastFrameTime - 1000L;
        }

        switch (phase) {
            // Phase 0 fades in; without a background image it moves on at once.
            case 0:
                transitionPos -= 2;
                if (transitionPos > 0 && background != null) {
                    return;
                }
                setState(1);
                return;
            case 1:
                // Phase 1 ends from updateTiles once every tile has appeared, not from this
                // counter.
                transitionPos += 2;
                break;
            case 3:
                transitionPos += 2;
                if (transitionPos > transitionTarget) {
                    setState(7);
                }
                break;
            case 4:
                transitionPos -= 2;
                if (transitionPos <= 0) {
                    setState(won ? 12 : 2);
                }
                break;
            case 6:
                // Phase 6 waits 7 ticks with the board still live, since it falls into phase 5's
                // code, before comparing the picked tiles.
                delayTicks--;
                if (delayTicks <= 0) {
                    setState(5);
                    resolvePair();
                }
                // falls through
            case 5:
                updateTimer();

                if (!keyHeld) {
                    // The cursor blink period shrinks with the bar: a full bar gives 24, an empty
                    // one 2.
                    cursorFrameMax = 2 + 22 * barWidth / GameCanvas.screenWidth;
                    cursorFrame++;
                    if (cursorFrame > cursorFrameMax) {
                        cursorFrame = 0;
                    }

                    int oldCol = cursorCol;
                    int oldRow = cursorRow;
                    boolean moved = false;

                    if ((GameCanvas.keys & 4) != 0) {
                        // Adding 5 before the modulo keeps the result non-negative, so moving left
                        // from column 0 wraps to 4.
                        cursorCol = (cursorCol + 5 - 1) % 5;
                        moved = true;
                    }
                    if ((GameCanvas.keys & 32) != 0) {
                        cursorCol = (cursorCol + 5 + 1) % 5;
                        moved = true;
                    }
                    if ((GameCanvas.keys & 2) != 0) {
                        cursorRow = (cursorRow + 5 - 1) % 5;
                        moved = true;
                    }
                    if ((GameCanvas.keys & 64) != 0) {
                        cursorRow = (cursorRow + 5 + 1) % 5;
                        moved = true;
                    }

                    if (moved) {
                        // The cell the cursor leaves gets a decaying wobble along the move; the
                        // difference is clamped to -1..1, so a wrap from column 4 to 0 gives 1,
                        // just like a move from column 1 to 0.
                        int tile = oldRow * 5 + oldCol;
                        int dx = GameUtil.min(GameUtil.max(oldCol - cursorCol, -1), 1);
                        int dy = GameUtil.min(GameUtil.max(oldRow - cursorRow, -1), 1);

                        velX[tile] = dx * 3216;
                        // An axis that did not move still gets decay 2048 rather than 4096, with
                        // starting phase 0.
                        decayX[tile] = 4096 * (GameUtil.abs(dx) + 1) / 2;
                        velY[tile] = dy * 3216;
                        decayY[tile] = 4096 * (GameUtil.abs(dy) + 1) / 2;

                        cursorPx = cursorCol * tileSize - 4 + boardX;
                        cursorPy = cursorRow * tileSize - 4 + boardY;
                    }

                    if ((GameCanvas.keys & 256) != 0) {
                        int idx = cursorRow * 5 + cursorCol;
                        // A pick needs a waiting tile, fewer than two tiles already picked, and a
                        // cell that is not one of the pair about to swap, unless that swap is
                        // still in its shaking stage (shuffleTimer < 0).
                        if (tileState[idx] == 0
                                && selectedCount < 2
                                && (swapA != idx && swapB != idx || shuffleTimer < 0)) {
                            tileState[idx] = 5;
                            selectedCount++;
                            tileAnim[idx] = 0;
                        }
                    }
                }

                updateSparks();
                updateMessage();
                updateShuffle();

                // The phase check ignores the pause key during phase 6, while a pair waits to be
                // compared.
                if ((GameCanvas.keys & 1024) != 0 && phase == 5) {
                    setState(7);
                }
                break;
            case 7:
                updateTimer();
                // Runs after updateTimer, so the bar still eases toward the frozen length.
                deadline = frameTime + remaining;

                switch (subState) {
                    case 0:
                        // Opening: transitionPos grows to 12 in steps of 3, widening the band, and
                        // then subState 2 takes input.
                        transitionPos += 3;
                        if (transitionPos > 12) {
                            transitionPos = 12;
                            subState = 2;
                        }
                        break;
                    case 1:
                        transitionPos -= 3;
                        if (transitionPos <= 0) {
                            // Closing on row 0 resumes play; on row 3 it leaves the level through
                            // state 4 with won false.
                            setState(menuSel == 0 ? 5 : 4);
                            if (menuSel != 0) {
                                won = false;
                            }
                        }
                        break;
                    case 2:
                        // wobble cycles about every 10 ticks (643 * 10 = 6430 of 6432) and drives
                        // the arrow bob in paintMenu.
                        wobble += 643;
                        if (wobble >= 6432) {
                            wobble -= 6432;
                        }

                        // scrollOffset eases toward 0 by a third of itself, at least 1 and at most
                        // 5 per tick; from 24 it goes 19, 14, 10, 7, 5, 4, 3, 2, 1, 0.
                        if (scrollOffset > 0) {
                            scrollOffset -= GameUtil.max(GameUtil.min(scrollOffset / 3, 5), 1);
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        } else if (scrollOffset < 0) {
                            scrollOffset += GameUtil.max(GameUtil.min(-scrollOffset / 3, 5), 1);
                            if (scrollOffset > 0) {
                                scrollOffset = 0;
                            }
                        }

                        if (!keyHeld) {
                            if ((GameCanvas.keys & 256) != 0 || (GameCanvas.keys & 512) != 0) {
                                // Fire toggles sound on row 1 and vibration on row 2, buzzing for
                                // 500 ms; on rows 0 and 3 it starts closing the menu.
                                if (menuSel == 1) {
                                    GameUtil.soundOn = !GameUtil.soundOn;
                                } else if (menuSel == 2) {
                                    GameUtil.vibrateOn = !GameUtil.vibrateOn;
                                    GameCanvas.vibrate(500);
                                } else {
                                    subState = 1;
                                }
                            }

                            if ((GameCanvas.keys & 1024) != 0) {
                                subState = 1;
                                menuSel = 0;
                            }

                            // Before the first exit the menu shows only its heading, so moving is
                            // disabled; afterwards each move shifts the text one 24-px row, which
                            // scrollOffset then slides into place.
                            if (menuOpen) {
                                if ((GameCanvas.keys & 2) != 0 && menuSel > 0) {
                                    menuSel--;
                                    scrollOffset -= 24;
                                }
                                if ((GameCanvas.keys & 64) != 0 && menuSel < 3) {
                                    menuSel++;
                                    scrollOffset += 24;
                                }
                            }
                        }
                        break;
                }
                break;
            case 8:
                transitionPos += 2;
                // Without a background image there is nothing to fade, so it goes straight to
                // state 9.
                if (transitionPos > transitionTarget || background == null) {
                    setState(9);
                }
                return;
            case 11:
                updateTimer();
                updateSparks();
                updateMessage();
                // updateTimer still runs so the bar eases toward the frozen time, and resetting
                // deadline afterwards keeps the clock stopped.
                deadline = frameTime + remaining;

                switch (resultStep) {
                    case 0:
                        // Waits for any message and sparks to finish, then clears the single
                        // type-12 tile with sparks, adds 80000 ms to the clock and shows
                        // texts[35].
                        if (msgState == -1 && sparkActive == 0) {
                            int pick;
                            if ((pick = findHintTile()) == -1) {
                                resultStep = 1;
                            } else {
                                int px = pick % 5 * tileSize + boardX + tileInset + tileDX[pick];
                                int py = pick / 5 * tileSize + boardY + tileInset + tileDY[pick];

                                tileState[pick] = 2;
                                spawnSparks(px, py, px, py);
                                GameCanvas.vibrate(500);
                                deadline += 80000L;

                                // The time left can never exceed a full timeLimit.
                                if (deadline > frameTime + timeLimit) {
                                    deadline = frameTime + timeLimit;
                                }

                                remaining = deadline - frameTime;
                                setMessage(GameUtil.texts[35]);
                                resultStep = 1;
                            }
                        }
                        break;
                    case 1:
                        // Step 1 plays the win or fail sound and shows the verdict; a win goes on
                        // at step 3 and a loss at step 2, both of which then show the score.
                        if (msgState == -1 && sparkActive == 0) {
                            if (won) {
                                successSound.play((byte) 1);
                            } else {
                                failSound.play((byte) 2);
                            }

                            setMessage(GameUtil.texts[won ? 27 : 30]);
                            resultStep = won ? 3 : 2;
                        }
                        break;
                    case 2:
                    case 3:
                        if (msgState != -1 || sparkActive != 0) {
                            break;
                        }
                        setMessage(new StringBuffer()
                                .append(GameUtil.texts[28]).append(": ").append(totalScore).toString());
                        resultStep = 4;
                        pauseTicks = 16;
                        break;
                    default:
                        // Step 4: a message that has finished sliding in (msgState 2) is held as
                        // state 3 until a key; while it is still sliding this waits, and once it
                        // has slid out (-1) the level leaves through state 4.
                        if (msgState == 2) {
                            msgState = 3;
                        } else if (msgState != 3) {
                            if (msgState == -1) {
                                setState(4);
                            }
                            break;
                        }

                        // A 16-tick pause before the count starts.
                        if (pauseTicks > 0) {
                            pauseTicks--;
                            break;
                        }

                        // Converts remaining time to score at 1250 ms per tick and 1 point per 20
                        // ms, 62 points per full step; e.g. 3000 ms left adds 62, 62 and then 25
                        // for the last 500 ms.
                        if (remaining > 0L && won) {
                            int deduction = 1250;
                            if (remaining - 1250 < 0L) {
                                deduction = (int) remaining;
                            }

                            totalScore += deduction / 20;
                            remaining -= deduction;
                            // The bar shrinks along with the counted-down time.
                            barWidth = (int) remaining * GameCanvas.screenWidth / timeLimit;
                            msgLine1 = new StringBuffer()
                                    .append(GameUtil.texts[28]).append(": ").append(totalScore).toString();

                            if (remaining <= 0L) {
                                // When the time is used up, a total that ties or beats the current
                                // slot's score, or any total with an empty table, walks scoreSlot
                                // toward index 0 past each entry it ties or beats and shows
                                // texts[29] for 40 ticks.
                                if (ScoreStore.count == 0 || totalScore >= ScoreStore.scores[scoreSlot]) {
                                    while (scoreSlot > 0 && totalScore >= ScoreStore.scores[scoreSlot]) {
                                        scoreSlot--;
                                    }
                                    msgLine1 = GameUtil.texts[29];
                                    // Negative pauseTicks times the blink; paint hides the line
                                    // while -pauseTicks % 6 is 3 or more.
                                    pauseTicks = -40;
                                }
                            }

                            msgWidth1 = GameUtil.font.stringWidth(msgLine1);
                            break;
                        }

                        // When the blink ends, the score line is restored.
                        if (pauseTicks < 0) {
                            pauseTicks++;
                            if (pauseTicks == 0) {
                                msgLine1 = new StringBuffer()
                                        .append(GameUtil.texts[28]).append(": ").append(totalScore).toString();
                                msgWidth1 = GameUtil.font.stringWidth(msgLine1);
                            }
                        }

                        // Fire sends the held message sliding out, after which the branch above
                        // changes to state 4.
                        if ((GameCanvas.keys & 256) != 0 || (GameCanvas.keys & 512) != 0) {
                            msgState = 1;
                        }
                }
                break;
        }

        // Tile animation runs in every phase, after the phase code, and may itself change phase.
        updateTiles();
        keyHeld = GameCanvas.keys != 0;
    }

    /**
     * Moves barWidth 2 px per tick toward the length the time left would give, records in trend
     * whether it last shrank (1) or grew (2), and ends the level as a loss when that length
     * reaches zero outside the result phase.
     */
    private static void updateTimer() {
        // E.g. with screenWidth 240, timeLimit 160000 and 40000 ms left, the target length is 60.
        int targetBar = (int) (((deadline - frameTime) * GameCanvas.screenWidth) / timeLimit);
        System.out.println(new StringBuffer().append("len=").append(targetBar).toString());

        if (targetBar < barWidth) {
            trend = 1;
            barWidth -= 2;
            if (barWidth < targetBar) {
                barWidth = targetBar;
            }
        }

        if (targetBar > barWidth) {
            trend = 2;
            barWidth += 2;
            if (barWidth > targetBar) {
                barWidth = targetBar;
            }
        }

        flashTimer++;

        // Each time the exact target length hits the next threshold the bar flashes, and the
        // threshold drops to three quarters of itself, or by 1 once it is 24 or below; with width
        // 240 the thresholds run 120, 90, 67, 50, 37, 27, 20, 19, 18 and so on.
        if (timeBarTarget == targetBar && prevTimeBar != targetBar) {
            flashTimer = 0;
            prevTimeBar = timeBarTarget;
            timeBarTarget = targetBar > 24 ? timeBarTarget * 3 / 4 : timeBarTarget - 1;
        }

        if (targetBar <= 0 && phase != 11) {
            won = false;
            setState(11);
        }
    }

    /**
     * Drives the message overlay: msgState -1 none, 0 sliding in, 2 holding, 1 sliding out, 3 held
     * by the result phase. With no message during play it counts nextMsgDelay down and then picks
     * a random remark.
     */
    private static void updateMessage() {
        if (msgState == -1) {
            if (phase != 5) {
                return;
            }

            if (nextMsgDelay > 0) {
                nextMsgDelay--;
                return;
            }

            int remainingTiles = 0;

            for (int i = 0; i < 25; i++) {
                remainingTiles += tileState[i] == 2 ? 0 : 1;
            }

            // The bar length in 64ths of the screen width; e.g. a bar at 20% gives 12.
            int urgency = (barWidth << 6) / GameCanvas.screenWidth;
            int range = 4;

            // More tiles left with less time widens the choice: range 4 picks among texts 23, 24,
            // 25 and 22, range 7 adds 21 for three of seven outcomes, and range 10 adds 20 for
            // three of ten; e.g. 20 tiles left with urgency 12 gives range 10.
            if (remainingTiles > 16 && urgency < 32) {
                range += 3;
            }
            if (remainingTiles > 8 && urgency < 16) {
                range += 3;
            }

            int idx = GameUtil.random(range);
            int textIdx = 23;

            switch (idx) {
                case 1:
                    textIdx = 24;
                    break;
                case 2:
                    textIdx = 25;
                    break;
                case 3:
                    textIdx = 22;
                    break;
                case 4:
                case 5:
                case 6:
                    textIdx = 21;
                    break;
                case 7:
                case 8:
                case 9:
                    textIdx = 20;
                    break;
            }

            setMessage(GameUtil.texts[textIdx]);
            return;
        }

        // msgX is rebuilt from the centre each tick and then offset by the slide.
        msgX = GameCanvas.screenWidth / 2;

        switch (msgState) {
            case 0:
                // Sliding in: each step equals the distance already travelled, at least 1 and at
                // most 24, so the message moves 1, 1, 2, 4, 8, 16, then 24 per tick until it
                // reaches the centre.
                msgOffset -= GameUtil.min(
                        GameUtil.max(GameCanvas.screenWidth - msgOffset, 1), 24);

                if (msgOffset <= 0) {
                    msgOffset = 0;
                    msgState = 2;
                } else {
                    msgX += msgOffset;
                }
                break;
            case 1:
                // Sliding out to the left with the same growing steps from 0; the message is gone
                // once the offset passes the screen width.
                msgOffset += GameUtil.min(GameUtil.max(msgOffset, 1), 24);
                if (msgOffset > GameCanvas.screenWidth) {
                    msgState = -1;
                }
                msgX -= msgOffset;
                break;
            case 2:
                // Holds for 21 ticks, blinking in paint by msgOffset, then slides out.
                msgOffset++;
                if (msgOffset > 20) {
                    msgOffset = 0;
                    msgState = 1;
                }
                break;
        }
    }

    /**
     * Returns the cell of the type-12 tile while it is still on the board, else -1; startLevel
     * deals that type exactly once.
     */
    private static int findHintTile() {
        for (int i = 0; i < 25; i++) {
            if (tileState[i] != 2 && tileType[i] == 12) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares the picked tiles (states 1 and 5) when phase 6 ends. The type-12 tile has no
     * partner: the first time it is picked the picks just close and hintTicks starts, making it
     * pulse in paint; when picked again it is cleared, 40000 ms are added up to a full timeLimit,
     * and any tile picked with it closes. Two equal types are cleared at once with sparks; unequal
     * ones close.
     */
    private static void resolvePair() {
        int first = -1;
        int second = -1;

        // first takes the lowest picked cell and second the last one found.
        for (int i = 0; i < 25; i++) {
            if (tileState[i] != 1 && tileState[i] != 5) {
                continue;
            }

            if (first == -1) {
                first = i;
            } else {
                second = i;
            }
        }

        selectedCount = 0;
        int px1 = first % 5 * tileSize + boardX + tileInset + tileDX[first];
        int py1 = first / 5 * tileSize + boardY + tileInset + tileDY[first];
        int px2 = second % 5 * tileSize + boardX + tileInset
                + (second != -1 ? tileDX[second] : 0);
        int py2 = second / 5 * tileSize + boardY + tileInset
                + (second != -1 ? tileDY[second] : 0);

        // second is -1 when the type-12 tile was picked alone, since updateTiles counts it as a
        // full pair.
        if (tileType[first] == 12
                || second == -1 || tileType[second] == 12) {
            if (hintTicks == 0) {
                hintTicks = 1;

                if (first != -1) {
                    tileState[first] = 6;
                }

                if (second != -1) {
                    tileState[second] = 6;
                }
            } else {
                deadline += 40000L;

                if (deadline > frameTime + timeLimit) {
                    deadline = frameTime + timeLimit;
                }

                // True when the type-12 tile is the second pick; exactly that tile is cleared and
                // gets the sparks.
                boolean hintSecond = second != -1 && tileType[first] != 12;

                if (second == -1) {
                    tileState[first] = 2;
                } else {
                    tileState[first] = (byte) (hintSecond ? 6 : 2);
                    tileState[second] = (byte) (hintSecond ? 2 : 6);
                }

                if (!hintSecond) {
                    spawnSparks(px1, py1, px1, py1);
                } else {
                    spawnSparks(px2, py2, px2, py2);
                }

                GameCanvas.vibrate(500);
            }

            return;
        }

        if (tileType[first] == tileType[second]) {
            tileState[first] = 2;
            tileState[second] = 2;
            spawnSparks(px1, py1, px2, py2);
            GameCanvas.vibrate(500);

            // Counts tiles still on the board; one or none left means only the type-12 tile
            // remains or nothing does, which is a win.
            int avail = 0;

            for (int i = 0; i < 25; i++) {
                avail += tileState[i] != 2 ? 1 : 0;
            }

            // Half the time, if play goes on, one of three remarks is shown; otherwise the idle
            // remark timer is re-armed.
            if (GameUtil.random(2) == 0 && avail > 1) {
                int rnd = GameUtil.random(3);
                setMessage(GameUtil.texts[rnd == 0 ? 32 : (rnd == 1 ? 33 : 34)]);
            } else {
                nextMsgDelay = GameUtil.random(175) + 75;
            }

            if (avail <= 1) {
                won = true;
                setState(11);
            }
        } else {
            tileState[first] = 6;
            tileState[second] = 6;

            // failCount is compared before it is incremented, so a remark comes on the sixth
            // mismatch since the last one and only if no message is showing; while one is showing
            // the count keeps growing.
            if (failCount++ > 4 && msgState == -1) {
                int rnd = GameUtil.random(3);
                setMessage(GameUtil.texts[rnd == 0 ? 23 : (rnd == 1 ? 24 : 25)]);
                failCount = 0;
            }
        }
    }

    /**
     * At each interval set in setState, picks two random tiles still on the board, jitters them,
     * holds them still, then moves them along mirrored curved paths into each other's cells and
     * trades their contents. Only one swap runs at a time, and swapA -1 means none.
     */
    private static void updateShuffle() {
        if (swapA == -1 && frameTime > nextEventTime) {
            nextEventTime = frameTime +
                    (difficulty < 2 ? timeLimit << 1 : timeLimit / difficulty);
            shuffleTimer = -50;
            GameCanvas.vibrate(500);

            int avail = 0;

            for (int i = 0; i < 25; i++) {
                avail += tileState[i] != 2 ? 1 : 0;
            }

            // ra and rb are distinct ranks among the tiles still on the board.
            int ra = GameUtil.random(avail);
            int rb = GameUtil.random(avail);

            while (rb == ra) {
                rb = GameUtil.random(avail);
            }

            // Maps rank ra to a cell by counting cells that are not cleared; the post-increment
            // leaves swapA one past the match, hence the decrement. E.g. with cells 0 and 1
            // cleared, rank 0 maps to cell 2.
            swapA = 0;
            while (ra >= 0) {
                if (tileState[swapA++] != 2) {
                    ra--;
                }
            }
            swapA--;

            swapB = 0;
            while (rb >= 0) {
                if (tileState[swapB++] != 2) {
                    rb--;
                }
            }
            swapB--;

            swapADx = 0;
            swapADy = 0;
            swapBDx = 0;
            swapBDy = 0;

            if (swapA == -1 || swapB == -1 || swapA == swapB) {
                swapA = -1;
                swapB = -1;
            }
        }

        if (swapA == -1) {
            return;
        }

        shuffleTimer++;

        if (shuffleTimer < 0) {
            // Until shuffleTimer reaches -17 each tile jumps by -1, 0 or 1 px per axis on every
            // even tick; then both rest at their own cells until 0.
            if (shuffleTimer < -17 && shuffleTimer % 2 == 0) {
                swapADx = GameUtil.random(3) - 1;
                swapADy = GameUtil.random(3) - 1;
                swapBDx = GameUtil.random(3) - 1;
                swapBDy = GameUtil.random(3) - 1;
            } else if (shuffleTimer == -17) {
                swapADx = 0;
                swapADy = 0;
                swapBDx = 0;
                swapBDy = 0;
            }

            return;
        }

        int cellAx = swapA % 5 * tileSize;
        int cellAy = swapA / 5 * tileSize;
        int cellBx = swapB % 5 * tileSize;
        int cellBy = swapB / 5 * tileSize;

        // ease is a fraction over 1024, applied by the >> 10 below, that moves tile A toward B's
        // cell and B the mirror way.
        int ease = 512 - GameUtil.cos(shuffleTimer * 3216 / 34) / 2;

        swapADx = (cellBx - cellAx) * ease >> 10;
        swapADy = (cellBy - cellAy) * ease >> 10;
        swapBDx = -swapADx;
        swapBDy = -swapADy;

        // Bends the path sideways by up to one eighth of the distance at mid-swap, with the two
        // tiles bending opposite ways.
        int arc = GameUtil.sin(shuffleTimer * 3216 / 34);
        int perpX = (cellAy - cellBy) * arc / 8 >> 10;
        int perpY = (cellBx - cellAx) * arc / 8 >> 10;

        swapADx += perpX;
        swapADy += perpY;
        swapBDx -= perpX;
        swapBDy -= perpY;

        if (shuffleTimer >= 35) {
            // At 35 the two cells trade contents and the swap offsets stop applying, so each tile
            // now draws in the cell it has just reached.
            byte tmp = tileType[swapA];
            tileType[swapA] = tileType[swapB];
            tileType[swapB] = tmp;

            // States are traded only when one of them is not 0, so a picked or opening tile keeps
            // its state along with its type.
            if (tileState[swapA] != 0 || tileState[swapB] != 0) {
                byte ts = tileState[swapA];
                tileState[swapA] = tileState[swapB];
                tileState[swapB] = ts;
            }

            shuffleTimer = 0;
            swapA = -1;
            swapB = -1;
        }
    }

    /**
     * Per tick, sets each cell's draw offset from its wobble and any swap motion, steps the state
     * animations, and changes phase: a finished pick that completes a pair (the type-12 tile
     * counts as two) starts phase 6, and once every tile has settled phase 1 goes to 3 and phase 2
     * goes to 8.
     */
    private static void updateTiles() {
        boolean allSettled = true;
        boolean newSelection = false;
        int pairCount = 0;

        for (int i = 0; i < 25; i++) {
            // Wobble offset: the sine or cosine of a phase advancing 592 per tick, scaled by a
            // decay falling 148 per tick, so a 4096 decay dies out in 28 ticks.
            tileDX[i] = GameUtil.mulFix(GameUtil.sin(velX[i]), decayX[i]) >> 10;
            tileDY[i] = GameUtil.mulFix(GameUtil.cos(velY[i]), decayY[i]) >> 10;

            if (swapA == i) {
                tileDX[i] += swapADx;
                tileDY[i] += swapADy;
            } else if (swapB == i) {
                tileDX[i] += swapBDx;
                tileDY[i] += swapBDy;
            }

            switch (tileState[i]) {
                case 1:
                    pairCount++;
                    break;
                case 3:
                    // Counts the staggered delay down by 1194 per tick; the tile becomes pickable
                    // (state 0) when it reaches zero.
                    tileAnim[i] -= 1194;
                    if (tileAnim[i] <= 0) {
                        tileState[i] = 0;
                    } else {
                        allSettled = false;
                    }
                    break;
                case 4:
                    tileAnim[i] += 1194;
                    // Vanishing runs from 0 to 4 << 10 in 4 ticks, then the tile is cleared.
                    if (tileAnim[i] >> 10 >= 4) {
                        tileState[i] = 2;
                    } else {
                        allSettled = false;
                    }
                    break;
                case 5:
                    tileAnim[i] += 1194;
                    // Opening ends at 7 << 10 = 7168 after 7 ticks, since 6 ticks only reach 7164.
                    if (tileAnim[i] >= 7168) {
                        tileState[i] = 1;
                        newSelection = true;
                        // The type-12 tile completes a pair alone and shows texts[18] before its
                        // first resolve, texts[19] after.
                        pairCount += tileType[i] == 12 ? 2 : 1;

                        if (tileType[i] == 12) {
                            setMessage(GameUtil.texts[hintTicks == 0 ? 18 : 19]);
                        }
                    }
                    break;
                case 6:
                    // Closing counts down from wherever opening left the value, 7 * 1194 after a
                    // full opening, so 7 ticks.
                    tileAnim[i] -= 1194;
                    if (tileAnim[i] <= 0) {
                        tileState[i] = 0;
                        tileAnim[i] = 0;
                    }
                    break;
            }

            if (decayX[i] > 0) {
                decayX[i] -= 148;
                velX[i] += 592;
                if (decayX[i] < 0) {
                    decayX[i] = 0;
                }
            }

            if (decayY[i] > 0) {
                decayY[i] -= 148;
                velY[i] += 592;
                if (decayY[i] < 0) {
                    decayY[i] = 0;
                }
            }
        }

        // pairCount also includes tiles already in state 1, so the second pick finishing its
        // opening starts the comparison.
        if (newSelection && pairCount >= 2) {
            setState(6);
            delayTicks = 7;
        }

        // Once started, hintTicks keeps counting until the next startLevel; paint uses it for the
        // pulse.
        if (hintTicks > 0) {
            hintTicks++;
        }

        // Only states 3 and 4 clear allSettled, so only appearing or vanishing tiles hold these
        // phases back.
        if (phase == 1 && allSettled) {
            setState(3);
        }

        if (phase == 2 && allSettled) {
            setState(8);
        }
    }

    /**
     * Restarts all 40 sparks, even ones at (x1, y1) and odd ones at (x2, y2), each centred in a
     * cell-sized square, stored shifted left 10 bits with random velocities on both axes;
     * updateSparks then adds drag and gravity.
     */
    private static void spawnSparks(int x1, int y1, int x2, int y2) {
        sparkActive = 1;

        for (int i = 0; i < 40; i++) {
            sparkX[i] = (tileSize / 2 - starsSprite.size[2] / 2) + (i % 2 == 0 ? x1 : x2);
            sparkY[i] = (tileSize / 2 - starsSprite.size[3] / 2) + (i % 2 == 0 ? y1 : y2);
            sparkX[i] <<= 10;
            sparkY[i] <<= 10;
            sparkVX[i] = GameUtil.random(8192) - 4096;
            sparkVY[i] = GameUtil.random(8192) - 4096;
            sparkFrame[i] = 0;
        }
    }

    /**
     * sparkActive counts ticks since the burst, starting at 1, and returns to 0 once every spark
     * has fallen off the bottom or finished its frames; the result phase waits on that.
     */
    private static void updateSparks() {
        if (sparkActive == 0) {
            return;
        }

        boolean allDead = true;

        for (int i = 0; i < 40; i++) {
            if (sparkX[i] == -9999) {
                continue;
            }

            allDead = false;
            sparkX[i] += sparkVX[i];
            sparkY[i] += sparkVY[i];

            // Horizontal drag of 4 per tick toward 0.
            if (sparkVX[i] < 0) {
                sparkVX[i] += 4;
                if (sparkVX[i] > 0) {
                    sparkVX[i] = 0;
                }
            } else if (sparkVX[i] > 0) {
                sparkVX[i] -= 4;
                if (sparkVX[i] < 0) {
                    sparkVX[i] = 0;
                }
            }

            // Gravity of 32 per tick, with falling speed capped at 4096, i.e. 4 px per tick.
            sparkVY[i] += 32;
            if (sparkVY[i] > 4096) {
                sparkVY[i] = 4096;
            }

            int frame;
            // Sparks age in groups of three indices, each group a tick later, and truncating
            // division gives frame 1 early on; e.g. spark 39 (group 13) shows frame 1 up to tick
            // 10, 0 from tick 11, 1 from 18, 2 from 22, and dies at tick 26.
            if ((frame = (sparkActive - 1 - i / 3) / 4) < 0) {
                frame = 1;
            }

            sparkFrame[i] = (byte) GameUtil.min(frame, 2);

            if (frame > 2 || sparkY[i] >> 10 > GameCanvas.screenHeight) {
                sparkX[i] = -9999;
            }
        }

        sparkActive++;
        if (allDead) {
            sparkActive = 0;
        }
    }

    /**
     * Draws the whole frame from the shared state: tiled background, the photo (masked in bands
     * during reveals), the tiles with any swapping pair drawn again on top, cursor, title, time
     * bar, message, then phase overlays and sparks. In phases 0 and 8 everything before the
     * overlays is drawn into the background image instead, and paintBackground copies it to the
     * screen through the fade bands.
     */
    public static void paint(Graphics g) {
        Graphics orig = g;

        switch (phase) {
            case 0:
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (background != null) {
                    g = background.getGraphics();
                }
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                return;
        }

        short tileW = GameUtil.backgroundTile.size[2];
        short tileH = GameUtil.backgroundTile.size[3];

        // Tiles run from the bottom-right corner, so any partial tiles fall at the top and left
        // edges.
        for (int ty = GameCanvas.screenHeight - tileH; ty > -tileH; ty -= tileH) {
            for (int tx = GameCanvas.screenWidth - tileW; tx > -tileW; tx -= tileW) {
                GameUtil.backgroundTile.draw(g, tx, ty, 3, false);
            }
        }

        short photoW = photoSprite.size[2];
        short photoH = photoSprite.size[3];
        int px = (GameCanvas.screenWidth - photoW) / 2;
        // The photo is centred in the area below boardY.
        int py = boardY + (GameCanvas.screenHeight - boardY - photoH) / 2;

        switch (phase) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 12:
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // The photo is cut into 12-px bands, and a band's visible height is transitionPos
                // minus a term that grows with its row, so upper bands open first, each from its
                // bottom edge; e.g. at transitionPos 20 the band at row 24 is full (20 - 3, capped
                // at 12) while the band at row 120 shows 4 px (20 - 16).
                if (transitionPos >= 0) {
                    int maskH = GameUtil.abs(transitionPos);

                    for (int row = photoH - 12; row >= -12; row -= 12) {
                        int h = maskH - row * 5 / 3 / 12;
                        if (h >= 0) {
                            if (h > 12) {
                                h = 12;
                            }

                            g.setClip(px, py + row + 12 - h, photoW, h);
                            photoSprite.draw(g, px, py, 1, false);
                        }
                    }

                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                break;
            default:
                photoSprite.draw(g, px, py, 1, false);
                break;
        }

        // Two extra passes redraw the swapping tiles last, so they pass over their neighbours.
        int limit = swapA != -1 ? 2 : 0;

        for (int n = 0; n < 25 + limit; n++) {
            int t = n < 25 ? n : (n == 25 ? swapA : swapB);
            int frame = 0;
            int sz = 0;
            int sprIdx = 1;

            switch (tileState[t]) {
                case 0:
                    // Once its hint has started, the unpaired type-12 tile pulses through frames
                    // 0, 1, 2, 2, 1, 0 over 12 ticks, then stays at frame 0 for the rest of each
                    // 192-tick cycle.
                    if (tileType[t] == 12 && hintTicks > 0) {
                        int h = hintTicks / 2 % 96;
                        if (h < 3) {
                            frame = h;
                        } else if (h < 6) {
                            frame = 5 - h;
                        }
                    }
                    break;
                case 1:
                    frame = 6;
                    sz = 1;
                    break;
                case 2:
                    continue;
                case 3:
                    // Appearing tiles stay hidden until their delay drops below 6 << 10, then show
                    // appear frames 5 down to 0.
                    if (tileAnim[t] < 6144) {
                        if ((frame = tileAnim[t] >> 10) > 5) {
                            frame = 5;
                        }
                        sprIdx = 0;
                        break;
                    }
                    continue;
                case 4:
                    // Vanishing tiles play the same frames forward.
                    if (tileAnim[t] >= 0) {
                        if ((frame = tileAnim[t] >> 10) > 5) {
                            frame = 5;
                        }
                        sprIdx = 0;
                        break;
                    }
                    continue;
                case 5:
                case 6:
                    // Opening and closing frames go up to 6; frame also indexes clipOffsets and
                    // clipWidths for the icon.
                    if ((frame = tileAnim[t] >> 10) > 6) {
                        frame = 6;
                    }
                    sz = 1;
                    break;
            }

            int drawX = t % 5 * tileSize + tileDX[t] + tileInset;
            int drawY = t / 5 * tileSize + tileDY[t] + tileInset;
            tileSprites[sprIdx].draw(g, boardX + drawX, boardY + drawY, frame + 1, false);

            // The icon is drawn 1 px right and down and clipped to the frame's window, so it
            // widens from the middle as the tile opens.
            if (sz != 0) {
                drawX++;
                drawY++;
                g.setClip(boardX + drawX + clipOffsets[frame], boardY + drawY,
                        clipWidths[frame], iconsSprite.size[3]);
                iconsSprite.draw(g, boardX + drawX, boardY + drawY,
                        tileType[t] + 1, false);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }

        if (phase == 5 || phase == 6) {
            cursorSprite.draw(g, cursorPx, cursorPy,
                    cursorFrame < cursorFrameMax / 2 ? 1 : 2, false);
        }

        int barEnd;

        // barEnd is the drawn bar length: barWidth plus a lead of up to 12 px that is cut back
        // whenever it would pass the screen edge and drops by 1 at each listed distance from full
        // width while the bar is not growing; a bar of 10 px or less restores the lead to 12. E.g.
        // on a 240 px screen a bar of 232 with lead 12 is drawn 240 long and the lead becomes 8.
        if ((barEnd = barWidth) <= 10) {
            timeTickOffset = 12;
        } else {
            if (timeTickOffset > 0 && trend != 2) {
                if (barEnd == GameCanvas.screenWidth - 10) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 20) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 30) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 40) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 50) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 60) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 70) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 80) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 90) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 95) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 100) {
                    timeTickOffset--;
                } else if (barEnd == GameCanvas.screenWidth - 105) {
                    timeTickOffset--;
                }
            }

            barEnd += timeTickOffset;

            if (barEnd > GameCanvas.screenWidth + 1) {
                timeTickOffset -= barEnd - GameCanvas.screenWidth;
                barEnd = GameCanvas.screenWidth;
            }
        }

        if (barEnd == GameCanvas.screenWidth - 1) {
            barEnd = GameCanvas.screenWidth;
        }

        System.out.println(new StringBuffer().append("time_prog=").append(barEnd).toString());

        int titleX = (GameCanvas.screenWidth - titleSprite.size[2]) / 2;
        int titleY;

        // The title is centred above the bar and, when it fits there, pushed aside by a message:
        // left while the message slides in, back from the right as it slides out, and off screen
        // while it is held.
        if ((titleY = (barY - titleSprite.size[3]) / 2) >= 0) {
            if (msgState == 0) {
                titleX -= GameCanvas.screenWidth - msgOffset;
            } else if (msgState == 1) {
                titleX += GameCanvas.screenWidth - msgOffset;
            } else if (msgState != -1) {
                titleX -= GameCanvas.screenWidth << 1;
            }
        }

        titleSprite.draw(g, titleX, titleY, 1, false);

        short barTileW = barSprite.size[2];
        for (int bx = GameCanvas.screenWidth - barTileW; bx > -barTileW; bx -= barTileW) {
            barSprite.draw(g, bx, barY, 1, false);
        }

        int barInner = barY + barSprite.size[3];
        // The fill strip is 8 px tall and ends 3 px above the bottom of the bar sprite.
        int fillTop = barInner - 8 - 3;

        // White for 2 of every 4 ticks during the 36 ticks after a threshold, and only during
        // play.
        g.setColor(flashTimer <= 36 && flashTimer % 4 >= 2 && phase == 5
                ? 16777215 : 14364954);
        g.fillRect(0, fillTop, barEnd, 8);

        g.setColor(0);
        g.fillRect(barEnd, fillTop, GameCanvas.screenWidth - barEnd, 8);

        if (msgState != -1) {
            boolean vis = true;

            // Held messages blink, hidden for 3 of every 6 ticks.
            if (msgState == 2 && msgOffset % 6 >= 3) {
                vis = false;
            }

            if (msgState == 3 && -pauseTicks % 6 >= 3) {
                vis = false;
            }

            if (vis) {
                int ty;

                // Messages centre vertically above the bar, or on the whole screen if the bar
                // leaves no room; two lines move up by half a line height.
                if ((ty = (barY - GameUtil.font.getHeight()) / 2) < 0) {
                    ty = (GameCanvas.screenHeight - GameUtil.font.getHeight()) / 2;
                }

                ty -= msgLine2.length() == 0 ? 0 : GameUtil.font.getHeight() / 2;
                g.setColor(14364954);
                g.drawString(msgLine1, msgX - msgWidth1 / 2, ty, 0);

                if (msgLine2.length() != 0) {
                    g.drawString(msgLine2, msgX - msgWidth2 / 2, ty + GameUtil.font.getHeight(), 0);
                }
            }
        }

        // Phases 0 and 8 copy the background image through the band mask onto the screen graphics
        // kept in orig.
        switch (phase) {
            case 0:
            case 8:
                paintBackground(orig);
                break;
            case 7:
                paintMenu(g);
                break;
            case 11:
                // Once the time transfer is done, or after a loss, MessageOverlay is drawn along
                // with the held score message.
                if (msgState == 3 && (remaining <= 0L || !won)) {
                    MessageOverlay.draw(g, true, false);
                }
                break;
        }

        paintSparks(g);
    }

    private static void paintSparks(Graphics g) {
        if (sparkActive == 0) {
            return;
        }

        for (int n = 0; n < 40; n++) {
            if (sparkX[n] != -9999) {
                starsSprite.draw(g, sparkX[n] >> 10, sparkY[n] >> 10,
                        sparkFrame[n] + 1, false);
            }
        }
    }

    /**
     * Copies background to the screen in 12-px bands whose height is transitionTarget -
     * transitionPos minus a row term, so as transitionPos rises (phase 8) the bands close from the
     * bottom up, and as it falls (phase 0) they open from the top down.
     */
    private static void paintBackground(Graphics g) {
        if (background == null) {
            return;
        }

        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;

        for (int row = h - 12; row >= -12; row -= 12) {
            int bh = transitionTarget - transitionPos - row * 5 / 3 / 12;
            if (bh < 0) {
                continue;
            }

            if (bh > 12) {
                bh = 12;
            }

            g.setClip(0, row + 12 - bh, w, bh);
            g.drawImage(background, 0, 0, 0);
        }

        g.setClip(0, 0, w, h);
    }

    /**
     * Draws the pause menu as a 24-px band across the board: a recoloured copy of the background
     * pixels or, without that image, a black strip opening from its centre. Once open it shows
     * four 24-px rows (heading, sound, vibration, texts[7]) scrolled so the selected row sits in
     * the band, plus arrows when more rows lie above or below.
     */
    private static void paintMenu(Graphics g) {
        int screenW = GameCanvas.screenWidth;
        // Two cell rows below boardY, with the 24-px band centred on the icon height.
        int menuTop = boardY + (tileSize << 1) + tileInset + (iconsSprite.size[3] - 24) / 2;

        if (background != null) {
            // At full opening (transitionPos 12) the inside is at 6/12 brightness and the two edge
            // rows are white; at 0 the pixels are unchanged.
            int dimLevel = 12 - transitionPos / 2;
            // Reads into the screenW * 24 buffer that setState(7) allocates.
            background.getRGB(rowPixels, 0, screenW, 0, menuTop, screenW, 24);

            for (int y = 0; y < 24; y++) {
                int base = screenW * y;

                if (y == 0 || y == 23) {
                    for (int x = screenW - 1; x >= 0; x--) {
                        int pix;
                        int pr = (pix = rowPixels[base]) >> 16 & 255;
                        int pg = pix >> 8 & 255;
                        int pb = pix & 255;
                        pr += (255 - pr) * transitionPos / 12;
                        pg += (255 - pg) * transitionPos / 12;
                        pb += (255 - pb) * transitionPos / 12;
                        // The alpha byte is dropped; drawRGB below is told to ignore alpha.
                        rowPixels[base++] = pr << 16 | pg << 8 | pb;
                    }
                } else {
                    for (int x = screenW - 1; x >= 0; x--) {
                        int pix;
                        int pr = (pix = rowPixels[base]) >> 16 & 255;
                        int pg = pix >> 8 & 255;
                        int pb = pix & 255;
                        pr = pr * dimLevel / 12;
                        pg = pg * dimLevel / 12;
                        pb = pb * dimLevel / 12;
                        rowPixels[base++] = pr << 16 | pg << 8 | pb;
                    }
                }
            }

            g.drawRGB(rowPixels, 0, screenW, 0, menuTop, screenW, 24, false);
        } else {
            g.setColor(0);
            g.fillRect(0, menuTop + 12 - transitionPos, screenW, transitionPos << 1);
            g.setColor(16777215);
            g.fillRect(0, menuTop + 12 - transitionPos, screenW, 1);
            g.fillRect(0, menuTop + 12 + transitionPos, screenW, 1);
        }

        if (subState != 2) {
            return;
        }

        g.setClip(0, menuTop, screenW, 24);
        g.setColor(14364954);

        int titleIdx = menuOpen ? 17 : 36;
        int tx = (screenW - GameUtil.font.stringWidth(GameUtil.texts[titleIdx])) / 2;
        // Rows are 24 px apart; subtracting menuSel rows brings the selected row into the band,
        // and scrollOffset adds the easing slide.
        int ty = menuTop + scrollOffset - menuSel * 24 + (24 - GameUtil.font.getHeight()) / 2;

        g.drawString(GameUtil.texts[titleIdx], tx, ty, 0);

        String soundLabel = new StringBuffer()
                .append(GameUtil.texts[11]).append(" ").append(GameUtil.texts[GameUtil.soundOn ? 13 : 14]).toString();
        tx = (screenW - GameUtil.font.stringWidth(soundLabel)) / 2;
        ty += 24;
        g.drawString(soundLabel, tx, ty, 0);

        String vibLabel = new StringBuffer()
                .append(GameUtil.texts[12]).append(" ").append(GameUtil.texts[GameUtil.vibrateOn ? 13 : 14]).toString();
        tx = (screenW - GameUtil.font.stringWidth(vibLabel)) / 2;
        ty += 24;
        g.drawString(vibLabel, tx, ty, 0);

        tx = (screenW - GameUtil.font.stringWidth(GameUtil.texts[7])) / 2;
        ty += 24;
        g.drawString(GameUtil.texts[7], tx, ty, 0);

        g.setClip(0, 0, screenW, GameCanvas.screenHeight);

        if (menuOpen) {
            // The arrows sit 6 px from the band, plus a sine term driven by wobble.
            int arrowBob = 6 + (GameUtil.sin(wobble) << 1 >> 10);

            if (menuSel > 0) {
                arrowsSprite.draw(g,
                        (GameCanvas.screenWidth - arrowsSprite.size[2]) / 2,
                        menuTop - arrowsSprite.size[3] - arrowBob, 1, false);
            }

            if (menuSel < 3) {
                arrowsSprite.draw(g,
                        (GameCanvas.screenWidth - arrowsSprite.size[2]) / 2,
                        menuTop + 24 + arrowBob, 2, false);
            }
        }
    }
}
