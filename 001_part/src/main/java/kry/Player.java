package kry;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's ship. It always stands at the middle of the screen; posX and posY are that point in
 * the world, which wraps round. facing counts the eight directions clockwise from 0 (up). The
 * speed is kept in sixteenths of a pixel per step.
 */
public final class Player {
    public static int lives;

    public int posX;
    public int posY;
    public int width;
    public int height;
    public int score;
    public int level;
    public int totalScore;
    public int energy;
    public int facing;
    public int fireDelay;
    public int shotDelay;
    public boolean hasShield;
    public boolean hasBomb;
    public boolean active;
    public boolean thrusting;

    /**
     * Direction unit vectors in sixteenths of a pixel. Straight is 16 and diagonal 11 (about 16
     * divided by the square root of two), so thrust is nearly equal in all eight directions.
     */
    private static final int[] DIR_X = {0, 11, 16, 11, 0, -11, -16, -11};
    private static final int[] DIR_Y = {-16, -11, 0, 11, 16, 11, 0, -11};
    private static final int[] SHOT_DURATIONS = {100, 100, 100};
    private static final int ACCEL = 3;
    private static final int MAX_SPEED = 96;
    private static final int SHOT_SPEED = 8;

    private final int startX;
    private final int startY;
    private final int frameCount;
    private final int[] thrustFrames;
    private final int[][] shotFrames;
    private final int[][] shipFrames;
    private final int frameDuration;
    private final int maxEnergy;
    private final GameScreen screen;
    private int frameIndex;
    private int lastFrameTime;
    private int lastTick;
    private int lastShotTick;
    private int speedX;
    private int speedY;
    private int fracX;
    private int fracY;
    private int gun;
    private int teleports;
    private int shieldEnd;

    public Player(int x, int y, int frameCount, int[] thrustFrames, int[][] shotFrames, int[][] shipFrames, int frameDuration, int maxEnergy, GameScreen screen) {
        this.startX = x;
        this.startY = y;
        this.frameCount = frameCount;
        this.thrustFrames = thrustFrames;
        this.shotFrames = shotFrames;
        this.shipFrames = shipFrames;
        this.frameDuration = frameDuration;
        this.maxEnergy = maxEnergy;
        this.screen = screen;
        // A new game starts at level 1; the saved game at the level reached, with its total.
        this.level = Strings.savedLevel;
        this.totalScore = Strings.totalScore;
        // lives is static and goes back to 3 each time a Player is built.
        lives = 3;
        reset(0, false);
    }

    /**
     * Restores energy. At a level's start the ship goes back to its start point, facing up and
     * standing still; on a respawn it stays where it was, shielded for a moment.
     */
    public void reset(int tick, boolean respawn) {
        energy = maxEnergy;
        active = true;
        thrusting = false;
        shotDelay = 0;
        speedX = speedY = fracX = fracY = 0;
        lastShotTick = 0;
        lastFrameTime = tick;
        if (respawn) {
            hasShield = true;
            // The respawn shield lasts four frame durations from the respawn tick.
            shieldEnd = tick + frameDuration * 4;
        } else {
            posX = startX;
            posY = startY;
            facing = 0;
            hasShield = false;
        }
        setSize();
    }

    /**
     * Turns on a left or right press, speeds up along the facing while thrust is held, brakes
     * while down is held and otherwise drifts, slowly losing speed.
     */
    public void updateMovement() {
        if (screen.leftHeld) {
            // Adding 7 modulo 8 turns one step anticlockwise without going negative: facing 0
            // becomes 7.
            facing = (facing + 7) % 8;
        } else if (screen.rightHeld) {
            facing = (facing + 1) % 8;
        }
        thrusting = screen.upHeld;
        if (screen.upHeld) {
            // With ACCEL 3, straight thrust adds 16 * 3 / 16 = 3 sixteenths per step; diagonal
            // thrust adds 11 * 3 / 16 = 2 after integer division.
            speedX += DIR_X[facing] * ACCEL / 16;
            speedY += DIR_Y[facing] * ACCEL / 16;
            // The cap measures |x| + |y|, not true length, and scales both parts so the heading is
            // kept: 80 and 40 (sum 120) become 64 and 32.
            int speed = Math.abs(speedX) + Math.abs(speedY);
            if (speed > MAX_SPEED) {
                speedX = speedX * MAX_SPEED / speed;
                speedY = speedY * MAX_SPEED / speed;
            }
        } else if (screen.downHeld) {
            // Braking keeps three quarters of the speed each step.
            speedX = speedX * 3 / 4;
            speedY = speedY * 3 / 4;
        } else {
            // Drift loses 1/32 per step, but speeds below 32 in size divide to 0 and never decay
            // this way.
            speedX -= speedX / 32;
            speedY -= speedY / 32;
        }
        // Sub-pixel motion builds up in fracX and fracY, so slow speeds still move; only whole
        // pixels reach the position. Division and % truncate toward zero, so fracX -20 moves -1
        // pixel and keeps -4.
        fracX += speedX;
        fracY += speedY;
        posX = Actor.wrap(posX + fracX / 16, screen.worldWidth);
        posY = Actor.wrap(posY + fracY / 16, screen.worldHeight);
        fracX %= 16;
        fracY %= 16;
        setSize();
    }

    /** Steps the ship's animation and ends a shield whose time is over. */
    public void update(int tick) {
        lastTick = tick;
        // Also steps when tick has gone below lastFrameTime, so a clock that starts over does not
        // stall the animation.
        if (tick - lastFrameTime > frameDuration || tick < lastFrameTime) {
            frameIndex = (frameIndex + 1) % frameCount;
            lastFrameTime = tick;
        }
        if (hasShield && tick > shieldEnd) {
            hasShield = false;
        }
    }

    /**
     * Fires one shot of the current gun along the facing, at most once per fireDelay; a press
     * also queues the follow-up shots that come while fire stays held. True when a shot left.
     */
    public boolean fire(Vector bullets, int tick, boolean press) {
        // A lastShotTick of 0 means no shot yet, so the first shot is never held back; a tick
        // below lastShotTick also lets the shot go.
        if (!active || (tick - lastShotTick < fireDelay && tick >= lastShotTick && lastShotTick != 0)) {
            return false;
        }
        // Guns 0 and 1 have their own shot frames, and guns 2 and 3 share set 2. The kind is 2 for
        // the first two guns and gun + 1 (3 or 4) after.
        int[] frames = shotFrames[gun < 2 ? gun : 2];
        int kind = gun < 2 ? 2 : gun + 1;
        // The shot starts centred on the screen middle, where the ship always is.
        int x = BaseScreen.displayWidth / 2 - Gfx.frameWidth(frames[0]) / 2;
        int y = BaseScreen.displayHeight / 2 - Gfx.frameHeight(frames[0]) / 2;
        // At SHOT_SPEED 8 a shot moves 16 * 8 / 16 = 8 pixels straight or 11 * 8 / 16 = 5 on a
        // diagonal each step.
        bullets.addElement(new AnimatedSprite(x, y, DIR_X[facing] * SHOT_SPEED / 16, DIR_Y[facing] * SHOT_SPEED / 16,
                gun + 1, kind, frames, SHOT_DURATIONS, true, tick));
        lastShotTick = tick;
        if (press) {
            // Only a press sets shotDelay; shots fired while fire stays held leave it as it is.
            shotDelay = 3;
        }
        return true;
    }

    /** Teleports to a random point of the world, if a teleport has been collected. */
    public void teleport(int tick) {
        if (!active || teleports <= 0) {
            return;
        }
        teleports--;
        posX = screen.randomInt(0, screen.worldWidth - 1);
        posY = screen.randomInt(0, screen.worldHeight - 1);
        speedX = speedY = 0;
        // The spark is centred on the new position.
        screen.spawnEffect(posX - Gfx.frameWidth(Strings.sparkFrames[0]) / 2, posY - Gfx.frameHeight(Strings.sparkFrames[0]) / 2, Strings.sparkFrames);
    }

    public void addScore(int points) {
        score += points;
        totalScore += points;
    }

    /** Box test of the ship, at the middle of the screen, against a screen box; a lost ship touches nothing. */
    public boolean overlaps(int left, int top, int w, int h) {
        int x = (BaseScreen.displayWidth - width) / 2;
        int y = (BaseScreen.displayHeight - height) / 2;
        // Edges that only touch count as overlap, because the tests use <= and >=.
        return active && x <= left + w && x + width >= left && y <= top + h && y + height >= top;
    }

    /** Contact damage; a shield blocks it. True when the energy has run out. */
    public boolean hit(int damage) {
        if (!active || hasShield) {
            return false;
        }
        energy -= damage;
        // Clamped at 0. Any later hit while active and unshielded returns true again.
        if (energy <= 0) {
            energy = 0;
            return true;
        }
        return false;
    }

    public void collect(Pickup p) {
        // A bomb the player set (kind 7) cannot be picked up. A pickup is marked removed at the
        // end, so it pays out only once.
        if (!active || p.removed || p.kind == 7) {
            return;
        }
        switch (p.kind) {
            case 0:
                hasBomb = true;
                break;
            case 1:
                addScore(p.value);
                break;
            case 2:
                hasShield = true;
                // Shield time counts from the last tick update saw; value is in half seconds, so 6
                // gives lastTick + 3000.
                shieldEnd = lastTick + p.value * 500;
                break;
            case 3:
                teleports++;
                break;
            case 4:
                // The gun stops at 3 and lives at 9; a pickup past the cap is still used up.
                if (gun < 3) gun++;
                break;
            case 5:
                if (lives < 9) lives++;
                break;
            default:
                break;
        }
        p.removed = true;
    }

    public void draw(Graphics g) {
        if (!active) {
            return;
        }
        int cx = BaseScreen.displayWidth / 2;
        int cy = BaseScreen.displayHeight / 2;
        if (thrusting) {
            int t = thrustFrames[facing];
            // The flame sits opposite the facing at 19/16 of the unit vector: 19 pixels straight,
            // 11 * 19 / 16 = 13 on a diagonal.
            Gfx.drawSprite(g, t, cx - DIR_X[facing] * 19 / 16 - Gfx.frameWidth(t) / 2, cy - DIR_Y[facing] * 19 / 16 - Gfx.frameHeight(t) / 2, 0);
        }
        Gfx.drawSprite(g, shipFrames[facing][frameIndex], cx - width / 2, cy - height / 2, 0);
        if (hasShield) {
            g.setColor(0x00B5FD);
            g.drawArc(cx - 24, cy - 24, 48, 48, 0, 360);
        }
    }

    /**
     * Size follows the current frame, so overlaps and draw centre the ship by the frame in use.
     */
    private void setSize() {
        width = Gfx.frameWidth(shipFrames[facing][frameIndex]);
        height = Gfx.frameHeight(shipFrames[facing][frameIndex]);
    }
}
