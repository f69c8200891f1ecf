package kry;

/**
 * A bonus left by a destroyed asteroid, or a bomb the player has set (kind 7). Kinds: 0 bomb,
 * 1 points, 2 shield, 3 teleport, 4 new gun, 5 life; value is the points or the shield time in
 * half seconds. A bonus vanishes after a while; a bomb goes off after its fuse.
 */
public final class Pickup extends Actor {
    public int kind;
    public int value;
    private int born;

    /**
     * Both are counted in the same units as tick: a bonus lasts 8000, a bomb waits 2000.
     */
    private static final int LIFETIME = 8000;
    private static final int FUSE = 2000;

    public Pickup(int kind, int value, int x, int y, int frameCount, int[] frames, int[] durations, boolean looping, boolean still, int tick, GameScreen screen) {
        super(x, y, frameCount, frames, durations, looping, still, tick, true, 0, screen);
        this.kind = kind;
        this.value = value;
        this.born = tick;
    }

    public boolean update(int tick) {
        if (kind == 7) {
            // The !removed test makes a bomb go off only once; without it the explosion and
            // onTouch would repeat on every later step.
            if (tick - born > FUSE && !removed) {
                removed = true;
                // Offsets by half the size difference, so the explosion is centred on the bomb.
                screen.spawnEffect(posX + (width - Gfx.frameWidth(Strings.explosionFrames[0])) / 2,
                        posY + (height - Gfx.frameHeight(Strings.explosionFrames[0])) / 2, Strings.explosionFrames);
                screen.onTouch(posX, posY);
            }
        } else if (tick - born > LIFETIME) {
            removed = true;
        }
        return super.update(tick);
    }
}
