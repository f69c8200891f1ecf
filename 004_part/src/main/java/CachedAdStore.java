/*
 * Caches downloaded ad content in MIDP record stores: one table-of-contents store, AdCacheTOC, and
 * one store per ad named AdCache followed by its number. As a ContentLoader it is driven through
 * beginDownload, loadContent for each response, endDownload, and then onLoadComplete or onError.
 * Ad bodies are saved on a background RecordSaveThread, or held in pendingAds for "mx" and "st"
 * placements until runPendingAds runs them. loadCache chooses eligible ads by remaining views,
 * expiry and placement and hands them to the controller, and loadAd uses up one view and reports
 * the matching transaction id.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CachedAdStore implements ContentLoader, CacheListener {
	
	private final AppController host;
	
	/**
	 * Number of the last cached ad; it keeps counting across downloads handled by the same
	 * instance.
	 */
	private byte adCount;
	private boolean showImmediately;
	/**
	 * Ad numbers gathered during one download for TOC record 4; null outside
	 * beginDownload..endDownload.
	 */
	private Vector idList;
	private RecordSaveThread saveThread;
	/**
	 * Maps a store name to an unsaved save thread; loadAd and selectAdIds read from these entries
	 * in place of storage.
	 */
	private Hashtable pendingAds = new Hashtable();
	/**
	 * Headers of the menu options response, which endDownload reads for the interval, ad limit and
	 * report settings.
	 */
	private Hashtable headers;
	private byte[] menuOptions;
	
	/**
	 * Appends "alias=value@millis" to the space-separated log in TOC record 5, for example
	 * "a=0@t1" becomes "a=0@t1 a=0@t2". Nothing is created if the TOC is absent, and store errors
	 * are ignored.
	 */
	public static void saveTocEntry(char alias, String value) {
		if (value == null) {
			return;
		}

		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);

			StringBuffer toc = new StringBuffer(readRecordString(store, 5, ""));
			if (toc.length() > 0)
				toc.append(' ');
			toc.append(alias).append('=').append(value).append('@').append(new Date().getTime());

			writeRecordString(store, 5, toc.toString());
		} catch (RecordStoreException e) {
		} finally {
			AppController.closeStore(store);
		}
	}

	/**
	 * True only when TOC records 1, 2 and 3 can all be read.
	 */
	public static boolean hasCachedAds() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);

			if (readRecordString(store, 1, null) == null || readRecordString(store, 2, null) == null || readRecordString(store, 3, null) == null)
				return false;
			return true;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			AppController.closeStore(store);
		}
	}

	/**
	 * Returns null if the TOC cannot be opened; an element is null when its record is missing.
	 */
	public static String[] readTocStrings() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);

			return new String[] { readRecordString(store, 1, null), readRecordString(store, 2, null), readRecordString(store, 3, null) };
		} catch (RecordStoreException e) {
			return null;
		} finally {
			AppController.closeStore(store);
		}
	}

	/**
	 * Wraps TOC record 11, the saved menu options, or returns null when it is absent or
	 * unreadable.
	 */
	public static DataInputStream readTocStream() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);

			byte[] data = readRecordBytes(store, 11, null);
			if (data == null)
				return null;
			else
				return new DataInputStream(new ByteArrayInputStream(data));
		} catch (Exception e) {
			return null;
		} finally {
			AppController.closeStore(store);
		}
	}

	/**
	 * Reads the ad limit from TOC record 8 (default 1) and the ad list from record 4. If no ad
	 * qualifies, every listed ad store is deleted. A missing TOC returns false silently, and other
	 * store errors are reported first.
	 */
	public final boolean loadCache(AppController controller, boolean showNow) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", false);
			int max = readRecordInt(store, 8, 1);
			byte[] ids = readRecordBytes(store, 4, null);
			byte[] selected = selectAdIds(ids, max, showNow);

			if (selected.length == 0) {
				// nothing left to show: drop all cached ad stores
				if (ids != null) {
					for (int i = 0; i < ids.length; i++) {
						RecordStore.deleteRecordStore(new StringBuffer().append("AdCache").append(ids[i]).toString());
					}
				}
				return false;
			}

			controller.showAds(selected, showNow);

			return true;
		} catch (RecordStoreFullException e) {
			controller.reportError(e);
			return false;
		} catch (RecordStoreNotFoundException e) {
			return false;
		} catch (RecordStoreException e) {
			controller.reportError(e);
			return false;
		} finally {
			AppController.closeStore(store);
		}
	}

	/**
	 * Uses up one view, storing the new count right away, or in the pending thread's field if the
	 * ad is unsaved. Transaction ids are comma-separated and picked by views used: with "a,b,c"
	 * and a count of 3, successive calls give a, b, then c. An out-of-range index falls back to
	 * the first id.
	 */
	public final Object[] loadAd(AppController controller, String recordName) {
		String id;
		String contentType;
		int idIndex;
		int remainingViews;
		byte[] data;

		RecordSaveThread pending = (RecordSaveThread) pendingAds.get(recordName);
		if (pending == null) {
			RecordStore store = null;
			try {
				store = RecordStore.openRecordStore(recordName, false);

				remainingViews = readRecordInt(store, 4, 1) - 1;
				writeRecordInt(store, 4, remainingViews);
				id = readRecordString(store, 2, null);
				contentType = readRecordString(store, 6, null);

				data = readRecordBytes(store, 7, null);
			} catch (RecordStoreException e) {
				controller.reportError(e);
				return null;
			} finally {
				AppController.closeStore(store);
			}
		} else {
			remainingViews = parseIntOr(pending.viewCount, 1) - 1;
			pending.viewCount = Integer.toString(remainingViews);
			id = pending.transactionIds;
			contentType = pending.contentType;
			data = pending.payload;
		}

		if (id != null) {
			Vector list = new Vector();
			StringBuffer elem = new StringBuffer();

			for (int i = 0; i < id.length(); i++) {
				char c = id.charAt(i);
				if (c == ',') {
					list.addElement(elem.toString());
					elem.setLength(0);
				} else {
					elem.append(c);
				}
			}

			list.addElement(elem.toString());
			idIndex = list.size() - remainingViews - 1;
			if (idIndex >= list.size() || idIndex < 0)
				idIndex = 0;
			id = ((String) list.elementAt(idIndex)).trim();

			controller.setID(id);
		}

		return new Object[] { contentType, data };
	}

	/**
	 * An ad qualifies when it has views left and has not expired, when "st" ads are asked for only
	 * with showNow, and when "en" ads are asked for only without it. An unreadable store leaves
	 * remainingViews at 0, which excludes it. When more ads qualify than max, max distinct ids are
	 * drawn at random, retrying duplicates.
	 */
	private byte[] selectAdIds(byte[] allIds, int max, boolean showNow) {
		if (allIds == null) {
			return new byte[0];
		}
		long currentTime = new Date().getTime();
		RecordStore store = null;
		Vector goodIds = new Vector();
		for (int j = 0; j < allIds.length; j++) {
			byte id = allIds[j];
			RecordSaveThread pending;
			String name = new StringBuffer().append("AdCache").append(id).toString();
			int remainingViews = 0;
			String gamePlacement = null;
			long expiration = 0L;
			if ((pending = (RecordSaveThread) pendingAds.get(name)) == null) {
				try {
					store = RecordStore.openRecordStore(new StringBuffer().append("AdCache").append(id).toString(), false);
					remainingViews = readRecordInt(store, 4, 1);
					gamePlacement = readRecordString(store, 3, null);
					expiration = readRecordLong(store, 5, Long.MAX_VALUE);
				} catch (RecordStoreException e2) {
				} finally {
					AppController.closeStore(store);
				}
			} else {
				remainingViews = parseIntOr(pending.viewCount, 1);
				expiration = parseLongOr(pending.expiryDate, Long.MAX_VALUE);
				gamePlacement = pending.gamePlacement;
			}

			if ((remainingViews > 0) && (expiration >= currentTime) && (!"st".equals(gamePlacement) || showNow) && (!"en".equals(gamePlacement) || !showNow))
				goodIds.addElement(new Byte(id));
		}
		if (max >= goodIds.size()) {
			return toByteArray(goodIds);
		} else {
			Vector selectedIds = new Vector();
			Random rand = new Random();
			for (int k = 0; k < max; k++) {
				Byte id;
				do {
					id = (Byte) goodIds.elementAt(AppController.randomInt(rand, goodIds.size()));
				} while (selectedIds.contains(id));

				selectedIds.addElement(id);
			}

			return toByteArray(selectedIds);
		}
	}

	/**
	 * Returns null whenever the record cannot be read.
	 */
	private static byte[] readRecordBytes(RecordStore store, int index, byte[] returnOnNotFound) {
		try {
			return store.getRecord(index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Falls back to 1 for a missing or non-numeric record.
	 */
	private static int readRecordInt(RecordStore store, int index, int returnOnNotFound) {
		return parseIntOr(readRecordString(store, index, null), 1);
	}

	static int parseIntOr(String value, int returnOnError) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return returnOnError;
		}
	}

	public static long readRecordLong(RecordStore store, int index, long returnOnNotFound) {
		return parseLongOr(readRecordString(store, index, null), returnOnNotFound);
	}

	private static long parseLongOr(String value, long returnOnError) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return returnOnError;
		}
	}

	/**
	 * Decodes with the platform default encoding; an empty record yields "".
	 */
	public static String readRecordString(RecordStore store, int index, String returnOnNotFound) {
		try {
			return new String(store.getRecord(index));
		} catch (Exception e) {
			return returnOnNotFound;
		}
	}

	/**
	 * Record 2 receives the body and record 3 the ad ids, which is the reverse of the parameter
	 * order.
	 */
	public static boolean writeTocEntries(String gamePlacement, String adIds, String body) throws RecordStoreException {
		if (gamePlacement == null || adIds == null || body == null) {
			return false;
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("AdCacheTOC", true);

			writeRecordString(store, 1, gamePlacement);
			writeRecordString(store, 2, body);
			writeRecordString(store, 3, adIds);
		} finally {
			AppController.closeStore(store);
		}
		return true;
	}

	/**
	 * Record ids are allocated in sequence, so an id that is not allocated yet is reached by
	 * padding. For example, with the next id at 3 and index 5, empty records 3 and 4 are added and
	 * the data becomes record 5. Null data is stored as an empty record.
	 */
	public static void writeRecord(RecordStore store, int index, byte[] data) throws RecordStoreException {
		if (data == null)
			data = new byte[0];

		if (store.getNextRecordID() > index) {
			store.setRecord(index, data, 0, data.length);
		} else {
			// pad with empty records until the requested id is reached
			while (store.getNextRecordID() < index) {
				try {
					store.addRecord(new byte[0], 0, 0);
				} catch (RecordStoreException e) {
					throw new RecordStoreException((new StringBuffer().append("Failed at addRecord part 1.\n\n").append(e)).toString());
				}
			}
			try {
				store.addRecord(data, 0, data.length);
			} catch (RecordStoreException e) {
				throw new RecordStoreException((new StringBuffer().append("Failed at addRecord part 2.\n\n").append(e)).toString());
			}
		}
	}

	private static void writeRecordInt(RecordStore store, int index, int data) throws RecordStoreException {
		writeRecordString(store, index, Integer.toString(data));
	}

	public static void writeRecordString(RecordStore store, int index, String data) throws RecordStoreException {
		byte[] byteData = null;
		if (data != null)
			byteData = data.getBytes();
		writeRecord(store, index, byteData);
	}

	private static byte[] toByteArray(Vector list) {
		byte[] b = new byte[list.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = ((Byte) list.elementAt(i)).byteValue();
		}

		return b;
	}

	public CachedAdStore(AppController host) {
		this.host = host;
	}

	public final void loadContent(Hashtable headers, String contentType, long expectedLength, InputStream in) throws IOException {
		// A menu options response is only held here and is saved to TOC record 11 by endDownload.
		if (contentType.equals("application/vnd.hovr.menu+options")) {
			this.headers = headers;
			menuOptions = new byte[(int) expectedLength];
			AppController.readFully(in, 0, menuOptions);
			return;
		} else if (contentType.equals("application/vnd.hovr.binary+xhtml") || contentType.startsWith("image")) {
			// The values are passed in the order the RecordSaveThread constructor expects.
			String viewCount = (String) headers.get("Count");
			String transactionIds = (String) headers.get("TransactionIDs");
			String gamePlacement = (String) headers.get("GamePlacement");
			String expiryDate = (String) headers.get("ExpiryDate");

			// Serialized layout: the cacheHeader bytes, key/value UTF pairs, an empty-string
			// terminator, the content type, the length, and then the payload read straight after
			// these bytes into buf.
			ExposedByteArrayOutputStream bout = new ExposedByteArrayOutputStream(headers.size() * 30);
			DataOutputStream bdout = new DataOutputStream(bout);

			for (int i = 0; i < AppController.cacheHeader.length; i++)
				bdout.writeByte(AppController.cacheHeader[i]);

			for (Enumeration keys = headers.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				String value = (String) headers.get(key);
				bdout.writeUTF(key);
				bdout.writeUTF(value);
			}

			bdout.writeUTF(""); // empty string marks end of header section

			bdout.writeUTF(contentType);
			bdout.writeLong(expectedLength);

			// The buffer holds the header bytes, the expected payload and 64 spare bytes.
			byte buf[] = new byte[bout.getCount() + (int) expectedLength + 64];
			System.arraycopy(bout.getBuffer(), 0, buf, 0, bout.getCount());
			AppController.readFully(in, bout.getCount(), buf);

			adCount++;
			idList.addElement(new Byte(adCount));

			RecordSaveThread thread = new RecordSaveThread(new StringBuffer().append("AdCache").append(adCount).toString(), host.getOwner(), transactionIds, gamePlacement, viewCount, expiryDate, contentType, buf);
			if ("mx".equals(gamePlacement) || "st".equals(gamePlacement)) {
				pendingAds.put(new StringBuffer().append("AdCache").append(adCount).toString(), thread);
				return;
			}
			// Only one save thread runs at a time; joinSave also surfaces any failure of the
			// previous save here.
			joinSave();
			saveThread = thread;
			saveThread.start();
		}
	}

	/**
	 * Waits for the last save, then writes the TOC: record 4 the ad list, record 5 an empty log,
	 * record 6 the current time, records 7-9 header values, record 10 zero and record 11 the menu
	 * options. The finally block clears the download state even when a write fails.
	 */
	public final void endDownload() {
		RecordStore store = null;
		try {
			joinSave();
			store = RecordStore.openRecordStore("AdCacheTOC", true);

			writeRecord(store, 4, toByteArray(idList));

			writeRecordString(store, 5, "");

			long time = new Date().getTime();
			writeRecordString(store, 6, Long.toString(time));
			writeRecordString(store, 7, (String) headers.get("Interval"));
			writeRecordString(store, 8, (String) headers.get("ConcurrentAds"));
			writeRecordString(store, 9, (String) headers.get("MaxReports"));

			writeRecordInt(store, 10, 0);

			writeRecord(store, 11, menuOptions);

			showImmediately = AppController.parseBoolean((String) headers.get("ShowAdsImmediately"), true);
		} catch (RecordStoreException e) {
			throw new RuntimeException((new StringBuffer().append("Failed to create record store.\n\n").append(e.toString())).toString());
		} catch (Exception e) {
			throw new RuntimeException((new StringBuffer().append("Error encountered caching ads.\n\n").append(e.toString())).toString());
		} finally {
			menuOptions = null;
			headers = null;
			idList = null;

			AppController.closeStore(store);
		}
	}

	public final void beginDownload() {
		idList = new Vector();
	}

	/**
	 * The game starts when ads are not shown at once or when none could be shown, and that outcome
	 * is logged as 'a'="0".
	 */
	public final void onLoadComplete() {
		if (!showImmediately || !loadCache(host, true)) {
			saveTocEntry('a', "0");
			host.getController().goToGame();
		}
	}

	/**
	 * Security errors go to the host's own handler; any other error is logged and reported, and
	 * the screen then offers only the Goto Game command.
	 */
	public final void onError(Exception ex) {
		if (ex instanceof SecurityException) {
			host.handleSecurityError();
		} else {
			saveTocEntry('a', "0");
			host.reportError(ex);
			host.deleteAll();
			host.setTitle("Info");
			host.append("Please press Goto Game to continue.");
			host.addCommand(host.gotoGameCommand);
		}
	}

	public final void onStart() {
	}

	/**
	 * Blocks until the current save finishes, rethrows its stored error as a RuntimeException, and
	 * then forgets the thread.
	 */
	private void joinSave() {
		if (saveThread != null) {
			if (saveThread.isAlive()) {
				try {
					saveThread.join();
				} catch (InterruptedException e3) {
					throw new RuntimeException(e3.toString());
				}
			}

			Throwable e;
			if ((e = saveThread.getError()) != null) {
				throw new RuntimeException(e.toString());
			}
			saveThread = null;
		}
	}

	/**
	 * Calls run on the current thread, so each pending save finishes before the next starts; the
	 * entries stay in pendingAds afterwards.
	 */
	public final void runPendingAds() {
		Enumeration runnables = pendingAds.elements();
		while (runnables.hasMoreElements()) {
			((RecordSaveThread) runnables.nextElement()).run();
		}
	}
}
