/*
 * Runs the front-end menu as a state machine over a GameCanvas. State -1 is closed, 0 is the main
 * list, 1 the play submenu, 2 options, 3 and 4 scrolling text pages, 5 a language picker, and 6 to
 * 8 prompts. Key callbacks turn presses and releases into action or select requests on the canvas.
 * tick consumes one request, runs the handler for the current state and may queue a new state.
 * applyPendingState then frees the old state's images, loads the new ones and restores saved
 * cursors before paint draws the state; sound and language settings go to RecordStorage as they
 * are confirmed.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen
{
    private GameCanvas canvas = null;
    /**
     * Cursor row shared by states 0, 1 and 2; each state reads it against its own item array and
     * wraps it modulo that array's length.
     */
    private byte selectedIndex = 0;
    /**
     * Main-menu cursor stored when state 0 is left and restored when it is entered again, so
     * coming back from a submenu lands on the same entry.
     */
    private byte savedMainIndex = 0;
    /**
     * Options cursor saved on leaving state 2 and restored on entering it; leaving with key -6
     * first zeroes selectedIndex, so that exit stores 0.
     */
    private byte savedOptionIndex = 0;
    /**
     * Row highlighted in the language picker, kept apart from the canvas language until a fire key
     * confirms it; it wraps between 0 and GameStrings.languageCount - 1.
     */
    private int selectedLanguage = 0;
    /**
     * Set by a fire press and cleared by the matching select, or by idle ticks in states 0 and 1;
     * while set, paint drops the highlight on the selected row and the main and play cursors
     * ignore moves.
     */
    private boolean fireHeld = false;
    // State to switch to on the next tick; -2 means no change is pending.
    private int pendingState = -2;
    /**
     * Labels for the five main entries; their order matches the selectedIndex cases in tick, so
     * index 4 opens state 7.
     */
    private final String[] mainItems = new String[5];
    /**
     * Play submenu labels: index 0 starts scene 4 and index 1 opens prompt 8.
     */
    private final String[] playItems = new String[2];
    /**
     * Options labels: index 0 opens the language picker, and index 1 shows the sound setting and
     * toggles it.
     */
    private final String[] optionItems = new String[2];
    /**
     * First visible line of the list in states 3 and 4; it moves in steps of five, one page at a
     * time.
     */
    private byte scrollOffset = 0;
    /**
     * Lines of the page shown in states 3 and 4, taken from GameStrings for the current language
     * when the state is entered.
     */
    private String[] listItems = null;
    /**
     * -1 for a step back and 1 for a step forward; set anew on every scroll key.
     */
    private byte scrollDirection = 0;
    /**
     * Flipped every tick in states 3 and 4 so the scroll arrows drawn by drawList blink; the text
     * lines are drawn either way.
     */
    private boolean listVisible = true;
    /**
     * Current state; -1 means no menu screen is active, and the first switch in applyPendingState
     * has nothing to release for it.
     */
    private byte state = -1;
    /**
     * Heading for the list pages, set on entering state 3 or 4.
     */
    private String title;
    /**
     * Counts down once per tick in states 2 and 5 and picks the cursor frame by its parity; key
     * handling resets it to 4.
     */
    private byte blinkTimer = 0;

    /**
     * Starts on the main menu. Setting pendingState to 0 lets applyPendingState move from -1 to 0,
     * acquiring that state's images and starting the menu music if sound is on. The parenthesised
     * assignment stores the canvas before loadStrings and applyPendingState use it. pendingState
     * is left at 0, so the first tick calls applyPendingState again; that call returns at once
     * because state already equals it, and then tick resets pendingState to -2.
     */
    public MenuScreen(final GameCanvas canvas, final boolean flag) {
        this.pendingState = 0;
        (this.canvas = canvas).setSuspended(true);
        this.loadStrings(canvas.getLanguage());
        this.applyPendingState();
    }

    /**
     * Queues the closed state -1 before dropping the canvas reference, because queueState locks
     * input and activates the canvas through that reference.
     */
    public final void release() {
        this.queueState(-1);
        this.canvas = null;
    }

    /**
     * Requests a state change without performing it. Input is locked so no further key is handled
     * against the old state, and the canvas is activated so tick runs and applyPendingState makes
     * the switch. Input stays locked until a state other than -1 is entered.
     */
    private void queueState(final int pendingState) {
        this.canvas.setInputLocked(true);
        this.pendingState = pendingState;
        this.canvas.activate();
    }

    /**
     * Switches from state to pendingState in two passes. The first switch saves the old cursor and
     * releases the images the old state acquired. The second acquires images for the new state,
     * calls ImageCache.refresh, sets the HUD texts and restores the cursor. Each of states 0 to 8
     * acquires image 13 and releases it on leaving, so that image is freed and acquired again on
     * every switch between them. A call when state already equals pendingState does nothing.
     */
    private void applyPendingState() {
        if (this.state == this.pendingState) {
            return;
        }
        // The canvas stays suspended while images are swapped; it is resumed at the end only if
        // the new state is not -1.
        this.canvas.setSuspended(true);
        switch (this.state) {
            case 0: {
                // States 0 and 2 keep their cursor. The play submenu reuses selectedIndex without
                // saving it.
                this.savedMainIndex = this.selectedIndex;
                ImageCache.release(13);
                ImageCache.release(22);
                break;
            }
            case 1: {
                ImageCache.release(13);
                break;
            }
            case 2: {
                this.savedOptionIndex = this.selectedIndex;
                // On leaving options with sound on, the menu music restarts; toggling
                // sound in options does not start it.
                if (this.canvas.isSoundOn()) {
                    this.canvas.musicPlayer.play("/audio/ice_menu.mid", -1);
                }
                ImageCache.release(13);
                ImageCache.release(21);
                ImageCache.release(32);
                break;
            }
            case 3: {
                ImageCache.release(13);
                ImageCache.release(21);
                ImageCache.release(20);
                break;
            }
            case 4: {
                ImageCache.release(13);
                ImageCache.release(21);
                ImageCache.release(20);
                break;
            }
            case 5: {
                ImageCache.release(13);
                ImageCache.release(32);
                break;
            }
            case 6: {
                ImageCache.release(13);
                ImageCache.release(21);
                break;
            }
            case 7: {
                ImageCache.release(13);
                ImageCache.release(21);
                break;
            }
            case 8: {
                ImageCache.release(13);
                ImageCache.release(21);
                break;
            }
        }
        // Example: choosing main entry 2 queues state 3. The first switch has stored 2 in
        // savedMainIndex and released images 13 and 22, and state becomes 3 before state 3's
        // images are acquired.
        this.state = (byte)this.pendingState;
        switch (this.state) {
            case 0: {
                ImageCache.acquire(13);
                ImageCache.acquire(22);
                ImageCache.refresh();
                this.fireHeld = false;
                HudMessage.setTexts("", GameStrings.menuTexts[this.canvas.getLanguage()][12]);
                if (this.canvas.isSoundOn()) {
                    this.canvas.musicPlayer.play("/audio/ice_menu.mid", -1);
                }
                // Restores the cursor saved when state 0 was last left, so any value written to
                // selectedIndex just before queueState(0) is replaced here.
                this.selectedIndex = this.savedMainIndex;
                break;
            }
            case 1: {
                ImageCache.acquire(13);
                ImageCache.refresh();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], GameStrings.menuTexts[this.canvas.getLanguage()][12]);
                break;
            }
            case 2: {
                ImageCache.acquire(13);
                ImageCache.acquire(32);
                ImageCache.refresh();
                // Starting at 4 gives four ticks of alternating cursor frames before the cursor
                // rests on the even frame.
                this.blinkTimer = 4;
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], GameStrings.menuTexts[this.canvas.getLanguage()][12]);
                // States 2, 3, 4 and 5 each set a frame delay of 200 on entry.
                this.canvas.setFrameDelay(200L);
                this.selectedIndex = this.savedOptionIndex;
                break;
            }
            case 3: {
                ImageCache.acquire(13);
                ImageCache.acquire(21);
                ImageCache.acquire(20);
                ImageCache.refresh();
                // Each list page opens at its first line with the arrows visible.
                this.scrollOffset = 0;
                this.listVisible = true;
                this.title = GameStrings.menuTexts[this.canvas.getLanguage()][30];
                this.listItems = GameStrings.helpTexts[this.canvas.getLanguage()];
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], "");
                this.canvas.setFrameDelay(200L);
                break;
            }
            case 4: {
                ImageCache.acquire(13);
                ImageCache.acquire(21);
                ImageCache.acquire(20);
                ImageCache.refresh();
                this.scrollOffset = 0;
                this.listVisible = true;
                this.title = GameStrings.menuTexts[this.canvas.getLanguage()][31];
                this.listItems = GameStrings.creditsTexts[this.canvas.getLanguage()];
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], "");
                this.canvas.setFrameDelay(200L);
                break;
            }
            case 5: {
                ImageCache.acquire(13);
                ImageCache.acquire(32);
                ImageCache.refresh();
                this.blinkTimer = 4;
                // The picker starts on the language the canvas is using now.
                this.selectedLanguage = this.canvas.getLanguage();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][10], GameStrings.menuTexts[this.canvas.getLanguage()][12]);
                this.canvas.setFrameDelay(200L);
                break;
            }
            case 6: {
                ImageCache.acquire(13);
                ImageCache.acquire(21);
                ImageCache.refresh();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][7], GameStrings.menuTexts[this.canvas.getLanguage()][8]);
                break;
            }
            case 7: {
                ImageCache.acquire(13);
                ImageCache.acquire(21);
                ImageCache.refresh();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][7], GameStrings.menuTexts[this.canvas.getLanguage()][8]);
                break;
            }
            case 8: {
                ImageCache.acquire(13);
                ImageCache.acquire(21);
                ImageCache.refresh();
                HudMessage.setTexts(GameStrings.menuTexts[this.canvas.getLanguage()][7], GameStrings.menuTexts[this.canvas.getLanguage()][8]);
                break;
            }
        }
        // Leaving for -1 keeps the canvas suspended and the input lock from queueState in place,
        // so no key reaches the menu after it closes.
        if (this.state != -1) {
            this.canvas.setSuspended(false);
            this.canvas.setInputLocked(false);
        }
        this.canvas.requestRepaint();
        // activate is called only when isActive reports false.
        if (!this.canvas.isActive()) {
            this.canvas.activate();
        }
    }

    /**
     * The menu labels are built once per language and must be rebuilt after the language changes,
     * as moveLanguageCursor does. The second half of optionItems[1] follows the current sound state.
     */
    private void loadStrings(final int language) {
        this.mainItems[0] = GameStrings.menuTexts[language][20];
        this.mainItems[1] = GameStrings.menuTexts[language][21];
        this.mainItems[2] = GameStrings.menuTexts[language][26];
        this.mainItems[3] = GameStrings.menuTexts[language][27];
        this.mainItems[4] = GameStrings.menuTexts[language][22];
        this.playItems[0] = GameStrings.menuTexts[language][33];
        this.playItems[1] = GameStrings.menuTexts[language][32];
        this.optionItems[0] = GameStrings.menuTexts[language][29];
        // The suffix, entry 24 or 25, is taken from canvas.getLanguage() rather than from the
        // argument, so the canvas must already hold the new language; moveLanguageCursor calls
        // setLanguage first for that reason.
        if (this.canvas.isSoundOn()) {
            this.optionItems[1] = GameStrings.menuTexts[language][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][24];
        }
        else {
            this.optionItems[1] = GameStrings.menuTexts[language][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][25];
        }
    }

    /**
     * Draws the current state over image 13, drawn at the origin as the backdrop. Image 19 is used
     * as two halves: its upper half for a normal button and its lower half for a highlighted one.
     * Rows are centred on x 120 and spaced 25 apart, and each label is drawn 2 pixels above its
     * row's base y. Nothing is drawn in state -1.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                graphics.drawImage(ImageCache.images[22], 120, 24, 17);
                for (byte b = 0; b < this.mainItems.length; ++b) {
                    // Example: if image 19 is 40 high, entry 2's button goes at y 148 + 50 - 10 =
                    // 188 and its label at 196.
                    if (b == this.selectedIndex && !this.fireHeld) {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, 148 + b * 25 - ImageCache.images[19].getHeight() / 4, 0);
                    }
                    else {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, 148 + b * 25 - ImageCache.images[19].getHeight() / 4, 0);
                    }
                    BitmapFont.drawText(graphics, this.mainItems[b], 120, 148 + b * 25 - 2);
                }
                HudMessage.paintTexts(graphics);
                break;
            }
            case 1: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                for (byte b = 0; b < this.playItems.length; ++b) {
                    // Play buttons are built in three parts: the left half of image 19, six slices
                    // one font spacing wide cut from its middle, and its right half, so the gap
                    // between the halves is six characters wide.
                    final boolean highlighted = b == this.selectedIndex && !this.fireHeld;
                    final int y = 148 + b * 25 - ImageCache.images[19].getHeight() / 4;
                    if (highlighted) {
                        // The highlighted left half is one pixel wider than in the plain branch.
                        // Example: with spacing 8 and image 19 60 wide, the left half sits at x
                        // 120 - 24 - 30 = 66, the slices at 96 to 136, and the right half at 144.
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth() / 2 + 1, ImageCache.images[19].getHeight() / 2, 120 - 6 * BitmapFont.getSpacing() / 2 - ImageCache.images[19].getWidth() / 2, y, 0);
                        ImageCache.drawClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 2, 120 + 6 * BitmapFont.getSpacing() / 2, y, 0);
                        for (byte i = 0; i < 6; ++i) {
                            ImageCache.drawClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapFont.getSpacing() / 2, ImageCache.images[19].getHeight() / 2, BitmapFont.getSpacing(), ImageCache.images[19].getHeight() / 2, 120 - 6 * BitmapFont.getSpacing() / 2 + i * BitmapFont.getSpacing(), y, 0);
                        }
                    }
                    else {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 2, 120 - 6 * BitmapFont.getSpacing() / 2 - ImageCache.images[19].getWidth() / 2, y, 0);
                        ImageCache.drawClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() / 2, 0, ImageCache.images[19].getWidth() / 2, ImageCache.images[19].getHeight() / 2, 120 + 6 * BitmapFont.getSpacing() / 2, y, 0);
                        for (byte i = 0; i < 6; ++i) {
                            ImageCache.drawClipped(graphics, ImageCache.images[19], ImageCache.images[19].getWidth() / 2 - BitmapFont.getSpacing() / 2, 0, BitmapFont.getSpacing(), ImageCache.images[19].getHeight() / 2, 120 - 6 * BitmapFont.getSpacing() / 2 + i * BitmapFont.getSpacing(), y, 0);
                        }
                    }
                    BitmapFont.drawText(graphics, this.playItems[b], 120, 148 + b * 25 - 2);
                }
                HudMessage.paintTexts(graphics);
                break;
            }
            case 2: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                for (byte b = 0; b < this.optionItems.length; ++b) {
                    if (b == this.selectedIndex && !this.fireHeld) {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, Layout.centerY + b * 25 - ImageCache.images[19].getHeight() / 4, 0);
                    }
                    else {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, Layout.centerY + b * 25 - ImageCache.images[19].getHeight() / 4, 0);
                    }
                    if (b == this.selectedIndex) {
                        // Two blinking cursors flank the selected option. The left one sits a
                        // 33-pixel frame of image 32 plus a 5-pixel gap left of the button, and
                        // the right one sits 5 pixels past the button's right edge.
                        this.drawCursor(graphics, 120 - ImageCache.images[19].getWidth() / 2 - 33 - 5, Layout.centerY + b * 25 - ImageCache.images[19].getHeight() / 4 - ImageCache.images[32].getHeight() / 2 + 4);
                        this.drawCursor(graphics, 120 + ImageCache.images[19].getWidth() / 2 + 5, Layout.centerY + b * 25 - ImageCache.images[19].getHeight() / 4 - ImageCache.images[32].getHeight() / 2 + 4);
                    }
                    BitmapFont.drawText(graphics, this.optionItems[b], 120, Layout.centerY + b * 25 - 2);
                }
                HudMessage.paintTexts(graphics);
                break;
            }
            case 3: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                BitmapFont.setOffset(false);
                // Both list pages draw the title box and then the visible page. setAlign is called
                // again after drawLabelBox so drawList starts from alignment (3, 3) whatever
                // drawLabelBox leaves.
                BitmapFont.setAlign(3, 3);
                HudMessage.drawLabelBox(graphics, this.title);
                BitmapFont.setAlign(3, 3);
                this.drawList(graphics);
                HudMessage.paintTexts(graphics);
                break;
            }
            case 4: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                BitmapFont.setOffset(false);
                BitmapFont.setAlign(3, 3);
                HudMessage.drawLabelBox(graphics, this.title);
                BitmapFont.setAlign(3, 3);
                this.drawList(graphics);
                HudMessage.paintTexts(graphics);
                break;
            }
            case 5: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                // Rows are centred vertically from the number of names n: top = (320 - (n - 2) *
                // 25 - n * h / 4) / 2, where h is the height of image 19. Example: three names and
                // h = 40 give (320 - 25 - 30) / 2 = 132, so the rows start at 132, 157 and 182.
                for (byte b = 0; b < GameStrings.languageNames.length; ++b) {
                    // The highlight follows selectedLanguage, not selectedIndex.
                    if (b == this.selectedLanguage && !this.fireHeld) {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, ImageCache.images[19].getHeight() / 2, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + b * 25, 0);
                    }
                    else {
                        ImageCache.drawClipped(graphics, ImageCache.images[19], 0, 0, ImageCache.images[19].getWidth(), ImageCache.images[19].getHeight() / 2, 120 - ImageCache.images[19].getWidth() / 2, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + b * 25, 0);
                    }
                    if (b == this.selectedLanguage) {
                        this.drawCursor(graphics, 120 - ImageCache.images[19].getWidth() / 2 - 33 - 5, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + b * 25 - ImageCache.images[32].getHeight() / 2 + 4);
                        this.drawCursor(graphics, 120 + ImageCache.images[19].getWidth() / 2 + 5, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + b * 25 - ImageCache.images[32].getHeight() / 2 + 4);
                    }
                    // The label adds h / 4 to the row top, so label and button keep the same
                    // offset as in the other menus.
                    BitmapFont.drawText(graphics, GameStrings.languageNames[b], 120, (320 - (GameStrings.languageNames.length - 2) * 25 - GameStrings.languageNames.length * ImageCache.images[19].getHeight() / 4) / 2 + ImageCache.images[19].getHeight() / 4 + b * 25 - 2);
                }
                HudMessage.paintTexts(graphics);
                break;
            }
            case 6: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                // Prompt 6 draws the box without a title and places one line against the height of
                // image 21.
                HudMessage.drawLabelBox(graphics, null);
                BitmapFont.drawText(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][0], 120, 160 - ImageCache.images[21].getHeight() / 3 + ImageCache.images[21].getHeight() / 2 - BitmapFont.getCharHeight() / 2);
                HudMessage.paintTexts(graphics);
                break;
            }
            case 7: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                // The state 7 box is titled with menuTexts[22], the same text as mainItems[4], the
                // entry that opens it.
                HudMessage.drawLabelBox(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][22]);
                // toggleFlipped is called in pairs, so the font setting is back as it was once the
                // prompt text is drawn.
                BitmapFont.toggleFlipped();
                BitmapFont.drawText(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][1], 120, 160);
                BitmapFont.toggleFlipped();
                HudMessage.paintTexts(graphics);
                break;
            }
            case 8: {
                graphics.drawImage(ImageCache.images[13], 0, 0, 0);
                HudMessage.drawLabelBox(graphics, null);
                BitmapFont.toggleFlipped();
                // Three prompt lines are stacked one character height apart around y 160.
                BitmapFont.drawText(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][34], 120, 160 - BitmapFont.getCharHeight());
                BitmapFont.drawText(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][35], 120, 160);
                BitmapFont.drawText(graphics, GameStrings.menuTexts[this.canvas.getLanguage()][36], 120, 160 + BitmapFont.getCharHeight());
                BitmapFont.toggleFlipped();
                HudMessage.paintTexts(graphics);
                break;
            }
        }
    }

    /**
     * Picks one of two 33-pixel frames from image 32: the frame at x 0 when blinkTimer is even and
     * the one at x 33 when it is odd. As blinkTimer counts 4, 3, 2, 1, 0 the frames go 0, 33, 0,
     * 33, 0 and then stay on the first.
     */
    private void drawCursor(final Graphics graphics, final int x, final int y) {
        if (this.blinkTimer % 2 == 0) {
            ImageCache.drawClipped(graphics, ImageCache.images[32], 0, 0, 33, ImageCache.images[32].getHeight(), x, y, 0);
            return;
        }
        ImageCache.drawClipped(graphics, ImageCache.images[32], 33, 0, 33, ImageCache.images[32].getHeight(), x, y, 0);
    }

    /**
     * Draws up to five lines from scrollOffset, placed charHeight + 2 apart from Layout.titleY,
     * with arrows cut as quarter-width frames of image 20. Frame 1 goes above the list when lines
     * come before the page, and frame 0 goes below when more than a page remains. Each arrow is
     * centred on x 120 by shifting left an eighth of the strip width, which is half a frame.
     */
    private void drawList(final Graphics graphics) {
        if (this.listVisible) {
            if (this.scrollOffset != 0) {
                ImageCache.drawClipped(graphics, ImageCache.images[20], 1 * (ImageCache.images[20].getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 120 - ImageCache.images[20].getWidth() / 8, Layout.titleY - ImageCache.images[20].getHeight() - 8, 0);
            }
            // Example: with 12 lines the lower arrow shows at offsets 0 and 5, both below 7, but
            // not at 10.
            if (this.scrollOffset < this.listItems.length - 5) {
                final int listHeight = (BitmapFont.getCharHeight() - 3) * 5;
                ImageCache.drawClipped(graphics, ImageCache.images[20], 0 * (ImageCache.images[20].getWidth() / 4), 0, ImageCache.images[20].getWidth() / 4, ImageCache.images[20].getHeight(), 120 - ImageCache.images[20].getWidth() / 8, Layout.titleY + listHeight + 15, 0);
            }
        }
        // The offset is switched on only for the list lines and off again afterwards, so later
        // text in paint starts with it off.
        BitmapFont.setOffset(true);
        for (int i = this.scrollOffset; i < this.listItems.length && i < this.scrollOffset + 5; ++i) {
            BitmapFont.drawText(graphics, this.listItems[i], 120, Layout.titleY + (i - this.scrollOffset) * (BitmapFont.getCharHeight() + 5 - 3));
        }
        BitmapFont.setOffset(false);
    }

    /**
     * Runs one frame. It first handles at most one queued input, an action (cursor or scroll move)
     * in preference to a select (activation), then any pending state change, then per-state
     * upkeep. In the upkeep, a select or action still queued is consumed and queued again rather
     * than handled, leaving it for a later tick. It returns false only in states -1 and 8, where
     * it also refreshes the image cache; every other state returns true.
     */
    public final boolean tick() {
        if (this.canvas.consumeAction()) {
            // The handlers read the key from canvas.lastKey, not from the request itself.
            final int lastKey = this.canvas.lastKey;
            switch (this.state) {
                case 0: {
                    this.moveMainCursor(lastKey);
                    break;
                }
                case 1: {
                    this.movePlayCursor(lastKey);
                    break;
                }
                case 2: {
                    this.moveOptionCursor(lastKey);
                    break;
                }
                case 3: {
                    this.scrollList(lastKey);
                    break;
                }
                case 4: {
                    this.scrollListEntries(lastKey);
                    break;
                }
            }
            this.canvas.requestRepaint();
        }
        else if (this.canvas.consumeSelect()) {
            final int lastKey = this.canvas.lastKey;
            switch (this.state) {
                case 0: {
                    this.fireHeld = false;
                    switch (this.selectedIndex) {
                        case 0: {
                            // Zeroing here makes applyPendingState store 0 as savedMainIndex, so
                            // the main cursor is on the first entry when state 0 is next entered.
                            this.selectedIndex = 0;
                            // When no save exists, a fresh 16-byte record is written before scene
                            // 4 starts: bytes 0 and 15 are zero and bytes 1 to 14 are -1.
                            if (this.canvas.isSaveMissing()) {
                                this.canvas.markSaveFound(true);
                                final byte[] emptySave = new byte[16];
                                emptySave[0] = 0;
                                for (byte b = 1; b < 15; ++b) {
                                    emptySave[b] = -1;
                                }
                                emptySave[15] = 0;
                                RecordStorage.saveGame(emptySave);
                                this.canvas.setNextScene(4);
                                this.queueState(-1);
                                break;
                            }
                            // Copies the save into GameData's record, so the save must hold
                            // at least saveBytes.length bytes.
                            final byte[] saved = RecordStorage.readGame();
                            for (int i = 0; i < GameData.saveBytes.length; ++i) {
                                GameData.saveBytes[i] = saved[i];
                            }
                            // The save is read again and its first byte tested: zero starts scene
                            // 4 directly, and any other value opens the play submenu.
                            if (RecordStorage.readGame()[0] == 0) {
                                this.canvas.setNextScene(4);
                                this.queueState(-1);
                                break;
                            }
                            this.queueState(1);
                            break;
                        }
                        case 1: {
                            // With sound on, the options cursor starts on entry 1. This is
                            // overwritten when state 2 restores savedOptionIndex on entry.
                            if (this.canvas.isSoundOn()) {
                                this.selectedIndex = 1;
                            }
                            this.queueState(2);
                            break;
                        }
                        case 2: {
                            this.queueState(3);
                            break;
                        }
                        case 3: {
                            this.queueState(4);
                            break;
                        }
                        case 4: {
                            this.queueState(7);
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    this.fireHeld = false;
                    switch (this.selectedIndex) {
                        case 0: {
                            // Play entry 0 hands over to scene 4 and closes the menu; entry 1 asks
                            // for confirmation in state 8.
                            this.canvas.setNextScene(4);
                            this.queueState(-1);
                            break;
                        }
                        case 1: {
                            this.queueState(8);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    // In options, fireHeld is set by moveOptionCursor on the fire press. The select
                    // from the release only acts once that press has been seen.
                    if (this.fireHeld) {
                        this.fireHeld = false;
                        switch (this.selectedIndex) {
                            case 0: {
                                this.queueState(5);
                                break;
                            }
                            case 1: {
                                // Toggling sound also relabels entry 1 right away, because
                                // loadStrings only runs on language change.
                                this.canvas.setSoundOn(!this.canvas.isSoundOn());
                                if (this.canvas.isSoundOn()) {
                                    this.optionItems[1] = GameStrings.menuTexts[this.canvas.getLanguage()][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][24];
                                    break;
                                }
                                this.optionItems[1] = GameStrings.menuTexts[this.canvas.getLanguage()][23] + "" + GameStrings.menuTexts[this.canvas.getLanguage()][25];
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 5: {
                    // The picker's select request stands for any of its keys; moveLanguageCursor
                    // decides from lastKey whether it moves or confirms.
                    this.moveLanguageCursor(lastKey);
                    break;
                }
            }
            this.canvas.requestRepaint();
        }
        // State changes are applied only here, after input handling, so a handler can queue a
        // state and still finish against the old state's data; pendingState returns to -2
        // afterwards.
        if (this.pendingState != -2) {
            this.applyPendingState();
            this.pendingState = -2;
        }
        switch (this.state) {
            case -1: {
                break;
            }
            case 0: {
                this.canvas.requestRepaint();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                    return true;
                }
                // A tick with no queued input clears fireHeld in states 0 and 1, so the highlight
                // comes back when no select follows the press.
                this.fireHeld = false;
                return true;
            }
            case 1: {
                this.canvas.requestRepaint();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                    return true;
                }
                this.fireHeld = false;
                return true;
            }
            case 2: {
                this.canvas.requestRepaint();
                // Unlike states 0 and 1, options never clear fireHeld here, since the options
                // select acts only while that flag is set.
                if (this.blinkTimer > 0) {
                    --this.blinkTimer;
                }
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                }
                return true;
            }
            case 3: {
                // Flipping visibility each tick makes the arrows blink at the frame delay set on
                // entry.
                this.listVisible = !this.listVisible;
                this.canvas.requestRepaint();
                return true;
            }
            case 4: {
                this.listVisible = !this.listVisible;
                this.canvas.requestRepaint();
                return true;
            }
            case 5: {
                this.canvas.requestRepaint();
                if (this.blinkTimer > 0) {
                    --this.blinkTimer;
                }
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                }
                return true;
            }
            case 6: {
                this.canvas.requestRepaint();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                }
                return true;
            }
            case 7: {
                this.canvas.requestRepaint();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    return true;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                }
                return true;
            }
            case 8: {
                this.canvas.requestRepaint();
                if (this.canvas.consumeSelect()) {
                    this.canvas.queueSelect();
                    // State 8 leaves the switch in every branch, so it reaches the refresh and the
                    // false result.
                    break;
                }
                if (this.canvas.consumeAction()) {
                    this.canvas.queueAction();
                    break;
                }
                break;
            }
            default: {
                return true;
            }
        }
        ImageCache.refresh();
        return false;
    }

    /**
     * Clears the fire-press flag and activates the canvas so the next tick runs.
     */
    public final void resetPress() {
        this.fireHeld = false;
        this.canvas.activate();
    }

    /**
     * Turns presses into action requests; the move or fire itself runs later in tick. States 0 to
     * 2 queue keys -7 and 53 and game action 8 as well as 50, 56 and game actions 1 and 6. The
     * list pages queue only 50, 56 and game actions 1 and 6, and other states queue nothing. Key
     * -6 is ignored on press in state 0. If getGameAction throws IllegalArgumentException,
     * gameAction stays 0 and only raw key codes match.
     */
    public final void onKeyPressed(final int keyCode) {
        switch (this.state) {
            case 0: {
                if (keyCode == -6) {
                    break;
                }
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
            }
            case 1: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
            }
            case 2: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
            }
            case 3: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == 50 || keyCode == 56 || gameAction == 1 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
            }
            case 4: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == 50 || keyCode == 56 || gameAction == 1 || gameAction == 6) {
                    this.canvas.queueAction();
                }
                break;
            }
            case 5: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                // In the language picker, a press only arms fireHeld and restarts the blink. The
                // choice itself comes from the release, through queueSelect and moveLanguageCursor.
                if ((keyCode == 53 || gameAction == 8) && !this.fireHeld) {
                    this.blinkTimer = 4;
                    this.fireHeld = true;
                }
                // Moving keys only restart the blink here; the highlighted row changes on release.
                if (keyCode == 50 || gameAction == 1) {
                    this.blinkTimer = 4;
                }
                if (keyCode == 56 || gameAction == 6) {
                    this.blinkTimer = 4;
                }
                break;
            }
        }
    }

    /**
     * Handles a queued action in the main menu. A fire key (-7, 53 or game action 8) sets
     * fireHeld. 50 or game action 1 steps back and 56 or game action 6 steps forward, wrapping
     * over the five entries. Every branch does nothing while fireHeld is set, so the cursor cannot
     * move between a fire press and its select.
     */
    private void moveMainCursor(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
            if (this.fireHeld) {
                return;
            }
            this.fireHeld = true;
        }
        else if (keyCode == 50 || gameAction == 1) {
            if (this.fireHeld) {
                return;
            }
            // Adding the length before subtracting keeps the modulo non-negative: from 0 it gives
            // (0 + 5 - 1) % 5 = 4.
            this.selectedIndex = (byte)((this.selectedIndex + this.mainItems.length - 1) % this.mainItems.length);
        }
        else {
            if (keyCode != 56 && gameAction != 6) {
                return;
            }
            if (this.fireHeld) {
                return;
            }
            // From entry 4 the increment gives 5 % 5 = 0.
            this.selectedIndex = (byte)(++this.selectedIndex % this.mainItems.length);
        }
    }

    /**
     * Follows the rules of moveMainCursor over the two play entries, so a step either way from one
     * entry lands on the other.
     */
    private void movePlayCursor(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
            if (this.fireHeld) {
                return;
            }
            this.fireHeld = true;
        }
        else if (keyCode == 50 || gameAction == 1) {
            if (this.fireHeld) {
                return;
            }
            this.selectedIndex = (byte)((this.selectedIndex + this.playItems.length - 1) % this.playItems.length);
        }
        else {
            if (keyCode != 56 && gameAction != 6) {
                return;
            }
            if (this.fireHeld) {
                return;
            }
            this.selectedIndex = (byte)(++this.selectedIndex % this.playItems.length);
        }
    }

    /**
     * Options variant: a fire key sets fireHeld even when it is already set, and every key handled
     * here restarts the blink. The cursor moves only while fireHeld is clear, and the select that
     * follows on release checks fireHeld in tick.
     */
    private void moveOptionCursor(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
            this.fireHeld = true;
            this.blinkTimer = 4;
        }
        else if (keyCode == 50 || gameAction == 1) {
            if (!this.fireHeld) {
                this.selectedIndex = (byte)((this.selectedIndex + this.optionItems.length - 1) % this.optionItems.length);
            }
            this.blinkTimer = 4;
        }
        else {
            if (keyCode != 56 && gameAction != 6) {
                return;
            }
            if (!this.fireHeld) {
                this.selectedIndex = (byte)(++this.selectedIndex % this.optionItems.length);
            }
            this.blinkTimer = 4;
        }
    }

    /**
     * Pages the state 3 list by five lines. Any key other than 50 or game action 1 counts as
     * forward, though only 50, 56 and game actions 1 and 6 are queued as actions in this state.
     * Example with 12 lines: forward goes 0, 5, 10 and stops because 10 is not below 7; back goes
     * 10, 5, 0.
     */
    private void scrollList(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == 50 || gameAction == 1) {
            this.scrollDirection = -1;
        }
        else {
            this.scrollDirection = 1;
        }
        if (this.scrollDirection == -1 && this.scrollOffset > 0) {
            this.scrollOffset -= 5;
        }
        // Lists of five lines or fewer never scroll forward, since length - 5 is then 0 or less.
        if (this.scrollDirection == 1 && this.scrollOffset < this.listItems.length - 5) {
            this.scrollOffset += 5;
        }
    }

    /**
     * Pages the state 4 list exactly as scrollList pages state 3.
     */
    private void scrollListEntries(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == 50 || gameAction == 1) {
            this.scrollDirection = -1;
        }
        else {
            this.scrollDirection = 1;
        }
        if (this.scrollDirection == -1 && this.scrollOffset > 0) {
            this.scrollOffset -= 5;
        }
        if (this.scrollDirection == 1 && this.scrollOffset < this.listItems.length - 5) {
            this.scrollOffset += 5;
        }
    }

    /**
     * Turns releases into outcomes. In states 0, 1, 2 and 5 a fire key queues a select that tick
     * handles. Key -6 leads back: from state 1 and the list pages to the main menu, from options
     * to the main menu after saving settings, and from the picker to options with no change.
     * Prompts 6 to 8 act directly on -6 or -7. Key -6 is ignored in state 0.
     */
    public final void onKeyReleased(final int keyCode) {
        switch (this.state) {
            case 0: {
                if (keyCode == -6) {
                    break;
                }
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
                    this.canvas.queueSelect();
                }
                break;
            }
            case 1: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                // Entering state 0 replaces selectedIndex with savedMainIndex, so the main cursor
                // returns to where it was.
                if (keyCode == -6) {
                    this.selectedIndex = 0;
                    this.queueState(0);
                    return;
                }
                if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
                    this.canvas.queueSelect();
                    return;
                }
                break;
            }
            case 2: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -6) {
                    // Leaving options saves two bytes: the sound flag as 1 or 0, then the
                    // language index.
                    final byte[] settings = new byte[2];
                    if (this.canvas.isSoundOn()) {
                        settings[0] = 1;
                    }
                    else {
                        settings[0] = 0;
                    }
                    settings[1] = this.canvas.getLanguage();
                    RecordStorage.writeStates(settings);
                    // Zeroing before the switch makes applyPendingState save 0 as
                    // savedOptionIndex, so options reopen on the first entry.
                    this.selectedIndex = 0;
                    this.queueState(0);
                    return;
                }
                if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
                    this.canvas.queueSelect();
                    return;
                }
                break;
            }
            case 3: {
                if (keyCode == -6) {
                    this.queueState(0);
                    return;
                }
                break;
            }
            case 4: {
                if (keyCode == -6) {
                    this.queueState(0);
                    return;
                }
                break;
            }
            case 5: {
                int gameAction = 0;
                try {
                    gameAction = this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                if (keyCode == -6) {
                    this.queueState(2);
                    return;
                }
                // In the picker, moving keys also queue a select, so moveLanguageCursor handles
                // moves and confirmations alike.
                if (keyCode == -7 || keyCode == 53 || gameAction == 8 || keyCode == 50 || gameAction == 1 || keyCode == 56 || gameAction == 6) {
                    this.canvas.queueSelect();
                    return;
                }
                break;
            }
            // Prompt 6 maps -7 to sound off and -6 to on. Any other key returns early so the
            // settings are not rewritten.
            case 6: {
                switch (keyCode) {
                    case -7: {
                        this.canvas.setSoundOn(false);
                        break;
                    }
                    case -6: {
                        this.canvas.setSoundOn(true);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                final byte[] settings = new byte[2];
                if (this.canvas.isSoundOn()) {
                    settings[0] = 1;
                }
                else {
                    settings[0] = 0;
                }
                settings[1] = this.canvas.getLanguage();
                RecordStorage.writeStates(settings);
                // Prompt 6 hands over to options after saving.
                this.queueState(2);
                break;
            }
            case 7: {
                try {
                    this.canvas.getGameAction(keyCode);
                }
                catch (IllegalArgumentException e) {}
                // Key -6 sets next scene -1 and closes the menu; -7 goes back to the main menu.
                if (keyCode == -6) {
                    this.canvas.setNextScene(-1);
                    this.queueState(-1);
                    return;
                }
                if (keyCode == -7) {
                    this.selectedIndex = 0;
                    this.queueState(0);
                    return;
                }
                break;
            }
            case 8: {
                if (keyCode == -6) {
                    // RecordStorage.resetGame runs and scene 4 starts only when fireHeld is clear;
                    // otherwise the release is dropped and the prompt stays.
                    if (!this.fireHeld) {
                        RecordStorage.resetGame();
                        this.canvas.setNextScene(4);
                        this.queueState(-1);
                    }
                    return;
                }
                if (keyCode == -7) {
                    this.queueState(0);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Handles the picker's select. A fire key commits selectedLanguage to the canvas, rebuilds the
     * labels, saves the two settings bytes and returns to options. 50 or game action 1 and 56 or
     * game action 6 move the highlight, wrapping over GameStrings.languageCount. Other keys do
     * nothing.
     */
    private void moveLanguageCursor(final int keyCode) {
        int gameAction = 0;
        try {
            gameAction = this.canvas.getGameAction(keyCode);
        }
        catch (IllegalArgumentException e) {}
        if (keyCode == -7 || keyCode == 53 || gameAction == 8) {
            // setLanguage must come before loadStrings, because loadStrings takes the sound suffix
            // from canvas.getLanguage().
            this.canvas.setLanguage(this.selectedLanguage);
            this.loadStrings(this.selectedLanguage);
            this.fireHeld = false;
            final byte[] settings = new byte[2];
            if (this.canvas.isSoundOn()) {
                settings[0] = 1;
            }
            else {
                settings[0] = 0;
            }
            settings[1] = this.canvas.getLanguage();
            RecordStorage.writeStates(settings);
            this.queueState(2);
        }
        else {
            if (keyCode == 50 || gameAction == 1) {
                // Example with three languages: stepping back from 0 gives 2, and stepping forward
                // from 2 gives 0.
                if (this.selectedLanguage - 1 == -1) {
                    this.selectedLanguage = GameStrings.languageCount - 1;
                }
                else {
                    --this.selectedLanguage;
                }
                // The hint texts switch to the highlighted language at once, before it is
                // confirmed.
                HudMessage.setTexts(GameStrings.menuTexts[this.selectedLanguage][10], GameStrings.menuTexts[this.selectedLanguage][12]);
                return;
            }
            if (keyCode != 56 && gameAction != 6) {
                return;
            }
            if (this.selectedLanguage + 1 == GameStrings.languageCount) {
                this.selectedLanguage = 0;
            }
            else {
                ++this.selectedLanguage;
            }
            HudMessage.setTexts(GameStrings.menuTexts[this.selectedLanguage][10], GameStrings.menuTexts[this.selectedLanguage][12]);
        }
    }
}
