/**
 * Record 2 of the "game" store: the world and the level Continue starts from. The values live in
 * GameData, so loading the record moves play there and saving reads the position back.
 */
public final class Settings {

    /**
     * values needs at least two bytes: index 0 is the world, index 1 the level.
     */
    public static void load(byte[] values) {
        GameData.setWorld(values[0]);
        GameData.setLevel(values[1]);
    }

    public static byte getFirstValue() {
        return GameData.getWorld();
    }

    public static byte getSecondValue() {
        return GameData.getLevel();
    }
}
