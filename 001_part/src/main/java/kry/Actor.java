package kry;

import javax.microedition.lcdui.Graphics;

/**
 * A frame-animated object of the wrapping world: asteroids and the boss (Enemy), pickups and
 * bombs (Pickup) and the short explosion effects. posX and posY are world coordinates; the box
 * fields hold where the current frame stands on the screen, as left, top, width and height,
 * which is how AnimatedSprite.overlaps and Player.overlaps take a box.
 */
public class Actor {
    /**
     * World x of the object; the on-screen box is kept in boxLeft and boxTop.
     */
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int points;
    public boolean removed;
    public int boxLeft;
    public int boxTop;
    public int boxWidth;
    public int boxHeight;

    protected int[] frames;
    protected int[] durations;
    protected int frameCount;
    protected int frameIndex;
    protected boolean looping;
    protected boolean still;
    protected int lastFrameTime;
    protected int hp = 1;
    protected int dx;
    protected int dy;
    protected GameScreen screen;
    private boolean collectible;

    /**
     * collectible marks an object that can not be shot, only collected (the pickups); still marks
     * one that never moves.
     */
    public Actor(int x, int y, int frameCount, int[] frames, int[] durations, boolean looping, boolean still, int tick, boolean collectible, int points, GameScreen screen) {
        this.posX = x;
        this.posY = y;
        this.frameCount = frameCount;
        this.frames = frames;
        this.durations = durations;
        this.looping = looping;
        this.still = still;
        this.lastFrameTime = tick;
        this.collectible = collectible;
        this.points = points;
        this.screen = screen;
        this.width = Gfx.frameWidth(frames[0]);
        this.height = Gfx.frameHeight(frames[0]);
        placeBox();
    }

    /** True for the objects that are collected rather than shot. */
    public boolean isCollectible() {
        return collectible;
    }

    /** Takes damage; true once no hit points remain. */
    public boolean hit(int damage) {
        // hp can drop below zero, and every later hit also returns true.
        hp -= damage;
        return hp <= 0;
    }

    /**
     * Moves by one step, wrapping around the world, and steps the animation once the current
     * frame's duration has passed; true once a non-looping animation has shown its last frame.
     */
    public boolean update(int tick) {
        boolean over = false;
        if (dx != 0 || dy != 0) {
            posX = wrap(posX + dx, screen.worldWidth);
            posY = wrap(posY + dy, screen.worldHeight);
        }
        // With no duration table the object still moves but never changes frame. The test is
        // strict, so a duration of 100 from tick 1000 changes frame at 1101. A non-looping
        // animation stays on its last frame and reports over again after each further duration.
        if (durations != null && tick - lastFrameTime > durations[frameIndex]) {
            if (frameIndex < frameCount - 1) {
                frameIndex++;
            } else if (looping) {
                frameIndex = 0;
            } else {
                over = true;
            }
            lastFrameTime = tick;
        }
        // Frames may differ in size, so the box is remeasured on every step.
        width = Gfx.frameWidth(frames[frameIndex]);
        height = Gfx.frameHeight(frames[frameIndex]);
        placeBox();
        return over;
    }

    /** One step of the menu's background scene, seen through a view in the middle of its world. */
    public boolean animate(int tick, GameScreen screen) {
        this.screen = screen;
        boolean over = update(tick);
        // Overrides the box placeBox set, using a view centred in the world: a world 320 wide on a
        // 240 display starts the view at 40.
        boxLeft = screenPos(posX - (screen.worldWidth - BaseScreen.displayWidth) / 2, width, screen.worldWidth);
        boxTop = screenPos(posY - (screen.worldHeight - BaseScreen.displayHeight) / 2, height, screen.worldHeight);
        return over;
    }

    public void draw(Graphics g) {
        // Boxes wholly off the display are skipped; one that only touches an edge is still drawn.
        if (boxLeft + boxWidth < 0 || boxTop + boxHeight < 0 || boxLeft > BaseScreen.displayWidth || boxTop > BaseScreen.displayHeight) {
            return;
        }
        Gfx.drawSprite(g, frames[frameIndex], boxLeft, boxTop, 0);
    }

    /**
     * Screen position relative to the screen's view, taken round the world so that an object just
     * past the world's right or bottom edge shows left of or above the view.
     */
    protected final void placeBox() {
        boxLeft = screenPos(posX - screen.viewX, width, screen.worldWidth);
        boxTop = screenPos(posY - screen.viewY, height, screen.worldHeight);
        boxWidth = width;
        boxHeight = height;
    }

    private static int screenPos(int d, int size, int world) {
        if (world <= 0) {
            return d;
        }
        // Keeps the result in [-size, world - size): with world 320 and size 20, d = 310 gives
        // wrap(330) - 20 = -10, so the object shows at the left edge.
        return wrap(d + size, world) - size;
    }

    static int wrap(int v, int world) {
        if (world <= 0) {
            return v;
        }
        // Java's % keeps the sign of v, so -5 % 320 is -5 and is lifted to 315. A world size of
        // zero or less means no wrapping.
        v %= world;
        return v < 0 ? v + world : v;
    }
}
