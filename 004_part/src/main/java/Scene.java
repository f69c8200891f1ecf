/*
 * Runs one tile-based level at a time: a packed resource supplies per-level run-length-encoded
 * grids for tiles, actor spawns and spawn parameters, along with pooled actors and their parameter
 * programs. updateState drives a small state machine in which state 2 shows the level name while
 * script items load one per frame, and leaving it rebuilds the level before state 0 plays it. In
 * play, updateActors moves the camera target, applies queued actor additions and removals, then
 * runs update, collision and commit passes. paint eases the camera and zoom toward their targets
 * and draws background, tiles, actors and queued popups. Camera, zoom and tile arrays are static
 * and shared with the static helpers, so initScreen must load the data before any level is built.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Scene {
    /**
     * Popup rectangle in pixels; initScreen sets its size to two thirds of the screen width by
     * half the screen height, and startNextPopup centres it for each text popup.
     */
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    /**
     * Item id of the popup being shown, or -1 before any popup; it is loaded when the popup starts
     * and unloaded when it closes.
     */
    private static int pendingId = -1;
    private static int pendingWidth = 0;
    /**
     * Layout of the current popup as read from the queue: a negative kind plays the item as an
     * animation without a text box, 0 puts the item left of the text, and 1 puts it just right of
     * the popup width.
     */
    private static int pendingKind = 0;
    protected static int screenWidth;
    protected static int screenHeight;
    private static boolean dirty = false;
    /**
     * Evaluated while screenHeight is still 0, so this starts at -19; initScreen recomputes it
     * from the real screen height, and the footer message is drawn from it.
     */
    private static int footerY = Scene.screenHeight - 19;
    private static int inputState;
    /**
     * World units per tile on each axis. At the starting scale of 15400 units per pixel a tile is
     * about 22 pixels wide (350000 / 15400 = 22.7).
     */
    public static int tileWidth = 350000;
    public static int tileHeight = 350000;
    /**
     * Current world units per screen pixel on each axis. paint moves it halfway toward
     * viewTargetScale each frame, and initScreen resets the target so a tile image is drawn at its
     * own pixel size.
     */
    public static int[] viewScale = new int[] { 15400, 15400, 1 };
    public static int[] viewTargetScale = new int[] { viewScale[0], viewScale[1], viewScale[2] };
    /**
     * Lower-left corner of the view in world units, with y growing upward. cameraTarget is the
     * point paint eases toward, and clampCamera writes both unless told to keep the position.
     */
    public static int[] cameraPos = new int[] { 0, 200000, 0 };
    private static int[] cameraTarget = new int[] { 0, 200000, 0 };
    /**
     * Holds zeros only and supplies the starting value of cameraMin, so the camera can't go below
     * world coordinate 0 on either axis.
     */
    private static int[] cameraVel = new int[] { 0, 0, 0 };
    private static int[] cameraMax = new int[] { tileWidth * 20, tileHeight * 20, 100 };
    public static int[] cameraMin = new int[] { cameraVel[0], cameraVel[1], 0 };
    /**
     * Upper world bound per axis; clampCamera keeps the view's far edge at or below it, and
     * loadLevel sets both it and cameraMax to the level's size.
     */
    public static int[] cameraLimit = new int[] { cameraMax[0], cameraMax[1], cameraMax[2] };
    /**
     * Screen size converted to world units by updateViewSize; only the first two entries are
     * written.
     */
    public static int[] viewSize = new int[3];
    /**
     * Time at which a reload of the current level is due after setFocus, or -1 when none is
     * pending; updateState clears it once it fires.
     */
    private long focusEndTime = -1L;
    private int messageId = -1;
    private long startTime = 0L;
    protected long timeNow;
    /**
     * State 0 plays the level, state 2 shows the level name while script items load, and -1 means
     * no state. updateState performs the switch whenever nextState differs, running exitState for
     * the old value and enterState for the new one.
     */
    protected int state = -1;
    protected int nextState = -1;
    private static Scene instance;
    static Random random = new Random();
    private long focusStart;
    public int levelIndex;
    private static String[] pageLines;
    public int prevLevel;
    public boolean useSavedState = true;
    /**
     * Index of the next level script item to load in state 2; loadTextPage sets it to -1 so the
     * first frame loads nothing.
     */
    private int textIndex = 0;
    public static boolean popupActive = false;
    private static int popupDelay = 250;
    private static long popupStartTime = 0L;
    private static long lastPopupTime = 0L;
    private static boolean warnShown;
    protected int score;
    public Actor focusActor;
    public short cursorCol;
    public short cursorRow;
    public long focusTimer;
    /**
     * Additions and removals requested through addActor and removeActor wait in actorsToAdd and
     * actorsToRemove until flushActorQueue applies them near the start of updateActors.
     */
    private Vector actors;
    private Vector actorsToRemove;
    private Vector actorsToAdd;
    /**
     * One short stream per level, holding three run-length-encoded grids in order: tiles, spawn
     * program ids and spawn parameters.
     */
    private short[][] levelData;
    private short[] levelFlags;
    protected static short[] levelNameIds;
    private short[][] levelScripts;
    /**
     * Per level, the index of the tileFrames background layer to draw, or a negative value for
     * none.
     */
    private byte[] tileTypes;
    private int[][][] tileFrames;
    protected int levelCount;
    /**
     * Parameter lists for actors, indexed by the frame passed to spawnActor and read in order
     * through readParam.
     */
    private short[][] actorPrograms;
    private Actor[][] actorPool;
    private static boolean gameOver = false;
    /**
     * Cursor of the run-length decoder used by readGrid: the stream, the position in it, how many
     * cells remain in the current run, and the value those cells get.
     */
    private int dataPos;
    private short[] dataStream;
    private int runLeft;
    private int runValue;
    private short[] actorParams;
    private int paramPos;
    private short[] initActors;
    private static Font font;
    private int[] cameraPosBuf;
    private int textScroll;
    private long messageEnd;
    /**
     * Ring buffer of up to 10 popups. queueTail is where the next entry goes and queueHead the
     * next one to show, so equal indexes mean the queue is empty. Each entry holds a text id, an
     * item id and a layout kind.
     */
    private short[] queueIds;
    private short[] queueValues;
    private short[] queueKinds;
    private int queueHead;
    private int queueTail;
    /**
     * Play time of a popup item shown without text, or -1 once it has finished; paint advances it,
     * and updateState closes such a popup when it turns negative.
     */
    private long speechTimer;
    /**
     * Text id of the last popup started, used to drop a repeat of the same text requested within
     * 1000 ms.
     */
    private int lastQueued;
    /**
     * Event that handleEvent couldn't act on yet; updateActors passes it back to handleEvent each
     * frame until it is cleared. -1 means none.
     */
    public short pendingEvent;
    private short pendingEventType;
    static Scene activeScene;
    public static int viewMode;
    public static int[] tileSize;
    private static short[] tileDefs;
    public static short[] tileKinds;
    public static short[] tileActorIds;
    public static short[] tileSpare;
    public static byte[] tileFlagsA;
    public static byte[] tileFlagsB;
    public static byte[] tileFlagsC;
    public static byte[] tileFlagsD;
    public static short[] tileExtra;
    public static byte[] tileWalkFlags;
    public static int mapVersion;
    public static int mapSeed;
    public static int mapStep;
    public static int mapFlag;
    public static int[][] tileGrid;
    private static int[][] baseGrid;
    /**
     * Playback time per cell: -1 means the cached item loops on scene time, and 0 or more means a
     * one-shot item started by resolveTile is playing from that time.
     */
    public static long[][] tileTimes;
    /**
     * Item each cell draws, as computed by computeTileResult or resolveTile; -1 for an empty cell.
     */
    public static int[][] tileCache;
    private static int[][] spawnGrid;
    private static int[][] spawnParams;
    /**
     * Animation state for drawMarker: a blink flag toggled every 200 ms and a bounce offset in
     * hundredths of a pixel.
     */
    private static boolean blinkOn;
    private static int blinkTimer;
    private static int bounceOffset;
    /**
     * Tile range drawn by paintLevel, recomputed each frame from the camera with one extra tile
     * past the far edges.
     */
    static int visibleMinX;
    static int visibleMaxX;
    static int visibleMinY;
    private static int visibleMaxY;
    /**
     * Scratch results of findBestAction: the actor's edges in world units and the tile rows and
     * columns they cover.
     */
    private int actorLeft;
    private int actorRight;
    private int actorTop;
    private int actorBottom;
    private int actorFeet;
    private int reachX;
    private int minColumn;
    int minRow;
    private int maxColumn;
    private int maxRow;
    int centerColumn;
    int centerRow;

    /**
     * Creates a LevelScene on first use; the constructor also stores itself here, so the scene
     * built last is the one returned.
     */
    public static Scene getInstance() {
        if (Scene.instance == null) {
            Scene.instance = new LevelScene();
        }
        return Scene.instance;
    }

    public Scene() {
        this.actors = new Vector();
        this.actorsToRemove = new Vector();
        this.actorsToAdd = new Vector();
        this.dataPos = 0;
        this.runLeft = 0;
        this.runValue = 0;
        this.cameraPosBuf = new int[2];
        this.textScroll = 0;
        this.messageEnd = -1L;
        this.queueIds = new short[10];
        this.queueValues = new short[10];
        this.queueKinds = new short[10];
        this.queueHead = 0;
        this.queueTail = 0;
        this.speechTimer = -1L;
        this.lastQueued = -1;
        this.pendingEvent = -1;
        Scene.instance = this;
        // Reseeding on every construction makes randomRange results differ between runs.
        Scene.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Returns a value from min to max inclusive by drawing nextInt() % range and retrying while
     * the remainder is negative. Example: min 3 and max 5 give range 3; remainders fall in -2..2,
     * only 0, 1 and 2 are kept, and the result is 3, 4 or 5.
     */
    public static long randomRange(final long min, final long max) {
        final long range = max - min + 1L;
        long offset = 1L;
        long result;
        // The first pass starts just above max, so at least one value is drawn
        for (long value = max; (result = value + offset) > max || result < min; value = Scene.random.nextInt() % range, offset = min) {
        }
        return result;
    }

    /**
     * Selects a level and sets nextState to 2, so the next updateState leaves the current state
     * and starts loading. When the index changes, the old one becomes prevLevel, whose script
     * items exitPlayState unloads.
     */
    public final void setLevel(int nextLevel) {
        if (this.levelIndex != nextLevel) {
            this.prevLevel = this.levelIndex;
        }
        // An index past the last level wraps to level 0, so advanceLevel from the last level
        // starts again at the first.
        if (nextLevel >= this.levelCount) {
            nextLevel = 0;
        }
        this.levelIndex = nextLevel;
        // enterScene reads counter 0 back after DataReader.loadProgress to choose which level to
        // start.
        EventScriptEngine.counters[0] = (short)this.levelIndex;
        this.nextState = 2;
    }

    /**
     * Rebuilds the current level from levelData: frees and drops every actor, decodes the three
     * grids, sizes the camera bounds and tile arrays to the level, respawns actors through
     * resetLevel, and snaps the camera onto the player.
     */
    public void loadLevel() {
        this.messageEnd = 0L;
        // free == true marks an actor as free or removed. Marking every actor here hands them all
        // back to their pools before the list is cleared.
        final Enumeration elements = this.actors.elements();
        while (elements.hasMoreElements()) {
            ((Actor)elements.nextElement()).free = true;
        }
        this.actors.removeAllElements();
        DataReader.clearCache();
        this.dataPos = 0;
        this.dataStream = this.levelData[this.levelIndex];
        this.runLeft = 0;
        // The three grids are read back to back from one stream and runLeft is not reset between
        // them, so a run may carry over from one grid into the next.
        final int[][] readGrid = this.readGrid();
        final int[][] readGrid2 = this.readGrid();
        final int[][] readGrid3 = this.readGrid();
        // Camera bounds become the level size in world units; a level 30 tiles wide allows x up to
        // 30 * 350000 = 10,500,000.
        Scene.cameraMax[0] = Scene.cameraLimit[0] = Scene.tileWidth * readGrid[0].length;
        Scene.cameraMax[1] = Scene.cameraLimit[1] = Scene.tileHeight * readGrid.length;
        Scene.baseGrid = readGrid;
        // Working copies share the base grid's size; resetLevel copies the base tiles into
        // tileGrid and fills the cache, so tile changes made during play are undone on every
        // reload.
        Scene.tileGrid = new int[readGrid.length][readGrid[0].length];
        Scene.tileCache = new int[readGrid.length][readGrid[0].length];
        Scene.tileTimes = new long[readGrid.length][readGrid[0].length];
        Scene.spawnGrid = readGrid2;
        Scene.spawnParams = readGrid3;
        this.actorsToAdd.removeAllElements();
        this.actorsToRemove.removeAllElements();
        this.resetLevel();
        final Actor player = this.getPlayer();
        this.focusActor = null;
        this.focusTimer = -1L;
        this.pendingEvent = -1;
        this.cursorRow = -1;
        this.cursorCol = -1;
        // keepPosition false moves cameraPos as well as the target, so the level opens with the
        // view already on the player instead of easing in from the previous camera position.
        this.centerOnActor(player, 0, false, 0);
        this.centerOnActor(this.getPlayer(), 1, false, 0);
        this.focusEndTime = -1L;
    }

    private void setFocusStart(final boolean b) {
        long focusStart;
        if (b) {
            focusStart = this.timeNow;
        } else {
            focusStart = -1L;
        }
        this.focusStart = focusStart;
    }

    /**
     * Must run before any level is built: it copies the screen size, sizes the popup, loads the
     * level resource, and derives the zoom target from the image of tile type 1.
     */
    public void initScreen() {
        Scene.screenWidth = Engine.screenWidth;
        Scene.screenHeight = Engine.screenHeight;
        Scene.inputState = Engine.pressedKeys;
        Scene.footerY = Scene.screenHeight - 19;
        Scene.popupWidth = Scene.screenWidth * 2 / 3;
        Scene.popupHeight = Scene.screenHeight / 2;
        this.loadLevelData();
        Scene.activeScene = getInstance();
        final int tileAnimation;
        Engine.loadItem(tileAnimation = getTileParam(1, 0, 0));
        // Sets the target scale so one tile spans the image's width and height in pixels; a 35
        // pixel wide image gives 350000 / 35 = 10000 world units per pixel.
        Scene.viewTargetScale[0] = Scene.tileWidth / Engine.getItemWidth(tileAnimation);
        Scene.viewTargetScale[1] = Scene.tileHeight / Engine.getItemHeight(tileAnimation);
        Engine.unloadItem(tileAnimation);
    }

    /**
     * Starts the scene: preloads the items listed in initActors and prepares the script slots. It
     * then either clears all script state, or restores saved progress and selects the saved level.
     */
    public void enterScene() {
        Engine.pushCommand((byte)1);
        this.startTime = System.currentTimeMillis();
        this.timeNow = this.startTime;
        if (this.initActors != null) {
            for (int i = 0; i < this.initActors.length; ++i) {
                Engine.loadItem(this.initActors[i]);
            }
        }
        EventScriptEngine.initSlots();
        EventScriptEngine.loadSlot(42, 0);
        if (this.useSavedState) {
            getInstance().restartGame();
        }
        else {
            final Scene instance = getInstance();
            instance.setFocusStart(false);
            logLivesStart();
            // With levelIndex at -1, setLevel records -1 as prevLevel, which exitPlayState skips
            // when unloading.
            instance.levelIndex = -1;
            DataReader.loadProgress();
            EventScriptEngine.collectQueue();
            instance.setLevel(EventScriptEngine.counters[0]);
        }
        Scene.popupActive = false;
        // Clearing both queue indexes drops any popups queued before the scene started.
        this.queueHead = (this.queueTail = 0);
    }

    /**
     * exitState runs before progress is saved, and setting both states to -1 leaves updateState
     * with no transition pending.
     */
    public final void exitScene() {
        this.exitState();
        DataReader.saveProgress();
        this.state = (this.nextState = -1);
        Engine.popCommand();
    }

    /**
     * Returns 0 in every case. When nextState differs, this frame only performs the switch, with
     * stateChanging set during it, and returns without advancing scene time. Otherwise state 0
     * handles the popup queue or runs the actors, and state 2 loads one script item per frame.
     */
    public byte updateState() {
        if (this.nextState != this.state) {
            Engine.instance.stateChanging = 1;
            this.exitState();
            this.state = this.nextState;
            this.enterState();
            Engine.instance.stateChanging = 0;
            return 0;
        }
        switch (this.state) {
            case 0: {
                // While a popup is up, the top command is replaced by 7 every frame and one extra
                // 7 is pushed the first time; the else branch below pops that and pushes 12 once
                // the popup ends.
                if (Scene.popupActive) {
                    Engine.popCommand();
                    Engine.pushCommand((byte)7);
                    if (!Scene.warnShown) {
                        Scene.warnShown = true;
                        Engine.pushCommand((byte)7);
                    }
                    // The popup only advances once the zoom has settled; until then control falls
                    // through to updateActors, which stops after moving the camera target.
                    if (Scene.viewScale[0] == Scene.viewTargetScale[0]) {
                        boolean b = false;
                        // Text popups (kind 0 or more) scroll with the held keys, and one whose
                        // text box has no lines is skipped at once. Item-only popups close once
                        // paint has set speechTimer back to -1.
                        if (Scene.pendingKind >= 0) {
                            if (TextBox.lines == null) {
                                this.startNextPopup();
                                break;
                            }
                            TextBox.scroll(Engine.heldKeys, Engine.frameDelta);
                        }
                        else if (this.speechTimer < 0L) {
                            b = true;
                        }
                        // Keys in mask 0x30 close any popup, but only after popupDelay (250 ms)
                        // has passed since it started.
                        if ((Engine.heldKeys & 0x30) != 0x0 && Engine.lastFrameTime - Scene.popupStartTime > Scene.popupDelay) {
                            b = true;
                        }
                        // Closing unloads the popup's item and starts the next queued one. The
                        // break below skips the actor update, so actors stay still while any popup
                        // is open.
                        if (b) {
                            if (Scene.pendingKind >= 0) {
                                TextBox.clear();
                            }
                            Engine.unloadItem(Scene.pendingId);
                            this.startNextPopup();
                        }
                        break;
                    }
                }
                else if (Scene.warnShown && !Scene.popupActive) {
                    Scene.warnShown = false;
                    Engine.popCommand();
                    Engine.pushCommand((byte)12);
                }
                if (false) {
                    this.advanceLevel();
                }
                this.updateActors(this.timeNow, Engine.frameDelta);
                // Once 2000 ms of scene time pass after setFocus, the current level is selected
                // again, which reloads it through state 2, and onAdvance lets a subclass react.
                if (this.focusEndTime > 0L && this.timeNow > this.focusEndTime) {
                    this.setLevel(this.levelIndex);
                    this.focusEndTime = -1L;
                    this.onAdvance();
                }
                break;
            }
            case 2: {
                // The -1 set by loadTextPage costs one frame before the first load. After that
                // each frame loads one item, and once all are loaded nextState 0 makes the next
                // call leave state 2, which builds the level through restartLevel.
                if (this.textIndex < 0) {
                    ++this.textIndex;
                }
                else if (this.textIndex < this.levelScripts[this.levelIndex].length) {
                    Engine.instance.stateChanging = 2;
                    Engine.loadItem(this.levelScripts[this.levelIndex][this.textIndex++]);
                }
                else {
                    this.nextState = 0;
                }
                Engine.instance.stateChanging = 0;
                break;
            }
        }
        // Scene time only moves here, so it stands still on frames that switch state.
        this.advanceTime();
        return 0;
    }

    public void advanceTime() {
        this.timeNow += Engine.frameDelta;
    }

    protected void enterState() {
        switch (this.state) {
            case 0: {
                this.enterPlayState();
                break;
            }
            case 2: {
                this.loadTextPage();
                break;
            }
        }
    }

    /**
     * Leaving state 2 builds the level, so loadLevel runs only after every script item has been
     * loaded.
     */
    protected void exitState() {
        switch (this.state) {
            case 0: {
                this.exitPlayState();
                break;
            }
            case 2: {
                this.restartLevel();
                break;
            }
        }
    }

    /**
     * Sets up state 2: a progress count equal to the number of script items, the level name
     * wrapped to screen width for paint, and the event slot from levelFlags when it is positive.
     * The command pushed here is popped by restartLevel.
     */
    protected void loadTextPage() {
        Engine.beginProgress(this.levelScripts[this.levelIndex].length);
        Scene.pageLines = TextBox.wrapText(DataReader.getText(Scene.levelNameIds[this.levelIndex]), Scene.screenWidth, Engine.font);
        this.textIndex = -1;
        Engine.pushCommand((byte)1);
        final short slot;
        if ((slot = this.levelFlags[this.levelIndex]) > 0) {
            EventScriptEngine.loadSlot(slot, 2);
        }
    }

    /**
     * Runs when state 2 ends: builds the level, closes the progress display and pops the command
     * pushed by loadTextPage.
     */
    protected void restartLevel() {
        this.loadLevel();
        Engine.endProgress();
        Engine.popCommand();
    }

    /**
     * Starts play zoomed out to twice the target scale. paint halves the gap each frame, so from
     * 20000 toward 10000 it goes 15000, 12500, 11250 and so on, reaching the target after 14
     * frames because integer division drops the last unit.
     */
    protected void enterPlayState() {
        Scene.viewScale[0] = Scene.viewTargetScale[0] << 1;
        Scene.viewScale[1] = Scene.viewTargetScale[1] << 1;
        Engine.resetInput();
        DataReader.clearCache();
        System.gc();
    }

    /**
     * Pops the command that was on top during play and unloads the script items of prevLevel;
     * nothing is unloaded while prevLevel is negative.
     */
    protected void exitPlayState() {
        Engine.popCommand();
        if (this.prevLevel >= 0) {
            for (int i = 0; i < this.levelScripts[this.prevLevel].length; ++i) {
                Engine.unloadItem(this.levelScripts[this.prevLevel][i]);
            }
        }
    }

    public final boolean isFinished() {
        return false;
    }

    public void onAdvance() {
    }

    /**
     * setLevel wraps past the last level, so this returns to level 0 after it.
     */
    public void advanceLevel() {
        this.setLevel(this.levelIndex + 1);
        this.setFocusStart(false);
    }

    protected void restartGame() {
        this.setFocusStart(false);
        logLivesStart();
        this.clearState();
    }

    /**
     * Resets script state: every counter to -1, every value to 0 and the first two active slots to
     * 0. Counter 0 holds the level index, so it ends up -1 as well.
     */
    protected void clearState() {
        for (int i = 0; i < EventScriptEngine.counters.length; ++i) {
            EventScriptEngine.counters[i] = -1;
        }
        for (int i = 0; i < EventScriptEngine.values.length; ++i) {
            EventScriptEngine.values[i] = 0;
        }
        for (int j = 0; j < 2; ++j) {
            EventScriptEngine.activeSlot[j] = 0;
        }
    }

    private static void logLivesStart() {
        System.out.println("NB_LIVES_START:2147483647");
    }

    /**
     * Only the first call counts until the pending reload fires. It sets the focus actor, vibrates
     * when Display.vibrateOn is set, and schedules updateState to reload the level 2000 ms later.
     */
    public final void setFocus(final Actor focusActor) {
        if (this.focusEndTime != -1L) {
            return;
        }
        this.focusActor = focusActor;
        if (Display.vibrateOn) {
            DataReader.vibrate(500);
        }
        this.focusEndTime = this.timeNow + 2000L;
    }

    public final void addScore(final int amount) {
        this.score += amount;
        final StringBuffer sb = new StringBuffer();
        sb.append("");
        sb.append(this.score);
        sb.toString();
    }

    public static void initStatic() {
    }

    /**
     * Finishes a focus step and reports whether it did anything. With no tile cursor, a focus
     * actor whose type id is 0 or more has its script value and event value zeroed and the focus
     * is dropped. With a cursor, the value for that tile's actor id is zeroed and the cursor
     * cleared. Either success applies script state (8, 6).
     */
    public final boolean applyFocusAction() {
        if (this.cursorCol == -1 && this.cursorRow == -1) {
            if (this.focusActor != null && this.focusActor.typeId >= 0) {
                final Actor actor = this.focusActor;
                EventScriptEngine.values[this.focusActor.typeId] = 0;
                actor.eventValue = 0;
                this.focusActor = null;
                EventScriptEngine.applyState((short)8, (short)6);
                return true;
            }
        }
        else {
            final int tile = Scene.tileGrid[this.cursorRow][this.cursorCol];
            final short eventId;
            if ((eventId = Scene.tileActorIds[tile]) >= 0) {
                EventScriptEngine.values[eventId] = 0;
                this.cursorRow = -1;
                this.cursorCol = -1;
                EventScriptEngine.applyState((short)8, (short)6);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one frame of play in a fixed order: camera target, popup and focus checks, queued
     * additions and removals, actor updates, movement reset, pending event, first collision pass,
     * player pairs, a second pass for actors marked dirty, then position commit.
     */
    public void updateActors(final long time, final long delta) {
        // While a focus countdown runs, only the camera target moves, and paint eases the camera
        // toward it.
        final boolean keepPosition = this.focusTimer != -1L;
        final Actor actor;
        // The camera follows the focused actor when there is one, and follows the player only
        // while its firstTickTime is -1. A tile cursor overrides the actor on its own axis.
        if ((actor = (this.focusActor != null) ? this.focusActor : this.getPlayer()) != this.getPlayer() || actor.firstTickTime == -1L) {
            if (this.cursorCol != -1) {
                setCameraAxis(this.cursorCol, 0, keepPosition, 0);
            }
            else {
                this.centerOnActor(actor, 0, keepPosition, 0);
            }
            if (this.cursorRow != -1) {
                setCameraAxis(this.cursorRow, 1, keepPosition, 0);
            }
            else {
                this.centerOnActor(actor, 1, keepPosition, 0);
            }
        }
        // While a popup waits for the zoom to settle, nothing else runs this frame.
        if (Scene.popupActive && Scene.viewScale[0] != Scene.viewTargetScale[0]) {
            return;
        }
        // A focused actor that has been freed ends a running countdown at once, with the same
        // closing steps as a timeout; without a countdown the focus is simply dropped.
        if (this.focusActor != null && this.focusActor.free) {
            if (this.focusTimer != -1L) {
                this.focusTimer = -1L;
                EventScriptEngine.values[4] = 0;
                this.applyFocusAction();
                EventScriptEngine.applyState((short)8, (short)7);
            }
            else {
                this.focusActor = null;
            }
        }
        if (this.focusTimer != -1L) {
            // focusTimer 0 waits until the camera is within twice the scale, two pixels, of its
            // target on both axes; moving it to 1 starts the count.
            if (this.focusTimer == 0L) {
                final int rangeX = Scene.viewScale[0] << 1;
                final int rangeY = Scene.viewScale[1] << 1;
                if (Math.abs(Scene.cameraPos[0] - Scene.cameraTarget[0]) < rangeX && Math.abs(Scene.cameraPos[1] - Scene.cameraTarget[1]) < rangeY) {
                    ++this.focusTimer;
                }
            }
            else {
                // When the timer reaches counters[1] * 1000, for example 3000 for a count of 3,
                // the focus action is tried. A successful action clears the focus, so a later
                // frame gets false and ends the countdown once the camera is near its target.
                this.focusTimer += delta;
                System.out.println(new StringBuffer().append("focus_timer += _delta_time in gageEnginee:").append(this.focusTimer).toString());
                if (this.focusTimer >= EventScriptEngine.counters[1] * 1000 && !this.applyFocusAction()) {
                    final int rangeX = Scene.viewScale[0] << 1;
                    final int rangeY = Scene.viewScale[1] << 1;
                    if (Math.abs(Scene.cameraPos[0] - Scene.cameraTarget[0]) < rangeX && Math.abs(Scene.cameraPos[1] - Scene.cameraTarget[1]) < rangeY) {
                        this.focusTimer = -1L;
                        EventScriptEngine.applyState((short)8, (short)7);
                        EventScriptEngine.values[4] = 0;
                    }
                }
            }
            // While the countdown runs and script value 4 equals 4, all the actor passes below are
            // skipped.
            if (EventScriptEngine.values[4] == 4) {
                return;
            }
        }
        // Pending additions and removals take effect before any actor runs this frame.
        this.flushActorQueue();
        final Enumeration elements = this.actors.elements();
        while (elements.hasMoreElements()) {
            final Actor current;
            if (!(current = (Actor)elements.nextElement()).free) {
                current.update(time, delta);
            }
        }
        final Enumeration elements2 = this.actors.elements();
        while (elements2.hasMoreElements()) {
            final Actor current;
            if (!(current = (Actor)elements2.nextElement()).free) {
                current.resetMoved(time, delta);
            }
        }
        // A deferred event is retried here every frame until handleEvent finds a tile or actor for
        // it.
        if (this.pendingEvent != -1) {
            this.handleEvent(this.pendingEvent, this.pendingEventType);
        }
        final Enumeration elements3 = this.actors.elements();
        while (elements3.hasMoreElements()) {
            final Actor current;
            if (!(current = (Actor)elements3.nextElement()).free) {
                if (current.isActive()) {
                    current.resolveCollisions(time);
                }
                // dirty is cleared after the first pass, so the later pass only resolves actors
                // marked dirty again after this point.
                current.dirty = false;
            }
        }
        // Checks each live, visible player against each other live, visible actor once. If the
        // player can pass the other, the player reacts to the overlap; otherwise the other actor
        // does.
        final Enumeration elements4 = this.actors.elements();
        while (elements4.hasMoreElements()) {
            final Actor player;
            if ((player = (Actor)elements4.nextElement()).isVisible() && !player.free && player.firstTickTime == -1L && player.isPlayer()) {
                final Enumeration others = this.actors.elements();
                // Other players listed before this one already handled their pairing with it
                boolean beforeSelf = true;
                while (others.hasMoreElements()) {
                    final Actor other;
                    if ((other = (Actor)others.nextElement()) == player) {
                        beforeSelf = false;
                        continue;
                    }
                    if (beforeSelf && other.isPlayer()) {
                        continue;
                    }
                    // Every condition on the player is checked again for each pair, so once a
                    // collision frees or hides it, the remaining pairs are skipped.
                    if (other.isVisible() && !other.free && other.firstTickTime == -1L && !player.free && player.isVisible() && player.firstTickTime == -1L) {
                        if (player.canPass(other)) {
                            if (player.overlaps(other)) {
                                player.collideWith(other, time, delta);
                            }
                            continue;
                        }
                        if (other.overlaps(player)) {
                            other.collideWith(player, time, delta);
                        }
                    }
                }
            }
        }
        final Enumeration elements6 = this.actors.elements();
        while (elements6.hasMoreElements()) {
            final Actor current;
            if (!(current = (Actor)elements6.nextElement()).free && current.dirty && current.isActive()) {
                current.resolveCollisions(time);
            }
        }
        final Enumeration elements7 = this.actors.elements();
        while (elements7.hasMoreElements()) {
            final Actor current;
            if (!(current = (Actor)elements7.nextElement()).free) {
                current.commitPosition(delta);
            }
        }
    }

    public abstract Actor getPlayer();

    /**
     * Applies the queued changes: additions first, with kind 0 actors put at the front of the list
     * so paint draws them under the rest, then removals. Adding an actor already in the list, or
     * removing one not in it, throws.
     */
    private void flushActorQueue() {
        final Enumeration additions = this.actorsToAdd.elements();
        while (additions.hasMoreElements()) {
            final Actor actor = (Actor)additions.nextElement();
            if (this.actors.contains(actor)) {
                throw new RuntimeException("addActor: actor already added");
            }
            if (actor.getKind() == 0) {
                this.actors.insertElementAt(actor, 0);
            }
            else {
                this.actors.addElement(actor);
            }
        }
        final Enumeration removals = this.actorsToRemove.elements();
        while (removals.hasMoreElements()) {
            final Actor actor = (Actor)removals.nextElement();
            if (!this.actors.contains(actor)) {
                throw new RuntimeException("removeActor: actor already removed");
            }
            this.actors.removeElement(actor);
        }
        this.actorsToAdd.removeAllElements();
        this.actorsToRemove.removeAllElements();
    }

    /**
     * Asks for an actor to join the scene; a pending removal of the same actor is cancelled
     * instead. free becomes false at once, so spawnActor won't hand out the same slot again before
     * the flush.
     */
    public final void addActor(final Actor actor) {
        if (actor == null) {
            return;
        }
        if (this.actorsToRemove.contains(actor)) {
            this.actorsToRemove.removeElement(actor);
        }
        else {
            this.actorsToAdd.addElement(actor);
        }
        actor.free = false;
    }

    /**
     * Mirror of addActor: a pending addition is cancelled, otherwise a removal is queued. free
     * becomes true at once, so the per-frame passes skip the actor and its pool slot can be
     * reused. Example: adding and removing in one frame leaves the list untouched.
     */
    public final void removeActor(final Actor actor) {
        if (this.actorsToAdd.contains(actor)) {
            this.actorsToAdd.removeElement(actor);
        }
        else {
            this.actorsToRemove.addElement(actor);
        }
        actor.free = true;
    }

    /**
     * Reads the next short of the current stream as a signed int.
     */
    private int readInt() {
        return this.dataStream[this.dataPos++];
    }

    // Grid cells are stored run-length encoded as (count, value) pairs
    private int[][] readGrid() {
        // Example stream: 2, 3, 4, 7, 2, 0 gives two rows of three, 7 7 7 and 7 0 0, with runLeft
        // back at 0.
        final int rows = this.readInt();
        final int columns = this.readInt();
        final int[][] array = new int[rows][columns];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                final int[] row = array[i];
                if (this.runLeft == 0) {
                    this.runLeft = this.readInt();
                    this.runValue = this.readInt();
                }
                --this.runLeft;
                row[j] = this.runValue;
            }
        }
        return array;
    }

    /**
     * Reads resource 55 field by field in a fixed order, so every read, including those whose
     * results are dropped, keeps later fields in place. It also fills each actor pool with
     * createActor instances, one pool per entry of the size array.
     */
    public final void loadLevelData() {
        // An exception ends reading at that point and is not rethrown; fields not yet read keep
        // their previous values, and the resource is closed in finally either way.
        try {
            DataReader.openResource(55);
            DataReader.readShortMatrix();
            DataReader.readShortCube();
            this.initActors = DataReader.readShortArray();
            Actor.paths = DataReader.readShortCube();
            DataReader.readByteMatrix();
            Actor.pathSpeeds = DataReader.readShortArray();
            this.actorPrograms = DataReader.readShortMatrix();
            final short[] poolSizes;
            final int length = (poolSizes = DataReader.readShortArray()).length;
            this.actorPool = new Actor[length][];
            for (int i = 0; i < length; ++i) {
                final short size;
                this.actorPool[i] = new Actor[(size = poolSizes[i])];
                for (int j = 0; j < size; ++j) {
                    this.actorPool[i][j] = this.createActor();
                }
            }
            this.levelFlags = DataReader.readShortArray();
            Scene.levelNameIds = DataReader.readShortArray();
            this.levelData = DataReader.readShortMatrix();
            this.levelScripts = DataReader.readShortMatrix();
            this.tileTypes = DataReader.readByteArray();
            this.levelCount = Scene.levelNameIds.length;
            // Each background layer is its own encoded grid, so the decoder is reset before each
            // one.
            final short[][] layers = DataReader.readShortMatrix();
            this.tileFrames = new int[layers.length][][];
            for (int k = 0; k < layers.length; ++k) {
                this.runLeft = 0;
                this.dataPos = 0;
                this.dataStream = layers[k];
                this.tileFrames[k] = this.readGrid();
            }
            Scene.tileDefs = DataReader.readShortArray();
            Scene.tileKinds = DataReader.readShortArray();
            Scene.tileSpare = DataReader.readShortArray();
            DataReader.readShortArray();
            Scene.tileActorIds = DataReader.readShortArray();
            Scene.tileFlagsA = DataReader.readByteArray();
            Scene.tileFlagsB = DataReader.readByteArray();
            Scene.tileFlagsC = DataReader.readByteArray();
            Scene.tileFlagsD = DataReader.readByteArray();
            Scene.tileExtra = DataReader.readShortArray();
            Scene.tileWalkFlags = DataReader.readByteArray();
        }
        catch (Exception ex) {}
        finally {
            DataReader.closeResource();
        }
    }

    /**
     * Hands out the first free actor of a pool, optionally queues it for addition, and points
     * readParam at the start of program frame so initActor reads that program's parameters.
     * Returns null when every actor of the pool is in use.
     */
    public final Actor spawnActor(final int pool, final int frame, final boolean add) {
        for (int i = 0; i < this.actorPool[pool].length; ++i) {
            final Actor actor;
            // This picks the first free slot in the pool.
            if ((actor = this.actorPool[pool][i]).free) {
                if (add) {
                    this.addActor(actor);
                }
                this.actorParams = this.actorPrograms[frame];
                this.paramPos = 0;
                actor.frame = frame;
                this.initActor(actor);
                return actor;
            }
        }
        return null;
    }

    protected final int readParam() {
        return this.actorParams[this.paramPos++];
    }

    public abstract void initActor(final Actor actor);

    protected abstract Actor createActor();

    /**
     * State 0 eases the camera, then draws background, tiles, actors, the footer message, the
     * level name during the first 5000 ms, any popup and the foreground, each over the one before.
     * State 2 draws the wrapped level name centred on black.
     */
    public void paint(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                final long timeNow = this.timeNow;
                for (int i = 0; i < 2; ++i) {
                    int step;
                    // The camera moves half the remaining distance, at most 150000 world units per
                    // frame. Example: a target 1,000,000 away gives a capped step of 150000; one
                    // 100,000 away gives 50,000.
                    if ((step = (Scene.cameraTarget[i] - Scene.cameraPos[i]) / 2) > 150000) {
                        step = 150000;
                    }
                    if (step < -150000) {
                        step = -150000;
                    }
                    Scene.cameraPos[i] += step;
                    // Averaging halves the zoom gap each frame, the easing enterPlayState relies
                    // on.
                    Scene.viewScale[i] = (Scene.viewScale[i] + Scene.viewTargetScale[i]) / 2;
                }
                updateViewSize();
                this.paintBackground(graphics, timeNow);
                this.paintLevel(graphics);
                final Enumeration elements = this.actors.elements();
                while (elements.hasMoreElements()) {
                    ((Actor)elements.nextElement()).paint(graphics, Engine.frameDelta);
                }
                if (this.messageId >= 0) {
                    final String message = DataReader.getText(this.messageId);
                    final int messageY = Scene.footerY;
                    if (0 > Scene.screenWidth - this.textScroll) {
                        this.textScroll -= Engine.frameDelta / 10;
                    }
                    final int color = graphics.getColor();
                    drawBox(graphics, 0, messageY - 2, Scene.screenWidth, Scene.font.getHeight() + 8, 0, 0);
                    DataReader.setGraphicsColor(graphics, 1046480);
                    // Anchor 36 is BOTTOM | LEFT, so passing y plus the font height puts the top
                    // of the text at y.
                    graphics.drawString(message, this.textScroll + 38, messageY + Scene.font.getHeight(), 36);
                    DataReader.setGraphicsColor(graphics, color);
                    if (timeNow > this.messageEnd) {
                        this.messageId = -1;
                    }
                }
                if (this.timeNow < 5000L) {
                    final String levelName = DataReader.getText(Scene.levelNameIds[this.levelIndex]);
                    graphics.setColor(255, 255, 255);
                    drawText(graphics, levelName, Scene.screenWidth / 2 + 3, 20 + Scene.screenHeight / 10 - Font.getDefaultFont().getHeight(), -1, -1);
                }
                if (Scene.popupActive) {
                    if (Scene.pendingKind < 0) {
                        // An item-only popup plays while drawItem returns 0 or more; once it
                        // returns a negative value the timer becomes -1 and updateState closes the
                        // popup.
                        final boolean playing = this.speechTimer >= 0L && Engine.drawItem(graphics, Engine.frameDelta, Scene.pendingId, 0, 0, this.speechTimer, false) >= 0L;
                        if (playing) {
                            this.speechTimer += Engine.frameDelta;
                        }
                        if (!playing) {
                            this.speechTimer = -1L;
                        }
                    }
                    else if (TextBox.lines != null) {
                        DataReader.setGraphicsColorRgb(graphics, 0, 0, 0);
                        // The black box is wide enough for the text area, the item and a 10 pixel
                        // gap.
                        graphics.fillRect(Scene.popupX, Scene.popupY, Scene.popupWidth + Scene.pendingWidth + 10, Scene.popupHeight);
                        int iconX = Scene.popupX;
                        // Kind 1 puts the item just right of the text area; other kinds keep it at
                        // the left edge, matching the text offset chosen in startNextPopup.
                        if (Scene.pendingKind == 1) {
                            iconX = Scene.popupX + Scene.popupWidth;
                        }
                        iconX += 5;
                        TextBox.paint(graphics);
                        Engine.drawItem(graphics, Engine.frameDelta, Scene.pendingId, iconX, Scene.popupY + 5, this.timeNow, true);
                    }
                }
                this.paintForeground(graphics, timeNow);
                return;
            }
            case 2: {
                // The fill runs 50 pixels past the right and bottom screen edges.
                DataReader.setGraphicsColorRgb(graphics, 0, 0, 0);
                graphics.fillRect(0, 0, Scene.screenWidth + 50, Scene.screenHeight + 50);
                DataReader.setGraphicsColorRgb(graphics, 255, 255, 255);
                graphics.setFont(Engine.font);
                for (int j = 0; j < Scene.pageLines.length; ++j) {
                    drawText(graphics, Scene.pageLines[j], Scene.screenWidth / 2, Scene.screenHeight / 2 + j * Engine.font.getHeight(), -1, -1);
                }
                break;
            }
        }
    }

    /**
     * Moves both camera position and target to the given world position on one axis, clamped to
     * the level.
     */
    public static void setCamera(final int position, final int axis, final boolean b) {
        updateViewSize();
        clampCamera(position, axis, -1, false);
    }

    /**
     * Centres the view on a tile's lower-left corner along one axis. Example: column 5 with a view
     * 3,080,000 units wide gives 1,750,000 - 1,540,000 = 210,000 before clamping.
     */
    private static void setCameraAxis(final int tile, final int axis, final boolean keepPosition, final int offset) {
        updateViewSize();
        clampCamera(tile * Scene.tileSize[axis] - Scene.viewSize[axis] / 2, axis, -1, keepPosition);
    }

    /**
     * Centres the view on the actor's position plus offset along one axis, then clamps; a null
     * actor leaves the camera alone.
     */
    public void centerOnActor(final Actor actor, final int axis, final boolean keepPosition, final int offset) {
        if (actor == null) {
            return;
        }
        updateViewSize();
        clampCamera(actor.position[axis] + offset - Scene.viewSize[axis] / 2, axis, -1, keepPosition);
    }

    /**
     * Example: a 240 pixel wide screen at 15400 units per pixel sees 3,696,000 world units, a
     * little over ten tiles.
     */
    public static void updateViewSize() {
        Scene.viewSize[0] = Scene.screenWidth * Scene.viewScale[0];
        Scene.viewSize[1] = Scene.screenHeight * Scene.viewScale[1];
    }

    /**
     * Keeps the view inside [cameraMin, cameraLimit - viewSize]. With keepPosition only the target
     * moves and paint eases toward it; otherwise the camera jumps there.
     */
    public static void clampCamera(int position, final int axis, final int unused, final boolean keepPosition) {
        final int min = Scene.cameraMin[axis];
        if (position < min) {
            position = min;
        }
        // Example: a level 3,500,000 units wide with a 3,696,000 view gives max -196,000, so the
        // position ends below min and the branch below centres it at -98,000, leaving 98,000 units
        // on each side.
        final int max = Scene.cameraLimit[axis] - Scene.viewSize[axis];
        if (position > max) {
            position = max;
        }
        // Level smaller than the view
        if (position < min) {
            position = (max - min) / 2;
        }
        if (!keepPosition) {
            Scene.cameraPos[axis] = position;
        }
        Scene.cameraTarget[axis] = position;
    }

    protected void paintBackground(final Graphics graphics, final long time) {
        Display.setBackdrop(graphics, 255, 255, 255);
    }

    protected void paintForeground(final Graphics graphics, final long time) {
    }

    /**
     * Fills and outlines a box after trimming the part left of or above the screen; a box starting
     * past the right or bottom edge shrinks by that overshoot. A colour of -1 skips the fill or
     * the outline, and nothing is drawn unless the trimmed size is positive.
     */
    private static void drawBox(final Graphics graphics, int x, int y, int width, int height, final int fillColor, final int borderColor) {
        final int right = Scene.screenWidth - 1;
        final int bottom = Scene.screenHeight - 1;
        if (x < 0) {
            width += x;
            x = 0;
        }
        if (y < 0) {
            height += y;
            y = 0;
        }
        final int overRight;
        if ((overRight = right - x) < 0) {
            width += overRight;
        }
        final int overBottom;
        if ((overBottom = bottom - y) < 0) {
            height += overBottom;
        }
        if (height > 0 && width > 0) {
            if (fillColor != -1) {
                DataReader.setGraphicsColor(graphics, fillColor);
                graphics.fillRect(x, y, width, height);
            }
            if (borderColor != -1) {
                DataReader.setGraphicsColor(graphics, borderColor);
                graphics.drawRect(x, y, width, height);
            }
        }
    }

    /**
     * Centres s horizontally on x using Scene.font, with its top at y, in the colour already set
     * on graphics.
     */
    private static void drawText(final Graphics graphics, final String s, final int x, final int y, final int color, final int background) {
        final int textColor = -1;
        final int boxColor = -1;
        final int textX = x - Scene.font.stringWidth(s) / 2;
        if (boxColor != -1) {
            drawBox(graphics, x - Scene.screenWidth / 2, y - 2, Scene.screenWidth, Scene.font.getHeight() + 8, boxColor, -1);
        }
        if (s != null) {
            graphics.setFont(Scene.font);
            if (textColor != -1) {
                DataReader.setGraphicsColor(graphics, textColor);
            }
            graphics.drawString(s, textX, y + Scene.font.getHeight(), 36);
        }
    }

    /**
     * Converts world x to pixels; each term is divided on its own, so both round toward zero
     * first. Example: x 700,000, camera 350,000 and scale 15400 give 45 - 22 = 23.
     */
    public static int toScreenX(final int x) {
        final int scale = Scene.viewScale[0];
        return x / scale - Scene.cameraPos[0] / scale;
    }

    /**
     * Flips the axis, since world y grows upward and screen y downward. Example: a 320 pixel
     * screen, y 700,000 and camera 0 give 320 - 45 = 275.
     */
    public static int toScreenY(final int y) {
        final int scale = Scene.viewScale[1];
        return Scene.screenHeight - (y / scale - Scene.cameraPos[1] / scale);
    }

    /**
     * World coordinate of the view's far edge, right or top, on the given axis.
     */
    public static int getCameraEdge(final int axis) {
        return Scene.cameraPos[axis] + Scene.viewSize[axis];
    }

    /**
     * Reads the first five parameters of the program chosen by spawnActor in order: angle, width,
     * height, kind and type id. Sizes are stored divided by 10000, so 35 gives 350,000 units, one
     * tile.
     */
    public final void loadActorFromData(final Actor actor) {
        actor.angle = this.readParam();
        actor.setWidth(this.readParam() * 10000);
        actor.setHeight(this.readParam() * 10000);
        actor.size[0] = actor.getWidth();
        actor.size[1] = actor.getHeight();
        // Stored kinds are offset by 280, so a stored 280 gives kind 0.
        actor.kind = this.readParam() - 280;
        actor.typeId = (short)this.readParam();
    }

    /**
     * True when a live actor with this type id has firstTickTime -1.
     */
    public final boolean hasActorOfKind(final int typeId) {
        final Enumeration elements = this.actors.elements();
        while (elements.hasMoreElements()) {
            final Actor actor;
            if (!(actor = (Actor)elements.nextElement()).free && actor.firstTickTime == -1L && actor.typeId == typeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues an item-only popup: text id and kind are -1, and the value is the item to play. With
     * no popup showing it starts at once.
     */
    public final void enqueueEvent(final short pendingEvent) {
        final short[] queueIds = this.queueIds;
        final int queueTail = this.queueTail;
        this.queueKinds[this.queueTail] = -1;
        queueIds[queueTail] = -1;
        this.queueValues[this.queueTail] = pendingEvent;
        ++this.queueTail;
        if (this.queueTail >= 10) {
            this.queueTail = 0;
        }
        if (!Scene.popupActive) {
            this.startNextPopup();
        }
    }

    /**
     * Queues a popup with text, item and layout kind. It is dropped when its text id matches the
     * last popup started and less than 1000 ms have passed since the previous request; otherwise
     * it starts at once if no popup is showing.
     */
    public final void enqueueEventWithValue(final short textId, final short queueValue, final short queueKind) {
        if (this.lastQueued == textId && Engine.lastFrameTime - Scene.lastPopupTime < 1000L) {
            return;
        }
        Scene.lastPopupTime = Engine.lastFrameTime;
        this.queueIds[this.queueTail] = textId;
        this.queueKinds[this.queueTail] = queueKind;
        this.queueValues[this.queueTail] = queueValue;
        ++this.queueTail;
        if (this.queueTail >= 10) {
            this.queueTail = 0;
        }
        if (!Scene.popupActive) {
            this.startNextPopup();
        }
    }

    /**
     * Dequeues the next popup, or marks none active when the queue is empty. Item-only popups load
     * their item and start speechTimer at 0; text popups load the item, centre the box and hand
     * the wrapped text to TextBox.
     */
    private void startNextPopup() {
        Scene.popupStartTime = Engine.lastFrameTime;
        Scene.popupActive = false;
        if (this.queueTail == this.queueHead) {
            Scene.popupActive = false;
            return;
        }
        final short textId = this.queueIds[this.queueHead];
        Scene.popupActive = true;
        this.lastQueued = textId;
        Scene.pendingId = this.queueValues[this.queueHead];
        Scene.pendingKind = this.queueKinds[this.queueHead];
        ++this.queueHead;
        if (this.queueHead >= 10) {
            this.queueHead = 0;
        }
        if (Scene.pendingKind < 0) {
            Engine.loadItem(Scene.pendingId);
            this.speechTimer = 0L;
            return;
        }
        Engine.loadItem(Scene.pendingId);
        Scene.pendingWidth = Engine.getItemWidth(Scene.pendingId);
        TextBox.rowPadding = 0;
        // Example: a 240 pixel screen, popupWidth 160 and a 30 pixel item with a positive id give
        // iconSpace 40 and popupX (240 - 160 - 40) / 2 = 20.
        final int iconSpace = ((Scene.pendingId > 0) ? 10 : 0) + Scene.pendingWidth;
        Scene.popupX = (Scene.screenWidth - Scene.popupWidth - iconSpace) / 2;
        Scene.popupY = (Scene.screenHeight - Scene.popupHeight) / 2;
        // Continuing the example, kind 0 starts the text at 20 + 5 + 40 = 65, right of the item,
        // and other kinds start it at 30; the text width is 150.
        final int textX = Scene.popupX + 5 + ((Scene.pendingKind == 0) ? (Scene.pendingWidth + 10) : 5);
        final int textWidth = Scene.popupWidth - 10;
        TextBox.setContent(TextBox.wrapText(DataReader.getText(textId), textWidth, Engine.font), textX, Scene.popupY + 5, textWidth, Scene.popupHeight - 10, 5, Engine.font, 255, 255, 255, 0, false, true);
    }

    /**
     * Refreshes the cached item of each looping cell. Then, for type 2 events with no popup
     * showing, it looks first for a tile whose actor id equals the event, which becomes the
     * cursor, then for a live actor with that type id, which becomes the focus actor. Finding one
     * starts the focus countdown and clears the pending event; otherwise a type 2 event is kept
     * for retry.
     */
    public final void handleEvent(final short pendingEvent, final short pendingEventType) {
        for (int i = 0; i < Scene.tileGrid.length; ++i) {
            for (int j = 0; j < Scene.tileGrid[0].length; ++j) {
                if (Scene.tileTimes[i][j] < 0L) {
                    this.computeTileResult(j, i);
                }
            }
        }
        if (!Scene.popupActive && pendingEventType == 2) {
            for (int row = 0; row < Scene.tileGrid.length; ++row) {
                for (int column = 0; column < Scene.tileGrid[0].length; ++column) {
                    final int tile;
                    if ((tile = Scene.tileGrid[row][column]) >= 0 && Scene.tileActorIds[tile] == pendingEvent) {
                        this.cursorCol = (short)column;
                        this.cursorRow = (short)row;
                        this.focusTimer = 0L;
                        this.pendingEvent = -1;
                        return;
                    }
                }
            }
            final Enumeration elements = this.actors.elements();
            while (elements.hasMoreElements()) {
                final Actor actor;
                if (!(actor = (Actor)elements.nextElement()).free && actor.typeId == pendingEvent) {
                    actor.eventValue = EventScriptEngine.values[pendingEvent];
                    // Actors sharing the current focus actor's angle are passed over, though each
                    // still has its event value copied.
                    if (this.focusActor != null && this.focusActor.angle == actor.angle) {
                        continue;
                    }
                    this.focusActor = actor;
                    this.focusTimer = 0L;
                    this.pendingEvent = -1;
                    return;
                }
            }
        }
        if (pendingEventType == 2) {
            this.pendingEvent = pendingEvent;
            this.pendingEventType = pendingEventType;
        }
    }

    /**
     * Restores tiles from the base grid, recomputes every cell's item, and spawns one actor from
     * pool 0 for each spawn cell not equal to -1. The spawn value selects the actor program, and
     * spawnParams gives its sequence.
     */
    public void resetLevel() {
        for (int i = 0; i < Scene.baseGrid.length; ++i) {
            System.arraycopy(Scene.baseGrid[i], 0, Scene.tileGrid[i], 0, Scene.baseGrid[i].length);
        }
        for (int j = 0; j < Scene.tileGrid.length; ++j) {
            for (int k = 0; k < Scene.tileGrid[0].length; ++k) {
                this.computeTileResult(k, j);
            }
        }
        for (int row = 0; row < Scene.spawnGrid.length; ++row) {
            for (int column = 0; column < Scene.spawnGrid[0].length; ++column) {
                int spawnId = -1;
                if (column >= 0 && row >= 0 && column < Scene.spawnGrid[0].length && row < Scene.spawnGrid.length) {
                    spawnId = Scene.spawnGrid[row][column];
                }
                if (spawnId != -1) {
                    final Actor spawnActor;
                    // An exhausted pool 0 throws instead of skipping the spawn.
                    if ((spawnActor = Scene.activeScene.spawnActor(0, spawnId, true)) == null) {
                        throw new RuntimeException("too many actors used");
                    }
                    int sequence = 0;
                    if (column >= 0 && row >= 0 && column < Scene.spawnParams[0].length && row < Scene.spawnParams.length) {
                        sequence = Scene.spawnParams[row][column];
                    }
                    spawnActor.sequence = sequence;
                    // Actors start at the tile centre: column 2 gives 2 * 350000 + 175000 =
                    // 875,000.
                    spawnActor.resetAt(column * Scene.tileWidth + Scene.tileWidth / 2, row * Scene.tileHeight + Scene.tileHeight / 2);
                }
            }
        }
    }

    /**
     * Cells outside the grid report kind 2, and negative tile values read as tile 0.
     */
    public static int getTileKind(final int column, final int row) {
        if (column < 0 || column >= Scene.tileGrid[0].length) {
            return 2;
        }
        if (row < 0 || row >= Scene.tileGrid.length) {
            return 2;
        }
        int tile;
        if ((tile = Scene.tileGrid[row][column]) < 0) {
            tile = 0;
        }
        return Scene.tileKinds[tile];
    }

    /**
     * Tests bit 0 of the tile's walk flags; a cell outside the grid or with a negative tile value
     * isn't walkable.
     */
    public static boolean isWalkable(final int column, final int row) {
        if (column < 0 || column >= Scene.tileGrid[0].length) {
            return false;
        }
        if (row < 0 || row >= Scene.tileGrid.length) {
            return false;
        }
        final int tile;
        return (tile = Scene.tileGrid[row][column]) >= 0 && (Scene.tileWalkFlags[tile] & 0x1) != 0x0;
    }

    /**
     * Draws a blinking, bouncing arrow at a world point: an outline in colour 0 one pixel lower,
     * then the coloured arrow and a small bar above it.
     */
    public static void drawMarker(final Graphics graphics, final int x, final int y) {
        final int screenX = toScreenX(x);
        final int screenY = toScreenY(y) + Scene.bounceOffset / 100;
        final int color = Scene.blinkOn ? 16743424 : 16764961;
        DataReader.setGraphicsColor(graphics, 0);
        TextBox.drawArrow(graphics, screenX, screenY + 1, 12, 1);
        DataReader.setGraphicsColor(graphics, color);
        TextBox.drawArrow(graphics, screenX, screenY, 10, 1);
        DataReader.setGraphicsColor(graphics, 0);
        graphics.fillRect(screenX - 7, screenY - 17, 15, 8);
        DataReader.setGraphicsColor(graphics, color);
        graphics.fillRect(screenX - 6, screenY - 16, 13, 7);
        // bounceOffset climbs 3 units per millisecond from -1000 to 0, a lift of 10 to 0 pixels
        // after division by 100, and restarts about every 333 ms; the colour flips every 200 ms.
        Scene.bounceOffset += 3 * Engine.frameDelta;
        if ((Scene.blinkTimer += Engine.frameDelta) >= 200) {
            Scene.blinkTimer = 0;
            Scene.blinkOn = !Scene.blinkOn;
        }
        if (Scene.bounceOffset > 0) {
            Scene.bounceOffset = -1000;
        }
    }

    /**
     * Computes the visible tile range, draws this level's background layer if it has one, then
     * draws the visible tiles.
     */
    public void paintLevel(final Graphics graphics) {
        Scene.activeScene.cameraPosBuf[0] = Scene.cameraPos[0];
        Scene.activeScene.cameraPosBuf[1] = Scene.cameraPos[1];
        final int left = Scene.activeScene.cameraPosBuf[0];
        final int top = Scene.activeScene.cameraPosBuf[1];
        Scene.activeScene.cameraPosBuf[0] = Scene.cameraPos[0] + Scene.screenWidth * Scene.viewScale[0];
        Scene.activeScene.cameraPosBuf[1] = Scene.cameraPos[1] + Scene.screenHeight * Scene.viewScale[1];
        final int right = Scene.activeScene.cameraPosBuf[0];
        final int bottom = Scene.activeScene.cameraPosBuf[1];
        // One extra tile is added past the far edges, and the range is clamped to the grid.
        Scene.visibleMinX = Math.max(0, left / Scene.tileWidth);
        Scene.visibleMaxX = Math.min(right / Scene.tileWidth + 1, Scene.tileGrid[0].length - 1);
        Scene.visibleMinY = Math.max(0, top / Scene.tileHeight);
        Scene.visibleMaxY = Math.min(bottom / Scene.tileHeight + 1, Scene.tileGrid.length - 1);
        final byte layer;
        // The background layer scrolls at half speed and wraps around
        if ((layer = this.tileTypes[this.levelIndex]) >= 0) {
            // The layer moves at half the camera speed. Example: camera x 1,400,000 puts the layer
            // at 700,000, two tiles in, and firstColumn is 2 - 2 = 0.
            final int layerLeft = Scene.cameraPos[0] / 2;
            final int layerTop = Scene.cameraPos[1] / 2;
            final int layerRight = layerLeft + Scene.screenWidth * Scene.viewScale[0];
            final int layerBottom = layerTop + Scene.screenHeight * Scene.viewScale[1];
            final int firstColumn = layerLeft / Scene.tileWidth - 2;
            final int lastColumn = layerRight / Scene.tileWidth + 1;
            final int firstRow = layerTop / Scene.tileHeight - 1;
            final int lastRow = layerBottom / Scene.tileHeight + 1;
            for (int i = firstRow; i <= lastRow; ++i) {
                if (i >= 0) {
                    // Negative rows and columns are skipped, and larger ones wrap onto the layer
                    // grid by modulo, so the layer repeats across the level.
                    final int frameRow = (i + this.tileFrames[layer].length) % this.tileFrames[layer].length;
                    for (int j = firstColumn; j <= lastColumn; ++j) {
                        if (j >= 0) {
                            final int frameColumn = (j + this.tileFrames[layer][0].length) % this.tileFrames[layer][0].length;
                            Engine.drawItem(graphics, Engine.frameDelta, this.tileFrames[layer][frameRow][frameColumn], j * Scene.tileWidth / Scene.viewScale[0] - Scene.cameraPos[0] / Scene.viewScale[0] / 2, Scene.screenHeight - ((i + 1) * Scene.tileHeight / Scene.viewScale[1] - Scene.cameraPos[1] / Scene.viewScale[1] / 2), this.timeNow, true);
                        }
                    }
                }
            }
        }
        // Rows are drawn from the top of the screen down, since higher row indexes sit higher in
        // the world, so lower tiles cover the ones above them.
        for (int k = Scene.visibleMaxY; k >= Scene.visibleMinY; --k) {
            for (int l = Scene.visibleMinX; l <= Scene.visibleMaxX; ++l) {
                this.paintTile(graphics, l, k);
            }
        }
    }

    /**
     * Draws one cell at its lower-left corner; tile 0 draws nothing. A one-shot item plays from
     * its stored time, which advances each frame, and when drawItem reports -1 the cell returns to
     * its looping item, drawn the same frame.
     */
    public void paintTile(final Graphics graphics, final int column, final int row) {
        final int animation = (Scene.tileGrid[row][column] == 0) ? -1 : Scene.tileCache[row][column];
        final int screenX = toScreenX(column * Scene.tileWidth);
        final int screenY = toScreenY((row + 1) * Scene.tileHeight);
        if (animation != -1) {
            long animationTime = Scene.activeScene.timeNow;
            boolean looping = true;
            if (Scene.tileTimes[row][column] >= 0L) {
                animationTime = Scene.tileTimes[row][column];
                Scene.tileTimes[row][column] += Engine.frameDelta;
                looping = false;
            }
            if (Engine.drawItem(graphics, Engine.frameDelta, animation, screenX, screenY, animationTime, looping) == -1L) {
                Engine.drawItem(graphics, Engine.frameDelta, this.computeTileResult(column, row), screenX, screenY, animationTime, true);
            }
        }
    }

    /**
     * Measures the actor in tiles, stores its centre tile, then scores every in-grid tile its box
     * covers and keeps the highest positive score in actor.tile. A score of 99 counts only in the
     * centre column, ties keep the first tile found, and actor.tile is left alone when no score is
     * positive. The actor must be a Hero.
     */
    public int findBestAction(final Actor actor, final int mode) {
        final Hero player = (Hero)actor;
        this.actorLeft = actor.getLeft(0);
        this.actorRight = actor.getRight(0);
        this.actorTop = actor.getLeft(1);
        this.actorBottom = actor.getRight(1);
        this.actorFeet = actor.getBaseLeft(1);
        // Adding ten tiles before dividing and subtracting ten after makes the division round down
        // for positions down to ten tiles below 0. Example: -100,000 gives 3,400,000 / 350,000 -
        // 10 = -1, where plain division gives 0.
        this.reachX = (this.actorFeet + Scene.tileHeight * 10) / Scene.tileHeight - 10;
        this.minColumn = (this.actorLeft + Scene.tileWidth * 10) / Scene.tileWidth - 10;
        this.minRow = (this.actorTop + Scene.tileHeight * 10) / Scene.tileHeight - 10;
        this.maxColumn = (this.actorRight + Scene.tileWidth * 10) / Scene.tileWidth - 10;
        this.maxRow = (this.actorBottom + Scene.tileHeight * 10) / Scene.tileHeight - 10;
        final int centerColumn = (this.actorLeft + this.actorRight) / Scene.tileWidth / 2;
        this.centerColumn = centerColumn;
        actor.centerTile[0] = centerColumn;
        final int centerRow = (this.actorTop + this.actorBottom) / Scene.tileHeight / 2;
        this.centerRow = centerRow;
        actor.centerTile[1] = centerRow;
        int best = 0;
        for (int i = this.minColumn; i <= this.maxColumn; ++i) {
            for (int j = this.minRow; j <= this.maxRow; ++j) {
                if (j >= 0 && i >= 0 && j < Scene.tileGrid.length && i < Scene.tileGrid[j].length) {
                    final int tileScore = this.scoreTile(player, i, j, mode);
                    if (tileScore > best && (tileScore != 99 || i == this.centerColumn)) {
                        actor.tile[0] = i;
                        actor.tile[1] = j;
                        best = tileScore;
                    }
                }
            }
        }
        return best;
    }

    public int scoreTile(final Actor actor, final int column, final int row, final int mode) {
        int result = -1;
        final int tile = Scene.tileGrid[row][column];
        final short eventId;
        // Scoring has a side effect: a tile with an actor id, scored for a solid actor with a type
        // id, applies script state in both directions.
        if ((eventId = Scene.tileActorIds[tile]) >= 0 && actor.typeId >= 0 && actor.isSolid()) {
            EventScriptEngine.applyState(eventId, actor.typeId);
            EventScriptEngine.applyState(actor.typeId, eventId);
        }
        // Returns the tile kind for tiles that can't be walked on or lie in rows below reachX, the
        // row of getBaseLeft(1), and -1 otherwise.
        if (!isWalkable(column, row) || this.reachX > row) {
            result = getTileKind(column, row);
        }
        return result;
    }

    /**
     * Looks up a member of the tile type's group from tileDefs.
     */
    private static int getTileParam(final int tileType, final int cost, final int variant) {
        return Engine.getNestedGroupMember(Scene.tileDefs[tileType], cost, variant);
    }

    /**
     * Puts the cell back into looping mode and caches the variant 0 item for the tile's current
     * cost; tile 0 caches -1.
     */
    public int computeTileResult(final int column, final int row) {
        Scene.tileTimes[row][column] = -1L;
        final int tile = Scene.tileGrid[row][column];
        final int tileCost = this.getTileCost(tile);
        return Scene.tileCache[row][column] = ((tile == 0) ? -1 : getTileParam(tile, tileCost, 0));
    }

    /**
     * Cost 0 for every tile; a subclass can override it to pick another member of the tile's
     * group.
     */
    public int getTileCost(final int tile) {
        return 0;
    }

    /**
     * Switches a cell to a one-shot variant. Unless forced, a one-shot already playing is kept. A
     * variant the group lacks falls back to the looping item from computeTileResult; otherwise the
     * cell starts playing the variant at time 0.
     */
    public final int resolveTile(final int column, final int row, final int variant, final boolean force) {
        if (!force && Scene.tileTimes[row][column] >= 0L) {
            return Scene.tileCache[row][column];
        }
        final int tile;
        if ((tile = Scene.tileGrid[row][column]) == 0) {
            Scene.tileCache[row][column] = -1;
        }
        else {
            final int tileCost = this.getTileCost(tile);
            if (Engine.getNestedGroupMember(Scene.tileDefs[tile], tileCost, variant) < 0) {
                return this.computeTileResult(column, row);
            }
            Scene.tileCache[row][column] = getTileParam(tile, tileCost, variant);
        }
        Scene.tileTimes[row][column] = 0L;
        return Scene.tileCache[row][column];
    }

    static {
        // Runs after every field initializer above, so tileSize is built from the 350000 tile
        // sizes.
        Scene.font = Engine.font;
        Scene.viewMode = 1;
        Scene.tileSize = new int[] { Scene.tileWidth, Scene.tileHeight };
    }
}
