import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Minesweeper
{
	public static final int TILE_SIZE = 12;
	public static final int CELL_SIZE = 12;
	
	public static final int STATE_HIDDEN = 0;
	public static final int STATE_MAP = 1;
	public static final int STATE_FLAGGED = 2;
	public static final int STATE_QUESTION = 3;
	public static final int STATE_SUMMARY = 4;
	public static final int STATE_LOADING = 5;
	public static final int STATE_WIN = 6;
	
	public static Image tileImages; // off-screen buffer holding the map tiles
	static int spareCounter;
	
	static int visibleTiles;
	static int lastCol;
	static int lastRow;
	
	public static Tile tiles[][];
	public static Tile[] bombs;
	public static short[] bombCols;
	public static short[] bombRows;
	public static int[] bombPhase;
	public static int[] bombSpeed;
	public static int mapCols;
	public static int mapRows;
	
	/** Half the screen size in pixels, and the viewport size in tiles. */
	static int halfViewWidth;
	static int halfViewHeight;
	static int viewCols;
	static int viewRows;

	/** Scrolled with a keyboard? */
	public static boolean keyScrolled;
	
	public static int levelIndex = 1;
	
	public static boolean exitReached = false;
	public static boolean needsRedraw = true;
	
	public static long startTime, pauseStart;
	
	public static Sprite clockSprite, cursorSprite;
	
	public static byte screenState = Minesweeper.STATE_MAP;
	
	static PendingAction pendingHead;
	
	public static void init()
	{
		Cursor.init();
		Tile.init();
		clockSprite = new Sprite("clock", 8);
		cursorSprite = new Sprite(Cursor.image);

		viewCols = Game.screenWidth / CELL_SIZE + 1;
		viewRows = Game.screenHeight / CELL_SIZE + 1;
		tileImages = Image.createImage((viewCols + 1) * TILE_SIZE, (viewRows + 1) * TILE_SIZE);
		
		halfViewWidth = Game.screenWidth >> 1;
		halfViewHeight = Game.screenHeight >> 1;
	}

	/** Scrolling position in map in tile coordinates. */
	public static int tileCol, tileRow;
	/** Scrolling position in map in pixels. */
	public static int viewX, viewY;
	public static int mapPixelWidth, mapPixelHeight;
	
	public static void update()
	{
		int i, x, y;
		PendingAction pa;
		Tile t;
		
		int viewMoved = 0;
		// Keys 1, 3, 7 and 9 scroll diagonally by 4 pixels per update, clamped at the map edges.
		if((Game.heldKey == Canvas.KEY_NUM1 || Game.heldKey == Canvas.KEY_NUM3) && Game.cameraY > 0)
		{
			Game.cameraY -= 4;
			if(Game.cameraY < 0)
				Game.cameraY = 0;
			viewMoved = 1;
		}
		if((Game.heldKey == Canvas.KEY_NUM1 || Game.heldKey == Canvas.KEY_NUM7) && Game.cameraX > 0)
		{
			Game.cameraX -= 4;
			if(Game.cameraX < 0)
				Game.cameraX = 0;
			viewMoved = 1;
		}
		// (n << 3) + (n << 2) is n * 12, the map size in pixels. For example, 20 rows give 240.
		// The camera stops one pixel short of that edge.
		if((Game.heldKey == Canvas.KEY_NUM7 || Game.heldKey == Canvas.KEY_NUM9) && Game.cameraY + Game.screenHeight < (mapRows << 3) + (mapRows << 2) - 1)
		{
			Game.cameraY += 4;
			if(Game.cameraY + Game.screenHeight >= (mapRows << 3) + (mapRows << 2))
				Game.cameraY = (mapRows << 3) + (mapRows << 2) - Game.screenHeight - 1;
			viewMoved = 1;
		}
		if((Game.heldKey == Canvas.KEY_NUM3 || Game.heldKey == Canvas.KEY_NUM9) && Game.cameraX + Game.screenWidth < (mapCols << 3) + (mapCols << 2) - 1)
		{
			Game.cameraX += 4;
			if(Game.cameraX + Game.screenWidth >= (mapCols << 3) + (mapCols << 2))
				Game.cameraX = (mapCols << 3) + (mapCols << 2) - Game.screenWidth - 1;
			viewMoved = 1;
		}
		if(viewMoved != 0)
		{
			keyScrolled = true;
			updateCamera();
		}
		// Unlinking a finished action never clears its own next field, so this walk carries on to
		// the following action after a removal.
		for(pa = pendingHead; pa != null; pa = pa.next)
		{
			t = pa.tile;
			if(pa.timer != 0)
			{
				pa.timer--;
				if(t.type == 0)
				{
					if(pa.timer == 0)
					{
						t.sprite = null;
					}
					else if(pa.timer > 5)
					{
						Game.playSound(Game.soundTick);
					}
				}
				if(t.type == 5)
				{
					// Bit 3 toggles every tick while the timer runs. Clearing 0xC drops bits 2 and
					// 3 when it ends.
					t.flags ^= 8;
					if(pa.timer > 10)
					{
						Game.playSound(Game.soundAlarm);
					}
					else if(pa.timer == 0)
					{
						pa.tile.flags &= ~0xC;
						t.type = 0;
						t.refresh(pa.col, pa.row);
						Minesweeper.needsRedraw = true;
					}
				}
				// When a type 6 timer expires, it activates its four neighbours and turns into
				// type 0.
				if(pa.timer == 0 && t.type == 6)
				{
					x = pa.col;
					y = pa.row;
					Tile.activate(x - 1, y);
					Tile.activate(x + 1, y);
					Tile.activate(x, y - 1);
					Tile.activate(x, y + 1);
					pa.tile.flags &= ~0xC;
					t.type = 0;
					t.refresh(x, y);
					Minesweeper.needsRedraw = true;
				}
			}
			if(pa.timer == 0)
			{
				pa.tile.flags &= ~0xC;
				if(pa.next != null)
				{
					pa.next.prev = pa.prev;
				}
				if(pa.prev != null)
				{
					pa.prev.next = pa.next;
				}
				if(pa == pendingHead)
					pendingHead = pa.next;
			}
		}
		// The phase bounces inside 1..254: a step that would leave that range reverses the speed
		// instead and leaves the phase unchanged. It is the red part of the arrow colour, with
		// blue as 255 minus it.
		for(i = bombs.length; i-- != 0;)
		{
			int ph = bombPhase[i] + bombSpeed[i];
			if(ph > 0 && ph < 255)
				bombPhase[i] = ph;
			else
				bombSpeed[i] = -bombSpeed[i];
		}
		Cursor.update();
		if(needsRedraw)
		{
			spawnArrows();
		}
		// Each update resets the screen to the map view.
		screenState = Minesweeper.STATE_MAP;
	}
	
	public static void updateCamera()
	{
		if(!keyScrolled)
		{
			// Camera is centred on the cursor.
			Game.cameraX = Cursor.pixelX - halfViewWidth;
			Game.cameraY = Cursor.pixelY - halfViewHeight;
			if(Game.cameraX < 0)
				Game.cameraX = 0;
			if(Game.cameraY < 0)
				Game.cameraY = 0;
			if(Game.cameraX + Game.screenWidth > mapPixelWidth)
				Game.cameraX = mapPixelWidth - Game.screenWidth;
			if(Game.cameraY + Game.screenHeight > mapPixelHeight)
				Game.cameraY = mapPixelHeight - Game.screenHeight;
		}
		// Keeps viewX and viewY on whole-tile steps, with the camera between the origin and one
		// tile past it. drawMap then only redraws when the tile origin has moved.
		while(Game.cameraX < viewX) { viewX -= TILE_SIZE; tileCol--; }
		while(Game.cameraX > viewX + TILE_SIZE) { viewX += TILE_SIZE; tileCol++; }
		while(Game.cameraY < viewY) { viewY -= TILE_SIZE; tileRow--; }
		while(Game.cameraY > viewY + TILE_SIZE) { viewY += TILE_SIZE; tileRow++; }
		drawMap();
	}
	
	public static void drawMap()
	{
		if(tileCol == lastCol && tileRow == lastRow)
			return;
		
		int i, j, row;
		Tile[] t;
		Tile tile;
		boolean scrolling = true;
		// lastCol and lastRow are -1 after loadLevel, which forces a full redraw with no reuse of
		// old buffer cells.
		if(lastCol < 0 || lastRow < 0)
			scrolling = false;
		Graphics buffer = tileImages.getGraphics();
		
		int scrollDeltaX = lastCol - tileCol;
		int scrollDeltaY = lastRow - tileRow;
		int scrollPosX, lastX, lastY;
		lastCol = tileCol;
		lastRow = tileRow;
		scrollPosX = 0;
		// The extra column and row cover tiles cut by both screen edges, clamped to the map size.
		lastX = lastCol + viewCols + 1;
		if(lastX > mapCols)
			lastX = mapCols;
		lastY = lastRow + viewRows + 1;
		if(lastY > mapRows)
			lastY = mapRows;
		Tile oldTile;
		for(i = lastCol; i < lastX; i++)
		{
			row = 0;
			t = tiles[i];
			for(j = lastRow; j < lastY; j++)
			{
				tile = t[j];
				int gfxFrame = tile.flags;
				// Only types 1 and 3 take their frame from flags; every other type draws frame 0.
				if(tile.type != 1 && tile.type != 3)
					gfxFrame = 0;
				// Skip tiles whose buffer cell already holds the same graphics from before the scroll.
				if(scrolling && 
					i + scrollDeltaX >= 0 && j + scrollDeltaY >= 0 &&
					i + scrollDeltaX < mapCols && j + scrollDeltaY < mapRows
				)
				{
					// The buffer cell at this position showed tile (i + deltaX, j + deltaY) before
					// the scroll. It is skipped when the frame matches and, for type 2, when the
					// sprite is also the same.
					oldTile = tiles[i + scrollDeltaX][j + scrollDeltaY];
					int oldFrame = oldTile.flags;
					if(oldTile.type != 1 && oldTile.type != 3)
						oldFrame = 0;
					if(gfxFrame == oldFrame
						&& (tile.type != 2 && oldTile.type != 2 || tile.type == 2 && oldTile.sprite == tile.sprite))
					{
						row += TILE_SIZE;
						continue;
					}
				}
				Tile.frames[gfxFrame].draw(buffer, scrollPosX, row);
				tile.afterPaint();
				row += TILE_SIZE;
			}
			scrollPosX += TILE_SIZE;
		}
	}

	public static void render()
	{
		Tile t;
		Tile[] column;
		int i;
		int j;
		int l;
		int lastX;
		int lastY;
		
		if(screenState == Minesweeper.STATE_MAP)
		{
			// Drawing uses map coordinates while the camera translation is applied, and the
			// translation is undone at the end.
			Game.graphics.translate(-Game.cameraX, -Game.cameraY);
			Game.graphics.drawImage(tileImages, viewX, viewY, Graphics.TOP | Graphics.LEFT);
			lastX = lastCol + viewCols + 1;
			if(lastX > mapCols)
				lastX = mapCols;
			lastY = lastRow + viewRows + 1;
			if(lastY > mapRows)
				lastY = mapRows;
			for(i = lastCol; i < lastX; i++)
			{
				column = tiles[i];
				for(j = lastRow; j < lastY; j++)
				{
					t = column[j];
					if(t.sprite != null)
					{
						t.draw();
					}
				}
			}
			for(l = bombs.length; l-- != 0;)
			{
				if(arrowSprites[l] != null)
				{
					Game.graphics.setColor(bombPhase[l], 89, 255 - bombPhase[l]);
					arrowSprites[l].draw();
				}
			}
			Cursor.draw();
			Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
		}
		else if(screenState == Minesweeper.STATE_SUMMARY)
		{
			int clockX = (Game.screenWidth >> 1) - 33;
			if(startTime != 0)
			{
				long millis = System.currentTimeMillis() - startTime;
				// This block runs once per finished level, because startTime is zeroed below.
				// Later repaints draw only the sprites and the prompt.
				boolean newRecord = LevelStore.submitTime(millis, levelIndex);
				// For example, 125000 ms gives min 2 and sec 5.
				int min = (int)(millis / 60000);
				int sec = (int)((millis % 60000) / 1000);
				
				Game.graphics.setColor(0xffffff);
				Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
				Game.graphics.setColor(0x000000);
				Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				String levelRow = "" + Game.textLevel + " " + (levelIndex + 1) + " " + Game.textCompleted;
				Game.graphics.drawString(levelRow, Game.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
				if(min > 0)
				{
					Game.graphics.drawString("" + min + " " + Game.textMinutes + " " + sec + " " + Game.textSeconds, clockX + 16, 22, Graphics.TOP | Graphics.LEFT);
				}
				else
					Game.graphics.drawString("" + sec + " " + Game.textSeconds, clockX + 16, 22, Graphics.TOP | Graphics.LEFT);
				Game.graphics.drawString("" + Cursor.moves + " " + Game.textMoves, clockX + 16, 39, Graphics.TOP | Graphics.LEFT);
				startTime = 0;
				if(newRecord)
				{
					Game.graphics.setColor(0xff0000);
					Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					Game.graphics.drawString(Game.textNewRecord, Game.screenWidth >> 1, 56, Graphics.TOP | Graphics.HCENTER);
					Game.graphics.setColor(0x000000);
					Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				}
				else
				{
					long time = LevelStore.bestTimes[levelIndex];
					StringBuffer buf2 = new StringBuffer();
					buf2.append(Game.textTime);
					buf2.append(' ');
					int min2 = (int)(time / 60000);
					int sec2 = (int)((time % 60000) / 1000);
					if(min2 < 10)
						buf2.append('0');
					buf2.append(Integer.toString(min2));
					buf2.append(':');
					if(sec2 < 10)
						buf2.append('0');
					buf2.append(Integer.toString(sec2));
					Game.graphics.drawString(buf2.toString(), Game.screenWidth >> 1, 56, Graphics.TOP | Graphics.HCENTER);
				}
			}
			clockSprite.draw(clockX, 18);
			cursorSprite.draw(clockX, 35);
			// The prompt is drawn black on frame 0 and white on frame 4, which makes it blink.
			if(clockSprite.frame == 0)
			{
				Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				Game.graphics.setColor(0x000000);
				Game.graphics.drawString(Game.textPressKey, 
					Game.screenWidth >> 1, Game.screenHeight - 1, 
					Graphics.HCENTER | Graphics.BOTTOM);
			}
			else if(clockSprite.frame == 4)
			{
				Game.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				Game.graphics.setColor(0xffffff);
				Game.graphics.drawString(Game.textPressKey, 
					Game.screenWidth >> 1, Game.screenHeight - 1, 
					Graphics.HCENTER | Graphics.BOTTOM);
			}
		}
		else if(screenState == Minesweeper.STATE_LOADING)
		{
			Game.graphics.setColor(0xffffff);
			Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			Game.graphics.setColor(0x000000);
			Game.graphics.drawString(Game.textLoading, 
				Game.screenWidth >> 1, Game.screenHeight >> 1, 
				Graphics.TOP | Graphics.HCENTER);
		}
		else if(screenState == Minesweeper.STATE_WIN)
		{
			Game.graphics.setColor(0xffffff);
			Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
			// The win image is loaded on every repaint and dropped again afterwards.
			Sprite win = new Sprite("win");
			win.draw((Game.screenWidth - win.width) >> 1, (Game.screenHeight - win.height) >> 1);
			win = null;
			System.gc();
		}
	}
	
	public static void playLevel()
	{
		Game.playSound(Game.soundLevelDone);
		Game.lastKey = -1;
		while(Game.lastKey == -1)
		{
			// Redraws the level summary every 30 ms until a key is pressed, then loads the next
			// level.
			Minesweeper.screenState = Minesweeper.STATE_SUMMARY;
			((Canvas)Game.canvas).repaint();
			((Canvas)Game.canvas).serviceRepaints();
			try
			{
				Thread.sleep(30);
			}
			catch(Exception e){}
		}
		loadLevel(Minesweeper.levelIndex + 1);
		Game.lastKey = -1;
	}
	
	public static void loadLevel(int levelNo)
	{
		tiles = null;
		bombs = null;
		bombRows = null;
		bombCols = null;
		bombSpeed = null;
		bombPhase = null;
		arrowSprites = null;
		pendingHead = null;
		System.gc();
		// A level number equal to the set's level count means the set is finished. The win screen
		// spins until a key arrives, then control goes back to the main menu.
		if(levelNo == LevelStore.levelCounts[LevelStore.currentSet])
		{
			Game.lastKey = -1;
			Game.playSound(Game.soundJingle);
			screenState = Minesweeper.STATE_WIN;
			((Canvas)Game.canvas).repaint();
			((Canvas)Game.canvas).serviceRepaints();
			while(Game.lastKey == -1)
			{
			}
			Game.gameState = 0;
			Game.stateChanged = true;
			Game.menuState = 2;
			Game.currentMenu = Game.mainMenu;
			Game.lastKey = -1;
			return;
		}
		Minesweeper.screenState = Minesweeper.STATE_LOADING;
		((Canvas)Game.canvas).repaint();
		((Canvas)Game.canvas).serviceRepaints();
		Game.playSound(Game.soundJingle);
		screenState = Minesweeper.STATE_LOADING;
		
		int tileChar = 0;
		int x, y;
		int c;
		InputStream ds = null;
		int mineCount = 0;
		System.gc();
		try
		{
			ds = LevelStore.openLevel(levelNo);
			if(ds != null)
			{
				// Level stream layout: a column byte, a row byte, a tileset byte, then tile types
				// packed as nibbles.
				mapCols = ds.read();
				mapRows = ds.read();
				Tile.setTileset(ds.read());
				
				int dataCols = mapCols;
				int dataRows = mapRows;
				int translateX = 0;
				int translateY = 0;
				// Maps smaller than the view are centred in a view-sized map.
				if(mapCols < viewCols)
				{
					mapCols = viewCols;
					translateX = (mapCols - dataCols) >> 1;
				}
				if(mapRows < viewRows)
				{
					mapRows = viewRows;
					translateY = (mapRows - dataRows) >> 1;
				}
				tiles = new Tile[mapCols][mapRows];

				mapPixelWidth = mapCols * CELL_SIZE;
				mapPixelHeight = mapRows * CELL_SIZE;
				
				int nibble = 0; // Current nibble.
				// Tiles are packed two per byte, high nibble first.
				for(x = 0; x < mapCols; x++)
				{
					for(y = 0; y < mapRows; y++)
					{
						if(x < translateX || y < translateY 
							|| x >= translateX + dataCols || y >= translateY + dataRows
						)
							tiles[x][y] = new Tile((byte)0, x, y);
						else
						{
							int type = 0;
							if(nibble == 0)
							{
								tileChar = ds.read();
								if(tileChar < 0)
									tileChar += 256;
								type = (tileChar & 0xF0) >> 4;
								nibble = 1;
							}
							else
							{
								type = tileChar & 0x0F;
								nibble = 0;
							}
							// Type 11 marks the cursor start; that tile is stored as type 0.
							if(type == 11)
							{
								Cursor.tileCol = x;
								Cursor.tileRow = y;
								Cursor.pixelX = x * CELL_SIZE;
								Cursor.pixelY = y * CELL_SIZE;
								type = 0;
							}
							tiles[x][y] = new Tile((byte)type, x, y);
							if(tiles[x][y].type == 5)
								mineCount++;
						}
					}
				}
				ds.close();
			}
		}
		catch(Exception e)
		{
		}
		
		bombs = new Tile[mineCount];
		bombCols = new short[mineCount];
		bombRows = new short[mineCount];
		bombPhase = new int[mineCount];
		bombSpeed = new int[mineCount];
		arrowSprites = new Arrow[mineCount];
		int i = 0;
		Tile[] slice;
		Tile tile;
		// phaseRand is unseeded, so arrow colours differ on every load. wallRand is seeded, so wall
		// frame variety repeats for each level.
		Random phaseRand = new Random();
		// Use a constant seed.
		Random wallRand = new Random(1456017315);
		// Collect the mines and pick the frame of each wall tile.
		for(x = mapCols; x-- != 0;)
		{
			slice = tiles[x];
			for(y = mapRows; y-- != 0;)
			{
				tile = slice[y];
				if(tile.type == 5)
				{
					bombs[i] = tile;
					// nextInt % 255 lies in -254..254, so after negation the phase is 0..254 and
					// the speed is 1..5.
					c = phaseRand.nextInt() % 255;
					if(c < 0) c = -c;
					bombPhase[i] = c;
					c = phaseRand.nextInt() % 5;
					if(c < 0) c = -c;
					c++;
					bombSpeed[i] = c;
					bombCols[i] = (short)x;
					bombRows[i] = (short)y;
					i++;
				}
				else if(tile.type == 1)
				{
					// Mask example: floor tiles on the left and right set bits 0 and 2, giving
					// index 5 and frame 1. Frame 1 is then replaced by a random frame from 1 to 3.
					c = 
						neighborLookup[
							isFloor(x - 1, y) << 0
							| isFloor(x, y - 1) << 1
							| isFloor(x + 1, y) << 2
							| isFloor(x, y + 1) << 3
						];
					// Add some randomness to plain tiles, yet the
					// sequence of the random frames is always the same.
					if(c == 1)
					{
						c = wallRand.nextInt() % 3;
						if(c < 0)
							c = -c;
						c++;
					}
					tile.flags = (byte)c;
				}
			}
		}
		Minesweeper.levelIndex = levelNo;
		lastRow = lastCol = -1;
		tileRow = tileCol = 0;
		viewY = viewX = 0;
		updateCamera();
		Cursor.state = 0;
		Cursor.moveTimer = 0;
		Cursor.countdown = Cursor.countdownStart;
		Cursor.frameTimer = 0;
		Cursor.moves = 0;
		spawnArrows();
		Minesweeper.screenState = Minesweeper.STATE_MAP;
		Game.lastKey = -1;
		System.gc();
		Minesweeper.startTime = System.currentTimeMillis();
	}
	
	/** Frame index chosen by the neighbour bits from isFloor (bit 0 left, bit 1 up, bit 2 right, bit 3 down). */
	public static final int[] neighborLookup =
	{
		 1,
		17,
		19,
		14,
		16,
		 1,
		 7,
		11,
		18,
		10,
		 6,
		12,
		 5,
		 9,
		 8,
		13,
	};
	
	/**
	 * Positions off the map count as not floor.
	 */
	public static int isFloor(int x, int y)
	{
		if(x >= 0 && y >= 0 && x < mapCols && y < mapRows &&
			(tiles[x][y].type == 1
			|| tiles[x][y].type == 3)
		)
			return 1;
		else
			return 0;
	}

	public static Arrow[] arrowSprites = null;
	public static Arrow lastArrow = null;
	public static int frameIndex;
	public static int frameCount;
	
	public static Arrow createArrow(int x, int y, int dirX, int dirY, int arrowKind)
	{
		// (d << 2) + (d << 1) is 6 * d. The start point sits at the tile centre, shifted half a
		// tile along the direction, so dirX = -1 gives the left edge and 1 gives the right edge.
		Arrow arrow = new Arrow(x + (6 + (dirX << 2) + (dirX << 1)), y + (6 + (dirY << 2) + (dirY << 1)));
		// arrowKind -1 marks a beam leaving a mine. Otherwise it is corner bit 0, which pulls the
		// start back 6 pixels for some turns.
		if(arrowKind != -1)
		{
			if(dirY == 1)
			{
				arrow.startY -= 6;
			}
			else if(dirX == 1 && arrowKind == 1)
			{
				arrow.startX -= 6;
			}
			else if(dirX == -1 && arrowKind == 0)
			{
				arrow.startX += 6;
			}
		}
		return arrow;
	}
	
	/**
	 * Clears the activated bit on types 0 and 4, then retraces every beam. A mine under the
	 * cursor's selected tile gets no arrow.
	 */
	public static void spawnArrows()
	{
		Minesweeper.screenState = Minesweeper.STATE_MAP;
		Tile[] slice;
		Tile tile;
		int x, y;
		for(x = mapCols; x-- != 0;)
		{
			slice = tiles[x];
			for(y = mapRows; y-- != 0;)
			{
				tile = slice[y];
				if(tile.type == 0 
					|| tile.type == 4)
				{
					tile.flags &= ~ACTIVATED_FLAG;
				}
			}
		}
		Minesweeper.needsRedraw = false;
		int i = 0;
		int x2, y2;
		
		for(i = bombs.length; i-- != 0;)
		{
			if(bombs[i].type == 5 
				&& Cursor.selectedTile != bombs[i]
			)
			{
				exitReached = false;
				x2 = x = bombCols[i];
				y2 = y = bombRows[i];
				// Low two bits of flags give the direction: 0 down, 1 right, 2 up, 3 left.
				int dir = bombs[i].flags & 3;
				int dirX = 0;
				int dirY = 0;
				if(dir == 0)
					dirY = 1;
				else if(dir == 1)
					dirX = 1;
				else if(dir == 2)
					dirY = -1;
				else if(dir == 3)
					dirX = -1;
				lastArrow = createArrow(bombs[i].pixelX, bombs[i].pixelY, dirX, dirY, -1);
				arrowSprites[i] = lastArrow;
				propagate(x2 + dirX, y2 + dirY, dirX, dirY);
				if(exitReached)
				{
					tiles[x][y].refresh(x, y);
				}
			}
			else
				arrowSprites[i] = null;
		}
	}
	
	public static final int ACTIVATED_FLAG = 2;
	
	/**
	 * Follows a beam one tile per recursive call, so stack depth grows with beam length. It stops
	 * at map edges, the cursor, the selected corner, types 5 and 6, and any type not handled
	 * below.
	 */
	public static void propagate(int x, int y, int dirX, int dirY)
	{
		if(x < 0 || y < 0 || x >= mapCols || y >= mapRows)
		{
			return;
		}
		int type = tiles[x][y].type;
		
		if(type == 0)
		{
			// A beam reaching the cursor while Cursor.state is 0 hits it and ends there.
			if(Cursor.tileCol == x && Cursor.tileRow == y && Cursor.state == 0)
			{
				Cursor.hit();
				return;
			}
			else if(tiles[x][y].type == 0)
			{
				tiles[x][y].flags |= ACTIVATED_FLAG;
				// Each floor tile lengthens the arrow by 12 pixels in the beam direction.
				lastArrow.endX += (dirX << 3) + (dirX << 2);
				lastArrow.endY += (dirY << 3) + (dirY << 2);
				propagate(x + dirX, y + dirY, dirX, dirY);
				return;
			}
		}
		else if(type == 4)
		{
			Tile corner = tiles[x][y];
			if(corner == Cursor.selectedTile)
			{
				return;
			}
			
			corner.flags |= ACTIVATED_FLAG;
			// The end point moves 6 pixels so the segment stops at the corner's centre instead of
			// its edge.
			if(dirY == -1)
			{
				lastArrow.endY -= 6;
			}
			else if(dirX == 1 && (corner.flags & 1) == 0)
			{
				lastArrow.endX += 6;
			}
			else if(dirX == -1 && (corner.flags & 1) == 1)
			{
				lastArrow.endX -= 6;
			}
			int dirX2;
			int dirY2;
			// Corner turn rule. With bit 0 set, (dx,dy) becomes (-dy,-dx); with it clear, it
			// becomes (dy,dx). For example, moving right (1,0) turns down (0,1) at a clear corner
			// and up (0,-1) at a set one.
			if((corner.flags & 1) == 1)
			{
				dirX2 = -dirY;
				dirY2 = -dirX;
			}
			else
			{
				dirX2 = dirY;
				dirY2 = dirX;
			}
			// Each turn starts a new segment chained through next. lastArrow always points at
			// the last segment, which the next extension updates.
			lastArrow.next = createArrow(corner.pixelX, corner.pixelY, dirX2, dirY2, (corner.flags & 1));
			lastArrow = lastArrow.next;
			propagate(x + dirX2, y + dirY2, dirX2, dirY2);
			return;
		}
		else if(type == 5)
		{
			int dir = tiles[x][y].flags & 3;
			int dirX2 = 0;
			int dirY2 = 0;
			// The direction table here is the reverse of the one in spawnArrows. The exit counts
			// as reached only when this mine faces back against the incoming beam.
			if(dir == 0)
				dirY2 = -1;
			else if(dir == 1)
				dirX2 = -1;
			else if(dir == 2)
				dirY2 = 1;
			else if(dir == 3)
				dirX2 = 1;
			if(dirX2 == dirX && dirY2 == dirY)
			{
				exitReached = true;
			}
			tiles[x][y].refresh(x, y);
			return;
		}
		else if(type == 6)
		{
			tiles[x][y].refresh(x, y);
			return;
		}
	}
}
