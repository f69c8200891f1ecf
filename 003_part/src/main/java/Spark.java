import javax.microedition.lcdui.Graphics;

/**
 * One falling particle of the level's spark effect. It starts at a random place on the 240x320
 * screen, falls by 1 to maxSpeed pixels a step while drifting sideways, and comes back in at the
 * top once it has left the screen. The caller sets the colour before paint.
 */
public final class Spark {

    private int x;
    private int y;
    private int speed;
    private int drift;
    private final int maxSpeed;
    private final int size;

    public Spark(int maxSpeed, int size) {
        this.maxSpeed = maxSpeed;
        this.size = size;
        this.x = ProgressBar.randomUpTo(239);
        this.y = ProgressBar.randomUpTo(319);
        this.speed = ProgressBar.randomUpTo(maxSpeed - 1) + 1;
        // Drift is -1, 0 or 1 pixel a step, so a spark falls straight or slightly slanted.
        this.drift = ProgressBar.randomUpTo(2) - 1;
    }

    public final void update() {
        this.y += this.speed;
        this.x += this.drift;
        // Respawn only once fully gone: below the bottom, wholly past the left edge, or past the
        // right.
        if (this.y > 320 || this.x < -this.size || this.x > 240) {
            this.x = ProgressBar.randomUpTo(239);
            // Starting at -size puts the new spark just above the top, so it slides in instead of
            // popping up.
            this.y = -this.size;
            this.speed = ProgressBar.randomUpTo(this.maxSpeed - 1) + 1;
            this.drift = ProgressBar.randomUpTo(2) - 1;
        }
    }

    public final void paint(Graphics g) {
        g.fillRect(this.x, this.y, this.size, this.size);
    }
}
