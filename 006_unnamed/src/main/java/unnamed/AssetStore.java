package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class AssetStore {

	/**
	 * Parallel arrays sorted by descending score; names[i] belongs to scores[i].
	 */
	String[] names;
	int[] scores;

	/**
	 * Player money, persisted in its own record store as a decimal string.
	 */
	int fund;

	private int oldGameFlag;

	/** Logo image. */
	Image logoImage;

	Image buttonSelectedImage;

	/** Win frame image. */
	Image winFrameImage;

	/** Win bar image. */
	Image winBarImage;

	/** Button images for the main menu. */
	// Selected button frames, alternated while blinking.
	Image buttons2Image;
	Image buttons1Image;
	// Unselected button.
	Image buttons0Image;

	/** Number images for the slots game. */
	Image numberImage1;
	Image numberImage2;
	Image numberImage3;
	Image numberImage4;
	Image numberImage5;
	Image numberImage6;

	/** Spin images for the slots game. */
	Image spinImage1;
	Image spinImage2;
	Image spinImage3;

	// Screen header
	Image mainHeaderImage;

	// Middle section of the play screen
	Image gameMiddleImage;

	// Screen footer
	Image mainFooterImage;

	Image helpImage;

	Image promptOverlayImage;

	/** Fonts used by the game. */
	final engine.BitmapFont menuFont;
	final engine.BitmapFont contentFont;
	final engine.BitmapFont contentBoldFont;
	final engine.BitmapFont textBoldFont;
	final engine.BitmapFont textBoldSelectedFont;

	String aboutText;

	/**
	 * Loads the fonts, images and saved data.
	 * @param canvas the display that shows the screens
	 * @param configuration the configuration data
	 */
	public AssetStore(engine.Display canvas, Vector configuration) throws IOException {
		menuFont = loadFont("fontMenu", configuration);
		contentFont = loadFont("fontContent", configuration);
		contentBoldFont = loadFont("fontContentBold", configuration);
		textBoldFont = loadFont("fontTextBold", configuration);
		textBoldSelectedFont = loadFont("fontTextBoldSelected", configuration);

		// Create the images that will be used by the game.
		logoImage = Image.createImage("/logo.png");
		mainHeaderImage = Image.createImage("/main_header.png");
		gameMiddleImage = Image.createImage("/game_middle.png");
		mainFooterImage = Image.createImage("/main_footer.png");
		buttonSelectedImage = Image.createImage("/button_selected.png");
		buttons2Image = Image.createImage("/buttons_2.png");
		buttons1Image = Image.createImage("/buttons_1.png");
		buttons0Image = Image.createImage("/buttons_0.png");
		winFrameImage = Image.createImage("/win_frame.png");
		winBarImage = Image.createImage("/win_bar.png");
		numberImage1 = Image.createImage("/1.png");
		numberImage2 = Image.createImage("/2.png");
		numberImage3 = Image.createImage("/3.png");
		numberImage4 = Image.createImage("/4.png");
		numberImage5 = Image.createImage("/5.png");
		numberImage6 = Image.createImage("/6.png");
		spinImage1 = Image.createImage("/spin_1.png");
		spinImage2 = Image.createImage("/spin_2.png");
		spinImage3 = Image.createImage("/spin_3.png");
		helpImage = Image.createImage("/help.png");
		promptOverlayImage = Image.createImage("/promptoverlay.png");

		// Throws if a key is missing, so config.txt must define "about" and "rules".
		aboutText = AssetStore.findConfigValue("about", configuration);
		AssetStore.findConfigValue("rules", configuration);

		// Frees memory from image decoding before opening the record stores.
		System.gc();

		RecordStore store = null;
		try {
			// Load the previously saved high scores or use the default scores for the
			// slot machines.
			store = RecordStore.openRecordStore("brightAI.slots.pref", true);
			byte[] n = store.getRecord(1);
			this.names = AssetStore.splitList(new String(n, 0, n.length));
			byte[] cs = store.getRecord(2);
			this.scores = AssetStore.parseIntList(new String(cs, 0, cs.length));

			// Check if the scores loaded are not valid.
			if (this.names.length != 10 || this.scores.length != 10) {
				throw new Exception();
			}

			// Close the record store.
			store.closeRecordStore();
		} catch (Exception e) {
			// We'll likely experience an exception the first time the application is
			// executed as there won't be any record store available.

			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
			try {
				RecordStore.deleteRecordStore("brightAI.slots.pref");
			} catch (Exception ignored) {
			}

			// Loaded arrays survive even when later checks fail, so an invalid saved list may
			// still be kept here.
			if (this.names == null || this.scores == null) {
				this.names = AssetStore.splitList("Tom\u00acChris\u00acJane\u00acAlice\u00acSusan\u00acRichard\u00acChristopher\u00acMary\u00acBetty\u00acFrank");
				this.scores = AssetStore.parseIntList("500\u00ac475\u00ac445\u00ac400\u00ac339\u00ac300\u00ac220\u00ac150\u00ac125\u00ac50");
			}
		}

		// Load the fund.
		try {
			// Load the users fund or use the default amount of money.
			store = RecordStore.openRecordStore("brightAI.slotsFund.pref", true);
			// Record 1 holds the fund as decimal text.
			byte[] m = store.getRecord(1);
			this.fund = Integer.parseInt(new String(m, 0, m.length));

			// Close the record store.
			store.closeRecordStore();
			System.out.println("successfully read " + this.fund);
		} catch (InvalidRecordIDException e) {
			// No fund saved yet; the store is closed first, so the save below reopens it.
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			this.saveFund(10);
		} catch (java.lang.NumberFormatException f) {
			System.out.println("1");
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
			try {
				RecordStore.deleteRecordStore("brightAI.slotsFund.pref");
			} catch (Exception ignored) {
			}
		}

		// Load the old game flag.
		try {
			// Load the users oldGame flag
			store = RecordStore.openRecordStore("brightAI.oldGame.pref", true);
			byte[] m = store.getRecord(1);
			// Stored byte is 0 for true and 1 for false, the reverse of the usual convention.
			this.oldGameFlag = m[0];
			// Close the record store.
			store.closeRecordStore();
			System.out.println("successfully read " + this.oldGameFlag);
		} catch (InvalidRecordIDException e) {
			// No flag saved yet; the store is closed first, so the save below reopens it.
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
			this.saveOldGame(true);
		} catch (java.lang.NumberFormatException f) {
			System.out.println("2");
		} catch (Exception e) {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
			try {
				RecordStore.deleteRecordStore("brightAI.oldGame.pref");
			} catch (Exception ignored) {
			}
		}

		System.out.println("AssetStore: loaded assets");
	}

	/**
	 * Saves the fund.
	 */
	public void saveFund(int fund) {
		RecordStore store = null;

		//set the amount from the global
		this.fund = fund;

		// Write the fund to the record store.
		try {
			store = RecordStore.openRecordStore("brightAI.slotsFund.pref", true);
			// The first save adds record 1; later ones replace it.
			byte[] n = String.valueOf(fund).getBytes();
			if (store.getNumRecords() == 0) {
				store.addRecord(n, 0, n.length);
			} else {
				store.setRecord(1, n, 0, n.length);
			}


			// Close the record store.
			store.closeRecordStore();
			System.out.println("successfully wrote "+ fund);
		} catch (Exception e) {
			try {
				if (store != null) {
					// Close the record store if this exception didn't occur while
					// attempting to close the record store.
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Saves the old game flag.
	 */
	public void saveOldGame(boolean oldGame) {
		byte[] oldGameBytes = new byte[1];
		RecordStore store = null;

		this.oldGameFlag = oldGame ? 0 : 1;

		try {
			// Deleting first guarantees the single addRecord below becomes record 1.
			RecordStore.deleteRecordStore("brightAI.oldGame.pref");
		}catch (Exception ignored) { }
		// Recreate the record store with the single flag record.
		try {
			store = RecordStore.openRecordStore("brightAI.oldGame.pref", true);
			if (oldGame) {
				oldGameBytes[0] = 0;
			}else {
				oldGameBytes[0] = 1;
			}
			store.addRecord(oldGameBytes, 0, oldGameBytes.length);

			// Close the record store.
			store.closeRecordStore();
			System.out.println("successfully wrote "+ ((oldGame) ? "0" : "1"));
		} catch (Exception e) {
			try {
				if (store != null) {
					// Close the record store if this exception didn't occur while
					// attempting to close the record store.
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Adds the specified score to the current list of high scores.
	 * @param points the points scored
	 * @param msg the name to add with the high score
	 */
	public void addScore(int points, String msg) {
		// Find the location in the list that will be replaced.
		for (int offset = scores.length - 1; offset >= -1; offset--) {
			// Stops at offset 1 so offset - 1 stays in bounds; offset -1 means the new score is
			// the highest.
			if (offset > 0 && points > this.scores[offset]) {
				this.scores[offset] = this.scores[offset - 1];
				this.names[offset] = this.names[offset - 1];
			} else if (offset == -1 || points <= this.scores[offset]) {
				this.scores[offset + 1] = points;
				this.names[offset + 1] = msg;
				break;
			}
		}

		RecordStore store = null;
		try {
			// Delete the old record for the high scores.
			RecordStore.deleteRecordStore("brightAI.slots.pref");
		} catch (Exception ignored) {
		}

		// Store the new high scores.
		try {
			// Set the high scores.
			store = RecordStore.openRecordStore("brightAI.slots.pref", true);
			String nameText = "";
			for (int index = 0; index < this.names.length; index++) {
				nameText = nameText + (index == 0 ? "" : "\u00ac") + this.names[index];
			}
			byte[] n = nameText.getBytes();
			store.addRecord(n, 0, n.length);
			String scoreText = "";
			for (int index = 0; index < this.scores.length; index++) {
				scoreText = scoreText + (index == 0 ? "" : "\u00ac") + this.scores[index];
			}
			n = scoreText.getBytes();
			store.addRecord(n, 0, n.length);

			// Close the record store.
			store.closeRecordStore();
		} catch (Exception e) {
			try {
				if (store != null) {
					// Close the record store if this exception didn't occur while
					// attempting to close the record store.
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Loads the specified font.
	 * @param key the configuration key identifying the font
	 * @param configuration the configuration data
	 * @return the loaded font
	 */
	private static engine.BitmapFont loadFont(String key, Vector configuration) throws IOException {
		// Config value format is "image¬prefix", where prefix selects the Chars, Widths,
		// WhiteSpace and Height keys.
		String[] parameters = AssetStore.splitList(AssetStore.findConfigValue(key, configuration));
		Image characterImage = Image.createImage("/" + parameters[0]);
		String characters = AssetStore.findConfigValue(parameters[1] +
		"Chars", configuration);
		int[] fontWidths = AssetStore.parseIntList(AssetStore.findConfigValue(parameters[1] + "Widths", configuration));
		int whiteSpaceWidth = Integer.parseInt(AssetStore.findConfigValue(parameters[1] + "WhiteSpace", configuration));
		// Table size comes from the last character code of the list, so the characters must be
		// listed in ascending order.
		int[] characterWidths = new int[(256 + characters.charAt(characters.length() - 1)) % 256];
		int height;
		try {
			// Height is optional; without it the glyph image height is used.
			height = Integer.parseInt(AssetStore.findConfigValue(parameters[1] + "Height", configuration));
		} catch (Exception e) {
			height = characterImage.getHeight();
		}

		for (int index = 0; index < characters.length(); index++) {
			// Widths are indexed from the first printable character '!'.
			characterWidths[characters.charAt(index) - '!'] = fontWidths[index];
		}
		return new engine.BitmapFont(characterImage, characterWidths, whiteSpaceWidth, height);
	}

	/**
	 * Converts the list of values given into an integer array by evaluating
	 * each token as an integer.
	 * @param text the text to evaluate
	 * @return the resulting integer array
	 */
	private static int[] parseIntList(String text) {
		// Tokens are separated by '¬'; n separators give n+1 values, and an empty string yields
		// one token that fails to parse.
		int count = 1;
		int start = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '\u00ac') {
				count++;
			}
		}
		int[] values = new int[count];
		for (int index = 0; index < count - 1; index++) {
			values[index] = Integer.parseInt(text.substring(start, text.indexOf("\u00ac",
					start)));
			start = text.indexOf("\u00ac", start) + 1;
		}
		values[count - 1] = Integer.parseInt(text.substring(start));
		return values;
	}

	/**
	 * Splits the text given and returns an array of all the parts contained in
	 * the text.
	 * @param text the text to split
	 * @return an array of the parts identified by splitting the text
	 */
	public static String[] splitList(final String text) {
		int count = 1;
		int position = 0;
		// Counts separators; indexOf returns -1 when none are left, making the sum 0 and ending
		// the loop.
		while ((position = text.indexOf('\u00ac', position) + 1) > 0) {
			count++;
		}
		String[] list = new String[count];
		int start = 0;
		for (int index = 0; index < list.length - 1; index++) {
			list[index] = text.substring(start, text.indexOf('\u00ac', start));
			start = text.indexOf('\u00ac', start) + 1;
		}
		list[list.length - 1] = text.substring(start);
		return list;
	}

	/**
	 * Searches for the specified string in the list given.
	 * @param searchString the string to find
	 * @param configuration the configuration to search
	 */
	static String findConfigValue(String searchString, Vector configuration) {
		searchString = searchString + "=";
		// Searches from the end, so a later line overrides an earlier one with the same key.
		for (int index = configuration.size() - 1; index >= 0; index--) {
			String value = (String)configuration.elementAt(index);
			if (value.startsWith(searchString)) {
				return value.substring(searchString.length());
			}
		}
		throw new RuntimeException("Unable to find " + searchString);
	}

	/**
	 * Inserts thousands separators, e.g. 1234567 becomes "1,234,567". The loop stops at index 0,
	 * so a leading minus sign can still be followed by a comma.
	 */
	static String formatNumber(final int number) {
		String value = number + "";
		int index = value.length() - 3;
		while (index > 0) {
			value = value.substring(0, index) + "," + value.substring(index);
			index -= 3;
		}
		return value;
	}
}
