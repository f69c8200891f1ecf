/**
 * Static progress of the play scene: the world (0 to 2, it picks background 13 + world and
 * tileset 16 + world) and the level (1 to LAST_LEVEL) being played, and the 16-byte save record
 * that is stored as record 1 of the "game" store. The world and level are stored as record 2
 * through Settings.
 */
public final class GameData {

    /**
     * Highest level index. Each level holds worlds 0 to 2, and the last playable one is world 2 of
     * this level.
     */
    public static final byte LAST_LEVEL = 16;

    /**
     * The save record. Byte 0 is 0 while no progress is stored and non-zero once a level has been
     * won; the world map keeps one value per stage in it, -1 meaning a stage not yet reached.
     */
    public static final byte[] saveBytes = new byte[16];

    private static byte world = 1;

    private static byte level = 1;

    /**
     * The stage last chosen on the world map, 1 to 16.
     */
    private static byte stage = 1;

    /**
     * Starts a session in the given world with an empty save record.
     */
    public static void init(byte startWorld) {
        world = startWorld;
        saveBytes[0] = 0;
        // Slots 1 to 14 start unreached, while slots 0 and 15 start at 0, so a fresh record still
        // reports an unreached stage.
        for (int i = 1; i < 15; i++) {
            saveBytes[i] = -1;
        }
        saveBytes[15] = 0;
    }

    public static void select(byte startLevel) {
        level = startLevel;
    }

    /**
     * Called once the game has been finished: the progress is dropped and play goes back to the
     * given world.
     */
    public static void releaseData(byte startWorld) {
        init(startWorld);
    }

    public static void resetData(byte startLevel) {
        select(startLevel);
    }

    public static byte getWorld() {
        return world;
    }

    public static byte getLevel() {
        return level;
    }

    public static void setWorld(byte newWorld) {
        world = newWorld;
    }

    public static void setLevel(byte newLevel) {
        level = newLevel;
    }

    /**
     * Moves on to the next world, or to world 0 of the next level after world 2, and saves that
     * position so Continue starts from it. Returns false, leaving the position unchanged, when
     * the level just won was the last one.
     */
    public static boolean advanceLevel() {
        // Only world 2 of level 16 ends the run. Level 16 world 1 still advances to world 2.
        if (level >= LAST_LEVEL && world >= 2) {
            return false;
        }
        world++;
        // World 2 wraps to world 0 of the next level, so level 3 world 2 becomes level 4 world 0.
        if (world > 2) {
            world = 0;
            level++;
        }
        // Progress is marked as stored before the record is written, so the saved copy carries the
        // flag.
        saveBytes[0] = 1;
        RecordStorage.saveGame(saveBytes);
        return true;
    }

    /**
     * 0 draws no effect, 1 falling sparks and 2 ripples; each world has its own.
     */
    public static byte getEffectType() {
        return world;
    }

    /**
     * Chapter and stage of the HUD's level number (chapter * 3 + stage): three worlds to a level,
     * so level 1 world 1 is shown as LEVEL 1.
     */
    public static int getChapter() {
        return level - 1;
    }

    public static int getStage() {
        return world;
    }

    /**
     * Chooses the world map stage to play next; its level is the stage number.
     */
    public static void setStage(byte newStage) {
        stage = newStage;
        // The level follows the stage number, so stage 16 plays LAST_LEVEL.
        level = newStage;
    }

    /**
     * Stores the outcome of the chosen stage in its slot of the save record.
     */
    public static void setOutcome(byte outcome) {
        // Stages 1 to 16 map to slots 0 to 15, and stage 0 or above 16 throws
        // ArrayIndexOutOfBoundsException. Stage 1 shares slot 0 with the progress flag.
        saveBytes[stage - 1] = outcome;
    }

    /**
     * True while some stage of the map is still unreached.
     */
    public static boolean hasUnreachedStage() {
        for (int i = 0; i < saveBytes.length; i++) {
            if (saveBytes[i] == -1) {
                return true;
            }
        }
        return false;
    }

    public static int randomIndex() {
        // Passes 15, the last index of the save record.
        return ProgressBar.randomUpTo(saveBytes.length - 1);
    }
}
