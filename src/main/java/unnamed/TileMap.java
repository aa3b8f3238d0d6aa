/*
 * Keeps a 150x150 level grid in static arrays, where each cell's short is either a non-negative
 * EntityWorld index or a negative graphic code: -1 for a hole, a negated tile value, or a resolved
 * wall code of -64 or below. Loading fills the grid through resetLevel and placeTile, then
 * resolveWallTiles merges wall cells into blocks up to 3x3. During play, drawLevel renders a cell
 * window, collectItems updates the entities in a window, updateNearby and findItemsInRange test
 * bullets against entities, and isSolid and isBlockedAt answer collision queries. The constructor
 * allocates every array, so it must run before any static method.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{

    // wall tile marker resolved by resolveWallTiles()
    public static final byte  TILE_BOX               = -28;

	// cell size on graphic screen (in pixels)
	public  static final short     TILE_SIZE          = 28;

	// pixel position of each cell
	public static int[] cellToPixel;

	/**
	 * Counts entity placements made by placeTile minus those undone by removeEntity; resetLevel
	 * and clearTiles zero it.
	 */
	public  static int             placedCount;

	/**
	 * LevelLoader and collectItems set this layer, and removeEntity passes it to initEntity.
	 */
	public static int              layer;

    // Number of placed entities for which EntityWorld.isAttacking holds
    public  static int attackerCount;
    /**
     * Holds one entry per cell at index x + y*150.
     */
    public static short[]             tileIds;
    // Per-cell coverage counter, incremented in a 9x9 area around
    // every placed type-5 tile.
    public static byte[] coverage;
    // Placement counters for tile types 31, 32 and 33 (slots 1-3).
    public  static int[]               typeCounts;
    private static int                 gridSize = 0;
    /**
     * Per-frame marks in drawLevel for cells already covered by a multi-cell wall graphic, indexed
     * from the window's top-left cell with row stride gridSize.
     */
    private static int[]               drawCounts;
    /**
     * Count placements of tile values 12, 21, 14 and 13. Only LevelLoader resets them; resetLevel
     * and clearTiles leave them as they are.
     */
    public  static int type12Count = 0;
    public  static int type21Count = 0;
    public  static int type14Count = 0;
    public  static int type13Count = 0;

	/**
	 * The draw grid is square and sized from the screen width alone, plus 8 cells. Example: a
	 * width of 240 gives 240/28 + 8 = 16, so drawCounts has 256 entries.
	 */
	public TileMap()
	{
		// initialize fields
		TileMap.placedCount     = 0;
		TileMap.layer     = 0;
		TileMap.attackerCount = 0;

		// initialize the tile ID array
        TileMap.tileIds
		    = new short[150 * 150];
        TileMap.coverage
		    = new byte[150 * 150];
	TileMap.typeCounts
		    = new int[4];
	for (int i = 0; i < 3; ++ i) {
		typeCounts[i] = 0;
	}

		// initialize cell to pixel location array
		cellToPixel = new int[150];
		for (int i = 0; i < 150; i ++)
		    cellToPixel[i] = i * TILE_SIZE;

		// initialize the grid size for the tile draw counter
		TileMap.gridSize
        = GameCanvas2.screenWidth / TileMap.TILE_SIZE + 8;

		// calculate an array large enough for the tile draw counter
		TileMap.drawCounts = new int[gridSize * gridSize];
	}

	/**
	 * Writes tile value 28 through placeTile, so every cell becomes TILE_BOX. Cells the level data
	 * never overwrites, including row 0 and column 0 because LevelLoader offsets cells by one,
	 * stay walls.
	 */
	public static void resetLevel()
    {
        placedCount   = 0;
        layer         = 0;
        attackerCount = 0;
        for (int i = 0; i <= 3; ++ i) typeCounts[i] = 0;

        // Fill the map with wall tiles and clear the coverage map
        for (int y = 0; y < 150; y ++)
        {
            for (int x = 0; x < 150; x ++)
            {
                TileMap.placeTile(x, y, 28, (byte)0, false);
                coverage[x + y * 150] = 0;
            }
        }
    }

    /**
     * Increment coverage counters in the 9x9 area centered on
     * (cellX, cellY). Cells that fall outside the map are skipped.
     */
    private static void addCoverage(int cellX, int cellY)
    {
        // Example: a centre of (2, 3) raises columns 0..6 and rows 0..7, because columns -2..-1
        // and row -1 are clipped.
        for (int y = cellY - 4; y <= cellY + 4; y ++)
        {
            if (y < 0 || y >= 150) continue;
            for (int x = cellX - 4; x <= cellX + 4; x ++)
            {
                if (x < 0 || x >= 150) continue;
                coverage[x + y * 150]++;
            }
        }
    }

    /**
     * Decrement coverage counters in the 9x9 area centered on
     * (cellX, cellY). Mirror of addCoverage.
     */
    public static void removeCoverage(int cellX, int cellY)
    {
        // Undoes an addCoverage only when given the same centre cell.
        for (int y = cellY - 4; y <= cellY + 4; y ++)
        {
            if (y < 0 || y >= 150) continue;
            for (int x = cellX - 4; x <= cellX + 4; x ++)
            {
                if (x < 0 || x >= 150) continue;
                coverage[x + y * 150]--;
            }
        }
    }

	/**
	 * 0 makes a hole, 26 and 28..30 store their negation, and the entity values store a new
	 * EntityWorld index. Values outside 0..40 reach default and leave the cell unchanged. With
	 * reset true no slot is allocated, so the index already in the cell is reused, yet the
	 * counters still rise.
	 */
	public static void placeTile(
	    int cellX, int cellY, final int tileValue, final byte animSpeed,
 	    boolean reset)
	{
		// cell tile index
		final int tileIndex = cellX + cellY * 150;
		switch (tileValue)
		{
			// just place a hole in the grid ...
			case 0:
			{
 				tileIds[tileIndex] = -1;
 				break;
			}

			case 5:
			{
				// There is no break: a type-5 tile raises coverage and then falls through to be
				// placed as an entity.
				addCoverage(cellX, cellY);
			}
			// ... or place an entity
			case 1: case 2: case 3: case 4:
			case 6: case 7: case 8: case 9: case 10:
			case 11: case 12: case 13: case 14: case 15:
			case 16: case 17: case 18: case 19: case 20:
			case 21: case 22: case 23: case 24: case 25:
			case 27:
			case 31: case 32: case 33: case 34: case 35:
			case 36: case 37: case 38: case 39: case 40:
				{
					// Per-type placement counters
					if      (tileValue == 31) typeCounts[1]++;
					else if (tileValue == 32) typeCounts[2]++;
					else if (tileValue == 33) typeCounts[3]++;
					else if (tileValue == 21) type21Count++;
					else if (tileValue == 13) type13Count++;
					else if (tileValue == 12) type12Count++;
					else if (tileValue == 14) type14Count++;

 					if (!reset)
 					{
			    		// The entity gets the cell's top-left pixel. Example: cell (3, 2) gives
			    		// (84, 56).
			    		tileIds[tileIndex] = (short)EntityWorld.allocateIndex();

						EntityWorld.initEntity(
							(byte)tileValue,
							cellToPixel[cellX], cellToPixel[cellY],
							0,
							tileIds[tileIndex],
							animSpeed);
 					}

					// Count for killable objects
					if (EntityWorld.isAttacking(tileIds[tileIndex]))
						TileMap.attackerCount++;

					// increment counter of placed tiles
					TileMap.placedCount ++;
					return;
				}

			// graphic tiles
			case 26:
			case 28:
			case 29:
			case 30:
			{
				// Example: 28 becomes -28, which is TILE_BOX.
				tileIds[tileIndex] = (short)-tileValue;
				return;
			}

			default:
				break;
		}
	}

	// Resolve adjacent wall tiles
	public static void resolveWallTiles()
	{
		// Origins run over 0..146 so that a 3x3 block starting at one stays inside the grid. Walls
		// in the last three rows and columns never start a block; they remain TILE_BOX unless an
		// earlier block covers them.
		int tileIndex        = 0;
		int bitMask;
		for (int y = 0; y < 147; y++)
		{
			for (int x = 0; x < 147; x++)
			{
				tileIndex = x + y * 150;
				bitMask   = 0;

				// if a wall tile
				if (tileIds[tileIndex] == TILE_BOX)
				{
					// Bits 0..7 mark which of the other eight cells of the 3x3 square with (x, y)
					// at its top-left are still TILE_BOX, row by row: bits 0-1 for row y, bits 2-4
					// for row y+1, bits 5-7 for row y+2.
					if (isWallTile(x+1, y  )) bitMask += 1<<0;
					if (isWallTile(x+2, y  )) bitMask += 1<<1;

					if (isWallTile(x,   y+1)) bitMask += 1<<2;
					if (isWallTile(x+1, y+1)) bitMask += 1<<3;
					if (isWallTile(x+2, y+1)) bitMask += 1<<4;

					if (isWallTile(x,   y+2)) bitMask += 1<<5;
					if (isWallTile(x+1, y+2)) bitMask += 1<<6;
					if (isWallTile(x+2, y+2)) bitMask += 1<<7;

					// resolve tile to draw based on surrounding walls
					if ((bitMask & 0xFF) == 0xFF)
					{
						// Patterns are tried largest first: 3x3, then 2 wide by 3 tall (0x6D), 3
						// by 2 (0x1F), 2x2 (0x0D), 3 by 1, 1 by 3, 1 by 2, 2 by 1, and finally a
						// single cell. The origin gets the code drawLevel draws from; every other
						// cell gets a code at or below -1024, so it no longer equals TILE_BOX and
						// cannot start a later block.
						tileIds[tileIndex] = -319;
						tileIds[(x + 0) + (y + 1) * 150] = -1055;
						tileIds[(x + 0) + (y + 2) * 150] = -1027;
						tileIds[(x + 1) + (y + 0) * 150] = -1133;
						tileIds[(x + 1) + (y + 1) * 150] = -1037;
						tileIds[(x + 1) + (y + 2) * 150] = -1025;
						tileIds[(x + 2) + (y + 0) * 150] = -1060;
						tileIds[(x + 2) + (y + 1) * 150] = -1028;
						tileIds[(x + 2) + (y + 2) * 150] = -1024;
					}
					else if ((bitMask & 0x6D) == 0x6D)
					{
						// Example: mask 0x7F, with every neighbour set except (x+2, y+2), fails
						// 0xFF but passes 0x6D, so it makes a 2x3 block.
						tileIds[tileIndex] = -173;
						tileIds[(x + 0) + (y + 1) * 150] = -1037;
						tileIds[(x + 0) + (y + 2) * 150] = -1025;
						tileIds[(x + 1) + (y + 0) * 150] = -1060;
						tileIds[(x + 1) + (y + 1) * 150] = -1028;
						tileIds[(x + 1) + (y + 2) * 150] = -1024;
					}
					else if ((bitMask & 0x1F) == 0x1F)
					{
						// Reached, for example, by mask 0x1F, where (x, y+2) is not a wall.
						tileIds[tileIndex] = -95;
						tileIds[(x + 0) + (y + 1) * 150] = -1027;
						tileIds[(x + 1) + (y + 0) * 150] = -1037;
						tileIds[(x + 1) + (y + 1) * 150] = -1025;
						tileIds[(x + 2) + (y + 0) * 150] = -1028;
						tileIds[(x + 2) + (y + 1) * 150] = -1024;
					}
					else if ((bitMask & 0x0D) == 0x0D)
					{
						tileIds[tileIndex] = -77;
						tileIds[(x + 0) + (y + 1) * 150] = -1025;
						tileIds[(x + 1) + (y + 0) * 150] = -1028;
						tileIds[(x + 1) + (y + 1) * 150] = -1024;
					}
					else if ((bitMask & 0x03) == 0x03)
					{
						tileIds[tileIndex] = -67;
						tileIds[(x + 1) + (y + 0) * 150] = -1025;
						tileIds[(x + 2) + (y + 0) * 150] = -1024;
					}
					else if ((bitMask & 0x24) == 0x24)
					{
						tileIds[tileIndex] = -100;
						tileIds[(x + 0) + (y + 1) * 150] = -1028;
						tileIds[(x + 0) + (y + 2) * 150] = -1024;
					}
					else if ((bitMask & 0x04) == 0x04)
					{
						tileIds[tileIndex] = -68;
						tileIds[(x + 0) + (y + 1) * 150] = -1024;
					}
					else if ((bitMask & 0x01) == 0x01)
					{
						tileIds[tileIndex] = -65;
						tileIds[(x + 1) + (y + 0) * 150] = -1024;
					}
					else
					{
						tileIds[tileIndex] = -64;
					}
				}
			}
		}
	}

	// Determine if a tile cell is a wall
	private static boolean isWallTile(int cellX, int cellY)
	{
		// There is no bounds check; resolveWallTiles keeps x and y within 0..148.
		if (tileIds[cellX + cellY * 150] == TILE_BOX)
			return true;
		else
			return false;
	}

	/**
	 * Finds the entity's cell by dividing its pixel position by TILE_SIZE, turns that cell into a
	 * hole, and rewrites the slot as type 0 at (-1, -1). attackerCount is adjusted before
	 * initEntity rewrites the slot.
	 */
	public static void removeEntity(int objectIndex)
    {
 	   // Check for killable object
       if (EntityWorld.isAttacking(objectIndex))
       {
	       TileMap.attackerCount--;
       }

       TileMap.placeTile(
	        EntityWorld.getX(objectIndex)
	        / TileMap.TILE_SIZE,
            EntityWorld.getY(objectIndex)
            / TileMap.TILE_SIZE,
		    0, (byte)0, false);

	    EntityWorld.initEntity(
		     (byte)0, -1, -1, layer, objectIndex, (byte)0);

        TileMap.placedCount--;
    }

	/**
	 * Updates every live entity in the inclusive window startX..endX by startY..endY. Into
	 * eraseBuffer it writes the indices of entities still alive, outside the visible cells and
	 * attacking, and it returns how many it wrote. eraseBuffer has no length check, so it must fit
	 * every such entity.
	 */
	public static int collectItems(
	    final int layer,
        GameCanvas2 canvas,
        int startX,
        int startY,
        int endX,
        int endY,
		int[] eraseBuffer)
	{
		// tile array offset ivars
		int tileIndex;

		// bounding check ivars for collision culling
		final int boundLeft
            = GameCanvas2.viewX / TILE_SIZE;
		// These view bounds are inclusive cells. Example: viewX 100 and width 240 give columns
		// 3..12.
		final int boundRight
            = (GameCanvas2.viewX + GameCanvas2.screenWidth)
            / TILE_SIZE;
		final int boundTop
            = GameCanvas2.viewY / TILE_SIZE;
		final int boundBottom
            = (GameCanvas2.viewY + GameCanvas2.screenHeight)
            / TILE_SIZE;

		int eraseCount = 0;

		TileMap.layer = layer;

		// only check the surrounding tiles
		for (int i = startX; i <= endX; i ++)
		{
			for (int j = startY; j <= endY; j ++)
			{
				tileIndex = i + j * 150;

				// if tile was placed
				if (tileIds[tileIndex] >= 0
				 && EntityWorld.getType(tileIds[tileIndex])
				 != 0)
				{
					final short tileId = tileIds[tileIndex];

					// Health is read after the update, so it reflects what updateEntity did.
					EntityWorld.updateEntity(
					    TileMap.layer, canvas, tileId);

					// if entity is still alive
					if (EntityWorld.getHealth(tileId) > 0)
					{
						// if tile entity is not in view
						if (i < boundLeft
						 || i > boundRight
						 || j < boundTop
						 || j > boundBottom)
						{
							// player bullet collision
							if (tileIds[tileIndex] >= 0 &&
							    EntityWorld.isAttacking(tileIds[tileIndex]))
							{
								eraseBuffer[eraseCount] = tileIds[tileIndex];
								eraseCount += 1;
							}
						}
                    }
            	}
            }
        }

		return eraseCount;
    }

	/**
	 * Returns the net number of 9x9 coverage areas over this cell; there is no bounds check.
	 */
	public static byte getCoverage(int cellX, int cellY)
	{
		return coverage[cellX + cellY * 150];
	}

	/**
	 * Counts as solid: TILE_BOX, -26, any code at or below -64, or an entity of type 27. Holes
	 * (-1), -29 and -30 are not solid.
	 */
	public static boolean isSolid(int cellX, int cellY)
    {
	    int tileIndex = cellX + cellY * 150;
        if (tileIds[tileIndex] < 0
         && (tileIds[tileIndex] == TILE_BOX
          || tileIds[tileIndex] == -26
          || tileIds[tileIndex] <= -64))
        {
            return true;
        }
        else if (tileIds[tileIndex] >= 0
		&& EntityWorld.getType(tileIds[tileIndex]) == 27)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	/**
	 * Draws the inclusive window tileX..endX by tileY..endY in two passes, geometry first and then
	 * all entity sprites, so sprites appear over the terrain. Since drawCounts is indexed from
	 * (tileX, tileY), the window may span at most gridSize cells each way.
	 */
	public static void drawLevel(
	    final Graphics g, int tileX, int tileY, int endX, int endY,
	    final int frameOffset)
	{
        // Reset draw buffer
        for (int i = drawCounts.length - 1; i >= 0; i--)
        {
            // Cleared each call so that marks from the last frame do not hide cells.
            drawCounts[i] = 0;
        }

		int tileIndex;
		int worldX;
		int worldY;

		for (int i = tileX; i <= endX; ++ i)
		{
			worldX = cellToPixel[i];
			for (int j = tileY; j <= endY; ++ j)
			{
				tileIndex = i + j * 150;
				worldY    = cellToPixel[j];
				// draw level geometry
				if (tileIds[tileIndex] < 0)
				{
					switch (Math.abs(tileIds[tileIndex]))
					{
                        case 1:
                            GameRenderer.drawFallbackRect(
                                g, worldX, worldY, TILE_SIZE, TILE_SIZE);
                            break;

                        case 26:
                        case 28:
                            GameRenderer.drawSubImage(
                             g, worldX, worldY, i, j, 1, 1);
                            break;

						case 29:
						{
							GameRenderer.drawBackdrop(g, worldX, worldY);
						}
						break;

						case 30:
						{
							GameRenderer.drawGreenOrb(g, worldX, worldY, 0x0F);
						}
						break;

						default:
						{
							// Magnitudes 2..63 other than 26, 28, 29 and 30 draw nothing.
							if (Math.abs(tileIds[tileIndex]) >= 64)
							{
								// A block graphic is drawn once, from the first cell of it that is
								// reached. Columns run outer and rows inner, so a block origin is
								// reached before its right and lower cells, which are then marked
								// and skipped.
								if (drawCounts[(j - tileY) * gridSize + (i - tileX)] == 0)
								{
								    // Width comes from tileTypes and height from tileVariants,
								    // both indexed by the code's magnitude. Example: origin (10,
								    // 5) in a window from (8, 4) with a 2x3 graphic marks rows
								    // 1..3 and columns 2..3.
								    final byte graphicSizeX
    									= EntityWorld.tileTypes[
    									    Math.abs(tileIds[tileIndex])];
                                    final byte graphicSizeY
    									= EntityWorld.tileVariants[
    									    Math.abs(tileIds[tileIndex])];
                                    final int rowOffset = j - tileY;
                                    final int colOffset = i - tileX;
									for (int n = 0; n < graphicSizeX; n++)
									{
										for (int m = 0; m < graphicSizeY; m++)
										{
                                            drawCounts[
                                                  (rowOffset + m) * gridSize
                                                + (colOffset + n)]++;
                                        }
									}
									GameRenderer.drawSubImage(
									    g, worldX, worldY, i, j,
									    graphicSizeX, graphicSizeY);
								}
							}
						}
						break;
					}
				}
				// draw tower / entity sprite
				else
                {
					// Entity cells get a fallback rectangle behind the sprite, except entities of
					// types 27 and 5.
					if (EntityWorld.getType(tileIds[tileIndex])
					 != 27
                     && EntityWorld.getType(tileIds[tileIndex])
					!= 5)
                    {
		                GameRenderer.drawFallbackRect(
		                    g, worldX, worldY, TILE_SIZE, TILE_SIZE);
                    }
				}
			}
		}

		// second pass to draw entities
		for (int j = tileX; j <= endX; ++ j)
		{
			// Here j walks columns and i walks rows; the index j + i*150 matches the first pass.
			for (int i = tileY; i <= endY; ++ i)
			{
				tileIndex = j + i * 150;
				if (tileIds[tileIndex] >= 0)
					EntityWorld.render(g, tileIds[tileIndex], frameOffset);
			}
		}
	}

	/**
	 * Applies the bullet's damage to each live entity nearby that passes isInView, and calls
	 * updateEntity on any entity the hit takes to zero health or below. The window is the bullet's
	 * box widened by two tiles (56 px) each way.
	 */
	public static void updateNearby(
	    int eraseIndex, int layer, GameCanvas2 canvas)
	{
		// ivars for the current bounding box cull metrics
		final int boundLeft
		    = Bullets.getX(eraseIndex) - Bullets.getSize(eraseIndex) / 2;
		final int boundTop
		    = Bullets.getY(eraseIndex) - Bullets.getSize(eraseIndex) / 2;
		final int boundRight
		    = Bullets.getX(eraseIndex) + Bullets.getSize(eraseIndex) / 2;
		final int boundBottom
		    = Bullets.getY(eraseIndex) + Bullets.getSize(eraseIndex) / 2;

		int startX = boundLeft - TILE_SIZE * 2;
		int startY = boundTop - TILE_SIZE * 2;
		int endX   = boundRight + TILE_SIZE * 2;
		int endY   = boundBottom + TILE_SIZE * 2;

		// Example: x 300, y 150 and size 10 give the box 295..305 by 145..155, widened to 239..361
		// by 89..211, which is cells 8..12 by 3..7.
		startX /= TILE_SIZE;
		endX   /= TILE_SIZE;
		startY /= TILE_SIZE;
		endY   /= TILE_SIZE;

		// Integer division truncates toward zero, so -30 / 28 is -1; these clamps keep the window
		// within 0..149.
		startX = Math.max(startX, 0);
		startY = Math.max(startY, 0);
		endX   = Math.min(endX, 149);
		endY   = Math.min(endY, 149);

		// ivar for current tile array index
		int tileIndex;

		// check bullet against level collision geometry
		for (int i = startX; i <= endX; ++ i)
		{
			for (int j = startY; j <= endY; ++ j)
			{
				tileIndex = i + j * 150;

				if (tileIds[tileIndex] >= 0)
				{
					final short tileId = tileIds[tileIndex];

					// An entity already at zero health takes no more damage here.
					if (EntityWorld.isInView(
					    boundLeft, boundTop, boundRight, boundBottom,
					    tileId)
					&& EntityWorld.getHealth(tileId) > 0)
                    {
						// apply damage to entity
						EntityWorld.applyDamage(
						    Bullets.getDamage(eraseIndex),
						    tileId);

						// if entity is destroyed
						if (EntityWorld.getHealth(tileId) <= 0)
                        {
							EntityWorld.updateEntity(
							    layer, canvas, tileId);
						}
					}
				}
			}
		}
	}

	/**
	 * Entities with shotKind 1 are tested across the wider range, size + 56 px around (left,
	 * top); others only within size px. Example: left 280 and size 14 give columns 7..12 and
	 * 9..10. Results stop at bulletIndices.length, though the scan continues.
	 */
	public static int findItemsInRange(
 		final int[] bulletIndices, int left, int top, int size)
	{
		// number of items to erase.
		int eraseCount = 0;

		// ivars for the current bounding box cull metrics
		int startX
		    = (left - (size + TILE_SIZE * 2));
		int startY
		    = (top - (size + TILE_SIZE * 2));
		int endX
		    = (left + (size + TILE_SIZE * 2));
		int endY
		    = (top + (size + TILE_SIZE * 2));

		startX /= TILE_SIZE;
		endX   /= TILE_SIZE;
		startY /= TILE_SIZE;
		endY   /= TILE_SIZE;

		startX = Math.max(startX, 0);
		startY = Math.max(startY, 0);
		endX   = Math.min(endX, 149);
		endY   = Math.min(endY, 149);

		// ivars for current tile array index and type
		int tileIndex;
		byte shotKind;

		// cell range covered by the size itself
		int spawnAreaX
		    = (left - size);
		// Not clamped, because it is only compared against loop indices that already are.
		int spawnAreaY
		    = (top - size);
		int spawnAreaEndX
		    = (left + size);
		int spawnAreaEndY
		    = (top + size);

		spawnAreaX /= TILE_SIZE;
		spawnAreaEndX   /= TILE_SIZE;
		spawnAreaY /= TILE_SIZE;
		spawnAreaEndY   /= TILE_SIZE;

		// check bullet against level collision geometry
		for (int i = startX; i <= endX; i ++)
		{
			for (int j = startY; j <= endY; j ++)
			{
				tileIndex = i + j * 150;

				if (tileIds[tileIndex] >= 0)
				{
				    // shotKinds is indexed by entity index, so it is read only for entity cells.
				    shotKind
				        = EntityWorld.shotKinds[tileIds[tileIndex]];
					if (shotKind == 1)
					{
					    if (EntityWorld.isHit(
					        left, top, size, tileIds[tileIndex])
					     && eraseCount < bulletIndices.length)
    					{
    						bulletIndices[eraseCount] = tileIds[tileIndex];
    						eraseCount ++;
    					}
    				}
					else
					{
						if (i >= spawnAreaX && i <= spawnAreaEndX
						&& j >= spawnAreaY && j <= spawnAreaEndY)
						{
						    if (EntityWorld.isHit(
						        left, top, size, tileIds[tileIndex])
						     && eraseCount < bulletIndices.length)
        					{
        						bulletIndices[eraseCount] = tileIds[tileIndex];
        						eraseCount ++;
        					}
        				}
					}
				}
			}
		}

		return eraseCount;
	}

	public static int getAttackerCount() {
        return attackerCount;
    }

	/**
	 * There is no bounds check: the pixel must map to a cell within 0..149 each way. TILE_BOX and
	 * codes of magnitude 64 or more block; unlike isSolid, -26 does not. Entity cells defer to
	 * EntityWorld.isBlocking.
	 */
	public static boolean isBlockedAt(final int pixX, final int pixY)
	{
		int cellX, cellY, tileIndex;

		cellX     = (pixX / TileMap.TILE_SIZE);
		cellY     = (pixY / TileMap.TILE_SIZE);
		tileIndex = cellX + cellY * 150;

		// hard collide against level geometry
		if (tileIds[tileIndex] < 0)
        {
            switch (Math.abs(tileIds[tileIndex]))
            {
                case 28:
                {
                    return true;
                }

                default:
                {
                    // Holes (magnitude 1), 29 and 30 do not block.
                    if (Math.abs(tileIds[tileIndex]) >= 64)
                    {
                        return true;
                    }
                }
            }
        }
        else if (tileIds[tileIndex] >= 0)
        {
            if (EntityWorld.isBlocking(
			    tileIds[cellY * 150 + cellX]))
            {
                return true;
            }
        }

        return false;
	}

	/**
	 * Turns every entity cell into a hole and zeroes coverage, placedCount, attackerCount and
	 * typeCounts. It leaves geometry codes, EntityWorld and type12Count and its siblings as they
	 * are. Any exception is caught and ignored.
	 */
	public static void clearTiles()
	{
	    try
	    {
    		for (int byteCount = 0; byteCount < tileIds.length; byteCount++)
    		{
    			if (tileIds[byteCount] >= 0)
                {
                    tileIds[byteCount] = -1;
                }

                // coverage has the same 150*150 length as tileIds, so one index serves both.
                coverage[byteCount] = 0;
    		}

    		TileMap.placedCount     = 0;
            TileMap.attackerCount = 0;
            for (int i = 0; i < typeCounts.length; ++ i) {
                TileMap.typeCounts[i] = 0;
            }
        }
        catch (Exception e)
        {
        }
    }

}
