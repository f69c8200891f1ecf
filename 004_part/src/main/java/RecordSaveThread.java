import javax.microedition.rms.RecordStore;

/**
 * Writes account fields to records 1-7 of a record store on its own thread; the record numbering
 * is the layout readers expect.
 */
final class RecordSaveThread extends Thread
{
	String secret;
	String userName;
	byte[] payload;
	String enabledFlag;

	private String url;
	private Exception error;

	private String storeName;
	String extraField;
	String extraFieldTwo;

	public RecordSaveThread(String recordName, String url, String userName, String password, String enabled, String saveProtectedData, String language, byte[] payload)
	{
		this.storeName = recordName;
		this.url = url;
		this.userName = userName;
		this.secret = password;
		this.enabledFlag = enabled;
		this.extraField = saveProtectedData;
		this.extraFieldTwo = language;
		this.payload = payload;
	}

	public final void run()
	{
		// Setting the enabled flag to "0" skips saving altogether.
		if ("0".equals(enabledFlag))
		{
			return;
		}

		RecordStore store = null;

		try
		{
			store = RecordStore.openRecordStore(storeName, true);
			Thread.yield();

			CachedAdStore.writeRecordString(store, 1, this.url);

			CachedAdStore.writeRecordString(store, 2, this.userName);

			CachedAdStore.writeRecordString(store, 3, this.secret);

			CachedAdStore.writeRecordString(store, 4, this.enabledFlag);

			CachedAdStore.writeRecordString(store, 5, extraField);

			CachedAdStore.writeRecordString(store, 6, extraFieldTwo);

			Thread.yield();
			CachedAdStore.writeRecord(store, 7, this.payload);

			// Drops the payload after a successful write so it can be freed.
			this.payload = null;
		}
		catch (Exception ex)
		{
			// Failures are kept for getError rather than thrown, since run cannot throw checked
			// exceptions.
			this.error = ex;
		}
		finally
		{
			// The store is closed even after a failure; store may still be null here.
			AppController.closeStore(store);
		}
	}

	public final Exception getError()
	{
		return this.error;
	}
}
