/*
 * Reads length-prefixed resource files into arrays and byte blocks, keeps two record stores
 * (settings and script progress), reference-counts images, draws text and sprites within the
 * Graphics clip, and plays MIDI clips and vibration. All state is static. Only one resource stream
 * is held at a time, so openResource must come before the array readers and closeResource must end
 * them, and a single recordStore field is shared by every record operation. Images and data blocks
 * live in Display's tables, keyed by sprite or resource index, while Engine holds the current
 * audio clip and sound id.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class DataReader {
	/**
	 * Colour that drawStyledText paints behind the text when flag bit 1 is set; setTextColor
	 * assigns all three channels together.
	 */
	public static int textColorR;
	public static int textColorG;
	public static int textColorB;
	
	public static void setTextColor(int red, int green, int blue) { textColorR = red; textColorG = green; textColorB = blue; }
	
	// --- Resource Fields ---
	private static InputStream resourceStream;
	/**
	 * Bytes taken from the current resource after its 4-byte size header; openResource resets it
	 * to 0.
	 */
	private static int resourcePos;
	private static int resourceSize;
	/**
	 * Scratch buffer shared by readByte and readShort, which take their value out of it before
	 * returning.
	 */
	private static byte[] tempBytes = new byte[4];
	private static RecordStore recordStore;
	/**
	 * Seeded from the clock, so each run gives a different sequence.
	 */
	private static Random random = new Random(System.currentTimeMillis());
	
	// --- Stream I/O ---
	private static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
		// Loops because one read may return fewer bytes than asked. It stops once length bytes are
		// in or a read returns no more, and an IOException is swallowed, leaving the rest of the
		// buffer as it was.
		try {
			int totalRead = 0;
			int bytesRead;
			do {
				bytesRead = stream.read(buffer, totalRead + offset, length - totalRead);
				totalRead += bytesRead;
			} while (bytesRead > 0 && totalRead < length);
		} catch (IOException e) {
		}
	}
	
	// --- Resource Access ---
	public static int openResource(int resIndex) {
		// The resource is looked up relative to the class of Engine.instance. Its 4-byte header,
		// decoded by Display.readInt, gives the payload length, and the stream stays open for the
		// readers below until closeResource.
		String path = Display.resourceNames[resIndex];
		Class clazz = (Engine.instance).getClass();
		resourceStream = new DataInputStream(clazz.getResourceAsStream("/" + path));
		byte[] sizeBytes = new byte[4];
		readFully(resourceStream, sizeBytes, 0, 4);
		resourceSize = Display.readInt(sizeBytes, 0);
		resourcePos = 0;
		return resourceSize;
	}
	
	public static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception e) {
			}
			resourceStream = null;
		}
	}
	
	// --- Primitive Readers ---
	private static byte readByte() {
		readFully(resourceStream, tempBytes, 0, 1);
		resourcePos++;
		return tempBytes[0];
	}
	
	private static short readShort() {
		readFully(resourceStream, tempBytes, 0, 2);
		resourcePos += 2;
		return Display.readShortAt(tempBytes, 0);
	}
	
	// --- Array Readers ---
	public static boolean[] readBooleanArray() {
		// Unlike the other readers, a count of 0 gives an empty array, not null; each element is
		// one byte, with nonzero meaning true.
		boolean[] arr = new boolean[readShort()];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readByte() != 0;
		}
		return arr;
	}
	
	public static short[] readShortArray() {
		// Every array begins with a 2-byte count, and a count of 0 returns null, so callers must
		// take null as empty. Example: count 3 followed by three shorts consumes 8 bytes.
		short len = readShort();
		if (len == 0) return null;
		short[] arr = new short[len];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readShort();
		}
		return arr;
	}
	
	public static short[][] readShortMatrix() {
		// Each row carries its own count, so rows may differ in length or be null.
		short len = readShort();
		if (len == 0) return null;
		short[][] arr = new short[len][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readShortArray();
		}
		return arr;
	}
	
	public static short[][][] readShortCube() {
		short len = readShort();
		if (len == 0) return null;
		short[][][] arr = new short[len][][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readShortMatrix();
		}
		return arr;
	}
	
	public static byte[] readByteArray() {
		short len = readShort();
		if (len == 0) return null;
		byte[] arr = new byte[len];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readByte();
		}
		return arr;
	}
	
	public static byte[][] readByteMatrix() {
		short len = readShort();
		if (len == 0) return null;
		byte[][] arr = new byte[len][];
		for (int i = 0; i < arr.length; ++i) {
			arr[i] = readByteArray();
		}
		return arr;
	}
	
	public static byte[][][][][] readNestedBytes() {
		byte[][][][][] arr;
		// Five levels deep, each prefixed by a count. The outer three are read here and the inner
		// two through readByteMatrix, and a count of 0 at any level stores null in that place.
		short len5 = readShort();
		if (len5 == 0) {
			arr = null;
			return arr;
		}
		arr = new byte[len5][][][][];
		for (int i = 0; i < arr.length; ++i) {
			short len4 = readShort();
			byte[][][][] level4;
			if (len4 == 0) {
				level4 = null;
			} else {
				level4 = new byte[len4][][][];
				for (int j = 0; j < level4.length; ++j) {
					short len3 = readShort();
					byte[][][] level3;
					if (len3 == 0) {
						level3 = null;
					} else {
						level3 = new byte[len3][][];
						for (int k = 0; k < level3.length; ++k) {
							level3[k] = readByteMatrix();
						}
					}
					level4[j] = level3;
				}
			}
			arr[i] = level4;
		}
		return arr;
	}
	
	// --- RecordStore ---
	public static boolean loadRecordStore() {
		boolean failed = false;
		try {
			recordStore = RecordStore.openRecordStore("GameTest", false);
			byte[] saveData = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			recordStore = null;
			// A record shorter than the 19 bytes that saveRecordStore writes counts as a failure,
			// and the defaults from Display.resetState take over.
			if (saveData.length >= 19) {
				Display.applySettings(saveData);
			} else {
				failed = true;
			}
		} catch (RecordStoreException e) {
			// The store may still be open when getRecord or closeRecordStore throws, so it is
			// closed here before the defaults are restored.
			closeRecordStore();
			failed = true;
		}
		if (failed) {
			Display.resetState();
		}
		return !failed;
	}
	
	public static boolean saveRecordStore() {
		// Deleting first makes writeRecord recreate the store and add the settings as its first
		// record, which RMS numbers 1, the id that loadRecordStore reads.
		deleteRecordStore();
		byte[] saveData = new byte[19];
		Display.fillSettings(saveData);
		try {
			writeRecord("GameTest", saveData);
			return true;
		} catch (RecordStoreFullException e) {
			closeRecordStore();
			Engine.hasError = true;
			Engine.errorMessage = Display.errorMessages[Display.languageIndex];
			return false;
		} catch (RecordStoreException e) {
			closeRecordStore();
			return false;
		}
	}
	
	/**
	 * The script state (counters, values and active slots) goes to record 1 of the "GameProgress"
	 * store as big-endian shorts, so that a level can be restarted from the state it began with.
	 */
	public static void saveProgress() {
		byte[] data = new byte[progressSize()];
		int pos = putShorts(data, 0, EventScriptEngine.counters);
		pos = putShorts(data, pos, EventScriptEngine.values);
		putShorts(data, pos, EventScriptEngine.activeSlot);
		try {
			writeRecord("GameProgress", data);
		} catch (RecordStoreException e) {
			closeRecordStore();
		}
	}
	
	/**
	 * Puts back the script state that saveProgress kept. Without a saved state, or with one of
	 * another size, nothing changes.
	 */
	public static void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("GameProgress", false);
			byte[] data = recordStore.getRecord(1);
			recordStore.closeRecordStore();
			recordStore = null;
			// The size check rejects a record written when the script arrays had other lengths,
			// leaving the current state untouched.
			if (data.length == progressSize()) {
				int pos = getShorts(data, 0, EventScriptEngine.counters);
				pos = getShorts(data, pos, EventScriptEngine.values);
				getShorts(data, pos, EventScriptEngine.activeSlot);
			}
		} catch (RecordStoreException e) {
			closeRecordStore();
		}
	}
	
	/**
	 * Two bytes per short; for example 10 counters, 20 values and 4 slots need 68 bytes.
	 */
	private static int progressSize() {
		return (EventScriptEngine.counters.length + EventScriptEngine.values.length + EventScriptEngine.activeSlot.length) << 1;
	}
	
	/** Writes the data as record 1 of the store, which is made if it is missing. */
	private static void writeRecord(String storeName, byte[] data) throws RecordStoreException {
		// Opening with create set to true makes the store if it is missing; an empty store gets
		// the data by addRecord, otherwise record 1 is overwritten.
		recordStore = RecordStore.openRecordStore(storeName, true);
		if (recordStore.getNumRecords() == 0) {
			recordStore.addRecord(data, 0, data.length);
		} else {
			recordStore.setRecord(1, data, 0, data.length);
		}
		recordStore.closeRecordStore();
		recordStore = null;
	}
	
	/** Closes the store that a failed read or write left open. */
	private static void closeRecordStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			recordStore = null;
		}
	}
	
	/**
	 * Writes each value high byte first and returns the next free position, so calls can be
	 * chained; for example 0x1234 becomes 0x12, 0x34.
	 */
	private static int putShorts(byte[] data, int pos, short[] values) {
		for (int i = 0; i < values.length; ++i) {
			data[pos++] = (byte) (values[i] >> 8);
			data[pos++] = (byte) values[i];
		}
		return pos;
	}
	
	private static int getShorts(byte[] data, int pos, short[] values) {
		// Decodes with Display.readShortAt and returns the position after the last value, matching
		// the layout that putShorts writes.
		for (int i = 0; i < values.length; ++i, pos += 2) {
			values[i] = Display.readShortAt(data, pos);
		}
		return pos;
	}
	
	private static boolean deleteRecordStore() {
		try {
			RecordStore.deleteRecordStore("GameTest");
			return true;
		} catch (RecordStoreException e) {
			return false;
		}
	}
	
	// --- Utility ---
	public static int nextRandom() {
		return random.nextInt() & 268435455;
	}
	
	public static String getText(int textIdx) {
		// An index outside the table gives an empty string instead of an exception; the column is
		// chosen by Display.languageIndex.
		if (textIdx < 0 || textIdx >= Display.textTable.length) {
		    return "";
		}
		return Display.textTable[textIdx][Display.languageIndex];
	}
	
	public static String pickText(String[] texts) {
		return texts[Display.languageIndex];
	}
	
	public static int textWidth(Font font, String text) {
		return font.stringWidth(text);
	}
	
	public static int fontHeight(Font font) {
		return font.getHeight();
	}
	
	// --- Graphics ---
	public static void drawStyledText(Graphics canvas, String text, int x, int y, int red, int green, int blue, int flags) {
		// Bit 1 of flags draws a backing copy in the setTextColor colour, and bit 2 turns that
		// copy into an outline.
		boolean hasBg = (flags & 1) != 0;
		boolean outline = (flags & 2) != 0;
		if (hasBg) {
			canvas.setColor(DataReader.textColorR, DataReader.textColorG, DataReader.textColorB);
			// An outline draws four copies, each one pixel left, above, right or below; without
			// bit 2 one copy goes up and left as a drop shadow. The text itself is drawn last, on
			// top.
			if (outline) {
				canvas.drawString(text, x - 1, y, 0);
				canvas.drawString(text, x, y - 1, 0);
				canvas.drawString(text, x + 1, y, 0);
				canvas.drawString(text, x, y + 1, 0);
			} else {
				canvas.drawString(text, x - 1, y - 1, 0);
			}
		}
		canvas.setColor(red, green, blue);
		canvas.drawString(text, x, y, 0);
	}
	
	public static void drawText(Graphics canvas, String text, int x, int y, int rgb, int flags) {
		// Red comes from bits 0–7, green from 8–15 and blue from 16–23, so 0x0000FF draws pure
		// red.
		drawStyledText(canvas, text, x, y, rgb & 255, rgb >> 8 & 255, rgb >> 16 & 255, flags);
	}
	
	public static void drawCenteredStyledText(Graphics canvas, String text, int cx, int y, int red, int green, int blue, int flags) {
		Font font = canvas.getFont();
		int width = font.stringWidth(text);
		// Example: a 40-pixel-wide string centred at 120 starts at x = 100.
		int x = cx - (width >> 1);
		drawStyledText(canvas, text, x, y, red, green, blue, flags);
	}
	
	public static void drawCenteredText(Graphics canvas, String text, int cx, int y, int rgb, int flags) {
		drawCenteredStyledText(canvas, text, cx, y, rgb & 255, rgb >> 8 & 255, rgb >> 16 & 255, flags);
	}
	
	public static void setGraphicsColor(Graphics canvas, int color) {
		canvas.setColor(color);
	}
	
	public static void setGraphicsColorRgb(Graphics canvas, int red, int green, int blue) {
		canvas.setColor(red, green, blue);
	}
	
	public static void fillRect(Graphics canvas, int x0, int y, int width, int height) {
		// Fills with horizontal lines, clamped left and right to the clip; for example, with the
		// clip at 0 to 240, x0 = -5 and width 20 give lines from 14 back to 0.
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipRight = clipX + canvas.getClipWidth();
		int clipBottom = clipY + canvas.getClipHeight();
		int right = x0 + width - 1;
		int x0Clamped = x0 < clipX ? clipX : x0;
		if (right >= clipRight) {
			right = clipRight - 1;
		}
		// Rows above the clip are skipped and the loop ends at the clip bottom or the rect bottom,
		// whichever comes first.
		for (int row = y; row < clipBottom && row < y + height; ++row) {
			if (row >= clipY) {
				canvas.drawLine(right, row, x0Clamped, row);
			}
		}
	}
	
	// --- Sprite/Image ---
	public static void acquireImage(int spriteId) {
		// Ids from 56 up name an entry of Display.imageSpecs (id - 56), whose first element is the
		// base image.
		if (spriteId < 0) {
		    return;
		}
		if (spriteId >= 56) {
		    int specIdx = spriteId - 56;
		    spriteId = Display.imageSpecs[specIdx][0];
		    // A spec is locked on its first acquire, so acquiring it again does not add a second
		    // reference to its base image.
		    if (Display.imageLocked[specIdx]) {
		        return;
		    }
		    Display.imageLocked[specIdx] = true;
		}
		// Only base ids below 38 are counted; the image is created on the first reference and
		// stays null if loading fails.
		if (spriteId < 38) {
			Display.imageRefCounts[spriteId]++;
			if (Display.imageRefCounts[spriteId] == 1) {
				try {
					Display.images[spriteId] = Image.createImage("/" + Display.resourceNames[spriteId]);
				} catch (IOException e) {
				}
			}
		}
		// Each call advances the loading progress when Engine shows it, even when nothing was
		// loaded.
		if (Engine.showProgress) {
			Engine.advanceProgress();
		}
	}
	
	public static void releaseImage(int spriteId) {
		if (spriteId < 0) {
		    return;
		}
		if (spriteId >= 56) {
		    int specIdx = spriteId - 56;
		    spriteId = Display.imageSpecs[specIdx][0];
		    // Releasing a spec that is not locked does nothing, which keeps acquire and release in
		    // pairs.
		    if (!Display.imageLocked[specIdx]) {
		        return;
		    }
		    Display.imageLocked[specIdx] = false;
		}
		// The count does not go below 0, and the image is dropped as soon as it reaches 0.
		if (Display.imageRefCounts[spriteId] > 0) {
			Display.imageRefCounts[spriteId]--;
		}
		if (Display.imageRefCounts[spriteId] == 0) {
		    Display.images[spriteId] = null;
		}
	}
	
	public static void releaseAllImages() {
		int count = Display.images.length;
		for (int i = 0; i < count; ++i) {
			Display.images[i] = null;
			Display.imageRefCounts[i] = 0;
		}
		for (int i = 0; i < Display.imageLocked.length; ++i) {
			Display.imageLocked[i] = false;
		}
	}
	
	/**
	 * Specs hold the base image, source x and y, width and height (-1 for the full image), flags,
	 * and optional x and y offsets that are subtracted from the drawing position.
	 */
	public static void drawSprite(Graphics canvas, int spriteId, int x, int y) {
		if (spriteId < 0) {
		    return;
		}
		if (spriteId >= 56) {
			int specIdx = spriteId - 56;
			int imgId = Display.imageSpecs[specIdx][0];
			int srcX = Display.imageSpecs[specIdx][1];
			int srcY = Display.imageSpecs[specIdx][2];
			int w = Display.imageSpecs[specIdx][3];
			int h = Display.imageSpecs[specIdx][4];
			int flags = Display.imageSpecs[specIdx][5];
			if (Display.imageSpecs[specIdx].length >= 7) {
				x -= Display.imageSpecs[specIdx][6];
			}
			if (Display.imageSpecs[specIdx].length >= 8) {
				y -= Display.imageSpecs[specIdx][7];
			}
			if (w == -1) {
				w = getImageWidth(imgId);
			}
			if (h == -1) {
				h = getImageHeight(imgId);
			}
			// a spec may point at another spec; draw from its base image
			if (imgId >= 56) {
				imgId = Display.imageSpecs[imgId - 56][0];
			}
			// Skips drawing when the sprite lies wholly outside the clip; with clipX 0 and w 16, x
			// = -16 is skipped and x = -15 is drawn.
			if (x <= canvas.getClipX() - w || y <= canvas.getClipY() - h) return;
			if (x >= canvas.getClipX() + canvas.getClipWidth() || y >= canvas.getClipY() + canvas.getClipHeight()) return;
			int imgW = getImageWidth(imgId);
			int imgH = getImageHeight(imgId);
			// The source rect is clamped into the image; for example srcX -3 with w 10 becomes
			// srcX 0 with w 7.
			if (!(srcX >= imgW || srcY >= imgH || srcX + w <= 0 || srcY + h <= 0)) {
			    if (srcX < 0) {
			        w += srcX;
			        srcX = 0;
			    }
			    if (srcY < 0) {
			        h += srcY;
			        srcY = 0;
			    }
			    if (srcX + w > imgW) {
			        w = imgW - srcX;
			    }
			    if (srcY + h > imgH) {
			        h = imgH - srcY;
			    }
			    // Flag bit 1 uses transform 2 (horizontal mirror) and bit 2 uses transform 1
			    // (vertical flip); bit 1 wins if both are set.
			    if ((flags & 1) != 0) {
			        canvas.drawRegion(Display.images[imgId], srcX, srcY, w, h, 2, x, y, 0);
			    } else if ((flags & 2) != 0) {
			        canvas.drawRegion(Display.images[imgId], srcX, srcY, w, h, 1, x, y, 0);
			    } else {
			        canvas.drawRegion(Display.images[imgId], srcX, srcY, w, h, 0, x, y, 0);
			    }
			}
		} else {
			// A plain id needs its image loaded by acquireImage first, since it is drawn from
			// Display.images directly.
			canvas.drawImage(Display.images[spriteId], x, y, 0);
		}
	}
	
	
	public static int getImageWidth(int spriteId) {
		if (spriteId < 0) {
		    return 0;
		}
		// A spec's own width is used unless it is -1, in which case the base image's width is
		// returned.
		if (spriteId >= 56) {
			int specIdx = spriteId - 56;
			spriteId = Display.imageSpecs[specIdx][0];
			int w = Display.imageSpecs[specIdx][3];
			if (w != -1) {
				return w;
			}
		}
		return Display.images[spriteId].getWidth();
	}
	
	public static int getImageHeight(int spriteId) {
		if (spriteId < 0) {
		    return 0;
		}
		if (spriteId >= 56) {
			int specIdx = spriteId - 56;
			spriteId = Display.imageSpecs[specIdx][0];
			int h = Display.imageSpecs[specIdx][4];
			if (h != -1) {
				return h;
			}
		}
		return Display.images[spriteId].getHeight();
	}
	
	public static boolean clipToRect(Graphics canvas, int x0, int y0, int width, int height) {
		// Narrows the clip to the overlap of the current clip and the rect; for example, a clip of
		// 0 to 100 and a rect from 80 with width 40 give x 80 and width 20.
		int right = x0 + width;
		int bottom = y0 + height;
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipRight = clipX + canvas.getClipWidth();
		int clipBottom = clipY + canvas.getClipHeight();

		int clipLeft = clipX;
		int clipTop = clipY;
		int clipRight2 = clipRight;
		int clipBottom2 = clipBottom;
		if (x0 >= clipX) {
			clipLeft = x0;
		}
		if (right < clipRight) {
			clipRight2 = right;
		}
		if (y0 >= clipY) {
			clipTop = y0;
		}
		if (bottom < clipBottom) {
			clipBottom2 = bottom;
		}
		int clipW = clipRight2 - clipLeft;
		int clipH = clipBottom2 - clipTop;
		// With no overlap the clip is set to one pixel at x0, y0 and false is returned, so the
		// caller can skip drawing; the old clip is not restored here.
		if (clipW <= 0 || clipH <= 0) {
			canvas.setClip(x0, y0, 1, 1);
			return false;
		}
		canvas.setClip(clipLeft, clipTop, clipW, clipH);
		return true;
	}
	
	// --- Data loading/unloading ---
	public static void loadData(int resIndex) {
		// A block is loaded only once; later calls reuse it until unloadData or clearCache drops
		// it.
		if (Display.dataBlocks[resIndex] == null) {
			int size = openResource(resIndex);
			byte[] data = new byte[size];
			readFully(resourceStream, data, 0, size);
			resourcePos += size;
			closeResource();
			Display.dataBlocks[resIndex] = data;
		}
	}
	
	public static void unloadData(int resIndex) {
		Display.dataBlocks[resIndex] = null;
	}
	
	/**
	 * Drops every cached data block except the sound that is playing.
	 */
	public static void clearCache() {
		for (int i = 0; i < Display.dataBlocks.length; ++i) {
			if (i != Engine.playingSoundId) {
				Display.dataBlocks[i] = null;
			}
		}
	}
	
	// --- Audio ---
	public static void stopAudio() {
		// Setting the id to -1 lets clearCache free every block once nothing is playing.
		Engine.playingSoundId = -1;
		if (Engine.audioClip != null) {
			Engine.audioClip.stop();
		}
		Engine.audioClip = null;
	}
	
	public static void playAudio(int soundId, boolean isMusic) {
		// Nothing plays while music is off. The sound's block must already be loaded by loadData,
		// because its bytes are handed to the clip directly.
		if (!Display.musicOn) return;
		if (Engine.audioClip != null) {
			stopAudio();
		}
		byte[] data = Display.dataBlocks[soundId];
		Engine.audioClip = new AudioClip(AudioClip.TYPE_MIDI, data, 0, data.length);
		Engine.playingSoundId = soundId;
		Engine.playingMusic = isMusic;
		// 0 repeats without end, 1 plays once
		int loops;
		if (isMusic) {
			loops = 0;
		} else {
			loops = 1;
		}
		int volume;
		// Volume 0 in the settings still plays at level 1; any other value plays at 5.
		if (Display.volume == 0) {
			volume = 1;
		} else {
			volume = 5;
		}
		Engine.audioClip.play(loops, volume);
	}
	
	// --- Vibrate ---
	public static void vibrate(int duration) {
		// Any vibration in progress is stopped first, and exceptions from the display are
		// swallowed.
		stopVibrate();
		try {
			javax.microedition.lcdui.Display.getDisplay(Engine.midlet).vibrate(duration);
		} catch (Exception e) {
		}
	}
	
	public static void stopVibrate() {
		try {
			javax.microedition.lcdui.Display.getDisplay(Engine.midlet).vibrate(0);
		} catch (Exception e) {
		}
	}
}
