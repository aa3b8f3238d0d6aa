/*
 * Computes angles, integer distances and steering turns in GameScreen2's fixed-point units, for
 * the craft code to call each frame. Distances come from a table of square roots that loadTable
 * reads once from the resource /newsqrt.dat, so loadTable must succeed before distance or
 * distanceBetween is called. angleOf returns a direction in [0, FULL_TURN), and wrapAngle turns a
 * difference into the signed range NEG_STRAIGHT_ANGLE..STRAIGHT_ANGLE. avoidBox and turnToward
 * both find the two edge directions of a target as seen from a point and return the smaller signed
 * turn from the heading toward one of those edges, or 0.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Angle {
    public static int RIGHT_ANGLE = GameScreen2.toFixed(90);
    public static int STRAIGHT_ANGLE = GameScreen2.toFixed(180);
    public static int THREE_QUARTER_ANGLE = GameScreen2.toFixed(270);
    public static int FULL_TURN = GameScreen2.toFixed(360);
    public static int NEG_STRAIGHT_ANGLE = GameScreen2.toFixed(-180);
    public static boolean tableLoaded = false;
    private static long[] sqrtValues;

    public static void loadTable() throws IOException {
        if(tableLoaded) {
            return;
        }
        // The stream is opened through the class of Startup.midlet, so Startup.midlet must already
        // be set when this runs.
        InputStream is = ((Object)Startup.midlet).getClass().getResourceAsStream("/newsqrt.dat");
        DataInputStream dataIS = new DataInputStream(is);
        // The resource starts with an entry count N and then holds N longs; sqrtLookup reads
        // indexes up to 1000, so the table needs at least 1001 entries.
        int N = dataIS.readInt();
        sqrtValues = new long[N];
        for(int i = 0; i < N; i++) {
            sqrtValues[i] = dataIS.readLong();
        }

        dataIS.close();
        // The flag is set only after the whole table is read, so if a read throws it stays false
        // and a later call starts over.
        tableLoaded = true;
    }

    public static int angleOf(int x, int y) {
        if(x == 0) {
            if(y == 0) {
                return 0;
            }
            if(y > 0) {
                return RIGHT_ANGLE;
            } else {
                return THREE_QUARTER_ANGLE;
            }
        }
        if(y == 0) {
            if(x > 0) {
                return 0;
            } else {
                return Angle.STRAIGHT_ANGLE;
            }
        }
        // The slope |y|/|x| is scaled by 1024 so TanTable.tan gets an integer; for x = -3, y = 4
        // the ratio is 4 * 1024 / 3 = 1365.
        int angleRatio = (Math.abs(y) * 1024) / Math.abs(x);
        int angleBase = 0;
        int sign = 0;
        // TanTable.tan gives the first-quadrant term t, and base and sign fold it into the right
        // quadrant: (+,+) gives t, (+,-) gives -t, which becomes FULL_TURN - t, (-,+) gives
        // STRAIGHT_ANGLE - t and (-,-) gives STRAIGHT_ANGLE + t.
        if(x < 0) {
            if(y < 0) {
                angleBase = Angle.STRAIGHT_ANGLE;
                sign = 1;
            } else {
                angleBase = -Angle.STRAIGHT_ANGLE;
                sign = -1;
            }
        } else {
            if(y < 0) {
                angleBase = 0;
                sign = -1;
            } else {
                angleBase = 0;
                sign = 1;
            }
        }
        int angle = ((TanTable.tan(angleRatio) + angleBase) * sign) % FULL_TURN;
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one full
        // turn.
        if(angle < 0) {
            angle += FULL_TURN;
        }
        if(angle == FULL_TURN) {
            angle = 0;
        }
        return angle;
    }

    public static int distSquared(int x, int y) {
        return x * x + y * y;
    }

    public static int distanceBetween(int x1, int y1, int x2, int y2) {
        return distance(x2 - x1, y2 - y1);
    }

    /**
     * The sum is formed in int and then widened, and the square root is taken through the table,
     * so loadTable must have run first.
     */
    public static int distance(int x, int y) {
        return (int)sqrtFixed(x * x + y * y);
    }

    private static long sqrtFixed(long valueFixed) {
        return GameScreen2.fromFixed20Long(sqrtScaled(valueFixed));
    }

    private static long sqrtScaled(long value) {
        // Values above 1e9 are divided by 1048576 = 1024 * 1024, and the root of that is scaled
        // back up by 1024; this repeats until the value fits the lookup.
        if(value > 1000000000L) {
            return sqrtScaled(value / 1048576L) * 1024L;
        }
        return sqrtLookup((int)value);
    }

    private static long sqrtLookup(int value) {
        // Each band moves the value into the 0..1000 table range by dividing by a power of 100 and
        // multiplies the root back by the matching power of 10; for 50000 the result is
        // sqrtValues[500] * 10.
        if(value <= 1000) {
            return sqrtValues[value];
        } else
        if(value <= 100000) {
            return sqrtValues[value / 100] * 10L;
        } else
        if(value <= 10000000) {
            return sqrtValues[value / 10000] * 100L;
        } else
        if(value <= 1000000000) {
            return sqrtValues[value / 1000000] * 1000L;
        } else {
            return 33000L;
        }
    }

    public static int angleDiff(int targetAngle, int currentAngle) {
        return wrapAngle(targetAngle - currentAngle);
    }

    private static int wrapAngle(int angle) {
        // The result lies between NEG_STRAIGHT_ANGLE and STRAIGHT_ANGLE; with degrees for
        // readability, 270 becomes 270 - 360 = -90 and -300 becomes 60.
        int wrapped = angle % FULL_TURN;
        if(wrapped != 0) {
            if(wrapped > STRAIGHT_ANGLE) {
                wrapped -= FULL_TURN;
            } else
            if(wrapped < NEG_STRAIGHT_ANGLE) {
                wrapped += FULL_TURN;
            }
        }
        return wrapped;
    }

    /**
     * Unlike wrapAngle, this maps into [0, FULL_TURN), so -90 degrees becomes 270.
     */
    public static int normalizeAngle(int angle) {
        int normalized = angle % FULL_TURN;
        if(normalized < 0) {
            normalized += FULL_TURN;
        }
        return normalized;
    }

    /**
     * The point (x, y) is in fixed units and the box edges are in plain units, so the edges are
     * converted first.
     */
    public static int avoidBox(int heading, int x, int y, int left, int top, int right, int bottom) {
        int leftFixed = GameScreen2.toFixed(left);
        int rightFixed = GameScreen2.toFixed(right);
        int topFixed = GameScreen2.toFixed(top);
        int bottomFixed = GameScreen2.toFixed(bottom);
        int angleToCorner = 0;
        int angleAcrossCorner = 0;
        // From each of the eight regions around the box, the two corners picked are the ones that
        // bound the box's outline as seen from the point; for a point above and to the left they
        // are the top-right and bottom-left corners.
        if(x < leftFixed) {
            if(y < topFixed) {
                angleToCorner = angleOf(rightFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(leftFixed - x, bottomFixed - y);
            } else
            if(y > bottomFixed) {
                angleToCorner = angleOf(leftFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(rightFixed - x, bottomFixed - y);
            } else {
                angleToCorner = angleOf(leftFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(leftFixed - x, bottomFixed - y);
            }
        } else
        if(x > rightFixed) {
            if(y < topFixed) {
                angleToCorner = angleOf(leftFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(rightFixed - x, bottomFixed - y);
            } else
            if(y > bottomFixed) {
                angleToCorner = angleOf(rightFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(leftFixed - x, bottomFixed - y);
            } else {
                angleToCorner = angleOf(rightFixed - x, topFixed - y);
                angleAcrossCorner = angleOf(rightFixed - x, bottomFixed - y);
            }
        } else
        if(y < topFixed) {
            angleToCorner = angleOf(leftFixed - x, topFixed - y);
            angleAcrossCorner = angleOf(rightFixed - x, topFixed - y);
        } else
        if(y > bottomFixed) {
            angleToCorner = angleOf(leftFixed - x, bottomFixed - y);
            angleAcrossCorner = angleOf(rightFixed - x, bottomFixed - y);
        } else {
            // A point inside the box, edges included, gives no turn.
            return 0;
        }
        int rawDiffLeft = wrapAngle(angleToCorner - heading);
        int rawDiffRight = wrapAngle(angleAcrossCorner - heading);
        // If the heading lies between the two edge directions, the two gaps add up to the angle
        // between the edges; the 1000 slack lets small rounding still count as inside, and then no
        // turn is returned.
        int spread1 = Math.abs(rawDiffLeft) + Math.abs(rawDiffRight);
        int diffSpread = Math.abs(angleDiff(angleToCorner, angleAcrossCorner));
        if(spread1 <= diffSpread + 1000) {
            return 0;
        }
        // Otherwise the signed turn to the nearer edge is returned, with ties going to the second
        // edge.
        if(Math.abs(rawDiffLeft) < Math.abs(rawDiffRight)) {
            return rawDiffLeft;
        } else {
            return rawDiffRight;
        }
    }

    /**
     * The position is in fixed units and the target in plain units, so the position is converted
     * before the difference is taken.
     */
    public static int turnToward(int currentHeading, int x, int y, int targetX, int targetY, int searchRangeFixed) {
        int px = GameScreen2.fromFixed(x);
        int py = GameScreen2.fromFixed(y);
        int dist = distance(targetX - px, targetY - py);
        // A target within searchRangeFixed of the point needs no turn.
        if(dist <= searchRangeFixed) {
            return 0;
        }
        // The ratio of range to distance is passed to SinTable.inverseSin to get the half-width of
        // the wedge that a circle of that radius around the target fills as seen from the point.
        int tangent = GameScreen2.toFixed20(searchRangeFixed) / GameScreen2.toFixed(dist);
        int halfAngle = SinTable.inverseSin(tangent);
        int angleToTarget = angleOf(GameScreen2.toFixed(targetX - px), GameScreen2.toFixed(targetY - py));
        int angleRight = wrapAngle(angleToTarget + halfAngle);
        int angleLeft = wrapAngle(angleToTarget - halfAngle);
        int diffLeft = wrapAngle(angleLeft - currentHeading);
        int diffRight = wrapAngle(angleRight - currentHeading);
        int spread1 = Math.abs(diffLeft) + Math.abs(diffRight);
        int diffSpread = Math.abs(angleDiff(angleRight, angleLeft));
        // The test is the same wedge check as in avoidBox: a heading already inside the wedge
        // gives 0, and otherwise the smaller signed turn to a wedge edge is returned.
        if(spread1 <= diffSpread + 1000) {
            return 0;
        }
        if(Math.abs(diffLeft) < Math.abs(diffRight)) {
            return diffLeft;
        } else {
            return diffRight;
        }
    }
}
