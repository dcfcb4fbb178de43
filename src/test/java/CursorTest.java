/*
 * Checks the cursor against the real game running headless. Each test loads its level through
 * Phone and walks with held arrow keys, so the game thread's own ticks do the moving. The tests
 * then read the static state of Cursor, Minesweeper and Game.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The cursor on the first level (the mine at 4,8 faces left, the bomb beside it) and at the corner of the second. */
public class CursorTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.start();
	}
	
	@Test
	public void walkStepsOverFloorNotIntoWallsOrBombs() throws Exception
	{
		Phone.level(0);
		Phone.press(Phone.code(Canvas.DOWN));
		Thread.sleep(200);
		// The cursor starts at 6,10 and the tile below it blocks, so DOWN leaves the row
		// unchanged.
		assertEquals(10, Cursor.tileRow);
		Phone.walk("LU");
		// Stepping left and up lands on 5,9, which is 60 and 108 pixels with 12-pixel cells.
		assertEquals(5 * 12, Cursor.pixelX);
		assertEquals(9 * 12, Cursor.pixelY);
		assertEquals(0, Game.cameraY); // it followed the cursor up
		Phone.press(Phone.code(Canvas.UP));
		Thread.sleep(200);
		assertEquals(9, Cursor.tileRow);
		// Only the two finished steps count; the two blocked presses add nothing.
		assertEquals(2, Cursor.moves);
	}
	
	@Test
	public void aHeldMineFiresNothingAndTurns() throws Exception
	{
		Phone.level(0);
		Phone.walk("LLUU");
		Tile mine = Minesweeper.tiles[4][8];
		assertSame(mine, Cursor.selectedTile);
		// The mine under the cursor gets no beam.
		assertNull(Minesweeper.arrowSprites[0]);
		Phone.fire();
		// Its direction goes from 3 (left) to 0 (down), and 4 steps plus 1 turn make 5 moves.
		assertEquals(0, mine.flags & 3);
		assertEquals(5, Cursor.moves);
	}
	
	@Test
	public void aTurnedCornerSendsTheBeamTheOtherWay() throws Exception
	{
		Phone.level(1);
		Phone.walk("UUUULLLLL");
		Tile corner = Minesweeper.tiles[10][3];
		assertSame(corner, Cursor.selectedTile);
		assertFalse(Phone.lit(10, 2));
		Phone.fire();
		// Bit 0 goes from 1 to 0; only after the cursor steps off is the beam expected down
		// through 10,4.
		assertEquals(0, corner.flags & 1);
		Phone.walk("R");
		assertTrue(Phone.lit(10, 4));
		assertFalse(Phone.lit(10, 2));
	}
	
	@Test
	public void aBeamHitsTheCursorAndTheLevelStartsAgain() throws Exception
	{
		Phone.level(0);
		Phone.walk("LLUU");
		Phone.fire();
		Phone.walk("D"); // off the mine, into its beam
		assertEquals(1, Cursor.state);
		Phone.waitFor("the restart", () -> Cursor.state == 0 && Cursor.tileCol == 6);
		assertEquals(0, Cursor.moves);
		// The reload puts the mine back to its direction from the level file and resets moves.
		assertEquals(3, Minesweeper.tiles[4][8].flags & 3);
	}
}
