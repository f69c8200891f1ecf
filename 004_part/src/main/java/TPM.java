import javax.microedition.midlet.MIDlet;

/**
 * The platform game's MIDlet. Its canvas, Engine, runs the game; the MIDlet starts it, pauses it
 * while the application is hidden and ends the application when the game asks.
 */
public final class TPM extends MIDlet {
    private Engine engine;

    protected void startApp() {
        // A resume after pauseApp shows the running game again. Its frame loop is still going and
        // keeps the pause screen up until the player returns.
        if (engine != null) {
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(engine);
            return;
        }
        // The Engine is built only on the first start, so a resume keeps the game state.
        engine = new Engine(this);
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(engine);
        engine.startThread();
    }

    protected void pauseApp() {
        if (engine != null) {
            engine.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.stopThread();
            // Clearing the reference makes exitApp's repeat calls do nothing.
            engine = null;
        }
    }

    /**
     * Ends the game's frame loop and the application. The loop's last frame, and a WAP screen
     * painted after its link opened, call this again; only the first call acts.
     */
    public void exitApp() {
        if (engine != null) {
            // notifyDestroyed does not call destroyApp, so the loop has to be stopped here first.
            destroyApp(true);
            notifyDestroyed();
        }
    }
}
