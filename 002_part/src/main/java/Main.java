/*
 * Hosts the game as a MIDP MIDlet whose lifecycle callbacks first consult KaladorFP. The status
 * from fp_startApp decides whether the GameCanvas2 screen is built and shown, and fp_destroyApp or
 * fp_notifyDestroyed can refuse or take over shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Main extends MIDlet {

  public static Main instance;
  private GameCanvas2 screen;

  public void showScreen() {
    Display.getDisplay(this).setCurrent(screen);
  }

  public void pauseApp() {
  }

  public void onDestroy(boolean unconditional) throws MIDletStateChangeException {
  }

  /**
   * instance is set only in createScreen, so this needs a status-0 start beforehand.
   */
  public static void quitApp() {
    instance.destroyQuietly(false);
    instance.notifyExit();
    instance = null;
  }

  public void createScreen() {
    screen = new GameCanvas2();
    instance = this;
  }

  protected final void startApp() throws MIDletStateChangeException {
    // Status 0 builds and shows the screen, status 2 shows the existing one, and any other status
    // changes nothing.
    int status = KaladorFP.fp_startApp(this);
    if (status == 0) {
      createScreen();
      showScreen();
    } else if (status == 2) {
      showScreen();
    }
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    onDestroy(unconditional);
    // A true result refuses destruction by throwing, after onDestroy has already run.
    if (KaladorFP.fp_destroyApp(unconditional)) {
      throw new MIDletStateChangeException();
    }
  }

  public final void destroyQuietly(boolean unconditional) {
    try {
      onDestroy(unconditional);
    } catch (MIDletStateChangeException e) {
    }
  }

  public final void notifyExit() {
    if (!KaladorFP.fp_notifyDestroyed()) {
      notifyDestroyed();
    }
  }
}
