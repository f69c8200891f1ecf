/*
 * Runs an asteroid-shooter screen in two modes. Behind the menus it animates a decorative world
 * and draws the menu; in play it drives a level loop. preload fills the shared Strings tables with
 * handles from Strings.prepareValue, and every later draw, spawn and release reads those tables;
 * it then calls initSplash to build the menu backdrop. startGame creates the player and the actor
 * lists and enters the level-ready state. After that, onTimer runs at most one logic step per
 * paintGame call, guarded by paintPending, and paintGame draws the wrapping 3x3 tile background,
 * the actors, the minimap and the HUD. setState moves between level-ready, playing, level-cleared
 * and game-over, and each level adds the boss to sprites first, which the boss-death code reads
 * back as element 0.
 */
package kry;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen {

    public GameScreen(Kry kry) {
        super(kry);
    }

    /**
     * Game clock in ticks. update and onTimer add tickStep, which is 20, on each call, so 1000
     * ticks is 50 calls. The timestamp fields below (stateStart, timerStart, hitTick,
     * lastSpawnTick, bossStartTick, bossHitTick) are all compared against this clock.
     */
    private int tick;
    // [0] = current loading step, [1] = last loading step
    private int[] loadProgress = new int[2];

    /**
     * Restarts the loading counter at 0 of 14 steps, which matches the fourteen increments preload
     * makes, and clears the clock and any pending input.
     */
    public final void resetState() {
        super.resetState();
        loadProgress[0] = 0;
        loadProgress[1] = 14;
        tick = 0;
        BaseScreen.resetInput();
    }

    public final void onHide() {
        super.onHide();
    }

    /**
     * Each loadProgress increment marks one finished loading step. If any prepareValue call
     * throws, the message is printed and the remaining tables stay unset, but initSplash, the base
     * preload and the music still run afterwards.
     */
    public final void preload() {
        loadProgress[0] = loadProgress[0] + 1;

        try {
            // Digit table indexed by digit value, from ids 103 to 112. drawNumber and the lives
            // counter index it with 0 to 9.
            Strings.digitFrames = new int[10];
            for (int i = 0; i < 10; i++)
                Strings.digitFrames[i] = Strings.prepareValue(103 + i);
            loadProgress[0] = loadProgress[0] + 1;

            loadProgress[0] = loadProgress[0] + 1;
            // Nine asteroid frame tables: three sizes for each of the three level variants.
            // spawnEnemy and spawnSplashEnemy pick among them using levelVariant.
            Strings.largeAsteroidFrames0 = new int[8];
            Strings.mediumAsteroidFrames0 = new int[8];
            Strings.smallAsteroidFrames0 = new int[8];
            Strings.largeAsteroidFrames1 = new int[8];
            Strings.mediumAsteroidFrames1 = new int[8];
            Strings.smallAsteroidFrames1 = new int[8];
            Strings.largeAsteroidFrames2 = new int[8];
            Strings.mediumAsteroidFrames2 = new int[8];
            Strings.smallAsteroidFrames2 = new int[8];
            loadProgress[0] = loadProgress[0] + 1;
            for (int i = 0; i < 8; i++) {
                // Even slots take the first id of each pair and odd slots the second. For example,
                // slot 3 of largeAsteroidFrames0 gets id 1.
                int j = i % 2 == 0 ? 0 : 1;
                Strings.largeAsteroidFrames0[i] = Strings.prepareValue(0 + j);
                Strings.mediumAsteroidFrames0[i] = Strings.prepareValue(2 + j);
                Strings.smallAsteroidFrames0[i] = Strings.prepareValue(4 + j);
                Strings.largeAsteroidFrames1[i] = Strings.prepareValue(6 + j);
                Strings.mediumAsteroidFrames1[i] = Strings.prepareValue(8 + j);
                Strings.smallAsteroidFrames1[i] = Strings.prepareValue(10 + j);
                Strings.largeAsteroidFrames2[i] = Strings.prepareValue(12 + j);
                Strings.mediumAsteroidFrames2[i] = Strings.prepareValue(14 + j);
                Strings.smallAsteroidFrames2[i] = Strings.prepareValue(16 + j);
            }
            loadProgress[0] = loadProgress[0] + 1;
            // Two-frame tables for the bomb and for the six pickup kinds dropReward chooses
            // between. Kind k uses dropFramesKindk.
            Strings.bombFrames = new int[2];
            Strings.bombFrames[0] = Strings.prepareValue(44);
            Strings.bombFrames[1] = Strings.prepareValue(45);
            Strings.dropFramesKind2 = new int[2];
            Strings.dropFramesKind2[0] = Strings.prepareValue(46);
            Strings.dropFramesKind2[1] = Strings.prepareValue(47);
            Strings.dropFramesKind1 = new int[2];
            Strings.dropFramesKind1[0] = Strings.prepareValue(48);
            Strings.dropFramesKind1[1] = Strings.prepareValue(49);
            Strings.dropFramesKind4 = new int[2];
            Strings.dropFramesKind4[0] = Strings.prepareValue(50);
            Strings.dropFramesKind4[1] = Strings.prepareValue(51);
            loadProgress[0] = loadProgress[0] + 1;
            Strings.dropFramesKind3 = new int[2];
            Strings.dropFramesKind3[0] = Strings.prepareValue(52);
            Strings.dropFramesKind3[1] = Strings.prepareValue(53);
            Strings.dropFramesKind5 = new int[2];
            Strings.dropFramesKind5[0] = Strings.prepareValue(54);
            Strings.dropFramesKind5[1] = Strings.prepareValue(55);
            Strings.dropFramesKind0 = new int[2];
            Strings.dropFramesKind0[0] = Strings.prepareValue(56);
            Strings.dropFramesKind0[1] = Strings.prepareValue(57);
            loadProgress[0] = loadProgress[0] + 1;
            Strings.scoreLabel = Strings.prepareValue(131);
            loadProgress[0] = loadProgress[0] + 1;
            // The boss animation has three slots, and slots 0 and 1 are both prepared from id 23.
            Strings.bossFrames = new int[3];
            Strings.bossFrames[0] = Strings.prepareValue(23);
            Strings.bossFrames[1] = Strings.prepareValue(23);
            Strings.bossFrames[2] = Strings.prepareValue(24);
            loadProgress[0] = loadProgress[0] + 1;
            Strings.mapCell = Strings.prepareValue(21);
            loadProgress[0] = loadProgress[0] + 1;
            Strings.bombIcon = Strings.prepareValue(125);
            Strings.shieldIcon = Strings.prepareValue(126);
            Strings.prepareValue(127);
            Strings.energyLabel = Strings.prepareValue(129);
            loadProgress[0] = loadProgress[0] + 1;
            // shipFrames[r][i] gets id 64 + 3r + i, giving eight rows of three. For example, row
            // 2, column 1 is id 71.
            Strings.shipFrames = new int[8][3];
            for (int i = 0; i < 3; i++) {
                Strings.shipFrames[0][i] = Strings.prepareValue(64 + i);
                Strings.shipFrames[1][i] = Strings.prepareValue(67 + i);
                Strings.shipFrames[2][i] = Strings.prepareValue(70 + i);
                Strings.shipFrames[3][i] = Strings.prepareValue(73 + i);
                Strings.shipFrames[4][i] = Strings.prepareValue(76 + i);
                Strings.shipFrames[5][i] = Strings.prepareValue(79 + i);
                Strings.shipFrames[6][i] = Strings.prepareValue(82 + i);
                Strings.shipFrames[7][i] = Strings.prepareValue(85 + i);
            }
            loadProgress[0] = loadProgress[0] + 1;
            // Rows 0 and 1 get two ids each and row 2 gets three. onTimer sizes the boss spark
            // jitter from shotFrames[0][0].
            Strings.shotFrames = new int[3][3];
            for (int j = 0; j < 2; j++) Strings.shotFrames[0][j] = Strings.prepareValue(88 + j);
            for (int k = 0; k < 2; k++) Strings.shotFrames[1][k] = Strings.prepareValue(90 + k);
            for (int l = 0; l < 3; l++) Strings.shotFrames[2][l] = Strings.prepareValue(92 + l);
            loadProgress[0] = loadProgress[0] + 1;
            // Eight thrust frames from consecutive ids 95 to 102.
            Strings.thrustFrames = new int[8];
            for (int j = 0; j < 8; j++) Strings.thrustFrames[j] = Strings.prepareValue(95 + j);
            loadProgress[0] = loadProgress[0] + 1;
            Strings.livesIcon = Strings.prepareValue(130);
            // The counter has already been incremented fourteen times by this point, the same
            // value as loadProgress[1], so this leaves it at the final step.
            loadProgress[0] = loadProgress[1];
        } catch (Exception ex) {
            System.out.println("Exception lancee dans SplashScreen (prechargeDonnees) ! " + ex.getMessage());
        }

        // initSplash reads the asteroid and boss tables filled above, so it must run after the try
        // block.
        initSplash();
        super.preload();
        Gfx.loadMusic(MUSIC);
        Gfx.playMusic(MUSIC, true);
    }

    /**
     * Live actors: the boss, asteroids and pickups. In play the boss is added first after the list
     * is cleared, so element 0 is the boss while bossActive is set.
     */
    private Vector sprites;
    private Random random;

    /**
     * World size in pixels, used for wrap-around and for minimap scaling. It is twice the screen
     * on the splash and three background tiles in play.
     */
    public int worldWidth;
    public int worldHeight;
    private int[] splashDurations;

    private void initSplash() {
        // The splash world is twice the screen in each direction, so the boss, placed at (width,
        // height), sits at the world's midpoint.
        worldWidth = getWidth() << 1;
        worldHeight = getHeight() << 1;

        random = new Random();

        sprites = new Vector();
        splashDurations = new int[8];
        // Every splash enemy shares this array, which gives 100 ticks to each of the eight frames.
        for (int j = 0; j < 8; j++) splashDurations[j] = 100;

        Enemy splashBoss = new Enemy((byte) 3,
                getWidth(), getHeight(),
                3, Strings.bossFrames, splashDurations,
                true, true, 0, this);
        sprites.addElement(splashBoss);

        // Six decorative enemies: three of type 2 (small), one of type 0 (large) and two of type 1
        // (medium), following the type handling in spawnSplashEnemy.
        spawnSplashEnemy((byte) 2);
        spawnSplashEnemy((byte) 0);
        spawnSplashEnemy((byte) 1);
        spawnSplashEnemy((byte) 1);
        spawnSplashEnemy((byte) 2);
        spawnSplashEnemy((byte) 2);

        tick = 0;
        tickStep = 20;

        // One of ids 19 and 20 is picked for the background. All three tile slots get the same
        // pick, so shuffleTiles only varies which slot each grid cell points at.
        int k = randomInt(0, 1);
        Strings.backgroundTile = Strings.prepareValue(19 + k);

        Strings.backgroundTiles = new int[3];
        Strings.backgroundTiles[0] = Strings.prepareValue(19 + k);
        Strings.backgroundTiles[1] = Strings.prepareValue(19 + k);
        Strings.backgroundTiles[2] = Strings.prepareValue(19 + k);

        // Nine cells make the 3x3 tiled world. paintMenu reads only the first four of them.
        Strings.tileGrid = new int[9];
        shuffleTiles();
    }

    /**
     * Returns a value from min to max inclusive. nextInt() % n lies in -(n-1)..n-1, and abs folds
     * it into 0..n-1. For randomInt(1, 2), n is 2, so the result is 1 or 2. max must be at least
     * min, because when max + 1 - min is 0 the modulo throws ArithmeticException.
     */
    public final int randomInt(int min, int max) {
        return min + Math.abs(random.nextInt() % (max + 1 - min));
    }

    // places one decorative enemy at a random spot of the splash world
    private void spawnSplashEnemy(byte type) {
        // levelVariant starts at 0 and only setState changes it, so the splash shows whichever
        // variant was last rolled.
        int variant = this.levelVariant;
        // Both bounds are inclusive, so an enemy can start exactly on the far edge of the world.
        int x = randomInt(0, worldWidth);
        int y = randomInt(0, worldHeight);
        Enemy enemy;

        // Type 1 takes the medium frames, type 2 the small ones, and any other code the large
        // ones. Within each size, variants 0 and 1 have their own table and any other variant uses
        // the third.
        switch (type) {
            case 1: {
                int[] frames;
                switch (variant) {
                    case 0:
                        frames = Strings.mediumAsteroidFrames0;
                        break;
                    case 1:
                        frames = Strings.mediumAsteroidFrames1;
                        break;
                    default:
                        frames = Strings.mediumAsteroidFrames2;
                        break;
                }
                // Splash enemies use the shorter Enemy constructor with start tick 0 and share
                // splashDurations.
                enemy = new Enemy(type, x, y, 8, frames, this.splashDurations, true, false, 0, this);
                break;
            }

            case 2: {
                int[] frames;
                switch (variant) {
                    case 0:
                        frames = Strings.smallAsteroidFrames0;
                        break;
                    case 1:
                        frames = Strings.smallAsteroidFrames1;
                        break;
                    default:
                        frames = Strings.smallAsteroidFrames2;
                        break;
                }
                enemy = new Enemy(type, x, y, 8, frames, this.splashDurations, true, false, 0, this);
                break;
            }

            default: {
                int[] frames;
                switch (variant) {
                    case 0:
                        frames = Strings.largeAsteroidFrames0;
                        break;
                    case 1:
                        frames = Strings.largeAsteroidFrames1;
                        break;
                    default:
                        frames = Strings.largeAsteroidFrames2;
                        break;
                }
                enemy = new Enemy(type, x, y, 8, frames, this.splashDurations, true, false, 0, this);
                break;
            }
        }

        sprites.addElement(enemy);
    }

    /**
     * Screen-shake counter. -1 means idle and a positive value is the number of paints left to
     * shake. New shakes start only while it is negative. onGameOver sets it to 0, so the next
     * paint ends any running shake without moving the screen.
     */
    private int shakeTicks = -1;

    /**
     * Menu-side frame step: advances tick by tickStep and animates every splash actor with the new
     * value before running the base update.
     */
    public final byte update() {
        tick += tickStep;

        for (int j = 0; j < sprites.size(); j++)
            ((Actor) sprites.elementAt(j)).animate(tick, this);

        return super.update();
    }

    /**
     * Minimap size in pixels, kept across instances once paintGame computes it. A value of 0 means
     * it has not been computed yet.
     */
    private static int mapWidthPx = 0;
    private static int mapHeightPx = 0;

    /**
     * Toggled on each paint while energy is low, so the bar outline appears on every other paint.
     */
    private boolean blinkOn = false;

    /**
     * Level time in ticks. It is set to 120000 for each level and reduced by tickStep on each
     * playing call, which lasts 6000 calls at 20 per call. The clear bonus and the level-cleared
     * text treat each 1000 ticks as one second.
     */
    private int timeLeft;


    /**
     * Draws the splash backdrop and then the menu for the current baseState. Only the top-left 2x2
     * cells of tileGrid are used, and the right and lower cells are drawn only when the display is
     * wider or taller than one tile.
     */
    public final void paintMenu(Graphics g) {
        Strings.fillScreen(g, 0, 0, 0);

        final int imgW = Gfx.frameWidth(Strings.backgroundTile);
        final int imgH = Gfx.frameHeight(Strings.backgroundTile);

        Gfx.drawSprite(g, Strings.tileGrid[0], 0, 0, 0);

        if (BaseScreen.displayWidth > imgW)
            Gfx.drawSprite(g, Strings.tileGrid[1], imgW, 0, 0);

        if (BaseScreen.displayHeight > imgH)
            Gfx.drawSprite(g, Strings.tileGrid[2], 0, imgH, 0);

        if (BaseScreen.displayWidth > imgW && BaseScreen.displayHeight > imgH)
            Gfx.drawSprite(g, Strings.tileGrid[3], imgW, imgH, 0);

        // Splash actors are drawn before the menu so that the menu lies on top of them.
        for (int i = 0; i < sprites.size(); i++) {
            ((Actor) sprites.elementAt(i)).draw(g);
        }

        // baseState 1 to 3 defer to Menu.draw and 4 to the dialog. Any other value draws the menu
        // inline below and restores the caller's clip at the end.
        switch (baseState) {
            case 1:
            case 2:
            case 3:
                Menu.draw(g);
                return;

            case 4:
                BaseScreen.drawDialog(g);
                return;

            default:
                // Bit 2 of Menu.flags selects a single centred item with side arrows; otherwise
                // every item is listed. Bit 1 chooses centred text with a shadow instead of
                // left-aligned plain text.
                boolean centered = (Menu.flags & 2) != 0;

                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                // The clip is widened to the whole display so that arrows and highlights outside
                // the caller's region still draw. The saved clip is restored before returning.
                g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);

                int i = Menu.top;
                boolean isMultiline = (Menu.flags & 1) != 0;

                if (centered) {
                    boolean showArrows = false;
                    boolean leftArrow = false;

                    String s = Menu.itemLabels[Menu.selected];
                    int shapeWidth = Gfx.stringWidth(Menu.font, s);

                    // Arrows sit at the bottom of the line: the menu top plus the line height,
                    // minus the arrow size.
                    int arrowY = Menu.top + (Menu.lineHeight() - Menu.arrowSize);
                    int rightArrowX, leftArrowX;

                    if (isMultiline) {
                        int j1 = Menu.left + Menu.width / 2;

                        if (Menu.icons != null)
                            Gfx.drawIcon(g, Menu.icons[Menu.selected], j1, i + (Gfx.fontHeight(g.getFont()) >> 1));

                        Gfx.drawTextShadow(g, s, j1, i, Menu.colorR, Menu.colorG, Menu.colorB, Menu.textStyle);

                        // The label is centred, so the left arrow goes gap plus arrow size before
                        // the label start and the right arrow one gap past its end. For width 160,
                        // label 60, gap 4 and arrow 8, the label starts at left + 50, the right
                        // arrow base is left + 114 and the left arrow is at left + 38.
                        leftArrowX = Menu.left + (Menu.width - shapeWidth >> 1);
                        rightArrowX = leftArrowX + shapeWidth + Menu.gap;
                        leftArrowX -= Menu.arrowSize + Menu.gap;
                    } else {
                        // The left-aligned layout reserves room for the left arrow before the
                        // text. The right arrow base is two gaps and one arrow width past the end
                        // of the label.
                        int j1 = Menu.left + Menu.arrowSize + Menu.gap;

                        if (Menu.icons != null)
                            Gfx.drawIcon(g, Menu.icons[Menu.selected], j1, i + (Gfx.fontHeight(g.getFont()) >> 1));

                        Gfx.drawText(g, s, j1, i, Menu.colorR, Menu.colorG, Menu.colorB, Menu.textStyle);

                        leftArrowX = Menu.left;
                        rightArrowX = Menu.left + shapeWidth + (Menu.gap << 1) + Menu.arrowSize;
                    }

                    // Arrows appear only on a scrollable menu, and on each side only if a non-null
                    // label exists in that direction. Null entries therefore act as hidden items
                    // that neither count nor block.
                    if (Menu.scrollable) {
                        if (Menu.selected > 0)
                            for (int i1 = Menu.selected - 1; i1 >= 0; i1--)
                                if (Menu.itemLabels[i1] != null) {
                                    leftArrow = true;
                                    break;
                                }

                        if (Menu.selected < Menu.itemLabels.length - 1)
                            for (int j1 = Menu.selected + 1; j1 <= Menu.itemLabels.length - 1; j1++)
                                if (Menu.itemLabels[j1] != null) {
                                    showArrows = true;
                                    break;
                                }

                        if (leftArrow) {
                            Gfx.setColor(g, Menu.arrowOutlineR, Menu.arrowOutlineG, Menu.arrowOutlineB);
                            // Each arrow is drawn twice: an outline at full size, then a fill two
                            // pixels smaller shifted one pixel inward.
                            Menu.drawArrow(g, leftArrowX, arrowY, Menu.arrowSize, 2);
                            Gfx.setColor(g, Menu.arrowFillR, Menu.arrowFillG, Menu.arrowFillB);
                            Menu.drawArrow(g, leftArrowX + 1, arrowY, Menu.arrowSize - 2, 2);
                        }

                        if (showArrows) {
                            Gfx.setColor(g, Menu.arrowOutlineR, Menu.arrowOutlineG, Menu.arrowOutlineB);
                            Menu.drawArrow(g, rightArrowX + Menu.arrowSize, arrowY, Menu.arrowSize, 3);
                            Gfx.setColor(g, Menu.arrowFillR, Menu.arrowFillG, Menu.arrowFillB);
                            Menu.drawArrow(g, rightArrowX + Menu.arrowSize - 1, arrowY, Menu.arrowSize - 2, 3);
                        }
                    }
                } else {
                    // j2 is the y of the current item: the menu top plus the scroll offset. It
                    // grows by one line for each non-null item.
                    int j2 = i + Menu.scrollOffset;
                    boolean scrollUp = false;
                    boolean scrollDown = false;
                    boolean moreBelow = false;

                    int itemCount = Menu.itemLabels.length;
                    int itemH = Menu.lineHeight();

                    g.setFont(Menu.font);

                    for (int idx = 0; idx < itemCount; idx++) {
                        // The selected item uses Menu.icons and the other items use Menu.altIcons.
                        // An icon id of -1 means no icon is drawn.
                        short iconId = -1;

                        if (idx == Menu.selected) {
                            if (Menu.icons != null)
                                iconId = Menu.icons[idx];
                        } else {
                            if (Menu.altIcons != null)
                                iconId = Menu.altIcons[idx];
                        }

                        String s;
                        // Null labels are skipped before j2 advances, so hidden items take no
                        // vertical space.
                        if ((s = Menu.itemLabels[idx]) == null)
                            continue;

                        int rgbR, rgbG, rgbB;

                        if (idx == Menu.selected) {
                            rgbR = Menu.selectedColorR;
                            rgbG = Menu.selectedColorG;
                            rgbB = Menu.selectedColorB;

                            // A selected item starting above the menu top sets scrollUp, and one
                            // whose line would pass the bottom sets scrollDown. Both are applied
                            // to the offset after the loop.
                            if (j2 < i)
                                scrollUp = true;
                            else if (j2 >= Menu.top + Menu.height - itemH)
                                scrollDown = true;
                        } else {
                            // Any unselected item whose line falls past the bottom marks that more
                            // items lie below.
                            if (j2 >= Menu.top + Menu.height - itemH)
                                moreBelow = true;

                            if (idx == Menu.hintIndex) {
                                rgbR = Menu.hintColorR;
                                rgbG = Menu.hintColorG;
                                rgbB = Menu.hintColorB;
                            } else {
                                rgbR = Menu.colorR;
                                rgbG = Menu.colorG;
                                rgbB = Menu.colorB;
                            }
                        }

                        // Disabled items are forced to grey 0x80, overriding the selected and hint
                        // colours. A selected multiline item is then set to white over its
                        // highlight.
                        if (Menu.disabled != null && Menu.disabled[idx]) {
                            rgbR = 0x80;
                            rgbG = 0x80;
                            rgbB = 0x80;
                        }

                        if (isMultiline) {
                            int j5 = Menu.left + Menu.width / 2;

                            if (iconId >= 0)
                                Gfx.drawIcon(g, iconId, j5, j2 + (Gfx.fontHeight(g.getFont()) >> 1));

                            if (idx == Menu.selected) {
                                int k1 = Gfx.fontHeight(g.getFont());
                                int l1;

                                // The highlight padding l1 is half the spare display width, capped
                                // at 20, or reduced by 2 when it is between 3 and 20. For a
                                // display of 176 and a label of 100, it is 38 and is capped to 20.
                                // For a label of 160, it is 8 and becomes 6.
                                if ((l1 = (BaseScreen.displayWidth - Gfx.stringWidth(g.getFont(), s)) >> 1) > 20)
                                    l1 = 20;
                                else if (l1 > 2)
                                    l1 -= 2;

                                // A selected multiline item gets a white rounded box with the font
                                // height as its corner size, then a blue box one pixel smaller
                                // inside it. The fillRect calls square off the top-left and
                                // bottom-right corners of each box.
                                g.setColor(0xffffff);
                                g.fillRoundRect(j5 - (Gfx.stringWidth(g.getFont(), s) >> 1) - l1, (j2 - 1) - 2, Gfx.stringWidth(g.getFont(), s) + (l1 << 1), Gfx.fontHeight(g.getFont()) + 2, k1, k1);
                                g.fillRect(j5 - (Gfx.stringWidth(g.getFont(), s) >> 1) - l1, (j2 - 1) - 2, k1 >> 1, k1 >> 1);
                                g.fillRect(
                                        ((j5 - (Gfx.stringWidth(g.getFont(), s) >> 1)) - l1) + Gfx.stringWidth(g.getFont(), s) + (l1 << 1) - (k1 >> 1),
                                        ((j2 - 1) + Gfx.fontHeight(g.getFont())) + 2 - (k1 >> 1) - 2,
                                        k1 >> 1,
                                        k1 >> 1);

                                g.setColor(0x085bd5);
                                g.fillRoundRect(j5 - (Gfx.stringWidth(g.getFont(), s) >> 1) - (l1 - 1),
                                        j2 - 2,
                                        Gfx.stringWidth(g.getFont(), s) + (l1 - 1 << 1),
                                        Gfx.fontHeight(g.getFont()),
                                        k1,
                                        k1);
                                g.fillRect(j5 - (Gfx.stringWidth(g.getFont(), s) >> 1) - (l1 - 1),
                                        j2 - 2,
                                        k1 >> 1,
                                        k1 >> 1);
                                g.fillRect(
                                        ((j5 - (Gfx.stringWidth(g.getFont(), s) >> 1)) - (l1 - 1)) + Gfx.stringWidth(g.getFont(), s) + (l1 - 1 << 1) - (k1 >> 1),
                                        (j2 + Gfx.fontHeight(g.getFont())) - (k1 >> 1) - 2,
                                        k1 >> 1,
                                        k1 >> 1);

                                rgbR = 0xff;
                                rgbG = 0xff;
                                rgbB = 0xff;
                            }

                            Gfx.drawTextShadow(g, s, j5, j2, rgbR, rgbG, rgbB, Menu.textStyle);

                            if (Menu.disabled != null && Menu.disabled[idx] && Menu.badgeIcon >= 0)
                                Gfx.drawIcon(g, Menu.badgeIcon, j5, j2 + (Gfx.fontHeight(g.getFont()) >> 1));
                        } else {
                            int iconX = Menu.left;

                            if (iconId >= 0)
                                Gfx.drawIcon(g, iconId, iconX, j2 + (Gfx.fontHeight(g.getFont()) >> 1));

                            Gfx.drawText(g, s, Menu.left, j2, rgbR, rgbG, rgbB, Menu.textStyle);

                            if (Menu.disabled != null && Menu.disabled[idx] && Menu.badgeIcon >= 0)
                                Gfx.drawIcon(g, Menu.badgeIcon, iconX, j2 + (Gfx.fontHeight(g.getFont()) >> 1));
                        }

                        j2 += itemH;
                    }

                    // Scrolling moves half a line per paint, and at least one pixel, so the
                    // selection glides into view over several frames. For an itemH of 16, that is
                    // 8 pixels per paint.
                    int k2 = itemH >> 1;
                    if (k2 <= 0)
                        k2 = 1;

                    if (scrollUp)
                        Menu.scrollOffset += k2;
                    else if (scrollDown)
                        Menu.scrollOffset -= k2;

                    // Despite its name, this local holds the x of the scroll arrows, at the right
                    // edge of the menu.
                    int arrowFillR = Menu.left + Menu.width - Menu.arrowSize - 1;

                    // The up arrow shows once the content has been scrolled up, and only for
                    // scrollable menus. The down arrow uses moreBelow with the opposite scrollable
                    // test.
                    if (Menu.scrollOffset < 0 && Menu.scrollable) {
                        int arrowY = Menu.top + 1;
                        Gfx.setColor(g, Menu.arrowOutlineR, Menu.arrowOutlineG, Menu.arrowOutlineB);
                        Menu.drawArrow(g, arrowFillR, arrowY, Menu.arrowSize, 0);
                        Gfx.setColor(g, Menu.arrowFillR, Menu.arrowFillG, Menu.arrowFillB);
                        Menu.drawArrow(g, arrowFillR, arrowY + 1, Menu.arrowSize - 2, 0);
                    }

                    if (moreBelow && !Menu.scrollable) {
                        int arrowY = Menu.top + Menu.height - 2;
                        Gfx.setColor(g, Menu.arrowOutlineR, Menu.arrowOutlineG, Menu.arrowOutlineB);
                        Menu.drawArrow(g, arrowFillR, arrowY, Menu.arrowSize, 1);
                        Gfx.setColor(g, Menu.arrowFillR, Menu.arrowFillG, Menu.arrowFillB);
                        Menu.drawArrow(g, arrowFillR, arrowY - 1, Menu.arrowSize - 2, 1);
                    }

                }

                g.setClip(clipX, clipY, clipW, clipH);
                return;
        }
    }

    /**
     * Releases the three background tile handles that initSplash or startGame prepared.
     */
    public final void onUnload() {
        super.onUnload();
        for (int i = 0; i < 3; i++) Gfx.release(Strings.backgroundTiles[i]);
    }

    /**
     * Ticks added per update or onTimer call. initSplash and startGame both set it to 20.
     */
    private int tickStep;
    /**
     * Current game state, one of the constants below. startGame sets it to -1 while setting up.
     */
    private int state;

    private static final int STATE_PLAYING = 1;
    private static final int STATE_LEVEL_READY = 2;
    private static final int STATE_GAME_OVER = 3;
    private static final int STATE_RESTART = 4;

    /**
     * Accumulates tickStep during play and is reset by setState.
     */
    private int stateTicks;
    /**
     * Direction flags rebuilt on each onTimer call. At most one of them is true, chosen in the
     * order up, down, left, right.
     */
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * True from a fatal contact until the 1500-tick respawn delay ends. While set, it blocks
     * movement, firing, teleport and bombs.
     */
    private boolean playerHit;
    public Player player;

    public int screenWidth;
    public int screenHeight;
    /**
     * Pixel offset of the first background tile, in the range (-tileW, 0], taken from -view % tile
     * size.
     */
    private int offsetX;
    private int offsetY;
    /**
     * World coordinate of the screen's top-left corner. paintGame derives the tile cells from it.
     */
    public int viewX;
    public int viewY;
    /**
     * The current level's boss. The timed spawns and spawnEnemy type 0 rely on it being non-null
     * until the death sequence clears it.
     */
    private Enemy boss;
    /**
     * Counts asteroids for the spawn cap of 20: splits add to it and kills subtract from it.
     */
    private int spawnCount;
    private Vector bullets;
    private Vector effects;
    /**
     * Tick at which level-ready began. It is 0 while setState runs, and both the intro text and
     * the start of play wait for it to be non-zero.
     */
    private int stateStart;
    /**
     * Tick at which level-cleared or game-over began. The 1000-tick timers of those states run
     * from it.
     */
    private int timerStart;
    private int hitTick;
    /**
     * Tick of the last boss spawn or kill. The next timed spawn waits spawnInterval ticks after
     * it.
     */
    private int lastSpawnTick;
    private int spawnInterval;
    /**
     * True during the boss death sequence, which throws sparks every 125 ticks and removes the
     * boss after 3000.
     */
    private boolean bossActive;
    private int bossStartTick;
    private int bossHitTick;
    /**
     * Static, so the pause flag is shared with other code. startGame clears it.
     */
    public static boolean paused;

    private int[] pickupFrames;
    private int[] slowDurations;
    private int[] effectDurations;
    private int[] smallAsteroidDurations;
    private int[] mediumAsteroidDurations;
    private int[] largeAsteroidDurations;
    /**
     * Percent weights for dropReward kinds 0 to 6, summing to 100. Kind 6 means no drop.
     */
    private int[] dropWeights;
    /**
     * Wall-clock time of the previous onTimer step. frameDeltaMillis is the gap between steps,
     * capped at FRAME_SLICE_MS.
     */
    private static long lastFrameMillis = 0L;
    private static long frameDeltaMillis = 0L;

    private static final int TILES_PER_ROW = 3;

    /**
     * Set when onTimer runs a step and cleared when paintGame finishes, so game logic never runs
     * ahead of the screen.
     */
    private boolean paintPending = false;

    /**
     * Loads the effect frames, builds the lists, tables and player, then sets up the first level.
     * step records progress for the error message if anything throws, and super.startGame runs
     * either way.
     */
    public final void startGame() {
        int step = 0;
        this.state = -1;
        try {
            paused = false;
            step = 1;
            // Explosion and debris frames use the same ids, 27 to 32. Sparks use ids 58 to 63.
            Strings.explosionFrames = new int[6];
            Strings.sparkFrames = new int[6];
            Strings.debrisFrames = new int[6];
            for (int k1 = 0; k1 < 6; k1++) {
                Strings.explosionFrames[k1] = Strings.prepareValue(27 + k1);
                Strings.debrisFrames[k1] = Strings.prepareValue(27 + k1);
                Strings.sparkFrames[k1] = Strings.prepareValue(58 + k1);
            }

            step = 2;
            this.screenWidth = getWidth();
            this.screenHeight = getHeight();

            this.random = new Random();
            this.sprites = new Vector();
            this.effects = new Vector();

            // Cumulative ranges for a roll of 0..100: kind 0 up to 9, kind 1 up to 23, kind 2 up
            // to 31, kind 3 up to 42, kind 4 up to 49, kind 5 exactly 50, and kind 6 up to 100.
            this.dropWeights = new int[7];
            this.dropWeights[0] = 9;
            this.dropWeights[1] = 14;
            this.dropWeights[2] = 8;
            this.dropWeights[3] = 11;
            this.dropWeights[4] = 7;
            this.dropWeights[5] = 1;
            this.dropWeights[6] = 50;

            // Per-frame durations: effects 20 ticks, small asteroids 50, medium 100 and large 200.
            this.effectDurations = new int[6];
            for (int k1 = 0; k1 < 6; k1++) effectDurations[k1] = 20;

            this.smallAsteroidDurations = new int[8];
            for (int k1 = 0; k1 < 8; k1++) smallAsteroidDurations[k1] = 50;

            this.mediumAsteroidDurations = new int[8];
            for (int k1 = 0; k1 < 8; k1++) mediumAsteroidDurations[k1] = 100;

            this.largeAsteroidDurations = new int[8];
            for (int k1 = 0; k1 < 8; k1++) largeAsteroidDurations[k1] = 200;

            this.player = new Player(0, 0, 3,
                    Strings.thrustFrames,
                    Strings.shotFrames,
                    Strings.shipFrames,
                    500, 100, this);

            // The initial view centres the player on the display. It is recomputed on each playing
            // step.
            this.viewX = player.posX - BaseScreen.displayWidth / 2;
            this.viewY = player.posY - BaseScreen.displayHeight / 2;

            // Background offset: a negative start is shifted up by one tile, then negated modulo
            // the tile size. With posX 0, a screen of 176 and a tile of 128, -88 becomes 40,
            // giving an offsetX of -40.
            this.offsetX = player.posX - getWidth() / 2;
            if (offsetX < 0) offsetX += Gfx.frameWidth(Strings.backgroundTile);

            this.offsetY = player.posY - getHeight() / 2;
            if (offsetY < 0) offsetY += Gfx.frameHeight(Strings.backgroundTile);

            this.offsetX = -offsetX % Gfx.frameWidth(Strings.backgroundTile);
            this.offsetY = -offsetY % Gfx.frameHeight(Strings.backgroundTile);

            this.bullets = new Vector();
            step = 3;

            // Releases ids 0 to 17, each four times, since j2 alternates over eight passes.
            // spawnEnemy prepares the chosen variant's ids again each time it creates a type 0
            // enemy.
            for (int k1 = 0; k1 < 8; k1++) {
                int j2 = k1 % 2 == 0 ? 0 : 1;
                Gfx.release(j2 + 0);
                Gfx.release(j2 + 2);
                Gfx.release(j2 + 4);
                Gfx.release(j2 + 6);
                Gfx.release(j2 + 8);
                Gfx.release(j2 + 10);
                Gfx.release(j2 + 12);
                Gfx.release(j2 + 14);
                Gfx.release(j2 + 16);
            }

            tick = 1;
            stateTicks = 0;
            // The world is three background tiles across and three down, matching the 3x3 tileGrid
            // that paintGame wraps over.
            worldWidth = 3 * Gfx.frameWidth(Strings.backgroundTile);
            worldHeight = 3 * Gfx.frameHeight(Strings.backgroundTile);

            // setState(LEVEL_READY) builds the first level's boss and asteroids. It sleeps 500 ms
            // and needs sprites, effects, bullets and player to exist already.
            player.reset(0, false);
            setState(STATE_LEVEL_READY);
            this.tickStep = 20;

            lastFrameMillis = System.currentTimeMillis();

            // The clock restarts at 0 after setState stored stateStart as 1. The level intro then
            // waits until tick passes 501.
            tick = 0;

            int k = randomInt(0, 1);
            Strings.backgroundTile = Strings.prepareValue(19 + k);

            Strings.backgroundTiles = new int[TILES_PER_ROW];
            Strings.backgroundTiles[0] = Strings.prepareValue(19 + k);
            Strings.backgroundTiles[1] = Strings.prepareValue(19 + k);
            Strings.backgroundTiles[2] = Strings.prepareValue(19 + k);

            Strings.tileGrid = new int[9];
            shuffleTiles();

            // Music restarts here only when sound is on, whereas preload always plays it.
            if (Strings.soundOn) {
                Gfx.loadMusic(MUSIC);
                Gfx.playMusic(MUSIC, true);
            }
        } catch (Exception ex) {
            System.out.println("Exception lancee dans GameScreen (construct) ! "
                    + ex.getMessage() + " debug: " + step);
        }
        super.startGame();
    }

    // fills the 3x3 background grid, tile 0 appears at most once
    private void shuffleTiles() {
        // Before any 0 has been drawn, each cell has a 1 in 3 chance of slot 0. After that, later
        // cells draw from slots 1 and 2 only.
        boolean alreadyChanged = false;

        for (int i = 0; i < Strings.tileGrid.length; i++) {
            int srcIdx;

            if (alreadyChanged) srcIdx = randomInt(1, 2);
            else srcIdx = randomInt(0, 2);

            Strings.tileGrid[i] = Strings.backgroundTiles[srcIdx];

            if (srcIdx == 0) alreadyChanged = true;
        }
    }

    private static final long FRAME_SLICE_MS = 150L;

    /**
     * True while any key in mask is held down.
     */
    private static boolean isKeyHeld(int mask) {
        return (BaseScreen.keysPressed & mask) != 0;
    }

    /**
     * True only for keys newly pressed, per BaseScreen.keysJustPressed.
     */
    private static boolean isKeyPressed(int mask) {
        return (BaseScreen.keysJustPressed & mask) != 0;
    }

    /**
     * Records the score in the top three, saves the level and total score, releases the background
     * and cancels the shake before running the base handler.
     */
    public final void onGameOver() {
        for (int i = 0; i < 3; i++) {
            // Inserts into the descending table: the first lower entry and everything after it
            // shift down one place, and the last entry falls off. For {500, 300, 100} and a score
            // of 400, i is 1 and the table becomes {500, 400, 300}. A score equal to an entry does
            // not displace it.
            if (player.score > Strings.highScores[i]) {
                System.arraycopy(Strings.highScores, i, Strings.highScores, i + 1, 3 - i - 1);
                Strings.highScores[i] = player.score;
                break;
            }
        }

        Strings.savedLevel = player.level;
        Strings.totalScore = player.totalScore;
        Gfx.saveProgress();
        for (int i = 0; i < TILES_PER_ROW; i++)
            Gfx.release(Strings.backgroundTiles[i]);

        // 0 rather than -1, so the next paint skips the shake, undoes a zero translation and then
        // sets the counter back to idle.
        shakeTicks = 0;
        super.onGameOver();
    }

    private boolean minimapVisible = true;

    /**
     * When paused in play, draws only the pause prompt. Otherwise it draws the shaken background,
     * the actors for the state, the overlays and the HUD. Any exception is printed and
     * paintPending is still cleared, so onTimer keeps stepping.
     */
    public final void paintGame(Graphics g) {
        super.paintGame(g);

        try {
            if (paused && state == STATE_PLAYING) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());

                // The prompt is wrapped to the line width and centred vertically as a block, with
                // the first line at half the height minus half the block height.
                String[] lines = Menu.wrap(Gfx.getText(Strings.backToMenuQuestions), BaseScreen.lineWidth, BaseScreen.font);
                for (int i = 0; i < lines.length; i++) {
                    Gfx.drawCenteredText(g, lines[i],
                            (BaseScreen.displayHeight >> 1) - (lines.length * Gfx.fontHeight(BaseScreen.font) / 2) + i * Gfx.fontHeight(BaseScreen.font),
                            255, 255, 255, 0);
                }

                // Clearing the flag here lets onTimer run while paused, so it can read the resume
                // and quit keys.
                paintPending = false;
                return;
            }

            int shakeX = 0;
            int shakeY = 0;
            // The shake decrements once per paint and moves 3 px diagonally in a pattern picked by
            // shakeTicks % 4: 0 down-right, 1 down-left, 2 up-right and 3 up-left.
            if (shakeTicks > 0) {
                shakeTicks--;

                if (shakeTicks % 4 == 0) {
                    shakeX = shakeY = 3;
                } else if (shakeTicks % 4 == 1) {
                    shakeX = -3;
                    shakeY = 3;
                } else if (shakeTicks % 4 == 2) {
                    shakeX = 3;
                    shakeY = -3;
                } else {
                    shakeX = -3;
                    shakeY = -3;
                }
                g.translate(shakeX, shakeY);
            }

            int tileW = Gfx.frameWidth(Strings.backgroundTile);
            int tileH = Gfx.frameHeight(Strings.backgroundTile);
            // The grid column and row of the top-left tile come from the view position. The cell
            // index is col + row * 3, and neighbours wrap with % 3 so the 3x3 world repeats. For a
            // tile of 128 and viewX 300, col is 2, offsetX is -44 and the next column is cell 0 at
            // x 84.
            int tileCol = viewX / Gfx.frameWidth(Strings.tileGrid[0]);
            int tileRow = viewY / Gfx.frameHeight(Strings.tileGrid[0]);

            Gfx.drawSprite(g, Strings.tileGrid[tileCol + tileRow * 3], offsetX, offsetY, 0);

            int nextX;
            // Each further column or row is drawn only when it starts inside the display, so at
            // most three tiles are drawn per axis.
            if ((nextX = offsetX + tileW) < BaseScreen.displayWidth) {
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 1) % 3 + tileRow * 3], nextX, offsetY, 0);
            }

            int nextY;
            if ((nextY = offsetY + tileH) < BaseScreen.displayHeight) {
                Gfx.drawSprite(g, Strings.tileGrid[tileCol + (tileRow + 1) % 3 * 3], offsetX, nextY, 0);
            }

            if (nextX < BaseScreen.displayWidth && nextY < BaseScreen.displayHeight) {
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 1) % 3 + (tileRow + 1) % 3 * 3], nextX, nextY, 0);
            }

            int thirdX;
            // The third column also draws the row below it, and the third row also draws the next
            // column. The far corner tile is drawn last, when both a third column and a third row
            // are needed.
            if ((thirdX = offsetX + tileW * 2) < BaseScreen.displayWidth) {
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 2) % 3 + tileRow * 3], thirdX, offsetY, 0);
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 2) % 3 + (tileRow + 1) % 3 * 3], thirdX, offsetY + tileH, 0);
            }

            int thirdY;
            if ((thirdY = offsetY + tileH * 2) < BaseScreen.displayHeight) {
                Gfx.drawSprite(g, Strings.tileGrid[tileCol + (tileRow + 2) % 3 * 3], offsetX, thirdY, 0);
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 1) % 3 + (tileRow + 2) % 3 * 3], offsetX + tileW, thirdY, 0);
            }

            if (thirdX < BaseScreen.displayWidth && thirdY < BaseScreen.displayHeight) {
                Gfx.drawSprite(g, Strings.tileGrid[(tileCol + 2) % 3 + (tileRow + 2) % 3 * 3], thirdX, thirdY, 0);
            }

            // Playing and level-cleared draw the full scene. Game over draws only the effects and
            // its text. Level-ready shows just the background here.
            switch (state) {
                case STATE_PLAYING:
                case STATE_RESTART: {
                    for (int i5 = 0; i5 < sprites.size(); i5++) {
                        ((Actor) sprites.elementAt(i5)).draw(g);
                    }

                    // Drawing order sets the layering: asteroids and pickups first, then the
                    // player, the bullets, and the effects on top.
                    player.draw(g);

                    for (int k5 = 0; k5 < bullets.size(); k5++) {
                        AnimatedSprite bullet = (AnimatedSprite) bullets.elementAt(k5);
                        bullet.draw(g);
                    }

                    for (int l5 = 0; l5 < effects.size(); l5++) {
                        Actor effect = (Actor) effects.elementAt(l5);
                        effect.draw(g);
                    }

                    // minimap
                    if (minimapVisible) {
                        // Minimap size is computed once, as ten map cells on each side, and
                        // cached in the static fields.
                        if (mapWidthPx == 0) mapWidthPx = mapHeightPx = 10 * Gfx.frameWidth(Strings.mapCell);

                        // The minimap grid is 10x10 cells, starting at (20, 20).
                        int offX = 20;
                        int offY = 20;
                        for (int j2 = 0; j2 < 10; j2++) {
                            for (int k2 = 0; k2 < 10; k2++) {
                                Gfx.drawSprite(g, Strings.mapCell, offX, offY, 0);
                                offX += Gfx.frameWidth(Strings.mapCell);
                            }

                            offX = 20;
                            offY += Gfx.frameHeight(Strings.mapCell);
                        }

                        // Pickups are skipped, and every other actor is treated as an Enemy.
                        for (int n = 0; n < sprites.size(); n++) {
                            Actor actor = (Actor) sprites.elementAt(n);
                            if (actor.isCollectible()) continue;
                            Enemy enemy = (Enemy) actor;

                            // World positions scale to the map. With a 60-pixel map in a 384-pixel
                            // world, posX 192 maps to 30 and is drawn at x 50.
                            int mx = enemy.posX * mapWidthPx / worldWidth;
                            int my = enemy.posY * mapHeightPx / worldHeight;

                            // Asteroid dots are 2x2 and the boss dot is 4x4. Both are clamped to
                            // stay one pixel inside each map edge.
                            switch (enemy.kind) {
                                case 0:
                                case 1:
                                case 2:
                                    if (mx + 2 >= mapWidthPx) mx = mapWidthPx - 2 - 1;
                                    else if (mx <= 0) mx = 1;

                                    if (my + 2 >= mapHeightPx) my = mapHeightPx - 2 - 1;
                                    else if (my <= 0) my = 1;

                                    g.setColor(0xff0000);
                                    g.fillRect(mx + 20, my + 20, 2, 2);
                                    break;

                                case 3:
                                    if (mx + 4 >= mapWidthPx) mx = mapWidthPx - 4 - 1;
                                    else if (mx <= 0) mx = 1;

                                    if (my + 4 >= mapHeightPx) my = mapHeightPx - 4 - 1;
                                    else if (my <= 0) my = 1;

                                    g.setColor(46589);
                                    g.fillRect(mx + 20, my + 20, 4, 4);
                                    break;

                                default:
                                    break;
                            }
                        }

                        // The player dot is 3x3 and gets the same clamping after being offset by
                        // the map origin.
                        int px = player.posX * mapWidthPx / worldWidth + 20;
                        int py = player.posY * mapHeightPx / worldHeight + 20;

                        if (px + 3 >= mapWidthPx + 20) px = mapWidthPx + 20 - 3 - 1;
                        else if (px <= 20) px = 21;

                        if (py + 3 >= mapHeightPx + 20) py = mapHeightPx + 20 - 3 - 1;
                        else if (py <= 20) py = 21;

                        g.setColor(0xffffff);
                        g.fillRect(px, py, 3, 3);

                        // A one-pixel mark beside the dot shows facing. 0 is above the centre and
                        // the values go clockwise: 2 is to the right, 4 below and 6 to the left,
                        // with odd values at the corners.
                        switch (player.facing) {
                            case 0:
                                g.drawLine(px + 1, py - 1, px + 1, py - 1);
                                break;

                            case 1:
                                g.drawLine(px + 3, py - 1, px + 3, py - 1);
                                break;

                            case 2:
                                g.drawLine(px + 3, py + 1, px + 3, py + 1);
                                break;

                            case 3:
                                g.drawLine(px + 3, py + 3, px + 3, py + 3);
                                break;

                            case 4:
                                g.drawLine(px + 1, py + 3, px + 1, py + 3);
                                break;

                            case 5:
                                g.drawLine(px - 1, py + 3, px - 1, py + 3);
                                break;

                            case 6:
                                g.drawLine(px - 1, py + 1, px - 1, py + 1);
                                break;

                            case 7:
                                g.drawLine(px - 1, py - 1, px - 1, py - 1);
                                break;

                            default:
                                break;
                        }
                    }

                    break;
                }

                case STATE_GAME_OVER:
                    for (int i6 = 0; i6 < effects.size(); i6++) {
                        ((Actor) effects.elementAt(i6)).draw(g);
                    }

                    Gfx.drawText(g, "GAME OVER", getWidth() - BaseScreen.font.stringWidth("GAME OVER") >> 1, getHeight() >> 1, 255, 255, 0, 0);
                    break;

                default:
                    break;
            }

            // Undoes the shake translation. Once the counter has reached 0, the shake is finished
            // and set back to idle.
            if (shakeTicks >= 0) {
                g.translate(-shakeX, -shakeY);
                if (shakeTicks == 0)
                    shakeTicks = -1;
            }

            // The level-cleared banner sits in the upper part and the time bonus at three quarters
            // of the height. timeLeft / 1000 shows whole seconds, so 45730 shows as 45s.
            if (state == STATE_RESTART) {
                Gfx.drawText(g, "LEVEL", (getWidth() - BaseScreen.font.stringWidth("LEVEL")) / 2, (BaseScreen.displayHeight - BaseScreen.font.getHeight() >> 2) - BaseScreen.font.getHeight(), 255, 255, 0, 0);
                Gfx.drawText(g, "CLEARED", (getWidth() - BaseScreen.font.stringWidth("CLEARED")) / 2, (BaseScreen.displayHeight - BaseScreen.font.getHeight() >> 2) + 4, 255, 255, 0, 0);
                g.setColor(16777215);
                Gfx.drawCenteredText(g, Gfx.getText(Strings.timeBonusLabels), BaseScreen.displayHeight * 3 / 4, 255, 255, 255, 0);
                Gfx.drawCenteredText(g, (new StringBuffer()).append(Integer.toString(timeLeft / 1000)).append("s X 1000Pts").toString(), (BaseScreen.displayHeight * 3) / 4 + BaseScreen.font.getHeight(), 255, 255, 255, 0);
            }

            // The level number appears only once stateStart is set, after setState's setup.
            if (state == STATE_LEVEL_READY && stateStart > 0) {
                String levelText = Integer.toString(player.level);
                Gfx.drawText(g, "LEVEL", (getWidth() - BaseScreen.font.stringWidth("LEVEL")) / 2, BaseScreen.displayHeight >> 1, 255, 255, 0, 0);
                Gfx.drawText(g, levelText, (getWidth() - BaseScreen.font.stringWidth(levelText)) / 2, (BaseScreen.displayHeight >> 1) + Strings.font.getHeight() + 5, 255, 255, 0, 0);
            }

            // The score row sits below the energy label. k6 is then reused as the x of the lives
            // icon.
            int k6 = Gfx.frameHeight(Strings.energyLabel) + 4;
            Gfx.drawSprite(g, Strings.scoreLabel, 1, k6 + 1, 0);
            String scoreText = Integer.toString(player.score);
            // The score is padded with zero digits to nine places, so 1250 draws five zeros
            // followed by 1250.
            drawNumber(g, Strings.digitFrames, 1 + Gfx.frameWidth(Strings.scoreLabel), k6 + 1, scoreText, 9 - scoreText.length());

            k6 = BaseScreen.displayWidth - Gfx.frameWidth(Strings.livesIcon) - Gfx.frameWidth(Strings.digitFrames[0]) - 1;
            Gfx.drawSprite(g, Strings.livesIcon, k6, 1, 0);
            // Lives are drawn as a single digit sprite indexed by Player.lives, right-aligned to
            // the screen.
            Gfx.drawSprite(g, Strings.digitFrames[Player.lives], getWidth() - Gfx.frameWidth(Strings.digitFrames[0]), 1, 0);
            Gfx.drawSprite(g, Strings.energyLabel, 1, 1, 0);
            // The bar spans from past the energy label to four pixels before the lives icon. Its
            // dark background is drawn before the fill.
            int barWidth = k6 - Gfx.frameWidth(Strings.energyLabel) - 4;
            g.setColor(36694);
            g.fillRect(Gfx.frameWidth(Strings.energyLabel) + 2, 3, barWidth, 4);

            // Energy from 1 to 32 blinks an outline and turns the fill red. Energy of 0, or of 33
            // and above, uses the normal colour.
            if (player.energy < 33 && player.energy > 0) {
                blinkOn = !blinkOn;
                if (blinkOn) {
                    g.setColor(16777215);
                    g.drawRect(Gfx.frameWidth(Strings.energyLabel) + 2, 3, barWidth, 3);
                }

                g.setColor(16711680);
            } else {
                g.setColor(65138);
            }

            // Bar fill is proportional to energy out of 100. For example, energy 50 with barWidth 104
            // fills 50 pixels.
            g.fillRect(Gfx.frameWidth(Strings.energyLabel) + 4, 4, (player.energy * (barWidth - 4)) / 100, 2);

            // The shield and bomb icons sit under the lives row: the bomb at the right edge and
            // the shield to the left of the bomb's width.
            int iconY = Gfx.frameHeight(Strings.livesIcon) + 3;
            if (player.hasShield)
                Gfx.drawSprite(g, Strings.shieldIcon, getWidth() - Gfx.frameWidth(Strings.bombIcon) - Gfx.frameWidth(Strings.shieldIcon) - 3, iconY + 1, 0);
            if (player.hasBomb)
                Gfx.drawSprite(g, Strings.bombIcon, getWidth() - Gfx.frameWidth(Strings.bombIcon) - 1, iconY + 1, 0);
        } catch (Exception ex) {
            System.out.println("Exception lancee dans GameScreen (paint) ! " + ex.getMessage());
        }

        paintPending = false;
    }

    /**
     * Runs one logic step: input, clock, then the work for the current state. It returns 0 while
     * paused or when skipped. It returns 2 when soft-left is pressed while paused in play or on
     * the game-over screen. Otherwise it returns the base result.
     */
    public final byte onTimer() {
        // Skips the step when the previous one has not been painted yet.
        if (paintPending) return 0;
        paintPending = true;

        try {
            if (state == STATE_PLAYING) {
                // While paused, soft-right closes the prompt, reopens the resume menu, unpauses,
                // clears the keys and restarts the saved track. Soft-left returns 2, and any other
                // input is ignored.
                if (paused) {
                    if (isKeyPressed(BIT_SOFT_RIGHT)) {
                        BaseScreen.closeMenu();
                        Menu.reset();
                        BaseScreen.openMenu(MENU_RESUME);
                        paused = !paused;

                        BaseScreen.clearKeys();
                        if (BaseScreen.currentMusic != -1)
                            Gfx.playMusic(BaseScreen.currentMusic, BaseScreen.musicLoop);

                        return 0;
                    }

                    if (isKeyPressed(BIT_SOFT_LEFT))
                        return 2;

                    return 0;
                }
            }

            // The direction flags are rebuilt on every step. Up and down follow held keys, while
            // left and right act once per press because their bits are cleared from
            // BaseScreen.keyState. The shifted BIT_DIGIT masks add alternate keys for each
            // direction.
            upHeld = downHeld = leftHeld = rightHeld = false;

            if (isKeyHeld(BIT_UP | (BIT_DIGIT << 2))) {
                upHeld = true;
            } else if (isKeyHeld(BIT_DOWN | (BIT_DIGIT << 8))) {
                downHeld = true;
            } else if (isKeyPressed(BIT_LEFT | (BIT_DIGIT << 4))) {
                BaseScreen.keyState = BaseScreen.keyState & ~(BIT_DIGIT << 4) & ~BIT_LEFT;
                leftHeld = true;
            } else if (isKeyPressed(BIT_RIGHT | (BIT_DIGIT << 6))) {
                BaseScreen.keyState = BaseScreen.keyState & ~(BIT_DIGIT << 6) & ~BIT_RIGHT;
                rightHeld = true;
            }

            tick += tickStep;

            // The frame gap is capped at FRAME_SLICE_MS, so a stall longer than 150 ms counts as
            // 150.
            frameDeltaMillis = System.currentTimeMillis() - lastFrameMillis;
            if (frameDeltaMillis > FRAME_SLICE_MS) frameDeltaMillis = FRAME_SLICE_MS;
            lastFrameMillis = System.currentTimeMillis();

            switch (state) {
                case STATE_PLAYING:
                    // BIT_DIGIT << 9 toggles the minimap on each press.
                    if (isKeyPressed(BIT_DIGIT << 9)) {
                        minimapVisible = !minimapVisible;
                    }

                    // Fires on a fresh press or with autofire, unless the player is down. fire
                    // gets true here and false for the held repeats further on.
                    if ((isKeyPressed(BIT_FIRE | BIT_DIGIT | (BIT_DIGIT << 5)) || Strings.autoFire) && !playerHit) {
                        player.fireDelay = 250;
                        player.fire(bullets, tick, true);
                    }

                    if (isKeyPressed(BIT_STAR) && !playerHit)
                        player.teleport(tick);

                    // The bomb drops a kind 7 Pickup at the player's position into sprites and
                    // uses up the carried bomb.
                    if (isKeyPressed(BIT_POUND) && !playerHit && player.hasBomb) {
                        int xpos = player.posX;
                        int ypos = player.posY;
                        Pickup bomb = new Pickup(7, 0, xpos, ypos, 2, Strings.bombFrames, this.effectDurations, true, false, tick, this);
                        sprites.addElement(bomb);
                        player.hasBomb = false;
                    }

                    if (isKeyPressed(BIT_SOFT_LEFT)) {
                        if (state == -1) break;
                        BaseScreen.clearKeys();
                    }

                    if (isKeyPressed(BIT_SOFT_RIGHT)) {
                        // Pause toggles here and opens the pause prompt. The current music id is saved
                        // around stopMusic so that unpausing can resume the same track.
                        paused = !paused;
                        BaseScreen.openMenu(MENU_PAUSE);
                        if (Strings.soundOn) {
                            int i = BaseScreen.currentMusic;
                            Gfx.stopMusic();
                            BaseScreen.currentMusic = i;
                        }
                    }
                    break;

                default:
                    break;
            }

            // Pausing during this step clears the keys and stops before any movement or collision
            // is processed.
            if (paused) {
                BaseScreen.clearKeys();
                return 0;
            }

            // Releasing fire without autofire cancels any pending repeat shots.
            if (state == STATE_PLAYING)
                if (!isKeyHeld(BIT_FIRE | BIT_DIGIT | (BIT_DIGIT << 5)) && !Strings.autoFire)
                    player.shotDelay = 0;

            switch (state) {
                case STATE_PLAYING:
                case STATE_RESTART: {
                    if (state == STATE_RESTART) {
                        // Level-cleared lasts 1000 ticks, 50 calls at 20 per call. After that the
                        // next level is built and the grid is reshuffled.
                        if (tick - timerStart > 1000) {
                            player.level++;
                            player.reset(0, false);
                            setState(STATE_LEVEL_READY);
                            shuffleTiles();
                            break;
                        }
                    } else {
                        stateTicks += tickStep;

                        // Clamps at 0 rather than going negative.
                        if (timeLeft > tickStep) timeLeft -= tickStep;
                        else timeLeft = 0;

                        if (!playerHit) player.updateMovement();

                        // Repeat shots: each successful fire uses up one unit of shotDelay.
                        if (player.shotDelay > 0 && !playerHit && player.fire(bullets, tick, false))
                            player.shotDelay--;

                        // The level counts as cleared only when every actor, including pickups and
                        // the boss, has left sprites.
                        if (sprites.size() < 1) setState(STATE_RESTART);
                    }

                    player.update(tick);
                    // The view is wrapped into the world by adding the world size when it is
                    // negative, and the tile offset follows it.
                    viewX = player.posX - getWidth() / 2;
                    if (viewX < 0) viewX += worldWidth;
                    viewY = player.posY - getHeight() / 2;
                    if (viewY < 0) viewY += worldHeight;
                    offsetX = -viewX % Gfx.frameWidth(Strings.backgroundTile);
                    offsetY = -viewY % Gfx.frameHeight(Strings.backgroundTile);

                    // The boss keeps releasing type-0 enemies every spawnInterval ticks. This stops
                    // once spawnCount reaches 20 or the boss is gone.
                    if (boss != null && spawnCount < 20 && tick - lastSpawnTick > spawnInterval) {
                        spawnEnemy((byte) 0, 0, 0, tick);
                        spawnCount++;
                        lastSpawnTick = tick;
                    }

                    // Each bullet advances and is dropped when outside; otherwise it is tested
                    // against each non-pickup actor. A bullet of kind 4 passes through and can hit
                    // several targets. Any other kind is removed and stops at its first hit.
                    for (int index = 0; index < bullets.size(); index++) {
                        AnimatedSprite projectile = (AnimatedSprite) bullets.elementAt(index);
                        projectile.advance(tick);

                        if (projectile.isOutside(this)) {
                            bullets.removeElementAt(index--);
                        } else {
                            for (int target = 0; target < sprites.size(); target++) {
                                Actor actor = (Actor) sprites.elementAt(target);
                                if (actor.isCollectible()) continue;

                                if (projectile.overlaps(actor.boxLeft, actor.boxTop, actor.boxWidth, actor.boxHeight)) {
                                    if (projectile.kind != 4) {
                                        bullets.removeElementAt(index--);
                                    }

                                    // A true result from hit leads to the kill or boss handling
                                    // for the enemy's kind.
                                    if (actor.hit(projectile.damage)) {
                                        Enemy enemy = (Enemy) actor;

                                        switch (enemy.kind) {
                                            case 0: {
                                                // A large asteroid splits into (level - 1) % 3 + 2
                                                // mediums: 2 at level 1, 3 at level 2, 4 at level 3,
                                                // and back to 2 at level 4. spawnCount grows by one
                                                // less than that, because the large one is gone.
                                                int i3 = (player.level - 1) % 3 + 2;
                                                for (int i2 = 0; i2 < i3; i2++) {
                                                    spawnEnemy((byte) 1, actor.posX, actor.posY, tick);
                                                }
                                                spawnCount += i3 - 1;
                                                spawnEffect(
                                                        actor.posX - (Gfx.frameWidth(Strings.explosionFrames[0]) - actor.width) / 2,
                                                        actor.posY - (Gfx.frameHeight(Strings.explosionFrames[0]) - actor.height) / 2,
                                                        Strings.explosionFrames
                                                );
                                                sprites.removeElementAt(target--);
                                                dropReward(actor);
                                                player.addScore(actor.points);
                                                break;
                                            }

                                            case 1: {
                                                // A medium asteroid splits into smalls the same way,
                                                // then falls through to the shared kill code, whose
                                                // decrement leaves a net gain of the count minus
                                                // one.
                                                int i3 = (player.level - 1) % 3 + 2;
                                                for (int i2 = 0; i2 < i3; i2++) {
                                                    spawnEnemy((byte) 2, actor.posX, actor.posY, tick);
                                                }
                                                spawnCount += i3;
                                            }

                                            default:
                                                // Shared kill path: debris effect, removal, a drop
                                                // roll and the actor's points.
                                                spawnCount--;
                                                spawnEffect(
                                                        actor.posX - (Gfx.frameWidth(Strings.debrisFrames[0]) - actor.width) / 2,
                                                        actor.posY - (Gfx.frameHeight(Strings.debrisFrames[0]) - actor.height) / 2,
                                                        Strings.debrisFrames
                                                );
                                                sprites.removeElementAt(target--);
                                                dropReward(actor);
                                                player.addScore(actor.points);
                                                break;

                                            // The first lethal hit on the boss starts the death
                                            // sequence; the boss stays in sprites until the
                                            // 3000-tick timer removes it. A long shake of 120
                                            // paints starts if none is running.
                                            case 3:
                                                if (!bossActive) {
                                                    bossActive = true;
                                                    bossStartTick = tick;
                                                    bossHitTick = tick;
                                                    player.addScore(actor.points);
                                                    if (shakeTicks < 0) shakeTicks = 40 * 3;
                                                }
                                                break;
                                        }

                                        // Any kill pushes the next timed boss spawn back by a full
                                        // interval.
                                        lastSpawnTick = tick;
                                    } else {
                                        Enemy enemy = (Enemy) actor;

                                        // A non-lethal hit on the boss throws a spark near the
                                        // impact. It is placed at the projectile position four
                                        // steps along dx/dy, shifted by the view origin, jittered
                                        // by up to twice a shot frame's size, and centred on the
                                        // spark frame.
                                        if (enemy.kind == 3) {
                                            int shotW = Gfx.frameWidth(Strings.shotFrames[0][0]);
                                            int shotH = Gfx.frameHeight(Strings.shotFrames[0][0]);
                                            spawnEffect(
                                                    projectile.x + (projectile.dx << 2) + viewX + randomInt(0, shotW * 2) - Gfx.frameWidth(Strings.sparkFrames[0]) / 2,
                                                    projectile.y + (projectile.dy << 2) + viewY + randomInt(0, shotH * 2) - Gfx.frameHeight(Strings.sparkFrames[0]) / 2,
                                                    Strings.sparkFrames
                                            );
                                        }
                                    }

                                    if (projectile.kind != 4) break;
                                }
                            }
                        }
                    }

                    // contactBlocked records a contact with a live actor that player.hit did not
                    // turn into a hit. It drives the vibration after the loop.
                    boolean contactBlocked = false;
                    for (int ai2 = 0; ai2 < sprites.size(); ai2++) {
                        Actor actor = (Actor) sprites.elementAt(ai2);

                        // An overlapped collectible actor is treated as a Pickup and collected. A live
                        // one damages the player, and the player.hit result decides whether this
                        // counts as a real hit or as blocked contact.
                        if (player.overlaps(actor.boxLeft, actor.boxTop, actor.boxWidth, actor.boxHeight))
                            if (actor.isCollectible()) {
                                player.collect((Pickup) actor);
                            } else if (player.hit(3)) {
                                // The player spark goes at the centre of the view, in world
                                // coordinates.
                                spawnEffect(
                                        viewX + (BaseScreen.displayWidth - Gfx.frameWidth(Strings.sparkFrames[0])) / 2,
                                        viewY + (BaseScreen.displayHeight - Gfx.frameHeight(Strings.sparkFrames[0])) / 2,
                                        Strings.sparkFrames
                                );
                                playerHit = true;
                                player.active = false;
                                player.thrusting = false;
                                hitTick = tick;
                                if (shakeTicks < 0) shakeTicks = 40;
                            } else {
                                contactBlocked = true;
                            }

                        // Removed actors are pruned here. update runs after the contact test, so
                        // an actor removed during update is pruned on the next step.
                        if (actor.removed) {
                            sprites.removeElementAt(ai2--);
                        } else {
                            actor.update(tick);
                        }
                    }

                    if (Strings.vibrationEnabled && contactBlocked) Gfx.vibrate(100);

                    // Respawn comes after 1500 ticks, 75 calls. A life is spent if any remain;
                    // otherwise the game is over.
                    if (playerHit) {
                        if (tick - hitTick > 1500) {
                            playerHit = false;
                            if (Player.lives > 0) {
                                Player.lives--;
                                player.reset(tick, true);
                            } else {
                                setState(STATE_GAME_OVER);
                            }
                        }

                        // During the down period, vibration is stopped again whenever contact is
                        // still blocked.
                        if (Strings.vibrationEnabled && contactBlocked) Gfx.stopVibrate();
                    }

                    // Death sequence: a spark at a random point on element 0 whenever more than
                    // 125 ticks have passed since the last one.
                    if (bossActive) {
                        if (tick - bossHitTick > 125) {
                            bossHitTick = tick;
                            Enemy enemy = (Enemy) sprites.elementAt(0);
                            int i3 = Gfx.frameWidth(Strings.sparkFrames[0]);
                            int i6 = Gfx.frameHeight(Strings.sparkFrames[0]);
                            spawnEffect(
                                    enemy.posX + randomInt(0, enemy.width) - i3 / 2,
                                    enemy.posY + randomInt(0, enemy.height) - i6 / 2,
                                    Strings.sparkFrames
                            );
                        }

                        // After 3000 ticks the boss is removed and the sequence ends.
                        if (tick - bossStartTick > 3000) {
                            bossActive = false;
                            // Removing element 0 is the boss kill. spawnEnemy type 0 dereferences
                            // boss, and clearing boss here stops the timed spawns at the top of
                            // this case.
                            sprites.removeElementAt(0);
                            boss = null;
                        }
                    }

                    // Effects that report completion from update are removed.
                    for (int l = 0; l < effects.size(); l++) {
                        Actor effect = (Actor) effects.elementAt(l);

                        if (effect.update(tick)) {
                            effects.removeElementAt(l--);
                        }
                    }
                    break;
                }

                case STATE_LEVEL_READY:
                    // The level-ready view adds the world size so that it stays non-negative.
                    viewX = player.posX - getWidth() / 2 + worldWidth;
                    viewY = player.posY - getHeight() / 2 + worldHeight;
                    // Play starts once more than 500 ticks have passed since stateStart, about 26
                    // calls at 20 ticks. tick returns to 0 and the score is saved in
                    // Strings.lastScore.
                    if (stateStart != 0 && tick - stateStart > 500) {
                        tick = 0;
                        Strings.lastScore = player.score;
                        setState(STATE_PLAYING);
                    }
                    break;

                case STATE_GAME_OVER:
                    // timerStart is non-zero once setState has run. Effects keep animating, and
                    // soft-left returns 2.
                    if (timerStart != 0) {
                        for (int i3 = 0; i3 < effects.size(); i3++) {
                            Actor effect = (Actor) effects.elementAt(i3);

                            if (effect.update(tick)) {
                                effects.removeElementAt(i3--);
                            }
                        }

                        // After 1000 ticks the effect frame tables are dropped and a garbage
                        // collection is requested.
                        if (tick - timerStart > 1000) {
                            Strings.explosionFrames = null;
                            Strings.sparkFrames = null;
                            Strings.debrisFrames = null;
                            System.gc();
                        }

                        if (isKeyPressed(BIT_SOFT_LEFT)) return 2;
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception ex) {
            System.out.println("Exception lancee dans TimerExpired (GameScreen) ! "
                    + ex.getMessage() + ", debug: " + 0);
        }

        return super.onTimer();
    }

    /**
     * Creates one enemy of the given type. levelVariant, rolled per level, picks which frame table
     * it uses. Smaller asteroids turn faster and give more points: 200 per level for type 2, 100
     * for type 1, 50 for type 0.
     */
    private void spawnEnemy(byte type, int xPos, int yPos, int ticks) {
        // The variant is read from the field, so every caller gets the current level's frame set.
        int variant = this.levelVariant;

        int[] frames;
        Enemy enemy;

        switch (type) {
            case 1: {
                switch (variant) {
                    case 0:
                        frames = Strings.mediumAsteroidFrames0;
                        break;
                    case 1:
                        frames = Strings.mediumAsteroidFrames1;
                        break;
                    default:
                        frames = Strings.mediumAsteroidFrames2;
                        break;
                }

                enemy = new Enemy(
                        type, xPos, yPos, 8,
                        frames,
                        mediumAsteroidDurations,
                        true, false, 0, 1, 100 * player.level, this);
                break;
            }

            case 2: {
                switch (variant) {
                    case 0:
                        frames = Strings.smallAsteroidFrames0;
                        break;
                    case 1:
                        frames = Strings.smallAsteroidFrames1;
                        break;
                    default:
                        frames = Strings.smallAsteroidFrames2;
                        break;
                }

                enemy = new Enemy(
                        type, xPos, yPos, 8,
                        frames,
                        smallAsteroidDurations,
                        true, false, 0, 1, 200 * player.level, this);
                break;
            }

            default: {
                switch (variant) {
                    case 0:
                        frames = Strings.largeAsteroidFrames0;
                        // Type 0 prepares all three sizes of the chosen variant again before using
                        // them, after startGame released these ids.
                        for (int offset = 0; offset < 8; offset++) {
                            int j = offset % 2 == 0 ? 0 : 1;
                            Strings.largeAsteroidFrames0[offset] = Strings.prepareValue(0 + j);
                            Strings.mediumAsteroidFrames0[offset] = Strings.prepareValue(2 + j);
                            Strings.smallAsteroidFrames0[offset] = Strings.prepareValue(4 + j);
                        }
                        break;

                    case 1:
                        frames = Strings.largeAsteroidFrames1;
                        for (int offset = 0; offset < 8; offset++) {
                            int j = offset % 2 == 0 ? 0 : 1;
                            Strings.largeAsteroidFrames1[offset] = Strings.prepareValue(6 + j);
                            Strings.mediumAsteroidFrames1[offset] = Strings.prepareValue(8 + j);
                            Strings.smallAsteroidFrames1[offset] = Strings.prepareValue(10 + j);
                        }
                        break;

                    default:
                        frames = Strings.largeAsteroidFrames2;
                        for (int offset = 0; offset < 8; offset++) {
                            int j = offset % 2 == 0 ? 0 : 1;
                            Strings.largeAsteroidFrames2[offset] = Strings.prepareValue(12 + j);
                            Strings.mediumAsteroidFrames2[offset] = Strings.prepareValue(14 + j);
                            Strings.smallAsteroidFrames2[offset] = Strings.prepareValue(16 + j);
                        }
                        break;
                }

                // new enemies come out of the boss
                xPos = boss.posX + (Gfx.frameWidth(Strings.bossFrames[0]) - Gfx.frameWidth(frames[0])) / 2;
                yPos = boss.posY + (Gfx.frameHeight(Strings.bossFrames[0]) - Gfx.frameHeight(frames[0])) / 2;

                // Every type 0 enemy starts centred on the boss, because the xPos and yPos passed
                // in are replaced above; setState's random positions for type 0 are not used. With
                // a boss 64 wide and an asteroid 32 wide, x is boss.posX + 16.
                enemy = new Enemy(
                        type, xPos, yPos, 8,
                        frames,
                        largeAsteroidDurations,
                        true, false, 0, 1, 50 * player.level, this
                );
                break;
            }
        }

        sprites.addElement(enemy);
    }

    /**
     * Creates a one-shot six-frame effect at world position (x, y), starting at the current tick
     * with 20 ticks per frame. onTimer removes it when update reports it done.
     */
    public final void spawnEffect(int x, int y, int[] frames) {
        Actor actor = new Actor(x, y, 6, frames, this.effectDurations, false, false, tick, false, 0, this);
        effects.addElement(actor);
    }

    /**
     * Rolls 0..100 against the running sum of dropWeights; kind 6 drops nothing. For a roll of 25,
     * the sums run 9, 23, 31, so the kind is 2.
     */
    private void dropReward(Actor actor) {
        int i = 0;

        // Each pickup gets a fresh two-frame duration array of 100 ticks per frame.
        this.slowDurations = new int[2];
        this.slowDurations[0] = 100;
        this.slowDurations[1] = 100;

        int roll = randomInt(0, 100);
        int kind = roll;
        for (int index = 0; index < 7; index++) {
            i += this.dropWeights[index];
            if (roll <= i) {
                kind = index;
                break;
            }
        }

        // The value is 10 plus level - 1, or for kind 1, 1000 plus 100 per extra level. At level 3
        // that is 12 or 1200.
        int value = 10 + (player.level - 1);

        switch (kind) {
            case 0:
                pickupFrames = Strings.dropFramesKind0;
                break;

            case 1:
                pickupFrames = Strings.dropFramesKind1;
                value = 1000 + (player.level - 1) * 100;
                break;

            case 2:
                pickupFrames = Strings.dropFramesKind2;
                break;

            case 3:
                pickupFrames = Strings.dropFramesKind3;
                break;

            case 4:
                pickupFrames = Strings.dropFramesKind4;
                break;

            case 5:
                pickupFrames = Strings.dropFramesKind5;
                break;

            default:
                kind = 6;
                pickupFrames = null;
                break;
        }

        if (kind < 6) {
            Pickup pickup = new Pickup(
                    kind, value, actor.posX, actor.posY, 2,
                    pickupFrames, slowDurations, true, false, this.tick, this
            );
            sprites.addElement(pickup);
        }
    }

    /**
     * Touch blast: starts a short shake if none is running. It then deals 12 damage to the player
     * and to every non-pickup actor within a quarter screen of the point on both axes.
     */
    public final void onTouch(int xPos, int yPos) {
        if (shakeTicks < 0) shakeTicks = 40;

        if (Math.abs(player.posX - xPos) < screenWidth / 4 &&
                Math.abs(player.posY - yPos) < screenHeight / 4 &&
                player.hit(12)) {
            spawnEffect(
                    player.posX - (Gfx.frameWidth(Strings.sparkFrames[0]) - player.width) / 2,
                    player.posY - (Gfx.frameHeight(Strings.sparkFrames[0]) - player.height) / 2,
                    Strings.sparkFrames
            );
            playerHit = true;
            player.active = false;
            player.thrusting = false;
            hitTick = tick;
        }

        for (int index = 0; index < sprites.size(); index++) {
            Actor actor = (Actor) sprites.elementAt(index);

            if (!actor.isCollectible()) {
                if (Math.abs(actor.posX - xPos) < screenWidth / 4 &&
                        Math.abs(actor.posY - yPos) < screenHeight / 4) {
                    if (actor.hit(12)) {
                        player.addScore(actor.points);
                        Enemy enemy = (Enemy) actor;

                        // A killed boss starts its death sequence. Other kills go through the
                        // debris, removal and drop path. A large asteroid is removed here without
                        // splitting.
                        if (enemy.kind == 3) {
                            bossActive = true;
                            bossStartTick = tick;
                            bossHitTick = tick;
                        } else {
                            spawnCount--;
                            spawnEffect(
                                    actor.posX - (Gfx.frameWidth(Strings.debrisFrames[0]) - actor.width) / 2,
                                    actor.posY - (Gfx.frameHeight(Strings.debrisFrames[0]) - actor.height) / 2,
                                    Strings.debrisFrames
                            );
                            sprites.removeElementAt(index--);
                            dropReward(actor);
                        }

                        lastSpawnTick = tick;
                    }
                }
            }
        }
    }

    /**
     * Draws prefixDigits copies of the zero sprite, then one sprite per character, each advancing
     * by the width of sprites[0]. A non-positive prefix draws no padding. Each character is mapped
     * to a sprite by subtracting '0'.
     */
    private static void drawNumber(Graphics source, int[] sprites, int offsetX, int offsetY, String text, int prefixDigits) {
        final int spriteW = Gfx.frameWidth(sprites[0]);

        for (int i = 0; i < prefixDigits; i++) {
            Gfx.drawSprite(source, sprites[0], offsetX, offsetY, 0);
            offsetX += spriteW;
        }

        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i);
            digit -= '0';
            Gfx.drawSprite(source, sprites[digit], offsetX, offsetY, 0);
            offsetX += spriteW;
        }
    }

    /**
     * Performs the entry work for the new state, then stores it. Level-cleared and game-over start
     * their timers from the current tick.
     */
    private void setState(int newState) {
        switch (newState) {
            case STATE_LEVEL_READY:
                state = newState;
                stateStart = 0;
                // Level-ready blocks the calling thread for 500 ms after requesting a garbage
                // collection.
                System.gc();

                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }

                sprites.removeAllElements();
                this.effects.removeAllElements();
                this.bullets.removeAllElements();

                player.shotDelay = 0;
                this.playerHit = false;
                player.fireDelay = 125;
                this.tick = 1;
                this.timeLeft = 120000;
                this.lastSpawnTick = 0;

                if (player.level < 100) {
                    // The spawn interval falls linearly from 5000 ticks at level 1 toward 2000
                    // near level 100, then stays at 2000. Level 50 gives 5000 - 147000 / 99, which
                    // truncates to 3516. Strings.savedLevel is updated only below level 100.
                    this.spawnInterval = -3000 * (player.level - 1) / 99 + 5000;
                    Strings.savedLevel = player.level;
                } else {
                    this.spawnInterval = 2000;
                }

                this.spawnCount = 0;
                this.bossActive = false;
                this.slowDurations = new int[3];
                for (int index = 0; index < 3; index++) this.slowDurations[index] = 100;

                // The boss sits at the world centre and is first in sprites. Its last two
                // arguments are 100 + 10 * level and 2500 * level; the last one is in the slot
                // where spawnEnemy passes points.
                this.boss = new Enemy((byte) 3, worldWidth / 2, worldHeight / 2,
                        3, Strings.bossFrames, this.slowDurations,
                        true, true, 0,
                        100 + 10 * player.level, 2500 * player.level, this
                );

                this.sprites.addElement(this.boss);
                // The variant is rolled before the spawns below, so they and all later spawns use
                // the new frame set. The second roll's result is discarded.
                this.levelVariant = randomInt(0, 2);
                randomInt(0, 2);

                // min(5 + level, 20) starting asteroids: 6 at level 1 and 20 from level 15 onward.
                for (int index = 0; index < Math.min(5 + player.level, 20); index++) {
                    spawnEnemy(
                            (byte) 0,
                            randomInt(0, worldWidth),
                            randomInt(0, worldHeight),
                            this.tick
                    );
                    this.spawnCount++;
                }

                stateTicks = 0;
                // stateStart takes the tick value 1 set above, so it is non-zero when onTimer and
                // paintGame check it.
                stateStart = tick;
                break;

            case STATE_GAME_OVER:
                state = newState;
                timerStart = 0;
                stateTicks = 0;
                // timerStart is set to tick, which the GAME_OVER case of onTimer needs to be non-zero before
                // it runs the effect updates and key check.
                timerStart = tick;
                BaseScreen.closeMenu();
                BaseScreen.openMenu(MENU_GAME_OVER);
                System.gc();
                break;

            case STATE_RESTART:
                timerStart = tick;
                // The time bonus keeps whole seconds only: 45730 remaining ticks give 45000
                // points.
                player.addScore(timeLeft / 1000 * 1000);
                break;

            default:
                break;
        }

        // Stored last for every state, including those with no entry work.
        state = newState;
    }

    /**
     * Frame set 0, 1 or 2 for asteroids. It stays 0 until setState rolls it.
     */
    private int levelVariant = 0;

}
