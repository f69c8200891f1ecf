/*
 * Saves one ad to a record store on its own thread: run opens or creates the named store, writes
 * the six string fields and then the payload through CachedAdStore, and closes the store in every
 * case. A failure stops the writes where it happened and is kept for getError, which returns null
 * after a successful or skipped save. Thread.yield calls give other threads a turn between the
 * slow store steps.
 */
import javax.microedition.rms.RecordStore;

/**
 * Writes an ad's fields to records 1-7 of its record store on its own thread; the record numbering
 * is the layout readers expect.
 */
final class RecordSaveThread extends Thread
{
	String gamePlacement;
	String transactionIds;
	byte[] payload;
	String viewCount;

	private String url;
	private Exception error;

	private String storeName;
	String expiryDate;
	String contentType;

	public RecordSaveThread(String storeName, String url, String transactionIds, String gamePlacement, String viewCount, String expiryDate, String contentType, byte[] payload)
	{
		this.storeName = storeName;
		this.url = url;
		this.transactionIds = transactionIds;
		this.gamePlacement = gamePlacement;
		this.viewCount = viewCount;
		this.expiryDate = expiryDate;
		this.contentType = contentType;
		this.payload = payload;
	}

	public final void run()
	{
		// A view count of "0" skips saving altogether.
		if ("0".equals(viewCount))
		{
			return;
		}

		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			Thread.yield();

			CachedAdStore.writeRecordString(store, 1, this.url);

			CachedAdStore.writeRecordString(store, 2, this.transactionIds);

			CachedAdStore.writeRecordString(store, 3, this.gamePlacement);

			CachedAdStore.writeRecordString(store, 4, this.viewCount);

			CachedAdStore.writeRecordString(store, 5, expiryDate);

			CachedAdStore.writeRecordString(store, 6, contentType);

			Thread.yield();
			CachedAdStore.writeRecord(store, 7, this.payload);

			// Dropped after a successful write so the bytes can be reclaimed while this thread
			// object is still referenced.
			this.payload = null;
		}
		catch (Exception ex)
		{
			this.error = ex;
		}
		finally
		{
			AppController.closeStore(store);
		}
	}

	public final Exception getError()
	{
		return this.error;
	}
}
