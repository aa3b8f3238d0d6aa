/*
 * Angle and distance helpers in GameCanvas2's fixed-point units, with angles in fixed-point
 * degrees from 0 up to angle360. Distances come from a square-root table that loadTable reads once
 * from a resource, so distance, aimAngle and the sqrt helpers need it loaded first. angleOf turns
 * a vector into a heading through Tangent.atan, and normalizeAngle keeps differences between -180
 * and 180 degrees. evadeAngle and aimAngle combine these into a turn relative to a current
 * heading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MathUtil {
  public static boolean tableLoaded;

  public static int angle90;
  public static int angle180;
  public static int angle270;
  public static int angle360;
  public static int angleNeg180;
  private static long[] sqrtTable;

  static {
    angle90 = GameCanvas2.toFixed(90);
    angle180 = GameCanvas2.toFixed(180);
    angle270 = GameCanvas2.toFixed(270);
    angle360 = GameCanvas2.toFixed(360);
    angleNeg180 = GameCanvas2.toFixed(-180);
    tableLoaded = false;
  }

  public static void loadTable() throws IOException {
    // Later calls return at once. The stream holds an int count followed by that many longs.
    if (!tableLoaded) {
      DataInputStream stream = new DataInputStream(Startup.currentMidlet.getClass().getResourceAsStream("/newsqrt.dat"));
      int count = stream.readInt();
      sqrtTable = new long[count];

      for (int i = 0; i < count; ++i)
        sqrtTable[i] = stream.readLong();

      stream.close();
      tableLoaded = true;
    }
  }

  public static int angleOf(int x, int y) {
    int sign = 1;
    int fixedAngle = 0;
    int angle;
    if (x == 0) {
      if (y == 0) {
        return 0;
      }
      else {
        if (y > 0)
          return angle90;
        else
          return angle270;
      }
    }
    else if (y == 0)
      if (x > 0)
        return 0;
      else
        return angle180;
    else {
      // The slope |y| / |x|, scaled by 1024, goes to Tangent.atan as a. Sign and offset then place
      // the result in its quadrant: x<0, y<0 gives 180 + a; x<0, y>0 gives 180 - a; x>0, y<0 gives
      // -a, which is wrapped below to 360 - a.
      int norm = Math.abs(y) * 1024 / Math.abs(x);
      if (x < 0)
        if (y < 0) {
          fixedAngle = angle180;
          sign = 1;
        }
        else {
          fixedAngle = -angle180;
          sign = -1;
        }
      else if (y < 0) {
        fixedAngle = 0;
        sign = -1;
      }
      else {
        fixedAngle = 0;
        sign = 1;
      }

      angle = 0;
      int index = Tangent.atan(norm);
      angle = sign * (fixedAngle + index);
      angle %= angle360;
      if (angle < 0)
        angle += angle360;

      if (angle == angle360)
        angle = 0;

      return angle;
    }
  }

  public static int squaredDistance(int x, int y) {
    // Computed in int, so the result wraps once the sum exceeds Integer.MAX_VALUE.
    return x * x + y * y;
  }

  public static int angleBetween(int x1, int y1, int x2, int y2) {
    return distance(x2 - x1, y2 - y1);
  }

  public static int distance(int x, int y) {
    return (int) sqrtFixed(x * x + y * y);
  }

  private static long sqrtFixed(long sqd) {
    return GameCanvas2.fromFixedHighLong(sqrtLarge(sqd));
  }

  private static long sqrtLarge(long sqd) {
    // Values above 10^9 are divided by 2^20 and the root multiplied by 2^10, since sqrt(2^20) =
    // 2^10. For 4,000,000,000 that gives the root of 3814 times 1024.
    return sqd > 1000000000L ? sqrtLarge(sqd / 1048576L) * 1024L : sqrtLookup((int) sqd);
  }

  // Table lookup with reduced precision for larger values; sqrt(x) = sqrt(x / 100^k) * 10^k
  private static long sqrtLookup(int sqd) {
    // Needs at least 1001 table entries. Example: 2500 reads entry 25 and multiplies it by 10.
    if (sqd <= 1000)
      return sqrtTable[sqd];
    if (sqd <= 100000)
      return sqrtTable[sqd / 100] * 10L;
    if (sqd <= 10000000)
      return sqrtTable[sqd / 10000] * 100L;
    return sqd <= 1000000000 ? sqrtTable[sqd / 1000000] * 1000L : 33000L;
  }

  public static int angleDiff(int angle1, int angle2) {
    return normalizeAngle(angle1 - angle2);
  }

  private static int normalizeAngle(int angleA) {
    int angle;
    // A remainder of 0 stays 0. Otherwise the result lies from -180 to 180 degrees; for example,
    // 270 becomes -90 and -270 becomes 90.
    if ((angle = angleA % angle360) != 0) {
      if (angle > angle180)
        return angle - angle360;

      if (angle < angleNeg180)
        return angle + angle360;
    }

    return angle;
  }

  public static int wrapAngle(int fixedAngle) {
    int angle;
    // Java's % keeps the dividend's sign, so a negative remainder is shifted up into the 0 to 360
    // range.
    if ((angle = fixedAngle % angle360) < 0)
      angle += angle360;

    return angle;
  }

  public static int evadeAngle(int currentAngle, int x, int y, int areaX, int areaY, int areaX2, int areaY2) {
    int angle1 = 0;
    int angle2 = 0;
    // Only the area bounds are converted; x and y are already fixed-point.
    areaX = GameCanvas2.toFixed(areaX);
    areaX2 = GameCanvas2.toFixed(areaX2);
    areaY = GameCanvas2.toFixed(areaY);
    areaY2 = GameCanvas2.toFixed(areaY2);
    // Picks the two rectangle corners that form its outline as seen from the point, based on which
    // of the nine regions around the rectangle holds it. A point inside the rectangle returns 0.
    if (x < areaX)
      if (y < areaY) {
        angle1 = angleOf(areaX2 - x, areaY - y);
        angle2 = angleOf(areaX - x, areaY2 - y);
      }
      else if (y > areaY2) {
        angle1 = angleOf(areaX - x, areaY - y);
        angle2 = angleOf(areaX2 - x, areaY2 - y);
      }
      else {
        angle1 = angleOf(areaX - x, areaY - y);
        angle2 = angleOf(areaX - x, areaY2 - y);
      }
    else if (x > areaX2)
      if (y < areaY) {
        angle1 = angleOf(areaX - x, areaY - y);
        angle2 = angleOf(areaX2 - x, areaY2 - y);
      }
      else if (y > areaY2) {
        angle1 = angleOf(areaX2 - x, areaY - y);
        angle2 = angleOf(areaX - x, areaY2 - y);
      }
      else {
        angle1 = angleOf(areaX2 - x, areaY - y);
        angle2 = angleOf(areaX2 - x, areaY2 - y);
      }
    else if (y < areaY) {
      angle1 = angleOf(areaX - x, areaY - y);
      angle2 = angleOf(areaX2 - x, areaY - y);
    }
    else {
      if (y <= areaY2)
        return 0;

      angle1 = angleOf(areaX - x, areaY2 - y);
      angle2 = angleOf(areaX2 - x, areaY2 - y);
    }

    int turn1 = normalizeAngle(angle1 - currentAngle);
    int turn2 = normalizeAngle(angle2 - currentAngle);
    // If the two turns add up to at most the corner spread plus 1000, the heading lies between the
    // corners and 0 is returned. Otherwise the smaller of the two turns is returned.
    return Math.abs(turn1) + Math.abs(turn2) <= Math.abs(angleDiff(angle1, angle2)) + 1000 ? 0 : Math.abs(turn1) < Math.abs(turn2) ? turn1 : turn2;
  }

  public static int aimAngle(int currentAngle, int originX, int originY, int targetX, int targetY, int targetSize) {
    int centerX = GameCanvas2.fromFixed(originX);
    int centerY = GameCanvas2.fromFixed(originY);
    // Parameters are reused as locals: originX becomes the distance to the target, targetSize
    // becomes the asin half-angle, and both later hold the edge turns.
    originX = distance(targetX - centerX, targetY - centerY);
    if (originX <= targetSize)
      return 0;
    // The size-to-distance ratio, in fixed point, gives through Sine.asin the half-width of the
    // target as seen from the origin. The two edges sit that far on either side of the heading to
    // the target and are tested as in evadeAngle.
    int ratio = GameCanvas2.toFixedHigh(targetSize) / GameCanvas2.toFixed(originX);
    targetSize = Sine.asin(ratio);
    targetX = angleOf(GameCanvas2.toFixed(targetX - centerX), GameCanvas2.toFixed(targetY - centerY));
    targetY = normalizeAngle(targetX + targetSize);
    centerX = normalizeAngle(targetX - targetSize);
    centerY = normalizeAngle(centerX - currentAngle);
    originX = normalizeAngle(targetY - currentAngle);
    return Math.abs(centerY) + Math.abs(originX) <= Math.abs(angleDiff(targetY, centerX)) + 1000 ? 0 : Math.abs(centerY) < Math.abs(originX) ? centerY : originX;
  }
}
