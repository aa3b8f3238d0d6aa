/*
 * Builds tangent and inverse-tangent tables from a bundled resource holding values for 0 to 45
 * degrees, and answers angle queries through tan, which reads only the inverse table. load must
 * run before tan, and it returns at once after the first success.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TanTable{
	public static boolean isLoaded(){
		return loaded;
	}
	
	public static void load() throws IOException{
		if(loaded){
			return;
		}
		
		InputStream data;
		DataInputStream dataStream;
		int i;
		int[] temp;
		int idx;
		int cur;
		int prev;
		int next;
		int diff;
		int diff2;
		int diff3;
		
		data = (Startup.midlet).getClass().getResourceAsStream(TanTable.tanResourcePath);
		dataStream = new DataInputStream(data);
		i = dataStream.readInt();
		tanTable = new int[361];
		temp = new int[46];
	
		for(idx=0; idx<i; idx++){
			temp[idx] = dataStream.readInt();
		}
		
		dataStream.close();
		
		for(idx=0; idx<=45; idx++){
			tanTable[idx] = temp[idx];
		}
		
		for(idx=46; idx<=89; idx++){
			// Uses tan(x) = 1 / tan(90 - x), with 1024 standing for one because 1048576 is 1024
			// squared.
			tanTable[idx] = 1048576 / tanTable[90 - idx];
		}
		
		// tanTable[90] is never filled, so negating its default leaves it at 0.
		for(idx=90; idx<=180; idx++){
			tanTable[idx] = -1 * tanTable[180 - idx];
		}
		
		// Tangent repeats every 180 degrees, so this half copies the first.
		for(idx=181; idx<=360; idx++){
			tanTable[idx] = tanTable[idx - 180];
		}
		
		// For each value, find the nearest angle in the tangent table
		inverseTanTable = new int[1025];
		idx = 0;
		inverseTanTable[0] = 0;
		
		// The 99999 sentinels stop the walk at index 45, so every inverse entry is an angle from 0
		// to 45.
		for(int i2=1; i2<inverseTanTable.length; i2++){
			prev = tanTable[idx];
			cur = (idx < 45) ? tanTable[idx + 1] : 99999;
			next = (idx < 44) ? tanTable[idx + 2] : 99999;
			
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
			
			inverseTanTable[i2] = GameScreen2.toFixed(idx);
		}
		
		loaded = true;
	}
	
	private static int normalizeIndex(int i){
		return i;
	}
	
	// Values above 1024 are looked up through their reciprocal
	public static int tan(int i){
		// Negative inputs mirror the positive result: -2048 takes reciprocal 512 and returns
		// -(92160 - inverseTanTable[512]).
		if(i < 0){
			int absValue;

			if((absValue = Math.abs(i)) > 1024){
				int reciprocal = 1048576 / absValue;
				return -1 * (92160 - inverseTanTable[normalizeIndex(reciprocal)]);
			}
			
			return -1 * inverseTanTable[normalizeIndex(absValue)];
		}
		
		if(i > 1024){
			// Inputs above 1048576 give reciprocal 0, whose entry is 0, so the result is 92160.
			int reciprocal = 1048576 / i;
			return 92160 - inverseTanTable[normalizeIndex(reciprocal)];
		}
		
		return inverseTanTable[normalizeIndex(i)];
	}
	
	private static boolean loaded = false;
	public static String tanResourcePath = "/newtan.dat";
	public static int[] tanTable;
	public static int[] inverseTanTable;
}
