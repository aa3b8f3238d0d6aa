/*
 * Keeps every unit, turret, bar and structure in 1716 slots spread over parallel static arrays,
 * and drives their per-frame behaviour, drawing, hit tests and saving. setScale derives shared
 * speeds and a flash colour ramp; initArrays allocates the arrays and clears every slot; initType
 * then fills one slot with type-specific stats. Each frame, update computes scratch values
 * (stepSize, cooldownTicks, mode) from the tile under the unit and hands the slot to one handler,
 * which turns, moves, fires markers or retires it through TileMap. savePage and loadPage pack
 * units into five bytes each and spread them over record stores of 300 units per page.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * UnitStore
 *
 * <p>Central registry of all game units and structures, kept in slot-indexed parallel arrays
 * (position, health, owner, type-specific stats and firing state). Up to 1,716 slots.</p>
 */
public final class UnitStore {

    /** Fixed-point scale factors. */
    public static final int cellDivisor = GameView.toFixed(3);
    /**
     * Each scale constant is multiplied by the scale in setScale and then reduced with
     * fromFixed20, giving the shared speed values.
     */
    public static final int rangeFactor = GameView.toFixed(5);
    public static final int sightFactor = GameView.toFixed(3);
    public static final int attackFactor = GameView.toFixed(18) / 8;
    public static final int repairFactor = GameView.toFixed(3);
    
    /**
     * Numerator for cycleLength; a larger scale gives a shorter cycle, down to the floor applied
     * in setScale.
     */
    private static final int speedBase = GameView.toFixed(85);

    /**
     * Base period copied into stepPeriod by initType, which multiplies or divides it per type; it
     * stays 0 until setScale runs.
     */
    private static int cycleLength = 0;
    
    /**
     * These four defaults hold until setScale overwrites them; initType copies the current values,
     * so units created before a scale change keep the old speeds.
     */
    public static short moveSpeed = 50;
    public static short turnSpeed = 45;
    private static short attackSpeed = 30;
    private static short shieldSpeed = 30;

    /** Lookup tables seeded by initArrays(). */
    public static byte[] typeFlags;
    /**
     * typeFlags and typeClasses are only allocated and seeded inside initArrays, so they are null
     * before the first call.
     */
    public static byte[] typeClasses;

    /**
     * stepSize and cooldownTicks are per-call scratch values written by update for the slot being
     * processed; the handlers read them, so they are valid only inside that same update call.
     */
    private static int stepSize = 0;
    private static int cooldownTicks = 0;
    /**
     * Number of slots in use; allocate hands out slots in order, and savePage and loadPage cover
     * exactly the first count slots.
     */
    public static int count = 0;

    /**
     * Derived in setScale as scale / cellDivisor and copied into detectRange by several unit
     * types.
     */
    private static short turnRate;
    private static boolean initialized = false;

    /**
     * Per-slot arrays, all indexed by the same slot number and all sized 1716 in initArrays.
     */
    private static byte[] spriteSize;
    private static byte[] frameCount;
    private static int[] facingAngle;
    private static short[] posX;
    private static short[] posY;
    public static byte[] unitType;
    public static int[] health;
    private static int[] stepPeriod;
    private static byte[] maxHealth;
    /**
     * Angular gap between neighbouring shots in a burst for turning and timed units, and also the
     * spread that SpriteDrawer.drawPieSlices receives.
     */
    private static byte[] delayTicks;
    public static byte[] team;
    private static short[] speed;
    /**
     * Minimum number of ticks between shots within a burst for handleMoving and moveUnit;
     * handleTimed uses the derived mode value instead.
     */
    private static short[] detectRange;
    /**
     * Number of shots a unit fires each time its burst is reloaded into pendingShots.
     */
    private static short[] burstCount;
    private static short[] range;
    /**
     * Tick of the most recent shot; elapsed time since it drives reloading, the shot gap and bar
     * movement.
     */
    private static int[] lastTick;
    /**
     * Shots still left in the current burst; zero means the unit is waiting for its cooldown to
     * reload.
     */
    private static short[] pendingShots;
    /**
     * Index into colorTable, set to maxSlots - 1 by damage and counted down once per update, so a
     * hit fades back to entry 0.
     */
    private static byte[] hitFlash;
    /**
     * Fixed-point position of a bar along its sliding axis: X for types 6, 8 and 10, Y for types
     * 7, 9 and 11.
     */
    private static int[] target;
    /**
     * When true the bar tracks along Y (types 7, 9, 11); when false it tracks along X.
     */
    private static boolean[] targetsBuilding;
    /**
     * For types 12, 13, 14 and 21 this marks a destroyed crate that has become a pickup waiting to
     * be collected.
     */
    private static boolean[] selected;
    private static boolean[] active;
    /**
     * Set only for type 27; isAlive treats a locked slot as alive regardless of owner.
     */
    private static boolean[] locked;
    /**
     * Tile value under the unit, refreshed by update; it scales speed and fire timing and is
     * passed to some draw calls.
     */
    private static byte[] pathIndex;
    /**
     * Owner number; a value above 0 makes damage ignore the unit and widens hit tests to a
     * 28-pixel box.
     */
    private static byte[] ownerId;

    /**
     * Colour per owner number, used for the owner box and for types 31 to 33 through indices 1 to
     * 3.
     */
    public static final int[] palette = {0, 0xFF0000, 0, 0x0000FF};

    public static final int slotCount = GameView.toFixed(1) / 2;
    /**
     * Number of entries in the hit-flash ramp, clamped by setScale to between 1 and 126.
     */
    public static byte maxSlots = 0;

    private static int[] colorTable = new int[GameView.fromFixed(60000 * slotCount) / 1000 + 2];

    /**
     * Two-entry header saved as "hDat": index 0 holds the unit count and index 1 the TileMap
     * blocked count.
     */
    private static int[] storeHeader = new int[2];
    /**
     * One record store per page of 300 units; six names allow count up to 1800, which covers all
     * 1716 slots.
     */
    public static final String[] storeNames = {"h0","h1","h2","h3","h4","h5"};
    /**
     * Scratch fire gap for handleTimed, computed in update as detectRange divided by the tile
     * factor.
     */
    private static int mode = 0;

    /**
     * Derives speeds, ranges and the hit-flash color ramp from the given scale.
     */
    public static void setScale(int scale) {
        // All values derived here are global; slots created afterwards pick them up through
        // initType.
        turnRate = (short) (scale / cellDivisor);
        cycleLength = GameView.toFixed(speedBase) / scale;
        // The floor keeps cycleLength at 1024 or more even for large scales, so stepPeriod never
        // collapses to zero for the divided types.
        if (cycleLength < 1024) cycleLength = 1024;
        moveSpeed = (short)  GameView.fromFixed20(rangeFactor * scale);
        turnSpeed = (short)  GameView.fromFixed20(attackFactor * scale);
        attackSpeed = (short)  GameView.fromFixed20(sightFactor * scale);
        shieldSpeed = (short)  GameView.fromFixed20(repairFactor * scale);
        // maxSlots bounds both the flash ramp and the value damage writes into hitFlash, so it
        // must stay within the byte and colorTable sizes; it is clamped to 1..126.
        maxSlots = (byte) Math.max(1, GameView.fromFixed20(slotCount * scale));
        maxSlots = (byte) Math.min(126, maxSlots);
        // Entry 0 is -1 and is what idle units, with hitFlash 0, are drawn with.
        colorTable[0] = -1;
        for (int slot = 1; slot < maxSlots; slot++) {
            // Slot s gets shade (s + 1) / maxSlots of 255, so the top slot maxSlots - 1 reaches
            // the full shade; with maxSlots 4, slot 1 gets half of 255 in each of red, green and
            // blue. With maxSlots 1 the loop does not run and only entry 0 is set.
            int ratio = GameView.toFixed(slot + 1) / maxSlots;
            int shade = GameView.fromFixed(ratio * 255);
            colorTable[slot] = shade | (shade << 8) | (shade << 16);
        }
    }

    public static boolean isSelected(int index) {
        return selected[index];
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Allocates all slot arrays and seeds the lookup tables; does nothing once initialized. */
    public static void initArrays() {
        // The guard means a second call leaves every array and table untouched.
        if (initialized) return;
        spriteSize = new byte[1716];
        frameCount = new byte[1716];
        facingAngle = new int[1716];
        posX = new short[1716];
        posY = new short[1716];
        unitType = new byte[1716];
        health = new int[1716];
        stepPeriod = new int[1716];
        maxHealth = new byte[1716];
        delayTicks = new byte[1716];
        team = new byte[1716];
        speed = new short[1716];
        detectRange = new short[1716];
        burstCount = new short[1716];
        range = new short[1716];
        lastTick = new int[1716];
        pendingShots = new short[1716];
        hitFlash = new byte[1716];
        target = new int[1716];
        targetsBuilding = new boolean[1716];
        selected = new boolean[1716];
        active = new boolean[1716];
        locked = new boolean[1716];
        pathIndex = new byte[1716];
        ownerId = new byte[1716];
        // count is cleared before the slot loop; spawnAt writes slot data directly and never
        // touches count.
        count = 0;
        // Each slot is reset to type 0 at (-1, -1), which runs the clearing block at the end of
        // initType: inactive, zero health and sprite size.
        for (int i = 0; i < 1716; i++)
            spawnAt(-1, -1, i, 0);
        // The tables are filled in pairs whose indices differ by 960, such as 64 and 1024; each
        // pair gets the same flag value (1, 2 or 3) and class value (1, 2 or 3).
        typeFlags = new byte[1280];
        typeClasses = new byte[1280];
        typeFlags[64] = 1; typeFlags[1024] = 1;
        typeClasses[64] = 1; typeClasses[1024] = 1;
        typeFlags[68] = 1; typeFlags[1028] = 1;
        typeClasses[68] = 2; typeClasses[1028] = 2;
        typeFlags[100] = 1; typeFlags[1060] = 1;
        typeClasses[100] = 3; typeClasses[1060] = 3;
        typeFlags[65] = 2; typeFlags[1025] = 2;
        typeClasses[65] = 1; typeClasses[1025] = 1;
        typeFlags[77] = 2; typeFlags[1037] = 2;
        typeClasses[77] = 2; typeClasses[1037] = 2;
        typeFlags[173] = 2; typeFlags[1133] = 2;
        typeClasses[173] = 3; typeClasses[1133] = 3;
        typeFlags[67] = 3; typeFlags[1027] = 3;
        typeClasses[67] = 1; typeClasses[1027] = 1;
        typeFlags[95] = 3; typeFlags[1055] = 3;
        typeClasses[95] = 2; typeClasses[1055] = 2;
        typeFlags[319] = 3; typeFlags[1279] = 3;
        typeClasses[319] = 3; typeClasses[1279] = 3;
        // Set last so that a failure while allocating leaves the store uninitialized and the next
        // call retries.
        initialized = true;
    }

    public static int getPageCount() {
        // Integer division: 299 units gives 0, 300 gives 1, 650 gives 2. savePage treats this
        // value as the index of its final page.
        return count / 300;
    }

    /** Serializes units to 300-unit RMS pages. Returns next page index, or -1 on completion or failure. */
    public static int savePage(int page) {
        try {
            // Page 0 (or any non-positive value) begins a fresh save: it writes the header and
            // deletes all six page stores so old records cannot be appended to.
            if (page <= 0) {
                page = 0;
                storeHeader[0] = count;
                storeHeader[1] = TileMap.blockedCount;
                RecordStoreUtil.saveIntArray(storeHeader, "hDat", -1);
                // Deleting a store that does not exist throws; those exceptions are ignored so the
                // loop reaches every name.
                for (int i = 0; i < storeNames.length; i++) {
                    try {
                        RecordStore.deleteRecordStore(storeNames[i]);
                    } catch (Exception ex) {}
                }
                Runtime.getRuntime().gc();
            }
            // Example: count 650 gives pageCount 2, so pages 0, 1 and 2 are written for slots
            // 0-299, 300-599 and 600-649, and page 2 returns -1. With count 600 the third page
            // covers the empty range 600-600 and writes an empty record.
            int pageCount = getPageCount();
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            int base = page * 300;
            int end = Math.min(count, base + 300);
            int pageIndex = base / 300;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int spare5 = 0;
            int spare6 = 0;
            for (int index = base; index < end; index++) {
                byte healthByte = (byte) GameView.fromFixed(health[index]);
                // Type fills the low six bits and owner the top two, matching the 0x3F and 0xC0
                // masks in loadPage; type 3 with owner 1 packs to 3 + 64 = 67.
                int packedFlags = unitType[index] + (ownerId[index] << 6);
                // Positions are saved as 28-pixel cell numbers, so a centred posX of 154 becomes
                // cell 5 and loads back as 5 * 28 + 14 = 154.
                int xCell = posX[index] / 28;
                int yCell = posY[index] / 28;
                // Each unit becomes one int laid out as health, flags, x cell and y cell from the
                // high byte down, followed by one extra byte.
                int packed0 = healthByte << 24;
                int packed1 = packed0 | (packedFlags << 16);
                int packed2 = packed1 | (xCell << 8);
                dataOut.writeInt(packed2 | yCell);
                // The extra byte keeps the angle value in its low four bits and frameCount - 1 in
                // its high four bits; loadPage reads them back with 0x0F and 0xF0.
                int angleCell = GameView.fromFixed(facingAngle[index] / 28);
                dataOut.writeByte((byte) (angleCell | (Math.max(0,(frameCount[index] - 1)) << 4)));
            }
            dataOut.flush();
            Runtime.getRuntime().gc();
            byte[] bytes = byteOut.toByteArray();
            dataOut.close();
            Runtime.getRuntime().gc();
            // pageIndex equals page here, so page n is always written to storeNames[n].
            RecordStore store = RecordStore.openRecordStore(storeNames[pageIndex], true);
            try {
                // A failed add still closes the store before rethrowing, so the outer handler sees
                // the failure and returns -1.
                store.addRecord(bytes, 0, bytes.length);
            } catch (Exception ex1) {
                store.closeRecordStore();
                throw ex1;
            }
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
            Runtime.getRuntime().gc();
            // Reaching the last page ends the save with -1; otherwise the caller calls again with
            // the returned page number.
            if (page == pageCount) {
                page = -1;
                return page;
            } else {
                page++;
                return page;
            }
        } catch (Exception ex) {
            // Any failure aborts the save with -1, the same value as normal completion, so callers
            // cannot tell the two apart from the result.
            page = -1;
        }
        return page;
    }

    /** Deserializes units from a 300-unit RMS page. Returns next page index, or -1 on failure. */
    public static int loadPage(int page) {
        try {
            // Only the first page reads the header; later pages rely on count already set by that
            // first call.
            if (page <= 0) {
                page = 0;
                RecordStoreUtil.loadIntArray(storeHeader,"hDat");
                count = storeHeader[0];
            }
            // Each page store holds one record with id 1, as written by a single addRecord in
            // savePage.
            RecordStore store = RecordStore.openRecordStore(storeNames[page], true);
            byte[] record;
            try {
                record = store.getRecord(1);
                store.closeRecordStore();
            } catch (Exception ex1) {
                store.closeRecordStore();
                throw ex1;
            }
            Runtime.getRuntime().gc();
            ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            int base = page * 300;
            // Same page bounds as savePage, so a page loaded with the same count reads exactly the
            // units it was written with.
            int end = Math.min(count, base + 300);
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int spare5 = 0;
            int spare6 = 0;
            for (int index = base; index < end; index++) {
                int word = dataIn.readInt();
                // The masks and shifts undo the packing in savePage; each field is masked with
                // 0xFF below because the top byte can come out negative after the shift.
                int healthByte = (word & 0xFF000000) >> 24;
                int flagsByte  = (word & 0x00FF0000) >> 16;
                int xByte      = (word & 0x0000FF00) >> 8;
                int yByte      = (word & 0x000000FF);
                // A stored health of 0 is raised to 1 so that a loaded unit is not removed by its
                // handler on the first update.
                health[index] = GameView.toFixed(0xFF & healthByte);
                if (health[index] == 0) health[index] = 1;
                int flags = 0xFF & flagsByte;
                unitType[index] = (byte) (flags & 0x3F);
                ownerId[index] = (byte) ((flags & 0xC0) >> 6);
                // Saved cell numbers come back as cell centres, 28 * cell + 14, which is where
                // initType puts units.
                posX[index] = (short) ((0xFF & xByte) * 28 + 14);
                posY[index] = (short) ((0xFF & yByte) * 28 + 14);
                int angleByte = 0xFF & dataIn.readByte();
                // The angle is restored from the low nibble times 28, so only 16 directions
                // survive a save and load.
                facingAngle[index] = GameView.toFixed((angleByte & 0x0F) * 28);
                frameCount[index] = (byte) (((angleByte & 0xF0) >> 4) + 1);
                // Values above 4 fall back to 1, keeping frameCount within the range of 1 to 4
                // that the type table uses.
                if (frameCount[index] > 4) frameCount[index] = 1;
                // Positions are converted to fixed point here because spawnUnit converts them back
                // to pixels before calling initType.
                spawnUnit(index, unitType[index], health[index], GameView.toFixed(posX[index]), GameView.toFixed(posY[index]), ownerId[index], facingAngle[index], frameCount[index]);
            }
            dataIn.close();
            Runtime.getRuntime().gc();
            // A successful load always returns page + 1 and never -1, so stopping after the last
            // page rests with the caller, for example by comparing against getPageCount.
            return page + 1;
        } catch (Exception ex) {
            // On failure the slot arrays are reset through initArrays and -1 is returned.
            initArrays();
            return -1;
        }
    }

    public static int readCount() {
        try {
            // Reads only the saved header; if the "hDat" store cannot be read, 0 is returned.
            RecordStoreUtil.loadIntArray(storeHeader,"hDat");
            return storeHeader[0];
        } catch (Exception ex) {
            return 0;
        }
    }

    public static int allocate() {
        // Returns the current count and then increments it, so the first call after reset gives
        // slot 0; no bound check is made against 1716.
        return count++;
    }

    public static void reset() {
        // Only the counter is cleared; slot data stays in the arrays until initArrays or initType
        // overwrites it.
        count = 0;
    }

    private static void spawnUnit(int index, byte type, int startHealth, int x, int y, byte owner, int angle, byte startFrames) {
        // Subtracting 14 undoes the centring, because initType adds 14 back to reach the cell
        // centre.
        int px = GameView.fromFixed(x) - 14;
        int py = GameView.fromFixed(y) - 14;
        initType(type, px, py, 0, index, owner);
        health[index] = startHealth;
        frameCount[index] = startFrames;
        int cellX = px / 28;
        int cellY = py / 28;
        // The tile grid is 150 cells wide; a unit at pixel (154, 70) falls in cell 2 * 150 + 5 =
        // 305.
        int cell = cellY * 150 + cellX;
        TileMap.tileGrid[cell] = (short) index;
        // After initType the stored health and frameCount are replaced by the loaded values, so
        // damaged or reduced units keep their state.
        TileMap.placeTile(cellX, cellY, type, owner, true);
        // Types 37 to 40 keep the fixed facing that initType gives them; every other type takes
        // the saved angle.
        if (type != 39 && type != 40 && type != 37 && type != 38) {
            facingAngle[index] = angle;
        }
    }

    private static void spawnAt(int x, int y, int index, int tick) {
        // Type 0 with owner 0 clears the slot through initType's fall-through block.
        initType((byte) 0, x, y, tick, index, (byte) 0);
    }

    public static int getOwner(int index) {
        return ownerId[index];
    }

    /** Initializes all per-slot fields for a newly spawned unit of the given type. */
    public static void initType(byte type, int x, int y, int tick, int index, byte owner) {
        // Slots store cell centres: x and y are top-left pixels and 14 is half of a 28-pixel cell.
        // Type 27 overrides this below and keeps the top-left corner.
        posX[index] = (short) (x + 14);
        posY[index] = (short) (y + 14);
        unitType[index] = type;
        lastTick[index] = tick;
        hitFlash[index] = 0;
        pathIndex[index] = 0;
        selected[index] = false;
        active[index] = false;
        locked[index] = false;
        ownerId[index] = owner;
        // Each case sets only the fields its type uses; fields a case does not touch keep whatever
        // the previous occupant of the slot left.
        switch (type) {
        // Type 0 breaks instead of returning, so it reaches the clearing block after the switch
        // like any unknown type.
        case 0:
            active[index] = false;
            break;
        case 1:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 0;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 1;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 2:
            frameCount[index] = 2;
            spriteSize[index] = 12;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(15);
            maxHealth[index] = 15;
            // Integer order matters: cycleLength * 3 / 4 multiplies first, so 1024 gives 768 with
            // no precision lost.
            stepPeriod[index] = cycleLength * 3 / 4;
            delayTicks[index] = 20;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 3;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 3:
            frameCount[index] = 3;
            spriteSize[index] = 16;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(20);
            maxHealth[index] = 20;
            stepPeriod[index] = cycleLength * 2 / 4;
            delayTicks[index] = 26;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 6;
            range[index] = (short) (attackSpeed * 3 / 2);
            active[index] = true;
            return;
        case 4:
            frameCount[index] = 4;
            spriteSize[index] = 18;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(20);
            maxHealth[index] = 20;
            stepPeriod[index] = cycleLength * 2 / 4;
            delayTicks[index] = 90;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 1;
            range[index] = (short) (attackSpeed * 1 / 2);
            active[index] = true;
            return;
        case 5:
            active[index] = false;
            spriteSize[index] = 20;
            health[index] = GameView.toFixed(50);
            stepPeriod[index] = cycleLength;
            facingAngle[index] = 0;
            locked[index] = false;
            return;
        case 12:
        case 13:
        case 14:
        case 21:
            spriteSize[index] = 20;
            health[index] = GameView.toFixed(50);
            locked[index] = false;
            return;
        // Type 27 stores the raw top-left corner rather than the cell centre; getDrawX, isInRange,
        // distanceTo and overlaps add the half-size back.
        case 27:
            active[index] = false;
            spriteSize[index] = 28;
            health[index] = GameView.toFixed(50);
            locked[index] = true;
            posX[index] = (short) x;
            posY[index] = (short) y;
            return;
        case 31:
        case 32:
        case 33:
            spriteSize[index] = 28;
            health[index] = GameView.toFixed(50);
            locked[index] = false;
            return;
        case 6:
            frameCount[index] = 1;
            spriteSize[index] = 1;
            facingAngle[index] = 90;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            // Vertical-axis bars begin with target equal to their own x in fixed point, so the bar
            // starts lined up with its post.
            target[index] = GameView.toFixed(x);
            targetsBuilding[index] = false;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 7:
            frameCount[index] = 1;
            spriteSize[index] = 1;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            target[index] = GameView.toFixed(y);
            // targetsBuilding is true for types 7, 9 and 11, so moveUnit slides their target along
            // Y instead of X.
            targetsBuilding[index] = true;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 8:
            frameCount[index] = 1;
            spriteSize[index] = 2;
            facingAngle[index] = 90;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            target[index] = GameView.toFixed(x);
            targetsBuilding[index] = false;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 9:
            frameCount[index] = 1;
            spriteSize[index] = 2;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            target[index] = GameView.toFixed(y);
            targetsBuilding[index] = true;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 10:
            frameCount[index] = 1;
            spriteSize[index] = 3;
            facingAngle[index] = 90;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            target[index] = GameView.toFixed(x);
            targetsBuilding[index] = false;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 11:
            frameCount[index] = 1;
            spriteSize[index] = 3;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 4;
            target[index] = GameView.toFixed(y);
            targetsBuilding[index] = true;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 15:
            frameCount[index] = 1;
            spriteSize[index] = 12;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(20);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 0;
            team[index] = 2;
            speed[index] = (short) (moveSpeed * 2 / 3);
            detectRange[index] = (short) (turnRate * 2);
            burstCount[index] = 1;
            range[index] = (short) (attackSpeed * 2);
            active[index] = true;
            return;
        case 16:
            frameCount[index] = 2;
            spriteSize[index] = 15;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(20);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 30;
            team[index] = 2;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 1;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 17:
            frameCount[index] = 3;
            spriteSize[index] = 18;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(30);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 45;
            team[index] = 2;
            speed[index] = moveSpeed;
            detectRange[index] = (short) (turnRate * 2);
            burstCount[index] = 1;
            range[index] = (short) (attackSpeed * 2);
            active[index] = true;
            return;
        case 34:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 2;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            // The burst size is the time limit in milliseconds times 5 per second; a 60000 ms
            // limit gives 300 shots per reload.
            burstCount[index] = (short) (int) (GameView.getTimeLimitMs() * 5L / 1000L);
            range[index] = 1; 
            // Starting with two shots pending lets this type fire before its first cooldown has
            // run.
            pendingShots[index] = 2;
            active[index] = true;
            return;
        case 35:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength / 4;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 1;
            range[index] = 0;
            active[index] = true;
            return;
        case 36:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength / 4;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 1;
            range[index] = 0;
            active[index] = true;
            return;
        case 37:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = GameView.toFixed(270);
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 2;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 15;
            range[index] = shieldSpeed;
            active[index] = true;
            return;
        case 38:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = GameView.toFixed(90);
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 2;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 15;
            range[index] = shieldSpeed;
            active[index] = true;
            return;
        case 39:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = GameView.toFixed(0);
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 2;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 15;
            range[index] = shieldSpeed;
            active[index] = true;
            return;
        case 40:
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = GameView.toFixed(180);
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 2;
            delayTicks[index] = 22;
            team[index] = 4;
            speed[index] = turnSpeed;
            detectRange[index] = GameView.shortDelay;
            burstCount[index] = 15;
            range[index] = shieldSpeed;
            active[index] = true;
            return;
        case 18:
            // Stored as type 1
            unitType[index] = 1;
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 0;
            team[index] = 0;
            speed[index] = (short) (moveSpeed * 3);
            detectRange[index] = turnRate;
            burstCount[index] = 1;
            range[index] = attackSpeed;
            active[index] = true;
            return;
        case 19:
            // Stored as type 2
            unitType[index] = 2;
            frameCount[index] = 2;
            spriteSize[index] = 12;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(15);
            maxHealth[index] = 15;
            stepPeriod[index] = cycleLength * 3 / 4;
            delayTicks[index] = 45;
            team[index] = 0;
            speed[index] = (short) (moveSpeed * 2);
            detectRange[index] = (short) (turnRate * 3 / 3);
            burstCount[index] = 1;
            range[index] = (short) (attackSpeed * 2 / 3);
            active[index] = true;
            return;
        case 20:
            frameCount[index] = 3;
            spriteSize[index] = 18;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(30);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 55;
            team[index] = 2;
            speed[index] = (short) (moveSpeed * 2 / 2);
            detectRange[index] = (short) (turnRate * 2);
            burstCount[index] = 1;
            range[index] = (short) (attackSpeed * 4);
            active[index] = true;
            // Stored as type 17
            unitType[index] = 17;
            return;
        case 22:
            frameCount[index] = 1;
            spriteSize[index] = 20;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(100);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength * 10;
            delayTicks[index] = 0;
            team[index] = 5;
            speed[index] = (short) (moveSpeed * 200);
            detectRange[index] = 0;
            burstCount[index] = 1;
            range[index] = 0;
            active[index] = false;
            return;
        case 23:
            // Stored as type 1
            unitType[index] = 1;
            frameCount[index] = 1;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 0;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 3;
            range[index] = attackSpeed;
            active[index] = false;
            return;
        case 24:
            // Stored as type 2
            unitType[index] = 2;
            frameCount[index] = 2;
            spriteSize[index] = 10;
            facingAngle[index] = 0;
            health[index] = GameView.toFixed(10);
            maxHealth[index] = 10;
            stepPeriod[index] = cycleLength;
            delayTicks[index] = 30;
            team[index] = 0;
            speed[index] = moveSpeed;
            detectRange[index] = turnRate;
            burstCount[index] = 3;
            range[index] = attackSpeed;
            active[index] = false;
            return;
        case 25:
            // Stored as type 10
            unitType[index] = 10;
            frameCount[index] = 1;
            spriteSize[index] = 3;
            facingAngle[index] = 90;
            health[index] = GameView.toFixed(60);
            maxHealth[index] = 60;
            stepPeriod[index] = cycleLength / 2;
            target[index] = GameView.toFixed(x);
            targetsBuilding[index] = false;
            team[index] = 1;
            speed[index] = 1;
            detectRange[index] = 0;
            burstCount[index] = 10;
            range[index] = (short) (attackSpeed / 2);
            active[index] = false;
            return;
        }
        // Reached by type 0 and by any type without a case; such a slot is cleared and inactive.
        active[index] = false;
        frameCount[index] = 0;
        spriteSize[index] = 0;
        facingAngle[index] = 0;
        health[index] = 0;
        speed[index] = -232;
    }

    public static int getType(int index) {
        return unitType[index];
    }

    public static boolean isAlive(int index) {
        // A slot counts as alive when locked, as type 27 is, or when it has an owner; health is
        // not consulted.
        if (locked[index] || ownerId[index] > 0) return true;
        else return false;
    }

    public static boolean isTargetable(int index) {
        return active[index];
    }

    public static int getHealth(int index) {
        return health[index];
    }

    public static int getX(int index) {
        return posX[index];
    }

    public static int getY(int index) {
        return posY[index];
    }

    /** Main per-frame update dispatcher. Routes to type-specific update logic. */
    public static void update(int tick, GameView screen, int index) {
        // Empty slots are skipped entirely, including the hitFlash countdown.
        if (unitType[index] == 0) return;
        // When the item count for an owner runs out, that owner's units lose their owner, which
        // makes them damageable and shrinks their hit tests.
        if (ownerId[index] > 0 && TileMap.itemCounts[ownerId[index]] <= 0) ownerId[index] = 0;
        stepSize = stepPeriod[index];
        cooldownTicks = range[index];
        // The tile value is read at the unit's stored centre and kept in pathIndex for drawing as
        // well.
        pathIndex[index] = (byte) GameView.getTileValue(getX(index), getY(index));
        // With tile value p, stepSize is stepPeriod * (2p + 1), the cooldown is range / (p + 1) +
        // 1 and mode is detectRange / (p + 1). For p = 1 and range 30 that gives triple steps, a
        // cooldown of 16 and half the fire gap.
        stepSize = stepPeriod[index] * (pathIndex[index] * 2 + 1);
        cooldownTicks = range[index] / ((pathIndex[index] * 1) + 1) + 1;
        mode = detectRange[index] / (pathIndex[index] + 1);
        // Each handler reads the scratch values set just above, so they must only be called from
        // here.
        switch (unitType[index]) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 15:
        case 16:
        case 17:
            handleMoving(tick, screen, index);
            break;
        case 35:
        case 36:
            // Types 35 and 36 replace mode and stepSize using half the tile value, then fall
            // through into the shared timed branch.
            mode = detectRange[index] / (GameView.fromFixed((GameView.toFixed(pathIndex[index]) * 1 / 2)) + 1);
            stepSize = stepPeriod[index] * (GameView.fromFixed((GameView.toFixed(pathIndex[index]) * 1 / 2)) + 1);
        case 37:
        case 38:
        case 39:
        case 40:
            handleTimed(tick, screen, index);
            break;
        case 5:
            handleStationary(screen, index);
            break;
        case 22:
            handleTargetLost(screen, index);
            break;
        case 31:
        case 32:
        case 33:
            handleKill(index);
            break;
        case 12:
        case 13:
        case 14:
        case 21:
            handleReady(index);
            break;
        case 27:
            handleDeath(index);
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
            // Bars receive the tile value directly; in moveUnit a value of 2 or more lets them
            // slide at any time.
            moveUnit(tick, screen, pathIndex[index], index);
        default:
            break;
        }
        // The flash counts down once per update, stepping through colorTable until it reaches 0.
        if (hitFlash[index] > 0) hitFlash[index]--;
    }

    /**
     * Nine effects form a plus shape: the centre, then arms at 5 and 10 pixels with start values 2
     * and 4, so the outer points appear later.
     */
    private static void spawnRing(int x, int y) {
        // Ring of effects around the point
        EffectBuffer.addEffect((byte) 35, x, y, 0);
        EffectBuffer.addEffect((byte) 35, x + 5, y, 2);
        EffectBuffer.addEffect((byte) 35, x + 10, y, 4);
        EffectBuffer.addEffect((byte) 35, x - 5, y, 2);
        EffectBuffer.addEffect((byte) 35, x - 10, y, 4);
        EffectBuffer.addEffect((byte) 35, x, y - 5, 2);
        EffectBuffer.addEffect((byte) 35, x, y - 10, 4);
        EffectBuffer.addEffect((byte) 35, x, y + 5, 2);
        EffectBuffer.addEffect((byte) 35, x, y + 10, 4);
    }

    /**
     * Type 27 only reacts to death: a ring at its centre and removal through TileMap.
     */
    private static void handleDeath(int index) {
        if (health[index] <= 0) {
            spawnRing(getDrawX(index), getDrawY(index));
            TileMap.removeTile(index);
        }
    }

    /**
     * Types 31, 32 and 33 map to item slots 1, 2 and 3; losing one lowers that count, which update
     * later uses to clear matching owners.
     */
    private static void handleKill(int index) {
        if (health[index] <= 0) {
            spawnRing(getDrawX(index), getDrawY(index));
            if (unitType[index] == 31) {
                TileMap.itemCounts[1] -= 1;
                GameView.setSelectedIndex(1);
            }
            else if (unitType[index] == 32) {
                TileMap.itemCounts[2] -= 1;
                GameView.setSelectedIndex(2);
            }
            else if (unitType[index] == 33) {
                TileMap.itemCounts[3] -= 1;
                GameView.setSelectedIndex(3);
            }
            TileMap.removeTile(index);
        }
    }

    /**
     * Crates have two stages: the first hit to zero health turns them into a pickup, and the
     * helicopter touching the pickup collects it.
     */
    private static void handleReady(int index) {
        if (selected[index]) {
            // Health is held at 1 while the pickup waits, so later damage cannot retrigger the
            // first-stage branch below.
            health[index] = 1;
            // if the helicopter is over the item, it is collected
            if (overlaps(Helicopter.getScreenX(), Helicopter.getScreenY(),
                         Helicopter.getScreenX(), Helicopter.getScreenY(), index)) {
                GameView.cursor.addItem(unitType[index]);
                Helicopter.setFlashColors(8, 0xFFD535, 0xA28200, 0xFFD535, 0xA28200);
                health[index] = 0;
                TileMap.removeTile(index);
            }
            return;
        }
        // The first time health reaches zero, the slot is revived with 1 health and marked
        // selected instead of being removed.
        if (health[index] <= 0) {
            health[index] = 1;
            if (!selected[index]) {
                selected[index] = true;
                spawnRing(getDrawX(index), getDrawY(index));
            }
        }
    }

    /**
     * Slides a bar's target along its axis toward the helicopter, reverts the slide if it would
     * touch the blades, and fires paired markers in opposite directions.
     */
    private static void moveUnit(int tick, GameView screen, int pathStep, int index) {
        int elapsed = tick - lastTick[index];
        int deltaX = 0;
        int deltaY = 0;
        // 28 / 4 is evaluated first, so this is spriteSize * 14 - 7 pixels: 7 for size 1, 21 for
        // size 2 and 35 for size 3.
        int maxStep = GameView.toFixed(spriteSize[index] * 14 - 28 / 4);
        // remaining counts down from the cooldown since the last shot; it exceeds half the
        // cooldown only during the first half after firing.
        int remaining = cooldownTicks - elapsed;
        int savedTarget = target[index];
        // Bars move on tiles with value 2 or more, or otherwise only during the early half of a
        // cooldown with no burst pending.
        if (pathStep >= 2 || (remaining > cooldownTicks / 2 && pendingShots[index] == 0)) {
            if (targetsBuilding[index]) {
                // The step toward the helicopter is capped at stepSize in fixed point, so a large
                // gap closes a little each update.
                int delta = GameView.toFixed(Helicopter.getScreenY()) - target[index];
                if (delta > 0) {
                    deltaY = (int) Math.min(stepSize, delta);
                } else if (delta < 0) {
                    deltaY = -1 * (int) Math.min(stepSize, Math.abs(delta));
                }
                target[index] += deltaY;
                // The target is clamped to within maxStep of the post, so the bar cannot leave its
                // track.
                if (target[index] - GameView.toFixed(posY[index]) < -1 * maxStep) {
                    target[index] = GameView.toFixed(posY[index]) - maxStep;
                } else if (target[index] - GameView.toFixed(posY[index]) > maxStep) {
                    target[index] = GameView.toFixed(posY[index]) + maxStep;
                }
            } else {
                int delta = GameView.toFixed(Helicopter.getScreenX()) - target[index];
                if (delta > 0) {
                    deltaX = (int) Math.min(stepSize, delta);
                } else if (delta < 0) {
                    deltaX = -1 * (int) Math.min(stepSize, Math.abs(delta));
                }
                target[index] += deltaX;
                if (target[index] - GameView.toFixed(posX[index]) < -1 * maxStep) {
                    target[index] = GameView.toFixed(posX[index]) - maxStep;
                } else if (target[index] - GameView.toFixed(posX[index]) > maxStep) {
                    target[index] = GameView.toFixed(posX[index]) + maxStep;
                }
            }
        }
        // The blade box is the helicopter position minus bladeRoot, extended by bladeTip on each
        // axis.
        int left = Helicopter.screenX - Helicopter.bladeRoot;
        int top = Helicopter.screenY - Helicopter.bladeRoot;
        if (overlaps(left, top, left + Helicopter.bladeTip, top + Helicopter.bladeTip, index)) {
            // If the moved bar touches the blades, the move is undone for this update.
            target[index] = savedTarget;
        }
        // Unlike handleMoving, bars reload whenever the cooldown has passed, even if shots are
        // still pending.
        if (elapsed >= cooldownTicks) {
            pendingShots[index] = burstCount[index];
        }
        if (pendingShots[index] > 0 && elapsed > detectRange[index]) {
            pendingShots[index]--;
            lastTick[index] = tick;
            int spare = 0;
            int offsetX = 0;
            int offsetY = 0;
            int angle;
            int px;
            int py;
            // Y-tracking bars fire along angle 0 with a 10-pixel X offset; X-tracking bars fire
            // along 90 with a 10-pixel Y offset.
            if (targetsBuilding[index]) {
                angle = 0;
                px = posX[index];
                py = GameView.fromFixed(target[index]);
                offsetX = 10;
            } else {
                angle = 90;
                px = GameView.fromFixed(target[index]);
                py = posY[index];
                offsetY = 10;
            }
            screen.tryPlaceMarker(true, team[index], px + offsetX, py + offsetY, angle, speed[index]);
            // The second marker leaves from the mirrored offset at the opposite angle, so each
            // shot fires both ways.
            angle = angle + 180;
            screen.tryPlaceMarker(true, team[index], px - offsetX, py - offsetY, angle, speed[index]);
        }
        // Bars have no extra stages; zero health removes them at once.
        if (health[index] <= 0) {
            spawnRing(getDrawX(index), getDrawY(index));
            TileMap.removeTile(index);
        }
    }

    /**
     * Type 5 either dies, touching the tile at its centre before removal, or turns to face the
     * helicopter.
     */
    private static void handleStationary(GameView screen, int index) {
        if (health[index] <= 0) {
            spawnRing(getDrawX(index), getDrawY(index));
            int x = getX(index);
            int y = getY(index);
            GameView.touchTile(x, y);
            TileMap.removeTile(index);
            return;
        }
        // The facing is set directly from the angle to the helicopter, with no turn-rate limit.
        int angle = Angle.angleOf(GameView.toFixed(Helicopter.getScreenX() - getX(index)),
                GameView.toFixed(Helicopter.getScreenY() - getY(index)));
        facingAngle[index] = angle;
    }

    /**
     * Turns toward the helicopter at up to stepSize per update, reloads after cooldownTicks, fires
     * a fanned burst and uses frameCount both as barrel count and as remaining lives.
     */
    private static void handleMoving(int tick, GameView screen, int index) {
        int elapsed = tick - lastTick[index];
        int delta;
        int i;
        int targetAngle = Angle.angleOf(GameView.toFixed(Helicopter.getScreenX() - getX(index)),
                GameView.toFixed(Helicopter.getScreenY() - getY(index)));
        delta = targetAngle - facingAngle[index];
        // Turning is paused while a burst is pending, except for type 34, which keeps turning as
        // it fires.
        if ((unitType[index] == 34)  || pendingShots[index] == 0) {
            if(delta != 0) {
                // The difference is wrapped into the half-turn range so the unit turns the short
                // way; 350 versus 10 degrees becomes -20 instead of 340.
                if (delta > Angle.STRAIGHT_ANGLE) {
                    delta = delta - Angle.FULL_TURN;
                } else if (delta < -Angle.STRAIGHT_ANGLE) {
                    delta = Angle.FULL_TURN + delta;
                }
                // The step is capped at stepSize, so a unit never overshoots its target angle.
                int step = Math.min(stepSize, Math.abs(delta));
                if(delta < 0) {
                    step = -1 * step;
                }
                facingAngle[index] = facingAngle[index] + step;
                // The Java remainder keeps the sign of the dividend, so a negative result is moved
                // back up by one full turn.
                facingAngle[index] %= Angle.FULL_TURN;
                if (facingAngle[index] < 0) {
                    facingAngle[index] += Angle.FULL_TURN;
                }
                if (facingAngle[index] == Angle.FULL_TURN) {
                    facingAngle[index] = 0;
                }
            }
        }
        // A new burst is loaded only once the previous one has been fully fired and the cooldown
        // has passed.
        if (pendingShots[index] == 0 && elapsed >= cooldownTicks) {
            pendingShots[index] = burstCount[index];
        }
        
        // Shots within a burst are spaced by more than detectRange ticks.
        if (pendingShots[index] > 0 && tick - lastTick[index] > detectRange[index]) {
            pendingShots[index]--;
            lastTick[index] = tick;
            int spare = 0;
            // The fan is centred on the facing: with 3 barrels and a 26-degree spacing the offset
            // is 26, giving shots at -26, 0 and +26; with 2 barrels and 20 degrees the offset is
            // 10, giving -10 and +10.
            if (frameCount[index] % 2 == 1) {
                i = (frameCount[index] - 1) / 2 * delayTicks[index];
            } else {
                i = (frameCount[index] * delayTicks[index] - delayTicks[index]) / 2;
            }
            int shotAngle = GameView.fromFixed(facingAngle[index]) - i;
            // Team 4 shots wobble by -6, 0 or +6 degrees, cycling with the number of shots left.
            if(team[index] == 4) {
                int wobble = ((pendingShots[index] % 3) * 6);
                wobble = wobble - 6;
                shotAngle = shotAngle + wobble;
            }
            for (int j = 0; j < frameCount[index]; j++) {
                // Each shot starts at the unit centre pushed out by spriteSize along its own
                // angle.
                int shotX = posX[index]
                        + GameView.fromFixed(SinTable.cos(shotAngle) * spriteSize[index]);
                int shotY = posY[index]
                        + GameView.fromFixed(SinTable.sin(shotAngle) * spriteSize[index]);
                boolean placed;
                if ((placed = screen.tryPlaceMarker(true, team[index], shotX, shotY, shotAngle, speed[index]))) {
                    // Only shots that tryPlaceMarker accepts produce a muzzle effect, and team 4
                    // never does.
                    if(team[index] != 4) EffectBuffer.addEffect((byte) 34, shotX, shotY, 0);
                }
                shotAngle = shotAngle + delayTicks[index];
            }
        }
        // Losing all health removes one barrel; the unit survives while at least one remains.
        if (health[index] <= 0) {
            frameCount[index]--;
            if(frameCount[index] >= 1) {
                // Health is refilled to maxHealth times the remaining barrels, so a 3-barrel unit
                // with maxHealth 20 that drops to 2 gets 40.
                health[index] = GameView.toFixed(maxHealth[index] * frameCount[index]);
                // Three effects are laid along the facing at one half, two thirds and the full
                // sprite size.
                EffectBuffer.addEffect(
                        (byte) 34,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] / 2)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] / 2)), 0);
                EffectBuffer.addEffect(
                        (byte) 35,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 2 / 3)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 2 / 3)), 0);
                EffectBuffer.addEffect(
                        (byte) 34,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 1 / 1)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 1 / 1)), 0);
            } else {
                // With no barrels left, the unit explodes into a ring and leaves the tile map.
                spawnRing(getDrawX(index), getDrawY(index));
                TileMap.removeTile(index);
            }
        }
    }

    /**
     * Type 22 waits until the helicopter comes close, then fires once and removes itself.
     */
    private static void handleTargetLost(GameView screen, int index) {
        int distance = Angle.distSquared(
                Helicopter.getScreenX() - getX(index),
                Helicopter.getScreenY() - getY(index));
        // Squared distance avoids a square root: 84 pixels squared is 7056.
        if (distance <= 84 * 84) {
            // The single shot uses team 5, angle 90 and a speed of 30 times the game's speed
            // factor.
            screen.tryPlaceMarker(true, 5, getX(index), getY(index), 90, GameView.getSpeedFactor() * 30);
            health[index] = 0;
            spawnRing(getDrawX(index), getDrawY(index));
            TileMap.removeTile(index);
        }
    }

    /**
     * Like handleMoving, but without turning toward the helicopter: the facing is fixed or spins
     * with the tick, the shot gap is mode and every burst wobbles.
     */
    private static void handleTimed(int tick, GameView screen, int index) {
        int elapsed = tick - lastTick[index];
        if (unitType[index] == 35) {
            // Type 35 spins forward through steps of stepSize, repeating every toFixed(360) /
            // stepPeriod ticks; type 36 runs the same cycle backwards from 360.
            facingAngle[index] = stepSize * (tick % ((GameView.toFixed(360) / stepPeriod[index])));
        } else if (unitType[index] == 36) {
            facingAngle[index] = ( GameView.toFixed(360) - stepSize * (tick % ((GameView.toFixed(360) / stepPeriod[index]))));
        }
        if (pendingShots[index] == 0 && elapsed >= cooldownTicks) {
            pendingShots[index] = burstCount[index];
        }
        // The shot gap comes from the mode scratch value, which update scaled by the tile under
        // the unit.
        if (pendingShots[index] > 0 && tick - lastTick[index] > mode) {
            pendingShots[index]--;
            lastTick[index] = tick;
            int spare1 = 0;
            int i;
            if (frameCount[index] % 2 == 1) {
                i = (frameCount[index] - 1) / 2 * delayTicks[index];
            } else {
                i = (frameCount[index] * delayTicks[index] - delayTicks[index]) / 2;
            }
            int shotAngle = GameView.fromFixed(facingAngle[index]) - i;
            // The wobble here applies to every timed unit, not just team 4.
            int wobble = ((pendingShots[index] % 3) * 6);
            wobble = wobble - 6;
            shotAngle = shotAngle + wobble;
            int spare2 = 0;
            for (int j = 0; j < frameCount[index]; j++) {
                int shotX = posX[index]
                        + GameView.fromFixed(SinTable.cos(shotAngle) * spriteSize[index]);
                int shotY = posY[index]
                        + GameView.fromFixed(SinTable.sin(shotAngle) * spriteSize[index]);
                boolean placed;
                if ((placed = screen.tryPlaceMarker(true, team[index], shotX, shotY, shotAngle, speed[index]))) {
                    if(team[index] != 4) EffectBuffer.addEffect((byte) 34, shotX, shotY, 0);
                }
                shotAngle = shotAngle + delayTicks[index];
            }
        }
        // Damage handling matches handleMoving: lose a barrel, refill health or explode.
        if (health[index] <= 0) {
            frameCount[index]--;
            if(frameCount[index] >= 1) {
                health[index] = GameView.toFixed(maxHealth[index] * frameCount[index]);
                EffectBuffer.addEffect(
                        (byte) 34,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] / 2)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] / 2)), 0);
                EffectBuffer.addEffect(
                        (byte) 35,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 2 / 3)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 2 / 3)), 0);
                EffectBuffer.addEffect(
                        (byte) 34,
                        posX[index]
                                + GameView.fromFixed(SinTable.cos(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 1 / 1)),
                        posY[index]
                                + GameView.fromFixed(SinTable.sin(GameView
                                        .fromFixed(facingAngle[index]))
                                        * (spriteSize[index] * 1 / 1)), 0);
            } else {
                spawnRing(getDrawX(index), getDrawY(index));
                TileMap.removeTile(index);
            }
        }
    }

    private static int getSize(int index) {
        return spriteSize[index];
    }

    /**
     * Integer radius at three fifths of the sprite size: size 10 gives 6 and size 16 gives 9.
     */
    private static int getRadius(int index) {
        return spriteSize[index] * 3 / 5;
    }

    /** Renders the unit to the given graphics context. */
    public static void render(Graphics graphics, int index, int tick) {
        // Owner is copied into a local so the type 27 branch can stop the shared owner box from
        // being drawn twice.
        byte owner = ownerId[index];
        switch (unitType[index]) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 15:
        case 16:
        case 17:
            // colorTable[hitFlash] supplies the hit tint; idle units pass entry 0, which is -1.
            SpriteDrawer.drawPieSlices(graphics, posX[index], posY[index], GameView.fromFixed(facingAngle[index]),
                getSize(index), getRadius(index),
                0x8, frameCount[index], delayTicks[index], colorTable[hitFlash[index]],
                pathIndex[index]);
            break;
        case 5:
            SpriteDrawer.drawKnob(graphics,
                GameView.fromFixed(facingAngle[index]), posX[index], posY[index],
                colorTable[hitFlash[index]], true);
            break;
        case 12:
            // Crates are drawn as boxes until they become pickups, then as an animated icon that
            // depends on the tick.
            if (!selected[index]) {
                SpriteDrawer.drawBox(graphics, posX[index], posY[index],
                        spriteSize[index], colorTable[hitFlash[index]]);
                break;
            } else {
                SpriteDrawer.drawSpinBall(graphics, tick, posX[index], posY[index],
                    spriteSize[index]);
                break;
            }
        case 13:
            if (!selected[index]) {
                SpriteDrawer.drawBox(graphics, posX[index], posY[index],
                        spriteSize[index], colorTable[hitFlash[index]]);
                break;
            } else {
                SpriteDrawer.drawSelectedIcon(graphics, tick, posX[index], posY[index],
                    spriteSize[index]);
                break;
            }
        case 14:
            if (!selected[index]) {
                SpriteDrawer.drawBox(graphics, posX[index], posY[index],
                        spriteSize[index], colorTable[hitFlash[index]]);
                break;
            } else {
                SpriteDrawer.drawTargetIcon(graphics, tick, posX[index], posY[index],
                    spriteSize[index]);
                break;
            }
        case 21:
            if (!selected[index]) {
                SpriteDrawer.drawBox(graphics, posX[index], posY[index],
                        spriteSize[index], colorTable[hitFlash[index]]);
                break;
            } else {
                SpriteDrawer.drawDualMarker(graphics, tick, posX[index], posY[index],
                    spriteSize[index]);
                break;
            }
        case 22:
            // Type 22 always draws with -1, so it never shows a hit flash.
            SpriteDrawer.drawBox(graphics, posX[index], posY[index], spriteSize[index], -1);
            break;
        case 27:
            // An owned type 27 draws its owner box here using its own cell.
            if (owner > 0) {
                int cellX = posX[index] / 28;
                int cellY = posY[index] / 28;
                SpriteDrawer.drawIsoBox(graphics, TileMap.tilePixelX[cellX],
                    TileMap.tilePixelX[cellY], 28, 28, palette[owner],
                    tick);
            }
            // Clearing the local owner skips the owner box at the end of the method for type 27.
            owner = 0;
            SpriteDrawer.drawCrossBox(graphics, posX[index], posY[index], colorTable[hitFlash[index]]);
            break;
        case 31:
            SpriteDrawer.drawSquareCell(graphics, tick, posX[index], posY[index], spriteSize[index], palette[1], colorTable[hitFlash[index]]);
            break;
        case 32:
            SpriteDrawer.drawSquareCell(graphics, tick, posX[index], posY[index], spriteSize[index], palette[2], colorTable[hitFlash[index]]);
            break;
        case 33:
            SpriteDrawer.drawSquareCell(graphics, tick, posX[index], posY[index], spriteSize[index], palette[3], colorTable[hitFlash[index]]);
            break;
        case 6:
        case 8:
        case 10:
            SpriteDrawer.drawVerticalBar(graphics, posX[index], posY[index],
                spriteSize[index], GameView.fromFixed(target[index]),
                colorTable[hitFlash[index]], pathIndex[index]);
            break;
        case 7:
        case 9:
        case 11:
            SpriteDrawer.drawHorizontalBar(graphics, posX[index], posY[index],
                spriteSize[index], GameView.fromFixed(target[index]),
                colorTable[hitFlash[index]], pathIndex[index]);
            break;
        default:
            break;
        }
        // Any other owned unit gets an owner box drawn over its cell.
        if (owner > 0) {
            int cellX = posX[index] / 28;
            int cellY = posY[index] / 28;
            SpriteDrawer.drawIsoBox(graphics, TileMap.tilePixelX[cellX],
                TileMap.tilePixelX[cellY], 28, 28, palette[owner],
                tick);
        }
    }

    /** Returns the X at which the unit's effects are centered (offset for bars and structures). */
    public static int getDrawX(int index) {
        switch (unitType[index]) {
        case 6:
        case 8:
        case 10:
            // Bars are centred on the moving target along their sliding axis and on their post
            // along the other.
            return GameView.fromFixed(target[index]);
        case 7:
        case 9:
        case 11:
            return getX(index);
        case 27:
            // Type 27 stores its top-left corner, so half the sprite size is added to reach its
            // centre.
            return getX(index) + (spriteSize[index] / 2);
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 5:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 21:
        case 31:
        case 32:
        case 33:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
            return getX(index);
        default:
            return getX(index);
        }
    }

    /** Returns the Y at which the unit's effects are centered. Counterpart to {@link #getDrawX(int)}. */
    public static int getDrawY(int index) {
        switch (unitType[index]) {
        case 7:
        case 9:
        case 11:
            return GameView.fromFixed(target[index]);
        case 6:
        case 8:
        case 10:
            return getY(index);
        case 27:
            return getY(index) + (spriteSize[index] / 2);
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 5:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 21:
        case 31:
        case 32:
        case 33:
            return getY(index);
        default:
            return getY(index);
        }
    }

    /** Returns true if the point (x, y) is within the unit's bounds plus the given range. */
    public static boolean isInRange(int x, int y, int range, int index) {
        int radius = getRadius(index);
        byte width = 0;
        byte height = 0;
        int centerX = 0;
        int centerY = 0;
        byte kind = unitType[index];
        // Owned units are tested as a 28-pixel box whatever their type.
        if(ownerId[index] > 0) kind = 27;
        switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 15:
        case 16:
        case 17:
            int distance = Angle.distanceBetween(getX(index), getY(index),
                x, y);
            // Hit when the point lies within the radius plus the range; with radius 6 and range 4,
            // a point 10 pixels away still counts.
            if (distance <= radius + range) {
                return true;
            } else {
            return false;
            }
        case 5:
            int halfSize = spriteSize[index] / 2;
            int dist = Angle.distanceBetween(getX(index), getY(index), x, y);
            // Type 5 uses half its sprite size as the radius: 20 gives 10.
            if (dist <= halfSize + range) {
                return true;
            } else {
            return false;
            }
        case 6:
        case 8:
        case 10:
            width = 12;
            height = 12;
            centerX = GameView.fromFixed(target[index]);
            centerY = getY(index);
            break;
        case 7:
        case 9:
        case 11:
            width = 12;
            height = 12;
            centerY = GameView.fromFixed(target[index]);
            centerX = getX(index);
            break;
        case 12:
        case 13:
        case 14:
        case 21:
        case 31:
        case 32:
        case 33:
            width = spriteSize[index];
            height = spriteSize[index];
            centerY = getY(index);
            centerX = getX(index);
            break;
        case 27:
            width = 28;
            height = 28;
            centerY = getY(index);
            centerX = getX(index);
            break;
        default:
            break;
        }
        int left, top, right, bottom;
        // The corner choice keys on the real type: type 27 uses its stored corner, while other
        // owned units use a box centred on themselves.
        if (unitType[index] == 27) {
            left = posX[index];
            top = posY[index];
            right = left + spriteSize[index];
            bottom = top + spriteSize[index];
        } else {
            left = centerX - width / 2;
            right = centerX + width / 2;
            top = centerY - height / 2;
            bottom = centerY + height / 2;
        }
        int d;
        // Range is measured from each of the four corners; if none is close enough, the point must
        // lie inside the box.
        if ((d = Angle.distanceBetween(left, top, x, y)) <= range) return true;
        if ((d = Angle.distanceBetween(right, top, x, y)) <= range) return true;
        if ((d = Angle.distanceBetween(left, bottom, x, y)) <= range) return true;
        if ((d = Angle.distanceBetween(right, bottom, x, y)) <= range) return true;
        // A point outside the box on any axis fails.
        if(x < left) return false;
        if(x > right) return false;
        if(y < top) return false;
        if(y > bottom) return false;
        return true;
    }

    /** Tests the point and limit against the unit's circle or bounding box via Angle. */
    public static int distanceTo(int x, int y, int limit, int index) {
        // Circle types return Angle.turnToward and box types Angle.avoidBox, passing the query
        // point, the limit and the unit's shape.
        int centerX = 0;
        int centerY = 0;
        byte width = 0;
        byte height = 0;
        switch (unitType[index]) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 15:
        case 16:
        case 17:
            int radius = getRadius(index);
            return Angle.turnToward(x, y, limit, getX(index),
                getY(index), radius);
        case 6:
        case 8:
        case 10:
            // Bars are 12 by 20 here, longer along their post axis, and centred at the same point
            // getDrawX and getDrawY give.
            width = 12;
            height = 20;
            centerX = getDrawX(index);
            centerY = getDrawY(index);
            break;
        case 7:
        case 9:
        case 11:
            width = 20;
            height = 12;
            centerX = getDrawX(index);
            centerY = getDrawY(index);
            break;
        case 12:
        case 13:
        case 14:
        case 21:
        case 31:
        case 32:
        case 33:
            width = spriteSize[index];
            height = spriteSize[index];
            centerY = getY(index);
            centerX = getX(index);
            break;
        case 27:
            width = spriteSize[index];
            height = spriteSize[index];
            centerX = (int) posX[index];
            centerY = (int) posY[index];
            break;
        case 5:
            width = spriteSize[index];
            height = spriteSize[index];
            centerX = getX(index);
            centerY = getY(index);
            break;
        default:
            break;
        }
        int left, top, right, bottom;
        // Type 27 builds its box from its stored top-left corner, the same way isInRange does.
        if (unitType[index] == 27) {
            left = (int) posX[index];
            top = (int) posY[index];
            right = left + spriteSize[index];
            bottom = top + spriteSize[index];
        } else {
            left = centerX - width / 2;
            right = centerX + width / 2;
            top = centerY - height / 2;
            bottom = centerY + height / 2;
        }
        return Angle.avoidBox(x, y, limit, left, top, right, bottom);
    }

    /** Returns true if the unit's bounding box overlaps the given AABB. */
    public static boolean overlaps(int minX, int minY, int maxX, int maxY, int index) {
        // The unit's box is added to the query box on each side and the unit centre is tested
        // against the result, which is equivalent to a box-to-box overlap.
        int radius = getRadius(index);
        int width = 0;
        int height = 0;
        int centerX = 0;
        int centerY = 0;
        byte kind = unitType[index];
        // Owned units are widened to a full 28-pixel cell here too, matching isInRange.
        if(ownerId[index] > 0) kind = 27;
        switch (kind) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 15:
        case 16:
        case 17:
            // Circle types are tested as the square that encloses their radius.
            width = radius * 2;
            height = radius * 2;
            centerX = getX(index);
            centerY = getY(index);
            break;
        case 5:
            width = spriteSize[index];
            height = spriteSize[index];
            centerX = getX(index);
            centerY = getY(index);
            break;
        case 6:
        case 8:
        case 10:
            width = 12;
            height = 12;
            centerX = GameView.fromFixed(target[index]);
            centerY = getY(index);
            break;
        case 7:
        case 9:
        case 11:
            width = 12;
            height = 12;
            centerY = GameView.fromFixed(target[index]);
            centerX = getX(index);
            break;
        case 27:
            width = 28;
            height = 28;
            // Type 27 and owned units take their centre 14 pixels from the stored position.
            centerY = getY(index) + 14;
            centerX = getX(index) + 14;
            break;
        case 12:
        case 13:
        case 14:
        case 21:
        case 31:
        case 32:
        case 33:
            width = spriteSize[index];
            height = spriteSize[index];
            centerY = getY(index);
            centerX = getX(index);
            break;
        default:
            break;
        }
        // With a unit width of 12 and a query box from x 100 to 100, the accepted centre range is
        // 94 to 106.
        int loX = minX - width / 2;
        int hiX = maxX + width / 2;
        int loY = minY - height / 2;
        int hiY = maxY + height / 2;
        // Any axis on which the centre falls outside the widened range means there is no overlap.
        if(centerX < loX) return false;
        if(centerX > hiX) return false;
        if(centerY < loY) return false;
        if(centerY > hiY) return false;
        return true;
    }

    /** Applies damage to this unit. Units with an owner are not damaged. */
    public static void damage(int amount, int index) {
        // Owned units ignore all damage; update clears the owner once that owner's item count runs
        // out.
        if (ownerId[index] > 0) return;
        health[index] = health[index] - amount;
        // The flash starts at the top of the colour ramp and fades one step per update.
        hitFlash[index] = (byte) (maxSlots - 1);
    }
}
