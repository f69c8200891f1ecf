/**
 * Receives three notifications: a start, a completed load, and a failure that carries its
 * exception.
 */
interface CacheListener {
    void onStart();
    void onLoadComplete();
    void onError(Exception e);
}
