package engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from one image that holds its glyphs side by side, in character order from '!',
 * each as wide as its entry in the width table; characters of width 0 take no room in the image
 * and are not drawn. A space advances by the space width.
 */
public class BitmapFont {

	private final Image image;

	/** Glyph widths, indexed by character - '!'. */
	private final int[] widths;

	/** X of each glyph in the image, indexed like widths. */
	private final int[] offsets;

	private final int spaceWidth;

	private final int height;

	public BitmapFont(Image image, int[] widths, int spaceWidth, int height) {
		this.image = image;
		this.widths = widths;
		this.spaceWidth = spaceWidth;
		this.height = height;
		this.offsets = new int[widths.length];
		// Offsets are running sums of the widths: widths 3, 0, 5 give offsets 0, 3, 3, so a
		// zero-width glyph takes no columns.
		int x = 0;
		for (int index = 0; index < widths.length; index++) {
			offsets[index] = x;
			x += widths[index];
		}
	}

	/** The height of the glyphs. */
	public int getHeight() {
		return height;
	}

	/** The distance from one line of text to the next. */
	public int getLineHeight() {
		return height;
	}

	/** The width of one character; characters outside the table are 0 wide. */
	int charWidth(char c) {
		if (c == ' ') {
			return spaceWidth;
		}
		// Characters before '!' other than space, and those past the table, come out 0 wide and
		// are skipped.
		int index = c - '!';
		return index >= 0 && index < widths.length ? widths[index] : 0;
	}

	/** The width of a string drawn in this font. */
	int stringWidth(String text) {
		int width = 0;
		for (int index = 0; index < text.length(); index++) {
			width += charWidth(text.charAt(index));
		}
		return width;
	}

	/**
	 * Draws a string with its top at y.
	 * @param left true to start the string at x, false to centre it on x
	 */
	public void drawString(Graphics g, String text, int x, int y, boolean left) {
		drawStringAnchored(g, text, x, y, 0, left);
	}

	/**
	 * Draws a string placed by a {@link Graphics} anchor: HCENTER centres it on x, RIGHT ends it at
	 * x, LEFT starts it at x; without a horizontal part, left decides as in
	 * {@link #drawString(Graphics, String, int, int, boolean)}. VCENTER and BOTTOM place it
	 * around or above y, otherwise its top is at y.
	 */
	public void drawStringAnchored(Graphics g, String text, int x, int y, int anchor, boolean left) {
		int width = stringWidth(text);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		} else if ((anchor & Graphics.LEFT) == 0 && !left) {
			x -= width / 2;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}
		// Clipping to the image height keeps the region inside the image, which drawRegion
		// requires.
		int glyphHeight = Math.min(height, image.getHeight());
		for (int index = 0; index < text.length(); index++) {
			char c = text.charAt(index);
			int w = charWidth(c);
			// For a character outside the table glyph is out of range, but w is then 0, so the
			// lookup never happens.
			int glyph = c - '!';
			if (c != ' ' && w > 0) {
				g.drawRegion(image, offsets[glyph], 0, w, glyphHeight, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
			x += w;
		}
	}
}
