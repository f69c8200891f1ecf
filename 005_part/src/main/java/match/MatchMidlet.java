package match;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The pairs puzzle: a timed 5x5 board of icon pairs over a photo.
 */
public final class MatchMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause, so the scores are loaded and the canvas built only
        // on the first call.
        if (canvas == null) {
            ScoreStore.load();
            canvas = new GameCanvas(this);
        }

        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        canvas.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        GameUtil.setTrack(-1);
    }

    /** Ends the MIDlet once the game is over. */
    void exit() {
        // notifyDestroyed does not call destroyApp, so it is called here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
