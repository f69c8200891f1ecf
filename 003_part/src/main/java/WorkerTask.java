/**
 * Runnable template. run() calls the optional listener's onBegin, then the overridable execute(),
 * empty here, then onEnd. Any Exception from these three goes to onError instead, with onEnd
 * skipped.
 */
class WorkerTask implements Runnable {
    protected final AppController host;
    private TaskListener listener;

    public WorkerTask(AppController host) {
        this.host = host;
    }

    public final void run() {
        try {
            if (listener != null) {
                listener.onBegin();
            }

            execute();

            if (listener != null) {
                listener.onEnd();
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    protected void execute() {
    }

    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }
}
