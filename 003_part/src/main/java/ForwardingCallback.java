/**
 * Wraps a TaskListener so the launcher is told first: onBegin calls beginTask, and onEnd and
 * onError call endTask, before the delegate, if any, gets the same call. With no delegate, an
 * error goes to the launcher's handleError.
 */
final class ForwardingCallback implements TaskListener {
   private final AppController launcher;
   private final TaskListener delegate;

   public ForwardingCallback(AppController launcher, TaskListener delegate) {
      this.launcher = launcher;
      this.delegate = delegate;
   }

   public final void onEnd() {
      this.launcher.endTask();
      if (this.delegate != null) {
         this.delegate.onEnd();
      }
   }

   public final void onError(Exception error) {
      this.launcher.endTask();
      if (this.delegate != null) {
         this.delegate.onError(error);
      } else {
         this.launcher.handleError(error);
      }
   }

   public final void onBegin() {
      this.launcher.beginTask();
      if (this.delegate != null) {
         this.delegate.onBegin();
      }
   }
}
