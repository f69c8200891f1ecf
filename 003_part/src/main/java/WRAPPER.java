import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Hands control to the launcher before the game is started.
 */
public class WRAPPER extends BaseMidlet {
   /**
    * Shared across instances so the static launch path and startApp agree on whether the launcher
    * flow still owns the app.
    */
   private static boolean running;
   private boolean startedOnce;

   public static void launch(MIDlet midlet) {
      if (midlet instanceof WRAPPER) {
         running = true;
         AppController launcher = new AppController(midlet);
         launcher.setAppId("YOUR_APP_ID");
         launcher.setWrapper((WRAPPER)midlet);
         launcher.runExitFlow();
      } else {
         midlet.notifyDestroyed();
      }
   }

   // Clears the running flag and exits the application.
   public final void exitApp() {
      running = false;
      notifyDestroyed();
   }

   /**
    * The first call hands control to the launcher flow. Later calls reach the base start only once
    * running is false, which exitApp or restart set. Exceptions from the base start reach the
    * caller, such as restart.
    */
   public void startApp() {
      if (!this.startedOnce) {
         running = true;
         this.startedOnce = true;
         AppController launcher = new AppController(this);
         launcher.setAppId("YOUR_APP_ID");
         launcher.setWrapper(this);
         launcher.runStartFlow();
      } else if (!running) {
         super.startApp();
      }
   }

   // Initializes the game canvas and starts the game
   public final void restart() {
      // Must be cleared before startApp below, or that call would skip the base start and never
      // show the canvas.
      running = false;
      try {
         this.initialize();
      } catch (Exception e) {
         throw new Error(e.toString());
      }
      try {
         this.startApp();
      } catch (Exception e) {
         throw new Error(e.getMessage());
      }
   }
}
