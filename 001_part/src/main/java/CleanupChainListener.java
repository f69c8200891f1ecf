/**
 * Ends the cleanup controller's operation before handing each event on to the next listener.
 */
final class CleanupChainListener implements OperationListener {
    private final Controller cleanup;
    private final OperationListener next;

    public CleanupChainListener(Controller cleanup, OperationListener next) {
        this.cleanup = cleanup;
        this.next = next;
    }

    public final void onResume() {
        this.cleanup.endOperation();
        if (this.next != null) {
            this.next.onResume();
        }
    }

    /**
     * Without a next listener the controller shows the error itself, so a failure is never
     * silently dropped.
     */
    public final void onError(Exception e) {
        this.cleanup.endOperation();
        if (this.next != null) {
            this.next.onError(e);
        } else {
            this.cleanup.showError(e);
        }
    }

    /**
     * Pausing only pauses the operation; it is not ended as on resume or error.
     */
    public final void onPause() {
        this.cleanup.pauseOperation();
        if (this.next != null) {
            this.next.onPause();
        }
    }
}
