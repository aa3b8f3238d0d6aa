/*
 * Loads a tile level from the /lvldat.dat resource in batches of up to 1000 tiles, so a caller can
 * spread the work over several calls. The first call (batchSize 0 or less) opens the stream,
 * resets game state and reads the header. Each call then feeds its tiles to LevelRenderer.setTile,
 * and the last one reads two grid bytes and closes the stream. The stream and counters are static,
 * so all batches of one load share them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LevelLoader {

    private static int[] gridDims = new int[]{1, 1};
    private static int rowCount = 1;
    private static int columnCount = 1;
    private static int tileCount = 0;
    private static int currentTile = 0;
    private static int tileType = 0;
    private static byte tileFlags = 0;
    private static int row;
    private static int column;
    private static DataInputStream dataStream;
    private static InputStream resourceStream;

    public static int getCenterX() {
        // Center of a 28-pixel cell: a gridDims[0] of 3 gives 3 × 28 + 14 = 98.
        return gridDims[0] * 28 + 14;
    }

    public static int getCenterY() {
        return gridDims[1] * 28 + 14;
    }

    // Reads up to 1000 tiles per call; returns the next index, or -1 once the level is complete
    public final int loadLevel(int levelId, int batchSize) throws Exception {
        if (batchSize <= 0) {
            resourceStream =
                    ((Object) (Startup.midlet)).getClass().getResourceAsStream("/lvldat.dat");
            dataStream = new DataInputStream(resourceStream);
            batchSize = 0;
            LevelRenderer.levelIndex = levelId;
            Resetter.reset();
            Initializer.initialize();
            LevelRenderer.begin();
            // Assigned again after the reset and begin calls, so it holds levelId whatever those
            // calls did to it.
            LevelRenderer.levelIndex = levelId;
            // The header holds one int that the loader skips, then the total tile count and the
            // column count. For example, 1200 tiles in 40 columns give 30 rows.
            dataStream.readInt();
            tileCount = dataStream.readInt();
            columnCount = dataStream.readInt();
            rowCount = tileCount / columnCount;
            LevelRenderer.tileType = 0;
            LevelRenderer.row = 0;
            LevelRenderer.column = 0;
            LevelRenderer.tileFlags = 0;
        }

        int endIndex = batchSize + 1000;
        endIndex = Math.min(endIndex, tileCount);

        // Tiles are stored row by row. With 40 columns, index 41 gives row 2, column 2 after the
        // shift to 1-based.
        for (int batchIndex = batchSize; batchIndex < endIndex; batchIndex++) {
            batchSize++;
            currentTile = dataStream.readByte();
            tileType = getTileId(currentTile);
            tileFlags = (byte) getTileFlags(currentTile);
            row = batchIndex / columnCount;
            column = batchIndex % columnCount;
            row++;
            column++;
            LevelRenderer.setTile(column, row, tileType, tileFlags, false);
        }
        if (batchSize == tileCount) {
            // After the last tile, two signed bytes follow, y then x, each stored plus 1 for
            // getCenterX and getCenterY.
            gridDims[1] = dataStream.readByte() + 1;
            gridDims[0] = dataStream.readByte() + 1;
            dataStream.close();
            dataStream = null;
            resourceStream = null;
            batchSize = -1;
            LevelRenderer.end();
        }
        return batchSize;
    }

    public static int getTileCount() {
        return tileCount;
    }

    // Low 6 bits of a tile byte
    private static int getTileId(int currentTile) {
        int id = 0;
        // readByte returns a signed value, and the masks discard the sign bits. For example, byte
        // 0x85 reads as -123 and gives id 5 and flags 2.
        id = currentTile & 63;
        return id;
    }

    // High 2 bits of a tile byte
    private static int getTileFlags(int currentTile) {
        int flags = 0;
        flags = (currentTile & 192) >> 6;
        return flags;
    }

    public static int getColumnCount() {
        return columnCount;
    }

    public static int getRowCount() {
        return rowCount;
    }
}
