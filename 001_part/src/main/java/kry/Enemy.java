package kry;

/**
 * An asteroid (kind 0 large, 1 medium, 2 small) or the boss (kind 3). An enemy that is not still
 * drifts in a random direction, smaller asteroids faster.
 */
public final class Enemy extends Actor {
    public byte kind;

    public Enemy(byte kind, int x, int y, int frameCount, int[] frames, int[] durations, boolean looping, boolean still, int tick, GameScreen screen) {
        this(kind, x, y, frameCount, frames, durations, looping, still, tick, 1, 0, screen);
    }

    public Enemy(byte kind, int x, int y, int frameCount, int[] frames, int[] durations, boolean looping, boolean still, int tick, int hp, int points, GameScreen screen) {
        super(x, y, frameCount, frames, durations, looping, still, tick, false, points, screen);
        this.kind = kind;
        this.hp = hp;
        if (!still) {
            // Large asteroids move at speed 1, medium at 2, small at 3 and the boss at 4.
            int speed = kind + 1;
            dx = screen.randomInt(-speed, speed);
            dy = screen.randomInt(-speed, speed);
            // A zero vector would leave a moving enemy standing, so it is sent right at full
            // speed.
            if (dx == 0 && dy == 0) {
                dx = speed;
            }
        }
    }
}
