/*
 * Background thread that saves a set of strings and a byte payload into a named RMS record store.
 * run() opens or creates the store and writes records 1 to 6 as strings and record 7 as raw bytes
 * through CachedAdStore, yielding between groups. Nothing is written when levelText is "0". Any
 * exception is kept for getError() instead of being thrown, and the store is closed in finally
 * even if opening it failed.
 */
import javax.microedition.rms.RecordStore;

final class SaveRecordTask extends Thread {
    private Exception error;
    private String recordStoreName;
    private String url;
    String titleText;
    String scoreText;
    String levelText;
    String timeText;
    String versionText;
    byte[] payload;

    public SaveRecordTask(String recordStoreName, String url, String titleText,
                          String scoreText, String levelText, String timeText,
                          String versionText, byte[] payload) {
        this.recordStoreName = recordStoreName;
        this.url = url;
        this.titleText = titleText;
        this.scoreText = scoreText;
        this.levelText = levelText;
        this.timeText = timeText;
        this.versionText = versionText;
        this.payload = payload;
    }

    public final void run() {
        if ("0".equals(this.levelText))
            return;

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            Thread.yield();
            CachedAdStore.writeRecordString(rs, 1, url);
            CachedAdStore.writeRecordString(rs, 2, titleText);
            CachedAdStore.writeRecordString(rs, 3, scoreText);
            CachedAdStore.writeRecordString(rs, 4, levelText);
            CachedAdStore.writeRecordString(rs, 5, timeText);
            CachedAdStore.writeRecordString(rs, 6, versionText);
            Thread.yield();
            CachedAdStore.writeRecord(rs, 7, payload);
            // Drops the reference once written, so the payload can be collected while the thread
            // object lives on.
            payload = null;
        } catch (Exception e) {
            error = e;
        } finally {
            AppController.closeRecordStore(rs);
        }
    }

    public final Exception getError() {
        return error;
    }
}
