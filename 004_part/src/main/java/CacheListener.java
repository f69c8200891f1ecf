/**
 * Callback for load progress, completion and errors.
 */
interface CacheListener {
    void onPause2();
    void onLoadComplete();
    void onError(Exception e);
}
