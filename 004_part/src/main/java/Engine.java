/*
 * Runs the game on a full-screen GameCanvas. It draws resource items by id range (sprites,
 * animations, groups, text boxes), steps a state machine each frame, and maps a stack of commands
 * to soft-key labels. After startThread, run handles one frame per call: it measures time, hands
 * input to updateState, repaints, and queues itself again through callSerially. A state change is
 * done in two steps. Exit work runs in the frame that picks the new state and sets stateChanging.
 * The next updateState call runs the new state's entry work, and paint skips drawState until then.
 * hideNotify and showNotify pause and resume the game through pauseGame and resumeGame.
 */
import com.samsung.util.AudioClip;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Engine extends GameCanvas implements Runnable {
    /**
     * Audio data id that is loaded and looped for the intro and menus; the exit code of states 1
     * and 2 unloads it.
     */
    static final int AUDIO_LOOP_ID     = 40;
    /**
     * Capacity of commandHistory. Once it is full, pushCommand replaces the current command
     * without saving it.
     */
    static final int STATE_BUFFER_SIZE = 10;
    /**
     * Upper clamp for frameDelta, in 1/1024 second units, so one slow frame never moves timers by
     * more than about 124 ms.
     */
    static final int ANIM_MAX_TIME     = 127;
    /**
     * Passed as the second argument of playAudio when an unpause restarts the clip in
     * playingSoundId.
     */
    public static boolean playingMusic;
    /**
     * -1 means no clip; pauseGame keeps this value across stopAudio so that unpausing in run can
     * restart the same clip.
     */
    public static int playingSoundId = -1;
    public static AudioClip audioClip;
    // Indices into an animation frame: { spriteId, duration, offsetX, offsetY }
    private static int idxKind = 0;
    private static int idxDuration = 1;
    private static int idxOffsetX = 2;
    private static int idxOffsetY = 3;
    /**
     * Set by every getDuration call, recursive calls included, to the summed duration of frames
     * whose sprite id is not -1. drawItem's text scrolling reads whatever value the most recent
     * getDuration call left here.
     */
    private static long accumDuration;
    public static TPM midlet;
    public static Engine instance;
    private Thread thread;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Horizontal and vertical offsets of the game area inside the screen. Both callers of
     * layoutScreen pass the full screen size, so these stay 0.
     */
    private static int offsetX;
    private static int offsetY;
    public static int gameWidth;
    public static int gameHeight;
    public static int centerX;
    public static int centerY;
    public static int halfWidth;
    private static int halfHeight;
    private boolean paused;
    /**
     * Wall-clock milliseconds of the last frame. It is also passed to drawItem as the time of
     * looping menu animations, so they follow the clock and not a per-item counter.
     */
    public static long lastFrameTime;
    /**
     * Time since the previous frame in 1/1024 second units, clamped to 1..ANIM_MAX_TIME by run.
     */
    public static int frameDelta;
    /**
     * Adds up frameDelta values, so the intro thresholds of 3000 and 7000 are in 1/1024 second
     * units; 7000 is about 6.8 seconds.
     */
    private static int elapsedMs;
    public static boolean hasError;
    public static String errorMessage;
    private static boolean disposed;
    /**
     * 1 intro, 2 menus, 3 in-game, 4 high score, 6 credits. It is static, so the constructor sets
     * it back to 1 on every new start.
     */
    private static byte state = 1;
    /**
     * Nonzero means the next updateState call runs the entry code for state instead of a normal
     * update, and paint draws nothing from drawState until then.
     */
    public byte stateChanging;
    /**
     * True until the first updateState call. Until then paint shows the splash text, and
     * updateState treats that call as entry into state 1.
     */
    private boolean firstFrame = true;
    public static boolean showProgress;
    private static int progressCur;
    private static int progressMax;
    private static int progressX;
    private static int progressY;
    private static int progressWidth;
    /**
     * Guards topText and bottomText, which run writes and paint reads.
     */
    private static Object lock = new Object();
    private static long idleTime;
    private static String topText;
    private static String bottomText;
    /**
     * Bits of keys now held down; keyPressed sets them and keyReleased clears them.
     */
    public static int pressedKeys;
    /**
     * Presses gathered during the previous frame. run copies newKeys here once per frame, so a key
     * that stays down counts only in the frame after it was pressed.
     */
    public static int heldKeys;
    private static int newKeys;
    private int subState;
    public byte menuState;
    /**
     * Stack of earlier commands beneath the current command. run maps the current command to
     * soft-key labels whenever it changes.
     */
    private static byte[] commandHistory = new byte[STATE_BUFFER_SIZE];
    private static int commandCount;
    private static byte command;	// menu or system commands
    private static byte lastCommand;	// menu or system commands
    public static final Font font = Display.font;
    private static boolean hasWapLink = false;
    private static boolean wapLinkEnabled = false;
    private static Image wapImage;
    /**
     * Command saved by pauseGame; the next updateState pushes it again. Values of 0 or below are
     * ignored, and -1 marks it as used.
     */
    private byte queuedCommand = -1;
    /**
     * Copy of lastCommand taken at pause, pushed again when a key ends the pause.
     */
    private static byte resumeCommand;
    private static boolean wapLinkOpened = false;
    /**
     * Number of cheat keys matched so far.
     */
    private int cheatIndex = 0;
    // Secret sequence of '*' and '#' presses that unlocks every level
    private static final int[] cheatSequence = {42, 35, 42, 42, 35, 35, 42, 42, 42, 35, 35, 35};
    /**
     * Icon item id for each menu row. loadMenus sets every entry to 391.
     */
    private static short[] menuIcons;
    private String[] mainMenu;
    private String[] levelNames;
    /**
     * Static lock flags for the level list, built by loadMenus only while null: entry j is locked
     * when j > unlockedLevel. clearMenus sets it to null, so a reload rebuilds it from
     * unlockedLevel.
     */
    private static boolean[] levelLocked;
    public static int unlockedLevel;
    private String[] optionsMenu;
    private String[] volumeMenu;
    private String[] vibrationMenu;
    private String[] languageMenu;
    private String[] aboutMenu;
    /**
     * Set in the menu entry code from the height of image 198 and the font height.
     */
    public static int lineHeight;
    private static int titleHeight;
    private int scrollPos;
    /**
     * Starts far above the screen, so the menu highlight slides down into place. It only moves
     * down gradually; a target above it is reached at once.
     */
    private int cursorY = -400;
    private static int rowWidth;
    public static int textWidth;
    /**
     * Set when an options submenu returns to the options list; an unpause in run then pushes
     * command 3 and clears it.
     */
    private static boolean pendingSave = false;
    /**
     * In the finished-game screen, false until the first update has started audio 41.
     */
    private boolean gameOverShown = false;
    private String[] creditsText;

    /**
     * compactWrap is true only when the current locale code starts with "zh"; codes must be at
     * least two characters long.
     */
    private static void updateChineseFlag() {
        char[] code;
        TextBox.compactWrap = (code = Display.localeCodes[Display.languageIndex].toCharArray())[0] == 'z' && code[1] == 'h';
    }

    /**
     * Returns true and selects the first localeCodes entry that is a prefix of the
     * microedition.locale property. For example, a property "en-US" matches a code "en". A missing
     * property or no match leaves languageIndex unchanged.
     */
    public static boolean detectLocale() {
        boolean found = false;
        String property;
        if ((property = System.getProperty("microedition.locale")) != null) {
            char[] locale = property.toCharArray();
            for (int i = 0; i < Display.localeCodes.length; i++) {
                char[] code = Display.localeCodes[i].toCharArray();
                if (locale.length >= code.length) {
                    int j;
                    // j ends as the number of leading characters that match; a full match needs j
                    // to reach the code length.
                    for (j = 0; j < code.length && locale[j] == code[j]; j++) {}
                    if (j >= code.length) {
                        found = true;
                        Display.languageIndex = (byte) i;
                        updateChineseFlag();
                        break;
                    }
                }
            }
        }
        return found;
    }

    // Ids below 202 are sprites, 202..279 animations, 280..394 groups of items,
    // 395 and above text boxes.
    // Each animation frame is: { spriteId, duration, offsetX, offsetY }
    public static long drawItem(Graphics g, long delta, int id, int x, int y, long time, boolean loop) {
        // Returns the time the item was drawn at, wrapped into one cycle for animations and
        // groups, or -1 when a non-looping animation or group has ended. Text boxes return time
        // unchanged. Any exception is caught, and the method then returns time as it stood.
        try {
            if (id < 202) {
                DataReader.drawSprite(g, id, x, y);
            } else if (id < 280) {
                short[][] frames;
                long result;
                if ((frames = Display.animFrames[id - 202]).length == 0) {
                    // An animation with no frames counts as playing at time 0 when looping and as
                    // ended otherwise.
                    result = loop ? 0L : -1L;
                } else {
                    long total = getDuration(id);
                    if (time >= total && !loop) {
                        result = -1L;
                    } else {
                        // Frames are found by walking cumulative durations. With durations 100,
                        // 200, 100 and time 550 looping, total is 400 and t is 150. After the loop
                        // frameEnd is 300 and index is 2, which is decremented to 1, so frame 1
                        // starts at 100 with progress 50.
                        long t = time % total;
                        int frameEnd = 0;
                        short[] frame = null;
                        short frameDuration = 0;
                        int index = 0;
                        for (; index < frames.length && t >= frameEnd; frameEnd += frameDuration, index++) {
                            frameDuration = (frame = frames[index])[idxDuration];
                        }
                        index--;
                        long frameStart = frameEnd - frameDuration;
                        short prevX = 0;
                        short prevY = 0;
                        if (index > 0) {
                            short[] prev;
                            // Frames may hold only a sprite id and a duration; offsets that are
                            // absent count as 0.
                            if ((prev = frames[index - 1]).length > idxOffsetX) {
                                prevX = prev[idxOffsetX];
                            }
                            if (prev.length > idxOffsetY) {
                                prevY = prev[idxOffsetY];
                            }
                        }
                        // The frame's first entry is any item id, drawn recursively as a looping
                        // item whose time is the progress within the frame.
                        short sprite = frame[0];
                        short curX = 0;
                        short curY = 0;
                        if (frame.length > idxOffsetX) {
                            curX = frame[idxOffsetX];
                        }
                        if (frame.length > idxOffsetY) {
                            curY = frame[idxOffsetY];
                        }
                        // Interpolate the offset between the previous and the current frame
                        int progress = (int) (t - frameStart);
                        // Linear blend: with prevX 0, curX 20, progress 50 and duration 200, the x
                        // offset is 0 + 20*50/200 = 5.
                        drawItem(g, delta, sprite, x + (prevX + (curX - prevX) * progress / frameDuration),
                                y + (prevY + (curY - prevY) * progress / frameDuration), progress, true);
                        result = t;
                    }
                }
                time = result;
            } else if (id < 395) {
                // A group lasts as long as its longest member.
                long total = getDuration(id);
                int group = id - 280;
                long result;
                if (time > total && !loop) {
                    result = -1L;
                } else {
                    // A group of plain sprites has total 0, so t is forced to 0 and no modulo by
                    // zero takes place.
                    long t = total == 0L ? 0L : time % total;
                    for (int i = 0; i < Display.animGroups[group].length; i++) {
                        // Members are drawn non-looping at the shared time, so a member shorter
                        // than the group draws nothing after its end until the group wraps. Member
                        // return values are ignored.
                        drawItem(g, delta, Display.animGroups[group][i], x, y, t, false);
                    }
                    result = t;
                }
                time = result;
            } else {
                // itemTable row layout: text id, width, height, box colour, text colour, then
                // optional x and y anchor offsets that are subtracted from the position.
                int index = id - 395;
                int textColor = Display.itemTable[index][4];
                int boxColor = Display.itemTable[index][3];
                int width = Display.itemTable[index][1];
                int height = Display.itemTable[index][2];
                if (Display.itemTable[index].length >= 6) {
                    x -= Display.itemTable[index][5];
                }
                if (Display.itemTable[index].length >= 7) {
                    y -= Display.itemTable[index][6];
                }
                // A box colour of 0 or below leaves the background unfilled.
                if (boxColor > 0) {
                    DataReader.setGraphicsColor(g, boxColor);
                    DataReader.fillRect(g, x, y, width, height);
                }
                // Lines exist only after loadItem has wrapped them; without lines, only the box is
                // drawn.
                if (Display.itemTextLines[index] != null) {
                    // A 2 pixel inset on every side, matching the width - 4 that loadItem wraps
                    // to.
                    x += 2;
                    y += 2;
                    width -= 4;
                    height -= 4;
                    DataReader.setGraphicsColor(g, textColor);
                    int textLineHeight = DataReader.fontHeight(font);
                    int scroll = 0;
                    // Text taller than the box scrolls up after a short delay
                    if (Display.itemTextLines[index].length * textLineHeight >= height && time > 750L) {
                        // visible is the number of rows, after the first, that start inside the
                        // box height.
                        int visible = 0;
                        for (int i = 1; i < Display.itemTextLines[index].length && i * textLineHeight < height; i++) {
                            visible = i;
                        }
                        // The text starts scrolling after 750 ms, at (accumDuration - 1500) /
                        // overflowPixels ms per pixel, and stops once the last line reaches the
                        // bottom. Example: 6 lines of 10 px in a 40 px box gives visible 3 and 30
                        // overflow pixels; accumDuration 3500 gives 66 ms per pixel; time 1750
                        // gives -1000/66 = -15; the lower bound is 40 - 60 = -20.
                        if ((scroll = (int) (-(time - 750L) / ((accumDuration - 1500L)
                                / ((Display.itemTextLines[index].length - visible) * textLineHeight))))
                                < height - Display.itemTextLines[index].length * textLineHeight) {
                            scroll = height - Display.itemTextLines[index].length * textLineHeight;
                        }
                    }
                    // The caller's clip is saved here and restored after the lines are drawn, so
                    // narrowing it to the box does not leak out.
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    DataReader.clipToRect(g, x, y, width, height);
                    for (int i = 0; i < Display.itemTextLines[index].length; i++) {
                        int lineY;
                        // Lines entirely above the box are skipped, and drawing stops at the first
                        // line below it.
                        if ((lineY = y + textLineHeight * i + scroll) > y - textLineHeight) {
                            if (lineY > height + y) {
                                break;
                            }
                            DataReader.drawText(g, Display.itemTextLines[index][i], x, lineY, textColor, 0);
                        }
                    }
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                    return time;
                }
            }
        } catch (Exception e) {}
        return time;
    }

    /**
     * Sprites and text boxes have no duration. Animations sum their frame durations, and groups
     * take their longest member.
     */
    public static long getDuration(int id) {
        accumDuration = 0L;
        if (id < 202) {
            return 0L;
        }
        if (id < 280) {
            id -= 202;
            short[][] frames = Display.animFrames[id];
            long total = 0L;
            for (int i = 0; i < frames.length; i++) {
                short duration = frames[i][idxDuration];
                if (frames[i][0] != -1) {
                    accumDuration += duration;
                }
                total += duration;
            }
            return total;
        }
        if (id < 395) {
            id -= 280;
            long longest = 0L;
            for (int i = 0; i < Display.animGroups[id].length; i++) {
                long duration;
                if ((duration = getDuration(Display.animGroups[id][i])) > longest) {
                    longest = duration;
                }
            }
            return longest;
        }
        return 0L;
    }

    /**
     * Loads recursively what an item needs. Sprites acquire their image, animations and groups
     * load each referenced item, and text boxes wrap their text in the current language to width -
     * 4. Text already wrapped is kept, so after a language change a text box must be unloaded
     * before it will wrap again. A negative text id means no text.
     */
    public static void loadItem(int id) {
        if (id >= 395) {
            int index = id - 395;
            if (Display.itemTextLines[index] == null) {
                int textId;
                if ((textId = Display.itemTable[index][0]) < 0) {
                    return;
                }
                String text = Display.textTable[textId][Display.languageIndex];
                int width = Display.itemTable[index][1];
                Display.itemTextLines[index] = TextBox.wrapText(text, width - 4, font);
            }
            return;
        }
        if (id >= 280) {
            int group = id - 280;
            for (int i = 0; i < Display.animGroups[group].length; i++) {
                loadItem(Display.animGroups[group][i]);
            }
            return;
        }
        if (id >= 202) {
            int anim = id - 202;
            for (int i = 0; i < Display.animFrames[anim].length; i++) {
                loadItem(Display.animFrames[anim][i][0]);
            }
            return;
        }
        DataReader.acquireImage(id);
    }

    /**
     * Mirrors loadItem. Text boxes drop their wrapped lines, and sprites release their image once
     * for each reference reached through animations and groups.
     */
    public static void unloadItem(int id) {
        if (id >= 395) {
            Display.itemTextLines[id - 395] = null;
            return;
        }
        if (id >= 280) {
            int group = id - 280;
            for (int i = 0; i < Display.animGroups[group].length; i++) {
                unloadItem(Display.animGroups[group][i]);
            }
            return;
        }
        if (id >= 202) {
            int anim = id - 202;
            for (int i = 0; i < Display.animFrames[anim].length; i++) {
                unloadItem(Display.animFrames[anim][i][0]);
            }
            return;
        }
        DataReader.releaseImage(id);
    }

    /**
     * Animations and groups report the size of their first frame or first member, and text boxes
     * report the width stored in their itemTable row.
     */
    public static int getItemWidth(int id) {
        if (id >= 202 && id < 280) {
            return getItemWidth(Display.animFrames[id - 202][0][0]);
        }
        if (id >= 280 && id < 395) {
            return getItemWidth(Display.animGroups[id - 280][0]);
        }
        if (id >= 395) {
            return Display.itemTable[id - 395][1];
        }
        return DataReader.getImageWidth(id);
    }

    public static int getItemHeight(int id) {
        if (id >= 202 && id < 280) {
            return getItemHeight(Display.animFrames[id - 202][0][0]);
        }
        if (id >= 280 && id < 395) {
            return getItemHeight(Display.animGroups[id - 280][0]);
        }
        if (id >= 395) {
            return Display.itemTable[id - 395][2];
        }
        return DataReader.getImageHeight(id);
    }

    /**
     * Returns -1 when id is not a group id or index is past the group's end.
     */
    private static int getGroupMember(int id, int index) {
        if (id < 280) {
            return -1;
        }
        short[] group;
        if ((group = Display.animGroups[id - 280]).length > index) {
            return group[index];
        }
        return -1;
    }

    /**
     * A -1 from the outer lookup makes the inner lookup return -1 as well, since -1 is below the
     * group range.
     */
    public static int getNestedGroupMember(int id, int index, int subIndex) {
        return getGroupMember(getGroupMember(id, index), subIndex);
    }

    /**
     * Reads saved settings from the record store. If that fails, it sets firstRun, volume 0 and
     * vibration on, and may pick the language from the device locale. The settings are then
     * written straight back. A WAP-LINK application property adds a seventh main menu entry, and a
     * value of "no" in any letter case disables the link.
     */
    public Engine(TPM tpm) {
        super(false);
        setFullScreenMode(true);
        instance = this;
        midlet = tpm;
        // A new start in the same VM begins with the intro again.
        state = 1;
        // Screen size must be known before layoutScreen, which derives the centre and progress bar
        // geometry from it.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        disposed = false;
        errorMessage = null;
        hasError = false;
        layoutScreen(screenWidth, screenHeight);
        if (!DataReader.loadRecordStore()) {
            if (!detectLocale())
                Display.firstRun = true;
            Display.firstRun = true;
            Display.volume = 0;
            Display.vibrateOn = true;
        }
        updateChineseFlag();
        commandCount = 0;
        command = 0;
        lastCommand = 0;
        topText = null;
        bottomText = null;
        DataReader.saveRecordStore();
        String wapLinkProp;
        if ((wapLinkProp = midlet.getAppProperty("WAP-LINK")) == null)
            hasWapLink = false;
        else {
            hasWapLink = true;
            wapLinkEnabled = wapLinkProp.toLowerCase().equals("no") ? false : true;
        }
    }

    /**
     * Progress bar geometry: on a 176 pixel wide screen the bar is 160 wide at x = 88 - 80 = 8,
     * one line height above the bottom.
     */
    private static void layoutScreen(int w, int h) {
        gameWidth = w;
        gameHeight = h;
        halfWidth = gameWidth >> 1;
        halfHeight = gameHeight >> 1;
        offsetX = ((screenWidth - gameWidth) >> 1);
        offsetY = ((screenHeight - gameHeight) >> 1);
        centerX = offsetX + halfWidth;
        centerY = offsetY + halfHeight;
        progressWidth = screenWidth - 16;
        progressX = centerX - (progressWidth >> 1);
        progressY = screenHeight - getLineHeight();
    }

    // Text helpers
    public static int getLineHeight() {
        // Font height plus 6 pixels of padding; used for the soft-key strip and the progress bar
        // position.
        return 5 + DataReader.fontHeight(font) + 1;
    }

    /**
     * Keeps the layout in step with the canvas whenever its size changes, unless disposed is set.
     */
    protected final void sizeChanged(int w, int h) {
        if (!disposed) {
            screenWidth = w;
            screenHeight = h;
            layoutScreen(w, h);
        }
    }

    /**
     * The current command is saved only when nonzero. Example: with command 6, pushing 7 stores 6
     * in the history and makes 7 current; a later popCommand brings 6 back.
     */
    public static void pushCommand(byte command) {
        if (Engine.command != 0 && commandCount < STATE_BUFFER_SIZE)
            commandHistory[commandCount++] = Engine.command;
        Engine.command = command;
    }

    /**
     * Returns false only when the history is empty and the command is already 0; otherwise the top
     * entry, or 0, becomes current.
     */
    public static boolean popCommand() {
        if (commandCount > 0) {
            command = commandHistory[--commandCount];
            return true;
        }
        if (command != 0) {
            command = 0;
            return true;
        }
        return false;
    }

    /**
     * Empties only the history; the current command stays. Returns whether anything was removed.
     */
    private static boolean clearCommands() {
        if (commandCount > 0) {
            for (int i = 0; i < commandHistory.length; i++)
                commandHistory[i] = 0;
            commandCount = 0;
            return true;
        }
        return false;
    }

    /**
     * Saves the running command in queuedCommand so updateState can push it again later. Command 7
     * is pushed for the pause screen. Calls made while already paused do nothing.
     */
    public final synchronized void pauseGame() {
        if (disposed)
            return;
        if (!paused) {
            resetInput();
            paused = true;
            resumeCommand = lastCommand;
            // playingSoundId is kept across stopAudio so that resuming can restart the same clip.
            int currentAudio = playingSoundId;
            // Vibration is stopped together with audio so neither runs behind the pause screen.
            DataReader.stopAudio();
            playingSoundId = currentAudio;
            DataReader.stopVibrate();
            queuedCommand = command;
            pushCommand((byte) 7);
        }
    }

    /**
     * Leaves paused set: the pause screen stays until run sees a confirming key. The two pushes of
     * 7 stack above the command saved at pause.
     */
    public final synchronized void resumeGame() {
        if (disposed)
            return;
        resetInput();
        pushCommand((byte) 7);
        pushCommand((byte) 7);
    }

    /**
     * The new thread calls run once; later frames are queued through callSerially. The thread
     * field also works as a flag: paint returns while it is null, and run exits the app when it
     * has been cleared.
     */
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stopThread() {
        thread = null;
    }

    /**
     * progressMax is totalSteps - 1, so beginProgress(7) gives a maximum of 6.
     */
    public static void beginProgress(int totalSteps) {
        showProgress = true;
        progressCur = 0;
        progressMax = totalSteps - 1;
    }

    /**
     * Repaints and flushes at once only on step 1, on multiples of 20 and on the step before the
     * last, because loading blocks the frame loop. With a maximum of 6 that means steps 1 and 5.
     */
    public static void advanceProgress() {
        if (progressCur < progressMax)
            progressCur++;
        if (progressCur == 1 || progressCur % 20 == 0 || progressCur == progressMax - 1) {
            instance.repaint(0, 0, screenWidth, screenHeight);
            instance.serviceRepaints();
        }
    }

    public static void endProgress() {
        showProgress = false;
    }

    /**
     * Draws in priority order: error text, then the pause screen, then the splash, loading screen
     * or current state, and finally the soft-key strip. Nothing is drawn before startThread sets
     * the thread.
     */
    public final void paint(Graphics g) {
        if (thread == null)
            return;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (hasError) {
            Display.setBackdrop(g, 0, 0, 0);
            DataReader.drawStyledText(g, errorMessage, 0, 0, 255, 255, 255, 0);
            return;
        } else if (paused) {
            String pausedStr = DataReader.pickText(Display.pausedText);
            Display.setBackdrop(g, 0, 0, 0);
            DataReader.drawCenteredStyledText(g, pausedStr, centerX, centerY - DataReader.fontHeight(g.getFont()) / 2, 255, 255, 255, 0);
        } else {
            if (firstFrame) {
                String splashStr = DataReader.pickText(Display.splashText);
                Display.setBackdrop(g, 0, 0, 0);
                DataReader.drawCenteredStyledText(g, splashStr, centerX, centerY - DataReader.fontHeight(g.getFont()) / 2, 255, 255, 255, 0);
            } else {
                // Every normal frame empties the command history, so afterwards popCommand can
                // only drop the current command to 0.
                clearCommands();
                if (showProgress) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(255, 255, 255);
                    g.setFont(font);
                    DataReader.drawCenteredText(g, DataReader.getText(Scene.levelNameIds[Scene.activeScene.levelIndex]), screenWidth / 2, screenHeight / 2 + font.getHeight(), -1, -1);
                } else if (stateChanging == 0)
                    drawState(g);
            }
            if (showProgress) {
                DataReader.setGraphicsColorRgb(g, 255, 255, 0);
                g.fillRect(progressX, progressY, progressWidth, 3);
                DataReader.setGraphicsColor(g, 0);
                // Fill width is progressCur * width / progressMax - 2; for width 160, step 3 of 6
                // that is 78 pixels.
                g.fillRect(progressX + 1, progressY + 1, (progressCur * progressWidth) / progressMax - 2, 1);
            }
        }
        // The strip is drawn unless a loading screen is showing while the game is not paused.
        // topText goes on the left and bottomText on the right, each on a dark grey background in
        // the bottom text row.
        if (!showProgress || (showProgress && paused)) {
            g.setClip(0, 0, screenWidth, screenHeight);
            synchronized (lock) {
                g.setFont(font);
                if (bottomText != null) {
                    int x = screenWidth - DataReader.textWidth(font, bottomText);
                    DataReader.setGraphicsColorRgb(g, 50, 50, 50);
                    g.fillRect(x, screenHeight - DataReader.fontHeight(font), DataReader.textWidth(font, bottomText), DataReader.fontHeight(font));
                    DataReader.drawStyledText(g, bottomText, x, screenHeight - DataReader.fontHeight(font), 255, 255, 255, 0);
                }

                // On the WAP screen (menuMode 7) with the link disabled, the left label is hidden;
                // a null topText ends paint here.
                if (wapLinkEnabled || menuMode != 7) {
                    if (topText == null) {
                        return;
                    }
                    DataReader.setGraphicsColorRgb(g, 50, 50, 50);
                    g.fillRect(0, screenHeight - DataReader.fontHeight(font), DataReader.textWidth(font, topText), DataReader.fontHeight(font));
                    DataReader.drawStyledText(g, topText, 0, screenHeight - DataReader.fontHeight(font), 255, 255, 255, 0);
                }
            }
        }
    }

    // Game state machine and menus
    private synchronized void drawState(Graphics g) {
        // Intro sub-steps: 0 shows image 10 on white, 1 shows image 32 on black, 2 shows the
        // language list and 3 the sound question text.
        switch(state) {
        case 1:
            switch(subState) {
            case 0:
                Display.setBackdrop(g, 255, 255, 255);
                DataReader.drawSprite(g, 10, centerX - DataReader.getImageWidth(10) / 2, centerY - DataReader.getImageHeight(10) / 2);
                break;
            case 1:
                Display.setBackdrop(g, 0, 0, 0);
                DataReader.drawSprite(g, 32, centerX - DataReader.getImageWidth(32) / 2, centerY - DataReader.getImageHeight(32) / 2);
                DataReader.setTextColor(0, 0, 0);
                break;
            case 2:
                Display.setBackdrop(g, 0, 0, 0);
                TextBox.setSelectedColor(255, 255, 255);
                drawMenuPanel(g, TextBox.selectedIndex, TextBox.items.length - 1);
                TextBox.paintItems(g);
                break;
            case 3:
                Display.setBackdrop(g, 0, 0, 0);
                TextBox.paint(g);
                break;
            default:
                break;
            }
            break;
        case 2:
            // menuState 1 to 3 show a scrolling text page over the panel; otherwise the list for
            // menuMode is drawn.
            switch(menuState) {
            case 1:
            case 2:
            case 3:
                drawScrollingMenu(g);
                return;
            default:
                // On the WAP screen, once the link has been requested the app exits during the
                // next paint.
                if (menuMode == 7) {
                    if (wapLinkOpened) {
                        try {
                            midlet.exitApp();
                        } catch (Exception ex) {
                        }
                    }
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (wapImage != null) {
                        int imageWidth = wapImage.getWidth();
                        int imageHeight = wapImage.getHeight();
                        g.drawImage(wapImage, (screenWidth >> 1) - (imageWidth >> 1), (screenHeight >> 1) - (imageHeight >> 1), 0);
                    }
                    break;
                }
                drawMenuPanel(g, TextBox.selectedIndex, TextBox.items.length - 1);
                TextBox.paintItems(g);
                int dispIndex = -1;
                // Counts only non-null entries up to the selection, matching the count setupMenu
                // uses to centre the list, which gives the selected row's screen position.
                for (int q = 0; q < TextBox.items.length; q++) {
                    if (TextBox.items[q] != null) dispIndex++;
                    if (q == TextBox.selectedIndex) break;
                }
                int targetY = TextBox.viewY + TextBox.scrollY + dispIndex * TextBox.getListItemHeight();
                int selectedItemId = 393;
                // The cursor slides down towards the selected row
                if (cursorY < targetY) {
                    // The highlight moves one row height per 170 frameDelta units, about 166 ms.
                    // Example: a 20 pixel row and a delta of 34 move it 4 pixels. Item 393 is
                    // drawn while it moves, 390 once it arrives, and 394 for a marked, locked row.
                    cursorY += TextBox.getListItemHeight() * frameDelta / 170;
                }
                if (cursorY >= targetY) {
                    cursorY = targetY;
                    selectedItemId = 390;
                }
                if (TextBox.marked != null && TextBox.marked[TextBox.selectedIndex]) selectedItemId = 394;
                drawItem(g, frameDelta, selectedItemId, halfWidth, cursorY, lastFrameTime, true);
                break;
            }
            break;
        case 3:
            // menuState 1 during play shows a text page instead of the scene.
            if (menuState == 1) {
                Display.setBackdrop(g, 0, 0, 0);
                TextBox.paint(g);
            } else {
                Scene.getInstance().paint(g);
            }
            break;
        case 4:
            Display.setBackdrop(g, 0, 0, 0);
            // Card image 19 sits at the bottom, centred horizontally; any gap above it is filled
            // with the same blue as the menu panel.
            int cardW = DataReader.getImageWidth(19);
            int cardH = DataReader.getImageHeight(19);
            int cardX = (screenWidth - cardW) >> 1;
            if (LevelScene.gameFinished) {
                if (gameOverShown) {
                    // Black out everything around the centred panel
                    int cx = (screenWidth - cardW) / 2;
                    // Four black bands frame a card-sized window in the middle: one above, one on
                    // each side and one below.
                    int cy = (screenHeight - cardH) / 2;
                    DataReader.setGraphicsColor(g, 0);
                    g.fillRect(0, 0, screenWidth, cy);
                    g.fillRect(0, cy, cx, cardH);
                    g.fillRect(cx + cardW, cy, cx, cardH);
                    g.fillRect(0, cy + cardH, screenWidth, cy + 5);
                }
            } else {
                int cardY;
                if ((cardY = screenHeight - cardH) > 0) {
                    DataReader.setGraphicsColorRgb(g, 4, 138, 172);
                    g.fillRect(cardX, 0, cardW, cardY);
                }
                DataReader.drawSprite(g, 19, cardX, cardY);
                TextBox.paint(g);
            }
            break;
        case 6:
            drawScrollingMenu(g);
            break;
        }

    }
    /**
     * Makes the first run call start timing from now, not from zero.
     */
    private boolean needsTimeInit = true;

    // Main loop: timing, input and state update
    public final void run() {
        // Handles one frame per call. run needs at least 20 ms per frame, yielding in a busy wait,
        // and then queues itself again with callSerially, so all updates and paints happen on the
        // event thread.
        if (needsTimeInit) {
            needsTimeInit = false;
            lastFrameTime = System.currentTimeMillis();
        }
        Thread.yield();
        long now = System.currentTimeMillis();
        // Milliseconds scaled by 1024/1000: 40 ms gives 40960/1000 = 40, and 200 ms gives 204,
        // which is clamped to 127.
        frameDelta = (int) ((now - lastFrameTime << 10) / 1000L);
        if (frameDelta < 1)
            frameDelta = 1;
        else if (frameDelta > ANIM_MAX_TIME)
            frameDelta = ANIM_MAX_TIME;
        lastFrameTime = now;
        // After an error, only a key with bit 0x10 or 0x20 does anything, and it ends the app.
        if (hasError) {
            if ((heldKeys & 0x10) != 0 || (heldKeys & 0x20) != 0)
                midlet.exitApp();
        } else if (paused) {
            if ((heldKeys & 0x10) != 0 || (heldKeys & 0x20) != 0) {
                // Removes the 7 pushed at pause and restores the command that was running. Audio
                // restarts except in the game state 3.
                popCommand();
                pushCommand(resumeCommand);
                resetInput();
                paused = false;
                if (playingSoundId != -1)
                    if (state != 3)
                        DataReader.playAudio(playingSoundId, playingMusic);
                if (pendingSave) {
                    pushCommand((byte) 3);
                    pendingSave = false;
                }
            }
        } else
           try {
                // Any exception from the state update turns into the error screen instead of
                // ending the loop.
                updateState();
            } catch (Exception ex) {
                hasError = true;
                errorMessage = ex.toString();
            }
        // Presses gathered since the last frame become this frame's input and the gathering starts
        // again empty.
        heldKeys = newKeys;
        newKeys = 0;
        if (lastCommand != command) {
            lastCommand = 0;
            byte cmd = command;
            // Soft key labels for the current command
            synchronized (lock) {
                // Labels change only when the command differs from the one last shown. Command 2
                // gives yes and no, 3 select and back, 6 select and exit, 7 select only, and 0 or
                // 1 clears both.
                switch(cmd) {
                default:
                    break;

                case 11:
                    topText = null;
                    bottomText = DataReader.pickText(Display.backLabel);
                    break;

                case 2:
                    topText = DataReader.pickText(Display.yesLabel);
                    bottomText = DataReader.pickText(Display.noLabel);
                    break;

                case 5:
                    topText = null;
                    bottomText = DataReader.pickText(Display.exitLabel);
                    break;

                case 9:
                    topText = DataReader.pickText(Display.lookText);
                    bottomText = null;
                    break;

                case 12:
                    topText = DataReader.pickText(Display.lookText);
                    bottomText = DataReader.pickText(Display.mainQuit);
                    break;

                case 4:
                    topText = null;
                    bottomText = DataReader.pickText(Display.mainQuit);
                    break;

                case 10:
                    topText = DataReader.pickText(Display.mainPlay);
                    bottomText = DataReader.pickText(Display.mainQuit);
                    break;

                case 3:
                    topText = DataReader.pickText(Display.selectLabel);
                    bottomText = DataReader.pickText(Display.backLabel);
                    break;

                case 8:
                    topText = DataReader.pickText(Display.selectLabel);
                    bottomText = DataReader.pickText(Display.creditsLabel);
                    break;

                case 6:
                    topText = DataReader.pickText(Display.selectLabel);
                    bottomText = DataReader.pickText(Display.exitLabel);
                    break;

                case 7:
                    topText = DataReader.pickText(Display.selectLabel);
                    bottomText = null;
                    break;

                case 0:
                case 1:
                    topText = null;
                    bottomText = null;
                    break;
                }
            }
            lastCommand = cmd;

            lastCommand = command;
        }
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
        do
            Thread.yield();
        while (System.currentTimeMillis() - now < 20L);
        // stopThread clears the thread, which makes this frame the last one and exits the app.
        if (thread != null)
            javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(this);
        else
            midlet.exitApp();
    }

    /**
     * Leaving the screen pauses the game, and showNotify calls resumeGame on return.
     */
    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
        resumeGame();
    }

    /**
     * Keys that map to no bit are ignored. The cheat is checked only in the intro or on the main
     * menu (state 2, menuMode 0). A wrong key sets the count to 0 and does not count as a new
     * first step. Completing the sequence unlocks up to level 11, rebuilds the menus and saves.
     */
    protected final void keyPressed(int key) {
        int keyMask = mapKeyToMask(key);
        if (keyMask == 0)
            return;
        pressedKeys |= keyMask;
        newKeys |= keyMask;
        if (state == 1 || (state == 2 && menuMode == 0)) {
            if (cheatIndex >= 0 && cheatIndex < cheatSequence.length && key == cheatSequence[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == cheatSequence.length) {
                    unlockedLevel = 11;
                    reloadMenus();
                    DataReader.saveRecordStore();
                }
            } else
                cheatIndex = 0;
        }
        Scene.getInstance();
    }

    /**
     * Clears only the held bit. A press released before the next frame still reaches newKeys and
     * counts once.
     */
    protected final void keyReleased(int i) {
        int keyMask = mapKeyToMask(i);
        pressedKeys &= ~keyMask;
        Scene.getInstance();
        mapKeyToMask(i);
        Scene.initStatic();
    }

    /**
     * Keys -6 and -7 return only bits 32 and 64. Keys 42 and 35 give 128 and 256, and keys 48 to
     * 57 give 512 shifted left by key - 48, so key 50 gives 2048. Other keys may also add a
     * game-action bit from 1 to 16 through getGameAction.
     */
    private int mapKeyToMask(int i) {
        int mask = 0;
        boolean isSoftKey = false;
        switch (i) {
            case -7:
                isSoftKey = true;
                mask = 64;
                break;
    
            case -6:
                isSoftKey = true;
                mask = 32;
                break;
    
            case 48:
                mask = 512;
                break;
    
            case 49:
                mask = 1024;
                break;
    
            case 50:
                mask = 2048;
                break;
    
            case 51:
                mask = 4096;
                break;
    
            case 52:
                mask = 8192;
                break;
    
            case 53:
                mask = 16384;
                break;
    
            case 54:
                mask = 0x8000;
                break;
    
            case 55:
                mask = 65536;
                break;
    
            case 56:
                mask = 0x20000;
                break;
    
            case 57:
                mask = 0x40000;
                break;
    
            case 42:
                mask = 128;
                break;
    
            case 35:
                mask = 256;
                break;
        }
        if (isSoftKey)
            return mask;
        switch (getGameAction(i)) {
            case 8:
                mask |= 16;
                break;
    
            case 2:
                mask |= 4;
                break;
    
            case 5:
                mask |= 8;
                break;
    
            case 6:
                mask |= 2;
                break;
    
            case 1:
                mask |= 1;
                break;
        }
        return mask;
    }

    /**
     * Drops every held and gathered key so the key that caused a transition does not act again in
     * the next screen.
     */
    public static void resetInput() {
        pressedKeys = 0;
        heldKeys = 0;
        newKeys = 0;
        Scene.getInstance();
    }

    /**
     * Runs entry code when firstFrame or stateChanging is set. Otherwise it updates the current
     * state and, if a next state is chosen, runs the old state's exit code. Entry and update never
     * happen in the same call.
     */
    private synchronized void updateState() {
        if (firstFrame || stateChanging != 0) {
            switch(state) {
            case 1:
                idleTime = 0L;
                // The splash is pushed to the screen before the blocking setup below starts.
                repaint(0, 0, screenWidth, screenHeight);
                serviceRepaints();
                beginProgress(7);
                Display.resetLevels();
                Scene.getInstance().initScreen();
                DataReader.acquireImage(10);
                DataReader.acquireImage(32);
                // The progress bar is turned off again before the first intro frame is drawn.
                showProgress = false;
                elapsedMs = 0;
                DataReader.setTextColor(100, 100, 100);
                TextBox.arrowMargin = 5;
                TextBox.arrowSize = 5;
                TextBox.highlightR = 255;
                TextBox.highlightG = 255;
                TextBox.highlightB = 255;
                TextBox.shadowR = 100;
                TextBox.shadowG = 100;
                TextBox.shadowB = 100;
                TextBox.setSelectedColor(255, 0, 0);
                TextBox.altFgColorR = 255;
                TextBox.altFgColorG = 255;
                TextBox.altFgColorB = 0;
                break;
            case 2:
                scrollPos = 0;
                loadItem(392);
                loadItem(390);
                loadItem(394);
                loadItem(393);
                loadItem(198);
                titleHeight = getItemHeight(92);
                // The row gap is two thirds of image 198's height minus the font height. An image
                // 30 pixels high with a 14 pixel font gives 20 - 14 = 6; a negative result becomes
                // 5.
                lineHeight = ((DataReader.getImageHeight(198) << 1) / 3) - DataReader.fontHeight(font);
                if (lineHeight < 0)
                    lineHeight = 5;
                unloadItem(198);
                TextBox.rowPadding = 5;
                Scene.activeScene.loadLevelData();
                loadMenus();
                menuState = 0;
                languageMenu = new String[Display.languageNames.length];
                for (int i = 0; i < Display.languageNames.length; i++)
                    languageMenu[i] = Display.languageNames[i];
                // On a first run the language list comes first; otherwise the main menu is shown
                // with command 6.
                if (Display.firstRun) {
                    selectLanguage();
                    pushCommand((byte) 7);
                }
                if (!Display.firstRun) {
                    showMenu(mainMenu);
                    menuMode = 0;
                    pushCommand((byte) 6);
                }
                DataReader.loadData(AUDIO_LOOP_ID);
                DataReader.playAudio(AUDIO_LOOP_ID, true);
                break;
            case 3:
                menuState = 0;
                Scene.getInstance().useSavedState = true;
                Scene.getInstance().enterScene();
                break;
            case 4:
                clearCommands();
                DataReader.acquireImage(19);
                if (LevelScene.gameFinished) {
                    elapsedMs = 0;
                    subState = 0;
                    idleTime = 0L;
                    gameOverShown = false;
                } else {
                    // The results go to Display before the best-score text, with the score filled
                    // in, is shown on the card.
                    Display.showResults(((LevelScene) Scene.getInstance()).score);
                    showPanelMenu(TextBox.wrapText(TextBox.formatWithArg(DataReader.pickText(Display.newBestText), ((LevelScene) Scene.getInstance()).score), gameWidth, font));
                }
                pushCommand((byte) 7);
                break;
            case 6:
                loadItem(392);
                boolean oldWrap = TextBox.compactWrap;
                // Compact wrapping is turned off only while the credits are wrapped and is then
                // restored for the chosen language.
                TextBox.compactWrap = false;
                creditsText = TextBox.wrapText("The Penguin Menace=v01.01.28==EXAMPLE GAMES 2006==Produced by=Paul MARTIN==Keyboards=Luc BERNARD=Marc PETIT=Jean ROUX==Guitar=Ren\u00e9 FAURE==Drums=Karim LAMBERT==Lights=Yves MOREL==Chorus=A. GARNIER=B. CHEVALIER=C. FRANCOIS=D. LEGRAND==Muse & Groupie=Hugo BLANC & MV==Mille Mercis \u00e0 Emma=pour son sourire...", textWidth, font);
                TextBox.compactWrap = oldWrap;
                showPanelMenu(creditsText);
                pushCommand((byte) 7);
                break;
            default:
                break;
            }
            // Entry code finishes by clearing input and both flags, so updates start on the next
            // frame.
            resetInput();
            stateChanging = 0;
            firstFrame = false;
            return;
        } else {
        byte nextState = 0;
        // A command saved by pauseGame is pushed again once play continues.
        if (queuedCommand > 0) {
            pushCommand(queuedCommand);
            queuedCommand = -1;
        }
        switch(state) {
        case 1:	// intro
            boolean nextStep = false;
            boolean skipStep = false;
            switch(subState) {
            case 1:
                // Sub-step 1 ends after 7000 delta units or on any key.
                if ((elapsedMs += frameDelta) >= 7000 || heldKeys != 0) {
                    elapsedMs = 0;
                    nextStep = true;
                }
                break;
            case 2:
                // Sub-step 2: a confirm key takes the highlighted row as the language, saves it
                // and ends firstRun.
                TextBox.navigate(heldKeys, frameDelta);
                if ((heldKeys & 0x30) != 0) {
                    Display.languageIndex = (byte) TextBox.selectedIndex;
                    updateChineseFlag();
                    Display.firstRun = false;
                    DataReader.saveRecordStore();
                    nextStep = true;
                }
                break;
            case 3:
                TextBox.scroll(heldKeys, frameDelta);
    
                // Sub-step 3: bit 0x30 turns music on and bit 0x40 turns it off, then the question
                // is cleared.
                if ((heldKeys & 0x30) != 0) {
                    popCommand();
                    Display.musicOn = true;
                    TextBox.clear();
                    nextStep = true;
                } else if ((heldKeys & 0x40) != 0) {
                    popCommand();
                    Display.musicOn = false;
                    TextBox.clear();
                    nextStep = true;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if ((heldKeys & 0x30) != 0) {
                    nextState = 2;
                    skipStep = true;
                }
                break;
            default:
                elapsedMs += frameDelta;
                // Sub-step 0 ends after 3000 delta units or on any key.
                if ((subState <= 3 && elapsedMs >= 3000) || heldKeys != 0) {
                    elapsedMs = 0;
                    nextStep = true;
                }
                break;
            }
            if (skipStep)
                break;
            if (nextStep) {
                subState++;
                // Stepping to 2 shows the language list only on a first run; otherwise it goes
                // straight to 3, the sound question.
                if (subState == 2 && Display.firstRun) {
                    loadItem(392);
                    levelNames = new String[Scene.levelNameIds.length];
                    menuIcons = new short[levelNames.length];
                    for (int i = 0; i < levelNames.length; i++) {
                        menuIcons[i] = 391;
                        levelNames[i] = DataReader.getText(Scene.levelNameIds[i]);
                    }
                    showMenu(Display.languageNames);
                    pushCommand((byte) 7);
                } else if (subState == 2)
                    subState++;
                if (subState == 4) {
                    DataReader.stopAudio();
                    DataReader.unloadData(38);
                }
                idleTime = 0L;
                if (subState == 3) {
                    showCenteredMenu(TextBox.wrapText(DataReader.pickText(Display.optionSound), gameWidth, font));
                    pushCommand((byte) 2);
                } else if (subState != 4 && subState == 5) {
                    DataReader.loadData(AUDIO_LOOP_ID);
                    DataReader.playAudio(AUDIO_LOOP_ID, true);
                }
                // Reaching sub-step 4 leaves the intro for the menus; the break skips the reset of
                // nextState below.
                if (subState >= 4) {
                    nextState = 2;
                    break;
                }
            }
            nextState = 0;
            break;
        case 2:	// menus
            nextState = updateMenu();
            break;
        case 3:	// in-game
            if (menuState == 1) {
                TextBox.scroll(heldKeys, frameDelta);
                // Confirming ends the run and goes to the high score screen if the score
                // qualifies, otherwise to the menus; bit 0x40 goes back to play.
                if ((heldKeys & 0x10) != 0 || (heldKeys & 0x20) != 0) {
                    popCommand();
                    clearCommands();
                    TextBox.clear();
                    menuState = 0;
                    if (Display.isHighScore(Scene.getInstance().score))
                        nextState = 4;
                    else
                        nextState = 2;
                } else if ((heldKeys & 0x40) != 0) {
                    popCommand();
                    pushCommand(resumeCommand);
                    TextBox.clear();
                    menuState = 0;
                }
            } else {
                // The scene returns 0 to stay, or the next state.
                nextState = Scene.getInstance().updateState();
            }
            break;
        case 4:	// high score screen
            if (LevelScene.gameFinished) {
                // The finished screen starts audio 41 in its first update and waits for a confirm
                // key after that.
                if (!gameOverShown) {
                    DataReader.loadData(41);
                    DataReader.playAudio(41, false);
                    gameOverShown = true;
                } else if ((heldKeys & 0x30) != 0)
                    nextState = 2;
            } else {
                TextBox.scroll(heldKeys, frameDelta);
                if ((heldKeys & 0x30) != 0)
                    nextState = 2;
            }
            break;
        case 6:	// credits
            TextBox.scroll(heldKeys, frameDelta);
            if ((heldKeys & 0x10) != 0 || (heldKeys & 0x20) != 0)
                nextState = 2;
            else
                nextState = 0;
            break;
        }
        // Exit work for the state being left runs now; the entry code for nextState runs in the
        // next updateState call.
        if (nextState != 0) {
            stateChanging = 1;
            switch(state) {
            case 1:
                DataReader.releaseImage(10);
                DataReader.releaseImage(32);
                DataReader.stopAudio();
                DataReader.unloadData(AUDIO_LOOP_ID);
                System.out.println((new StringBuffer()).append("After closeIntro(), Free Memory: ").append(Runtime.getRuntime().freeMemory()).toString());
                break;
            case 2:
                // Leaving the menus frees the list, the menu strings, the looping audio and the
                // highlight items that were loaded on entry.
                popCommand();
                TextBox.releaseResources();
                clearMenus();
                languageMenu = null;
                DataReader.stopAudio();
                DataReader.unloadData(AUDIO_LOOP_ID);
                unloadItem(392);
                unloadItem(390);
                unloadItem(394);
                unloadItem(393);
                break;
            case 3:
                Scene.getInstance().exitScene();
                DataReader.acquireImage(31);
                break;
            case 4:
                if (LevelScene.gameFinished) {
                    DataReader.stopAudio();
                    DataReader.unloadData(41);
                } else {
                    TextBox.clear();
                }
                DataReader.releaseImage(19);
                popCommand();
                break;
            case 6:
                unloadItem(392);
                popCommand();
                creditsText = null;
                TextBox.clear();
                break;

            default:
                break;
            }
            // Memory is collected between states, after the old state's resources have been
            // released.
            System.gc();
            state = nextState;
        }
    }

    }

    // Menu and scene helpers
    private static void showMenu(String items[]) {
        // Shows a list with the current menuIcons and no marked rows.
        setupMenu(items, menuIcons, null, null, (short) -1);
    }

    private static void showLockedMenu(String items[], boolean marks[], short selIndex) {
        // Rows whose marks entry is true are drawn as marked; no check icon is used.
        setupMenu(items, menuIcons, null, marks, (short) -1);
    }

    /**
     * Places the list below the title, in the game area with 10 pixels of spacing, leaving one
     * line at the bottom for the soft keys, and loads its icons. items needs at least one non-null
     * entry, because the search for the first selectable row has no other stop. textWidth is set
     * here from image 19 and is then used by showPanelMenu.
     */
    private static void setupMenu(String items[], short icons[], short altIcons[], boolean marks[], short selIndex) {
        TextBox.setSelectedColor(240, 240, 240);
        DataReader.setTextColor(0, 0, 0);
        TextBox.markedFgColorR = 255;
        TextBox.markedFgColorG = 141;
        TextBox.maxWidth = 0;
        TextBox.rowPadding = 5;
        rowWidth = DataReader.getImageWidth(19);
        textWidth = Math.min(gameWidth, rowWidth);
        int viewX = offsetX;
        int viewY = offsetY + titleHeight + 10;
        int viewW = gameWidth;
        int viewH = gameHeight - titleHeight - 10 - getLineHeight();
        TextBox.checkIcon = selIndex;
        TextBox.marked = marks;
        TextBox.skipMarkedItems = false;
        TextBox.icons = icons;
        TextBox.altIcons = null;
        if (TextBox.icons != null) {
            for (int i = 0; i < TextBox.icons.length; i++)
                loadItem(TextBox.icons[i]);
        }
        if (TextBox.altIcons != null) {
            for (int i = 0; i < TextBox.altIcons.length; i++)
                loadItem(TextBox.altIcons[i]);
        }
        if (selIndex >= 0)
            loadItem(TextBox.checkIcon);
        TextBox.items = items;
        TextBox.viewX = viewX;
        TextBox.viewY = viewY;
        TextBox.viewWidth = viewW;
        TextBox.viewHeight = viewH;
        TextBox.listMode = 5;
        TextBox.itemFont = font;
        TextBox.itemFgColor = 204;
        TextBox.itemBgColor = 204;
        TextBox.itemHlColor = 204;
        TextBox.itemStyle = 1;
        TextBox.selectedIndex = 0;
        // Select the first non-empty entry
        int first = 0;
        // Selection starts on the first non-null row.
        while (true) {
            TextBox.selectedIndex = first;
            if (TextBox.items[TextBox.selectedIndex] != null)
                break;
            first = TextBox.selectedIndex + 1;
        }
        // listMode is always 5 here, with bit value 2 clear, so the list is always centred
        // vertically.
        if ((TextBox.listMode & 2) == 0) {
            // Centre the list vertically
            int count = 0;
            // Rows are counted without nulls. For a 200 pixel view with 5 rows of 30 pixels,
            // scrollY is (200 - 150) >> 1 = 25; a negative result becomes 0.
            for (int i = 0; i < TextBox.items.length; i++) {
                if (items[i] != null)
                    count++;
            }
            int itemHeight = TextBox.getListItemHeight();
            if ((TextBox.scrollY = TextBox.viewHeight - itemHeight * count >> 1) < 0)
                TextBox.scrollY = 0;
        }
        TextBox.markIndex = -1;
    }

    public static void showCenteredMenu(String lines[]) {
        // The text spans the full game width and height.
        showTextMenu(lines, 255, 255, 255, offsetX, gameWidth, 0);
    }

    public static void showPanelMenu(String lines[]) {
        // Centres a column of textWidth; textWidth comes from the last setupMenu call, so a list
        // must have been set up before.
        int textX = (screenWidth - textWidth) / 2;
        DataReader.textColorR = 0;
        DataReader.textColorG = 0;
        DataReader.textColorB = 0;
        showTextMenu(lines, 255, 255, 255, textX, textWidth, 1);
    }

    private static void showTextMenu(String lines[], int r, int g, int b, int viewX, int viewWidth, int align) {
        // The text page covers the full game height with no row padding, always in white on
        // listMode 7.
        TextBox.rowPadding = 0;
        int viewY = offsetY;
        int viewHeight = gameHeight;
        int listMode = 7;
        TextBox.setContent(lines, viewX, viewY, viewWidth, viewHeight, listMode, font, 255, 255, 255, align, true, false);
    }

    /**
     * Rebuilds all localised menu strings after a language change, a progress reset or the cheat.
     * Clearing levelLocked first lets the lock flags follow unlockedLevel.
     */
    private void reloadMenus() {
        clearMenus();
        loadMenus();
    }

    /**
     * With a WAP link the main menu has 7 entries, with "more games" second; without one it has 6.
     * The options row at index 3 is null, so the list skips it and its indices stay 0, 1, 2 and 4.
     */
    private void loadMenus() {
        String mainItems[];
        if (!hasWapLink) {
            mainItems = new String[6];
            int i = 0;
            mainItems[i++] = DataReader.pickText(Display.mainPlay);
            mainItems[i++] = DataReader.pickText(Display.mainBestResults);
            mainItems[i++] = DataReader.pickText(Display.mainOptions);
            mainItems[i++] = DataReader.pickText(Display.mainAbout);
            mainItems[i++] = DataReader.pickText(Display.mainCredits);
            mainItems[i++] = DataReader.pickText(Display.mainQuit);
            mainMenu = new String[mainItems.length];
            for (int j = 0; j < mainItems.length; j++)
                mainMenu[j] = mainItems[j];

        }
        else {
            mainItems = new String[7];
            int i = 0;
            mainItems[i++] = DataReader.pickText(Display.mainPlay);
            mainItems[i++] = DataReader.pickText(Display.mainMoreGames);
            mainItems[i++] = DataReader.pickText(Display.mainBestResults);
            mainItems[i++] = DataReader.pickText(Display.mainOptions);
            mainItems[i++] = DataReader.pickText(Display.mainAbout);
            mainItems[i++] = DataReader.pickText(Display.mainCredits);
            mainItems[i++] = DataReader.pickText(Display.mainQuit);
            mainMenu = new String[mainItems.length];
            for (int j = 0; j < mainItems.length; j++)
                mainMenu[j] = mainItems[j];
        }
        String optionItems[] = new String[5];
        int i = 0;
        optionItems[i++] = DataReader.pickText(Display.optionSound);
        optionItems[i++] = DataReader.pickText(Display.optionVibration);
        optionItems[i++] = DataReader.pickText(Display.optionLanguage);
        optionItems[i++] = null;
        optionItems[i++] = DataReader.pickText(Display.optionReset);
        optionsMenu = new String[optionItems.length];
        for (int j = 0; j < optionItems.length; j++)
            optionsMenu[j] = optionItems[j];

        String volumeItems[] = new String[3];
        i = 0;
        volumeItems[i++] = DataReader.pickText(Display.offLabel);
        volumeItems[i++] = DataReader.pickText(Display.quietLabel);
        volumeItems[i++] = DataReader.pickText(Display.loudLabel);
        volumeMenu = new String[volumeItems.length];
        for (int j = 0; j < volumeItems.length; j++)
            volumeMenu[j] = volumeItems[j];

        String vibrationItems[] = new String[2];
        i = 0;
        vibrationItems[i++] = DataReader.pickText(Display.offLabel);
        vibrationItems[i++] = DataReader.pickText(Display.onLabel);
        vibrationMenu = new String[vibrationItems.length];
        for (int j = 0; j < vibrationItems.length; j++)
            vibrationMenu[j] = vibrationItems[j];

        String aboutItems[] = new String[2];
        i = 0;
        aboutItems[i++] = DataReader.pickText(Display.aboutHowToPlay);
        aboutItems[i++] = DataReader.pickText(Display.aboutGame);
        aboutMenu = new String[aboutItems.length];
        for (int j = 0; j < aboutItems.length; j++)
            aboutMenu[j] = aboutItems[j];

        levelNames = new String[Scene.levelNameIds.length];
        menuIcons = new short[levelNames.length];
        for (int j = 0; j < levelNames.length; j++) {
            menuIcons[j] = 391;
            levelNames[j] = DataReader.getText(Scene.levelNameIds[j]);
        }

        // Lock flags are kept across loadMenus calls unless clearMenus has dropped them.
        if (levelLocked == null) {
            levelLocked = new boolean[levelNames.length];
            for (int j = 0; j < levelNames.length; j++)
                levelLocked[j] = (j > unlockedLevel);
        }
    }

    private void clearMenus() {
        mainMenu = null;
        optionsMenu = null;
        volumeMenu = null;
        vibrationMenu = null;
        aboutMenu = null;
        levelNames = null;
        levelLocked = null;
        System.gc();
    }

    /**
     * Highlights and marks the current language in the list.
     */
    private void selectLanguage() {
        menuMode = 4;
        showMenu(languageMenu);
        TextBox.setSelection(Display.languageIndex);
        TextBox.markIndex = Display.languageIndex;
    }

    //	Glue for TextBox

    private void drawMenuPanel(Graphics g, int value, int maxValue) {
        // Height of text box 397 (itemTable row 2), the scroll marker above the panel.
        int markerHeight = Display.itemTable[2][2];
        // Slides the blue panel and marker (item 383) towards a height set by value, and blacks
        // out the sides when the panel is narrower than the screen.
        int panelHeight = DataReader.getImageHeight(19);
        // Maps value 0..maxValue onto the vertical range left for the marker, offset so the
        // panel ends at the bottom of the screen.
        int targetY = (value * (panelHeight - markerHeight) / maxValue) + (screenHeight - panelHeight);
        // Eases 1/11 of the way per frame: from 0 towards 110 the first frame gives (0 + 110) / 11
        // = 10. Worked target: value 2 of 4, panel 100, marker 20 and screen 220 give 2 * 80 / 4 +
        // 120 = 160.
        scrollPos = (scrollPos * 10 + targetY) / 11;
        int panelX = (screenWidth - rowWidth) / 2;
        if (screenHeight - panelHeight > 0) {
            DataReader.setGraphicsColorRgb(g, 4, 138, 172);
            g.fillRect(panelX, 0, rowWidth, scrollPos);
        }
        drawItem(g, frameDelta, 383, centerX, scrollPos, lastFrameTime, true);
        if (panelX > 0) {
            DataReader.setGraphicsColorRgb(g, 0, 0, 0);
            g.fillRect(0, 0, panelX, screenHeight);
            g.fillRect(panelX + rowWidth, 0, panelX, screenHeight);
        }
    }

    private void drawScrollingMenu(Graphics g) {
        // Maps the text scroll offset onto the panel so the marker shows how far the page has
        // scrolled.
        int totalHeight = TextBox.getItemHeight() * TextBox.lines.length;
        int maxScroll = totalHeight - screenHeight;
        int current = -TextBox.scrollOffset;
        // Content that fits without scrolling is drawn as 1 of 1, so the panel sits at its end.
        if (current > maxScroll) {
            // When the page fits on screen, the marker goes to the end of its travel.
            current = 1;
            maxScroll = 1;
        }
        drawMenuPanel(g, current, maxScroll);
        TextBox.paint(g);
    }
    /**
     * Which list is showing: 0 main, 1 options, 2 volume, 3 vibration, 4 language, 5 about, 6
     * levels, 7 WAP screen.
     */
    private static int menuMode = 0;

    /**
     * Returns 0 to stay, 3 to start the chosen level or 6 for the credits. menuState 1 to 3 are
     * text pages that take input before the lists do. Bits 0x10 and 0x20 confirm and 0x40 goes
     * back.
     */
    private byte updateMenu() {
        int pressed = 0;
        switch (menuState) {
        case 1:
            TextBox.scroll(heldKeys, frameDelta);
            // Quit confirmation: a confirm key exits the app and bit 0x40 returns to the list.
            if ((heldKeys & 0x20) == 0 && (heldKeys & 0x10) == 0) {
                if ((heldKeys & 0x40) != 0) {
                    TextBox.clear();
                    menuState = 0;
                    TextBox.rowPadding = 5;
                }
            } else
                midlet.exitApp();
            break;
        case 2:
            TextBox.scroll(heldKeys, frameDelta);
            // Information page: only a confirm key closes it; bit 0x40 does nothing here.
            if ((heldKeys & 0x20) == 0 && (heldKeys & 0x10) == 0)
                break;
            popCommand();
            TextBox.clear();
            pushCommand((byte) 6);
            menuState = 0;
            TextBox.rowPadding = 5;
            pushCommand((byte) 6);
            TextBox.clear();
            menuState = 0;
            break;
        case 3:
            TextBox.scroll(heldKeys, frameDelta);
            // Reset confirmation: confirming clears progress, saves and rebuilds the menus; either
            // answer returns to the list.
            if ((heldKeys & 0x20) == 0 && (heldKeys & 0x10) == 0) {
                if ((heldKeys & 0x40) != 0)
                    pressed = 1;
            } else {
                Display.resetProgress();
                DataReader.saveRecordStore();
                pressed = 1;
                reloadMenus();
            }
            if (pressed != 0) {
                popCommand();
                popCommand();
                pushCommand((byte) 6);
                TextBox.clear();
                menuState = 0;
                TextBox.rowPadding = 5;
                pendingSave = true;
                pushCommand((byte) 6);
            }
            break;
        default: {
        // choice is the activated row, or -1 when nothing was chosen this frame.
        int choice = TextBox.navigate(heldKeys, frameDelta);
        switch(menuMode) {
        case 5:
            if ((heldKeys & 0x40) != 0) {
                // Back returns to the main menu with About selected, row 3 without a WAP link and
                // 4 with one.
                menuMode = 0;
                TextBox.releaseResources();
                showMenu(mainMenu);
                if (!hasWapLink)
                    TextBox.setSelection(3);
                else
                    TextBox.setSelection(4);
            } else {
                String[] pageText;
                switch(choice) {
                case 0:
                    pageText = Display.howToPlayText;
                    break;
                case 1:
                    pageText = Display.aboutText;
                    break;
                default:
                    return 0;
                }
                // Page width leaves room for the scroll arrow: arrow size, its margin and 13
                // pixels are taken off textWidth.
                String[] pageLines = TextBox.wrapText(DataReader.pickText(pageText), textWidth - (TextBox.arrowSize + TextBox.arrowMargin + 13), font);
                menuState = 2;
                showPanelMenu(pageLines);
                pushCommand((byte) 7);
            }
            break;
        case 3:
            if ((heldKeys & 0x40) != 0) {
                pressed = 1;
            } else {
                if (choice != -1) {
                    pressed = 1;
                    // Row 0 is off and row 1 is on. Turning it on vibrates for 200 ms as feedback.
                    // After that the options list returns with row 1 selected.
                    Display.vibrateOn = choice != 0;
                    DataReader.saveRecordStore();
                    if (Display.vibrateOn)
                        DataReader.vibrate(200);
                    else
                        DataReader.stopVibrate();
                }
            }
            if (pressed != 0) {
                popCommand();
                TextBox.releaseResources();
                showMenu(optionsMenu);
                TextBox.setSelection(1);
                menuMode = 1;
                pendingSave = true;
                pushCommand((byte) 6);
            }
            break;
        case 6:
            if ((heldKeys & 0x40) != 0) {
                menuMode = 0;
                TextBox.releaseResources();
                showMenu(mainMenu);
                TextBox.setSelection(0);
            } else {
                // Locked levels are not selectable. Choosing an unlocked one stores its index on
                // the scene and starts play.
                if (choice >= 0 && !TextBox.marked[choice]) {
                    Scene.getInstance().levelIndex = choice;
                    return 3;
                }
            }
            break;
        case 4:
            // During the first run back is ignored, so a language must be chosen; afterwards a
            // choice saves it, rebuilds the menus and returns to the options list.
            if (!Display.firstRun && (heldKeys & 0x40) != 0) {
                pressed = 1;
            } else {
                if (choice != -1) {
                    pressed = 1;
                    Display.languageIndex = (byte) choice;
                    updateChineseFlag();
                    DataReader.saveRecordStore();
                    reloadMenus();
                }
            }
            if (pressed != 0) {
                popCommand();
                TextBox.releaseResources();
                if (Display.firstRun) {
                    Display.firstRun = false;
                    showMenu(mainMenu);
                    menuMode = 0;
                    pushCommand((byte) 6);
                } else {
                    showMenu(optionsMenu);
                    TextBox.setSelection(2);
                    menuMode = 1;
                    pendingSave = true;
                    pushCommand((byte) 6);
                }
            }
            break;
        case 7:
            if ((heldKeys & 0x40) != 0) {
                menuMode = 0;
                TextBox.releaseResources();
                showMenu(mainMenu);
                TextBox.setSelection(1);
                break;
            }
            // Confirming on an enabled link builds a URL from the WAP-LINK property and asks the
            // platform to open it. paint then exits the app once wapLinkOpened is set.
            if ((heldKeys & 0x10) != 0 || (heldKeys & 0x20) != 0)
                if (wapLinkEnabled) {
                    String link = midlet.getAppProperty("WAP-LINK");
                    try {
                        midlet.platformRequest((new StringBuffer()).append("http://").append(link).toString());
                    }
                    catch(ConnectionNotFoundException cnfe) {}
                    try {
                        Thread.sleep(500L);
                    }
                    catch(Exception e) { }
                    wapLinkOpened = true;
                }
            break;
        case 2:
            if ((heldKeys & 0x40) != 0) {
                pressed = 1;
            } else  {
                if (choice != -1) {
                    pressed = 1;
                    // Choice 0 turns music off. Choice n selects volume n - 1, and the loop
                    // restarts right away.
                    Display.musicOn = choice == 0;
                    // Example: choice 2 sets music on with volume 1.
                    if (choice == 0) {
                        Display.musicOn = false;
                    } else {
                        Display.musicOn = true;
                        Display.volume = (byte) (choice - 1);
                    }
                    DataReader.saveRecordStore();
                    if (Display.musicOn) {
                        DataReader.loadData(AUDIO_LOOP_ID);
                        DataReader.playAudio(AUDIO_LOOP_ID, true);
                    } else {
                        DataReader.stopAudio();
                        DataReader.unloadData(AUDIO_LOOP_ID);
                    }
                }
            }
            if (pressed != 0) {
                popCommand();
                popCommand();
                pushCommand((byte) 6);
                TextBox.releaseResources();
                showMenu(optionsMenu);
                TextBox.setSelection(0);
                menuMode = 1;
                pendingSave = true;
                pushCommand((byte) 6);
            }
            break;
        case 1:
            // Back returns to the main menu with Options selected, row 2 without a WAP link and 3
            // with one.
            if ((heldKeys & 0x40) != 0) {
                menuMode = 0;
                TextBox.releaseResources();
                showMenu(mainMenu);
                if (!hasWapLink)
                    TextBox.setSelection(2);
                else
                    TextBox.setSelection(3);
                break;
            }
            byte returnedCommand;
            // Opening a submenu selects and marks its current setting; volume row 0 means music
            // off, and row n + 1 means volume n. The null row 3 has no action.
            switch(choice) {
            case 0:
                menuMode = 2;
                TextBox.releaseResources();
                showMenu(volumeMenu);
                choice = 0;
                if (Display.musicOn)
                    choice = Display.volume + 1;
                TextBox.setSelection(choice);
                TextBox.markIndex = choice;
                returnedCommand = 3;
                break;
    
            case 1:
                menuMode = 3;
                TextBox.releaseResources();
                showMenu(vibrationMenu);
                choice = Display.vibrateOn ? 1 : 0;
                TextBox.setSelection(choice);
                TextBox.markIndex = choice;
                returnedCommand = 3;
                break;
    
            case 2:
                selectLanguage();
                returnedCommand = 3;
                break;
    
            case 4:
                String txt = DataReader.pickText(Display.resetConfirmText);
                String[] infoLines = TextBox.wrapText(txt, textWidth, font);
                menuState = 3;
                showPanelMenu(infoLines);
                returnedCommand = 2;
                break;
    
            default:
                return 0;
            }
            pushCommand(returnedCommand);
            break;
        case 0:
            // Without a WAP link, choices from 1 upwards move up by one so they match the 7-entry
            // layout: Best Results becomes 2, Options 3, and Quit 6.
            if (choice >= 1 && !hasWapLink)
                choice++;
            if ((heldKeys & 0x40) != 0) {
                // Back moves the selection to the last entry, Quit, without activating it.
                TextBox.setSelection(mainMenu.length - 1);
            } else {
                popCommand();
                pushCommand((byte) 6);
                if (!hasWapLink) {
                    switch(choice) {
                    case 0:
                    menuMode = 6;
                    TextBox.releaseResources();
                    showLockedMenu(levelNames, levelLocked, (short) -1);
                    choice = 0;
                    // The level list opens on unlockedLevel unless that is the last level, in
                    // which case it opens on the first.
                    if (unlockedLevel != levelNames.length - 1)
                        choice = unlockedLevel;
                    TextBox.setSelection(choice);
                    break;
    
                    case 2:
                    // The three best scores are joined with '=' separators, the same separator
                    // used in the credits text, before wrapping.
                    String results = (new StringBuffer()).append(DataReader.pickText(Display.mainBestResults)).append('=').append('=').toString();
                    for (int i = 0; i < 3; i++)
                        results = (new StringBuffer()).append(results).append("").append(i + 1).append("/-  ").append(Display.bestScoreTexts[i]).append('=').toString();
    
                    String resultLines[] = TextBox.wrapText(results, textWidth, font);
                    menuState = 2;
                    showPanelMenu(resultLines);
                    pushCommand((byte) 7);
                    break;
    
                    case 3:
                    menuMode = 1;
                    TextBox.releaseResources();
                    showMenu(optionsMenu);
                    break;
    
                    case 4:
                    menuMode = 5;
                    TextBox.releaseResources();
                    showMenu(aboutMenu);
                    break;
    
                    default:
                    break;
    
                    case 5:
                    return 6;
    
                    case 6:
                    String quitLines[] = TextBox.wrapText(DataReader.pickText(Display.quitConfirmText), textWidth, font);
                    menuState = 1;
                    showPanelMenu(quitLines);
                    pushCommand((byte) 2);
                    break;
                    }
                } else {
                    switch(choice) {
                    case 0:
                    menuMode = 6;
                    TextBox.releaseResources();
                    showLockedMenu(levelNames, levelLocked, (short) -1);
                    choice = 0;
                    if (unlockedLevel != levelNames.length - 1)
                        choice = unlockedLevel;
                    TextBox.setSelection(choice);
                    break;
    
                    case 1:
                    if (wapLinkEnabled) {
                        try {
                            // The image matches the link state: with the link enabled command 6
                            // gives confirm and exit labels, and when disabled command 5 gives
                            // only exit.
                            wapImage = Image.createImage("/WapLink1.png");
                        }
                        catch(IOException _ex) { }
                        pushCommand((byte) 6);
                    } else {
                        try {
                            wapImage = Image.createImage("/NoWapLink1.png");
                        }
                        catch(IOException _ex) { }
                        pushCommand((byte) 5);
                    }
                    menuMode = 7;
                    break;
    
                    case 2:
                    String results = (new StringBuffer()).append(DataReader.pickText(Display.mainBestResults)).append('=').append('=').toString();
                    for (int i = 0; i < 3; i++)
                        results = (new StringBuffer()).append(results).append("").append(i + 1).append("/-  ").append(Display.bestScoreTexts[i]).append('=').toString();
    
                    String resultLines[] = TextBox.wrapText(results, textWidth, font);
                    menuState = 2;
                    showPanelMenu(resultLines);
                    pushCommand((byte) 7);
                    break;
    
                    case 3:
                    menuMode = 1;
                    TextBox.releaseResources();
                    showMenu(optionsMenu);
                    break;
    
                    case 4:
                    menuMode = 5;
                    TextBox.releaseResources();
                    showMenu(aboutMenu);
                    break;
    
                    default:
                    break;
    
                    case 5:
                    return 6;
    
                    case 6:
                    String quitLines[] = TextBox.wrapText(DataReader.pickText(Display.quitConfirmText), textWidth, font);
                    menuState = 1;
                    showPanelMenu(quitLines);
                    pushCommand((byte) 2);
                    break;
                    }
                }
            }
            break;
        default:
            break;
        }
        break;
        }
        }
        return 0;
    }

}
