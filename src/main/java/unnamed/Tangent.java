/*
 * Builds a whole-degree tangent table and an inverse table from a resource, then answers
 * arctangent queries in fixed-point degrees for any signed input. load must run first. atan folds
 * negative inputs by odd symmetry and large inputs through a reciprocal.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Tangent
{
	private static boolean
		loaded=false;
	public static String
		resourcePath="/newtan.dat";
	public static int[]
		tanTable,
		atanTable;

	public static boolean isLoaded()
		{
			return loaded;
		}

	public static void load()
	throws IOException
	{
		int
			maxAngle;
		int[]
				temp;
		int
			rx,
			depth,
			bestDist,
			attemptDist,
			nextDist,
			nextVal,
			nextNextVal;
		int
				index;
		if (loaded)
			return;
		InputStream in = Startup.currentMidlet.getClass().getResourceAsStream(resourcePath);
		DataInputStream ds = new DataInputStream(in);
		maxAngle = ds.readInt();
		tanTable = new int[361];
		temp = new int[46];
		for (int i = 0; i < maxAngle; i++)
			temp[i] = ds.readInt();
		ds.close();
		for (rx = 0; rx <= 45; rx++)
			tanTable[rx] = temp[rx];
		// Entries 46..89 follow tan(x) = 1/tan(90-x), dividing the constant by the mirrored entry.
		// Entries 90..180 are the negated reflection, and 181..360 repeat the first half turn, the
		// tangent's period.
		for (rx = 46; rx <= 89; rx++)
			tanTable[rx] = 1048576 / tanTable[90 - rx];
		for (rx = 90; rx <= 180; rx++)
			tanTable[rx] = -1 * tanTable[180 - rx];
		for (rx = 181; rx <= 360; rx++)
			tanTable[rx] = tanTable[rx - 180];
		atanTable = new int[1025];
		depth = 0;
		int[] thisAtanTable = atanTable;
		thisAtanTable[0] = 0;
		// The same forward nearest-entry walk as the sine inverse, but the sentinels confine it to
		// entries 0..45, so every stored angle falls within the first 45 degrees.
		for (rx = 1; rx < 1025; rx++)
		{
			if (depth < 45)
			{
				nextVal=tanTable[depth + 1];
				if (depth < 44)
				{
					nextNextVal=tanTable[depth + 2];
				}
				else
				{
					nextNextVal=99999;
				}
			}
			else
			{
				nextNextVal=nextVal=99999;
			}
			bestDist = Math.abs(tanTable[depth] - rx);
			attemptDist = Math.abs(nextVal - rx);
			nextDist = Math.abs(nextNextVal - rx);
			if (bestDist < attemptDist)
			{
				if (bestDist >= nextDist)
				{
					depth += 2;
				}
			}
			else if (attemptDist < nextDist)
			{
				depth++;
			}
			else
			{
				depth += 2;
			}
			index = depth;
			thisAtanTable[rx] = GameCanvas2.toFixed(index);
		}
		loaded = true;
	}

	private static int identArrayIndex(int i)
	{
		return i;
	}

	/**
	 * Inputs above 1024 use index = 1048576/angle, so 2048 gives 512, and subtract that entry from
	 * 92160. A negative input returns the negated result for its magnitude.
	 */
	public static int atan(int angle)
	{
		int
			index;
		if (angle<0)
		{
			angle=Math.abs(angle);
			if (angle>1024)
			{
				index=1048576/angle;
				return -1*(92160-atanTable[identArrayIndex(index)]);
			}
			else
			{
				return -1*atanTable[identArrayIndex(angle)];
			}
		}
		else
		{
			if (angle>1024)
			{
				index=1048576/angle;
				return (92160-atanTable[identArrayIndex(index)]);
			}
			else
			{
				return atanTable[identArrayIndex(angle)];
			}
		}
	}
}
