/*
 * Holds the player craft as static state: position, velocity, heading, energy, target lock and the
 * timers for the marker fan and the hit flash. setTimeStep turns the step length into per-step
 * rates, and resetLevel copies those rates into thrust, brake and turn limit, so setTimeStep must
 * come first. Each frame update reads the direction keys, speeds up or brakes, turns the heading
 * toward the input or the locked target, limits speed, stops against blocked tiles and moves. It
 * then locks or releases a target on confirm and places markers toward the target while locked.
 * draw shows the result, handleAction applies pickups, and saveState and loadState store eleven
 * fields under "chopperdat".
 */
import javax.microedition.lcdui.Graphics;

public final class Helicopter {
    /**
     * MAX_SPEED is the starting throttle that resetLevel sets for level 0.
     */
    public static final int MAX_SPEED = GameScreen2.toFixed(125) / 10;
    private static final int LEAD_DISTANCE = GameScreen2.toFixed(30);
    public static final int CELL_SIZE = GameScreen2.toFixed(50);
    /**
     * BASE_WIDTH equals CELL_SIZE, and BASE_STEP is a third of it.
     */
    private static final int BASE_WIDTH = CELL_SIZE * 2 / 2;
    private static final int BASE_STEP = CELL_SIZE * 1 / 3;
    private static final int MAX_STEP = GameScreen2.toFixed(300);
    private static final int TOP_SPEED = GameScreen2.toFixed(25);
    private static final int SCALE = GameScreen2.toFixed(3) / 1;
    private static final int RISE_RATE = GameScreen2.toFixed(30);
    /**
     * moveStep is the largest velocity length allowed per step; update scales a longer velocity
     * back down to it.
     */
    public static int moveStep;
    private static int stepX;
    private static int stepY;
    private static int turnRate;
    private static int riseStep;
    private static int gameMode;
    public static int posX;
    public static int posY;
    public static int screenX;
    public static int screenY;
    private static int energy;
    private static int bladeLength;
    private static int bladeSpan;
    public static int bladeTip;
    public static int bladeRoot;
    public static int frame;
    public static int heading;
    private static int searchRange;
    private static int phase;
    private static int frameSkip;
    private static int lastFrame;
    private static int segmentCount;
    private static int segmentSpacing;
    private static int segmentLength;
    private static int segmentColor;
    private static int segmentWidth;
    public static int throttle;
    private static int rotorSpeed;
    private static int thrust;
    private static int brake;
    private static int stepLimit;
    private static int velX;
    private static int velY;
    public static boolean targetLocked;
    public static int targetX;
    public static int targetY;
    private static int lastDir;
    private static int fuelCells;
    public static int fuelUnit;
    private static int pendingCount;
    private static int animFrame;
    private static int[] flashColors;
    private static boolean flashPending;
    /**
     * fixedScale is the searchScale that level 0 starts with, and searchScale itself starts at
     * 512; a searchScale of 0 makes updateFrameSkip use the step length, which gives a frameSkip
     * of 0.
     */
    private static int fixedScale = 1048576 / SCALE;
    private static int searchScale = 512;
    private static int timeStep;
    public static int hitCount;
    /**
     * nearbyBuffer receives the unit ids found by TileMap.findNearby when confirm is pressed;
     * targetIndex is -1 when no unit is being followed.
     */
    private static int[] nearbyBuffer = new int[16];
    private static int targetIndex = -1;
    private static int[] palette = {16711680, 16777215};
    private static int animTick = 0;
    /**
     * saveData holds the eleven values that saveState writes and loadState reads, in the same slot
     * order.
     */
    private static int[] saveData = new int[11];

    public static void setTimeStep(long l1) {
        timeStep = (int)l1;
        // moveStep, stepX, stepY, turnRate and riseStep are derived here and read later by
        // resetLevel and update; timeStep must not be 0.
        moveStep = GameScreen2.toFixed(CELL_SIZE) / timeStep;
        // The acceleration terms divide by the step length squared, so halving timeStep gives four
        // times the per-step thrust.
        stepX = (int)(GameScreen2.toFixed20Long(BASE_WIDTH) / ((long)timeStep * timeStep));
        stepY = (int)(GameScreen2.toFixed20Long(BASE_STEP) / ((long)timeStep * timeStep));
        // The per-step turn limit is capped at TOP_SPEED, however short the step is.
        turnRate = GameScreen2.toFixed(MAX_STEP) / timeStep;
        if(turnRate > TOP_SPEED) {
            turnRate = TOP_SPEED;
        }
        riseStep = GameScreen2.toFixed(RISE_RATE) / timeStep;
    }

    /**
     * flashColors is allocated here, and the static startFlash, setFlashColors and draw all write
     * or read it, so an instance must be built before any of them run.
     */
    public Helicopter() {
        flashColors = new int[5];
        flashColors[0] = 0xffffffff;
        pendingCount = 0;
    }

    public static void setEnergy(int value) {
        energy = value;
    }

    /**
     * Re-places the craft at (i1, i2) through resetLevel while keeping progress: energy, fuel
     * cells, phase, search settings, throttle, rotor speed and hit count survive. frameSkip is
     * rebuilt from the restored searchScale, and phase 2 always fires every frame.
     */
    public final void updateWithInput(int i1, int i2) {
        int savedRotorSpeed = rotorSpeed;
        int savedSearchScale = searchScale;
        int savedPhase = phase;
        int savedEnergy = energy;
        int savedFuelCells = fuelCells;
        int savedSearchRange = searchRange;
        int savedHitCount = hitCount;
        int savedThrottle = throttle;
        // resetLevel clears hitCount and resets the search and throttle fields for level 0, which
        // is why they are saved before and put back after this call.
        resetLevel(gameMode, i1, i2);
        hitCount = savedHitCount;
        throttle = savedThrottle;
        searchRange = savedSearchRange;
        rotorSpeed = savedRotorSpeed;
        searchScale = savedSearchScale;
        // frameSkip has to be rebuilt after searchScale is restored and before the phase 2
        // override that follows.
        updateFrameSkip();
        phase = savedPhase;
        if(phase == 2) {
            frameSkip = 0;
        }
        energy = savedEnergy;
        fuelCells = savedFuelCells;
    }

    /**
     * Every level clears motion, target and flash state and points the heading at 90; for any
     * level other than -1 and 0, that is all.
     */
    public final void resetLevel(int level, int x, int y) {
        posX = GameScreen2.toFixed(x);
        posY = GameScreen2.toFixed(y);
        screenX = x;
        screenY = y;
        heading = GameScreen2.toFixed(90);
        velX = 0;
        velY = 0;
        targetLocked = false;
        targetX = 0;
        targetY = 0;
        lastDir = 0;
        pendingCount = 0;
        flashPending = false;
        targetIndex = -1;
        animFrame = 0;
        hitCount = 0;
        switch(level) {
        // Level -1 only marks the energy as -1 and keeps the other settings.
        case -1: 
            energy = -1;
            break;

        // Level 0 sets up a fresh craft: blade length 10 gives span 20, root 3 and tip 6, and
        // energy starts at fuelUnit * fuelCells = 8 * 4 = 32.
        case 0: 
            bladeLength = 10;
            bladeSpan = bladeLength * 2;
            bladeRoot = bladeLength / 3;
            bladeTip = bladeSpan / 3;
            searchRange = 15;
            thrust = stepX;
            brake = stepY;
            stepLimit = turnRate;
            fuelCells = 4;
            fuelUnit = 8;
            energy = fuelUnit * fuelCells;
            phase = 1;
            searchScale = fixedScale;
            updateFrameSkip();
            segmentCount = 1;
            segmentSpacing = 10;
            segmentLength = riseStep;
            segmentColor = 16711680;
            throttle = MAX_SPEED;
            segmentWidth = 3;
            break;
        }
        // rotorSpeed depends on throttle and frameSkip, so it is recomputed after both may have
        // changed.
        updateRotor();
    }

    public static int getEnergy() {
        return energy;
    }

    public static int getScreenX() {
        return screenX;
    }

    public static int getScreenY() {
        return screenY;
    }

    private static boolean hasTarget() {
        return targetLocked;
    }

    public final void update(int frame, GameScreen2 gameScreen2) {
        Helicopter.frame = frame;
        int dx = 0;
        int dy = 0;
        lastDir = 0;
        int moveX = 0;
        int moveY = 0;
        // On each axis only one key counts, with down winning over up and left over right; when a
        // vertical and a horizontal key are both held, lastDir ends with the horizontal code (1
        // up, 2 down, 3 left, 4 right).
        if(GameScreen2.isDownEvent()) {
            moveY += thrust;
            lastDir = 2;
        }
        else
        if(GameScreen2.isUpEvent()) {
            moveY -= thrust;
            lastDir = 1;
        }
        if(GameScreen2.isLeftEvent()) {
            moveX -= thrust;
            lastDir = 3;
        }
        else
        if(GameScreen2.isRightEvent()) {
            moveX += thrust;
            lastDir = 4;
        }
        // With no input on an axis, the velocity is pulled toward zero by at most brake, and the
        // Math.min keeps it from passing zero.
        if(moveX == 0 && velX != 0) {
            if(velX > 0) {
                dx -= Math.min(brake, Math.abs(velX));
            }
            else
            if(velX < 0) {
                dx += Math.min(brake, Math.abs(velX));
            }
        }
        if(moveY == 0 && velY != 0) {
            if(velY > 0) {
                dy -= Math.min(brake, Math.abs(velY));
            }
            else
            if(velY < 0) {
                dy += Math.min(brake, Math.abs(velY));
            }
        }
        int deltaX = dx + moveX;
        int deltaY = dy + moveY;
        // reversing direction brakes harder
        if(moveY > 0 && velY < 0) {
            // The reversal replaces the normal delta and drops this step's thrust; with velY = -10
            // and thrust 4 the delta is min(12, 10) = 10, so velY becomes exactly 0.
            deltaY = Math.min(thrust * 3, Math.abs(velY));
        }
        else
        if(moveY < 0 && velY > 0) {
            deltaY = -Math.min(thrust * 3, Math.abs(velY));
        }
        if(moveX > 0 && velX < 0) {
            deltaX = Math.min(thrust * 3, Math.abs(velX));
        }
        else
        if(moveX < 0 && velX > 0) {
            deltaX = -Math.min(thrust * 3, Math.abs(velX));
        }
        int targetHeading = 0;
        // Without a lock the craft turns toward the pressed direction, or keeps its heading with
        // no key held.
        if(!targetLocked) {
            if(lastDir == 0) {
                targetHeading = heading;
            } else {
                targetHeading = Angle.angleOf(moveX, moveY);
            }
        } else {
            if(targetIndex == -1) {
                targetHeading = Angle.angleOf(targetX - posX, targetY - posY);
            } else {
                // A followed unit whose type reads 0 is dropped and the craft keeps aiming at the
                // last stored target point; otherwise the target point follows the unit's draw
                // position.
                if(UnitStore.getType(targetIndex) == 0) {
                    targetHeading = Angle.angleOf(targetX - posX, targetY - posY);
                    targetIndex = -1;
                } else {
                    targetX = GameScreen2.toFixed(UnitStore.getDrawX(targetIndex));
                    targetY = GameScreen2.toFixed(UnitStore.getDrawY(targetIndex));
                    targetHeading = Angle.angleOf(targetX - posX, targetY - posY);
                }
            }
        }
        int rateDelta = 0;
        rateDelta = Angle.angleDiff(targetHeading, heading);
        // The heading turns by at most stepLimit per frame toward the wanted direction and is kept
        // in [0, 360) in fixed units.
        if(rateDelta != 0) {
            int turn = Math.min(stepLimit, Math.abs(rateDelta));
            if(rateDelta < 0) {
                turn *= -1;
            }
            heading += turn;
            heading %= GameScreen2.toFixed(360);
            if(heading < 0) {
                heading += GameScreen2.toFixed(360);
            }
            if(heading == GameScreen2.toFixed(360)) {
                heading = 0;
            }
        }
        velX += deltaX;
        velY += deltaY;
        int vectorAngle = Angle.angleOf(velX, velY);
        int vectorLength = 0;
        vectorLength = Angle.distSquared(velX, velY);
        // Lengths are compared squared to avoid a root; a longer velocity is rebuilt at length
        // moveStep along the same angle.
        if(vectorLength > moveStep * moveStep) {
            velX = SinTable.cosFixed(vectorAngle) * moveStep;
            velX = GameScreen2.fromFixed(velX);
            velY = SinTable.sinFixed(vectorAngle) * moveStep;
            velY = GameScreen2.fromFixed(velY);
        }
        // When the next position is blocked, each axis is tested alone from the current screen
        // position and the blocked one is zeroed; if both single-axis moves are free, only the
        // diagonal is blocked and both are stopped.
        if(TileMap.isBlocked(GameScreen2.fromFixed(velX + posX), GameScreen2.fromFixed(velY + posY))) {
            if(TileMap.isBlocked(GameScreen2.fromFixed(velX + posX), screenY)) {
                velX = 0;
            }
            if(TileMap.isBlocked(screenX, GameScreen2.fromFixed(velY + posY))) {
                velY = 0;
            }
            if(velX != 0 && velY != 0) {
                velX = 0;
                velY = 0;
            }
        }
        posX += velX;
        posY += velY;
        screenX = GameScreen2.fromFixed(posX);
        screenY = GameScreen2.fromFixed(posY);
        int aimSpeedX = 0;
        int aimSpeedY = 0;
        // The aim point is LEAD_DISTANCE ahead of the craft along its heading; an unlocked target
        // tracks it.
        aimSpeedX = GameScreen2.fromFixed(SinTable.cosFixed(heading) * LEAD_DISTANCE);
        int aimX = aimSpeedX + posX;
        aimSpeedY = GameScreen2.fromFixed(SinTable.sinFixed(heading) * LEAD_DISTANCE);
        int aimY = aimSpeedY + posY;
        if(GameScreen2.isConfirmPressed()) {
            if(!hasTarget()) {
                // Units are searched within 30 of the screen position, and only those within
                // searchRange of UnitStore.distanceTo are kept as candidates.
                int count = TileMap.findNearby(nearbyBuffer, screenX, screenY, 30);
                if(count > 0) {
                    targetIndex = -1;
                    int nearestPos = -1;
                    int nearestDist = GameScreen2.toFixed(searchRange);
                    int nearestAngle = 0;
                    int nearestId = -1;
                    int nearestResult = 0;
                    for(int i = 0; i < count; i++) {
                        int unitId = nearbyBuffer[i];
                        if(UnitStore.isSelected(unitId)) {
                            continue;
                        }
                        boolean inWeaponRange = false;
                        // inWeaponRange means closer than the current best, which starts at the
                        // search range, so the first candidate always takes the slot.
                        int thisDist = Math.abs(UnitStore.distanceTo(heading, posX, posY, unitId));
                        if(thisDist < nearestDist) {
                            inWeaponRange = true;
                        }
                        if(thisDist > GameScreen2.toFixed(searchRange)) {
                            continue;
                        }
                        if(nearestId == -1) {
                            nearestId = unitId;
                            nearestDist = Math.abs(thisDist);
                            nearestPos = i;
                        } else
                        if(inWeaponRange && UnitStore.isTargetable(unitId) || inWeaponRange && !UnitStore.isTargetable(nearestId)) {
                            // A later candidate replaces the best when it is closer and either it
                            // is targetable or the best is not; it also replaces the best whenever
                            // it is targetable and the best is not, whatever its distance.
                            nearestId = nearbyBuffer[i];
                            nearestDist = Math.abs(thisDist);
                            nearestPos = i;
                        } else
                        if(UnitStore.isTargetable(unitId) && !UnitStore.isTargetable(nearestId)) {
                            nearestId = nearbyBuffer[i];
                            nearestDist = Math.abs(thisDist);
                            nearestPos = i;
                        }
                    }
                    if (nearestPos >= 0) {
                        targetIndex = nearbyBuffer[nearestPos];
                        aimX = GameScreen2.toFixed(UnitStore.getDrawX(targetIndex));
                        aimY = GameScreen2.toFixed(UnitStore.getDrawY(targetIndex));
                    }
                }
            } else {
                targetIndex = -1;
            }
            // Confirm toggles the lock: a held lock is released, and otherwise the lock is set on
            // the chosen unit's position, or on the aim point ahead when no unit qualified.
            setTarget(!hasTarget(), aimX, aimY);
        } else if(!hasTarget()) {
            // While unlocked, the target point keeps following the aim point so the lock starts
            // from there.
            setTarget(false, aimX, aimY);
        } else if(frame - lastFrame > frameSkip) {
            lastFrame = frame;
            int angle = 0;
            // The fan is centred on the heading: 3 segments with spacing 10 give an offset of 10
            // and angles -10, 0, +10, and 2 segments give (20 - 10) / 2 = 5 and angles -5, +5.
            if(segmentCount % 2 == 1) {
                angle = (int)((segmentCount - 1) / 2) * segmentSpacing;
            } else {
                angle = ((int)(segmentCount * segmentSpacing) - segmentSpacing) / 2;
            }
            int baseAngle = GameScreen2.fromFixed(heading) - angle;
            int width = Angle.distance(GameScreen2.fromFixed(targetX - posX), GameScreen2.fromFixed(targetY - posY));
            int totalWidth = GameScreen2.toFixed(width);
            // The marker length is the distance to the target divided by segmentLength, at least
            // 1.
            int length = (totalWidth + 0) / segmentLength;
            if(length <= 0) {
                length = 1;
            }
            for(int i = 0; i < segmentCount; i++) {
                switch(phase) {
                case 1: 
                    GameScreen2.placeMarker(false, posX, posY, baseAngle, length, segmentColor, rotorSpeed, segmentLength, segmentWidth, -2);
                    baseAngle += segmentSpacing;
                    break;

                // Phase 2 does not move baseAngle, so every segment is placed along the same line
                // with the target distance as its width.
                case 2: 
                    GameScreen2.placeMarker(false, posX, posY, baseAngle, 1, 16711680, rotorSpeed, 0, width, 3);
                    break;
                }
            }
        }
        // animFrame indexes flashColors; it moves on once every GameScreen2.stepSize ticks, and
        // past 4 with more than 4 pending colours it steps back by 4.
        if(animFrame > 0) {
            if(animTick % GameScreen2.stepSize == 0) {
                animFrame++;
                if(animFrame > 4 && pendingCount > 4) {
                    animFrame -= 4;
                    pendingCount -= 4;
                }
            }
            animTick++;
        } else
        if(flashPending) {
            flashPending = false;
            animFrame = 1;
        }
        // Resetting to 0 once the index passes the pending count or the array keeps draw's
        // flashColors[animFrame] in bounds.
        if(animFrame > pendingCount || animFrame >= flashColors.length) {
            animFrame = 0;
        }
    }

    private static void setTarget(boolean z1, int x, int y) {
        targetX = x;
        targetY = y;
        targetLocked = z1;
    }

    private static int getTargetX() {
        return GameScreen2.fromFixed(targetX);
    }

    private static int getTargetY() {
        return GameScreen2.fromFixed(targetY);
    }

    public final void draw(Graphics g) {
        // Energy is shown as whole fuel cells; a part-used cell counts as empty.
        int fullCells = energy / fuelUnit;
        int emptyCells = fuelCells - fullCells;
        // A locked target is drawn as a square at the target; otherwise a wedge ahead of the craft
        // shows the search arc, with searchRange as its width.
        if(hasTarget()) {
            SpriteDrawer.drawOutlineSquare(g, getTargetX(), getTargetY(), bladeLength / 2, 0xff0000);
        } else {
            SpriteDrawer.drawFanWedge(g, getScreenX(), getScreenY(), GameScreen2.fromFixed(LEAD_DISTANCE), 0xff0000, GameScreen2.fromFixed(heading), searchRange);
        }
        SpriteDrawer.drawPlayerMarker(g, frame, getScreenX(), getScreenY(), GameScreen2.fromFixed(heading), lastDir, fullCells, emptyCells, flashColors[animFrame]);
    }

    public final boolean collides(int i) {
        return BulletPool.hitTest(getScreenX(), getScreenY(), i);
    }

    public static void startFlash(int i) {
        // The palette fills flashColors slots 1 and 2, slot 0 keeps its resting colour, and the
        // bullet's damage comes off energy before the flash is queued.
        pendingCount = palette.length;
        for(int i1 = 0; i1 < pendingCount; i1++) {
            flashColors[i1 + 1] = palette[i1];
        }

        energy -= BulletPool.getDamage(i);
        flashPending = true;
    }

    /**
     * Up to four colours fill slots 1 to 4; the animation restarts from 0 and begins on the next
     * update through flashPending.
     */
    public static void setFlashColors(int count, int a, int b, int c, int d) {
        pendingCount = count;
        if(count > 0) {
            if(count >= 1) {
                flashColors[1] = a;
            }
            if(count >= 2) {
                flashColors[2] = b;
            }
            if(count >= 3) {
                flashColors[3] = c;
            }
            if(count >= 4) {
                flashColors[4] = d;
            }
        }
        animFrame = 0;
        flashPending = true;
        animTick = 0;
    }

    public final void handleAction(int action) {
        switch(action) {
        case 12: // '\f'
            // Fuel adds three units and may raise the cell count, at most to 7, so the new energy
            // fits; with fuelUnit 8, 4 cells and energy 20, cells become (20 + 24) / 8 = 5 and
            // energy 44 is clamped to 40.
            fuelCells = Math.max(fuelCells, (energy + fuelUnit * 3) / fuelUnit);
            fuelCells = Math.min(7, fuelCells);
            energy += fuelUnit * 3;
            if(energy > fuelCells * fuelUnit) {
                energy = fuelCells * fuelUnit;
                return;
            }
            break;
        case 13: // '\r'
            // Each throttle pickup adds 6 in fixed units; in phase 1, reaching 42 switches to
            // phase 2 with markers every frame, and in phase 2 throttle is capped at 200.
            switch(phase) {
            case 1: // '\001'
                throttle += GameScreen2.toFixed(6);
                updateRotor();
                if(throttle >= GameScreen2.toFixed(42)) {
                    frameSkip = 0;
                    searchScale = 0;
                    phase = 2;
                    updateRotor();
                }
                break;

            case 2: // '\002'
                throttle += GameScreen2.toFixed(6);
                throttle = Math.min(GameScreen2.toFixed(200), throttle);
                updateRotor();
                break;
            }
            break;

        case 14: // '\016'
            // searchRange grows by 20 per pickup and stops at 180.
            searchRange += 20;
            if(searchRange > 180) {
                searchRange = 180;
                return;
            }
            break;

        case 21: // '\025'
            hitCount++;
            break;
        }
    }

    private static void updateRotor() {
        // rotorSpeed is the throttle scaled to fixed units and divided by the step length shared
        // out over frameSkip + 1 frames, so more skipped frames give a higher speed per marker;
        // setTimeStep must have run, since timeStep is in the divisor.
        long l1 = 10 * throttle;
        long l2 = 10 * timeStep / (frameSkip + 1);
        rotorSpeed = (int)(GameScreen2.toFixedLong(l1) / l2);
    }

    private static void updateFrameSkip() {
        int i = timeStep;
        // With searchScale 512, i = 1048576 / 512 = 2048, and a timeStep of 4096 gives frameSkip
        // 4096 / 2048 - 1 = 1, so markers go out every other frame; searchScale 0 makes i equal
        // timeStep, which gives frameSkip 0.
        if(searchScale > 0) {
            i = 0x100000 / searchScale;
        }
        frameSkip = Math.max(0, timeStep / i - 1);
    }

    public static void saveState() {
        saveData[0] = posX;
        saveData[1] = posY;
        saveData[2] = energy;
        saveData[3] = fuelUnit;
        saveData[4] = phase;
        saveData[5] = heading;
        saveData[6] = searchRange;
        saveData[7] = throttle;
        saveData[8] = searchScale;
        saveData[9] = fuelCells;
        saveData[10] = hitCount;
        // The slot order here must match loadState exactly.
        RecordStoreUtil.saveIntArray(saveData, "chopperdat", -1);
    }

    public final void loadState() {
        try {
            RecordStoreUtil.loadIntArray(saveData, "chopperdat");
            posX = saveData[0];
            posY = saveData[1];
            screenX = GameScreen2.fromFixed(posX);
            screenY = GameScreen2.fromFixed(posY);
            energy = saveData[2];
            fuelUnit = saveData[3];
            phase = saveData[4];
            heading = saveData[5];
            searchRange = saveData[6];
            throttle = saveData[7];
            searchScale = saveData[8];
            fuelCells = saveData[9];
            hitCount = saveData[10];
            // frameSkip and rotorSpeed are not stored, so they are rebuilt from the restored
            // searchScale and throttle; if anything above throws, this rebuild is skipped too.
            updateFrameSkip();
            updateRotor();
        } catch(Exception exception) {
            // a missing or unreadable save is ignored
        }
    }
}
