/*
 * Moves the player's sweeper tile by tile and turns the corner or mine it stands on, all through
 * static state that the game loop reads. update runs once a tick. While the sweeper is hit, it
 * only counts down to a reload of the level. While a step is under way, it glides the pixel
 * position and keeps the camera on it. Otherwise it reads the held key for a new step, or a fresh
 * FIRE press for a turn, and every finished step or turn adds one to moves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The sweeper that the player walks over the map. */
public class Cursor
{
	public static Image image;
	/** Pixel position in the map. */
	public static int pixelX, pixelY;
	/** The tile it stands on, or steps to while it moves. */
	public static int tileCol, tileRow;
	/** 0 alive, 1 hit. */
	public static int state;
	/** Ticks left of the current step. */
	public static int moveTimer;
	/** Ticks left, once hit, before the level starts again. */
	public static int countdown;
	public static final int countdownStart = 20;
	public static int frameTimer;
	public static int moves;
	/** The corner or mine under the cursor, held: it turns with FIRE. */
	public static Tile selectedTile;
	
	public static void init()
	{
		image = new Sprite("cursor").image;
	}
	
	public static void update()
	{
		// A hit cursor ignores all input and only ticks the blink and the countdown, so the reload
		// happens whatever keys are down.
		if(state == 1)
		{
			frameTimer++;
			if(--countdown <= 0)
				Minesweeper.loadLevel(Minesweeper.levelIndex);
			return;
		}
		if(moveTimer != 0)
		{
			// Glides towards its tile: the distance left over the ticks left, 4 pixels a tick.
			moveTimer--;
			// On the last tick the divisor is 1, so the cursor lands exactly on its tile whatever
			// rounding came before, and a negative distance glides left or up the same way.
			pixelX += (tileCol * Minesweeper.CELL_SIZE - pixelX) / (moveTimer + 1);
			pixelY += (tileRow * Minesweeper.CELL_SIZE - pixelY) / (moveTimer + 1);
			Minesweeper.keyScrolled = false;
			Minesweeper.updateCamera();
			if(moveTimer == 0)
			{
				// A step counts only once it is finished, so a blocked step never adds to moves.
				moves++;
				Tile t = Minesweeper.tiles[tileCol][tileRow];
				// Only a corner or a mine can be turned, so on floor nothing is held and FIRE does
				// nothing.
				selectedTile = t.type == 4 || t.type == 5 ? t : null;
				Minesweeper.needsRedraw = true;
			}
			return;
		}
		// Steps follow the key held down, so holding an arrow keeps walking; turns follow lastKey,
		// so they need a fresh press.
		int action = Game.action(Game.heldKey);
		int col = tileCol, row = tileRow;
		if(action == Canvas.UP)
			row--;
		else if(action == Canvas.DOWN)
			row++;
		else if(action == Canvas.LEFT)
			col--;
		else if(action == Canvas.RIGHT)
			col++;
		if(col != tileCol || row != tileRow)
		{
			if(col >= 0 && row >= 0 && col < Minesweeper.mapCols && row < Minesweeper.mapRows)
			{
				int type = Minesweeper.tiles[col][row].type;
				// Only floor, corners and mines can be entered. A wall, rock, pillar, bomb or the
				// map's edge blocks the step, and because col or row still differs, the FIRE
				// branch is skipped this tick too.
				if(type == 0 || type == 4 || type == 5)
				{
					tileCol = col;
					tileRow = row;
					// A step takes three ticks of 4 pixels each.
					moveTimer = 3;
				}
			}
		}
		else if(Game.lastKey != -1 && Game.action(Game.lastKey) == Canvas.FIRE && selectedTile != null)
		{
			// lastKey is cleared so that one press turns the tile once, even while the key stays
			// down.
			Game.lastKey = -1;
			// A mine's direction goes one step round and its other bits are kept, so 3 (left)
			// becomes 0 (down). A corner only flips bit 0.
			if(selectedTile.type == 5)
				selectedTile.flags = (byte)((selectedTile.flags & ~3) | ((selectedTile.flags + 1) & 3));
			else
				selectedTile.flags ^= 1;
			moves++;
		}
	}
	
	public static void hit()
	{
		state = 1;
	}
	
	/** Once hit, it blinks. */
	public static void draw()
	{
		// Once hit, the cursor shows for two ticks and hides for two.
		if(state == 0 || (frameTimer & 2) == 0)
			Game.graphics.drawImage(image, pixelX, pixelY, Graphics.TOP | Graphics.LEFT);
	}
}
