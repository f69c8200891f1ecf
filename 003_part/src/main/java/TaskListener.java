/**
 * Callbacks around a WorkerTask: before, after, or on exception.
 */
interface TaskListener {
    void onBegin();

    void onEnd();

    void onError(Exception e);
}
