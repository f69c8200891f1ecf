import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet that creates the game canvas and shows it on start.
 */
public class BaseMidlet extends MIDlet {
   /**
    * Set by initialize and consumed by the next startApp, so the canvas is shown once per
    * initialize call.
    */
   private boolean initialized;
   private GameCanvas canvas;
   public static String appVersion;

   public BaseMidlet() {
   }

   public final void initialize() {
      this.initialized = true;
      this.canvas = new GameCanvas(this);
      this.canvas.setFullScreenMode(true);
      appVersion = new String(this.getAppProperty("MIDlet-Version"));
   }

   /**
    * Without a preceding initialize this does nothing, so resuming from pause never resets the
    * current displayable.
    */
   public void startApp() {
      if (this.initialized) {
         this.initialized = false;
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   /**
    * While the interruption screen shows, or before restart has made the canvas, the canvas is
    * not told it was hidden.
    */
   public void pauseApp() {
      if (this.canvas != null && !this.canvas.isShowingInterrupt()) {
         this.canvas.hideNotify();
      }
   }

   public void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.deactivate();
      }
   }
}
