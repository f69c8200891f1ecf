/*
 * Draws every visible part of a backgammon game on a full-screen MIDP GameCanvas: checkers from
 * the game's liveBoard counts, a checker sliding between points, dice and their highlight frames,
 * the doubling cube, the HUD, result overlays and the menu screens. The constructor loads the
 * images and works out the board geometry from the screen size. loadCheckerImages picks which
 * files back the white and black fields from GameCanvas2.humanColor, so the images follow that
 * value only as of its last call. Each draw method takes the frame's Graphics and reads static
 * flags on GameLoop, GameCanvas2 and Backgammon; several also write flags back, such as the
 * Backgammon pending indices, GameLoop.paused and the canvas key-pressed flags, and the next frame
 * depends on them. drawBoard turns a pending move into start and target pixels, and
 * drawMovingChecker then advances that checker one step per call in three phases; the blinking
 * effects come from private tick counters advanced once per call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that draws the backgammon board, checkers, dice and menus.
 */
public final class BoardCanvas extends GameCanvas {

    /**
     * Used both as the game controller (its match, flags and menu arrays) and as the Canvas whose
     * size and repaint are used.
     */
    private GameCanvas2 canvas;

    /**
     * boardWidth starts as the screen width less 36. The constructor then replaces it with the
     * width that 12 points, four margins and the bar really take after integer division.
     * boardHeight is the screen height less 65 and anchors the bottom row of checkers and the dice
     * row.
     */
    private int boardWidth, boardHeight;

    /**
     * Raw screen size passed to the constructor; used to centre text and to place the soft buttons
     * in the bottom corners.
     */
    public int screenWidth;
    /**
     * The soft-button sprites sit 20 pixels above this edge, and the bottom-anchored menu labels
     * sit 4 pixels above it.
     */
    public int screenHeight;

    /* ------------------------------------------------------------------
     * Geometry constants (all derived from current screen dimensions).
     * ------------------------------------------------------------------ */

    /** Vertical size of one triangle point */
    private int     triangleHeight;

    /** Width of the middle bar (jail area) */
    private int     barWidth;

    /** Distance between the board border(skin) and the triangle */
    private int     marginFactor;
    /**
     * Derived as boardHeight * marginFactor / 100 and raised to at least 1. For a 255-pixel board
     * that is 255 * 2 / 100 = 5. Four margins plus the bar are taken off the width before the
     * points share the rest.
     */
    private int     margin;

    /** Width of the playing area (12 points, 4 margins and the bar). */
    private int     innerWidth;

    /** X coordinate of the board's center. */
    private int     centerX;

    /** Horizontal width occupied by one point. */
    private int     pointWidth, halfPointWidth;

    /** Width/height allocated to one checker piece. */
    private int     checkerSize, halfCheckerSize;

    /** Maximum number of checkers that fit along one point. */
    private int     maxStackHeight;

    /** 60 % of maxStackHeight. */
    private int     dimStackHeight;

    /** Distance of the dice row above the bottom of the board. */
    private int     diceY = 111;

    /** Vertical offset and step used to compress tall checker stacks on a point. */
    public int    stackOffset = 0;
    /**
     * Extra shift per checker on top of checkerSize in drawBoard. It is reset to 0 for each point,
     * so it only holds meaningful values inside one point's stack loop.
     */
    public int    stackStep = 0;

    /* ------------------------------------------------------------------
     * Background images and dynamic UI assets.
     * ------------------------------------------------------------------ */
    public int    boardX;
    /**
     * Full-screen board picture drawn at the origin by drawBackground; checkers and dice are drawn
     * over it.
     */
    private Image backgroundImage;
    /**
     * whiteChecker draws positive board counts and bar index 24, and blackChecker draws negative
     * counts and bar index 25. loadCheckerImages swaps which file each field holds according to
     * GameCanvas2.humanColor, so the fields follow the sign of the count rather than a fixed file.
     */
    private Image whiteChecker, blackChecker;
    /**
     * Tray markers. topOffImage stacks liveBoard[27] checkers downward from (topOffX, topOffY),
     * and bottomOffImage stacks liveBoard[26] checkers upward from (bottomOffX, bottomOffY), 4
     * pixels apart.
     */
    private Image bottomOffImage, topOffImage;
    /**
     * Roll labels painted over the dice boxes in drawDiceButtons; loadCheckerImages swaps them
     * along with the checker images.
     */
    private Image rollWhiteImage, rollBlackImage;

    /** Color of the checker being animated (1 or 2). */
    public static int    movingColor;

    /** Enables the generic dialog branch of the menu renderer. */
    public  boolean dialogVisible = true;

    /**
     * HUD sprite sheet. drawGameInfo cuts its labels from column 1 at rows 1, 22, 41, 62 and 81
     * through drawImageRegion.
     */
    private Image buttonsImage;
    /**
     * Soft-button sprite sheet made of 65 by 19 cells stacked in column 0. Callers pick a cell by
     * its y offset (40, 60, 80, 100, 140, 160 or 220) through drawImageRegion.
     */
    public Image menuButtons;
    /**
     * Navigation pad sheet. The idle 74 by 44 pad sits at (0, 0), and the pressed left, right and
     * up/down pieces sit at x 75, 128 and 101. A pressed piece is drawn over the idle pad for one
     * frame.
     */
    public Image navigationKeys;
    /**
     * Backdrop behind the round and match result texts, centred with anchor 3 (HCENTER | VCENTER).
     */
    public Image skipMessageImage;

    /**
     * Dice box backgrounds: drawDice pairs diceWhiteImage with whiteDiceFaces and diceBlackImage
     * with blackDiceFaces.
     */
    private Image diceWhiteImage;
    private Image diceBlackImage;
    /**
     * Doubling-cube body for each side; drawDoubleCube chooses between them by
     * GameLoop.doubleState.
     */
    private Image doubleWhiteImage;
    private Image doubleBlackImage;
    /**
     * Strips of 13 by 13 cube numbers; drawDoubleCube shows the column at x = i * 13 for the index
     * it derives from cubeValue.
     */
    private Image doubleNoWhiteImage;
    private Image doubleNoBlackImage;
    /**
     * Equals 9 * scaleFactor, which is 18 pixels with scaleFactor 2. drawHighlights sizes its
     * frames from it, and drawDice offsets the faces by it.
     */
    private int   diceSize;
    private int   halfDiceSize;
    /**
     * Six 20 by 20 face images each, indexed by die value minus 1. drawDice reads index
     * game.dice[k] - 1, so a die value outside 1..6 throws ArrayIndexOutOfBoundsException.
     */
    private Image[] blackDiceFaces;
    private Image[] whiteDiceFaces;
    /**
     * Static. It is set to 2 in the constructor and again in both branches of loadCheckerImages
     * before diceSize is recomputed.
     */
    public static int    scaleFactor;
    /**
     * Padding between a die and its highlight frame; the frame height is diceSize + 2 * gap, which
     * is 26 pixels with the defaults.
     */
    private int   gap;
    /**
     * Filled only by loadArrowImages, which drawMenu calls. drawPointHighlight reads index 2 for
     * the bear-off trays, so a menu must have been drawn before a tray is highlighted.
     */
    private Image[] arrowImages;
    /**
     * Help hints: index 1 is drawn on help page 0 and index 0 on help page 1.
     */
    private Image[] selectHintImages;
    /**
     * Equals baseCheckerSize * scale = 8. The frame and marker methods centre their columns with
     * (pointWidth - checkerWidth) / 2, which is 3 for a 15-pixel point.
     */
    private int   checkerWidth;
    /**
     * Multiplier applied to baseCheckerSize; the constructor sets it to 1.
     */
    private int   scale;
    private int   baseCheckerSize = 8;

    /* ------------------------------------------------------------------
     * Animation state of a moving checker.
     * ------------------------------------------------------------------ */
    private int animX, animY;
    /**
     * Destination of the moving checker. It carries the same +20 x offset as animX, which
     * drawMovingChecker subtracts when drawing, and it is zeroed when the animation lands.
     */
    private int targetX, targetY;
    /**
     * Step of the move animation: 0 slides vertically to row 144, 1 slides horizontally to
     * targetX, and 2 slides vertically to targetY. It goes back to 0 on landing and is static, so
     * all instances share it.
     */
    public static int   animPhase = 0;
    /**
     * Top-left of the top bear-off tray (liveBoard[27]). The field is public and static;
     * drawBoard, drawMovingChecker and drawSelectionFrame all place that tray from it.
     */
    public static int   topOffX = 200, topOffY = 54;
    /**
     * Bottom bear-off tray (liveBoard[26]). Its y is the lowest marker, and each further checker
     * is drawn 4 pixels higher.
     */
    public static int    bottomOffX = 201, bottomOffY = 245;

    /** Page shown on the statistics screen. */
    public static int statsPage = 0;

    /**
     * Backdrop drawn at the origin for every menu and prompt screen.
     */
    private Image titleImage;
    /**
     * Panel under prompts; drawMenu centres it with (240 - width) / 2 and (320 - height) / 2.
     */
    private Image rectImage;
    /**
     * Left null by the constructor and taken from the Graphics on the first drawMenu call; its
     * height sets the menu row spacing.
     */
    private Font  font;
    /**
     * Row spacing in drawMenu. The options branch sets it to font height + 1 and the other list
     * branches set it back to font height, so the value carries over from one screen to the next.
     */
    private int   fontHeight;

    /* ------------------------------------------------------------------
     * Transient UI state.
     * ------------------------------------------------------------------ */
    private boolean blinkState = false;
    /**
     * Blink counter for drawPointHighlight; it is shared by all points, so moving the cursor does
     * not restart the blink, and it cycles through 0..15.
     */
    private byte   blinkTick  = 0;
    /**
     * Marker blink counter for drawPossibleMoves; it cycles through 0..10, and marks show while it
     * is below 6, which is 6 of every 11 frames.
     */
    private byte   markerTick = 0;
    /**
     * Turn-arrow counter in drawGameInfo. It is reset once it passes 15, and the arrow shows while
     * it is below 10.
     */
    private byte   arrowTick  = 0;

    /**
     * Set true when drawMenu draws only the soft buttons and false when it draws a full menu. It
     * is public and static, so other classes can read which kind was drawn last.
     */
    public static boolean dialogDrawn = false;
    /**
     * Filled by drawMatchResult with canvas.userName, "Noname", "Player" or "AI".
     */
    public  String winnerName = "";
    /**
     * Blink counter for the prompt button in drawCommandBar; it counts up to 36 and then restarts.
     */
    public  int    promptTick = 0;

    /**
     * Sprite sheet holding a 240 by 25 bar at (0, 0) and two 15 by 17 arrows at (0, 25) and (16,
     * 25), drawn piece by piece through drawImageRegion.
     */
    public Image arrowImage;

    /** Index of the help page shown. */
    public int helpPage = 0;

    /**
     * Creates the full-screen board canvas and initializes geometry-derived values from the supplied screen size.
     */
    public BoardCanvas(GameCanvas2 canvas, int screenWidth,
                       int screenHeight) {
        // Passing false to GameCanvas keeps the normal key-event callbacks instead of suppressing
        // them in favour of getKeyStates polling.
        super(false);
        setFullScreenMode(true);
        font = null;

        // A failing load is printed and the rest of this try is skipped, so images after the
        // failing one stay null while the geometry below still runs.
        try {
            titleImage = Image.createImage("/title.png");
            rectImage  = Image.createImage("/rect.png");
            backgroundImage = Image.createImage("/BackgammonGame60.png");
            // Loads the colour-dependent images here, because it reads only the static humanColor
            // and does not need canvas yet.
            loadCheckerImages();

            // Sprite sheets that are cut into pieces at draw time by drawImageRegion.
            buttonsImage = Image.createImage("/ingameButt_o1.png");
            Image.createImage("/ingameButt_o2.png");
            menuButtons = Image.createImage("/MenuButtons.png");
            skipMessageImage = Image.createImage("/SkipMsg.png");
            navigationKeys = Image.createImage("/navigationKey.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (Exception ex) {
            System.out.println("error in create image" + ex.toString());
            ex.printStackTrace();
        }

        this.canvas = canvas;

        // For a 240 by 320 screen the board starts at 204 by 255; the comments below trace these
        // numbers.
        this.boardWidth    = screenWidth - 36;
        this.boardHeight   = screenHeight - 65;
        this.screenWidth   = screenWidth;
        this.screenHeight  = screenHeight;
        // Each triangle gets 42 percent of the board height: 42 * 255 / 100 = 107.
        triangleHeight     = 42 * this.boardHeight / 100;
        // The bar gets 1/50 of the width: 204 / 50 = 4.
        barWidth           = boardWidth / 50;
        marginFactor       = 2;
        // Two percent of the height: 255 * 2 / 100 = 5. The floor of 1 keeps the margins on a very
        // small screen.
        margin             = this.boardHeight * this.marginFactor / 100;
        if (margin < 1) {
            margin = 1;
        }

        // Width not given to points: four margins and the bar, 4 * 5 + 4 = 24.
        int usedWidth      = 4 * this.margin + this.barWidth;

        // Each of the 12 columns gets (204 - 24) / 12 = 15 pixels, and the remainder of the
        // division is dropped.
        pointWidth         = (this.boardWidth - usedWidth) / 12;
        halfPointWidth     = this.pointWidth / 2;

        // Checker size is fixed at 15 pixels whatever the screen size; in the 240-wide example it
        // equals pointWidth.
        checkerSize        = 15;
        halfCheckerSize    = checkerSize / 2;

        // A stack may use 80 percent of a triangle: 8 * 107 / 10 = 85.
        int usableHeight   = 8 * this.triangleHeight / 10;

        // 85 / 15 = 5 checkers fit. drawBoard compresses stacks above a literal 5, which matches
        // this value in the example.
        maxStackHeight     = usableHeight / this.checkerSize;
        // 60 * 5 / 100 = 3.
        dimStackHeight     = 60 * this.maxStackHeight / 100;

        // Rebuilds the width from the rounded point width: 12 * 15 + 24 = 204. On other screens it
        // can come out narrower than screenWidth - 36; with 200 and the same margins, 176 / 12 =
        // 14 gives 12 * 14 + 24 = 192.
        int totalInnerW    = 12 * this.pointWidth + 4 * this.margin
                             + this.barWidth;

        this.innerWidth    = totalInnerW;
        boardWidth         = totalInnerW;
        // Horizontal midpoint of the playing area, 102 in the example; the dice, bar and highlight
        // positions are offsets from it.
        centerX            = this.innerWidth / 2;
        // Left offset that centres the board on the screen: (240 - 204) / 2 = 18.
        boardX             = (screenWidth - boardWidth) / 2;

        scaleFactor        = 2;
        // Gives 18-pixel dice and a 9-pixel half die.
        diceSize           = 9 * scaleFactor;
        halfDiceSize       = diceSize / 2;

        gap            = 4;
        scale          = 1;
        // 8 * 1 = 8.
        checkerWidth   = baseCheckerSize * scale;
    }

    /**
     * Assigns white/black checker images, dice images and button sprites to match the human color choice.
     */
    public final void loadCheckerImages() {
        // A failure is printed and stops the remaining loads. Fields assigned before it hold the
        // new images, and the rest keep their previous images, or null on the first call.
        try {
            // humanColor 1 maps each field to the file of its own name. Any other value swaps
            // every white/black pair: checkers, trays, dice boxes, roll labels, cube images and,
            // through createDiceImagesSwapped, the face arrays.
            if (GameCanvas2.humanColor == 1) {
                whiteChecker    = Image.createImage("/white.png");
                blackChecker    = Image.createImage("/black.png");
                topOffImage     = Image.createImage("/bc.png");
                bottomOffImage  = Image.createImage("/wc.png");
                diceWhiteImage  = Image.createImage("/BackgammonDiceWht.png");
                diceBlackImage  = Image.createImage("/BackgammonDiceBLK.png");
                rollWhiteImage  = Image.createImage("/roll_W.png");
                rollBlackImage  = Image.createImage("/roll_B.png");
                doubleWhiteImage  = Image.createImage("/double_white.png");
                doubleBlackImage  = Image.createImage("/double_black.png");
                doubleNoWhiteImage = Image.createImage("/doubleNo_white.png");
                doubleNoBlackImage = Image.createImage("/doubleNo_black.png");
                // The same values as the constructor: diceSize 18 and halfDiceSize 9.
                scaleFactor = 2;
                diceSize     = 9 * scaleFactor;
                halfDiceSize = diceSize / 2;
                // createDiceImages and createDiceImagesSwapped differ only in which dice array
                // receives the white sheet, matching the image swap above.
                createDiceImages();
            } else {
                whiteChecker    = Image.createImage("/black.png");
                blackChecker    = Image.createImage("/white.png");
                topOffImage     = Image.createImage("/wc.png");
                bottomOffImage  = Image.createImage("/bc.png");
                diceWhiteImage  = Image.createImage("/BackgammonDiceBLK.png");
                diceBlackImage  = Image.createImage("/BackgammonDiceWht.png");
                rollWhiteImage  = Image.createImage("/roll_B.png");
                rollBlackImage  = Image.createImage("/roll_W.png");
                doubleWhiteImage  = Image.createImage("/double_black.png");
                doubleBlackImage  = Image.createImage("/double_white.png");
                doubleNoWhiteImage = Image.createImage("/doubleNo_black.png");
                doubleNoBlackImage = Image.createImage("/doubleNo_white.png");
                scaleFactor = 2;
                diceSize     = 9 * scaleFactor;
                halfDiceSize = diceSize / 2;
                createDiceImagesSwapped();
            }
        } catch (Exception ex) {
            // Prints the failure; the fields not yet assigned keep their old values.
            System.out.println("changeCheckerColor>>" + ex);
        }
    }

    /**
     * Slices the dice sprite sheets into individual face icons.
     */
    private void createDiceImages() {
        // New arrays are made first, so if a load fails the remaining slots are null, and
        // drawImage throws NullPointerException when drawDice later reaches one of them.
        try {
            blackDiceFaces  = new Image[6];
            whiteDiceFaces = new Image[6];
            // Each face is 20 by 20 pixels. The faces sit in one row at x = 0, 21, 42, 63, 84 and
            // 105, a stride of 21.
            int w = 20;
            int h = w;

            // whiteDiceFaces (white sheet) is paired with diceWhiteImage when drawing; index = die
            // value - 1.
            Image tmp = Image.createImage("/dice-white.png");

            // Transform 0 is Sprite.TRANS_NONE, so each slice is copied without rotation or
            // mirroring.
            whiteDiceFaces[0] = Image.createImage(tmp, 0, 0, w, h, 0);
            whiteDiceFaces[1] = Image.createImage(tmp, 21, 0, w, h, 0);
            whiteDiceFaces[2] = Image.createImage(tmp, 42, 0, w, h, 0);
            whiteDiceFaces[3] = Image.createImage(tmp, 63, 0, w, h, 0);
            whiteDiceFaces[4] = Image.createImage(tmp, 84, 0, w, h, 0);
            whiteDiceFaces[5] = Image.createImage(tmp, 105, 0, w, h, 0);

            // The black sheet fills blackDiceFaces with the same six slices.
            tmp = Image.createImage("/dice-black.png");

            blackDiceFaces[0] = Image.createImage(tmp, 0, 0, w, h, 0);
            blackDiceFaces[1] = Image.createImage(tmp, 21, 0, w, h, 0);
            blackDiceFaces[2] = Image.createImage(tmp, 42, 0, w, h, 0);
            blackDiceFaces[3] = Image.createImage(tmp, 63, 0, w, h, 0);
            blackDiceFaces[4] = Image.createImage(tmp, 84, 0, w, h, 0);
            blackDiceFaces[5] = Image.createImage(tmp, 105, 0, w, h, 0);
        } catch (Exception ex) {
            System.out.println("CreateDicesImages1>>" + ex);
        }
    }

    /**
     * Variant of {@link #createDiceImages()} for opposite color mapping.
     */
    private void createDiceImagesSwapped() {
        // The same slicing as createDiceImages, but each sheet goes to the other array, so each
        // array still pairs with the box image drawDice draws it on after the swap.
        try {
            blackDiceFaces  = new Image[6];
            whiteDiceFaces = new Image[6];
            int w = 20;
            int h = w;

            // Here the white sheet goes to blackDiceFaces, mirroring the swapped white/black die
            // backgrounds loaded in loadCheckerImages().
            Image tmp = Image.createImage("/dice-white.png");

            blackDiceFaces[0] = Image.createImage(tmp, 0, 0, w, h, 0);
            blackDiceFaces[1] = Image.createImage(tmp, 21, 0, w, h, 0);
            blackDiceFaces[2] = Image.createImage(tmp, 42, 0, w, h, 0);
            blackDiceFaces[3] = Image.createImage(tmp, 63, 0, w, h, 0);
            blackDiceFaces[4] = Image.createImage(tmp, 84, 0, w, h, 0);
            blackDiceFaces[5] = Image.createImage(tmp, 105, 0, w, h, 0);

            // The black sheet goes into whiteDiceFaces, because diceWhiteImage holds the black box
            // in this mapping.
            tmp = Image.createImage("/dice-black.png");

            whiteDiceFaces[0] = Image.createImage(tmp, 0, 0, w, h, 0);
            whiteDiceFaces[1] = Image.createImage(tmp, 21, 0, w, h, 0);
            whiteDiceFaces[2] = Image.createImage(tmp, 42, 0, w, h, 0);
            whiteDiceFaces[3] = Image.createImage(tmp, 63, 0, w, h, 0);
            whiteDiceFaces[4] = Image.createImage(tmp, 84, 0, w, h, 0);
            whiteDiceFaces[5] = Image.createImage(tmp, 105, 0, w, h, 0);
        } catch (Exception ex) {
            System.out.println("CreateDicesImages2>>" + ex);
        }
    }

    /**
     * Loads the three arrow images.
     */
    private void loadArrowImages() {
        // A new array is created on each call, replacing earlier images; a failing load is printed
        // and leaves that slot and the later ones null.
        arrowImages = new Image[3];
        try {
            arrowImages[0] = Image.createImage("/BackgammonArrow.png");
            arrowImages[1] = Image.createImage("/BackgammonArrow1.png");
            arrowImages[2] = Image.createImage("/BackgammonArrow2.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Same pattern for the two help-page hints: a fresh two-slot array, with a failing load
     * leaving its slot and the next one null.
     */
    private void loadSelectHintImages() {
        selectHintImages = new Image[2];
        try {
            selectHintImages[0] = Image.createImage("/a1s.png");
            selectHintImages[1] = Image.createImage("/a2s.png");
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Draws the checker stacks on the points, the bar and the bear-off trays.
     */
    public final void drawBoard(Backgammon game, Graphics g, 
                                 int fromPoint) {
        // A positive liveBoard count on points 0..23 means that many whiteChecker pieces, a
        // negative count that many blackChecker pieces, and zero is skipped. Points 0..11 form the
        // top row, whose x falls as the index rises, and points 12..23 the bottom row, whose x
        // rises.
        for (int i = 0; i < 24; i++) {
            int count = game.liveBoard[i];
            int fillColor = 0;

            // fillColor only records the sign of the count; it is compared again below to choose
            // whiteChecker or blackChecker.
            if (count > 0) {
                fillColor  = 0xffe5e3d3;
            } else if (count < 0) {
                count      = -count;
                fillColor  = 0xff09070b;
            } else {
                continue;
            }

            // Column x: top-row points count from the right with (11 - i), and bottom-row points
            // count from the left with (i - 12); each is centred in its point and shifted left by
            // 14. Point 0 on a 240-wide screen gives 5 + 11 * 15 + 7 - 7 - 14 = 156.
            int x = i < 12 ? margin + (11 - i) * pointWidth + halfPointWidth - halfCheckerSize - 14 : margin + (i - 12) * pointWidth + halfPointWidth - halfCheckerSize - 14;

            // Points 0..5 and 18..23 lie past the bar, so they move right by two margins, the bar
            // and 1: 156 + 10 + 4 + 1 = 171 for point 0, then 170 after the decrement.
            if (i < 6) {
                x += margin * 2 + barWidth + 1;
            } else if (i > 17) {
                x += margin * 2 + barWidth + 1;
            }

            x--;

            stackOffset = 0;
            stackStep   = 0;

            // Above 5 checkers the stack is squeezed, with each step shrinking by checkerSize * 5
            // / count. For 7 checkers 15 * 5 / 7 = 10, so stackStep is 5 and the checkers sit 10
            // pixels apart, which keeps the stack near 5 checker heights. The sign follows the
            // direction the row grows.
            if (count > 5) {
                if (i > 11) {
                    stackStep = checkerSize - (checkerSize * 5 / count);
                } else {
                    stackStep = -(checkerSize - (checkerSize * 5 / count));
                }
            }

            for (int s = 0; s < count; s++) {
                // Bottom-row stacks grow up from boardHeight - margin and top-row stacks grow down
                // from margin + 50; stackOffset then adds the compression built up so far.
                int y = i > 11 ? (boardHeight - margin - (s + 1) * checkerSize - 1) : ((margin + s * checkerSize) + 50);
                y += stackOffset;
                stackOffset += stackStep;

                // The top checker of pendingTarget is skipped while GameLoop.paused.
                // drawMovingChecker, which clears paused on landing, draws the moving checker
                // itself.
                if (game.pendingTarget != i || !GameLoop.paused || s != count - 1) {
                    if (fillColor == 0xffe5e3d3) {
                        g.drawImage(whiteChecker, x, y, 0);
                    } else {
                        g.drawImage(blackChecker, x, y, 0);
                    }
                }
            }
        }

        // With both ends of a move set, this block turns each end into pixel coordinates once and
        // resets each index it resolves to -1, so later frames keep the stored animX/animY and
        // targetX/targetY.
        if (game.pendingSource != -1 && game.pendingDest  != -1) {
            for (int i = 0; i < 24; i++) {
                if (i == game.pendingSource || i == game.pendingDest) {
                    int x = (i < 12) ? margin + (11 - i) * pointWidth + halfPointWidth - halfCheckerSize - 15 : margin + (i - 12) * pointWidth + halfPointWidth - halfCheckerSize - 14;

                    if (i < 6) {
                        x += margin * 2 + barWidth + 2;
                    } else if (i > 17) {
                        x += margin * 2 + barWidth + 1;
                    }

                    x--;

                    // n is the checker count on the point, and y is the slot just past the end of
                    // that stack.
                    int n = game.liveBoard[i] < 0 ? -game.liveBoard[i] : game.liveBoard[i];
                    int y = i > 11 ? (boardHeight - margin - (n + 1) * checkerSize - 1) : ((margin + n * checkerSize) + 50);

                    if (i == game.pendingSource && game.pendingSource != -1) {
                        // Stacks of 5 or more start the animation from a fixed row, 175 on the
                        // bottom row or 118 on the top row, instead of from the stack slot.
                        if (i > 11 && n > 4) {
                            animY = 175;
                        } else if (i < 12 && n > 4) {
                            animY = 118;
                        } else {
                            animY = y;
                        }

                        // animX and targetX carry +20, which drawMovingChecker subtracts when it
                        // draws a checker that starts on a point.
                        animX = x + 20;
                        game.pendingSource = -1;
                    }

                    if (i == game.pendingDest && game.pendingDest  != -1) {
                        targetX = x + 20;

                        // The target is 16 pixels further down on the bottom row and further up on
                        // the top row. For n = 2 on a bottom point, y = 255 - 5 - 45 - 1 = 204, so
                        // targetY = 220. Stacks of 5 or more use the fixed rows 175 and 118.
                        if (i > 11) {
                            if (n > 4) {
                                targetY = 175;
                            } else {
                                targetY = y + 16;
                            }
                        } else {
                            if (n > 4) {
                                targetY = 118;
                            } else {
                                targetY = y - 16;
                            }
                        }

                        game.pendingDest = -1;
                    }
                }
            }

            // Destinations 27 and 26 are the top and bottom trays, and the target is the tray's
            // next 4-pixel slot. With 3 checkers already in the top tray the target y is 54 + 12 -
            // 5 = 61.
            if (game.pendingDest == 27) {
                targetX = topOffX + 20;
                targetY = topOffY + ((game.liveBoard[27]) * 4) - 5;
                game.pendingDest = -1;
            } else if (game.pendingDest == 26) {
                targetX = bottomOffX + 20;
                targetY = bottomOffY - ((game.liveBoard[26]) * 4) - 5;
                game.pendingDest = -1;
            }
        }

        // The shift binds after the subtraction, so this is (204 - 15) / 2 + 1 = 95, and the bar
        // checkers are drawn at 95 - 15 = 80.
        int midX = (innerWidth - checkerSize >> 1) + 1;
        int count;

        // liveBoard[24] holds whiteChecker pieces on the bar, stacked down from the top;
        // liveBoard[25] holds blackChecker pieces, stacked up from the bottom.
        if ((count = game.liveBoard[24]) > 0) {
            for (int s = 0; s < count; s++) {
                int y = margin + (s * checkerSize);

                // While a hit is animating, the newest bar checker is drawn at the landing point
                // instead: targetX - 20, moved one pixel according to which side of row 144 the
                // target is on. It stays there until drawMovingChecker clears the hit flag.
                if (game.whiteHitFlag && s == count - 1 && GameLoop.needsRedraw) {
                    if (targetY < 144) {
                        g.drawImage(whiteChecker, targetX - 20, (targetY + 1), 0);
                    } else {
                        g.drawImage(whiteChecker, targetX - 20, (targetY - 1), 0);
                    }
                } else {
                    g.drawImage(whiteChecker, midX - 15, y + 50, 0);
                }

                // When the move starts on this bar, the start position is taken from each checker
                // in turn, so the last one in the stack decides it.
                if (fromPoint == 24) {
                    animX = midX + 4;
                    animY = y + 48;
                }
            }
        }

        // Mirror of the block above for the lower bar, stacking upward from boardHeight - margin.
        if ((count = game.liveBoard[25]) > 0) {
            for (int s = 0; s < count; s++) {
                int y = boardHeight - (margin) - ((s + 1) * checkerSize);

                if (game.blackHitFlag && s == count - 1 && GameLoop.needsRedraw) {
                    if (targetY < 144) {
                        g.drawImage(blackChecker, targetX - 20, targetY + 1, 0);
                    } else {
                        g.drawImage(blackChecker, targetX - 20, targetY - 1, 0);
                    }
                } else {
                    g.drawImage(blackChecker, midX - 15, y - 1, 0);
                }

                if (fromPoint == 25) {
                    animX = midX + 4;
                    animY = y - 1;
                }
            }
        }

        // Top-tray markers are 4 pixels apart; for example s = 3 lands at topOffY + 12 = 66.
        if ((count = game.liveBoard[27]) > 0) {
            for (int s = 0; s < count; s++) {
                // While bearing off, the newest tray checker is hidden until its animation lands.
                // bearingOffTop picks which tray: true for the top tray, false for the bottom.
                if (!game.bearingOff || !game.bearingOffTop || s != count - 1) {
                    g.drawImage(topOffImage, (topOffX + 1), topOffY + (s * 4), 0);
                }
            }
        }

        // The bottom tray grows upward, so s = 3 lands at 245 - 12 = 233. Its newest marker is
        // hidden during a bottom-tray bear-off, which means bearingOff set with bearingOffTop
        // false.
        if (game.liveBoard[26] > 0) {
            for (int s = 0; s < game.liveBoard[26]; s++) {
                if (!game.bearingOff || game.bearingOffTop || s != game.liveBoard[26] - 1) {
                    g.drawImage(bottomOffImage, bottomOffX, (bottomOffY - (s * 4)), 0);
                }
            }
        }
    }

    /**
     * Animates a moving checker toward its destination and commits the move at completion.
     */
    public final void drawMovingChecker(Graphics g, int fromPoint, 
                                Backgammon game) {
        // GameLoop.needsRedraw selects the animated path. Without it, the else branch finishes the
        // move at once with the same sound and flag clearing but draws nothing.
        if (GameLoop.needsRedraw) {
            // During a bear-off the target is recomputed on every call from the tray count, so it
            // follows the tray's next free slot.
            if (game.bearingOff) {
                if (game.bearingOffTop) {
                    targetX = topOffX + 20;
                    targetY = topOffY + ((game.liveBoard[27]) * 4) - 5;
                } else {
                    targetX = bottomOffX + 20;
                    targetY = (bottomOffY - ((game.liveBoard[26]) * 4) - 5);
                }
            }

            // movingColor 1 draws whiteChecker and 2 draws blackChecker; any other value draws
            // nothing, but the animation still advances. Moves that start on a bar (24 or 25)
            // subtract 32 instead of 20.
            if (movingColor == 1) {
                if (fromPoint == 24 || fromPoint == 25) {
                    g.drawImage(whiteChecker, (animX - 32), animY, 0);
                } else {
                    g.drawImage(whiteChecker, (animX - 20), animY, 0);
                }
            }
            if (movingColor == 2) {
                if (fromPoint == 24 || fromPoint == 25) {
                    g.drawImage(blackChecker, (animX - 32), animY, 0);
                } else {
                    g.drawImage(blackChecker, (animX - 20), animY, 0);
                }
            }

            // Each call moves 4 pixels, in three phases.
            switch (animPhase) {
                case 0:
                    // Phase 0 moves to row 144. Starting at 118 the checker goes 122, 126 ... 142,
                    // 146, which is clamped to 144 and ends the phase. A start at 148 or more
                    // moves up by 4 until it reaches 144 or less.
                    if (animY < 148) {
                        animY += 4;

                        if (animY >= 144) {
                            animPhase++;
                            animY = 144;
                        }
                    } else {

                        if (animY > 140) {
                            animY -= 4;

                            if (animY <= 144) {
                                animPhase++;
                                animY = 144;
                            }
                        }
                    }

                    break;

                case 1:
                    // Phase 1 moves horizontally. Anything right of targetX - 4, including targetX
                    // itself, steps left and is clamped on reaching the target; anything else
                    // steps right. For example, 150 toward 60 takes 23 steps: 146 ... 62, 58,
                    // clamped to 60.
                    if (animX > (targetX - 4)) {
                        animX -= 4;

                        if (animX <= targetX) {
                            animPhase++;
                            animX = targetX;
                        }
                    } else if (animX < (targetX + 4)) {
                        animX += 4;

                        if (animX >= targetX) {
                            animPhase++;
                            animX = targetX;
                        }
                    }

                    break;

                case 2:
                    // Phase 2 moves toward targetY by the same rule. Landing plays sound 1 if a
                    // hit flag is set and sound 2 otherwise. It then clears the move flags,
                    // unpauses GameLoop and zeroes the coordinates, so the next move starts from
                    // fresh values set by drawBoard.
                    if (animY < (targetY + 4)) {
                        animY += 4;

                        if (animY >= targetY) {
                            if (game.whiteHitFlag || game.blackHitFlag) {
                                canvas.match.playSound(1);
                            } else {
                                canvas.match.playSound(2);
                            }
                            animPhase     = 0;
                            animY         = targetY;
                            game.pendingTarget = -1;
                            game.whiteHitFlag  = false;
                            game.blackHitFlag  = false;
                            GameLoop.paused     = false;
                            animX         = 0;
                            animY         = 0;
                            targetX       = 0;
                            targetY       = 0;

                            // A top-tray bear-off clears both flags; a bottom-tray one only needs
                            // bearingOff cleared, since bearingOffTop is already false.
                            if (game.bearingOff && game.bearingOffTop) {
                                game.bearingOff = false;
                                game.bearingOffTop =  false;
                            } else if (game.bearingOff && !game.bearingOffTop) {
                                game.bearingOff = false;
                            }
                        }
                    } else if (animY > (targetY - 4)) {
                        animY -= 4;

                        if (animY <= targetY) {
                            if (game.whiteHitFlag || game.blackHitFlag) {
                                canvas.match.playSound(1);
                            } else {
                                canvas.match.playSound(2);
                            }
                            animPhase     = 0;
                            animY         = targetY;
                            game.pendingTarget = -1;
                            game.whiteHitFlag  = false;
                            game.blackHitFlag  = false;
                            GameLoop.paused     = false;
                            animX         = 0;
                            animY         = 0;
                            targetX       = 0;
                            targetY       = 0;

                            if (game.bearingOff && game.bearingOffTop) {
                                game.bearingOff = false;
                                game.bearingOffTop =  false;
                            } else if (game.bearingOff && !game.bearingOffTop) {
                                game.bearingOff = false;
                            }
                        }
                    }

                    break;
            }
        } else {
            // Immediate finish: the same sound choice and flag clearing as on landing, but
            // animPhase and the coordinates keep their values.
            if (game.whiteHitFlag || game.blackHitFlag) {
                canvas.match.playSound(1);
            } else {
                canvas.match.playSound(2);
            }

            GameLoop.paused     = false;
            game.pendingTarget = -1;
            game.whiteHitFlag  = false;
            game.blackHitFlag  = false;
            game.bearingOff    = false;
            game.bearingOffTop     =  false;
        }
    }

    /**
     * Blinks die highlights for currently legal dice choices.
     */
    public final void drawHighlights(boolean[][] highlightFlags, Graphics g) {
        // Frame row on a 240 by 320 screen: 255 - 111 - 4 + 2 = 142, drawn at 143, with a height
        // of 18 + 8 = 26.
        int frameY      = boardHeight - diceY - gap + 2;
        int diceHeight  = diceSize + 2 * gap;
        // The current clip is saved, opened to the whole canvas (negating the translation maps
        // back to the canvas origin) and restored at the end, so the caller's clip cannot cut the
        // frames and is unchanged afterwards.
        int[] clip = new int[4];
        clip[0]  = g.getClipX();
        clip[1]  = g.getClipY();
        clip[2]  = g.getClipWidth();
        clip[3]  = g.getClipHeight();
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvas.getWidth(), canvas.getHeight());
        // Each die is framed as two halves 13 pixels wide: the left die at x 29 and 42, the right
        // die at 125 and 138. Each pair abuts, for example 29 + 13 = 42.
        int frameDiceW = this.halfDiceSize + gap;
        int leftDieX1  = centerX - halfDiceSize - diceSize - gap - 42;
        int leftDieX2  = centerX - diceSize - 42;
        int rightDieX1 = centerX + halfDiceSize - gap + 18;
        int rightDieX2 = centerX + diceSize + 18;

        g.setColor(-15663344);

        // highlightFlags[d] belongs to die d (0 left, 1 right), and entries 0 and 2 enable its
        // left and right halves. In the on phase every enabled half is drawn. In the off phase a
        // half whose entry 1 or 3 is also set is left out, so those halves blink while the rest
        // stay lit.
        if (blinkState) {
            if (highlightFlags[0][0]) {
                drawDieFrame(g, leftDieX1, frameY + 1, frameDiceW, diceHeight, true);
            }

            if (highlightFlags[0][2]) {
                drawDieFrame(g, leftDieX2, frameY + 1, frameDiceW, diceHeight, false);
            }

            if (highlightFlags[1][0]) {
                drawDieFrame(g, rightDieX1, frameY + 1, frameDiceW, diceHeight, true);
            }

            if (highlightFlags[1][2]) {
                drawDieFrame(g, rightDieX2, frameY + 1, frameDiceW, diceHeight, false);
            }
        } else {
            if (highlightFlags[0][0] && !highlightFlags[0][1]) {
                drawDieFrame(g, leftDieX1, frameY + 1, frameDiceW, diceHeight, true);
            }

            if (highlightFlags[0][2] && !highlightFlags[0][3]) {
                drawDieFrame(g, leftDieX2, frameY + 1, frameDiceW, diceHeight, false);
            }

            if (highlightFlags[1][0] && !highlightFlags[1][1]) {
                drawDieFrame(g, rightDieX1, frameY + 1, frameDiceW, diceHeight, true);
            }

            if (highlightFlags[1][2] && !highlightFlags[1][3]) {
                drawDieFrame(g, rightDieX2, frameY + 1, frameDiceW, diceHeight, false);
            }
        }

        // Flipped on every call, so a blinking half shows on every other frame.
        blinkState = !blinkState;
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws a double-line frame around half a die, closed on the left or on the right side.
     */
    private static void drawDieFrame(Graphics g, int x, int y,
                                    int width, int height, boolean drawLeft) {
        // Each edge is two lines, one along the rectangle and one a pixel further out, which makes
        // a 2-pixel border. Only one vertical side is drawn, so a left half and a right half
        // placed side by side form one closed frame.
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x - 1, y - 1, x + width, y - 1);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x, y + height, x + width, y + height);

        if (drawLeft) {
            g.drawLine(x, y, x, y + height - 1);
            g.drawLine(x - 1, y - 1, x - 1, y + height);
        } else {
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
            g.drawLine(x + width, y, x + width, y + height - 1);
        }
    }

    /**
     * Renders the current two dice values and owner-specific dice colors.
     */
    public final void drawDice(Backgammon game, int[] diceOwners, Graphics g) {
        // Saves the clip, then clips die 0 to the left half (up to centerX) and die 1 to the right
        // half, so neither box nor face spills across the middle; the saved clip is restored at
        // the end.
        int[] clip = new int[4];
        clip[0]  = g.getClipX();
        clip[1]  = g.getClipY();
        clip[2]  = g.getClipWidth();
        clip[3]  = g.getClipHeight();
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), this.centerX, canvas.getHeight());

        // diceOwners[k] == 0 draws die k with the white box and faces; any other value uses the
        // black ones.
        if (diceOwners[0] == 0) {
            g.drawImage(diceWhiteImage, this.centerX - 45 - 27, boardHeight - diceY - 3 + 3, 20);
            // The face index is the die value minus 1. On a 240-wide screen the left face x is 102
            // - 18 - 9 - 45 + 2 = 32.
            g.drawImage(whiteDiceFaces[game.dice[0] - 1], (this.centerX - diceSize - (this.halfDiceSize) - 45) + 2, boardHeight - diceY + 2, 20);
        } else {
            g.drawImage(diceBlackImage, this.centerX - 43 - 29, boardHeight - diceY, 20);
            g.drawImage(blackDiceFaces[game.dice[0] - 1], (this.centerX - diceSize - (this.halfDiceSize) - 45) + 2, boardHeight - diceY + 2, 20);
        }

        g.setClip((this.centerX - g.getTranslateX()), -g.getTranslateY(), this.centerX, canvas.getHeight());

        if (diceOwners[1] == 0) {
            g.drawImage(diceWhiteImage, this.centerX - 45 - 27 + 78 + 18, boardHeight - diceY, 20);
            // Right face x: 102 + 9 + 15 + 2 = 128.
            g.drawImage(whiteDiceFaces[game.dice[1] - 1], this.centerX + halfDiceSize + 15 + 2, boardHeight - diceY + 2, 20);
        } else {
            g.drawImage(diceBlackImage, this.centerX - 43 + 67, boardHeight - diceY, 20);
            g.drawImage(blackDiceFaces[game.dice[1] - 1], this.centerX + halfDiceSize + 15 + 2, boardHeight - diceY + 2, 20);
        }

        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Draws the doubling-cube marker with computer/human owner graphics and current multiplier index.
     */
    public final void drawDoubleCube(Graphics g) {
        // Picks the number column from the cube value by halving before each test: 4 gives i = 1,
        // 8 gives 2 and 64 gives 5, while 1 and 2 both give 0. i stops at 6.
        int i = 0;
        int order   = this.canvas.match.cubeValue;

        while (i < 6 && (order = order / 2) > 1) {
            i++;
        }

        // doubleState 1 selects the white cube graphics. The positions subtract the translation,
        // so the cube stays at screen point (99, 149).
        if (GameLoop.doubleState == 1) {
            g.drawImage(doubleWhiteImage, (99 - g.getTranslateX()), (149 - g.getTranslateY()), 20);
            drawImageRegion(g, (100 + 1 - g.getTranslateX()), (148 + 3 - g.getTranslateY()), doubleNoWhiteImage, i * 13, 0, 13, 13);
        } else {
            g.drawImage(doubleBlackImage, (99 - g.getTranslateX()), (149 - g.getTranslateY()), 20);
            drawImageRegion(g, (100 + 1 - g.getTranslateX()), (148 + 3 - g.getTranslateY()), doubleNoBlackImage, i * 13, 0, 13, 13);
        }
    }

    /**
     * Outlines the given point, bar area or bear-off tray in white.
     */
    public final void drawSelectionFrame(int point, Graphics g) {
        // A negative point means no selection, and nothing is drawn.
        if (point < 0) {
            return;
        }

        g.setColor(-15663344);

        if (point < 24) {
            // Frame x uses the checker-centring offset minus 18. Point 0 on a 240-wide screen
            // gives 5 + 165 + 3 - 18 = 155, plus 15 past the bar = 170, the same x that drawBoard
            // uses for that point's checkers.
            int ex = point < 12 ? margin + (11 - point) * pointWidth + (pointWidth - checkerWidth) / 2 - 18 : margin + (point - 12) * pointWidth + (pointWidth - checkerWidth) / 2 - 18;
            int gap = 0;

            if (point < 6) {
                gap = margin * 2 + barWidth;
                ex += gap + 1;
            } else if (point > 17) {
                gap = margin * 2 + barWidth;
                ex += gap + 1;
            }

            // Bottom-row frames start at y 172 and top-row frames at y 54; the height is
            // maxStackHeight checker images plus 1.
            if (point > 11) {
                g.setColor(255, 255, 255);
                g.drawRect(ex, 172, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()) + 1);
            } else {
                g.setColor(255, 255, 255);
                g.drawRect(ex, 54, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()) + 1);
            }
        } else if (point == 24) {
            // Both bar frames resolve to x 80 in the example. For point 24 it is centerX - 4 + 2 -
            // 20. For point 25 the shift applies after the subtraction, so (204 - 8) >> 1 = 98,
            // then minus 18.
            int barX = centerX - (checkerWidth >> 1) + 2;

            g.setColor(255, 255, 255);
            g.drawRect(barX - 20, 54, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()));
        } else if (point == 25) {
            int barX = innerWidth - checkerWidth >> 1;
            g.setColor(255, 255, 255);
            g.drawRect((barX - 20) + 2, 173, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()));
        } else if ((point == 26) || (point == 27)) {
            g.setColor(255, 255, 255);

            // Tray frames depend on match.state: state 4 frames the bottom tray, state 5 the top
            // tray, and other states draw nothing.
            if (canvas.match.state == 4) {
                g.drawRect(bottomOffX, 173, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()));
            } else if (canvas.match.state == 5) {
                g.drawRect(topOffX + 1, 54, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()));
            }
        }
    }

    /**
     * Draws a blinking marker indicating the selected/destination square for current move handling.
     */
    public final void drawPointHighlight(int point, Graphics g) {
        if (point < 0) {
            return;
        }

        // In single-player state 5 the whole highlight is shifted by (1, 2), and the matching
        // translate at the end restores it. The early return above comes before the shift, so it
        // needs no undo.
        if ((canvas.match.state == 5) && (!GameCanvas2.twoPlayers)) {
            g.translate(1, 2);
        }

        g.setColor(-15663344);

        if (point < 24) {
            int ex = point < 12 ? margin + (11 - point) * pointWidth + (pointWidth - checkerWidth) / 2 - 18 : margin + (point - 12) * pointWidth + (pointWidth - checkerWidth) / 2 - 18;
            int gap = 0;

            if (point < 6) {
                gap = margin * 2 + barWidth;
                ex += gap + 1;
            } else if (point > 17) {
                gap = margin * 2 + barWidth;
                ex += gap + 1;
            }

            if (point > 11) {
                g.setColor(-15663344);

                // With a source selected the frame stays on. Otherwise it shows only while
                // blinkTick is above 6, which is 9 of its 16 values, or, for the top row, above
                // 10, which is 5 of 16.
                if ((GameLoop.selectedFrom != -1) || (blinkTick > 6)) {
                    g.drawRect(ex, 172, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()) + 1);
                }
            } else {
                g.setColor(-15663344);

                if ((GameLoop.selectedFrom != -1) || (blinkTick > 10)) {
                    g.drawRect(ex, 54, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()) + 1);
                }
            }
        } else if (point == 24) {
            int barX = centerX - (checkerWidth >> 1) + 2;

            g.setColor(-15663344);

            if ((GameLoop.selectedFrom != -1) || (blinkTick > 6)) {
                g.drawRect(barX - 20, 54, whiteChecker.getWidth(), (maxStackHeight * whiteChecker.getHeight()));
            }
        } else if (point == 25) {
            int barX = innerWidth - checkerWidth >> 1;
            g.setColor(-15663344);

            if ((GameLoop.selectedFrom != -1) || (blinkTick > 6)) {
                g.drawRect((barX - 20) + 2, 173, whiteChecker.getWidth() - 1, (maxStackHeight * whiteChecker.getHeight()));
            }
        } else if ((point == 26) || (point == 27)) {
            // Trays get arrowImages[2] instead of a frame, at x 204 - 5 - 11 - 2 = 186 and y (255
            // - 8) / 2 + 7 = 130.
            int arrowX = innerWidth - margin - (11) - 2;
            int arrowY = ((boardHeight - checkerWidth) >> 1) + 7;
            g.drawImage(arrowImages[2], arrowX, arrowY, 20);
        }

        blinkTick++;

        if (blinkTick > 15) {
            blinkTick = 0;
        }

        if ((canvas.match.state == 5) && (!GameCanvas2.twoPlayers)) {
            g.translate(-1, -2);
        }
    }

    /**
     * Blinks short red marks at the legal destinations of the selected checker.
     */
    public final void drawPossibleMoves(int len, byte[] dests, 
                                        Graphics g) {
        try {
            int toX = 0;
            g.setColor(0xff0000);

            // Destinations are read from dests[1] through dests[len - 1]; dests[0] is not drawn.
            for (int i = 1; i < len; i++) {
                int point = dests[i];
                int gap = 0;
                toX = 0;

                if (point < 24) {
                    // Column x without the -18 frame offset. Point 0 gives 5 + 165 + 3 = 173, plus
                    // 16 past the bar = 189, so its mark is filled from x 173.
                    toX = point < 12 ? margin + (11 - point) * pointWidth + (pointWidth - checkerWidth) / 2 : margin + (point - 12) * pointWidth + (pointWidth - checkerWidth) / 2;

                    if (point < 6) {
                        gap = margin * 2 + barWidth;
                        toX += gap + 2;
                    } else if (point > 17) {
                        gap = margin * 2 + barWidth;
                        toX += gap + 1;
                    }
                }

                // Trays take their x from the tray origins, and the bars (24, 25) keep toX at 0.
                if (point == 26) {
                    toX = bottomOffX + 17;
                } else if (point == 27) {
                    toX = topOffX + 17;
                }

                // Marks show only while a checker is selected and markerTick is below 6. Points
                // 12..26 get a 10 by 3 mark at y 250; points 0..11 and tray 27 get one at y 50.
                if ((GameLoop.selectedFrom != -1) && (markerTick < 6)) {
                    if ((point > 11) && (point != 27)) {
                        g.fillRect(toX - 15, 250, 10, 3);
                    } else {
                        g.fillRect(toX - 16, 50, 10, 3);
                    }
                }
            }

            markerTick++;

            if (markerTick > 10) {
                markerTick = 0;
            }
        } catch (Exception ex) {
            System.out.println("err in DrawPossibleMovesMark>>" + ex);
        }
    }

    /**
     * Draws the status prompt area, see {@link #drawCommandBar(String, Graphics)}.
     */
    public final void drawCommandButtons(String message, Graphics g) {
        drawCommandBar(message, g);
    }

    /**
     * Displays the current round result overlay.
     */
    public final void drawWinnerMessage(Graphics g) {
        // resetPending makes the sound play only once: the flag is cleared straight away, so later
        // frames of the overlay are silent.
        if (GameCanvas2.resetPending) {
            canvas.match.playSound(4);
            GameCanvas2.resetPending = false;
        }

        // The coordinates subtract the translation, so the overlay sits at fixed screen positions
        // around (120, 160). Anchor 3 centres the backdrop, and anchor 33 (BOTTOM | HCENTER)
        // centres each text line above its y.
        g.drawImage(skipMessageImage, (120 - g.getTranslateX() - 12), (160 - g.getTranslateY() + 42), 3);
        g.setColor(0xffffff);
        g.drawString(canvas.match.winnerName + " wins ", (120 - g.getTranslateX() - 2), (160 - g.getTranslateY() + 26 + 4), 33);

        g.drawString(" " + canvas.match.lastPoints + " point ", (120 - g.getTranslateX() - 5), (160 - g.getTranslateY() + 18 + 32), 33);
    }

    /**
     * Displays the current match final result overlay.
     */
    public final void drawMatchResult(Graphics g) {
        if (GameCanvas2.resetPending) {
            canvas.match.playSound(4);
            GameCanvas2.resetPending = false;
        }

        // Bottom-left soft button, taken from the menu sheet cell at y 140.
        drawImageRegion(g, 1 - g.getTranslateX(), 301 - g.getTranslateY() - 1, menuButtons, 0, 140, 65, 19);
        g.drawImage(skipMessageImage, (120 - g.getTranslateX() - 12), (160 - g.getTranslateY() + 42), 3);
        int winner;
        int loser;
        // The player wins once playerScore has reached winTarget. Otherwise the winner is named
        // "Player" in two-player mode or "AI" in single-player mode, and the score line puts the
        // winner's score first.
        if (GameLoop.playerScore >= GameLoop.winTarget) {
            if ((canvas.userName).compareTo("") == 0) {
                winnerName = "Noname";
            } else {
                winnerName = canvas.userName;
            }

            winner = GameLoop.playerScore;
            loser  = GameLoop.aiScore;
        } else {
            if (GameCanvas2.twoPlayers) {
                winnerName = "Player";
            } else {
                winnerName = "AI";
            }

            loser  = GameLoop.playerScore;
            winner = GameLoop.aiScore;
        }

        g.setColor(0xffffff);
        g.drawString(winnerName + " wins ", (120 - g.getTranslateX() - 5), (160 - g.getTranslateY() + 26 + 4), 33);
        g.drawString("the match ", (120 - g.getTranslateX() - 10), (160 - g.getTranslateY() + 18 + 12 + 18), 33);
        g.drawString("Score : " + winner + " to " + loser, (120 - g.getTranslateX() - 10), (160 - g.getTranslateY() + 18 + 18 + 30), 33);
    }

    /**
     * Draws the message, the navigation key pad and a blinking prompt button; handles the "can't
     * move" messages.
     */
    public final void drawCommandBar(String message, 
                                   Graphics g) {
        // In state 4 or two-player mode the translation moves by (-1, -2) and is not restored
        // here, so later drawing in the same frame is affected. The text and pad below subtract
        // the translation, so they stay at fixed screen positions.
        if ((canvas.match.state == 4) || GameCanvas2.twoPlayers) {
            g.translate(-1, -2);
        }

        // The == test matches when message is the same String object as the literal, such as a
        // caller passing that literal. The "White" message unpauses GameLoop and clears
        // Backgammon.canHit; the "Black" one unpauses and sets GameLoop.showStatus.
        if (message == "White can't move") {
            GameLoop.paused              = false;
            Backgammon.canHit = false;
        }

        if (message == "Black can't move") {
            GameLoop.paused = false;
            GameLoop.showStatus   = true;
        }

        // The message itself goes in the strip above the board.
        g.setColor(0xffe5e3d3);
        g.drawString(message, (screenWidth >> 1) - g.getTranslateX(), 4 - g.getTranslateY(), 17);

        // The idle pad is drawn on every call. At most one pressed piece goes over it, checked in
        // the order decrease, increase, up, down, and its flag is cleared so the press shows for a
        // single frame.
        drawImageRegion(g, 84 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 0, 0, 74, 44);
        if (canvas.decreasePressed) {
            drawImageRegion(g, 84 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 75, 11, 21, 22);
            canvas.decreasePressed = false;
        } else if (canvas.increasePressed) {
            drawImageRegion(g, 137 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 128, 11, 21, 22);
            canvas.increasePressed = false;
        } else if (canvas.upPressed) {
            drawImageRegion(g, 110 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 101, 0, 22, 21);
            canvas.upPressed = false;
        } else if (canvas.downPressed) {
            drawImageRegion(g, 110 - g.getTranslateX(), 297 - g.getTranslateY(), navigationKeys, 101, 23, 22, 21);
            canvas.downPressed = false;
        }

        // While aiThinking, in two-player mode or on any turn but 2, the button from the sheet
        // cell at y 220 blinks. It shows while promptTick is below 30, stays hidden until the
        // count passes 35, and then the cycle restarts.
        if (GameLoop.aiThinking) {
            if (GameCanvas2.twoPlayers || Backgammon.turn != 2) {
                if (promptTick < 30) {
                    drawImageRegion(g, 1 - g.getTranslateX(), 278 - g.getTranslateY(), menuButtons, 0, 220, 65, 19);
                } else if (promptTick > 35) {
                    promptTick = 0;
                }

                promptTick++;
            }
        }
    }

    /**
     * Draws the board background texture/layout image.
     */
    public final void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Draws the dice and roll images shown before a roll.
     */
    public final void drawDiceButtons(Graphics g) {
        // Bottom-left soft button, from the menu sheet cell at y 80.
        drawImageRegion(g, 1 - g.getTranslateX(), screenHeight - 20, menuButtons, 0, 80, 65, 19);

        // turnOwner 0 shows one white and one black box with roll labels. Other owners show two
        // boxes of one colour chosen by match.state: 4 or 18 gives white and 5 or 19 gives black,
        // and both of those branches set GameLoop.doubled. Any other state draws no dice.
        if (GameLoop.turnOwner == 0) {
            g.drawImage(diceWhiteImage, ((centerX - (45) - 27) + 1), ((boardHeight - diceY - 3) + 3) + 2, 20);
            g.drawImage(diceBlackImage, ((centerX - (43) + 67) + 1), (boardHeight - diceY + 2), 20);
            g.drawImage(rollBlackImage, centerX + halfDiceSize + 15 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
            g.drawImage(rollWhiteImage, centerX - diceSize - halfDiceSize - 45 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
        } else {
            if (((canvas.match.state == 4) || (canvas.match.state == 18))) {
                g.drawImage(diceWhiteImage, ((centerX - (45) - 27) + 1), ((boardHeight - diceY - 3) + 3 + 2), 20);
                g.drawImage(diceWhiteImage, ((centerX - (45) - 27 + 78 + 18) + 1), (boardHeight - diceY + 2), 20);
                g.drawImage(rollWhiteImage, centerX - diceSize - halfDiceSize - 45 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
                g.drawImage(rollWhiteImage, centerX + halfDiceSize + 15 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
                GameLoop.doubled = true;
            } else if (((canvas.match.state == 5) || (canvas.match.state == 19))) {
                g.drawImage(diceBlackImage, ((centerX - (43) - 29) + 1), (boardHeight - diceY + 2), 20);
                g.drawImage(diceBlackImage, ((centerX - (43) + 67) + 1), (boardHeight - diceY + 2), 20);
                g.drawImage(rollBlackImage, centerX - diceSize - halfDiceSize - 45 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
                g.drawImage(rollBlackImage, centerX + halfDiceSize + 15 + 2 + 1, boardHeight - diceY + 2 + 2, 0);
                GameLoop.doubled = true;
            }
        }

        // showStatus is set and a repaint is requested on every call, whichever branch ran.
        GameLoop.showStatus = true;
        repaint();
    }

    /**
     * Draws the menu button in the lower left corner.
     */
    public final void drawMenuButton(Graphics g) {
        drawImageRegion(g, 1 - g.getTranslateX(), this.screenHeight - 20, menuButtons, 0, 100, 65, 19);
    }

    /**
     * Renders the in-game HUD: player labels, scores, menu button and turn arrow.
     */
    public final void drawGameInfo(Graphics g) {
        // Drawn in fixed coordinates. The top line holds pointsB, aiScore and the hasWinner label;
        // the bottom line holds pointsA, userName and playerScore.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.setColor(0xffe5e3d3);
        g.drawString("" + GameLoop.pointsB, 110, 34, 0);
        g.drawString("" + GameLoop.pointsA, 110, 257, 0);

        drawImageRegion(g, 75, 35, buttonsImage, 1, 41, 37, 19);
        drawImageRegion(g, 75, 257, buttonsImage, 1, 41, 37, 19);

        // An empty userName shows a label sprite instead of text.
        if ((canvas.userName).compareTo("") == 0) {
            drawImageRegion(g, 10, 257, buttonsImage, 1, 81, 64, 17);
        } else {
            g.drawString(canvas.userName, 13, 257, 0);
        }

        // hasWinner switches the top label between the 47-pixel sprite at row 1 and the 21-pixel
        // one at row 22.
        if (GameLoop.hasWinner) {
            drawImageRegion(g, 10, 35, buttonsImage, 1, 1, 47, 19);
        } else {
            drawImageRegion(g, 10, 35, buttonsImage, 1, 22, 21, 17);
        }

        // After a last move on turn 1 or in two-player mode, the right soft button uses the cell
        // at y 40 while selectedTo is set, and the cell at y 60 otherwise. State 22 hides the y-60
        // cell. Outside this case hasLastMove is cleared.
        if ((GameLoop.hasLastMove && Backgammon.turn == 1) || (GameLoop.hasLastMove && GameCanvas2.twoPlayers)) {
            if (GameLoop.selectedTo != -1) {
                drawImageRegion(g, screenWidth - 66, screenHeight - 20, menuButtons, 0, 40, 65, 19);
            } else {
                if (canvas.match.state != 22) {
                    drawImageRegion(g, screenWidth - 66, screenHeight - 20, menuButtons, 0, 60, 65, 19);
                }
            }
        } else {
            if (canvas.match.state != 22) {
                drawImageRegion(g, screenWidth - 66, screenHeight - 20, menuButtons, 0, 60, 65, 19);
            }

            GameLoop.hasLastMove = false;
        }

        drawImageRegion(g, 142, 257, buttonsImage, 1, 62, 47, 17);
        drawImageRegion(g, 142, 35, buttonsImage, 1, 62, 47, 17);
        g.drawString(" " + GameLoop.aiScore + "/" + GameLoop.winTarget, 184, 34, 0);
        g.drawString(" " + GameLoop.playerScore + "/" + GameLoop.winTarget, 184, 257, 0);

        // The arrow blinks next to the side whose turn it is: bottom for turnOwner 1 and top for
        // turnOwner 2. It is visible while arrowTick is below 10, and hidden while paused or in
        // states 16 and 17. Any other turnOwner leaves arrowTick unchanged.
        if (GameLoop.turnOwner == 1) {
            arrowTick++;

            if ((arrowTick < 10) && (!GameLoop.paused) && ((canvas.match.state != 16) && (canvas.match.state != 17))) {
                drawImageRegion(g, 0, 258, arrowImage, 16, 25, 15, 17);
            }

            if (arrowTick > 15) {
                arrowTick = 0;
            }
        } else if (GameLoop.turnOwner == 2) {
            arrowTick++;

            if ((arrowTick < 10) && (!GameLoop.paused) && ((canvas.match.state != 16) && (canvas.match.state != 17))) {
                drawImageRegion(g, 0, 35, arrowImage, 16, 25, 15, 17);
            }

            if (arrowTick > 15) {
                arrowTick = 0;
            }
        }
    }

    /**
     * Renders menus and dialogs: continue/resign confirmations, help, options, resign, statistics and about screens.
     */
    public final void drawMenu(boolean buttonsOnly, String[] items, String[][] choices, 
            int selectedIndex, byte[] choiceIndices, String[][] statsTitles, Graphics g) {
        // Both image sets are reloaded into fresh arrays on every call.
        loadArrowImages();
        loadSelectHintImages();
        // The first Graphics font is kept in font; later calls take row spacing from its height
        // while the rows are drawn in font2.
        if (font == null) {
            font   = g.getFont();
            fontHeight = font.getHeight();
        }

        // Menu text uses a small bold monospace font.
        Font font2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font2);
        font2.getHeight();

        // Screens are told apart by comparing items with the canvas's arrays by reference, so
        // callers must pass those exact arrays. The continue prompt, resign prompt and help
        // screens draw fixed text and return early.
        if (items == canvas.continuePrompt) {
            g.drawImage(titleImage, 0, 0, 20);
            g.setColor(0xffe5e3d3);
            g.drawImage(rectImage, (240 - rectImage.getWidth()) / 2, (320 - rectImage.getHeight()) / 2, 20);
            g.drawString("Last game has", this.screenWidth >> 1, 130, 33);
            g.drawString("not finished.", this.screenWidth >> 1, 150, 33);
            g.drawString("Continue ?", this.screenWidth >> 1, 170, 33);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
            // Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) put the soft-key labels in the
            // bottom corners.
            g.drawString("Yes", 2, screenHeight - 2, 36);
            g.drawString("No", screenWidth - 2, screenHeight - 2, 40);

            return;
        }

        if (items == canvas.resignPrompt) {
            g.drawImage(titleImage, 0, 0, 20);
            g.setColor(0xffe5e3d3);
            g.drawImage(rectImage, (240 - rectImage.getWidth()) / 2, (320 - rectImage.getHeight()) / 2, 20);
            g.drawString("Would you like", this.screenWidth >> 1, 150, 33);
            g.drawString(" to resign.", this.screenWidth >> 1, 180, 33);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
            g.drawString("Yes", 2, screenHeight - 2, 36);
            g.drawString("No", screenWidth - 2, screenHeight - 2, 40);

            return;
        }

        if (items == canvas.helpText) {
            int y = 4;
            g.setColor(0xa76a15);
            g.fillRect(0, y - 4, screenWidth, screenHeight);
            drawImageRegion(g, 0, 0, arrowImage, 0, 0, 240, 25);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
            g.setColor(0xffe5e3d3);

            // helpPage 0 and 1 each draw one page; any other value leaves only the background,
            // bars and labels.
            switch (helpPage) {
                case 0:
                    g.drawString("*To start a new match,press", 5, y + 26, 0);
                    g.drawString(" the'Start' button;", 5, y + 41, 0);
                    g.drawString("*To roll the dices,press the", 5, y + 61, 0);
                    g.drawString(" 'Roll button;", 5, y + 76, 0);
                    g.drawString("*To make a move,first use the", 5, y + 96, 0);
                    g.drawString(" arrow key to move cursor", 5, y + 111, 0);
                    g.drawString(" over a checker and press the", 5, y + 126, 0);
                    g.drawString(" 'Move' button to select it.", 5, y + 141, 0);
                    g.drawString(" Then go to the desired the", 5, y + 156, 0);
                    g.drawString(" new postion and press the", 5, y + 171, 0);
                    g.drawString(" 'Move' button again to", 5, y + 186, 0);
                    g.drawString(" complete your move.", 5, y + 201, 0);
                    g.drawString("*To undo press '1' button", 5, y + 221, 0);
                    g.drawString(" before the end of your turn", 5, y + 236, 0);
                    g.drawString("*To double,press the 'menu'", 5, y + 256, 0);
                    g.drawString(" button and select 'Double'", 5, y + 271, 0);
                    g.drawImage(selectHintImages[1], this.screenWidth >> 1, y + 298, 17);

                    break;

                case 1:
                    g.drawString("*To resign a game or a match,", 5, y + 26, 0);
                    g.drawString(" press the 'Menu'button", 5, y + 41, 0);
                    g.drawString(" and,select 'Resign'", 5, y + 56, 0);
                    g.drawString("*To change the option,press", 5, y + 76, 0);
                    g.drawString(" 'Menu'buton and select ", 5, y + 91, 0);
                    g.drawString(" 'Options' Use left and right", 5, y + 106, 0);
                    g.drawString(" arrow Keys to change the", 5, y + 121, 0);
                    g.drawString(" selected option. Some options", 5, y + 136, 0);
                    g.drawString(" can't be changed while", 5, y + 151, 0);
                    g.drawString(" a match is in progress.", 5, y + 166, 0);
                    g.drawImage(selectHintImages[0], this.screenWidth >> 1, y + 298, 17);

                    break;
            }

            g.drawString("Back", screenWidth - 5, screenHeight - 4, 40);
            g.drawString("Help", this.screenWidth >> 1, 4, 17);

            return;
        }

        g.setFont(font2);
        // Start row of the generic list, centred for items.length rows of fontHeight + 5: 4 rows
        // with fontHeight 15 give (320 - 80) / 2 = 120. It uses fontHeight as the previous screen
        // left it.
        int startY = (320 - (items.length * (fontHeight + 5))) / 2;
        g.drawImage(titleImage, 0, 0, 20);
        g.setColor(0xffe5e3d3);

        // buttonsOnly only draws the two soft buttons and marks the dialog as drawn, then returns
        // before any list.
        if (buttonsOnly) {
            // Soft buttons from the menu sheet cells at y 160 (left) and y 60 (right).
            dialogVisible       = true;
            dialogDrawn         = true;
            g.setColor(0xffe5e3d3);
            drawImageRegion(g, 1 - g.getTranslateX(), screenHeight - 20, menuButtons, 0, 160, 65, 19);
            drawImageRegion(g, screenWidth - 66, screenHeight - 20, menuButtons, 0, 60, 65, 19);
        }

        if (buttonsOnly) {
            return;
        }

        dialogDrawn = false;
        g.setColor(0x880000f0);

        if (items == canvas.optionsMenuItems) {
            this.dialogVisible = true;
            int rowY;
            g.drawImage(titleImage, 0, 0, 20);
            g.drawImage(rectImage, (240 - rectImage.getWidth()) / 2, (320 - rectImage.getHeight()) / 2, 20);
            drawImageRegion(g, 0, 0, arrowImage, 0, 0, 240, 25);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);

            g.setColor(0xffe5e3d3);
            g.drawString("Save", 5, this.screenHeight - 4, 36);
            g.drawString("Cancel", screenWidth - 5, this.screenHeight - 4, 40);
            g.drawString("0ptions", this.screenWidth >> 1, 4, 17);
            rowY = 40;
            fontHeight = font.getHeight() + 1;

            // Options rows start at y 40, one per item. The selected row is drawn brighter with
            // arrows on both sides, except for the last two rows, which get only the right arrow.
            for (int i = 0; i < items.length; i++) {
                g.setColor(0xffe5e3d3);

                if (i == selectedIndex) {
                    g.setColor(0xffffff);

                    if ((i != items.length - 1) && (i != items.length - 2)) {
                        drawImageRegion(g, 112, rowY + 1, arrowImage, 0, 25, 15, 17);
                        drawImageRegion(g, 193, rowY + 1, arrowImage, 16, 25, 15, 17);
                    } else {
                        drawImageRegion(g, 193, rowY + 1, arrowImage, 16, 25, 15, 17);
                    }
                } else {
                    g.setColor(0xaba693);
                }

                g.drawString(items[i], this.screenWidth - 200, rowY, 20);

                // Row 2 shows winTarget and row 5 the volume; other rows show
                // choices[i][choiceIndices[i]], so choiceIndices[i] must index into choices[i].
                if (i == 2) {
                    g.drawString("" + GameLoop.winTarget, this.screenWidth - 85, rowY, 17);
                } else if (i == 5) {
                    g.drawString("" + GameLoop.volume, this.screenWidth - 85, rowY, 17);
                } else {
                    g.drawString(choices[i][choiceIndices[i]], this.screenWidth - 80, rowY, 17);
                }

                rowY += fontHeight;
            }

            // The pad works as in drawCommandBar, and a canvas repaint is requested after a
            // pressed flag is cleared.
            drawImageRegion(g, 84 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 0, 0, 74, 44);

            if (canvas.decreasePressed) {
                drawImageRegion(g, 84 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 75, 11, 21, 22);
                canvas.decreasePressed = false;
                canvas.repaint();
            } else if (canvas.increasePressed) {
                drawImageRegion(g, 137 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 128, 11, 21, 22);
                canvas.increasePressed = false;
                canvas.repaint();
            } else if (canvas.upPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 101, 0, 22, 21);
                canvas.upPressed = false;
                canvas.repaint();
            } else if (canvas.downPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 297 - g.getTranslateY(), navigationKeys, 101, 23, 22, 21);
                canvas.downPressed = false;
                canvas.repaint();
            }
        } else if (items == canvas.resignMenuItems) {
            g.setFont(font2);

            fontHeight = font.getHeight();

            // Resign rows are centred like the generic list and then moved 5 pixels down.
            int rowY = (320 - (items.length * (fontHeight + 5))) / 2;

            rowY += 5;
            g.drawImage(titleImage, 0, 0, 20);
            drawImageRegion(g, 0, 0, arrowImage, 0, 0, 240, 25);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
            g.drawImage(rectImage, (240 - rectImage.getWidth()) / 2, (320 - rectImage.getHeight()) / 2, 20);
            g.setColor(0xffe5e3d3);
            g.drawString("Resign", 4, this.screenHeight - 4, 36);
            g.drawString("Cancel", screenWidth - 4, this.screenHeight - 4, 40);
            g.drawString("Resign", this.screenWidth >> 1, 4, 17);

            for (int i = 0; i < items.length; i++) {
                g.setColor(0xffe5e3d3);

                if (i == selectedIndex) {
                    g.setColor(0xffe5e3d3);
                } else {
                    g.setColor(0xaba693);
                }

                g.drawString(items[i], this.screenWidth - 190, rowY, 20);
                // Rows 0 to 2 show score1, score2 and score3 times the cube value. Row 3 shows
                // winTarget minus aiScore in single-player mode. In two-player mode it shows
                // winTarget minus aiScore on turns 0 and 1 or minus playerScore on turn 2, and no
                // value on other turns.
                if (i == 0) {
                    g.drawString("" + GameLoop.score1 * canvas.match.cubeValue, this.screenWidth - 60, rowY, 24);
                }

                if (i == 1) {
                    g.drawString("" + GameLoop.score2 * canvas.match.cubeValue, this.screenWidth - 60, rowY, 24);
                }

                if (i == 2) {
                    g.drawString(" " + GameLoop.score3 * canvas.match.cubeValue, this.screenWidth - 60, rowY, 24);
                }

                if (i == 3) {
                    if (!GameCanvas2.twoPlayers) {
                        g.drawString("" + (GameLoop.winTarget - GameLoop.aiScore), this.screenWidth - 60, rowY, 24);
                    } else {
                        if (Backgammon.turn == 1 || Backgammon.turn == 0) {
                            g.drawString("" + (GameLoop.winTarget - GameLoop.aiScore), this.screenWidth - 60, rowY, 24);
                        } else if (Backgammon.turn == 2) {
                            g.drawString("" + (GameLoop.winTarget - GameLoop.playerScore), this.screenWidth - 60, rowY, 24);
                        }
                    }
                }

                rowY += fontHeight;
            }

            drawImageRegion(g, 84 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 0, 0, 74, 44);

            if (canvas.decreasePressed) {
                drawImageRegion(g, 84 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 75, 11, 21, 22);
                canvas.decreasePressed = false;
                canvas.repaint();
            } else if (canvas.increasePressed) {
                drawImageRegion(g, 137 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 128, 11, 21, 22);
                canvas.increasePressed = false;
                canvas.repaint();
            } else if (canvas.upPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 101, 0, 22, 21);
                canvas.upPressed = false;
                canvas.repaint();
            } else if (canvas.downPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 297 - g.getTranslateY(), navigationKeys, 101, 23, 22, 21);
                canvas.downPressed = false;
                canvas.repaint();
            }
        } else if (items == canvas.statsMenuItems) {
            g.setFont(font2);
            fontHeight = font.getHeight();
            g.drawImage(titleImage, 0, 0, 20);
            drawImageRegion(g, 0, 0, arrowImage, 0, 0, 240, 25);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
            g.drawImage(rectImage, (240 - rectImage.getWidth()) / 2, (320 - rectImage.getHeight()) / 2, 20);
            g.setColor(0xffe5e3d3);

            // statsPage 0, 1 and 2 show the level 1, 2 and 3 counters at rows 2-4 and 6-9, each
            // row fontHeight below y 45. On every page row 9 is the sum of the three levels'
            // player wins divided by 10. Any other page draws no values.
            switch (statsPage) {
                case 0:
                    g.drawString("" + GameLoop.level1PlayerWins, this.screenWidth - 80, 45 + (fontHeight * 2), 17);
                    g.drawString("" + GameLoop.level1AiWins, this.screenWidth - 80, 45 + (fontHeight * 3), 17);
                    g.drawString(" " + GameLoop.level1PlayerWinPct + "%", this.screenWidth - 75, 45 + (fontHeight * 4), 17);
                    g.drawString("" + GameLoop.level1PlayerRounds, this.screenWidth - 80, 45 + (fontHeight * 6), 17);
                    g.drawString("" + GameLoop.level1AiRounds, this.screenWidth - 80, 45 + (fontHeight * 7), 17);
                    g.drawString("" + GameLoop.level1Rounds, this.screenWidth - 80, 45 + (fontHeight * 8), 17);
                    g.drawString("" + ((GameLoop.level1PlayerWins + GameLoop.level2PlayerWins + GameLoop.level3PlayerWins) / 10), this.screenWidth - 80, 45 + (fontHeight * 9), 17);

                    break;

                case 1:
                    g.drawString("" + GameLoop.level2PlayerWins, this.screenWidth - 80, 45 + (fontHeight * 2), 17);
                    g.drawString("" + GameLoop.level2AiWins, this.screenWidth - 80, 45 + (fontHeight * 3), 17);
                    g.drawString(" " + GameLoop.level2PlayerWinPct + "%", this.screenWidth - 75, 45 + (fontHeight * 4), 17);
                    g.drawString("" + GameLoop.level2PlayerRounds, this.screenWidth - 80, 45 + (fontHeight * 6), 17);
                    g.drawString("" + GameLoop.level2AiRounds, this.screenWidth - 80, 45 + (fontHeight * 7), 17);
                    g.drawString("" + GameLoop.level2Rounds, this.screenWidth - 80, 45 + (fontHeight * 8), 17);
                    g.drawString("" + ((GameLoop.level1PlayerWins + GameLoop.level2PlayerWins + GameLoop.level3PlayerWins) / 10), this.screenWidth - 80, 45 + (fontHeight * 9), 17);

                    break;

                case 2:
                    g.drawString("" + GameLoop.level3PlayerWins, this.screenWidth - 80, 45 + (fontHeight * 2), 17);
                    g.drawString("" + GameLoop.level3AiWins, this.screenWidth - 80, 45 + (fontHeight * 3), 17);
                    g.drawString(" " + GameLoop.level3PlayerWinPct + "%", this.screenWidth - 75, 45 + (fontHeight * 4), 17);
                    g.drawString("" + GameLoop.level3PlayerRounds, this.screenWidth - 80, 45 + (fontHeight * 6), 17);
                    g.drawString("" + GameLoop.level3AiRounds, this.screenWidth - 80, 45 + (fontHeight * 7), 17);
                    g.drawString("" + GameLoop.level3Rounds, this.screenWidth - 80, 45 + (fontHeight * 8), 17);
                    g.drawString("" + ((GameLoop.level1PlayerWins + GameLoop.level2PlayerWins + GameLoop.level3PlayerWins) / 10), this.screenWidth - 80, 45 + (fontHeight * 9), 17);

                    break;
            }

            g.setColor(0xffe5e3d3);
            g.drawString("Reset", 4, this.screenHeight - 4, 36);
            g.drawString("Close", screenWidth - 3, this.screenHeight - 4, 40);
            g.drawString("Statistics", this.screenWidth >> 1, 4, 17);
            fontHeight = font.getHeight();

            int rowY = 45;
            drawImageRegion(g, 110, 44, arrowImage, 0, 25, 15, 17);
            drawImageRegion(g, 195, 44, arrowImage, 16, 25, 15, 17);
            // statsTitles[0] has one title per statistics page, indexed by statsPage 0..2.
            g.drawString(statsTitles[0][statsPage], this.screenWidth - 80, 45, 17);
            g.setColor(0xaba693);

            for (int i = 0; i < items.length; i++) {
                g.drawString(items[i], this.screenWidth - 200, rowY, 20);
                rowY += fontHeight;
            }

            drawImageRegion(g, 84 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 0, 0, 74, 44);

            if (canvas.decreasePressed) {
                drawImageRegion(g, 84 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 75, 11, 21, 22);
                canvas.decreasePressed = false;
                canvas.repaint();
            } else if (canvas.increasePressed) {
                drawImageRegion(g, 137 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 128, 11, 21, 22);
                canvas.increasePressed = false;
                canvas.repaint();
            } else if (canvas.upPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 101, 0, 22, 21);
                canvas.upPressed = false;
                canvas.repaint();
            } else if (canvas.downPressed) {
                drawImageRegion(g, 110 - g.getTranslateX(), 297 - g.getTranslateY(), navigationKeys, 101, 23, 22, 21);
                canvas.downPressed = false;
                canvas.repaint();
            }
        } else if (dialogVisible) {
            g.drawImage(rectImage, 120 - rectImage.getWidth() / 2, 160 - rectImage.getHeight() / 2, 20);
            g.setColor(0xffe5e3d3);
            drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);

            if (items == canvas.aboutText) {
                drawImageRegion(g, 0, 0, arrowImage, 0, 0, 240, 25);
                drawImageRegion(g, 0, 294, arrowImage, 0, 0, 240, 25);
                g.drawString("About", this.screenWidth >> 1, 4, 17);
                g.drawString("Cancel", screenWidth - 4, screenHeight - 4, 40);
                g.drawString("Backgammon Cup", this.screenWidth >> 1, 110, 17);
                g.drawString("Version:1.0", this.screenWidth >> 1, 130, 17);
                g.drawString("Developed by:", this.screenWidth >> 1, 150, 17);
                g.drawString("(c) Sample Studio", this.screenWidth >> 1, 170, 17);
                g.drawString("All rights reserved", this.screenWidth >> 1, 190, 17);
            } else {
                g.drawString("Ok", 4, this.screenHeight - 4, 36);
                g.drawString("Cancel", screenWidth - 4, this.screenHeight - 4, 40);
                drawImageRegion(g, 84 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 0, 0, 74, 44);

                if (canvas.decreasePressed) {
                    drawImageRegion(g, 84 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 75, 11, 21, 22);
                    canvas.decreasePressed = false;
                    canvas.repaint();
                } else if (canvas.increasePressed) {
                    drawImageRegion(g, 137 - g.getTranslateX(), 285 - g.getTranslateY(), navigationKeys, 128, 11, 21, 22);
                    canvas.increasePressed = false;
                    canvas.repaint();
                } else if (canvas.upPressed) {
                    drawImageRegion(g, 110 - g.getTranslateX(), 274 - g.getTranslateY(), navigationKeys, 101, 0, 22, 21);
                    canvas.upPressed = false;
                    canvas.repaint();
                } else if (canvas.downPressed) {
                    drawImageRegion(g, 110 - g.getTranslateX(), 297 - g.getTranslateY(), navigationKeys, 101, 23, 22, 21);
                    canvas.downPressed = false;
                    canvas.repaint();
                }
            }

            // The selected row uses the bright colour and the others the dim one, each fontHeight
            // below the previous row, starting at startY.
            for (int i = 0; i < items.length; i++) {
                if (i == selectedIndex) {
                    g.setColor(0xffe5e3d3);
                } else {
                    g.setColor(0xaba693);
                }

                g.drawString(items[i], 90, startY, 20);
                startY += fontHeight;
            }
        }
    }

    /**
     * Intentionally empty.
     */
    public final void paint(Graphics g) {
    }

    /**
     * Draws a clipped region of a sprite sheet at (x, y), then resets the clip to the full screen.
     */
    public static void drawImageRegion(Graphics g, int x, int y, Image image, int srcX, int srcY, int w, int h) {
        try {
            // Clips to the destination rectangle and draws the whole sheet shifted by (srcX,
            // srcY), so only the w by h region shows; srcX 75 and srcY 11 at (84, 285) place the
            // sheet at (9, 274). The clip is then reset to 240 by 320, which drops any clip the
            // caller had set.
            g.setClip(x, y, w, h);
            g.drawImage(image, x - srcX, y - srcY, 0);
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            // A failure, such as a null image, is printed and leaves the clip on the region.
            System.out.println("exception: " + e);
        }
    }

}
