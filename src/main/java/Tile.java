/*
 * Holds one map cell's type, flags and sprite, and turns cells into timed actions. Each tile is
 * built from a level nibble code, which fixes its type, its starting flags and the shared sprite
 * it draws with. activate queues a PendingAction at the head of Minesweeper.pendingHead and sets
 * flag bit 2, so no tile is queued twice. refresh passes a beam's arrival on to activate.
 */
import javax.microedition.lcdui.Image;

/**
 * One cell of the map. Types: 0 floor, 1 wall, 2 rock, 3 pillar, 4 corner, 5 mine, 6 bomb.
 * Flags: a wall's or pillar's frame; a corner's bit 0 (its turn) and bit 1 (lit); a mine's
 * direction in bits 0-1 (0 down, 1 right, 2 up, 3 left); bit 2 a pending action, bit 3 a mine's
 * blink.
 */
public class Tile
{
	/** The tileset's frames: 0 floor, 1-19 walls. */
	public static Sprite[] frames;
	/**
	 * These sprites are shared by every tile of that type, so the frame set in draw is per draw
	 * call, not per tile.
	 */
	static Sprite rockSprite, cornerSprite, mineSprite, bombSprite, fireSprite;
	
	public byte type;
	public byte flags;
	public Sprite sprite;
	public int pixelX, pixelY;
	
	public static void init()
	{
		rockSprite = new Sprite("rock");
		cornerSprite = new Sprite("corner", 4);
		mineSprite = new Sprite("mine", 4);
		bombSprite = new Sprite("bomb");
		fireSprite = new Sprite("fire");
	}
	
	/** Cuts /tiles<n>.png, 20 frames in a row, into frames. */
	public static void setTileset(int n)
	{
		// Frame i is the square whose left edge is at i times TILE_SIZE.
		Image set = new Sprite("tiles" + n).image;
		int size = Minesweeper.TILE_SIZE;
		frames = new Sprite[20];
		for(int i = 0; i < frames.length; i++)
			frames[i] = new Sprite(Image.createImage(set, i * size, 0, size, size, 0));
	}
	
	/**
	 * Decodes a level nibble: 0-6 the types; 7, 8, 9 a mine facing right, up, left (5 faces
	 * down); 10 a corner with bit 0 set (4 has it clear).
	 */
	public Tile(byte code, int col, int row)
	{
		pixelX = col * Minesweeper.CELL_SIZE;
		pixelY = row * Minesweeper.CELL_SIZE;
		type = code;
		// Codes 7, 8 and 9 become mines with flags 1, 2 and 3.
		if(code >= 7 && code <= 9)
		{
			type = 5;
			flags = (byte)(code - 6);
		}
		else if(code == 10)
		{
			type = 4;
			flags = 1;
		}
		else if(code == 3)
			flags = 4; // the one frame that neighborLookup never picks
		if(type == 2)
			sprite = rockSprite;
		else if(type == 4)
			sprite = cornerSprite;
		else if(type == 5)
			sprite = mineSprite;
		else if(type == 6)
			sprite = bombSprite;
	}
	
	/** Draws the sprite in map coordinates; a blinking mine is hidden every other tick. */
	public void draw()
	{
		// Bits 0-1 pick the frame: for a mine, its direction; for a corner, its turn bit plus its
		// lit bit, giving frames 0-3.
		if(type == 4 || type == 5)
		{
			if((flags & 8) != 0)
				return;
			sprite.frame = flags & 3;
		}
		sprite.draw(pixelX, pixelY);
	}
	
	/** Called by drawMap after it drew this tile's cell: a rock goes into the buffer too. */
	public void afterPaint()
	{
		// The drawing position is relative to the column lastCol and the row lastRow that
		// tileImages starts at.
		if(type == 2)
			sprite.draw(Minesweeper.tileImages.getGraphics(),
				pixelX - Minesweeper.lastCol * Minesweeper.TILE_SIZE,
				pixelY - Minesweeper.lastRow * Minesweeper.TILE_SIZE);
	}
	
	/** A beam reached this mine or bomb: it is set off. On floor (one just gone) the sprite goes. */
	public void refresh(int col, int row)
	{
		if(type == 5 || type == 6)
			activate(col, row);
		else if(type == 0)
			sprite = null;
	}
	
	/** Gives a mine, a bomb or a floor tile that has none a pending action; off the map, nothing. */
	public static void activate(int col, int row)
	{
		if(col < 0 || row < 0 || col >= Minesweeper.mapCols || row >= Minesweeper.mapRows)
			return;
		Tile t = Minesweeper.tiles[col][row];
		// Bit 2 means the tile already has an action, so a second activate of the same tile is
		// ignored.
		if((t.flags & 4) != 0)
			return;
		PendingAction pa = new PendingAction();
		// The timer depends on the type: 30 ticks for a mine, 20 for a bomb and 10 for a floor.
		// Any other type returns before any flag is set.
		if(t.type == 5)
			pa.timer = 30;
		else if(t.type == 6)
			pa.timer = 20;
		else if(t.type == 0)
		{
			pa.timer = 10;
			t.sprite = fireSprite;
		}
		else
			return;
		t.flags |= 4;
		pa.tile = t;
		pa.col = col;
		pa.row = row;
		// The new action goes in at the head, so it gets a null prev and the old head's prev
		// points to it.
		pa.next = Minesweeper.pendingHead;
		if(pa.next != null)
			pa.next.prev = pa;
		Minesweeper.pendingHead = pa;
	}
}
