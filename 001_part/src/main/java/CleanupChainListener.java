/**
 * Wraps an optional next TaskListener so that every task callback first updates the AppController:
 * onBegin calls beginTask, and onEnd and onError call endTask before forwarding. Because of this
 * ordering the controller's state is settled before the next listener reacts. With no next
 * listener, an error is shown by the controller itself through showError. A successful end with no
 * next listener ends silently.
 */
final class CleanupChainListener implements TaskListener {
    private final AppController cleanup;
    private final TaskListener next;

    public CleanupChainListener(AppController cleanup, TaskListener next) {
        this.cleanup = cleanup;
        this.next = next;
    }

    public final void onEnd() {
        this.cleanup.endTask();
        if (this.next != null) {
            this.next.onEnd();
        }
    }

    public final void onError(Exception e) {
        this.cleanup.endTask();
        if (this.next != null) {
            this.next.onError(e);
        } else {
            this.cleanup.showError(e);
        }
    }

    /**
     * Beginning only begins the operation; it is ended on end or error.
     */
    public final void onBegin() {
        this.cleanup.beginTask();
        if (this.next != null) {
            this.next.onBegin();
        }
    }
}
