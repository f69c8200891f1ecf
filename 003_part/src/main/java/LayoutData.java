/**
 * Piece kinds of every level, indexed [level][world][cell] like LevelData.tileMaps: 0 for an
 * empty cell, 1 for the player's starting cell and 2 to 9 for the penguins, 9 being the king.
 * The player starts on the floor; a penguin and the king stand on the ledge. Pushed alone, the
 * penguin stays on the ledge. Carried to the king's side and pushed, it pushes the king off the
 * ledge, and the king, falling last, wins the level.
 */
public final class LayoutData {

    public static final byte[][][] pieceMaps = new byte[GameData.LAST_LEVEL + 1][3][];

    static {
        for (int level = 0; level < pieceMaps.length; level++) {
            for (int world = 0; world < 3; world++) {
                byte[] kinds = new byte[121];
                // Cell 9 * 11 + 0 = 99 is row 9, column 0.
                kinds[9 * 11 + 0] = 1;
                // Row 7 sits right above the row-8 ledge tiles. Column 3 gives cell 80 and column
                // 6 gives cell 83.
                kinds[7 * 11 + 3] = 2;
                kinds[7 * 11 + 6] = 9;
                pieceMaps[level][world] = kinds;
            }
        }
    }
}
