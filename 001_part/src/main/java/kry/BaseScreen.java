/*
 * Runs the game loop on its own thread. Each tick takes a locked snapshot of the keys, then either
 * runs onTimer() in a game or moves through the menus, then asks for a repaint. paint() draws
 * whichever side is active and then the soft key labels, which depend on menuId. openMenu fills
 * Menu's static fields and sets baseState, which tells menuKeys how to read the keys. In a game, a
 * tick waits until the previous frame has been painted, so the game never gets ahead of the
 * screen.
 */
package kry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen base of the game screen. Its thread loads the game, then ticks every PERIOD ms:
 * in the menus it runs update() and the menu keys, in a game onTimer() (which returns 2 to leave
 * the game), and asks for a repaint. It keeps the keys as bits: keysPressed holds the keys held
 * down, keysJustPressed the keys newly pressed since the last tick.
 */
public abstract class BaseScreen extends Canvas implements Runnable {
    public static final int BIT_UP = 1;
    public static final int BIT_DOWN = 2;
    public static final int BIT_LEFT = 4;
    public static final int BIT_RIGHT = 8;
    public static final int BIT_FIRE = 16;
    public static final int BIT_SOFT_LEFT = 32;
    public static final int BIT_SOFT_RIGHT = 64;
    public static final int BIT_STAR = 128;
    public static final int BIT_POUND = 256;
    /**
     * Each digit key has its own bit: digit n is BIT_DIGIT << n, so 0 is 0x200, 5 is 0x4000 and 9
     * is 0x40000.
     */
    public static final int BIT_DIGIT = 0x200;

    // Menu ids for openMenu; 2, 4 and 7 are the in-game prompts.
    static final byte MENU_MAIN = 0;
    static final byte MENU_PLAY = 1;
    static final byte MENU_PAUSE = 2;
    static final byte MENU_OPTIONS = 3;
    static final byte MENU_RESUME = 4;
    static final byte MENU_HELP = 5;
    static final byte MENU_SCORES = 6;
    static final byte MENU_GAME_OVER = 7;
    static final byte MENU_QUIT = 8;
    static final byte MENU_RESET = 9;

    /** Bonus icons of the help page, in the order of its bonus list. */
    private static final short[] BONUS_ICONS = {56, 52, 46, 54, 48, 50};
    /**
     * Target length of one tick in milliseconds, about 50 ticks a second when a tick's work fits
     * in it.
     */
    private static final int PERIOD = 20;
    static final int MUSIC = 43;

    public static int displayWidth;
    public static int displayHeight;
    public static int lineWidth;
    /**
     * keyState is the set of keys down now, kept by the key events. keysPressed also includes this
     * tick's new presses, so a key pressed and released between two ticks still counts as held for
     * one tick.
     */
    public static int keyState;
    public static int keysPressed;
    public static int keysJustPressed;
    public static int currentMusic = -1;
    public static boolean musicLoop;
    public static Font font = Strings.font;
    /** 0 a list, 1 the help page, 2 the high scores, 4 a question. */
    public static int baseState;

    static Kry midlet;
    /**
     * New presses gathered by the event thread between ticks. The loop reads and clears them under
     * the class lock.
     */
    private static int keysNew;
    /**
     * -1 means no menu or prompt is open, and paint then shows no soft key labels.
     */
    private static byte menuId = -1;
    private static String[] dialogLines;

    private Thread thread;
    /**
     * These flags are volatile because the loop thread and the paint and event thread both use
     * them.
     */
    private volatile boolean running;
    private boolean loading = true;
    private boolean outOfMemory;
    private boolean inGame;
    private volatile boolean painted;

    public BaseScreen(Kry kry) {
        midlet = kry;
        setFullScreenMode(true);
        measure();
    }

    /**
     * Called again from showNotify because the canvas size can change once full-screen mode takes
     * effect. lineWidth leaves 10 pixels on each side for wrapped text.
     */
    private void measure() {
        displayWidth = App.screenWidth = getWidth();
        displayHeight = App.screenHeight = getHeight();
        lineWidth = displayWidth - 20;
    }

    public void resetState() {
        baseState = 0;
        menuId = -1;
    }

    /**
     * stopMusic clears currentMusic, so the value is saved and put back. This lets showNotify
     * restart the same music when the screen comes back.
     */
    public void onHide() {
        int music = currentMusic;
        Gfx.stopMusic();
        currentMusic = music;
    }

    /** The game's own loading runs before this; the base has nothing more to load. */
    public void preload() {
    }

    public byte update() {
        return 0;
    }

    /** Stops the loop and the music, when the game closes. */
    public void onUnload() {
        running = false;
        Gfx.stopMusic();
    }

    /**
     * The resume prompt is opened so that the right soft key reads pause during play.
     */
    public void startGame() {
        inGame = true;
        Menu.reset();
        openMenu(MENU_RESUME);
        resetInput();
    }

    public void onGameOver() {
        inGame = false;
        closeMenu();
        openMenu(MENU_MAIN);
        resetInput();
    }

    public void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, displayWidth, displayHeight);
    }

    public byte onTimer() {
        return 0;
    }

    public abstract void paintMenu(Graphics g);

    /**
     * The first call starts the loop thread. Later calls only resume the music that was playing
     * when the screen was hidden.
     */
    protected void showNotify() {
        measure();
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        } else if (currentMusic != -1) {
            Gfx.playMusic(currentMusic, musicLoop);
        }
    }

    protected void hideNotify() {
        onHide();
    }

    /**
     * Order matters here. Settings are read before the please-wait repaint, so its text uses the
     * saved language. The main menu is opened before loading is cleared, so the first real paint
     * has a menu to show.
     */
    public void run() {
        resetState();
        if (!Gfx.loadProgress()) {
            // First start: the phone's language, sound and vibration on.
            if (!App.detectLanguage()) {
                Strings.language = 0;
            }
            Strings.soundOn = true;
            Strings.vibrationEnabled = true;
        } else if (Strings.language < 0 || Strings.language >= Strings.languageCodes.length) {
            Strings.language = 0;
        }
        repaint();
        try {
            preload();
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            repaint();
            return;
        }
        openMenu(MENU_MAIN);
        loading = false;
        while (running) {
            long start = System.currentTimeMillis();
            // A game tick waits for the last one to be painted (as onTimer does), keeping the
            // keys pressed meanwhile for the tick that runs.
            if (inGame && !painted) {
                sleep(5);
                continue;
            }
            painted = false;
            // The snapshot is taken under the same lock the key events use, so no press is lost
            // between reading keysNew and clearing it.
            synchronized (BaseScreen.class) {
                keysJustPressed = keysNew;
                keysNew = 0;
                keysPressed = keyState | keysJustPressed;
            }
            try {
                if (inGame) {
                    // A return of 2 from onTimer ends the game and goes back to the main menu.
                    if (onTimer() == 2) {
                        onGameOver();
                    }
                } else {
                    menuKeys();
                    update();
                }
            } catch (Exception e) {
                System.out.println("BaseScreen: " + e);
            }
            repaint();
            // The sleep fills what is left of the tick but is never shorter than 5 ms. A tick that
            // took 12 ms sleeps 8, and one that took 18 ms sleeps 5.
            long wait = PERIOD - (System.currentTimeMillis() - start);
            sleep(wait > 5 ? wait : 5);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    protected void paint(Graphics g) {
        // Setting painted releases the loop thread, which waits for it during a game.
        painted = true;
        g.setFont(font);
        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            String[] lines = Menu.wrap(Gfx.getText(outOfMemory ? Strings.freeMemoryTexts : Strings.pleaseWaitTexts), lineWidth, font);
            for (int i = 0; i < lines.length; i++) {
                // The wrapped lines are centred as a block. With 3 lines of 15 pixels on a
                // 320-pixel screen, they start at (320 - 45) / 2 = 137.
                Gfx.drawCenteredText(g, lines[i], (displayHeight - lines.length * font.getHeight()) / 2 + i * font.getHeight(), 255, 255, 255, 0);
            }
            return;
        }
        if (inGame) {
            paintGame(g);
        } else {
            paintMenu(g);
        }
        // The clip is reset because paintGame or paintMenu may have narrowed it, and the labels
        // must reach the bottom corners.
        g.setClip(0, 0, displayWidth, displayHeight);
        g.setFont(font);
        String leftLabel = null;
        String rightLabel = null;
        switch (menuId) {
            case MENU_MAIN:
            case MENU_PLAY:
            case MENU_OPTIONS:
                leftLabel = Gfx.getText(Strings.okLabels);
                // The main menu has no back label, because menuKeys ignores the right soft key
                // there.
                if (menuId != MENU_MAIN) rightLabel = Gfx.getText(Strings.backLabels);
                break;
            case MENU_HELP:
            case MENU_SCORES:
                rightLabel = Gfx.getText(Strings.backLabels);
                break;
            case MENU_PAUSE:
            case MENU_QUIT:
            case MENU_RESET:
                leftLabel = Gfx.getText(Strings.yesLabels);
                rightLabel = Gfx.getText(Strings.noLabels);
                break;
            case MENU_RESUME:
                rightLabel = Gfx.getText(Strings.pauseLabels);
                break;
            case MENU_GAME_OVER:
                leftLabel = Gfx.getText(Strings.okLabels);
                break;
            default:
                break;
        }
        // Both labels sit on one line, 2 pixels above the bottom edge. The right label is
        // right-aligned 3 pixels from the edge.
        int y = displayHeight - font.getHeight() - 2;
        if (leftLabel != null) {
            Gfx.drawText(g, leftLabel, 3, y, 255, 255, 255, 1);
        }
        if (rightLabel != null) {
            Gfx.drawText(g, rightLabel, displayWidth - font.stringWidth(rightLabel) - 3, y, 255, 255, 255, 1);
        }
    }

    /** Draws the open question in a framed box at the middle of the screen. */
    public static void drawDialog(Graphics g) {
        if (dialogLines == null) {
            return;
        }
        int h = font.getHeight();
        // The height holds the lines plus 8 pixels of padding above and below. The text starts at
        // boxY + 8.
        int boxH = dialogLines.length * h + 16;
        int boxY = (displayHeight - boxH) / 2;
        g.setColor(0x000000);
        g.fillRect(4, boxY, displayWidth - 8, boxH);
        g.setColor(0x085BD5);
        // drawRect covers one pixel more than its width and height, so the outline uses one less
        // than the fill to match it.
        g.drawRect(4, boxY, displayWidth - 9, boxH - 1);
        g.setFont(font);
        for (int i = 0; i < dialogLines.length; i++) {
            Gfx.drawCenteredText(g, dialogLines[i], boxY + 8 + i * h, 255, 255, 255, 0);
        }
    }

    /**
     * Opens a menu or, in a game, one of its prompts (2 pause, 4 resume, 7 game over), which set
     * the soft key labels only.
     */
    public static void openMenu(byte id) {
        byte from = menuId;
        menuId = id;
        // The in-game prompts return before Menu.reset, so only the soft key labels change.
        if (id == MENU_PAUSE || id == MENU_RESUME || id == MENU_GAME_OVER) {
            return;
        }
        Menu.reset();
        // Leaves two font lines of height, one of which is for the soft key labels.
        Menu.height = displayHeight - 2 * font.getHeight();
        switch (id) {
            case MENU_MAIN:
                // The main menu's cursor lands on the entry that was just left. Coming back from
                // options (from 3), for example, selects item 3.
                list(new String[] {Gfx.getText(Strings.playLabels), Gfx.getText(Strings.highScoreTitles), Gfx.getText(Strings.helpTexts),
                        Gfx.getText(Strings.optionsLabels), Gfx.getText(Strings.quitLabels)},
                        from == MENU_PLAY ? 0 : from == MENU_SCORES ? 1 : from == MENU_HELP ? 2 : from == MENU_OPTIONS ? 3 : from == MENU_QUIT ? 4 : 0);
                break;
            case MENU_PLAY:
                list(new String[] {Gfx.getText(Strings.newGameLabels), Gfx.getText(Strings.savedGameLabels)}, 0);
                // Nothing to continue before a level past the first has been reached.
                Menu.disabled = new boolean[] {false, Strings.savedLevel <= 1};
                break;
            case MENU_OPTIONS:
                list(new String[] {
                        Gfx.getText(Strings.soundLabels) + ": " + onOff(Strings.soundOn),
                        Gfx.getText(Strings.vibrateLabels) + ": " + onOff(Strings.vibrationEnabled),
                        Gfx.getText(Strings.languageLabels) + ": " + Strings.languageNames[Strings.language],
                        Gfx.getText(Strings.autoFireLabels) + ": " + onOff(Strings.autoFire),
                        Gfx.getText(Strings.resetGameLabels)}, from == MENU_RESET ? 4 : 0);
                break;
            case MENU_HELP: {
                baseState = 1;
                Menu.top = font.getHeight();
                // The help page is a scrolling list of wrapped story lines with a smaller gap
                // between lines.
                Menu.height = displayHeight - 3 * font.getHeight();
                Menu.gap = 2;
                Menu.itemLabels = Menu.wrap(Gfx.getText(Strings.storyTexts), lineWidth, font);
                Menu.icons = new short[Menu.itemLabels.length];
                int bonus = 0;
                for (int i = 0; i < Menu.itemLabels.length; i++) {
                    String s = Menu.itemLabels[i];
                    // Lines starting with "^" take the bonus icons in order, up to six. The third
                    // such line gets icon 46, and every other line gets -1.
                    Menu.icons[i] = (short) (s.startsWith("^") && bonus < BONUS_ICONS.length ? BONUS_ICONS[bonus++] : -1);
                }
                break;
            }
            case MENU_SCORES:
                baseState = 2;
                Menu.top = displayHeight / 4;
                // Five rows: the title, a blank line, then the three high scores numbered from 1.
                Menu.itemLabels = new String[5];
                Menu.itemLabels[0] = "~" + Gfx.getText(Strings.highScoreTitles);
                Menu.itemLabels[1] = "";
                for (int i = 0; i < 3; i++) {
                    Menu.itemLabels[i + 2] = "~" + (i + 1) + ". " + Strings.highScores[i];
                }
                break;
            case MENU_QUIT:
                dialog(Strings.quitQuestions);
                break;
            case MENU_RESET:
                dialog(Strings.deleteSavesQuestions);
                break;
            default:
                break;
        }
    }

    private static void list(String[] labels, int selected) {
        baseState = 0;
        Menu.flags = 1;
        Menu.itemLabels = labels;
        Menu.selected = selected;
        // The list is centred vertically on the screen.
        Menu.top = (displayHeight - labels.length * Menu.lineHeight()) / 2;
    }

    private static void dialog(String[] question) {
        baseState = 4;
        // The text is narrowed by 8 pixels so it fits inside the 4-pixel insets that drawDialog
        // leaves on each side.
        dialogLines = Menu.wrap(Gfx.getText(question), lineWidth - 8, font);
    }

    private static String onOff(boolean on) {
        return Gfx.getText(on ? Strings.onLabels : Strings.offLabels);
    }

    public static void closeMenu() {
        menuId = -1;
    }

    /** Forgets the keys pressed so far; a key still down counts again only when pressed anew. */
    public static void clearKeys() {
        synchronized (BaseScreen.class) {
            keyState = 0;
            keysPressed = 0;
            keysJustPressed = 0;
            keysNew = 0;
        }
    }

    public static void resetInput() {
        clearKeys();
    }

    private static boolean pressed(int mask) {
        // Only keys newly pressed since the last tick count, so holding a key does not repeat it
        // in the menus.
        return (keysJustPressed & mask) != 0;
    }

    /** One tick of the menus' keys: 2/8 or up/down move, 5, fire or the left soft key choose, the right soft key goes back. */
    private void menuKeys() {
        // Digit 2 goes up, 8 goes down and 5 chooses, alongside the direction keys, fire and the
        // left soft key.
        int up = BIT_UP | (BIT_DIGIT << 2);
        int down = BIT_DOWN | (BIT_DIGIT << 8);
        int ok = BIT_FIRE | BIT_SOFT_LEFT | (BIT_DIGIT << 5);
        switch (baseState) {
            case 0:
                if (pressed(up)) {
                    move(-1);
                } else if (pressed(down)) {
                    move(1);
                } else if (pressed(ok)) {
                    choose(Menu.selected);
                } else if (pressed(BIT_SOFT_RIGHT) && menuId != MENU_MAIN) {
                    openMenu(MENU_MAIN);
                }
                break;
            case 1:
            case 2:
                // scrollOffset stays at or below 0, and each step is one line. For 20 lines of 15
                // pixels in a height of 260, down goes 0, -15, -30, -45 and then stops, because
                // -45 is no longer above 260 - 300 = -40.
                if (pressed(up) && Menu.scrollOffset < 0) {
                    Menu.scrollOffset += Menu.lineHeight();
                } else if (pressed(down) && Menu.scrollOffset > Menu.height - Menu.itemLabels.length * Menu.lineHeight()) {
                    Menu.scrollOffset -= Menu.lineHeight();
                } else if (pressed(BIT_SOFT_RIGHT | BIT_FIRE | (BIT_DIGIT << 5))) {
                    openMenu(MENU_MAIN);
                }
                break;
            // A question: the left soft key answers yes and the right soft key answers no.
            case 4:
                if (pressed(BIT_SOFT_LEFT)) {
                    if (menuId == MENU_QUIT) {
                        quit();
                    } else {
                        // After a reset, the settings are saved and the options are rebuilt.
                        // Opening them from the reset question puts the cursor back on the reset
                        // entry.
                        Strings.resetSettings();
                        Gfx.saveProgress();
                        openMenu(MENU_OPTIONS);
                    }
                } else if (pressed(BIT_SOFT_RIGHT)) {
                    openMenu(menuId == MENU_QUIT ? MENU_MAIN : MENU_OPTIONS);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Steps around the list with wrap-around, so -1 from item 0 of 5 gives 4. Disabled items are
     * skipped. If every other item is disabled, the loop comes back to the start and the selection
     * stays where it was.
     */
    private static void move(int step) {
        int n = Menu.itemLabels.length;
        int i = Menu.selected;
        do {
            i = (i + step + n) % n;
        } while (Menu.disabled != null && Menu.disabled[i] && i != Menu.selected);
        Menu.selected = i;
    }

    private void choose(int item) {
        // A disabled item is shown but does nothing when chosen.
        if (Menu.disabled != null && Menu.disabled[item]) {
            return;
        }
        switch (menuId) {
            case MENU_MAIN:
                openMenu(item == 0 ? MENU_PLAY : item == 1 ? MENU_SCORES : item == 2 ? MENU_HELP : item == 3 ? MENU_OPTIONS : MENU_QUIT);
                break;
            case MENU_PLAY:
                // A new game starts again from level 1 with no score. The saved-game entry keeps
                // the saved level and total score.
                if (item == 0) {
                    Strings.savedLevel = 1;
                    Strings.totalScore = 0;
                }
                startGame();
                break;
            case MENU_OPTIONS:
                switch (item) {
                    case 0:
                        Strings.soundOn = !Strings.soundOn;
                        if (Strings.soundOn) {
                            Gfx.playMusic(MUSIC, true);
                        } else {
                            Gfx.stopMusic();
                        }
                        break;
                    case 1:
                        Strings.vibrationEnabled = !Strings.vibrationEnabled;
                        // Gfx.vibrate checks the option, so this vibrates only when vibration has
                        // just been turned on.
                        Gfx.vibrate(200);
                        break;
                    case 2:
                        // Cycles through the languages and wraps from the last one back to the
                        // first.
                        Strings.language = (byte) ((Strings.language + 1) % Strings.languageCodes.length);
                        break;
                    case 3:
                        Strings.autoFire = !Strings.autoFire;
                        break;
                    default:
                        // The reset entry asks a question first and returns before saving.
                        openMenu(MENU_RESET);
                        return;
                }
                // The options are rebuilt so their on/off labels show the new values. Rebuilding
                // selects item 0, so the chosen item is selected again afterwards.
                Gfx.saveProgress();
                openMenu(MENU_OPTIONS);
                Menu.selected = item;
                break;
            default:
                break;
        }
    }

    private void quit() {
        onUnload();
        midlet.notifyDestroyed();
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (BaseScreen.class) {
            keyState |= bit;
            // A press goes into both sets. keysNew keeps it until the next tick reads it, even if
            // the key is released before then.
            keysNew |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (BaseScreen.class) {
            // A release clears only the held set, so a press that has not been read yet still
            // reaches the next tick.
            keyState &= ~bit;
        }
    }

    /** The key bit of a key code: digits, * and #, the soft keys, else the game action. */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return BIT_DIGIT << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return BIT_STAR;
        }
        if (keyCode == KEY_POUND) {
            return BIT_POUND;
        }
        // Key codes -6 and -7 are taken as the left and right soft keys.
        if (keyCode == -6) {
            return BIT_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return BIT_SOFT_RIGHT;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for a code that is not a valid key,
            // and such a key maps to no bit.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return BIT_UP;
            case DOWN:
                return BIT_DOWN;
            case LEFT:
                return BIT_LEFT;
            case RIGHT:
                return BIT_RIGHT;
            case FIRE:
                return BIT_FIRE;
            default:
                return 0;
        }
    }
}
