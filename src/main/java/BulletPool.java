import javax.microedition.lcdui.Graphics;

/**
 * Central object pool for all transient world entities.
 *
 * <p>All entities are stored in a flat parallel-array pool of
 * {@link #MAX_SIZE} slots. Each slot holds a type tag, position,
 * velocity, direction, damage, lifetime, frame counter, size and
 * color.</p>
 *
 * <p>Difficulty-dependent values ({@link #speedScale},
 * {@link #turnScale}, {@link #rangeDivisor}, {@link #maxTurnStep})
 * are recalculated by {@link #setDifficulty(int)}.</p>
 */
public final class BulletPool {

    // --- Pool state and cursor --------------------------------------------

    /** Current number of live entries in the pool. */
    public static int count;

    /** Single-element buffer used when saving/loading {@link #count}. */
    private static int[] ivar = new int[1];

    /** Last slot reused when the pool is full and overwriting. */
    private static int ringIndex = 0;

    /** Maximum number of pool slots. */
    private static final int MAX_SIZE = 192;

    // -- Speed constants ----------------------------------------------------

    /** Base bullet speed before difficulty scaling, in fixed-point. */
    public final static int GUN_SPEED = GameScreen2.toFixed(18);

    /** Base speed of type 4 entries before difficulty scaling, in
     *  fixed-point. */
    public static final int SEEK_SPEED = GameScreen2.toFixed(30);

    // -- Pool parallel arrays (indexed 0..MAX_SIZE-1) ----------------------
    // Each entity's attributes are stored at the same index across all
    // arrays. Use removeBullet() to compact all arrays consistently.

    /** Per-slot damage. */
    private static int[] damage;

    /** Per-slot movement speed, in fixed-point. */
    private static int[] speed;

    /** Per-slot lifetime in ticks. */
    private static int[] lifetime;

    /** Per-slot RGB color. */
    private static int[] color;

    /** Per-slot current heading angle in fixed-point. */
    private static int[] direction;

    /** Per-slot frame counter — counts up from 0 and is compared
     *  against the lifetime to decide when to despawn. */
    private static int[] frame;

    /** Per-slot X velocity in fixed-point. */
    private static int[] velocityX;

    /** Per-slot Y velocity in fixed-point. */
    private static int[] velocityY;

    /** Per-slot type tag. */
    private static int[] type;

    /** Per-slot X position in fixed-point. */
    private static int[] posX;

    /** Per-slot Y position in fixed-point. */
    private static int[] posY;

    /** Per-slot render size in pixels. */
    private static int[] size;

    /** Per-slot frame at which the next hit check is due. */
    private static int[] age;

    /** Per-slot flag indicating whether this entity was fired by the
     *  player. */
    private static boolean[] isPlayer;

    /** True once {@link #initPool()} has been called at least once. */
    private static boolean initialized = false;

    // -- Difficulty scalars (set by setDifficulty()) ------------------------

    /** Base bullet speed at the current difficulty. */
    public static int speedScale;

    /** Speed of type 4 entries at the current difficulty. */
    public static int turnScale;

    /** Acceleration added each tick to homing entries. */
    private static int rangeDivisor;

    /** Maximum angular change per tick for homing entries. */
    private static int maxTurnStep = GameScreen2.toFixed(3);

    // -- Difficulty base values ---------------------------------------------

    /** Base acceleration of homing entries before difficulty scaling. */
    private static final int SIZE_FACTOR = BulletPool.GUN_SPEED * 30 / 5;

    /** Base maximum turn per tick before difficulty scaling, in
     *  fixed-point. */
    private static final int TURN_RADIUS = GameScreen2.toFixed(100);

    // -------------------------------------------------------------------------
    // Pool lifecycle
    // -------------------------------------------------------------------------

    /** Saves the entity pool to the record store. */
    public static void saveBullets() {
        ivar[0] = count;
        // Only the first count slots of each array are written, and count itself goes through ivar
        // so loadBullets can restore it. The keys must match those in loadBullets exactly.
        SaveData.saveIntArray(ivar, "blt", -1);
        SaveData.saveIntArray(damage, "bdmg", count);
        SaveData.saveIntArray(speed, "bspd", count);
        SaveData.saveIntArray(lifetime, "bttl", count);
        SaveData.saveIntArray(color, "bclr", count);
        SaveData.saveIntArray(direction, "bdir", count);
        SaveData.saveIntArray(frame, "bfra", count);
        SaveData.saveIntArray(velocityX, "bsx", count);
        SaveData.saveIntArray(velocityY, "bsy", count);
        SaveData.saveIntArray(type, "btyp", count);
        SaveData.saveIntArray(posX, "bx", count);
        SaveData.saveIntArray(posY, "bY", count);
        SaveData.saveIntArray(size, "bsize", count);
        SaveData.saveIntArray(age, "bexp", count);
        SaveData.saveBooleanArray(isPlayer, "bplyr", count);
    }

    /** Loads the entity pool from the record store.
     *
     */
    public static void loadBullets() {
        try {
            // The arrays must already exist (initPool), since they are filled in place. If any
            // read fails the pool is emptied, so partly loaded slots are never treated as live.
            SaveData.loadIntArray(ivar, "blt");
            count = ivar[0];
            SaveData.loadIntArray(damage, "bdmg");
            SaveData.loadIntArray(speed, "bspd");
            SaveData.loadIntArray(lifetime, "bttl");
            SaveData.loadIntArray(color, "bclr");
            SaveData.loadIntArray(direction, "bdir");
            SaveData.loadIntArray(frame, "bfra");
            SaveData.loadIntArray(velocityX, "bsx");
            SaveData.loadIntArray(velocityY, "bsy");
            SaveData.loadIntArray(type, "btyp");
            SaveData.loadIntArray(posX, "bx");
            SaveData.loadIntArray(posY, "bY");
            SaveData.loadIntArray(size, "bsize");
            SaveData.loadIntArray(age, "bexp");
            SaveData.loadBooleanArray(isPlayer, "bplyr");
        } catch (Exception e) {
            // Corrupt or absent slot: start with an empty pool.
            resetCount();
        }
    }

    /**
     * Recomputes all difficulty-scaled speed/turn/acceleration values
     * from {@link #GUN_SPEED}, {@link #SIZE_FACTOR},
     * {@link #TURN_RADIUS} and {@link #SEEK_SPEED}.
     *
     * <p>{@link #rangeDivisor} is inversely proportional to the square
     * of the difficulty multiplier.</p>
     *
     * @param difficulty the level's difficulty multiplier
     */
    public static void setDifficulty(int difficulty) {
        int high = GameScreen2.fromFixed(difficulty);
        // A toFixed value divided by a fixed-point difficulty stays fixed-point, so difficulty
        // toFixed(2) halves GUN_SPEED.
        speedScale = GameScreen2.toFixed(GUN_SPEED) / difficulty;
        // high drops the fractional part of difficulty, so acceleration scales by the whole-number
        // square while the speeds use the full value. Difficulty 2.5 divides the speeds by 2.5 but
        // rangeDivisor by 4. A difficulty below toFixed(1) makes high 0, and the division throws
        // ArithmeticException.
        rangeDivisor = SIZE_FACTOR / (high * high);
        maxTurnStep = GameScreen2.toFixed(TURN_RADIUS) / difficulty;
        turnScale = GameScreen2.toFixed(SEEK_SPEED) / difficulty;
    }

    /**
     * @return {@code true} if {@link #initPool()} has already
     *         allocated the slot arrays
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Allocates all {@link #MAX_SIZE}-length arrays and resets the
     * active count. Does nothing if the pool is already initialized.
     */
    public static void initPool() {
        // A second call keeps the existing arrays and count, so live entries survive.
        if (initialized) { return; }
        damage = new int[MAX_SIZE];
        speed = new int[MAX_SIZE];
        lifetime = new int[MAX_SIZE];
        color = new int[MAX_SIZE];
        direction = new int[MAX_SIZE];
        frame = new int[MAX_SIZE];
        velocityX = new int[MAX_SIZE];
        velocityY = new int[MAX_SIZE];
        isPlayer = new boolean[MAX_SIZE];
        BulletPool.type = new int[MAX_SIZE];
        posX = new int[MAX_SIZE];
        posY = new int[MAX_SIZE];
        size = new int[MAX_SIZE];
        age = new int[MAX_SIZE];
        count = 0;
        initialized = true;
    }

    /**
     * Frees the slot at {@code index} by copying the last active slot
     * into it and decrementing the count. Order is not preserved,
     * but all parallel arrays are updated consistently.
     *
     * @param index the slot to remove
     */
    public static void removeBullet(int index) {
        // Precondition: count > 0 and 0 <= index < count. Removing the last slot copies it onto
        // itself and only shrinks count. Any new per-slot array must be copied here too, or an
        // entry would pick up another entry's value.
        damage[index] = damage[count - 1];
        speed[index] = speed[count - 1];
        lifetime[index] = lifetime[count - 1];
        color[index] = color[count - 1];
        direction[index] = direction[count - 1];
        frame[index] = frame[count - 1];
        velocityX[index] = velocityX[count - 1];
        velocityY[index] = velocityY[count - 1];
        type[index] = type[count - 1];
        posX[index] = posX[count - 1];
        posY[index] = posY[count - 1];
        size[index] = size[count - 1];
        isPlayer[index] = isPlayer[count - 1];
        age[index] = age[count - 1];
        count--;
    }

    /** Resets the active entity counter without clearing the underlying
     *  slot arrays (stale values are overwritten by subsequent adds). */
    public static void resetCount() {
        // Fields that a later add does not set keep the values left in the slot.
        count = 0;
    }

    // -------------------------------------------------------------------------
    // Entity spawn
    // -------------------------------------------------------------------------

    /**
     * Creates an entity and returns its slot index.
     *
     * <p>Type -1 entries get a lifetime of -2 and a frame of -1;
     * types 0, 1, 2, 4 and 5 get their color, damage, speed, size
     * and velocity set here.</p>
     *
     * <p>When {@code overwrite} is {@code true} and the pool is full,
     * existing slots are reused in rotation.</p>
     *
     * @param type       the entity type
     * @param x          X spawn position in pixels
     * @param y          Y spawn position in pixels
     * @param dir        initial heading in degrees
     * @param life       lifetime in ticks
     * @param overwrite  whether to reuse a slot when full
     * @param fromPlayer {@code true} if fired by the player
     * @param age        frame at which the first hit check is due
     * @return the slot index of the new entry, or -1 if the pool is full
     *         and overwrite is false
     */
    public static int addBullet(int type, int x, int y, int dir,
            int life, boolean overwrite, boolean fromPlayer, int age) {
        // Returns -1 before any slot or count is touched.
        if (!overwrite && BulletPool.count >= MAX_SIZE) { return -1; }
        int index = BulletPool.count;
        if (overwrite && BulletPool.count == MAX_SIZE) {
            // ringIndex is advanced before use, so the first overwrite after the pool fills reuses
            // slot 1, not 0, and after slot 191 it wraps to 0. count stays at MAX_SIZE. Fields the
            // type switch does not set keep the overwritten entry's values.
            ringIndex = index = (ringIndex + 1) % MAX_SIZE;
        }
        else {
            BulletPool.count++;
        }
        BulletPool.age[index] = age;
        BulletPool.posX[index] = GameScreen2.toFixed(x);
        BulletPool.posY[index] = GameScreen2.toFixed(y);
        BulletPool.type[index] = type;
        BulletPool.direction[index] = GameScreen2.toFixed(dir);
        BulletPool.frame[index] = 0;
        BulletPool.lifetime[index] = life;
        BulletPool.isPlayer[index] = fromPlayer;
        switch (type) {
        case -1:
            // frame counts up from -1, so it never equals this lifetime of -2.
            BulletPool.lifetime[index] = -2;
            BulletPool.frame[index] = -1;
            break;
        case 0:
            BulletPool.color[index] = 0xFFFF00;
            BulletPool.damage[index] = 5;
            BulletPool.speed[index] = speedScale;
            BulletPool.size[index] = 5;
            setVelocity(index);
            break;
        case 1:
            BulletPool.color[index] = 0xFFFFFF;
            BulletPool.damage[index] = 2;
            BulletPool.speed[index] = speedScale * 10;
            BulletPool.size[index] = 56;
            setVelocity(index);
            break;
        case 2:
            BulletPool.color[index] = 0xBB00FF;
            BulletPool.damage[index] = 5;
            BulletPool.speed[index] = speedScale * 2;
            BulletPool.size[index] = 8;
            // Types 2 and 5 launch at half their stored speed. steer accelerates them and clamps
            // at the stored speed, so with speedScale S a type 2 entry starts at S and tops out at
            // 2S.
            setVelocityBySpeed(BulletPool.speed[index] / 2, index);
            break;
        case 5:
            BulletPool.color[index] = 0xFF0000;
            BulletPool.damage[index] = 500;
            BulletPool.speed[index] = speedScale * 7 / 4;
            BulletPool.size[index] = 16;
            setVelocityBySpeed(BulletPool.speed[index] / 2, index);
            break;
        case 4:
            BulletPool.color[index] = 0xFFFF00;
            BulletPool.damage[index] = 5;
            BulletPool.speed[index] = turnScale;
            BulletPool.size[index] = 8;
            setVelocity(index);
            break;
        default:
            break;
        }
        return index;
    }

    /**
     * Creates an effect entity and returns its slot index.
     *
     * <p>Type 3 entities draw a line from an origin taken from the
     * player's target position to the player's current screen
     * position; type -2 entities store the given attributes and move
     * each tick like projectiles.</p>
     *
     * @param type         the effect type (-2 or 3)
     * @param x            X position in fixed-point (type -2)
     * @param y            Y position in fixed-point (type -2)
     * @param direction    heading in degrees (type -2)
     * @param lifetime     lifetime in ticks
     * @param color        this sets the color of the effect
     * @param damage       this sets the damage of the effect
     * @param speed        this sets the speed of the effect
     * @param size         this sets the size of the effect
     * @param overwrite    whether to reuse a slot when full
     * @param fromPlayer   whether fired by the player
     * @return the slot index of the new entry, or -1 if the pool is
     *         full and overwrite is false
     */
    public static int addEffect(int type, int x, int y,
            int direction, int lifetime,
            int color, int damage, int speed, int size,
            boolean overwrite, boolean fromPlayer) {
        // The slot is chosen the same way as in addBullet, and both share ringIndex, so effects
        // and bullets overwrite in one rotation.
        if (!overwrite && BulletPool.count >= MAX_SIZE) { return -1; }
        int index = BulletPool.count;
        if (overwrite && BulletPool.count == MAX_SIZE) {
            ringIndex = index = (ringIndex + 1) % MAX_SIZE;
        }
        else {
            BulletPool.count++;
        }
        BulletPool.isPlayer[index] = fromPlayer;
        BulletPool.type[index] = type;
        // Past the lifetime, so the entry is removed before any hit check.
        BulletPool.age[index] = lifetime + 5;
        switch (type) {
        // Line from a stored origin to the player's screen position.
        case 3:
            BulletPool.color[index] = 0xFFFFFF;
            // The target position is stored unconverted, and draw reads it back through fromFixed.
            // Speed, direction and velocity are not set for type 3 and keep the slot's old values.
            BulletPool.posX[index] = Player.targetX;
            BulletPool.posY[index] = Player.targetY;
            BulletPool.size[index] = 2;
            BulletPool.frame[index] = 0;
            BulletPool.lifetime[index] = lifetime;
            BulletPool.damage[index] = damage;
            break;
        case -2:
            // Unlike addBullet, x and y are stored as given, already fixed-point. Only direction
            // is converted from degrees.
            posX[index] = x;
            posY[index] = y;
            BulletPool.direction[index] = GameScreen2.toFixed(direction);
            BulletPool.frame[index] = 0;
            BulletPool.lifetime[index] = lifetime;
            BulletPool.color[index] = color;
            BulletPool.damage[index] = damage;
            BulletPool.speed[index] = speed;
            BulletPool.size[index] = size;
            setVelocity(index);
            break;
        }
        return index;
    }

    /**
     * Computes {@code velocityX} and {@code velocityY} for the slot at
     * {@code index} from its current {@code direction} and
     * {@code speed}.
     *
     * @param index the slot to initialize velocity for
     */
    private static void setVelocity(int index) {
        // The product of sinFixed and a fixed-point speed carries the fixed-point scale twice, and
        // fromFixed removes one. Y uses sine, so a heading of 90 moves toward larger y.
        BulletPool.velocityY[index] = GameScreen2.fromFixed(Trig.sinFixed(
                                          BulletPool.direction[index])
                                      * BulletPool.speed[index]);
        BulletPool.velocityX[index] = GameScreen2.fromFixed(Trig.cosFixed(
                                          BulletPool.direction[index])
                                      * BulletPool.speed[index]);
    }

    /**
     * Computes {@code velocityX} and {@code velocityY} for the slot at
     * {@code index} from its current {@code direction} and an
     * explicit {@code tempSpeed} (bypassing the stored speed field).
     *
     * @param tempSpeed the speed to be converted into x,y velocity
     *                  components
     * @param index     the slot to initialize velocity for
     */
    private static void setVelocityBySpeed(int tempSpeed, int index) {
        BulletPool.velocityY[index] = GameScreen2.fromFixed(Trig.sinFixed(
                                          BulletPool.direction[index])
                                      * tempSpeed);
        BulletPool.velocityX[index] = GameScreen2.fromFixed(Trig.cosFixed(
                                          BulletPool.direction[index])
                                      * tempSpeed);
    }


    // -------------------------------------------------------------------------
    // Per-entity queries
    // -------------------------------------------------------------------------

    /**
     * Returns the type of the slot at {@code bulletIndex}.
     *
     * @param bulletIndex the pool slot index to query
     * @return the entity type
     */
    public static int getType(int bulletIndex) {
        return type[bulletIndex];
    }

    /**
     * Returns the X position of the entity at {@code bulletIndex} in
     * pixel units.
     *
     * @param bulletIndex the pool slot index to query
     * @return X position in pixels
     */
    public static int getX(int bulletIndex) {
        return GameScreen2.fromFixed(posX[bulletIndex]);
    }

    /**
     * Returns the Y position of the entity at {@code bulletIndex} in
     * pixel units.
     *
     * @param bulletIndex the pool slot index to query
     * @return the Y position in pixels
     */
    public static int getY(int bulletIndex) {
        return GameScreen2.fromFixed(posY[bulletIndex]);
    }

    /**
     * Returns the render size of the entity at {@code bulletIndex} in
     * pixels.
     *
     * @param bulletIndex the pool slot index to query
     * @return the render size in pixels
     */
    public static int getSize(int bulletIndex) {
        return size[bulletIndex];
    }

    /**
     * Returns true if the entity's frame counter has just reached its
     * lifetime. Type -1 entities never qualify.
     *
     */
    private static boolean isExpired(int bulletIndex) {
        return (type[bulletIndex] != -1)
            && (frame[bulletIndex] == lifetime[bulletIndex]);
    }

    // -------------------------------------------------------------------------
    // Per-tick update
    // -------------------------------------------------------------------------

    /**
     * Advances or despawns all entities for one game tick.
     *
     * <p>For each active entity the method:</p>
     * <ol>
     *   <li>Increments the frame counter.</li>
     *   <li>Delegates to the type-specific step method, which
     *       updates position and may remove the entity.</li>
     *   <li>For player entities, calls {@link Impact#revealAround}
     *       once the frame reaches the lifetime.</li>
     *   <li>For other entities whose frame has reached {@code age},
     *       tests them against the cursor. On a hit the player
     *       flashes and, while energy remains, the entity is removed
     *       (type 1 excepted). Otherwise, when the frame equals
     *       {@code age}, the next check is scheduled from the cost
     *       reported by the game screen; if that lies past the
     *       lifetime the entity is removed with an effect.</li>
     * </ol>
     *
     * <p>Iteration proceeds from the last active slot down to slot 0
     * so that {@link #removeBullet(int)}'s compaction does not skip
     * unvisited entries.</p>
     *
     * @param currentX   value passed on to {@link Impact#revealAround}
     * @param gameScreen the current game screen
     */
    public static void update(int currentX,
                              GameScreen2 gameScreen) {
        boolean skipCollision = false;
        int savedX1 = 0;
        int savedY1 = 0;
        int savedX2 = 0;
        // Walking from the last slot down matters because removeBullet moves the last live entry
        // into the freed slot. That entry has already been handled this tick, so nothing is
        // skipped and nothing is stepped twice.
        for (int i = BulletPool.count - 1; i >= 0; i--) {
            BulletPool.frame[i]++;
            switch (BulletPool.type[i]) {
            case -2:
            case 0:
            case 4:
                skipCollision = advance(i);
                break;
            case 1:
                // Type 1 has no movement step. It stays where it was spawned until checkExpired
                // removes it.
                skipCollision = checkExpired(i);
                break;
            case 2:
            case 5:
                skipCollision = steer(i);
                break;
            case 3:
                skipCollision = checkEffect(i);
                break;
            default:
                skipCollision = false;
                break;
            }
            // A step method that returns true has already removed slot i, which now holds a
            // different entry.
            if (skipCollision) { continue; }
            if (BulletPool.isPlayer[i]) {
                // isExpired is true only on the tick where frame equals lifetime. The step methods
                // remove at frame > lifetime, so revealAround runs once, one tick before removal.
                // Player entries never take the cursor test.
                if (isExpired(i)) {
                    Impact.revealAround(i, currentX, gameScreen);
                }
                continue;
            }
            // Rescheduling happens only when age equals frame and there is no hit. Once frame
            // passes age without that, age stays below frame and the cursor is tested every tick.
            if (BulletPool.age[i] <= BulletPool.frame[i]) {
                if (GameScreen2.cursor.collides(i)) {
                    Player.startFlash(i);
                    // Type 1 entries stay after a hit, so they can flash the player again on later
                    // ticks. Other types are removed only while energy remains.
                    if (Player.getEnergy() > 0
                        && type[i] != 1) {
                        removeBullet(i);
                    }
                } else if (BulletPool.age[i] == BulletPool.frame[i]) {
                    savedX1 = GameScreen2.fromFixed(BulletPool.posX[i]);
                    savedY1 = GameScreen2.fromFixed(BulletPool.posY[i]);
                    savedX2 = GameScreen2.fromFixed(
                                  BulletPool.direction[i]);
                    // savedX2 carries the heading in whole degrees.
                    int cost = GameScreen2.getCost(
                                         BulletPool.type[i], savedX1, savedY1, savedX2,
                                         BulletPool.lifetime[i]);
                    // Worked case: frame 10 with cost 4 gives age 14. With lifetime 12 the entry
                    // is removed at once, because 14 > 12.
                    BulletPool.age[i] = BulletPool.frame[i]
                                        + cost;
                    if (BulletPool.age[i] > BulletPool.lifetime[i]) {
                        // savedX1 and savedY1 were read before this call because removal copies
                        // the last entry into slot i. The effect must use the removed entity's
                        // position, not the one that replaces it.
                        removeBullet(i);
                        Effects.addEffect((byte) 34,
                                       savedX1, savedY1, 0);
                    }
                }
            }

        }
    }

    /**
     * Updates the position and velocity for a homing entity (type 2
     * or 5) for one tick.
     *
     * <p>If the entity has outlived its lifetime it spawns an effect,
     * (type 5 only) records its position as the game screen's target
     * if none is active, removes itself, and returns {@code true}.
     * Otherwise it:</p>
     * <ol>
     *   <li>Turns toward the player's screen position by at most
     *       {@link #maxTurnStep}.</li>
     *   <li>Accelerates along the new direction by
     *       {@link #rangeDivisor}.</li>
     *   <li>Clamps the resulting velocity to the entity's stored
     *       {@code speed}.</li>
     *   <li>Updates position and, if enabled, spawns an effect behind
     *       the entity.</li>
     * </ol>
     *
     * @param i slot index
     * @return {@code true} if the entity was removed during this tick
     */
    private static boolean steer(int i) {
        if (frame[i] > lifetime[i]) {
            // The effect and the type 5 target are taken before removeBullet, since removal moves
            // another entry into slot i.
            Effects.addEffect((byte) 34, getX(i),
                           getY(i), 0);
            // A target is set only when none is pending (targetTicks negative), so an existing
            // target is never replaced.
            if (type[i] == 5 && GameScreen2.targetTicks < 0) {
                GameScreen2.targetTicks = 2;
                GameScreen2.targetX = getX(i);
                GameScreen2.targetY = getY(i);
            }
            removeBullet(i);
            return true;
        }
        int tx = GameScreen2.toFixed(Player.getScreenX());
        int ty = GameScreen2.toFixed(Player.getScreenY());
        int tc = Geometry.angleOf(
                     tx - posX[i], ty - posY[i]);
        tc -= direction[i];
        // The difference is wrapped into -180..180 degrees so the turn takes the short way.
        // Heading 350 with the target at 10 gives -340, wrapped to +20, then capped at
        // maxTurnStep.
        if (tc != 0) {
            if (tc > GameScreen2.toFixed(180)) {
                tc -= GameScreen2.toFixed(360);
            } else if (tc < -GameScreen2.toFixed(180)) {
                tc += GameScreen2.toFixed(360);
            }
            int step = Math.min(BulletPool.maxTurnStep,
                                 Math.abs(tc));
            if (tc < 0) {
                step *= -1;
            }
            direction[i] += step;
            // Java's % keeps the sign of the dividend, so a negative heading needs 360 added to
            // land in 0..359.
            direction[i] %= GameScreen2.toFixed(360);
            if (direction[i] < 0) {
                direction[i] += GameScreen2.toFixed(360);
            }
            if (direction[i] == GameScreen2.toFixed(360)) {
                direction[i] = 0;
            }
        }
        velocityX[i] += GameScreen2.fromFixed(Trig.cosFixed(direction[i])
                                        * BulletPool.rangeDivisor);
        velocityY[i] += GameScreen2.fromFixed(Trig.sinFixed(direction[i])
                                        * BulletPool.rangeDivisor);
        tc = Geometry.angleOf(velocityX[i], velocityY[i]);
        tx = Geometry.distance(velocityX[i], velocityY[i]);
        // The clamp keeps the velocity's own angle, not the heading, so motion can lag behind the
        // heading after a turn.
        if (tx > speed[i]) {
            velocityY[i] = GameScreen2.fromFixed(Trig.sinFixed(tc)
                                           * BulletPool.speed[i]);
            velocityX[i] = GameScreen2.fromFixed(Trig.cosFixed(tc)
                                           * BulletPool.speed[i]);
        }
        posX[i] += velocityX[i];
        posY[i] += velocityY[i];
        // Point behind the entity, opposite its heading.
        int savedX1 = GameScreen2.fromFixed(Trig.cosFixed(tc = (direction[i] + GameScreen2.toFixed(180)) % GameScreen2.toFixed(360))
                                              * (size[i] / 1) + posX[i]);
        // tc now holds the reverse heading, not the velocity angle. The trail point lies size
        // pixels from the position.
        int savedY1 = GameScreen2.fromFixed(
                      Trig.sinFixed(tc) * (size[i] / 1) + posY[i]);
        if (GameScreen2.stepTurn) {
            Effects.addEffect((byte) 34, savedX1, savedY1, 0);
        }
        return false;
    }

    /**
     * Removes the entity at slot {@code i} once it has exceeded its
     * lifetime.
     *
     * @param i slot index
     * @return {@code true} if the entity expired and was removed
     */
    private static boolean checkExpired(int i) {
        // Removal comes one tick after frame equals lifetime, which leaves update one tick where
        // isExpired is true.
        if (frame[i] > lifetime[i]) {
            removeBullet(i);
            return true;
        }
        return false;
    }

    /**
     * Removes the effect at slot {@code i} once it has exceeded its
     * lifetime; otherwise spawns an effect at its position.
     *
     * @param i slot index
     * @return {@code true} if the effect expired and was removed
     */
    private static boolean checkEffect(int i) {
        if (frame[i] > lifetime[i]) {
            removeBullet(i);
            return true;
        }
        // An effect is spawned every tick at the stored origin while the line lives.
        Effects.addEffect((byte) 34, getX(i), getY(i), 0);
        return false;
    }

    /**
     * Linearly advances a type -2, 0 or 4 entity by one tick.
     *
     * <p>If the entity's {@code frame} exceeds its {@code lifetime}
     * the entity is removed; unless it is of type 4, an effect is
     * spawned at its position when that lies inside the view.</p>
     *
     * @param i slot index
     * @return {@code true} if the entity was just removed
     *         (caller should {@code continue} to the next slot)
     */
    private static boolean advance(int i) {
        if (frame[i] > lifetime[i]) {
            // Type 4 entries vanish without an effect. Other types make one only when their
            // position lies within the view bounds.
            if (type[i] != 4
                && posX[i] <= GameScreen2.viewPixelRight
                && posX[i] >= GameScreen2.viewPixelX
                && posY[i] <= GameScreen2.viewPixelBottom
                && posY[i] >= GameScreen2.viewPixelY) {
                Effects.addEffect((byte) 34,
                               getX(i), getY(i), 0);
            }
            removeBullet(i);
            return true;
        }
        posX[i] += velocityX[i];
        posY[i] += velocityY[i];
        return false;
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /**
     * Draws all active entities onto {@code g}.
     *
     * <p>Each entity type uses a different draw primitive:</p>
     * <ul>
     *   <li>-2: a dot sized from the player's throttle
     *       ({@link Renderer#drawRedDot}).</li>
     *   <li>-1: not drawn.</li>
     *   <li>0: a square cell, only while inside the view.</li>
     *   <li>1: an arrow head ({@link Renderer#drawArrowHead}).</li>
     *   <li>2: a dial showing the entity's direction
     *       ({@link Renderer#drawDial}).</li>
     *   <li>3: a line from the stored origin to the player's
     *       screen position ({@link Renderer#drawColoredLine}).</li>
     *   <li>4: a level icon animated by the frame counter
     *       ({@link Renderer#drawLevelIcon}).</li>
     *   <li>5: a dial that also shows the remaining lifetime.</li>
     *   <li>All others: a square cell via {@link Renderer#drawSquareCell}.</li>
     * </ul>
     *
     * @param g the graphics context for this frame
     * @param c cell size in pixels
     */
    public static void draw(Graphics g, int c) {
        // Drawing from the last slot down leaves slot 0 painted on top.
        for (int i = BulletPool.count - 1; i >= 0; i--) {
            switch (BulletPool.type[i]) {
            case -2:
                // The dot size is 1 when throttle equals MAX_SPEED and grows by 1 for every 6
                // whole units above it.
                Renderer.drawRedDot(g, getX(i),
                                getY(i),
                                GameScreen2.fromFixed(
                                    Player.throttle - Player.MAX_SPEED) / 6 + 1);
                continue;
            case -1:
                continue;
            // Type 0 breaks out of the switch to reach the square-cell draw below, while every
            // other case continues. Types with no case also fall through to it.
            case 0:
                if (posX[i] > GameScreen2.viewPixelRight
                    || posX[i] < GameScreen2.viewPixelX
                    || posY[i] > GameScreen2.viewPixelBottom
                    || posY[i] < GameScreen2.viewPixelY) {
                    continue;
                }
                break;
            case 1:
                Renderer.drawArrowHead(g, getX(i),
                                   getY(i), size[i], GameScreen2.fromFixed(direction[i]));
                continue;
            case 3:
                Renderer.drawColoredLine(g,
                                     GameScreen2.fromFixed(posX[i]),
                                     GameScreen2.fromFixed(posY[i]),
                                     Player.getScreenX(),
                                     Player.getScreenY());
                continue;
            case 5:
                Renderer.drawDial(g, getX(i),
                              getY(i), size[i], color[i],
                              GameScreen2.fromFixed(direction[i]),
                              lifetime[i] - frame[i], true);
                continue;
            case 2:
                Renderer.drawDial(g, getX(i),
                              getY(i), size[i], color[i],
                              GameScreen2.fromFixed(direction[i]), 0, false);
                continue;
            case 4:
                Renderer.drawLevelIcon(g,
                                        getX(i), getY(i), frame[i]);
                continue;
            }
            Renderer.drawSquareCell(g, c, getX(i),
                                getY(i), size[i], color[i]);
        }
    }

    // -------------------------------------------------------------------------
    // Collision helpers
    // -------------------------------------------------------------------------

    /**
     * Returns {@code true} if the point {@code x}/{@code y} lies in
     * the bounding box of the entity at {@code index}.
     *
     * <p>Each entity type uses a slightly different bounding box:</p>
     * <ul>
     *   <li>-2, 0, 2, 4 and 5: a square centered on the entity
     *       position, sized to match the entity {@code size} plus
     *       padding.</li>
     *   <li>1: a narrow rectangle oriented along the entity's
     *       direction (width or height 10px, length = {@code size}).</li>
     *   <li>3: a single point at the entity position.</li>
     * </ul>
     *
     * @param x     point X in pixels
     * @param y     point Y in pixels
     * @param index the entity slot index to test
     * @return {@code true} if the point lies in the bounding box
     */
    public static boolean hitTest(int x, int y, int index) {
        int ax = 0;
        int ay = 0;
        int aw = 0;
        int ah = 0;
        switch (BulletPool.type[index]) {
        case -2:
            aw = BulletPool.size[index];
            ah = BulletPool.size[index];
            ax = getX(index)
                 - (aw / 2) - 1;
            ay = getY(index)
                 - (ah / 2) - 1;
            break;
        case 1:
            // Only exact 90 and 270 headings get the upright box. Heading 0 extends right from the
            // position, and every other heading, diagonals included, is boxed as pointing left.
            // Size 56 at heading 0 covers x-1..x+57 and y-6..y+6.
            if (BulletPool.direction[index] == GameScreen2.toFixed(90)
                || BulletPool.direction[index] == GameScreen2.toFixed(270)) {
                aw = 10;
                ah = BulletPool.size[index];
                // Heading 90 points toward larger y, so the box starts just above the position and
                // runs downward.
                if (BulletPool.direction[index] == GameScreen2.toFixed(90)) {
                    ax = getX(index) - (aw / 2) - 1;
                    ay = getY(index) - 1;
                } else {
                    ax = getX(index) - (aw / 2) - 1;
                    ay = getY(index) - ah - 2;
                }
            } else {
                aw = BulletPool.size[index];
                ah = 10;
                if (BulletPool.direction[index] == 0) {
                    ax = getX(index) - 1;
                    ay = getY(index) - (ah / 2) - 1;
                } else {
                    ax = getX(index)
                         - aw - 2;
                    ay = getY(index)
                         - (ah / 2) - 1;
                }
            }
            break;
        case 2:
        case 4:
        case 5:
        case 0:
            aw = BulletPool.size[index];
            ah = BulletPool.size[index];
            ax = getX(index) - (aw / 2) - 1;
            ay = getY(index) - (ah / 2) - 1;
            break;
        case 3:
            aw = 1;
            ah = 1;
            ax = getX(index);
            ay = getY(index);
            break;
        }
        // The span is the size rounded down to even plus 2, with both edges inclusive. A square of
        // size 5 covers x-3 to x+3 around the centre. A type 3 entry with size 1 still spans from
        // its position to +2.
        if ((ax <= x)
            && (ay <= y)
            && (ax + ((aw / 2) * 2 + 2)
                >= x)
            && (ay + ((ah / 2) * 2 + 2)
                >= y)) {
            return true;
        }
        return false;
    }

    public static int getDamage(int index) {
        return BulletPool.damage[index];
    }
}
