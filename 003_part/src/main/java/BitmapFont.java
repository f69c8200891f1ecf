/*
 * Draws strings from a font image that holds two rows of glyphs, each charHeight pixels tall, with
 * drawOffset choosing the row and each glyph at a computed x position. All state is static and
 * shared: setFontImage must run first to set the image and glyph height, the setters fix the row,
 * the vertical offset and the alignment, and drawText reads them. While drawText runs, busy turns
 * every setter into a no-op except the extraHeight assignment, so state cannot change partway
 * through a string. Glyph widths and source positions come from the run table Layout.charMetrics,
 * which charWidth and drawText walk.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 텍스트 폰트 이미지를 렌더링하는 헬퍼 클래스
 */
public final class BitmapFont {

    /**
     * Null until setFontImage is called; drawText draws nothing while it is null.
     */
    private static Image fontImage = null;

    /**
     * Half the font image height, because each of the two glyph rows is this tall. It stays zero
     * until setFontImage, so any offset derived from it before then is also 0.
     */
    private static int charHeight = 0;

    /**
     * Horizontal mode read by drawText: 1 ends the text at x (x minus textWidth) and 3 centres it
     * on x. It starts at 1, and setAlign always stores 3.
     */
    private static int align = 1;
    private static int reserved = 0;
    /**
     * Added to the y passed to drawText; setAlign sets it.
     */
    private static int yOffset = 0;

    /**
     * Current glyph row flag. drawOffset follows it except after setOffset, which picks the row
     * without touching this flag.
     */
    private static boolean flipped = false;
    /**
     * Source y inside the font image: 0 for the top row, charHeight for the bottom row.
     */
    private static int drawOffset = 0;

    /**
     * Read only through getExtraHeight, which HudMessage adds to its bottom label y.
     */
    private static int extraHeight = 0;

    /**
     * True only while drawText runs. The setters check it and return early, so alignment and row
     * stay fixed while a string is drawn.
     */
    private static boolean busy = false;


    /**
     * The image must be non-null when not busy. extraHeight is assigned even while busy.
     */
    public static void setFontImage(Image image, boolean flip, int reserved) {
        if (!busy) {
            fontImage = image;
            // Integer halving: a 24-pixel image gives 12-pixel glyphs, and an odd height such as
            // 25 also gives 12.
            charHeight = fontImage.getHeight() / 2;
        }
        extraHeight = 3;
    }


    /**
     * The first argument picks only the vertical shift: 1 keeps the top at y, 2 raises the text by
     * a full glyph height, and 3 raises it by half (charHeight 12 gives -6). Any other value acts
     * like 1.
     */
    public static void setAlign(int align, int reserved) {
        if (busy) {
            return;
        }

        // Horizontal alignment becomes centred on every call, whatever the arguments are.
        BitmapFont.align = 3;

        switch (align) {
            case 1:
                yOffset = 0;
                break;
            case 2:
                yOffset = -charHeight;
                break;
            case 3:
                yOffset = -charHeight / 2;
                break;
            default:
                yOffset = 0;
                break;
        }
    }


    /**
     * Returns the previous flag so a caller can restore it. When busy, nothing changes and the
     * current flag is returned.
     */
    public static boolean setFlipped(boolean flip) {
        if (busy) {
            return flipped;
        }

        boolean lastFlip = flipped;
        flipped = flip;
        drawOffset = flipped ? charHeight : 0;
        return lastFlip;
    }


    /**
     * Picks the glyph row directly. flipped keeps its old value, so a later toggleFlipped works
     * from that flag and not from this row.
     */
    public static void setOffset(boolean flag) {
        if (busy) {
            return;
        }

        drawOffset = flag ? charHeight : 0;
    }


    /**
     * Unlike setFlipped, this returns the new flag.
     */
    public static boolean toggleFlipped() {
        if (busy) {
            return flipped;
        }

        flipped = !flipped;
        drawOffset = flipped ? charHeight : 0;
        return flipped;
    }


    /**
     * Advance for a space and for any character without a glyph, and the unit HudMessage
     * multiplies by 10 for its label boxes. Reading Layout here runs its static initializer, which
     * dereferences ImageCache.images[19].
     */
    public static int getSpacing() {
        return Layout.charMetrics[0];
    }


    public static int getCharHeight() {
        return charHeight;
    }


    public static int getExtraHeight() {
        return extraHeight;
    }


    /**
     * 주어진 문자에 해당하는 폰트 이미지의 글리프 인덱스를 반환합니다.
     * 해당 글리프가 없으면 -1을 반환합니다.
     */
    private final static int glyphIndex(int chr) {
        // 'C' (67) gives 2 and '7' (55) gives 55 - 22 = 33, so digits follow the 26 letters at
        // indices 26 to 35.
        if ((chr > 64) && (chr < 91)) { // 대문자
            chr -= 65;
        } else if ((chr > 47) && (chr < 58)) { // 숫자
            chr -= 22;
        } else { // 특수문자
            // Punctuation, lowercase a to j and accented capitals map to fixed indices after the
            // digits. -1 means no glyph; drawText then advances by the space width.
            switch (chr) {
                // 공백
                case 32:
                    chr = -1;
                    break;

                case 33: // !
                    chr = 36;
                    break;

                case 35: // #
                    chr = 86;
                    break;

                case 37:
                    chr = 72;
                    break;

                case 39:
                    chr = 40;
                    break;

                case 40:
                    chr = 45;
                    break;

                case 41:
                    chr = 46;
                    break;

                case 42: // *
                    chr = 87;
                    break;

                case 44:
                    chr = 41;
                    break;

                case 45: // -
                    chr = 44;
                    break;

                case 46:
                    chr = 42;
                    break;

                case 47:
                    chr = 71;
                    break;

                case 58: // :
                    chr = 43;
                    break;

                case 63: // ?
                    chr = 38;
                    break;

                case 64: // @
                    chr = 73;
                    break;

                case 97: // a
                    chr = 75;
                    break;

                case 98:
                    chr = 76;
                    break;

                case 99:
                    chr = 77;
                    break;

                case 100:
                    chr = 78;
                    break;

                case 101:
                    chr = 79;
                    break;

                case 102:
                    chr = 80;
                    break;

                case 103:
                    chr = 81;
                    break;

                case 104:
                    chr = 82;
                    break;

                case 105:
                    chr = 83;
                    break;

                case 106:
                    chr = 84;
                    break;

                case 161:
                    chr = 37;
                    break;

                case 169: // ©
                    chr = 74;
                    break;

                case 178: // ²
                    chr = 85;
                    break;

                case 191:
                    chr = 39;
                    break;

                case 192:
                    chr = 48;
                    break;

                case 193:
                    chr = 47;
                    break;

                case 194:
                    chr = 49;
                    break;

                case 195:
                    chr = 50;
                    break;

                case 196: // Ä
                    chr = 51;
                    break;

                case 231: // ç
                    // fall through...
                case 199: // Ç
                    // Lowercase ç shares the glyph of the capital.
                    chr = 69;
                    break;

                case 200: // È
                    chr = 53;
                    break;

                case 201:
                    chr = 52;
                    break;

                case 202:
                    chr = 54;
                    break;

                case 203:
                    chr = 55;
                    break;

                case 204:
                    chr = 57;
                    break;

                case 205: // Í
                    chr = 56;
                    break;

                case 206: // Î
                    chr = 58;
                    break;

                case 207: // Ï
                    chr = 59;
                    break;

                case 209: // Ñ
                    chr = 70;
                    break;

                case 210: // Ò
                    chr = 61;
                    break;

                case 211:
                    chr = 60;
                    break;

                case 212: // Ô
                    chr = 62;
                    break;

                case 213: // Õ
                    chr = 63;
                    break;

                case 214: // Ö
                    chr = 64;
                    break;

                case 217: // Ù
                    chr = 66;
                    break;

                case 218:
                    chr = 65;
                    break;

                case 219: // Û
                    chr = 67;
                    break;

                case 220: // Ü
                    chr = 68;
                    break;

                default:
                    chr = -1;
                    break;
            }
        }
        return chr;
    }


    /**
     * 선택한 알파벳에 해당하는 글꼴 이미지의 너비를 반환합니다.
     */
    private final static int charWidth(char letter) {
        // Walks charMetrics as (width, last index) pairs from the start. With {9, 85}, every index
        // up to 85 gets width 9, including -1 for a space. An index above the last bound, such as
        // 86 for '#', runs past the table and returns -1.
        int i = 1;
        int chr = glyphIndex(letter);

        while (chr > Layout.charMetrics[i]) {
            i += 2;

            if (i >= Layout.charMetrics.length) {
                return -1;
            }
        }

        return Layout.charMetrics[i - 1];
    }

    /**
     * 문자열의 픽셀 너비
     */
    private final static int textWidth(String str) {
        // Each character adds its width minus 1 because drawn glyphs overlap by one pixel: "AB"
        // gives (9-1) + (9-1) = 16. A space counts 9 - 1 here, while drawText advances it by a
        // full 9.
        int width = 0;

        for (int i = 0; i < str.length(); ++i) {
            width += charWidth(str.charAt(i));
            width -= 1;
        }

        return width;
    }

    /**
     * Draws str with its anchor at x according to align and its top at y + yOffset, one glyph at a
     * time through ImageCache.drawClipped. Example with charMetrics {9, 85} and align 3: "AB" at x
     * 120 is 16 wide, so A is copied from source x 0 to x 112 and B from source x 9 to x 120.
     */
    public static void drawText(Graphics g, String str, int x, int y) {
        int char_draw_x = 0;
        int char_index = 0;
        int char_x = 0;

        // Set before any drawing so the setters cannot change alignment or row meanwhile; it is
        // cleared at the end even when the guard below skips drawing.
        busy = true;

        if ((g != null) && (fontImage != null) && (str != null) && (str != "")) {
            switch (align) {
                case 1:
                    char_draw_x = x - textWidth(str);
                    break;
                case 2:
                    break;
                case 3:
                    char_draw_x = x - (textWidth(str) / 2);
                    break;
            }

            for (int i = 0; i < str.length(); ++i) {
                int chr = glyphIndex(str.charAt(i));

                // '.' is drawn 2 pixels further right and '-' 1 pixel further right. The matching
                // subtraction after the glyph removes the shift, so the next character's position
                // does not change.
                if (str.charAt(i) == '.') {
                    char_draw_x += 2;
                }

                if (str.charAt(i) == '-') {
                    char_draw_x += 1;
                }

                if (chr != -1) {
                    char_x = 0;
                    chr = glyphIndex(str.charAt(i));
                    int prevChr = 0;
                    char_index = 1;

                    // 글리프 범위 구간을 따라가며 폰트 이미지 안의 x 위치를 누적
                    while (true) {
                        if (chr > Layout.charMetrics[char_index]) {
                            char_x += (Layout.charMetrics[char_index] - prevChr) * Layout.charMetrics[char_index - 1];
                            prevChr = Layout.charMetrics[char_index];
                            char_index += 2;

                            if (char_index >= Layout.charMetrics.length) {
                                // -1 marks an index past the last run; charWidth also returns -1
                                // for such an index.
                                char_x = -1;
                                break;
                            }
                        } else {
                            // Within the glyph's run, the offset is (index - previous bound) times
                            // the run width: 'C' at index 2 starts at 2 * 9 = 18.
                            char_x += (chr - prevChr) * Layout.charMetrics[char_index - 1];
                            break;
                        }
                    }

                    // Source rectangle: x from the run walk, y from drawOffset to choose the row,
                    // and charHeight tall.
                    ImageCache.drawClipped(g, fontImage, char_x, drawOffset, charWidth(str.charAt(i)), charHeight, char_draw_x, y + yOffset, 0);
                    // Advances one pixel less than the glyph width, matching textWidth.
                    char_draw_x += charWidth(str.charAt(i)) - 1;
                } else {
                    // Spaces and unmapped characters draw nothing and advance by charMetrics[0].
                    char_draw_x += Layout.charMetrics[0];
                }

                if (str.charAt(i) == '.') {
                    char_draw_x -= 2;
                }

                if (str.charAt(i) == '-') {
                    char_draw_x -= 1;
                }
            }
        }

        // Runs whether or not anything was drawn.
        ImageCache.resetClip(g);
        busy = false;
    }
}
