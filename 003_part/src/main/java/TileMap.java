/*
 * Classifies tile ids by table lookup and draws a tile from one sheet laid out 10 tiles per row in
 * 22-pixel squares. Tiles land on the same grid as the player, shifted 1 pixel left and starting
 * at y 80. drawTile draws nothing until setTileImage has supplied the sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private  static  final byte[] specialIds = { 11, 12, 14, 15 };

    // First half holds tile ids, second half the tile each one maps to.
    private  static final byte[] tileTable = { 1, 2, 3, 4,5,
    	7, 8, 9, 10, 13, 16, 32, 33,
    	37, 21, 11, 11, 11,22, 14, 12, 12,
    	15, 13, 26, 39,
    	40, 36 };

    private static final byte[] climbableIds = { 6, 16, 26, 36, 37 };

    private static  Image tileImage;

   
    public static void setTileImage( Image image) {
        tileImage = image;
    }

  
    /**
     * Id n sits at sheet column (n - 1) % 10 and row (n - 1) / 10, so id 23 is at column 2, row 2.
     * The clip is set to the target cell and the whole sheet is drawn shifted so only that tile
     * shows; anchor 20 is TOP | LEFT.
     */
    public static void drawTile( Graphics g,
            byte tileId, int cellX, int cellY,
            int clipW, int clipH) {
        // Id 0 and ids above 40 draw nothing.
        if (tileImage == null || tileId == 0 || tileId > 40) {
            return;
        }
        byte index = (byte) (tileId - 1);
        int col = index % 10;
        int row = index / 10;
        g.setClip(cellX * 22 - 1,
                cellY * 22 + 80,
                22,
                22);
        g.drawImage(
                tileImage,
                cellX * 22 - col * 22 - 1,
                cellY * 22 - row * 22 + 80,
                20);
    }

 
    public static boolean isSpecialTile(int tileId) {
        for (int i = 0; i < specialIds.length; i++) {
            if (specialIds[i] == tileId) {
                return true;
            }
        }
        return false;
    }


    public static boolean isKnownTile(int tileId) {
        // Scans only the first half of the table, which holds the ids.
        for (int i = 0; i < tileTable.length / 2; i++) {
            if (tileTable[i] == tileId) {
                return true;
            }
        }
        return false;
    }

 
    public static boolean isClimbable(int tileId) {
        for (int i = 0; i < climbableIds.length; i++) {
            if (climbableIds[i] == tileId) {
                return true;
            }
        }
        return false;
    }

   
    /**
     * True for ids found neither among tileTable's ids nor in specialIds; climbable ids are not
     * checked.
     */
    public static boolean isPlainTile(int tileId) {
        if (isKnownTile(tileId)) {
            return false;
        }
        if (isSpecialTile(tileId)) {
            return false;
        }
        return true;
    }

  
    /**
     * The id at index i maps to the entry 14 places later, half the table's 28 entries; returns -1
     * when the id is absent.
     */
    public static byte mapTile(byte tileId) {
        for (int i = 0; i < tileTable.length / 2; i++) {
            if (tileTable[i] == tileId) {
                return tileTable[i + tileTable.length / 2];
            }
        }
        return -1;
    }
}
