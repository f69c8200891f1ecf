package engine;

/**
 * A one-line text field typed on the phone keypad: each digit key cycles through its letters
 * (and then the digit) when pressed again within a second, otherwise it adds a new character;
 * left or clear deletes the last character. The text stays within the given number of
 * characters and the given width in pixels of the font.
 */
public class TextInput {

	/** The characters of keys 0 to 9, letters first. */
	private static final String[] KEYS = { " 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
			"PQRS7", "TUV8", "WXYZ9" };

	/** How long after a press the same key still changes the last character, in ms. */
	private static final int REPEAT_MS = 1000;

	private final BitmapFont font;

	private final int width;

	private final int maxLength;

	/** When true, digit keys type their digit only. */
	private final boolean numeric;

	private final StringBuffer text = new StringBuffer();

	/**
	 * -1 means there is no key to repeat, so the next digit always adds a character.
	 */
	private int lastKey = -1;

	private int lastIndex;

	private long lastTime;

	public TextInput(BitmapFont font, int width, int maxLength, boolean numeric) {
		this.font = font;
		this.width = width;
		this.maxLength = maxLength;
		this.numeric = numeric;
	}

	/**
	 * The value is taken as it is, without the length or width limits, and the next digit adds a
	 * character.
	 */
	public void setText(String value) {
		text.setLength(0);
		text.append(value);
		lastKey = -1;
	}

	public String getText() {
		return text.toString();
	}

	/**
	 * Types or deletes a character.
	 * @param keyCode the key code, as {@link Display} reports it
	 */
	public void keyPressed(int keyCode) {
		long now = System.currentTimeMillis();
		// Resetting lastKey keeps a quick press of the same key from changing the character that
		// is now last.
		if (keyCode == -83 || keyCode == -8) {
			if (text.length() > 0) {
				text.setLength(text.length() - 1);
			}
			lastKey = -1;
			return;
		}
		// Other keys change nothing, not even the repeat state.
		if (keyCode < '0' || keyCode > '9') {
			return;
		}
		String keys = numeric ? String.valueOf((char) keyCode) : KEYS[keyCode - '0'];
		// In numeric mode each key has one character, so every press adds one. For "ABC2", quick
		// presses give A, B, C, 2, then A again.
		if (keyCode == lastKey && now - lastTime < REPEAT_MS && keys.length() > 1) {
			// Same key again: the last character moves on to the key's next one.
			lastIndex = (lastIndex + 1) % keys.length();
			text.setCharAt(text.length() - 1, keys.charAt(lastIndex));
		} else {
			// The press is refused when one more character would pass either limit. The reset
			// keeps the next press of that key from cycling the old last character.
			String typed = text.toString() + keys.charAt(0);
			if (typed.length() > maxLength || font.stringWidth(typed) > width) {
				lastKey = -1;
				return;
			}
			text.append(keys.charAt(0));
			lastIndex = 0;
		}
		lastKey = keyCode;
		lastTime = now;
	}
}
