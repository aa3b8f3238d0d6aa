/*
 * Builds lookup tables for whole-degree sine and for the inverse, from a sine value back to a
 * fixed-point angle, out of a resource that load reads once. sin and cos take integer degrees,
 * while sinScaled and cosScaled take fixed-point angles rounded to the nearest degree; all four
 * wrap the angle into 0..359. load must succeed before any lookup, because the tables start null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Sine
{
	public static String
		resourcePath="/newsin.dat";
	public static int[]
		sinTable,
		asinTable;
	private static boolean
		loaded=false;
	public static final int
		quarterTurn=GameCanvas2.toFixed(90);

	public static int sin(int angle)
	{
		return sinTable[normalizeAngle(angle)];
	}

	public static int sinScaled(int flAngle)
	{
		return sinTable[normalizeAngle(GameCanvas2.fromFixedRound(flAngle))];
	}

	/**
	 * The index must lie in 0..1024; there is no clamping, so other values throw.
	 */
	public static int asin(int index)
	{
		return asinTable[identityIndex(index)];
	}

	public static boolean isLoaded()
		{
			return loaded;
		}

	/**
	 * Reads a count and then that many quarter-wave values starting at degree 0, at most 91, and
	 * mirrors them into a full 0..360 table. Entries 91..180 reflect around 90 and entries
	 * 181..360 negate the half turn before them. The inverse table is then built in one forward
	 * walk.
	 */
	public static void load()
	throws IOException
    {
			int[]
					sine;
			int
				index;
			int
				thisX,
				bestDist,
				attemptDist,
				nextDist,
				nextVal,
				nextNextVal;
			int
				rx;
			int
				maxAngle;
			int[]
				inverse;
			if (loaded)
			{
				return;
			}
			InputStream in = Startup.currentMidlet.getClass().getResourceAsStream(resourcePath);
			DataInputStream ds = new DataInputStream(in);
			maxAngle = ds.readInt();
			sinTable=new int[361];
			sine = new int[91];
			for (int i = 0; i < maxAngle; i++)
            {
				sine[i] = ds.readInt();
            }
			for (rx = 0; rx <= 90; rx++)
			{
				sinTable[rx] = sine[rx];
			}
			for (rx = 91; rx <= 180; rx++)
			{
				sinTable[rx] = sine[180 - rx];
			}
			for (rx = 181; rx <= 360; rx++)
			{
				sinTable[rx] = -1 * sinTable[rx - 180];
			}
			asinTable = new int[1025];
			index = 0;
			inverse = asinTable;
			inverse[0] = 0;
			// For each value rx from 1 to 1024, the walk moves to whichever of the current, next
			// or next-but-one entry is closest to rx and never moves back, so it relies on the
			// table rising along the walk. The 99999 sentinels keep it from reading past entry
			// 360, and the chosen degree is stored in fixed point.
			for (rx = 1; rx < 1025; rx++)
			{
				if (index < 360)
				{
					nextVal=sinTable[index + 1];
					if (index < 359)
					{
						nextNextVal=sinTable[index + 2];
					}
					else
					{
						nextNextVal=99999;
					}
				}
				else
				{
					nextVal=nextNextVal=99999;
				}
				thisX = sinTable[index];
				bestDist = Math.abs(thisX - rx);
				attemptDist = Math.abs(nextVal - rx);
				nextDist = Math.abs(nextNextVal - rx);
				if (bestDist < attemptDist)
				{
					if (bestDist >= nextDist)
					{
						index += 2;
					}
				}
				else
				{
					if (attemptDist < nextDist)
					{
						index++;
					}
					else
					{
						index += 2;
					}
				}
				inverse[rx] = GameCanvas2.toFixed(index);
			}
			loaded = true;
			ds.close();
    }

	private static int normalizeAngle(int angle)
	{
		int
			wrapped;
		wrapped=angle%360;
		if (wrapped<0)
		{
			return wrapped+360;
		}
		else
		{
			return wrapped;
		}
	}

	private static int identityIndex(int i)
	{
		return i;
	}

	public static int cos(int angle)
	{
		return sinTable[normalizeAngle(angle+90)];
	}

	public static int cosScaled(int flAngle)
	{
		return sinTable[normalizeAngle(GameCanvas2.fromFixedRound(flAngle+quarterTurn))];
	}
}
