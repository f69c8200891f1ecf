/*
 * Wraps text into width-limited lines and draws them in a clipped box that can scroll by whole
 * rows. It also draws a list of items, either all rows or only the selected one, with icons, check
 * marks and blinking arrows. All state is static. setContent stores the lines and geometry and
 * computes scrollOffset and scrollMin, scroll moves the offset, and paint draws the result. For
 * the list, callers fill the public list fields, then use setSelection, navigate and paintItems,
 * and finally releaseResources. Both modes share one blink flag, which updateBlink toggles and
 * which picks the phase when arrows show.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
    // Splits text into lines no wider than maxWidth; '=' forces a line break.
    public static String[] wrapText(String text, int maxWidth, Font font) {
        String[] result = new String[8];
        int count = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        // In compact mode spaces cost no width and none is inserted between words (see below), so
        // words run together.
        int spaceWidth = compactWrap ? 0 : DataReader.textWidth(font, " ");
        for (int i = 0; i < text.length(); i++) {
            boolean isLast = (i == text.length() - 1);
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '=' || isLast) {
                // The final character belongs to the word only when it is not itself a separator.
                if (ch != '=' && ch != ' ' && isLast) {
                    word.append(ch);
                }

                String wordStr = word.toString();
                int wordWidth = DataReader.textWidth(font, wordStr);
                int lineWidth = DataReader.textWidth(font, line.toString());
                StringBuffer buf;

                if (lineWidth + spaceWidth + wordWidth >= maxWidth) {
                    // Skips emitting an empty line when the very first word of a line is already
                    // too wide.
                    if (line.length() > 0) {
                        result = appendLine(result, line.toString(), count++);
                        System.gc();
                        line.delete(0, line.length());
                    }
                    buf = line;
                } else {
                    if (!compactWrap && line.length() > 0) {
                        line.append(' ');
                    }
                    buf = line;
                }
                buf.append(wordStr);
                // '=' flushes after the word is placed, so "ab=cd" gives the lines "ab" and "cd".
                if (ch == '=') {
                    result = appendLine(result, line.toString(), count++);
                    System.gc();
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            } else {
                word.append(ch);
            }
        }

        // Emits whatever is still pending, since text need not end with a separator.
        if (line.length() > 0) {
            result = appendLine(result, line.toString(), count++);
            System.gc();
            line.delete(0, line.length());
        }

        // The buffer has spare slots beyond count, so it is cut to exactly count entries.
        String[] trimmed = trimArray(result, count);
        System.gc();
        return trimmed;
    }

    /**
     * Returns the same array when no shrinking is needed. Otherwise it copies the first newSize
     * entries and nulls them in the old array.
     */
    private static String[] trimArray(String[] arr, int newSize) {
        if (newSize >= arr.length) return arr;
        String[] newArr = new String[newSize];
        for (int i = 0; i < newSize; i++) {
            newArr[i] = arr[i];
            arr[i] = null;
        }
        return newArr;
    }

    // Replaces only the first '$' with arg.
    private static String replacePlaceholder(String str, String arg) {
        // Only the first '$' is replaced, so with arg "3", "Lv $/$" becomes "Lv 3/$". A string
        // without '$' comes back unchanged.
        char[] chars = str.toCharArray();
        StringBuffer result = new StringBuffer();
        boolean done = false;
        for (int i = 0; i < chars.length; i++) {
            if (done || chars[i] != '$') {
                result.append(chars[i]);
                continue;
            }
            done = true;
            result.append(arg);
        }
        return result.toString();
    }

    /**
     * Capacity doubles whenever index reaches the length, for example 8 to 16 to 32. Callers must
     * keep the returned array, because the old one is emptied.
     */
    private static String[] appendLine(String[] arr, String line, int index) {
        if (index >= arr.length) {
            String[] old = arr;
            int oldLen = arr.length;
            arr = new String[oldLen << 1];
            for (int i = 0; i < oldLen; i++) {
                arr[i] = old[i];
                old[i] = null;
            }
            System.gc();
        }
        arr[index] = line;
        return arr;
    }

    /**
     * Option bits: 1 centres each row horizontally, 2 centres the block vertically, 4 enables
     * scrolling and arrows.
     */
    private static int optionFlags;
    private static int highlightColor;
    private static boolean blinkState;
    /**
     * Pixel offset added to originY. When scrolling it stays within [scrollMin, 0]; with vertical
     * centring it can be a positive margin.
     */
    public static int scrollOffset;
    private static int width;
    private static int textAnchor;
    private static int fgColor;
    /**
     * Arrow geometry is shared by the text box and both list layouts.
     */
    public static int arrowMargin;
    public static int arrowSize;
    private static int scrollMin;
    private static int originY;
    private static Font font;
    /**
     * Every arrow is drawn twice: a full-size shadow, then a highlight two pixels smaller and
     * shifted one pixel inward.
     */
    public static int highlightR;
    public static int highlightG;
    public static int highlightB;
    public static int shadowR;
    public static int shadowG;
    public static int shadowB;
    public static String[] lines;
    /**
     * Accumulated dt since the last blink toggle; see updateBlink.
     */
    private static int blinkCounter;
    private static boolean rightAligned;

    private static int originX;

    private static int height;
    private static int bgColor;

    /**
     * Colour triple used for the selected row in paintItems.
     */
    public static void setSelectedColor(int r, int g, int b) {
        selectedColorR = r;
        selectedColorG = g;
        selectedColorB = b;
    }

    /**
     * For example, formatWithArg("x$", 5) returns "x5".
     */
    public static String formatWithArg(String template, int value) {
        return replacePlaceholder(template, "" + value);
    }

    /**
     * Row pitch in pixels. It depends on the font stored by setContent, so it needs a font set
     * first.
     */
    public static int getItemHeight() {
        return DataReader.fontHeight(font) + rowPadding;
    }

    public static void setContent(
            String[] lines,
            int x,
            int y,
            int width,
            int height,
            int options,
            Font font,
            int fgColor,
            int bgColor,
            int highlightColor,
            int alignment,
            boolean reduceHeight,
            boolean rightAligned) {
        // The box loses one engine line of height, which shrinks the visible area and therefore
        // scrollMin.
        if (reduceHeight) {
            height -= Engine.getLineHeight();
        }
        TextBox.lines = lines;
        TextBox.originX = x;
        TextBox.originY = y;
        TextBox.width = width;
        TextBox.height = height;
        TextBox.optionFlags = options;
        TextBox.font = font;
        TextBox.fgColor = fgColor;
        TextBox.bgColor = bgColor;
        TextBox.highlightColor = highlightColor;
        TextBox.textAnchor = alignment;
        TextBox.rightAligned = rightAligned;
        // Option bit 2 centres the block vertically: e.g. height 100, 4 rows of pitch 15 gives
        // (100-60)>>1 = 20. Text taller than the box is clamped to 0 so it starts at the top.
        scrollOffset = ((TextBox.optionFlags & 2) != 0)
                ? (TextBox.height - (TextBox.lines.length * getItemHeight())) >> 1
                : 0;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Lowest allowed offset. For 10 rows of pitch 15 in height 100 it is -150 + 100 = -50. For
        // 4 rows it is +40, and scrolling down then never starts because the offset is not above
        // it.
        scrollMin = -TextBox.lines.length * getItemHeight() + TextBox.height;
    }

    /**
     * Drops the lines and font, so setContent must be called again before paint or getItemHeight.
     */
    public static void clear() {
        lines = null;
        font = null;
    }

    /**
     * Rows start at originY + scrollOffset. Rows wholly above the box are skipped, and the loop
     * ends at the first row starting below it.
     */
    public static void paint(Graphics g) {
        int itemHeight = getItemHeight();
        int y = originY + scrollOffset;
        int i = 0;
        int count = lines.length;
        boolean centered = (optionFlags & 1) != 0;
        g.setFont(font);
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int clipWidth = width;
        // Right-aligned arrows are drawn outside width, so the clip is widened by two arrow sizes
        // to keep them visible.
        if (rightAligned) {
            clipWidth += arrowSize << 1;
        }
        g.setClip(originX, originY, clipWidth, height);
        while (i < count && y < originY + height) {
            if (y + itemHeight > originY) {
                if (centered) {
                    DataReader.drawCenteredStyledText(
                            g,
                            lines[i],
                            originX + width / 2,
                            y,
                            fgColor,
                            bgColor,
                            highlightColor,
                            textAnchor);
                } else {
                    DataReader.drawStyledText(g, lines[i], originX, y, fgColor, bgColor, highlightColor, textAnchor);
                }
            }
            i++;
            y += itemHeight;
        }
        // The up arrow shows in the blink-on phase and the down arrow in the blink-off phase, so
        // they alternate rather than show together.
        if ((optionFlags & 4) != 0) {
            // Example with originX 0, width 100, arrowSize 6 and arrowMargin 2: right-aligned
            // gives x 106, otherwise 100 - 6 - 2 = 92.
            int arrowX = originX + width + (rightAligned ? arrowSize : (-arrowSize - arrowMargin));
            int arrowY;
            if (scrollOffset < 0 && blinkState) {
                arrowY = originY + arrowMargin;
                DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                drawArrow(g, arrowX, arrowY, arrowSize, 0);
                DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                drawArrow(g, arrowX, arrowY + 1, arrowSize - 2, 0);
            }
            if (scrollOffset > scrollMin && !blinkState) {
                arrowY = originY + height - 1 - arrowMargin;
                DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                drawArrow(g, arrowX, arrowY, arrowSize, 1);
                DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                drawArrow(g, arrowX, arrowY - 1, arrowSize - 2, 1);
            }
        }
        // Restores the caller's clip, which was saved before the box clip replaced it.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Key bit 1 scrolls up one row and bit 2 scrolls down, clamped to [scrollMin, 0]; if both are
     * set only up applies. Blink timing advances on every call, even with scrolling off.
     */
    public static void scroll(int keys, int dt) {
        // A step is one row pitch. Example: pitch 15 and offset -10 gives +5, which is clamped to
        // 0.
        int itemHeight = getItemHeight();
        if ((optionFlags & 4) != 0) {
            if ((keys & 1) != 0 && scrollOffset < 0) {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            } else if ((keys & 2) != 0 && scrollOffset > scrollMin) {
                scrollOffset -= itemHeight;
                if (scrollOffset < scrollMin) {
                    scrollOffset = scrollMin;
                }
            }
        }
        updateBlink(dt);
    }

    /**
     * Draws size lines forming a triangle whose tip is at (cx, cy). Direction 0 points up, 1 down,
     * 2 left and 3 right. A size of 0 or less, or any other direction, draws nothing.
     */
    public static void drawArrow(
            Graphics g, int cx, int cy, int size, int direction) {
        for (int i = 0; i < size; i++) {
            switch (direction) {
            case 0:
                g.drawLine(cx - i, cy + i, cx + i, cy + i);
                break;
            case 1:
                g.drawLine(cx - i, cy - i, cx + i, cy - i);
                break;
            case 2:
                g.drawLine(cx + i, cy - i, cx + i, cy + i);
                break;
            case 3:
                g.drawLine(cx - i, cy - i, cx - i, cy + i);
                break;
            default:
                break;
            }
        }
    }

    /**
     * The counter resets to 0 rather than subtracting 500, so the excess is dropped: 480 plus 30
     * gives 0 and the flag flips.
     */
    private static void updateBlink(int dt) {
        blinkCounter += dt;
        if (blinkCounter >= 500) {
            blinkCounter = 0;
            blinkState = !blinkState;
        }
    }

    // --- List mode ---

    public static int viewX;
    /**
     * listMode bits: 1 centres items horizontally, 2 shows only the selected item, 4 lets
     * navigation wrap around the ends.
     */
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int listMode;
    public static Font itemFont;
    public static int itemStyle;
    public static int itemFgColor;
    public static int itemBgColor;
    public static int itemHlColor;
    /**
     * scrollY is the pixel offset of the list rows; paintItems eases it toward the selection.
     */
    public static int selectedIndex;
    public static int scrollY;
    public static String[] items;
    /**
     * Shorts passed to Engine.drawItem and Engine.unloadItem, indexed like items. icons serve the
     * selected row and altIcons the other rows; a negative entry draws no icon.
     */
    public static short[] icons;
    public static short[] altIcons;
    public static short checkIcon;
    /**
     * Indexed like items. A marked row gets the marked colours and the check icon, and markIndex
     * gives one row the alternate colour.
     */
    public static boolean[] marked;
    public static int markIndex;
    public static int altFgColorR;
    public static int altFgColorG;
    public static int altFgColorB;
    /**
     * When set and marked is non-null, list-mode navigation passes over marked rows.
     */
    public static boolean skipMarkedItems;
    public static int markedFgColorR;
    public static int markedFgColorG;
    public static int maxWidth;

    /**
     * Row pitch for the list, based on itemFont rather than the text-box font.
     */
    public static int getListItemHeight() {
        return DataReader.fontHeight(itemFont) + rowPadding;
    }

    /**
     * Icon ids are unloaded through Engine before the arrays are dropped. A negative checkIcon
     * means there is no check icon.
     */
    public static void releaseResources() {
        int i;
        if (icons != null) {
            for (i = 0; i < icons.length; i++) {
                Engine.unloadItem(icons[i]);
            }
        }
        if (altIcons != null) {
            for (i = 0; i < altIcons.length; i++) {
                Engine.unloadItem(altIcons[i]);
            }
        }
        if (checkIcon >= 0) {
            Engine.unloadItem(checkIcon);
        }
        icons = null;
        altIcons = null;
        marked = null;
        items = null;
        itemFont = null;
    }

    /**
     * Null items take no row, so posY counts only the non-null items before index, as paintItems
     * does. Example with viewY 0, viewHeight 100, row 20 and all items present: index 6 gives posY
     * 120 >= 80, so scrollY = 80 - 120 - 1 = -41. In other cases scrollY keeps its value.
     */
    public static void setSelection(int index) {
        int posY;
        int viewBottom;
        int i;
        if ((listMode & 2) != 0) {
            selectedIndex = index;
        } else {
            int top = viewY;
            int itemH = getListItemHeight();
            posY = top;
            for (i = 0; i < index; i++) {
                if (items[i] != null) {
                    posY += itemH;
                }
            }
            if (posY < top) {
                scrollY = top - posY;
            } else if (posY >= (viewY + viewHeight - itemH)) {
                viewBottom = viewY + viewHeight - itemH;
                scrollY = viewBottom - posY - 1;
            }
            selectedIndex = index;
        }
    }

    /**
     * Moves to the next non-null item in the keys' direction, wrapping only with listMode bit
     * 4; otherwise the selection stays where it was at the end. Returns the selected index when
     * key bit 0x10 or 0x20 is set and -1 otherwise, and blink timing advances only in the -1
     * case.
     */
    public static int navigate(int keys, int dt) {
        // Kept so that running off an end without wrapping restores the starting selection.
        int old = selectedIndex;
        if ((listMode & 2) != 0) {
            if ((keys & 4) != 0) {
                // Single mode uses key bits 4 and 8; list mode uses bits 1 and 2 and can also
                // skip marked items.
                do {
                    // Steps before testing and wraps to the last index when allowed. With wrapping
                    // on, items needs at least one non-null entry, or the loop does not end.
                    if (--selectedIndex < 0) {
                        if ((listMode & 4) != 0) {
                            selectedIndex = items.length - 1;
                        } else {
                            selectedIndex = old;
                            break;
                        }
                    }
                } while (items[selectedIndex] == null);
            } else if ((keys & 8) != 0) {
                do {
                    if (++selectedIndex >= items.length) {
                        if ((listMode & 4) != 0) {
                            selectedIndex = 0;
                        } else {
                            selectedIndex = old;
                            break;
                        }
                    }
                } while (items[selectedIndex] == null);
            }
        } else if ((keys & 1) != 0) {
            // Besides null items, this loop also passes over marked rows, so with wrapping there
            // must be at least one eligible row.
            do {
                if (--selectedIndex < 0) {
                    if ((listMode & 4) != 0) {
                        selectedIndex = items.length - 1;
                    } else {
                        selectedIndex = old;
                        break;
                    }
                }
            } while (items[selectedIndex] == null ||
                    (marked != null && skipMarkedItems && marked[selectedIndex]));
        } else if ((keys & 2) != 0) {
            do {
                if (++selectedIndex >= items.length) {
                    if ((listMode & 4) != 0) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex = old;
                        break;
                    }
                }
            } while (items[selectedIndex] == null ||
                    (marked != null && skipMarkedItems && marked[selectedIndex]));
        }
        // A confirm key returns the selection and skips the blink update for this call.
        if ((keys & 0x20) != 0 || (keys & 0x10) != 0) {
            return selectedIndex;
        }
        updateBlink(dt);
        return -1;
    }

    public static void paintItems(Graphics g) {
        int savedClipX;
        int savedClipY;
        int savedClipW;
        int savedClipH;
        boolean singleMode;
        boolean centered;
        if ((listMode & 2) != 0) {
            singleMode = true;
        } else {
            singleMode = false;
        }
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipW = g.getClipWidth();
        savedClipH = g.getClipHeight();
        int viewTop = viewY;
        centered = (listMode & 1) != 0;
        if (singleMode) {
            // Single mode draws only the selected item. Arrows at its sides show whether a
            // non-null item exists before or after it.
            String curItem = items[selectedIndex];
            int itemWidth = DataReader.textWidth(itemFont, curItem);
            int rowH = getListItemHeight();
            // Arrows are placed so that their size ends at the bottom of the first row.
            int arrowY = viewY + (rowH - arrowSize);
            int leftArrowX;
            int rightArrowX;
            if (centered) {
                int cx = viewX + viewWidth / 2;
                if (icons != null) {
                    Engine.drawItem(g, Engine.frameDelta, icons[selectedIndex], cx, viewTop + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                }
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                DataReader.drawCenteredStyledText(g, curItem, cx, viewTop, itemFgColor, itemBgColor, itemHlColor, itemStyle);
                g.setClip(savedClipX, savedClipY, viewWidth, savedClipH);
                // Example: viewX 0, viewWidth 100 and itemWidth 40 give textLeft 30, so the right
                // arrow starts at 70 + arrowMargin.
                int textLeft = viewX + ((viewWidth - itemWidth) >> 1);
                rightArrowX = textLeft + itemWidth + arrowMargin;
                leftArrowX = textLeft - (arrowSize + arrowMargin);
            } else {
                int iconX2 = viewX + arrowSize + arrowMargin;
                if (icons != null) {
                    Engine.drawItem(g, Engine.frameDelta, icons[selectedIndex], iconX2, viewTop + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                }
                g.setClip(viewX, viewY, viewWidth, viewHeight);
                DataReader.drawStyledText(g, curItem, iconX2, viewTop, itemFgColor, itemBgColor, itemHlColor, itemStyle);
                g.setClip(savedClipX, savedClipY, viewWidth, savedClipH);
                // Left-aligned text starts after one arrow and margin, so the right arrow follows
                // the text plus two margins.
                rightArrowX = viewX + itemWidth + (arrowMargin << 1) + arrowSize;
                leftArrowX = viewX;
            }
            // Side arrows appear only in the blink-on phase.
            if (blinkState) {
                boolean hasPrev = false;
                boolean hasNext = false;
                int k = selectedIndex;
                // Searches toward index 0 for any non-null neighbour; the next loop does the same
                // toward the end.
                while (k > 0 && --k >= 0) {
                    if (items[k] != null) {
                        hasPrev = true;
                        break;
                    }
                }
                k = selectedIndex;
                while (k < items.length - 1 && (k + 1) <= items.length - 1) {
                    k++;
                    if (items[k] != null) {
                        hasNext = true;
                        break;
                    }
                }
                if (hasPrev) {
                    DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                    drawArrow(g, leftArrowX, arrowY, arrowSize, 2);
                    DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                    drawArrow(g, leftArrowX + 1, arrowY, arrowSize - 2, 2);
                }
                if (hasNext) {
                    DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                    // The right arrow's tip is placed arrowSize to the right so that the triangle
                    // spans from rightArrowX to its tip.
                    drawArrow(g, rightArrowX + arrowSize, arrowY, arrowSize, 3);
                    DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                    drawArrow(g, rightArrowX + arrowSize - 1, arrowY, arrowSize - 2, 3);
                }
            }
        } else {
            // List mode draws every non-null item from viewY + scrollY. Null items take no row, so
            // curY advances only for drawn rows.
            int curY = viewTop + scrollY;
            int i = 0;
            int count = items.length;
            int rowH = getListItemHeight();
            g.setFont(itemFont);
            // 1: selection above the view, 2: selection below the view
            int scrollDir = 0;
            boolean moreBelow = false;
            while (i < count) {
                short iconIdx = -1;
                if (i == selectedIndex) {
                    if (icons != null) {
                        iconIdx = icons[i];
                    }
                } else if (altIcons != null) {
                    iconIdx = altIcons[i];
                }
                String text = items[i];
                if (text != null) {
                    // These three values fill the same three colour arguments of the draw calls
                    // that itemFgColor, itemBgColor and itemHlColor fill for plain rows.
                    int fgR, fgG, fgB;
                    if (i == selectedIndex) {
                        fgR = selectedColorR;
                        fgG = selectedColorG;
                        fgB = selectedColorB;
                        // Records whether the selected row lies above the view or in its bottom
                        // row, so that scrollY can be nudged after the loop.
                        if (curY < viewY) {
                            scrollDir = 1;
                        } else if (curY >= viewY + viewHeight - rowH) {
                            scrollDir = 2;
                        }
                    } else {
                        // Any other item at or below the last full row means more content lies
                        // below, which enables the down arrow.
                        if (curY >= viewY + viewHeight - rowH) {
                            moreBelow = true;
                        }
                        if (i == markIndex) {
                            fgR = altFgColorR;
                            fgG = altFgColorG;
                            fgB = altFgColorB;
                        } else {
                            fgR = itemFgColor;
                            fgG = itemBgColor;
                            fgB = itemHlColor;
                        }
                    }
                    // Marking overrides the selected and alternate colours, and its third colour
                    // value is fixed at 0.
                    if (marked != null && marked[i]) {
                        fgR = markedFgColorR;
                        fgG = markedFgColorG;
                        fgB = 0;
                    }
                    int centerX;
                    if (centered) {
                        centerX = viewX + viewWidth / 2;
                        if (iconIdx >= 0) {
                            Engine.drawItem(g, Engine.frameDelta, iconIdx, centerX, curY + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                        }
                        g.setClip(viewX, viewY, viewWidth, viewHeight);
                        DataReader.drawCenteredStyledText(g, text, centerX, curY, fgR, fgG, fgB, itemStyle);
                        g.setClip(savedClipX, savedClipY, viewWidth, savedClipH);
                        if (marked != null && marked[i] && checkIcon >= 0) {
                            Engine.drawItem(g, Engine.frameDelta, checkIcon, centerX, curY + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                        }
                    } else {
                        centerX = viewX;
                        if (iconIdx >= 0) {
                            Engine.drawItem(g, Engine.frameDelta, iconIdx, centerX, curY + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                        }
                        g.setClip(viewX, viewY, viewWidth, viewHeight);
                        DataReader.drawStyledText(g, text, viewX, curY, fgR, fgG, fgB, itemStyle);
                        g.setClip(savedClipX, savedClipY, viewWidth, savedClipH);
                        if (marked != null && marked[i] && checkIcon >= 0) {
                            Engine.drawItem(g, Engine.frameDelta, checkIcon, centerX, curY + (DataReader.fontHeight(g.getFont()) >> 1), Engine.lastFrameTime, true);
                        }
                    }
                    curY += rowH;
                }
                i++;
            }
            // Scrolling moves half a row per paint until the selection is back in view. A pitch of
            // 20 moves 10 per paint; a pitch of 1 would give 0, so it is raised to 1 to keep
            // moving.
            int halfRow = rowH >> 1;
            if (halfRow <= 0) {
                halfRow = 1;
            }
            if (scrollDir == 1) {
                scrollY += halfRow;
            } else if (scrollDir == 2) {
                scrollY -= halfRow;
            }
            // List arrows sit at the right edge of the view, inset by their size plus one pixel.
            int topArrowX = viewX + viewWidth - arrowSize - 1;
            int topArrowY;
            if (scrollY < 0 && blinkState) {
                topArrowY = viewY + 1;
                DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                drawArrow(g, topArrowX, topArrowY, arrowSize, 0);
                DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                drawArrow(g, topArrowX, topArrowY + 1, arrowSize - 2, 0);
            }
            // The down arrow depends on rows found below during this paint, not on scrollY.
            if (moreBelow && !blinkState) {
                topArrowY = viewY + viewHeight - 2;
                DataReader.setGraphicsColorRgb(g, shadowR, shadowG, shadowB);
                drawArrow(g, topArrowX, topArrowY, arrowSize, 1);
                DataReader.setGraphicsColorRgb(g, highlightR, highlightG, highlightB);
                drawArrow(g, topArrowX, topArrowY - 1, arrowSize - 2, 1);
            }
        }
        // Restores the full clip saved at entry, which undoes the narrowed clips set between rows.
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Set through setSelectedColor.
     */
    private static int selectedColorR;
    private static int selectedColorG;
    private static int selectedColorB;
    /**
     * Extra pixels added to the font height for both the text-box and list row pitches.
     */
    public static int rowPadding;
    /**
     * When set, wrapText joins words without spaces and gives spaces no width.
     */
    public static boolean compactWrap;
}
