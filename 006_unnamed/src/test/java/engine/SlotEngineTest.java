package engine;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * The text rules the slot machine's dialogs and name entry rest on.
 */
public class SlotEngineTest {

	/** A font whose characters are all 6 pixels wide, with a space of 3 (no image needed to measure). */
	private static BitmapFont font() {
		// One width for each character from '!' to '~'. The space width is given separately.
		int[] widths = new int['~' - '!' + 1];
		for (int i = 0; i < widths.length; i++) {
			widths[i] = 6;
		}
		return new BitmapFont(null, widths, 3, 10);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndBetweenWords() {
		// "ab cd" is 27 pixels wide, "ab cd ef" 42.
		Vector lines = Display.wrapText("\n\nab cd ef\nx", font(), 40);
		// The two leading newlines each give an empty line.
		Vector expected = new Vector();
		expected.addElement("");
		expected.addElement("");
		expected.addElement("ab cd");
		expected.addElement("ef");
		expected.addElement("x");
		assertEquals(expected, lines);
	}

	@Test
	public void nameEntryCyclesAKeysLettersAndKeepsToItsLength() {
		// 180 pixels fit 30 characters of 6, so the 9-character limit is what stops typing here.
		TextInput input = new TextInput(font(), 180, 9, false);
		input.keyPressed('2');
		input.keyPressed('2');
		input.keyPressed('2');
		assertEquals("C", input.getText());
		// The presses alternate keys, so each one adds a character. Only 8 fit after "C", and the
		// last two are refused.
		for (int i = 0; i < 10; i++) {
			input.keyPressed(i % 2 == 0 ? '3' : '4');
		}
		assertEquals("CDGDGDGDG", input.getText());
		input.keyPressed(-83);
		assertEquals("CDGDGDGD", input.getText());
	}
}
