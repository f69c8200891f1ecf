/**
 * The actors of the level scenes, each set up from its row of the actor programs by
 * LevelScene.initActor. Mode 0 is the player: the keys walk it over the tiles, fire jumps it off
 * solid ground and up or down climbs it on ladder tiles. It picks up the tiles that carry an extra
 * value, counts its steps, and once every pick-up is taken it starts the wait before the level's
 * countdown; standing on the exit tile 31 while the countdown runs finishes the level.
 * The other modes are the level's other actors, shown in their kind's own pose 5, and each one
 * that touches the player catches it, as the countdown running out does. Mode 5 follows its path
 * (the sequence of its spawn cell) unless frozen. Mode 2 walks at its speed under gravity and
 * turns at a wall, or once it is cursorX from where it started. Mode 3 spawns, while enabled,
 * counter actors in all of program target from pool cursorY, one every spawn interval, each where
 * it stands.
 */
public class Hero extends Actor {
    public static Actor shadowActor;
    public static Actor markerActor;
    // Walking and climbing speeds, gravity and the fastest fall, in world units per time unit.
    private static final int WALK_SPEED = 900;
    private static final int CLIMB_SPEED = 700;
    private static final int GRAVITY = 3;
    private static final int MAX_FALL = 2000;
    // Tile walk flags: 1 is a one-way platform (Scene.isWalkable), 4 a ladder, 8 a tile whose
    // weights in tileFlagsA and tileFlagsB push the hero.
    private static final int FLAG_LADDER = 4;
    private static final int FLAG_PUSH = 8;
    private static final int EXIT_TILE = 31;
    // The wait between the last pick-up and the start of the countdown.
    private static final int COUNTDOWN_DELAY = 1000;
    // Poses of the actor kinds: stand, walk, jump, climb and fall.
    private static final int POSE_STAND = 0;
    private static final int POSE_WALK = 1;
    private static final int POSE_JUMP = 2;
    private static final int POSE_CLIMB = 3;
    private static final int POSE_FALL = 4;
    private static final int POSE_OWN = 5;
    public int mode;
    public int phase;
    public int counter;
    public int cursorX;
    public int cursorY;
    public int bonus;
    public int speed;
    public int target;
    public int timer;
    public int isLeader;
    public int actionState;
    public int moveFlags;
    public int touchFlags;
    public int maxPushX;
    public int maxPushY;
    public int minPushX;
    public int minPushY;
    public int extraA;
    public int extraB;
    public short pendingItem;
    public boolean enabled;
    public boolean hidden;
    public boolean frozen;
    public boolean linked;
    public boolean blocked;
    /**
     * Starts at full speed, so the walk is WALK_SPEED until counters[4] sets a percentage.
     */
    private short speedPercent = 100;
    private boolean grounded;
    private int pose;
    private int facing;
    private int lastColumn;
    private int startX;

    /**
     * The walking speed in percent, from counters[4].
     */
    public final void setSpeedPercent(short value) {
        this.speedPercent = value;
    }

    /**
     * Tells whether tiles with these walk flags push the hero, so LevelScene keeps their weights
     * in maxPushX/Y and minPushX/Y.
     */
    public final boolean hasFlag(byte flags) {
        return (flags & FLAG_PUSH) != 0;
    }

    public final void setCoord(int value, int axis) {
        this.setAxisPosition(value, axis);
    }

    public boolean isPlayer() {
        return this.mode == 0;
    }

    /**
     * Runs from resetAt when the level places the actor. The player stays in the scene after it
     * dies, so the scene's focus reloads the level.
     */
    protected void onInit() {
        this.grounded = false;
        this.blocked = false;
        this.pendingItem = 0;
        this.clearWeights();
        // Seeding from the spawn column keeps the first commitPosition from counting a step the
        // player never took.
        this.lastColumn = this.position[0] / Scene.tileWidth;
        this.registered = this.isPlayer();
        this.pose = this.isPlayer() ? POSE_STAND : POSE_OWN;
        this.facing = 0;
        this.forceState(this.pose, this.facing);
        this.startX = this.position[0];
        if (this.mode == 5) {
            this.saveAnchor();
            this.setSequence(this.sequence, 0);
        }
    }

    /**
     * Runs on every tick while the actor is alive: the keys set the player's velocity for this
     * tick. The weights and flags are those of the last collision pass.
     */
    protected void onFirstTick(long time, long delta) {
        if (!this.isPlayer()) {
            this.moveActor(time, delta);
            return;
        }
        // A finished player ignores the keys, and onTickHook holds its velocity at zero.
        if (this.blocked) {
            return;
        }
        int keys = Engine.pressedKeys;
        boolean onLadder = (this.moveFlags & FLAG_LADDER) != 0;
        // Belt and other push weights from the last collision pass come first, so walking adds to
        // them. With both left and right held they cancel, and the hero faces right.
        int vx = this.maxPushX + this.minPushX;
        if ((keys & 4) != 0) {
            // Multiplying before dividing keeps the percentage exact: at 50 percent the walk is
            // 900 * 50 / 100 = 450.
            vx -= WALK_SPEED * this.speedPercent / 100;
            this.facing = 1;
        }
        if ((keys & 8) != 0) {
            vx += WALK_SPEED * this.speedPercent / 100;
            this.facing = 0;
        }
        this.setVx(vx);
        int vy = this.getVy();
        // A jump is allowed from the ground or from a ladder. With cursorY 12 the take-off speed
        // is 1200.
        if ((Engine.heldKeys & 0x10) != 0 && (this.grounded || onLadder)) {
            // cursorY is the jump speed of the program, in tens of units
            vy = this.cursorY * 100;
        } else if (onLadder) {
            // On a ladder there is no gravity, so the hero stays put unless up or down is held.
            vy = 0;
            if ((keys & 1) != 0) {
                vy = CLIMB_SPEED;
            } else if ((keys & 2) != 0) {
                vy = -CLIMB_SPEED;
            }
        } else {
            // Gravity is per time unit. A 50-unit tick takes 150 off vy, and the result is held at
            // -2000.
            vy -= (int) (GRAVITY * delta);
            if (vy < -MAX_FALL) {
                vy = -MAX_FALL;
            }
        }
        // The push is added after the fall cap, so a downward push can carry the hero past
        // MAX_FALL.
        vy += this.maxPushY + this.minPushY;
        this.setVy(vy);
        int nextPose = POSE_STAND;
        if (onLadder && !this.grounded) {
            nextPose = POSE_CLIMB;
        } else if (!this.grounded && vy > 0) {
            nextPose = POSE_JUMP;
        } else if (!this.grounded && vy < -GRAVITY * 2 * (int) delta) {
            nextPose = POSE_FALL;
        } else if (vx != 0) {
            nextPose = POSE_WALK;
        }
        // The state is forced only on a change of pose, so an animation is not restarted on every
        // tick.
        if (nextPose != this.pose) {
            this.pose = nextPose;
            this.forceState(this.pose, this.facing);
        }
        // The next collision pass has to set these again; if they stayed, the hero would stay
        // grounded or keep being pushed after leaving the tile.
        this.grounded = false;
        this.clearWeights();
    }

    private void moveActor(long time, long delta) {
        switch (this.mode) {
        case 5:
            if (!this.frozen && paths != null) {
                this.advanceFrame();
                this.applyDrag();
            }
            break;
        case 2:
            int away = this.position[0] - this.startX;
            // The hero turns only while it is still heading away from its start, otherwise it
            // would flip on every tick past the limit. A cursorX of 0 leaves the walls as the only
            // place it turns.
            if (this.cursorX > 0 && Math.abs(away) >= this.cursorX && (away > 0) == (this.facing == 0)) {
                this.facing = 1 - this.facing;
            }
            this.setVx(this.facing == 0 ? this.speed : -this.speed);
            this.setVy(Math.max(this.getVy() - (int) (GRAVITY * delta), -MAX_FALL));
            break;
        case 3:
            // counter is the number of spawns left; each spawn lowers it until the spawner stops.
            if (this.enabled && this.counter > 0 && time > this.nextSpawnTime) {
                this.spawnChildren(time, this.cursorY, this.target);
                --this.counter;
            }
            break;
        }
    }

    /**
     * A spawned actor starts where its spawner stands.
     */
    protected void onAttached(Actor child) {
        child.resetAt(this.position[0], this.position[1]);
    }

    /**
     * Any other actor that touches the player catches it.
     */
    protected void onCollision(Actor other, long time, long delta) {
        if (!this.isPlayer() && other.isPlayer()) {
            // A set firstTickTime is what marks the player as caught; onTickHook and
            // commitPosition test for it.
            other.markFirstTick(time);
        }
    }

    /**
     * A dead or finished player no longer moves.
     */
    protected void onTickHook(long time) {
        if (this.isPlayer() && (this.firstTickTime != -1L || this.blocked)) {
            this.setVx(0);
            this.setVy(0);
        }
    }

    /**
     * Landing on a tile grounds the player; a hit from either side on y stops its fall or its
     * jump. A walker turns away from a wall it hits.
     */
    public void onTileHit(int hitType, long time, int direction, int axis) {
        super.onTileHit(hitType, time, direction, axis);
        if (axis == 0 && this.mode == 2) {
            // A wall hit on the right (direction > 0) turns the walker left (facing 1), and a hit
            // on the left turns it right.
            this.facing = direction > 0 ? 1 : 0;
        }
        if (axis == 1) {
            // A negative direction is a hit from below, which is a landing. A hit on the head also
            // zeroes vy, which ends the jump.
            if (direction < 0) {
                this.grounded = true;
            }
            this.setVy(0);
        }
    }

    /**
     * After the collision passes the player takes a pick-up that it walks or jumps into in its
     * column, counts a step for every new column, and ends the level on the exit tile once the
     * countdown has started.
     */
    public void commitPosition(long time) {
        super.commitPosition(time);
        // Once the player is caught or has finished, it takes no pick-ups, steps or exits.
        if (!this.isPlayer() || this.blocked || this.firstTickTime != -1L) {
            return;
        }
        int column = this.position[0] / Scene.tileWidth;
        // Every change of column counts as a step, so walking back over a column counts it again.
        if (column != this.lastColumn) {
            this.lastColumn = column;
            scene.stepCount++;
        }
        this.pickUp(column);
        this.pendingItem = 0;
        int row = this.position[1] / Scene.tileHeight;
        // The position may lie outside the grid, so the row and column are checked before
        // indexing. The exit works only after the countdown has begun.
        if (LevelScene.firstStepTime != -1L && row >= 0 && row < Scene.tileGrid.length && column >= 0 && column < Scene.tileGrid[0].length && Scene.tileGrid[row][column] == EXIT_TILE) {
            // Blocking before advanceLevel keeps a later commit from advancing the level a second
            // time.
            this.blocked = true;
            scene.advanceLevel();
        }
    }

    /**
     * Clears the tile with an extra value in the player's column, from its feet up, and counts
     * it. The last one starts the wait before the countdown.
     */
    private void pickUp(int column) {
        // y grows upward here (a jump has vy > 0), so the low edge gives the lowest row that is
        // scanned.
        int bottom = this.getLeft(1) / Scene.tileHeight;
        int top = this.getRight(1) / Scene.tileHeight;
        for (int row = bottom; row <= top; ++row) {
            if (row >= 0 && row < Scene.tileGrid.length && column >= 0 && column < Scene.tileGrid[0].length && Scene.tileExtra[Scene.tileGrid[row][column]] != 0) {
                Scene.tileGrid[row][column] = 0;
                scene.computeTileResult(column, row);
                ++LevelScene.coinsCollected;
                LevelScene.flashStartTime = scene.timeNow;
                // The countdown wait starts only once, when the count reaches counters[2] and
                // neither the wait nor the countdown is running yet.
                if (LevelScene.coinsCollected >= EventScriptEngine.counters[2] && LevelScene.levelEndTimer == -1L && LevelScene.firstStepTime == -1L) {
                    LevelScene.levelEndDelay = COUNTDOWN_DELAY;
                    LevelScene.levelEndTimer = 0L;
                }
                // Only one pick-up is taken per commit; any others in the column are taken on
                // later commits.
                return;
            }
        }
    }

    private void clearWeights() {
        this.maxPushX = 0;
        this.maxPushY = 0;
        this.minPushX = 0;
        this.minPushY = 0;
        this.extraA = 0;
        this.extraB = 0;
    }
}
