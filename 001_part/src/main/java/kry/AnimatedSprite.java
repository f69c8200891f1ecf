/*
 * A moving, frame-animated object. Each advance call moves it by dx, dy and steps its frame once
 * the current frame's duration has elapsed. isOutside and overlaps measure bounds from x, y using
 * the current frame's width and height taken from Gfx. draw either blits that frame or, when kind
 * is 4, draws a four-line beam. kind is copied from the constructor's frameCount argument, and the
 * value 4 forces a two-frame cycle. The static activeCount is shared by all instances and is
 * decremented by kind-4 sprites on each advance.
 */
package kry;
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
    private int[] frameSprites;
    private int[] frameDurations;
    /**
     * Index into frameSprites and frameDurations, kept within 0..frameCount-1 by advance.
     */
    private int frameIndex;
    private int frameCount;
    private boolean looping;
    public int x;
    public int y;
    public int dx;
    public int dy;
    /**
     * Time of the last frame change, in the same units as the time passed to advance; the
     * constructor takes its starting value.
     */
    private int lastFrameTime;
    public int damage;
    public static int activeCount = 0;
    /**
     * Set from the frameCount argument, so a caller asks for beam behaviour by passing 4 as
     * frameCount.
     */
    public int kind = 0;

    public AnimatedSprite(int x, int y, int dx, int dy, int damage, int frameCount, int[] frameSprites, int[] frameDurations, boolean looping, int lastFrameTime) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.frameSprites = frameSprites;
        this.frameDurations = frameDurations;
        this.damage = damage;
        this.frameCount = frameCount;
        this.frameIndex = 0;
        this.looping = looping;
        this.lastFrameTime = lastFrameTime;
        this.kind = frameCount;
        // A beam keeps only frames 0 and 1, which draw uses to choose its colours.
        if (this.kind == 4) {
            this.frameCount = 2;
        }
    }

    /**
     * Movement happens on every call, even when frameDurations is null and the frame therefore
     * never changes.
     */
    public final void advance(int time) {
        x += dx;
        y += dy;
        if (kind == 4) {
            // Lowered once per advance call, not once per sprite, so a beam advanced five times
            // lowers activeCount by five.
            activeCount--;
        }
        if (frameDurations == null) {
            return;
        }
        // The step needs strictly more than the duration: with lastFrameTime 100 and duration 50,
        // time 150 keeps the frame and time 151 steps it. lastFrameTime is also reset when a
        // non-looping sprite is already on its last frame and cannot step.
        if (time - lastFrameTime > frameDurations[frameIndex]) {
            if (frameIndex < frameCount - 1) {
                frameIndex++;
            } else if (looping) {
                frameIndex = 0;
            }
            lastFrameTime = time;
        }
    }

    /**
     * True only when the sprite lies wholly past one screen edge. Left and top compare the far
     * edge against 0, and right and bottom compare x, y against the screen size. For example, x =
     * -30 with a width of 23 gives -7 < 0, so the sprite is outside.
     */
    public final boolean isOutside(GameScreen screen) {
        if (y + Gfx.frameHeight(frameSprites[frameIndex]) < 0) {
            return true;
        }
        if (y > screen.getHeight()) {
            return true;
        }
        if (x + Gfx.frameWidth(frameSprites[frameIndex]) < 0) {
            return true;
        }
        if (x > screen.getWidth()) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive box test of the current frame against the rectangle at (left, top) of size
     * w by h; touching edges count as overlap.
     */
    public final boolean overlaps(int left, int top, int w, int h) {
        // Example: a sprite at x 10 with width 23 spans 10..33, so a rectangle with left 33 still
        // passes the horizontal test because 33 >= 33.
        if (x <= left + w && x + Gfx.frameWidth(frameSprites[frameIndex]) >= left
                && y <= top + h && y + Gfx.frameHeight(frameSprites[frameIndex]) >= top) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g) {
        // Kind 4 is drawn as a beam of four parallel lines instead of a sprite
        if (kind == 4) {
            int color1 = 0;
            int color2 = 0;
            // Frame 0 draws two white lines and two blue lines; frame 1 draws all four lines
            // white.
            if (frameIndex == 0) {
                color1 = 0xFFFFFF;
                color2 = 0x0000FF;
            } else {
                color1 = 0xFFFFFF;
                color2 = 0xFFFFFF;
            }
            Point[] points = new Point[8];
            points[0] = new Point(this.x, this.y);
            // The beam runs eight velocity steps ahead, since dx << 3 is dx * 8. For example, dx
            // 2, dy 0 from (10, 5) ends at (26, 5).
            points[1] = new Point(this.x + (this.dx << 3), this.y + (this.dy << 3));
            // The side lines are offset perpendicular to the motion. Vertical motion shifts them
            // in x and horizontal motion shifts them in y. Same-sign diagonals shift them along
            // (-1, +1) and opposite-sign diagonals along (+1, +1). With dx and dy both 0 this
            // first branch is taken and every line is a single point.
            if (dx == 0) {
                points[2] = new Point(points[0].x + 1, points[0].y);
                points[3] = new Point(points[1].x + 1, points[1].y);
                points[4] = new Point(points[0].x - 1, points[0].y);
                points[5] = new Point(points[1].x - 1, points[1].y);
                points[6] = new Point(points[0].x + 2, points[0].y);
                points[7] = new Point(points[1].x + 2, points[1].y);
            } else if (dy == 0) {
                points[2] = new Point(points[0].x, points[0].y + 1);
                points[3] = new Point(points[1].x, points[1].y + 1);
                points[4] = new Point(points[0].x, points[0].y - 1);
                points[5] = new Point(points[1].x, points[1].y - 1);
                points[6] = new Point(points[0].x, points[0].y + 2);
                points[7] = new Point(points[1].x, points[1].y + 2);
            } else if (dx * dy > 0) {
                points[2] = new Point(points[0].x - 1, points[0].y + 1);
                points[3] = new Point(points[1].x - 1, points[1].y + 1);
                points[4] = new Point(points[0].x + 1, points[0].y - 1);
                points[5] = new Point(points[1].x + 1, points[1].y - 1);
                points[6] = new Point(points[0].x - 2, points[0].y + 2);
                points[7] = new Point(points[1].x - 2, points[1].y + 2);
            } else {
                points[2] = new Point(points[0].x + 1, points[0].y + 1);
                points[3] = new Point(points[1].x + 1, points[1].y + 1);
                points[4] = new Point(points[0].x - 1, points[0].y - 1);
                points[5] = new Point(points[1].x - 1, points[1].y - 1);
                points[6] = new Point(points[0].x + 2, points[0].y + 2);
                points[7] = new Point(points[1].x + 2, points[1].y + 2);
            }
            // The centre line and its +1 neighbour use color1; the -1 and +2 lines use color2.
            g.setColor(color1);
            g.drawLine(points[0].x, points[0].y, points[1].x, points[1].y);
            g.drawLine(points[2].x, points[2].y, points[3].x, points[3].y);
            g.setColor(color2);
            g.drawLine(points[4].x, points[4].y, points[5].x, points[5].y);
            g.drawLine(points[6].x, points[6].y, points[7].x, points[7].y);
            return;
        }
        // Other kinds draw the current frame's sprite id at x, y, the same corner that the bounds
        // tests measure from.
        Gfx.drawSprite(g, this.frameSprites[this.frameIndex], this.x, this.y, 0);
    }
}
