/**
 * Tile codes of every level, indexed [level][world][cell] with cell = row * 11 + col. Every board
 * has a floor on row 10 and a ledge on row 8 (columns 2 to 6) that a ladder in column 1 leads up
 * to. Pieces standing on the ledge fall to the floor when pushed off its right end.
 */
public final class LevelData {

    public static final byte[][][] tileMaps = new byte[GameData.LAST_LEVEL + 1][3][];

    static {
        for (int level = 0; level < tileMaps.length; level++) {
            for (int world = 0; world < 3; world++) {
                byte[] tiles = new byte[121];
                for (int col = 0; col < 11; col++) {
                    // Cells 110 to 120 form the floor row.
                    tiles[10 * 11 + col] = 1;
                }
                for (int col = 2; col < 7; col++) {
                    tiles[8 * 11 + col] = 1;
                }
                // Tile 6 fills column 1 on rows 8 and 7, cells 89 and 78, reaching one row higher
                // than the ledge.
                tiles[8 * 11 + 1] = 6;
                tiles[7 * 11 + 1] = 6;
                tileMaps[level][world] = tiles;
            }
        }
    }
}
