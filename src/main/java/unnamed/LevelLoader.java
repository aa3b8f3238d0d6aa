/*
 * Streams a level from the "/lvldat.dat" resource into TileMap in batches of up to 1000 cells, so
 * loading can be spread over several calls. A call with startCell ≤ 0 opens the stream, clears
 * effects, entities and the map, and reads the header. Each call returns the next cell to read, or
 * -1 once the last cell and the start position are read and the wall tiles are resolved. The
 * stream and counters sit in static fields shared between calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class LevelLoader
{

// The cell of the level start position
	private static int[]     startTile = {1, 1};

	private static int       rows          = 1;
	private static int       columns          = 1;
	private static int cellCount     = 0;
	private static int   cellByte      = 0;
	private static int tileType      = 0;
	private static byte tileVariant  = 0;
	private static int cellX;
	private static int cellY;

	private static DataInputStream dataIn;
	private static InputStream in;

	public static int getCellCount()
	{
		return cellCount;
	}

	public final int loadCells(final int layer, int startCell) throws Exception
    {
		if (startCell <= 0)
		{
    		in = Startup.currentMidlet.getClass().getResourceAsStream
    		(
    			"/lvldat.dat"
    		);

			dataIn = new DataInputStream(in);

    		startCell = 0;
            TileMap.layer = layer;

    		EffectPool.clear();
    		EntityWorld.reset();

    		TileMap.resetLevel();

            // Set again because resetLevel sets layer back to 0.
            TileMap.layer = layer;

            // The first header int is read and discarded; the next two are the cell count and the
            // number of columns.
            dataIn.readInt();
    		cellCount
		        = dataIn.readInt();
		    columns = dataIn.readInt();

		    rows = cellCount / columns;

		    TileMap.type12Count = 0;
		    TileMap.type14Count = 0;
		    TileMap.type13Count = 0;
		    TileMap.type21Count = 0;
		}

		// Example: 2500 cells take three calls covering 0..999, 1000..1999 and 2000..2499, and the
		// third call returns -1.
		final int batchEnd = Math.min(startCell + 1000, cellCount);

		for (int i = startCell; i < batchEnd; i ++)
		{
		    startCell = i + 1;
            cellByte = dataIn.readByte();
            tileType     = getTileType(cellByte);
            // Example: byte 0x85 gives type 5 and variant 2. The masks still work although
            // readByte sign-extends.
            tileVariant  = (byte) getTileVariant(cellByte);

            cellY = i / columns;
            cellX = i % columns;

// Offset all cells by one from the map origin
			cellY += 1;
			cellX += 1;

			TileMap.placeTile(cellX, cellY, tileType, tileVariant, false);
		}

		if (startCell == cellCount)
		{
// Level start position
 			startTile[1] = dataIn.readByte() + 1;
			// The first trailing byte goes to startTile[1], which getStartX uses; the second goes
			// to startTile[0], which getStartY uses.
			startTile[0] = dataIn.readByte() + 1;

			dataIn.close();
    		dataIn = null;
    		in     = null;

    		// Signal loading is done
		    startCell = -1;
    		TileMap.resolveWallTiles();
		}

    	return startCell;
    }

	// low 6 bits  -> tile type
	// high 2 bits -> tile variant
	private static int getTileType(final int value)
	{
		return value & 63;
	}

	private static int getTileVariant(final int value)
	{
		return (value & 192) >> 6;
	}

	public static int getStartX()
	{
		// Gives the centre pixel of the start cell. Example: cell 3 gives 28*3 + 14 = 98.
		return (TileMap.TILE_SIZE * startTile[1]) + (TileMap.TILE_SIZE / 2);
	}

	public static int getStartY()
	{
		return (TileMap.TILE_SIZE * startTile[0]) + (TileMap.TILE_SIZE / 2);
	}

	public static int getRows() {
        return rows;
    }

	public static int getColumns() {
        return columns;
    }
}
