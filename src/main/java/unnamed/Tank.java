/*
 * Drives the player tank, whose state lives entirely in static fields. Positions, velocities and
 * heading are fixed-point. update reads the held keys, brakes or boosts velocity, turns the
 * heading toward the movement direction or the target, and clamps speed. It stops movement against
 * blocked tiles, then handles aiming and firing through the confirm key. Ammo also acts as health,
 * since takeDamage subtracts from it, and render draws it as segments. setTimeScale must run with
 * a nonzero scale before initialize, because initialize copies the per-frame limits it derives,
 * and the damage formula divides by it. save and load use the same 11-slot layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Tank
{

  public static final int baseSpeed = GameCanvas2.toFixed(125) / 10;
  private static final int turretLength = GameCanvas2.toFixed(30);;
  public static final int baseRange = GameCanvas2.toFixed(50);
  /**
   * baseRange * 2 / 2 is baseRange itself, and brakeRadius below is a third of it.
   */
  private static final int accelRadius = baseRange * 2 / 2;
  private static final int brakeRadius = baseRange * 1 / 3;
  private static final int maxDrift = GameCanvas2.toFixed(300);
  private static final int maxStep = GameCanvas2.toFixed(25);
  private static final int pixelScale = GameCanvas2.toFixed(3) / 1;
  private static final int detectRange = GameCanvas2.toFixed(30);
  public static int maxSpeed;
  private static int accelBound;
  private static int brakeBound;
  private static int driftLimit;
  private static int detectLimit;
  private static int lastState;
  public static int posX;
  public static int posY;
  public static int screenX;
  public static int screenY;
  private static int ammo;
  private static int bodySize;
  private static int bodyWidth;
  public static int boxSize;
  public static int boxOffset;
  public static int frameTime;
  public static int heading;
  private static int aimAngle;
  private static int weapon;
  private static int cooldown;
  private static int lastFireTime;
  private static int shotCount;
  private static int spacing;
  private static int shotSpeed;
  private static int shotColor;
  private static int shotSize;
  private static int shotDamage;
  public static int power;
  private static int moveSpeed;
  private static int slowRange;
  private static int turnCap;
  public static boolean hasTarget;
  public static int targetX;
  public static int targetY;
  private static int velX;
  private static int velY;
  private static int moveMode;
  private static int maxSegments;
  public static int segmentSize;
  private static int overlayCount;
  private static int flashFrame;
  private static int[] flashFrames;
  private static boolean flashPending;
  private static int baseZoom;
  private static int zoom;
  private static int timeScale;
  public static int artCharges;
  private static int[] nearbyIds;
  private static int targetId;
  private static int[] flashPalette;
  private static int frameCounter;
  private static int[] saveData;

 static
  {
    artCharges = 0;
    nearbyIds = new int[16];
    targetId = -1;
    flashPalette = new int[]
    {
      0xff0000, 0xffffff
    };
    // Default zoom for type 0; updateCooldown turns it back into a scale of roughly pixelScale.
    baseZoom = (1 << 16) * 16 / pixelScale;
    zoom = (1 << 9);
    frameCounter = 0;
    saveData = new int[11];

  }

  public static void setTimeScale(long scale)
  {
    timeScale = (int) scale;
    // Speeds are divided by timeScale once and accelerations by its square, so a larger timeScale
    // gives smaller per-frame steps.
    maxSpeed = GameCanvas2.toFixed(baseRange)
        / timeScale;
    accelBound = (int) (GameCanvas2.toFixedHighLong(accelRadius)
        / ((long) timeScale * timeScale));
    brakeBound = (int) (GameCanvas2.toFixedHighLong(brakeRadius)
        / ((long) timeScale * timeScale));
    driftLimit = GameCanvas2.toFixed(maxDrift)
        / timeScale;
    if (driftLimit > maxStep)
    {
      driftLimit = maxStep; // cap the turn rate
    }
    detectLimit = GameCanvas2.toFixed(detectRange)
        / timeScale;
  }

  public Tank()
  {
    // The flash colours are static and shared, so each construction resets them. Index 0 holds -1,
    // which render passes while no flash is running.
    flashFrames = new int[5];
    flashFrames[0] = -1;
    overlayCount = 0;
  }

  public static void setAmmo(int value)
  {
    ammo = value;
  }

  /**
   * Keeps fire power and damage, zoom, weapon, ammo, segments, aim and charges across a
   * re-initialize at a new position.
   */
  public final void restoreState(int x, int y)
  {
    int savedDamage = shotDamage;
    int savedZoom = zoom;
    int savedWeapon = weapon;
    int savedAmmo = ammo;
    int savedMaxSegments = maxSegments;
    int savedAim = aimAngle;
    int savedCharges = artCharges;
    int savedPower = power;
    initialize(lastState, x, y);
    artCharges = savedCharges;
    power = savedPower;
    aimAngle = savedAim;
    shotDamage = savedDamage;
    zoom = savedZoom;
    // Runs after zoom is restored but before the laser check, so a restored laser still ends up
    // with cooldown 0.
    updateCooldown();
    weapon = savedWeapon;
    // Laser weapon fires with no cooldown, as handleEvent() set it when switching.
    if (weapon == 2)
    {
      cooldown = 0;
    }
    ammo = savedAmmo;
    maxSegments = savedMaxSegments;
  }

  public final void initialize(int type, int x, int y)
  {
    posX = GameCanvas2.toFixed(x);
    posY = GameCanvas2.toFixed(y);
    screenX = x;
    screenY = y;
    heading = GameCanvas2.toFixed(90);
    velX = 0;
    velY = 0;
    hasTarget = false;
    targetX = 0;
    targetY = 0;
    moveMode = 0;
    overlayCount = 0;
    flashPending = false;
    targetId = -1;
    flashFrame = 0;
    artCharges = 0;
    // Only type 0 sets the weapon and movement stats; -1 only marks ammo as -1, and any other type
    // leaves the previous stats as they were.
    switch (type)
    {
      case 0 /*type*/:
        bodySize = 10;
        bodyWidth = bodySize * 2;
        boxOffset = bodySize / 3;
        boxSize = bodyWidth / 3;
        aimAngle = 15;
        moveSpeed = accelBound;
        slowRange = brakeBound;
        turnCap = driftLimit; // fast turn to aim at target
        maxSegments = 4; // max segments
        segmentSize = 8; // rounds per segment
        ammo = segmentSize * maxSegments;
        weapon = 1;
        zoom = baseZoom;
        updateCooldown();
        shotCount = 1;
        spacing = 10; // angle between shots
        shotSpeed = detectLimit;
        shotColor = 0xff0000;
        power = baseSpeed;
        shotSize = 3;
        break;
      case -1:
        ammo = -1;
        break;
    }
    // Needs timeScale to be set, since the damage divisor is built from it.
    updateShotDamage();
  }

  public static int getAmmo()
  {
    return ammo;
  }

  public static int getScreenX()
  {
    return screenX;
  }

  public static int getScreenY()
  {
    return screenY;
  }

  private static boolean isTargeting()
  {
    return hasTarget;
  }

  public final void update(int now, GameCanvas2 sender)
  {
    frameTime = now;
    // select direction button based on input
    int deltaX = 0;
    int deltaY = 0;
    moveMode = 0;
    int inputX = 0;
    int inputY = 0;
    // Down wins over up and left over right; a horizontal key overrides the moveMode set by a
    // vertical one. inputX takes the vertical keys and inputY the horizontal ones.
    if (GameCanvas2.downHeld)
    {
      // Holding up moves inputX by -moveSpeed and down by +moveSpeed; left and right move inputY
      // the same way.
      inputX += moveSpeed;
      moveMode = 2;
    }
    else if (GameCanvas2.upHeld)
    {
      inputX -= moveSpeed;
      moveMode = 1;
    }
    if (GameCanvas2.leftHeld)
    {
      inputY -= moveSpeed;
      moveMode = 3;
    }
    else if (GameCanvas2.rightHeld)
    {
      inputY += moveSpeed;
      moveMode = 4;
    }
    // brake in Y
    if (inputY == 0 && velX != 0)
    {
      // apply brake force in opposite direction
      if (velX > 0)
      {
        // The brake never exceeds the current speed, so velocity stops at zero rather than
        // reversing. For example, velX 5 with slowRange 3 gives -3, then -2 on the next frame.
        deltaX = -1 * Math.min(slowRange, Math.abs(velX));
      }
      else if (velX < 0)
      {
        deltaX = Math.min(slowRange, Math.abs(velX));
      }
    }
    // brake in X
    if (inputX == 0 && velY != 0)
    {
      // apply brake force in opposite direction
      if (velY > 0)
      {
        deltaY = -1 * Math.min(slowRange, Math.abs(velY));
      }
      else if (velY < 0)
      {
        deltaY = Math.min(slowRange, Math.abs(velY));
      }
    }
    // The swap puts horizontal keys back on the X axis and vertical keys on the Y axis.
    deltaX += inputY;
    deltaY += inputX;
    // cross axis boost
    if (inputX > 0 && velY < 0)
    {
      // Pushing against the current motion replaces the input step with up to three times
      // moveSpeed. For example, velY -10 with moveSpeed 2 and down held gives deltaY 6 and velY
      // -4.
      deltaY = Math.min(moveSpeed * 3, Math.abs(velY));
    }
    else if (inputX < 0 && velY > 0)
    {
      deltaY = -Math.min(moveSpeed * 3, Math.abs(velY));
    }
    if (inputY > 0 && velX < 0)
    {
      deltaX = Math.min(moveSpeed * 3, Math.abs(velX));
    }
    else if (inputY < 0 && velX > 0)
    {
      deltaX = -Math.min(moveSpeed * 3, Math.abs(velX));
    }
    // turn the tank
    int desiredHeading;
    if (!isTargeting())
    {
      if (moveMode == 0)
      {
        // With no key held and no target, the heading stays where it is.
        desiredHeading = heading;
      }
      else
      {
        desiredHeading = MathUtil.angleOf(inputY, inputX);
      }
    }
    else
    {
      if (targetId == -1)
      {
        // targeted ground; turn to face target
        desiredHeading = MathUtil.angleOf(targetX - posX, targetY - posY);
      }
      else
      {
        // Type 0 ends tracking of the entity; the tank faces the last stored target point and
        // clears targetId.
        if (EntityWorld.getType(targetId) == 0)
        {
          desiredHeading = MathUtil.angleOf(targetX - posX, targetY - posY);
          targetId = -1;
        }
        else
        {
          // A live entity is followed by copying its draw position into the target point on each
          // frame.
          targetX = GameCanvas2.toFixed(EntityWorld.getDrawX(targetId));
          targetY = GameCanvas2.toFixed(EntityWorld.getDrawY(targetId));
          desiredHeading = MathUtil.angleOf(targetX - posX, targetY - posY);
        }
      }
    }
    int headingDiff;
    if ((headingDiff = MathUtil.angleDiff(desiredHeading, heading)) != 0)
    {
      // Turns by at most turnCap per frame, in the sign of the shortest difference. The result is
      // then wrapped into 0 up to but not including toFixed(360).
      int turnStep = Math.min(turnCap, Math.abs(headingDiff));
      if (headingDiff < 0)
      {
        turnStep *= -1;
      }
      heading += turnStep;
      heading %= GameCanvas2.toFixed(360);
      if (heading < 0)
      {
        heading += GameCanvas2.toFixed(360);
      }
      if (heading == GameCanvas2.toFixed(360))
      {
        heading = 0;
      }
    }
    velX += deltaX;
    velY += deltaY;
    // Taken before the clamp, so rescaling keeps the direction and only cuts the length to
    // maxSpeed.
    int moveAngle = MathUtil.angleOf(velX, velY);
    int speedSq;
    // clamp speed
    if ((speedSq = MathUtil.squaredDistance(velX, velY)) > (maxSpeed * maxSpeed))
    {
      velX = GameCanvas2.fromFixed(Sine.cosScaled(moveAngle) * maxSpeed);
      velY = GameCanvas2.fromFixed(Sine.sinScaled(moveAngle) * maxSpeed);
    }
    if (TileMap.isBlockedAt(GameCanvas2
        .fromFixed(velX + posX), GameCanvas2.fromFixed(velY + posY)))
    {
      // Each axis is retested alone against the current screen position. If neither axis alone is
      // blocked, the combined move is still blocked only at a tile corner, and both velocities are
      // then zeroed.
      if (TileMap.isBlockedAt(GameCanvas2.fromFixed(velX + posX), screenY))
      {
        // blocking X
        velX = 0;
      }
      if (TileMap.isBlockedAt(screenX, GameCanvas2.fromFixed(velY + posY)))
      {
        // blocking Y
        velY = 0;
      }
      if (velX != 0 && velY != 0)
      {
        // collided with edge of tile X and Y
        velX = 0;
        velY = 0;
      }
    }
    posX += velX;
    posY += velY;
    screenX = GameCanvas2.fromFixed(posX);
    screenY = GameCanvas2.fromFixed(posY);
    int zeroX = 0;
    int zeroY = 0;
    // Tip of the turret in fixed point, used as the target point when no entity is picked.
    int tipX = GameCanvas2.fromFixed(Sine
        .cosScaled(heading) * turretLength) + posX;
    int tipY = GameCanvas2.fromFixed(Sine
        .sinScaled(heading) * turretLength) + posY;
    // With the key held, hasTarget flips on every frame. A frame that starts untargeted scans and
    // sets it; the next frame clears it and drops the entity id.
    if (GameCanvas2.confirmKey)
    {
      // holding down fire: scan for the nearest target
      if (!isTargeting())
      {
        int nearbyCount;
        // Ids for which isOpened() is true are skipped. A candidate must lie within
        // toFixed(aimAngle) of the heading. The first one is taken; a later one replaces it when
        // closer and either it is attacking or the best is not, or when it is attacking and the
        // best is not, whatever the distance.
        if ((nearbyCount = TileMap.findItemsInRange(
            nearbyIds, screenX, screenY, 30)) > 0)
        {
          // nearbyIds holds at most 16 ids, and the scan covers a radius of 30 around the screen
          // position.
          targetId = -1;
          int bestIndex = -1;
          int bestDist = GameCanvas2.toFixed(aimAngle);
          int spareIndex = 0;
          int bestId = -1;
          int temp;
          int spareCount = 0;
          boolean inRange;
          int dist;
          for (int i = 0; i < nearbyCount; i++)
          {
            int id;
            if (EntityWorld.isOpened(id = nearbyIds[i]))
            {
              continue;
            }
            dist = EntityWorld.distanceTo(heading, posX, posY, id);
            inRange = ((temp = Math.abs(dist)) < bestDist);
            if (temp <= GameCanvas2.toFixed(aimAngle))
            {
              if (bestId == -1)
              {
                bestId = id;
                bestDist = Math.abs(dist);
                bestIndex = i;
              }
              else if ((inRange &&
                  EntityWorld.isAttacking(id)) || inRange &&
                      !EntityWorld.isAttacking(bestId))
              {
                bestIndex = i;
                bestId = nearbyIds[i];
                bestDist = Math.abs(dist);
              }
              else if (EntityWorld.isAttacking(id) && !EntityWorld
                  .isAttacking(bestId))
              {
                // not in range but attacking
                bestId = nearbyIds[i];
                bestDist = Math.abs(dist);
                bestIndex = i;
              }
            }
          }
          if (bestIndex >= 0)
          {
            targetId = nearbyIds[bestIndex];
            tipX = GameCanvas2.toFixed(EntityWorld.getDrawX(targetId));
            tipY = GameCanvas2.toFixed(EntityWorld.getDrawY(targetId));
          }
        }
      }
      else
      {
        targetId = -1;
      }
      // The target becomes the chosen entity's position if one was found, else the turret tip.
      setTarget(!isTargeting(), tipX, tipY);
    }
    else
    {
      // release fire button
      if (!isTargeting())
      {
        // Keeps the target point on the turret tip while nothing is aimed at.
        setTarget(false, tipX, tipY);
      }
      else
      {
        // hasTarget is not cleared here, so the tank keeps firing each time the cooldown passes
        // until the key changes it. With cooldown 0 it fires whenever frameTime has advanced.
        if (frameTime - lastFireTime > cooldown)
        {
          lastFireTime = frameTime;
          int shotIndex = 0;
          // spread the shots around the heading
          int startOffset;
          if (shotCount % 2 == 1)
          {
            // Centres the spread on the heading: 3 shots at spacing 10 start 10 to the left, and 2
            // shots start 5 to the left, giving -5 and +5.
            startOffset = (shotCount - 1) / 2 * spacing;
          }
          else
          {
            startOffset = (shotCount * spacing - spacing) / 2;
          }
          int startAngle = GameCanvas2.fromFixed(heading) - startOffset;
          int rawDist;
          int dist;
          int lifetime;
          // The lifetime is the fixed-point distance to the target over shotSpeed, at least 1.
          if ((lifetime = ((dist = GameCanvas2.toFixed(rawDist = MathUtil
              .distance(GameCanvas2.fromFixed(targetX - posX),
                  GameCanvas2.fromFixed(targetY - posY)))) +
              0)
              / shotSpeed) <= 0)
          {
            lifetime = 1;
          }
          for (int shot = 0; shot < shotCount; shot++)
          {
            switch (weapon)
            {
              case 1:
              { // bullet
                GameCanvas2.fireSpecial(false, posX, posY,
                    startAngle, lifetime, shotColor,
                    shotDamage, shotSpeed, shotSize, -2);
                // Only bullets step the angle; laser shots all go along startAngle, with length
                // rawDist.
                startAngle += spacing;
                break;
              }
              case 2:
              { // laser
                GameCanvas2.fireSpecial(false, posX, posY,
                    startAngle, 1, 0xff0000,
                    shotDamage, 0, rawDist, 3);
                break;
              }
            }
          }
        }
      }
    }
    if (flashFrame > 0)
    {
      // The flash frame advances every scrollStep frames. When more than 4 colours remain, it
      // steps back by 4 to play the next group.
      if (frameCounter % GameCanvas2.scrollStep == 0)
      {
        flashFrame++;
        if (flashFrame > 4 && overlayCount > 4)
        {
          // more blending left
          flashFrame -= 4; // back up to blended frame
          overlayCount -= 4;
        }
      }
      frameCounter++;
    }
    else if (flashPending)
    {
      flashPending = false;
      // A flash requested by takeDamage or setFlashColors starts on the following update at frame
      // 1.
      flashFrame = 1;
    }
    // Once the frame passes the loaded colours or the array, it drops back to 0, the -1 entry.
    if (flashFrame > overlayCount || flashFrame >= flashFrames.length)
    {
      // when frame is not displayed
      flashFrame = 0;
    }
  }

  private static void setTarget(boolean hasTargetValue, int x, int y)
  {
    targetX = x;
    targetY = y;
    hasTarget = hasTargetValue;
  }

  private static int getTargetScreenX()
  {
    return GameCanvas2.fromFixed(targetX);
  }

  private static int getTargetScreenY()
  {
    return GameCanvas2.fromFixed(targetY);
  }

  public final void render(Graphics graphics)
  {
    // Ammo is drawn in segments of segmentSize: 20 ammo at 8 per segment draws 2 full and
    // maxSegments - 2 empty.
    int segments = ammo / segmentSize;
    int empty = maxSegments - segments;
    if (isTargeting())
    {
      GameRenderer.drawOutlineSquare(graphics, getTargetScreenX(),
          getTargetScreenY(),
          bodySize / 2, 0xff0000);
    }
    else
    {
      // Without a target, it draws the turret line with the aimAngle cone instead of the target
      // square.
      GameRenderer.drawAngleLine(graphics, getScreenX(),
          getScreenY(),
          GameCanvas2.fromFixed(turretLength), 0xff0000,
          GameCanvas2.fromFixed(heading), aimAngle);
    }
    GameRenderer.drawRoundSprite(graphics, frameTime,
        getScreenX(), getScreenY(),
        GameCanvas2.fromFixed(heading), moveMode, segments, empty
            , flashFrames[flashFrame]);
  }

  public final boolean hitTest(int bullet)
  {
    return Bullets.collides(
        getScreenX(), getScreenY(),
        bullet);
  }

  public static void takeDamage(int bullet)
  {
    // Copies the two palette colours into flash slots 1 and 2. Each hit subtracts the bullet's
    // damage from ammo, so the segment display shrinks.
    overlayCount = flashPalette.length;
    for (int i = 0; i < overlayCount; i++)
    {
      flashFrames[i + 1] = flashPalette[i];
    }
    ammo -= Bullets.getDamage(bullet);
    flashPending = true;
  }

  public static void setFlashColors(int count, int color1, int color2,
      int color3, int color4)
  {
    // Only the first four colours are stored; a count above 4 makes the flash loop back by 4 in
    // update.
    overlayCount = count;
    if (count > 0)
    {
      if (count >= 1)
      {
        flashFrames[1] = color1;
      }
      if (count >= 2)
      {
        flashFrames[2] = color2;
      }
      if (count >= 3)
      {
        flashFrames[3] = color3;
      }
      if (count >= 4)
      {
        flashFrames[4] = color4;
      }
    }
    flashFrame = 0;
    flashPending = true;
    frameCounter = 0;
  }

  public final void handleEvent(int eventType)
  {
    switch (eventType)
    {
      case 12:
      {
        // Grants three segments and grows maxSegments, up to 7, to hold them: ammo 20 with
        // segmentSize 8 gives (20 + 24) / 8 = 5 segments and ammo 44, cut to 40.
        maxSegments = Math.max(maxSegments, (ammo + segmentSize * 3) /
            segmentSize);
        maxSegments = Math.min(7, maxSegments);
        ammo += segmentSize * 3; // gained 3 more segments
        if (ammo > maxSegments * segmentSize)
        {
          ammo = maxSegments * segmentSize;
        }
        break;
      }
      case 13:
      {
        switch (weapon)
        {
          case 1: // bullet
          {
            power += GameCanvas2.toFixed(6);
            updateShotDamage();
            // Crossing the threshold switches to laser; updateShotDamage() runs again so the
            // damage reflects cooldown 0.
            if (power >= GameCanvas2.toFixed(42))
            { // switch to laser
              // Zoom 0 makes updateCooldown use timeScale as the scale, so any later recompute
              // also gives cooldown 0.
              cooldown =
                  0; // fast fire
              zoom = 0;
              weapon = 2;
              updateShotDamage();
            }
            break;
          }
          case 2: // laser
          {
            power += GameCanvas2.toFixed(6);
            // Laser power keeps growing by toFixed(6) per pickup but never passes toFixed(200).
            power = Math.min(GameCanvas2.toFixed(200), power);
            updateShotDamage();
            break;
          }
        }
        break;
      }
      case 14:
      {
        // Widens the targeting cone by 20 per pickup, up to 180.
        aimAngle += 20; // spread search range for more targets
        if (aimAngle > 180)
        {
          aimAngle = 180;
        }
        break;
      }
      case 21:
      {
        artCharges++;
        break;
      }
    }
  }

  /**
   * Damage grows with power and cooldown and shrinks with timeScale: with timeScale 5 and
   * cooldown 0 the divisor is 50, giving toFixedLong(10 * power) / 50.
   */
  private static void updateShotDamage()
  {
    long scaledPower = 10 * power;
    long divisor = (10 * timeScale) /
        (cooldown + 1);
    shotDamage = (int) (GameCanvas2.toFixedLong(scaledPower)
        / divisor
    );
  }

  private static void updateCooldown()
  {
    int scale = timeScale;
    if (zoom > 0)
    {
      // A zoom of 0 skips this line, leaving scale equal to timeScale.
      scale = (1 << 16) * 16 / zoom;
    }
    // cooldown never less than 0
    cooldown = Math.max(0, timeScale / scale - 1);
  }

  public static void save()
  {
    // Index order must match load; shotDamage and cooldown are not stored but rebuilt on load.
    saveData[0] = posX;
    saveData[1] = posY;
    saveData[2] = ammo;
    saveData[3] = segmentSize;
    saveData[4] = weapon;
    saveData[5] = heading;
    saveData[6] = aimAngle;
    saveData[7] = power;
    saveData[8] = zoom;
    saveData[9] = maxSegments;
    saveData[10] = artCharges;
    RecordStoreUtil.saveIntArray(saveData, "chprdat", -1);
  }

  public final void load()
  {
    try
    {
      // An exception from loading skips every assignment below, so the current state stays as it
      // was.
      RecordStoreUtil.loadIntArray(saveData, "chprdat");
      posX = saveData[0];
      posY = saveData[1];
      screenX = GameCanvas2.fromFixed(posX);
      screenY = GameCanvas2.fromFixed(posY);
      ammo = saveData[2];
      segmentSize = saveData[3];
      weapon = saveData[4];
      heading = saveData[5];
      aimAngle = saveData[6];
      power = saveData[7];
      zoom = saveData[8];
      maxSegments = saveData[9];
      artCharges = saveData[10];
      // Cooldown and damage are rebuilt from the restored zoom and power.
      updateCooldown();
      updateShotDamage();
    }
    catch (Exception ex)
    {
    }
  }

}
