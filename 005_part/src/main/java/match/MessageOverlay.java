package match;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key prompt drawn over the bottom corners of the screen: the left key selects (GAME_A),
 * the right one goes back (GAME_B).
 */
public final class MessageOverlay {

    private MessageOverlay() {
    }

    public static void draw(Graphics g, boolean select, boolean back) {
        // Text bottoms sit 2 px above the screen's bottom edge; each black box adds 2 px beside
        // the text and reaches down to the edge.
        int y = GameCanvas.screenHeight - 2;
        int h = GameUtil.font.getHeight();

        if (select) {
            g.setColor(0);
            g.fillRect(0, y - h, GameUtil.font.stringWidth(GameUtil.texts[15]) + 4, h + 2);
            // 16777215 is 0xFFFFFF: white text on the black box.
            g.setColor(16777215);
            g.drawString(GameUtil.texts[15], 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (back) {
            int w = GameUtil.font.stringWidth(GameUtil.texts[16]) + 4;
            g.setColor(0);
            g.fillRect(GameCanvas.screenWidth - w, y - h, w, h + 2);
            g.setColor(16777215);
            g.drawString(GameUtil.texts[16], GameCanvas.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }
}
