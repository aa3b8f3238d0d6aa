/*
 * Keeps a 150 by 150 grid of 28-pixel tiles, where each cell holds either a negative static code
 * or a non-negative unit index into UnitStore. The code -1 marks an empty cell, -28 a plain wall,
 * and magnitudes of 64 or more merged wall parts. The constructor allocates the static arrays and
 * must run before the other methods. reset and placeTile fill the grid and buildWallSprites merges
 * walls. collectTargets, drawMap, revealAround and findNearby then update, paint and query the
 * units in tile rectangles. A shade counter grid and several item counters follow placements.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap{
	public static int getBlockedCount(){
		return blockedCount;
	}
	
	/**
	 * Takes pixel coordinates. A static cell blocks when its code is -28 or has a magnitude of 64
	 * or more; a unit cell blocks while its unit is alive. Example: (70, 30) maps to tile (2, 1),
	 * which is index 152.
	 */
	public static boolean isBlocked(int xPos, int yPos){
		int tileX = xPos / 28;
		int tileY = yPos / 28;
		int index = tileY * 150 + tileX;
		
		if(tileGrid[index] < 0){
			int tileValue;
			if((tileValue = Math.abs(tileGrid[index])) == 28 || tileValue >= 64){
				return true;
			}
		}
		else{
			short unitIndex;
			if(tileGrid[index] >= 0 && UnitStore.isAlive(unitIndex = tileGrid[tileY * 150 + tileX])){
				return true;
			}
		}
		
		return false;
	}
	
	public TileMap(){
		placedCount = 0;
		levelIndex = 0;
		blockedCount = 0;
		tileGrid = new short[22500];
		shadeGrid = new byte[22500];
		itemCounts = new int[4];
		
		for(int i=0; i<3; i++){
			itemCounts[i] = 0;
		}
		
		tilePixelX = new int[150];
		
		// One array serves both axes because tiles are square: tile 3 starts at pixel 84.
		for(int i=0; i<150; i++){
			tilePixelX[i] = i * 28;
		}
		
		// coverageMap is a square of on-screen tiles plus a margin of 8, sized from the screen
		// width alone; a 240-pixel-wide screen gives 16 by 16 cells.
		gridSize = (GameScreen2.screenWidth / 28) + 8;
		coverageMap = new int[gridSize * gridSize];
	}
	
	public static void reset(){
		placedCount = 0;
		levelIndex = 0;
		blockedCount = 0;
		keyCount = 0;
		powerCount = 0;
		pickupCount = 0;
		exitCount = 0;
		
		for(int i=0; i<=3; i++){
			itemCounts[i] = 0;
		}
		
		// Fills every cell with a plain wall, since type 28 is stored as -28, and clears the
		// shade. Both loops span 0 to 149, so passing y as the x argument still reaches every
		// cell.
		for(int x=0; x<150; x++){
			for(int y=0; y<150; y++){
				placeTile(y, x, 28, (byte)0, false);
				shadeGrid[x * 150 + y] = 0;
			}
		}
	}
	
	/**
	 * Raises the count in a 9 by 9 tile square centred on the tile, clipped at the grid edge.
	 * removeShade lowers the same square, so it should pair with an earlier type-5 placement at
	 * that tile.
	 */
	private static void addShade(int xPos, int yPos){
		for(int x=xPos-4; x<=xPos+4; x++){
			if(x >= 0 && x < 150){
				for(int y=yPos-4; y<=yPos+4; y++){
					if(y >= 0 && y < 150){
						shadeGrid[y * 150 + x]++;
					}
				}
			}
		}
	}
	
	public static void removeShade(int xPos, int yPos){
		for(int x=xPos-4; x<=xPos+4; x++){
			if(x >= 0 && x < 150){
				for(int y=yPos-4; y<=yPos+4; y++){
					if(y >= 0 && y < 150){
						shadeGrid[y * 150 + x]--;
					}
				}
			}
		}
	}
	
	/**
	 * Takes tile coordinates, unlike isBlocked. A cell is solid if it holds -28, -26 or a merged
	 * wall part, or a unit of type 27 whatever its health.
	 */
	public static boolean isSolid(int xPos, int yPos){
		int index = yPos * 150 + xPos;
		if(tileGrid[index] < 0 && (tileGrid[index] == -28 || tileGrid[index] == -26 || tileGrid[index] <= -64) || tileGrid[index] >= 0 && UnitStore.getType(tileGrid[index]) == 27){
			return true;
		}
		return false;
	}
	
	/**
	 * Type 0 empties the cell to -1. Types 1 to 25, 27 and 31 to 40 become units. Types 26, 28, 29
	 * and 30 are stored as their negative, and any other type leaves the cell unchanged.
	 */
	public static void placeTile(int xPos, int yPos, int type, byte flags, boolean silent){
		int index = yPos * 150 + xPos;
		
		switch(type){
			case 0:
				tileGrid[index] = -1;
				return;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
				if(type == 5){
					addShade(xPos, yPos);
				}
				
				// Counters rise even when silent is true; a silent call also allocates no unit and
				// leaves the cell's current value in place.
				if(type == 31){
					itemCounts[1]++;
				}
				else if(type == 32){
					itemCounts[2]++;
				}
				else if(type == 33){
					itemCounts[3]++;
				}
				else if(type == 21){
					keyCount++;
				}
				else if(type == 13){
					powerCount++;
				}
				else if(type == 12){
					pickupCount++;
				}
				else if(type == 14){
					exitCount++;
				}
				
				if(!silent){
					tileGrid[index] = (short)UnitStore.allocate();
					UnitStore.initType((byte)type, tilePixelX[xPos], tilePixelX[yPos], 0, tileGrid[index], flags);
				}
				
				if(UnitStore.isTargetable(tileGrid[index])){
					blockedCount++;
				}
				
				placedCount++;
				return;
			case 26:
			case 28:
			case 29:
			case 30:
				tileGrid[index] = (short)(-type);
		}
	}
	
	// Merges plain wall tiles (-28) with their wall neighbours into larger wall sprites
	public static void buildWallSprites(){
		int offset = 0;
		
		// Stopping at 146 keeps each 3 by 3 window inside the grid, so cells in the last three
		// rows or columns never start a merge.
		for(int y=0; y<147; y++){
			for(int i=0; i<147; i++){
				int index = y * 150 + i;
				int value = 0;
				// value is a bit mask of the other eight cells in the window: 1 and 2 are the two
				// cells to the right, 4, 8 and 16 the next row, and 32, 64 and 128 the row after
				// that.
				if(tileGrid[index] == -28){
					if(isWall(y, i + 1)){
						value = 1;
					}
					
					if(isWall(y, i + 2)){
						value += 2;
					}
					
					if(isWall(y + 1, i)){
						value += 4;
					}
					
					if(isWall(y + 1, i + 1)){
						value += 8;
					}
					
					if(isWall(y + 1, i + 2)){
						value += 16;
					}
					
					if(isWall(y + 2, i)){
						value += 32;
					}
					
					if(isWall(y + 2, i + 1)){
						value += 64;
					}
					
					if(isWall(y + 2, i + 2)){
						value += 128;
					}
					
					// Patterns are tried largest first. Each one rewrites its covered cells to
					// codes of magnitude 1024 or more, so they no longer equal -28 and cannot join
					// a later merge. Example: walls to the right, below and below-right with
					// nothing beyond give 1 + 4 + 8 = 13, a 2 by 2 block coded -77.
					if((value & 255) == 255){
						tileGrid[index] = -319;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1055;
						tileGrid[(y + 2 + offset) * 150 + (i + offset)] = -1027;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1133;
						tileGrid[(y + 1 + offset) * 150 + (i + 1 + offset)] = -1037;
						tileGrid[(y + 2 + offset) * 150 + (i + 1 + offset)] = -1025;
						tileGrid[(y + offset) * 150 + (i + 2 + offset)] = -1060;
						tileGrid[(y + 1 + offset) * 150 + (i + 2 + offset)] = -1028;
						tileGrid[(y + 2 + offset) * 150 + (i + 2 + offset)] = -1024;
					}
					else if((value & 109) == 109){
						tileGrid[index] = -173;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1037;
						tileGrid[(y + 2 + offset) * 150 + (i + offset)] = -1025;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1060;
						tileGrid[(y + 1 + offset) * 150 + (i + 1 + offset)] = -1028;
						tileGrid[(y + 2 + offset) * 150 + (i + 1 + offset)] = -1024;
					}
					else if((value & 31) == 31){
						tileGrid[index] = -95;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1027;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1037;
						tileGrid[(y + 1 + offset) * 150 + (i + 1 + offset)] = -1025;
						tileGrid[(y + offset) * 150 + (i + 2 + offset)] = -1028;
						tileGrid[(y + 1 + offset) * 150 + (i + 2 + offset)] = -1024;
					}
					else if((value & 13) == 13){
						tileGrid[index] = -77;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1025;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1028;
						tileGrid[(y + 1 + offset) * 150 + (i + 1 + offset)] = -1024;
					}
					else if((value & 3) == 3){
						tileGrid[index] = -67;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1025;
						tileGrid[(y + offset) * 150 + (i + 2 + offset)] = -1024;
					}
					else if((value & 36) == 36){
						tileGrid[index] = -100;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1028;
						tileGrid[(y + 2 + offset) * 150 + (i + offset)] = -1024;
					}
					else if((value & 4) == 4){
						tileGrid[index] = -68;
						tileGrid[(y + 1 + offset) * 150 + (i + offset)] = -1024;
					}
					else if((value & 1) == 1){
						tileGrid[index] = -65;
						tileGrid[(y + offset) * 150 + (i + 1 + offset)] = -1024;
					}
					else{
						tileGrid[index] = -64;
					}
				}
			}
		}
	}
	
	private static boolean isWall(int yPos, int xPos){
		return tileGrid[yPos * 150 + xPos] == -28;
	}
	
	public static void removeTile(int unitIndex){
		// Targetability is read before initType resets the unit, so blockedCount drops only for a
		// unit that counted toward it.
		if(UnitStore.isTargetable(unitIndex)){
			blockedCount--;
		}
		
		placeTile(UnitStore.getX(unitIndex) / 28, UnitStore.getY(unitIndex) / 28, 0, (byte)0, false);
		UnitStore.initType((byte)0, -1, -1, levelIndex, unitIndex, (byte)0);
		placedCount--;
	}
	
	/**
	 * Updates every unit of non-zero type in the tile rectangle. It then stores in targets those
	 * still alive, targetable and outside the on-screen tiles, and returns how many it stored.
	 */
	public static int collectTargets(int levelIndex, GameScreen2 game, int startX, int startY, int endX, int endY, int[] targets){
		int minVisibleX = GameScreen2.viewX / 28;
		int maxVisibleX = (GameScreen2.viewX + GameScreen2.screenWidth) / 28;
		int minVisibleY = GameScreen2.viewY / 28;
		int maxVisibleY = (GameScreen2.viewY + GameScreen2.screenHeight) / 28;
		int targetCount = 0;
		int index;
		int unitType;
		
		TileMap.levelIndex = levelIndex;
		
		for(int tileX=startX; tileX<=endX; tileX++){
			for(int tileY=startY; tileY<=endY; tileY++){
				index = tileY * 150 + tileX;
				
				if(tileGrid[index] >= 0){
					short unitIndex = tileGrid[index];
					
					if((unitType = UnitStore.getType(unitIndex)) == 0){
						continue;
					}
					
					// The checks below read the cell again, so a cell that no longer holds a unit
					// index after update is skipped.
					UnitStore.update(TileMap.levelIndex, game, unitIndex);
					
					// Only living units outside the visible area are collected
					if(UnitStore.getHealth(unitIndex) > 0 && (tileX < minVisibleX || tileX > maxVisibleX || tileY < minVisibleY || tileY > maxVisibleY) && tileGrid[index] >= 0){
						if(UnitStore.isTargetable(tileGrid[index])){
							targets[targetCount] = tileGrid[index];
							targetCount++;
						}
					}
				}
			}
		}
		
		return targetCount;
	}
	
	/**
	 * Paints in two passes. The first draws static tiles and the base tile of units other than
	 * types 27 and 5; the second renders every unit, so units are drawn after the entire tile
	 * layer. The tile range must fit within gridSize from its start, or coverageMap indices fall
	 * outside the array.
	 */
	public static void drawMap(Graphics g, int startX, int startY, int endX, int endY, int frame){
		int index;
		
		for(index=coverageMap.length-1; index>=0; index--){
			coverageMap[index] = 0;
		}
		
		index = 0;
		int posX;
		
		for(int tileX=startX; tileX<=endX; tileX++){
			posX = tilePixelX[tileX];
			for(int tileY=startY; tileY<=endY; tileY++){
				index = tileY * 150 + tileX;
				int posY = tilePixelX[tileY];
				short unitId;
				int unitType;
				
				if(tileGrid[index] < 0){
					switch(unitType = Math.abs(unitId = tileGrid[index])){
						case 1:
							SpriteDrawer.drawTile(g, posX, posY, 28, 28);
							break;
						case 26:
							SpriteDrawer.drawTileRegion(g, posX, posY, tileX, tileY, 1, 1);
							break;
						case 28:
							SpriteDrawer.drawTileRegion(g, posX, posY, tileX, tileY, 1, 1);
							break;
						case 29:
							SpriteDrawer.drawHighlight(g, posX, posY);
							break;
						case 30:
							SpriteDrawer.drawBall(g, posX, posY, 15);
							break;
						default:
							// Draw each multi-tile sprite once, marking the cells it covers
							if(unitType >= 64 && coverageMap[(tileY - startY) * gridSize + (tileX - startX)] == 0){
								byte width;
								byte height;
								int rowOffset;
								int colOffset;
								int w;
								int h;
							
								// Width comes from typeFlags and height from typeClasses, both
								// indexed by the code's magnitude. Marking the covered cells makes
								// the sprite's other cells fail the zero test.
								width = UnitStore.typeFlags[unitType];
								height = UnitStore.typeClasses[unitType];
								rowOffset = tileY - startY;
								colOffset = tileX - startX;
							
								for(w=0; w<width; w++){
									for(h=0; h<height; h++){
										coverageMap[(rowOffset + h) * gridSize + (colOffset + w)]++;
									}
								}
							
								SpriteDrawer.drawTileRegion(g, posX, posY, tileX, tileY, width, height);
							}
							break;
					}
				} 
				else if(UnitStore.getType(tileGrid[index]) != 27 && UnitStore.getType(tileGrid[index]) != 5){
					SpriteDrawer.drawTile(g, posX, posY, 28, 28);
				}
			}
		}
		
		for(int tileX=startX; tileX<=endX; tileX++){
			for(int tileY=startY; tileY<=endY; tileY++){
				index = tileY * 150 + tileX;
				if(tileGrid[index] >= 0){
					UnitStore.render(g, tileGrid[index], frame);
				}
			}
		}
	}
	
	/**
	 * Damages each living unit whose box overlaps the bullet's square, scanning tiles up to 56
	 * pixels beyond that square and clamped to the grid. Example: a bullet of size 10 at x = 100
	 * spans 95 to 105, so columns 39 / 28 = 1 through 161 / 28 = 5 are scanned. A unit whose
	 * health reaches zero is updated at once.
	 */
	public static void revealAround(int bullet, int levelIndex, GameScreen2 game){
		int bulletLeft;
		int bulletTop;
		int bulletRight;
		int bulletBottom;
		int scanLeft;
		int scanTop;
		int scanRight;
		int scanBottom;
		int startX;
		int startY;
		int endX;
		int endY;
		
		bulletLeft = BulletPool.getX(bullet) - BulletPool.getSize(bullet) / 2;
		bulletTop = BulletPool.getY(bullet) - BulletPool.getSize(bullet) / 2;
		bulletRight = BulletPool.getX(bullet) + BulletPool.getSize(bullet) / 2;
		bulletBottom = BulletPool.getY(bullet) + BulletPool.getSize(bullet) / 2;
		scanLeft = bulletLeft - 56;
		scanTop = bulletTop - 56;
		scanRight = bulletRight + 56;
		scanBottom = bulletBottom + 56;
		startX = scanLeft / 28;
		endX = scanRight / 28;
		startY = scanTop / 28;
		endY = scanBottom / 28;
		startX = Math.max(startX, 0);
		startY = Math.max(startY, 0);
		endX = Math.min(endX, 149);
		endY = Math.min(endY, 149);
		
		int index;
		 
		for(int tileX=startX; tileX<=endX; tileX++){
			for(int tileY=startY; tileY<=endY; tileY++){
				index = tileY * 150 + tileX;
				
				if(tileGrid[index] >= 0){
					short unitIndex = tileGrid[index];
					
					if(UnitStore.overlaps(bulletLeft, bulletTop, bulletRight, bulletBottom, unitIndex) && UnitStore.getHealth(unitIndex) > 0){
						UnitStore.damage(BulletPool.getDamage(bullet), unitIndex);
						if(UnitStore.getHealth(unitIndex) <= 0){
							UnitStore.update(levelIndex, game, unitIndex);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Team 1 units count anywhere in the area widened by 56 pixels, while other units must also
	 * lie in the tile box of the plain range. Both need isInRange, and storing stops when targets
	 * is full, so the result is at most targets.length.
	 */
	public static int findNearby(int[] targets, int posX, int posY, int range){
		int count;
		int expandedRange;
		int left;
		int right;
		int top;
		int bottom;
		int innerLeft;
		int innerRight;
		int innerTop;
		int innerBottom;
		int startX;
		int startY;
		int endX;
		int endY;
		
		count = 0;
		expandedRange = range + 56;
		left = (posX - expandedRange) / 28;
		right = (posX + expandedRange) / 28;
		top = (posY - expandedRange) / 28;
		bottom = (posY + expandedRange) / 28;
		innerLeft = (posX - range) / 28;
		innerRight = (posX + range) / 28;
		innerTop = (posY - range) / 28;
		innerBottom = (posY + range) / 28;
		startX = Math.max(left, 0);
		startY = Math.max(top, 0);
		endX = Math.min(right, 149);
		endY = Math.min(bottom, 149);
		
		int index;
		byte team;
		 
		for(int tileX=startX; tileX<=endX; tileX++){
			for(int tileY=startY; tileY<=endY; tileY++){
				index = tileY * 150 + tileX;
				if(tileGrid[index] >= 0){
					if((team = UnitStore.team[tileGrid[index]]) == 1){
						if(UnitStore.isInRange(posX, posY, range, tileGrid[index]) && count < targets.length){
							targets[count] = tileGrid[index];
							count++;
						}
					} 
					else if(tileX >= innerLeft && tileX <= innerRight && tileY >= innerTop && tileY <= innerBottom && UnitStore.isInRange(posX, posY, range, tileGrid[index]) && count < targets.length){
						targets[count] = tileGrid[index];
						count++;
					}
				}
			}
		}
		
		return count;
	}
	
	public static byte getShade(int xPos, int yPos){
		return shadeGrid[yPos * 150 + xPos];
	}
	
	/**
	 * Empties every unit cell to -1 but keeps static tiles, and clears shade, placedCount,
	 * blockedCount and itemCounts. keyCount, powerCount, pickupCount and exitCount keep their
	 * values. Any exception, such as one from arrays not yet allocated, is swallowed.
	 */
	public static void clearUnits(){
		try{
			for(int i=0; i<tileGrid.length; i++){
				if(tileGrid[i] >= 0){
					tileGrid[i] = -1;
				}
				shadeGrid[i] = 0;
			}
			
			placedCount = 0;
			blockedCount = 0;
			
			for(int i=0; i<itemCounts.length; i++){
				itemCounts[i] = 0;
			}
		}
		catch(Exception ex){
			
		}
	}
	
	public static short[] tileGrid;
	public static byte[] shadeGrid;
	public static int[] tilePixelX;
	public static int levelIndex;
	public static int pickupCount = 0;
	public static int powerCount = 0;
	public static int exitCount = 0;
	public static int keyCount = 0;
	public static int[] itemCounts;
	/**
	 * placedCount counts units placed minus units removed; blockedCount counts only those that
	 * UnitStore reports as targetable.
	 */
	public static int placedCount;
	public static int blockedCount;
	/**
	 * Set by the constructor and read only by drawMap.
	 */
	private static int gridSize = 0;
	private static int[] coverageMap;
}
