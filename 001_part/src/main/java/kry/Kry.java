package kry;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The space shooter's MIDlet: it shows the game screen, which loads the game and opens the main
 * menu.
 */
public final class Kry extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause; the screen is built only once, so the game keeps its
        // state.
        if (screen == null) {
            screen = new GameScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            // Runs the screen's unload step before the MIDlet ends. The screen may never have been
            // built.
            screen.onUnload();
        }
    }
}
