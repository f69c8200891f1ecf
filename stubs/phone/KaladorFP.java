/*
 * Stand-in for the distributor's lifecycle wrapper that the backgammon Main calls before its own
 * startApp, destroyApp and notifyDestroyed work. The real wrapper can't be had; this one only
 * keeps the status codes Main acts on: 0 builds and shows the screen, 2 shows it again. It holds
 * no licence key, trial counter or purchase, and never vetoes an exit.
 */
import javax.microedition.midlet.MIDlet;

public final class KaladorFP {

  /** The MIDlet that has had its first start; a new instance (a restart) starts afresh. */
  private static MIDlet started = null;

  private KaladorFP() {
  }

  /**
   * 0 on the first call for a MIDlet, so Main builds its screen; 2 after (resume from pause), so
   * it only shows it again.
   */
  public static int fp_startApp(MIDlet midlet) {
    if (started == midlet) {
      return 2;
    }
    started = midlet;
    return 0;
  }

  /** No veto: the MIDlet may be destroyed. */
  public static boolean fp_destroyApp(boolean unconditional) {
    return false;
  }

  /** False: the wrapper does not exit for the MIDlet, so Main calls notifyDestroyed itself. */
  public static boolean fp_notifyDestroyed() {
    return false;
  }
}
