/*
 * Builds integer sine and inverse-sine lookup tables from a bundled resource that holds
 * first-quadrant values, then answers lookups from them. load must run before any lookup, because
 * every lookup reads the static arrays that load fills. Once loaded is set, further calls to load
 * return at once.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SinTable{
	public static boolean isLoaded(){
		return loaded;
	}
	
	public static void load() throws IOException{
		if(loaded){
			return;
		}
		
		int i;
		int prev;
		int cur;
		int next;
		int diff;
		int diff2;
		int diff3;
		
		InputStream data = (Startup.midlet).getClass().getResourceAsStream(sinResourcePath);
		DataInputStream dataStream = new DataInputStream(data);
		// The leading int says how many first-quadrant values follow, and temp holds at most 91 of
		// them, for 0 to 90 degrees.
		i = dataStream.readInt();
		sinTable = new int[361];
		
		int[] temp = new int[91];
		
		for(int i2=0; i2<i; i2++){
			temp[i2] = dataStream.readInt();
		}
		
		int idx;
		
		for(idx=0; idx<=90; idx++){
			sinTable[idx] = temp[idx];
		}
		
		// Mirrors about 90 degrees: sinTable[120] takes temp[60].
		for(idx=91; idx<=180; idx++){
			sinTable[idx] = temp[180 - idx];
		}
		
		// The second half is the negated first half: sinTable[200] is -sinTable[20].
		for(idx=181; idx<=360; idx++){
			sinTable[idx] = -1 * sinTable[idx - 180];
		}
		
		// For each value, find the nearest angle in the sine table
		inverseSinTable = new int[1025];
		idx = 0;
		inverseSinTable[0] = 0;
		
		// The walk never moves backward and advances at most two entries per value; the 99999
		// sentinels keep it from stepping past index 360.
		for(int i2=1; i2<1025; i2++){
			prev = sinTable[idx];
			cur = idx < 360 ? sinTable[idx + 1] : 99999;
			next = idx < 359 ? sinTable[idx + 2] : 99999;
			diff = Math.abs(prev - i2);
			diff2 = Math.abs(cur - i2);
			diff3 = Math.abs(next - i2);
			
			if(diff < diff2){
				if(diff >= diff3){
					idx += 2;
				}
			}
			else{
				if(diff2 < diff3){
					idx++;
				}
				else{
					idx += 2;
				}
			}
			
			inverseSinTable[i2] = GameScreen2.toFixed(idx);
		}
		
		loaded = true;
		dataStream.close();
	}
	
	private static int normalizeAngle(int i){
		int j;
		// Java's % keeps the sign, so -30 stays -30 and is shifted to 330, while 725 gives 5.
		j = i % 360;
		
		if(j < 0){
			j += 360;
		}
		
		return j;
	}
	
	private static int identity(int i){
		return i;
	}
	
	/**
	 * Takes a fixed-point angle rounded to whole degrees; cos and sinFixed take whole degrees, and
	 * cosFixed takes a fixed-point angle shifted by cosAngleOffset.
	 */
	public static int sin(int i){
		return sinTable[normalizeAngle(GameScreen2.fromFixedRounded(i))];
	}

	public static int cos(int i){
		return sinTable[normalizeAngle(i + 90)];
	}
	
	public static int cosFixed(int i){
		return sinTable[normalizeAngle(GameScreen2.fromFixedRounded(i + cosAngleOffset))];
	}
	
	public static int sinFixed(int i){
		return sinTable[normalizeAngle(i)];
	}
	
	/**
	 * The index must lie from 0 to 1024, the inverse table's range.
	 */
	public static int inverseSin(int i){
		return inverseSinTable[identity(i)];
	}
	
	private static boolean loaded = false;
	public static String sinResourcePath = "/newsin.dat";
	public static int[] sinTable;
	public static int[] inverseSinTable;
	public static final int cosAngleOffset = GameScreen2.toFixed(90);
}
