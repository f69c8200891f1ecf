/*
 * Provides the shared base for scene objects whose position, base position, velocity and extent
 * are two-element arrays indexed by axis, 0 for x and 1 for y. Each update refreshes the script
 * status, handles first-tick timing and removal, and then moves the actor by velocity times delta.
 * resolveCollisions replays that move one axis at a time from basePosition and snaps against
 * blocking tiles, and commitPosition then makes the result the new base. paint skips actors far
 * outside the camera and draws through Engine.drawItem. Path following chains saveAnchor,
 * advanceFrame and applyDrag over the static paths table, and subclasses hook in through the empty
 * protected methods.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public static int globalCounter;
    /**
     * Level scene shared by every actor, set in the static initializer and used for removal,
     * spawning and focus.
     */
    protected static LevelScene scene;
    public short typeId;
    protected int spawnCount;
    protected long spawnInterval;
    /**
     * spawnChildren spawns only once the time passes this value.
     */
    protected long nextSpawnTime;
    public boolean moved;
    /**
     * Holds -1 until markFirstTick stores a time; update uses it to drive onFirstTick and the
     * delayed removal.
     */
    protected long firstTickTime;
    public boolean registered;
    public boolean free;
    protected long animTime;
    private static int instanceCount;
    /**
     * Tentative position for this frame; basePosition holds the last committed one that
     * resolveCollisions rewinds to.
     */
    protected int[] position;
    protected int[] basePosition;
    /**
     * Scratch copy of the moved position, used only inside resolveCollisions.
     */
    private int[] savedPosition;
    private int[] targetPosition;
    /**
     * Full width and height used for bounds and overlap tests; size is a separate span used only
     * by getMinPos and getMaxPos.
     */
    protected int[] extent;
    protected int[] size;
    public int[] velocity;
    public int angle;
    public int frame;
    public int[] offset;
    public int[] tile;
    public int[] centerTile;
    public int eventValue;
    /**
     * Drawing id passed to Engine.drawItem; it is -1 after resetAt.
     */
    protected int state;
    public int kind;
    /**
     * Direction of the last tile hit on each axis (-1 or 1), cleared to 0 at the start of each
     * axis check.
     */
    private int[] hitDirs;
    public boolean dirty;
    /**
     * Copied from EventScriptEngine.values on every update; a value of 3 makes update and paint
     * skip the actor.
     */
    public short status;
    private int startFrame;
    public boolean animating;
    private int extraState;
    /**
     * Per sequence, a list of (x, y) points that advanceFrame scales by 10000 and adds to the
     * anchor; pathSpeeds gives each sequence's value for frameDelay.
     */
    public static short[][][] paths;
    public static short[] pathSpeeds;
    public int sequence;
    /**
     * At the end of a path, 2 wraps to the first point, 1 stops advancing, and any other value
     * holds the last point.
     */
    private int loopMode;
    private int frameIndex;
    private int frameDelay;
    private int anchorX;
    private int anchorY;
    /**
     * Per-axis velocity that applyDrag applies while stepping is set.
     */
    public int[] moveStep;
    public boolean stepping;
    private int[] stepOrigin;
    private boolean stepStarted;
    private boolean frameAdvanced;
    /**
     * Static scratch values shared by all actors and written only by applyDrag, so they hold no
     * per-actor state between calls.
     */
    private static int distY;
    private static int distX;
    private static int stepX;
    private static int stepY;

    protected Actor() {
        this.spawnCount = 1;
        this.spawnInterval = 400;
        this.nextSpawnTime = 0;
        this.moved = false;
        this.registered = false;
        this.free = true;
        this.hitDirs = new int[]{0, 0};
        this.extraState = 0;
        this.loopMode = 0;
        this.frameDelay = 1000;
        this.moveStep = new int[2];
        this.stepOrigin = new int[2];
        this.stepStarted = false;
        this.frameAdvanced = false;
        instanceCount++;
        this.position = new int[2];
        this.basePosition = new int[2];
        this.offset = new int[2];
        this.tile = new int[2];
        this.centerTile = new int[2];
        this.savedPosition = new int[2];
        this.targetPosition = new int[2];
        this.extent = new int[2];
        this.size = new int[2];
        this.velocity = new int[2];
    }

    /**
     * Returns the actor to a fresh state at (x, y): base and target both equal the new position,
     * velocity is zero, the first-tick time is unset and spawn timing is cleared. onInit runs last
     * so subclasses see the reset values. For example, x = 45000 with a tile width of 15000 gives
     * offset[0] = 3.
     */
    public final void resetAt(int x, int y) {
        this.status = 0;
        this.state = -1;
        this.stepping = false;
        this.stepStarted = false;
        this.setAxisPosition(x, 0);
        this.setAxisPosition(y, 1);
        this.targetPosition[0] = x;
        this.targetPosition[1] = y;

        for (int axis = 0; axis < 2; ++axis) {
            this.offset[axis] = this.position[axis] / Scene.tileSize[axis];
        }

        this.setVelocity(0, 0);
        this.setVelocity(0, 1);
        this.moveStep[0] = 0;
        this.moveStep[1] = 0;
        this.firstTickTime = -1L;
        this.animTime = 0L;
        this.nextSpawnTime = 0L;
        this.spawnCount = 1;
        this.onInit();
    }

    /**
     * Writing both arrays makes this a jump, because the next resolveCollisions rewinds to this
     * point and not to the old one.
     */
    public final void setAxisPosition(int value, int axis) {
        this.position[axis] = value;
        this.basePosition[axis] = value;
    }

    /**
     * Overrides should call this so hitDirs stays current; a hit type of 99 starts the first-tick
     * timer.
     */
    public void onTileHit(int hitType, long time, int direction, int axis) {
        this.hitDirs[axis] = direction;
        if (hitType == 99) {
            this.markFirstTick(time);
        }

    }

    public final int getX() {
        return this.position[0];
    }

    public final int getY() {
        return this.position[1];
    }

    public final int getWidth() {
        return this.extent[0];
    }

    public final int getHeight() {
        return this.extent[1];
    }

    public final int getVx() {
        return this.velocity[0];
    }

    public final int getVy() {
        return this.velocity[1];
    }

    public final void setX(int value) {
        this.position[0] = value;
    }

    public final void setY(int value) {
        this.position[1] = value;
    }

    public final void setWidth(int value) {
        this.extent[0] = value;
    }

    public final void setHeight(int value) {
        this.extent[1] = value;
    }

    /**
     * Stores the value with its own sign; for example, -5 gives a magnitude of 5 and stores -5.
     */
    private void setVelocity(int value, int axis) {
        int magnitude = Math.abs(value);
        if (value > 0) {
            this.velocity[axis] = magnitude;
        } else {
            this.velocity[axis] = -magnitude;
        }

    }

    public final void setVx(int value) {
        this.setVelocity(value, 0);
    }

    public final void setVy(int value) {
        this.setVelocity(value, 1);
    }

    /**
     * resolveCollisions only ever sets moved, so this has to run before each collision pass or the
     * flag stays true.
     */
    public void resetMoved(long time, long delta) {
        this.moved = false;
    }

    public void commitPosition(long time) {
        for (int axis = 0; axis < 2; ++axis) {
            this.basePosition[axis] = this.position[axis];
        }

    }

    /**
     * The order matters: refresh status, stop on status 3, run the first-tick hook or the removal
     * check, then onTickHook, then movement. onFirstTick runs on every update until a first-tick
     * time is stored, not only once. An unregistered actor is removed once it is animating or 1000
     * time units have passed since its first tick, but it still moves during the frame in which it
     * is removed.
     */
    public final void update(long time, long delta) {
        if (this.typeId >= 0) {
            this.status = EventScriptEngine.values[this.typeId];
        }

        if (this.status == 3) {
            return;
        }

        if (this.firstTickTime == -1L) {
            this.onFirstTick(time, delta);
        } else if (this.animating || time - this.firstTickTime >= 1000L) {
            if (!this.registered) {
                scene.removeActor(this);
            }
        }

        this.onTickHook(time);
        this.applyVelocity(time, delta);
    }

    public final void addVelocity(int amount, int axis) {
        int[] velocities = this.velocity;
        velocities[axis] += amount;
    }

    /**
     * Velocity is applied per time unit; for example, vx 3 with delta 50 moves x by 150.
     */
    public void applyVelocity(long time, long delta) {
        for (int axis = 0; axis < 2; ++axis) {
            this.position[axis] += (int) (this.velocity[axis] * delta);
            this.dirty = true;
        }

    }

    /**
     * Rewinds both axes to the base position, then restores the moved coordinate one axis at a
     * time, x first, so the y test sees the already resolved x. A findBestAction result of 2 or
     * more counts as a hit. Returns the moved flag, which stays set until resetMoved clears it.
     */
    public final boolean resolveCollisions(long time) {
        for (int axis = 0; axis < 2; ++axis) {
            this.savedPosition[axis] = this.position[axis];
            this.position[axis] = this.basePosition[axis];
        }

        int startLevel = Scene.getInstance().levelIndex;

        for (int axis = 0; axis < 2; ++axis) {
            int previous = this.position[axis];
            this.position[axis] = this.savedPosition[axis];
            this.hitDirs[axis] = 0;
            int hitType;
            if ((hitType = scene.findBestAction(this, axis)) >= 2) {
                // A zero move counts as direction +1.
                int direction = this.position[axis] - previous < 0 ? -1 : 1;
                if (!this.isBlocked()) {
                    // snap against the edge of the blocking tile
                    this.position[axis] = (this.tile[axis] + (direction >= 0 ? 0 : 1)) * Scene.tileSize[axis] - direction * (this.extent[axis] / 2);
                }

                this.onTileHit(hitType, time, direction, axis);
                this.moved = true;
            }
        }

        // If the level index rose by more than one during this pass, it is clamped to a single
        // step and the starting level is recorded as previous.
        if (Scene.getInstance().levelIndex - startLevel > 1) {
            Scene.getInstance().levelIndex = startLevel + 1;
            Scene.getInstance().prevLevel = startLevel;
        }

        return this.moved;
    }

    public void paint(Graphics g, long delta) {
        if (this.typeId <= 0 || EventScriptEngine.values[this.typeId] != 3) {
            byte offscreen = 0;
            // The actor counts as offscreen when it lies more than 300000 beyond the camera
            // horizontally or 500000 vertically; offscreen it advances animTime by delta without
            // drawing.
            if (this.getRight(0) < Scene.cameraPos[0] - 300000) {
                offscreen = 1;
            } else if (this.getLeft(0) > Scene.getCameraEdge(0) + 300000) {
                offscreen = 1;
            } else if (this.getRight(1) < Scene.cameraPos[1] - 500000) {
                offscreen = 1;
            } else if (this.getLeft(1) > Scene.getCameraEdge(1) + 500000) {
                offscreen = 1;
            }

            if (offscreen != 0) {
                this.animTime += delta;
            } else {
                int screenX = Scene.toScreenX(this.position[0] + 0);
                int screenY = Scene.toScreenY(this.position[1] + 0);
                this.animTime += (long) Engine.frameDelta;
                long result = Engine.drawItem(g, Engine.frameDelta, this.state, screenX, screenY, this.animTime, this.animating);

                // States below 202 are always treated as finished, so they switch to startFrame on
                // their first onscreen draw.
                if (this.state < 202) {
                    result = -1L;
                }

                // This switch happens once: animating stays set, and from then on animTime is
                // driven by drawItem's return value.
                if (result < 0L && !this.animating) {
                    this.animating = true;
                    this.animTime = 0L;
                    this.state = this.startFrame;
                    this.animTime = Engine.drawItem(g, Engine.frameDelta, this.state, screenX, screenY, this.animTime, this.animating);
                }

            }
        }
    }

    public int getKind() {
        return 0;
    }

    public boolean canCollide(Actor other) {
        return true;
    }

    public boolean isSolid() {
        return true;
    }

    /**
     * The script state is applied both ways only when both actors have type ids and this actor's
     * canCollide allows it; the onCollision hooks on both sides always run.
     */
    public final void collideWith(Actor other, long time, long delta) {
        if (this.typeId >= 0 && other.typeId >= 0) {
            if (this.canCollide(other)) {
                EventScriptEngine.applyState(this.typeId, other.typeId);
                EventScriptEngine.applyState(other.typeId, this.typeId);
            }
        }

        this.onCollision(other, time, delta);
        other.onCollision(this, time, delta);
    }

    /**
     * Two boxes overlap when, on both axes, the distance between their centres is at most half
     * their summed spans. For example, spans 0..9 and 10..19 have centres 4 and 14, a distance of
     * 10, which exceeds (9+9)/2 = 9, so they do not overlap.
     */
    public final boolean overlaps(Actor other) {
        if (!this.canInteract(other)) {
            return false;
        } else {
            for (int axis = 0; axis < 2; ++axis) {
                if (Math.abs((this.getLeft(axis) + this.getRight(axis)) / 2 - (other.getLeft(axis) + other.getRight(axis)) / 2) > (this.getRight(axis) - this.getLeft(axis) + (other.getRight(axis) - other.getLeft(axis))) / 2) {
                    return false;
                }
            }

            return true;
        }
    }

    protected int getMinPos(int axis) {
        return this.position[axis] - this.size[axis] / 2;
    }

    /**
     * The bound is inclusive: min plus size minus one.
     */
    protected int getMaxPos(int axis) {
        return this.getMinPos(axis) + this.size[axis] - 1;
    }

    protected int getLeft(int axis) {
        return this.position[axis] - this.extent[axis] / 2;
    }

    protected final int getBaseLeft(int axis) {
        return this.basePosition[1] - this.extent[1] / 2;
    }

    /**
     * The bound is inclusive, so an extent of 10 starting at 0 ends at 9.
     */
    protected int getRight(int axis) {
        return this.getLeft(axis) + this.extent[axis] - 1;
    }

    /**
     * Only the first call records a time. A registered actor takes the scene focus, and when the
     * scene has no actor of this type id, the script state is applied against -1.
     */
    public void markFirstTick(long time) {
        if (this.firstTickTime != -1L) {
            return;
        }

        this.firstTickTime = time;
        if (this.registered) {
            scene.setFocus(this);
        }

        if (this.typeId >= 0 && !scene.hasActorOfKind(this.typeId)) {
            EventScriptEngine.applyState(this.typeId, (short) -1);
        }

    }

    /**
     * Two-level lookup: animGroups[kind][animation] gives an entry stored offset by 280, which
     * selects a second row, and index picks the frame from that row.
     */
    public final int lookupFrame(int animation, int index) {
        short[] row = Display.animGroups[this.kind];
        short entry = row[animation];
        row = Display.animGroups[entry - 280];
        int result = row[index];
        return result;
    }

    /**
     * The given state is drawn until drawItem reports completion, after which paint switches to
     * startFrame; a negative animation makes startFrame -1.
     */
    public final void setAnimation(int state, int animation, int index) {
        this.startFrame = animation >= 0 ? this.lookupFrame(animation, index) : -1;
        this.state = state;
        this.animTime = 0L;
        this.animating = false;
    }

    /**
     * Sets the frame directly and skips the startFrame handoff in paint; animTime restarts only
     * for animation 0.
     */
    public final void forceState(int animation, int index) {
        this.animating = true;
        this.state = this.lookupFrame(animation, index);
        if (animation == 0) {
            this.animTime = 0L;
        }

    }

    /**
     * Setting loopMode to 2 makes advanceFrame wrap this sequence back to its first point.
     */
    public final void setSequence(int seq, int extra) {
        this.sequence = seq;
        this.loopMode = 2;
    }

    /**
     * Call this before following a path: points are offsets from this anchor, and the path starts
     * at point 0.
     */
    protected final void saveAnchor() {
        this.anchorX = this.position[0];
        this.anchorY = this.position[1];
        this.frameIndex = 0;
        this.frameAdvanced = false;
    }

    /**
     * Moves to the next point only if applyDrag has flagged arrival since the last call. The
     * target is the point times 10000 plus the anchor; for example, point (3, -2) with anchor
     * (50000, 80000) gives (80000, 60000). With loopMode 1 past the end it returns early and
     * leaves the old target.
     */
    protected final void advanceFrame() {
        this.stepStarted = true;
        if (this.frameAdvanced) {
            ++this.frameIndex;
            this.frameAdvanced = false;
        }

        short[] point;
        if (this.frameIndex >= paths[this.sequence].length) {
            if (this.loopMode == 1) {
                return;
            }

            if (this.loopMode == 2) {
                this.frameIndex = 0;
                point = paths[this.sequence][0];
            } else {
                point = paths[this.sequence][paths[this.sequence].length - 1];
            }
        } else {
            point = paths[this.sequence][this.frameIndex];
        }

        int[] target = new int[2];
        target[0] = point[0];
        target[1] = point[1];
        this.frameDelay = pathSpeeds[this.sequence];
        target[0] *= 10000;
        target[0] += this.anchorX;
        target[1] *= 10000;
        target[1] += this.anchorY;
        this.frameAdvanced = false;
        this.stepOrigin[0] = target[0];
        this.stepOrigin[1] = target[1];
    }

    /**
     * Steers toward stepOrigin once advanceFrame has run. total is twice distX, so the far-range x
     * step is half of frameDelay, pointing toward the target; for example, frameDelay 400 with dx
     * 40000 gives -200. An axis within 40000 that is still moving away from the target snaps to
     * it. Within 20000 on x, the velocity is halved and arrival is flagged for advanceFrame.
     */
    protected final void applyDrag() {
        if (this.stepStarted) {
            int dx = this.position[0] - this.stepOrigin[0];
            int dy = this.position[1] - this.stepOrigin[1];
            int speed = this.frameDelay;
            int dyCopy = dy;
            int dxCopy = dx;
            distX = Math.abs(dx);
            distY = Math.abs(dyCopy);
            long total = distX + Math.max(distX, 0L);
            stepX = 0;
            if (total != 0L) {
                stepX = (int) ((long) speed * (long) distX / total) * (dxCopy > 0 ? -1 : 1);
            }

            stepY = 0;
            if (distX < 40000 && dx * this.velocity[0] > 0) {
                this.position[0] = this.stepOrigin[0];
                this.basePosition[0] = this.stepOrigin[0];
                distX = 0;
            }

            if (distY < 40000 && dy * this.velocity[1] > 0) {
                this.position[1] = this.stepOrigin[1];
                this.basePosition[1] = this.stepOrigin[1];
                distY = 0;
            }

            if (distX < 20000) {
                this.moveStep[0] = this.velocity[0] / 2;
                this.moveStep[1] = this.velocity[1] / 2;
                this.frameAdvanced = true;
            } else {
                dxCopy = stepX;
                dyCopy = stepY;
                this.moveStep[0] = dxCopy + (int) Scene.randomRange(0L, 0L);
                this.moveStep[1] = dyCopy + (int) Scene.randomRange(0L, 0L);
            }

            this.stepping = true;
        }

        // After stepping starts, velocity is overwritten with moveStep on every call.
        if (this.stepping) {
            for (int axis = 0; axis < 2; ++axis) {
                this.setVelocity(this.moveStep[axis], axis);
            }
        }

    }

    /**
     * Spawns spawnCount children once the time passes nextSpawnTime. onAttached runs before
     * addActor, so the child is set up before the scene holds it. A null from spawnActor aborts
     * with a RuntimeException.
     */
    protected void spawnChildren(long time, int type, int variant) {
        if (time > this.nextSpawnTime) {
            for (int i = 0; i < this.spawnCount; ++i) {
                Actor child;
                if ((child = scene.spawnActor(type, variant, false)) == null) {
                    throw new RuntimeException("too many actors used");
                }

                this.onAttached(child);
                scene.addActor(child);
                this.nextSpawnTime = time + this.spawnInterval;
            }
        }

    }

    protected void onInit() {
    }

    protected boolean isBlocked() {
        return false;
    }

    protected void onAttached(Actor child) {
    }

    protected void onFirstTick(long time, long delta) {
    }

    protected void onTickHook(long time) {
    }

    protected void onCollision(Actor other, long time, long delta) {
    }

    public boolean canPass(Actor other) {
        return false;
    }

    public boolean isPlayer() {
        return false;
    }

    public boolean isActive() {
        return true;
    }

    /**
     * Uses the same status test that paint uses to decide whether to draw.
     */
    public boolean isVisible() {
        return this.typeId <= (short) 0 || EventScriptEngine.values[this.typeId] != 3;
    }

    public boolean canInteract(Actor other) {
        return true;
    }

    static {
        // Runs when the class loads, so Scene.getInstance must already return a LevelScene or the
        // cast throws ClassCastException.
        scene = (LevelScene) Scene.getInstance();
    }
}
