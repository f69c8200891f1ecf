package match;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen host of the pairs puzzle: loads it, runs its frames level after level and ends the
 * game when it is lost or quit.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * 50 ms a frame, 20 frames a second.
     */
    static final int FRAME_MS = 50;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * Key-state bits as MIDP numbers them (2 up, 4 left, 32 right, 64 down, 256 fire, 512 GAME_A,
     * 1024 GAME_B): the keys held now and those pressed since the last frame.
     */
    public static int keys;
    /**
     * The keys down now; each frame puts keys back to this, so a press shows in keys for at least
     * one frame even when the key is released before that frame.
     */
    private static int held;

    /**
     * Used by pump and vibrate; they need a canvas to have been built first.
     */
    private static GameCanvas canvas;

    private final MatchMidlet midlet;
    private Thread thread;
    private volatile boolean running;
    private boolean loaded;
    private int level;

    GameCanvas(MatchMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        keys = 0;
        held = 0;
        // The menu image is as large as the full screen.
        GameUtil.menuImage = Image.createImage(screenWidth, screenHeight);
    }

    /** Repaints the loading screen while resources load. */
    public static void pump() {
        canvas.repaint();
        // Waits for the paint to finish, so the screen updates while the caller goes on loading.
        canvas.serviceRepaints();
    }

    public static void vibrate(int ms) {
        if (GameUtil.vibrateOn) {
            Display.getDisplay(canvas.midlet).vibrate(ms);
        }
    }

    void start() {
        // A second start while running makes no second thread.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Stops the frames; the game goes on where it was at the next start. */
    void stop() {
        // Kept, since the field is cleared before the join.
        Thread t = thread;
        // Cleared first, so that the loop ends and the join can return.
        running = false;
        thread = null;

        // The frame thread stopping itself must not join itself, or it would never return.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // stopped anyway
            }
        }
    }

    public void run() {
        // Loads only once: a start after a stop goes on with the same level.
        if (!loaded) {
            GameUtil.busy = true;
            MatchGame.loadResources();
            level = 0;
            MatchGame.startLevel(level);
            loaded = true;
        }

        while (running) {
            long frameStart = System.currentTimeMillis();

            if (!frame()) {
                return;
            }

            long wait = FRAME_MS - (System.currentTimeMillis() - frameStart);
            try {
                // At least 1 ms even when the frame took longer than 50 ms, so other threads get
                // to run.
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs one frame; false once the game has ended. */
    boolean frame() {
        MatchGame.update();
        // Presses seen by this update are dropped; only keys still held carry over.
        keys = held;

        // Phase 12 starts the next level; phase 9 ends the game.
        if (MatchGame.phase == 12) {
            GameUtil.busy = true;
            MatchGame.startLevel(++level);
        } else if (MatchGame.phase == 9) {
            // Only a score above 0 is entered.
            if (MatchGame.totalScore > 0) {
                ScoreStore.add(MatchGame.totalScore);
            }
            MatchGame.releaseResources();
            GameUtil.gameState = 0;
            running = false;
            midlet.exit();
            // False ends the run loop.
            return false;
        }

        repaint();
        serviceRepaints();
        return true;
    }

    protected void paint(Graphics g) {
        g.setFont(GameUtil.font);

        // The loading screen is shown while loading, or in any game state but 6.
        if (GameUtil.busy || GameUtil.gameState != 6) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // White text, 0xffffff, on black.
            g.setColor(16777215);
            g.drawString(GameUtil.texts[26], screenWidth / 2, screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        MatchGame.paint(g);
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        held |= bit;
        keys |= bit;
    }

    protected void keyReleased(int keyCode) {
        held &= ~keyBit(keyCode);
    }

    /** The left soft key selects (GAME_A), the right one pauses or goes back (GAME_B). */
    private int keyBit(int keyCode) {
        // The soft keys are outside getGameAction, so they are mapped first.
        if (keyCode == -6) {
            return 512;
        }
        if (keyCode == -7) {
            return 1024;
        }

        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        // Action 0 means no game action; otherwise the bit is 1 << action, so fire (8) gives 256
        // and up (1) gives 2.
        return action == 0 ? 0 : 1 << action;
    }
}
