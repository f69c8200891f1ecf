package kry;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * State of the menu on show, which GameScreen.paintMenu draws for a list (the lists are drawn
 * there) and draw() for a page of text (help and high scores). A page line may start with "~"
 * (a heading) or "^" (a bonus item, drawn after its icon).
 */
public final class Menu {
    /** 1: each item centred on its own line; 2: only the selected item, between arrows. */
    public static int flags;
    /**
     * The area the page and its clip cover. reset sets it from the display size.
     */
    public static int left;
    public static int top;
    public static int width;
    public static int height;
    public static String[] itemLabels;
    public static int selected;
    public static Font font;
    /** Size of the scroll arrows. */
    public static int arrowSize;
    public static int gap;
    public static short[] icons;
    public static short[] altIcons;
    /**
     * -1 means no badge icon.
     */
    public static short badgeIcon = -1;
    public static boolean[] disabled;
    /**
     * -1 means no hint line.
     */
    public static int hintIndex = -1;
    public static int hintColorR;
    public static int hintColorG;
    public static int hintColorB;
    public static int colorR;
    public static int colorG;
    public static int colorB;
    /** Text style handed to Gfx.drawText: non-zero for shadowed text. */
    public static int textStyle;
    public static int selectedColorR;
    public static int selectedColorG;
    public static int selectedColorB;
    public static int scrollOffset;
    public static boolean scrollable;
    /** Arrow outline colour (arrowOutlineR, arrowOutlineG, arrowOutlineB) and fill (arrowFillR, arrowFillG, arrowFillB). */
    public static int arrowOutlineR;
    public static int arrowOutlineG;
    public static int arrowOutlineB;
    public static int arrowFillR;
    public static int arrowFillG;
    public static int arrowFillB;

    private Menu() {
    }

    /** Height of one line of the list. */
    public static int lineHeight() {
        // A 12 pixel font with the default gap of 4 gives 16.
        return font.getHeight() + gap;
    }

    /** Back to an empty white list in the screen's font. */
    public static void reset() {
        flags = 0;
        left = 0;
        top = 0;
        width = BaseScreen.displayWidth;
        height = BaseScreen.displayHeight;
        itemLabels = new String[0];
        selected = 0;
        font = BaseScreen.font;
        arrowSize = 8;
        gap = 4;
        icons = null;
        altIcons = null;
        badgeIcon = -1;
        disabled = null;
        hintIndex = -1;
        colorR = colorG = colorB = 255;
        selectedColorR = 255;
        selectedColorG = 255;
        selectedColorB = 0;
        hintColorR = hintColorG = hintColorB = 200;
        textStyle = 1;
        scrollOffset = 0;
        scrollable = false;
        arrowOutlineR = arrowOutlineG = arrowOutlineB = 0;
        arrowFillR = arrowFillG = 255;
        arrowFillB = 255;
    }

    /**
     * A filled triangle of the given size with its tip at x, y: direction 0 up, 1 down, 2 left,
     * 3 right.
     */
    public static void drawArrow(Graphics g, int x, int y, int size, int direction) {
        // With size 8, half is 4: an up arrow has its tip at x, y and its base 4 below, from x - 4
        // to x + 4.
        int half = size / 2;
        switch (direction) {
            case 0:
                g.fillTriangle(x, y, x - half, y + half, x + half, y + half);
                break;
            case 1:
                g.fillTriangle(x, y, x - half, y - half, x + half, y - half);
                break;
            case 2:
                // For left and right, y is the top edge: the tip sits at y + half and the base is
                // size tall.
                g.fillTriangle(x, y + half, x + half, y, x + half, y + size);
                break;
            default:
                g.fillTriangle(x, y + half, x - half, y, x - half, y + size);
                break;
        }
    }

    /**
     * Breaks a text into lines no wider than width, at spaces where it can; "=" also breaks a line.
     */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        int start = 0;
        int n = text.length();
        // "<=" makes the end of the text a line too: "A=B" gives "A", "B"; "A=" gives "A", ""; ""
        // gives one empty line.
        while (start <= n) {
            int end = text.indexOf('=', start);
            if (end < 0) {
                end = n;
            }
            wrapLine(text.substring(start, end), width, font, lines);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void wrapLine(String line, int width, Font font, Vector lines) {
        while (font.stringWidth(line) > width) {
            int cut = line.length();
            // Stops at 1, so a single character wider than width still makes progress.
            while (cut > 1 && font.substringWidth(line, 0, cut) > width) {
                cut--;
            }
            // Searches back from cut itself, so a space just past the fitting part counts. A space
            // at 0 would give an empty line and is not used.
            int space = line.lastIndexOf(' ', cut);
            if (space > 0) {
                cut = space;
            }
            lines.addElement(line.substring(0, cut));
            // trim drops the space the line was broken at.
            line = line.substring(cut).trim();
        }
        lines.addElement(line);
    }

    /**
     * Draws a page of text lines from top, moved up by scrollOffset and clipped to the menu area:
     * headings centred in yellow, bonus items after their icon, other lines from the left.
     */
    public static void draw(Graphics g) {
        // Saved here and restored at the end, so the caller's clip survives.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(left, top, width, height);
        g.setFont(font);
        // scrollOffset is added, so a negative value moves the text up.
        int y = top + scrollOffset;
        int h = lineHeight();
        for (int i = 0; i < itemLabels.length; i++) {
            String s = itemLabels[i];
            // Lines wholly outside the area are skipped. Null or empty lines still take up a line.
            if (s != null && s.length() > 0 && y + h > top && y < top + height) {
                char mark = s.charAt(0);
                if (mark == '~') {
                    Gfx.drawTextShadow(g, s.substring(1), left + width / 2, y, 255, 255, 0, textStyle);
                } else if (mark == '^') {
                    int x = left + gap;
                    // icons is indexed by line, so it needs an entry for every "^" line; a
                    // negative entry means no icon.
                    if (icons != null && icons[i] >= 0) {
                        // The icon is centred on the middle of the text line.
                        Gfx.drawIcon(g, icons[i], x, y + font.getHeight() / 2);
                        x += Gfx.frameWidth(icons[i]) + gap;
                    }
                    Gfx.drawText(g, s.substring(1), x, y, colorR, colorG, colorB, textStyle);
                } else {
                    Gfx.drawText(g, s, left + gap, y, colorR, colorG, colorB, textStyle);
                }
            }
            y += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
