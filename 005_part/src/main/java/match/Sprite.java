package match;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames side by side in one image, as read from a .s2 file by ResourceLoader.
 */
public final class Sprite {

    /** [0] frame count, [1] strip width, [2] frame width, [3] frame height. */
    public final short[] size;

    private final Image image;

    Sprite(Image image, int frames) {
        this.image = image;
        // The frame width rounds down: a 100-pixel strip of 3 frames gives 33-pixel frames.
        size = new short[] {(short) frames, (short) image.getWidth(),
                (short) (image.getWidth() / frames), (short) image.getHeight()};
    }

    /** Draws frame (counted from 1) with its top left corner at x, y, mirrored left to right if asked. */
    public void draw(Graphics g, int x, int y, int frame, boolean mirror) {
        // Frames count from 1: frame 3 starts at 2 × frame width.
        g.drawRegion(image, (frame - 1) * size[2], 0, size[2], size[3],
                mirror ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
