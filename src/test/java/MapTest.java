/*
 * Tests the second level's screen, beams, chain reactions and scrolling. Each test reloads the
 * level and leaves play paused, so the game thread stops updating. The test can then change flags
 * and call Minesweeper.spawnArrows directly, and only resumes with Continue when ticks are needed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The second level: its map on screen, its beams, mines and bombs. */
public class MapTest
{
	static Tile mineA, mineB, corner;
	
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.start();
	}
	
	/** The second level, paused at its start: the top-left mine A fires right into the corner, B fires left. */
	static void secondLevel() throws Exception
	{
		Phone.level(1);
		// With play paused, flags and spawnArrows can be changed and called without the game
		// thread racing them.
		Phone.pause();
		mineA = Minesweeper.tiles[2][3];
		mineB = Minesweeper.tiles[10][11];
		corner = Minesweeper.tiles[10][3];
	}
	
	static boolean pending(Tile t)
	{
		return (t.flags & 4) != 0;
	}
	
	static Arrow beamOf(Tile mine)
	{
		// bombs and arrowSprites are parallel arrays: the beam of bombs[i] is arrowSprites[i], and
		// it is null when there is none.
		for(int i = 0; i < Minesweeper.bombs.length; i++)
		{
			if(Minesweeper.bombs[i] == mine)
				return Minesweeper.arrowSprites[i];
		}
		return null;
	}
	
	@Test
	public void mapViewShowsTheTilesAndTheCursor() throws Exception
	{
		secondLevel();
		// 20 x 16 is centred in 19 rows.
		assertEquals(20, Minesweeper.mapCols);
		assertEquals(19, Minesweeper.mapRows);
		assertEquals(4, Minesweeper.tiles[5][7].flags);
		assertEquals(5, Minesweeper.tiles[0][1].flags);
		assertEquals(1, mineA.flags & 3);
		assertEquals(3, mineB.flags & 3);
		Image screen = Image.createImage(Game.screenWidth, Game.screenHeight);
		// Rendering into an offscreen image lets the test read back the pixels.
		Game.graphics = screen.getGraphics();
		Minesweeper.render();
		int[][] expected = {
			{ 15, 0, 0xc8c8be }, // the row added above the map: floor
			{ 19, 1, 0x5a5a64 }, // wall
			{ 14, 13, 0x82501e }, // rock
			{ 10, 11, 0x640078 }, // mine facing left
			{ 10, 3, 0x00a078 }, // corner, bit 0 set and lit
			{ 15, 7, 0x00be00 }, // cursor
		};
		int[] rgb = new int[1];
		for(int[] e : expected)
		{
			// Each check samples the centre of a cell: column times 12 plus 6, minus the camera.
			screen.getRGB(rgb, 0, 1, e[0] * 12 + 6 - Game.cameraX, e[1] * 12 + 6 - Game.cameraY, 1, 1);
			assertEquals(e[0] + "," + e[1], e[2], rgb[0] & 0xffffff);
		}
		// The beam's second segment, up from the corner, in the pulsing colour (r, 89, 255 - r).
		screen.getRGB(rgb, 0, 1, 10 * 12 + 6 - Game.cameraX, 2 * 12 + 6 - Game.cameraY, 1, 1);
		// Only the green channel is fixed at 89; red and blue pulse, so they are not compared.
		assertEquals(89, (rgb[0] >> 8) & 0xff);
	}
	
	@Test
	public void beamsRunOverFloorTurnAtCornersAndStopAtWalls() throws Exception
	{
		secondLevel();
		assertTrue(Phone.lit(3, 3) && Phone.lit(9, 3) && Phone.lit(10, 2));
		assertFalse(Phone.lit(11, 3) || Phone.lit(10, 4));
		assertTrue(Phone.lit(1, 11) && !Phone.lit(11, 11));
		Arrow a = beamOf(mineA);
		// The first segment of mine A's beam ends at the corner, x 120.
		assertEquals(10 * 12, a.endX); // the corner
		assertEquals(126, a.next.startX);
		assertEquals(24, a.next.endY);
		// With bit 0 clear the corner sends the beam down instead.
		corner.flags ^= 1;
		// Flipping the corner's bit does nothing until spawnArrows rebuilds the beams.
		Minesweeper.spawnArrows();
		assertTrue(Phone.lit(10, 4) && Phone.lit(10, 10));
		assertFalse(Phone.lit(10, 2));
		assertEquals(11 * 12, beamOf(mineA).next.endY); // down to mine B
	}
	
	@Test
	public void aSideHitTakesTheHitMineAFacingPairBoth() throws Exception
	{
		secondLevel();
		corner.flags ^= 1;
		Minesweeper.spawnArrows();
		// With the corner sending A's beam down onto B from the side, only B is queued.
		assertTrue(pending(mineB));
		assertFalse(pending(mineA));
		secondLevel();
		corner.flags ^= 1;
		mineB.flags = 2; // up, into the corner, which sends its beam left onto A
		Minesweeper.spawnArrows();
		// With the two mines facing each other's beams, both are queued.
		assertTrue(pending(mineA) && pending(mineB));
	}
	
	@Test
	public void aMineReachedBlinksThenGoesWithItsBeam() throws Exception
	{
		secondLevel();
		corner.flags ^= 1;
		Minesweeper.needsRedraw = true;
		int phase = Minesweeper.bombPhase[0];
		// Continue resumes the ticks, so the queued mine can blink and go.
		Phone.choose(1);
		Phone.waitFor("the blink", () -> (mineB.flags & 8) != 0);
		Phone.waitFor("the mine gone", () -> mineB.type == 0);
		assertNull(beamOf(mineB));
		assertNull(mineB.sprite);
		// A mine going changes the first bomb's phase, and mine A stays.
		assertNotEquals(phase, Minesweeper.bombPhase[0]);
		assertEquals(5, mineA.type);
	}
	
	@Test
	public void aBombSetsOffItsNeighboursAndBurnsTheFloor() throws Exception
	{
		secondLevel();
		PendingAction head = Minesweeper.pendingHead;
		Tile.activate(-1, 3);
		Tile.activate(Minesweeper.mapCols, 3);
		// Coordinates off the map queue nothing and leave the list as it was.
		assertSame(head, Minesweeper.pendingHead);
		// A bomb put next to the bomb under mine A shows that a bomb sets off its neighbours.
		Tile second = new Tile((byte)6, 3, 4);
		Minesweeper.tiles[3][4] = second;
		mineA.flags = 0; // down, onto the bomb below it
		Minesweeper.needsRedraw = true;
		Phone.choose(1);
		Phone.waitFor("the chain", () -> pending(second));
		Phone.waitFor("the floor beside the second bomb burning", () -> Minesweeper.tiles[4][4].sprite != null);
		Phone.waitFor("all gone", () -> mineA.type == 0 && second.type == 0 && Minesweeper.pendingHead == null);
		// Once the fire's action is done, the burnt floor has no sprite left.
		assertNull(Minesweeper.tiles[4][4].sprite);
	}
	
	@Test
	public void keys1379ScrollTheViewToTheMapsEdges() throws Exception
	{
		secondLevel();
		Phone.choose(1);
		Phone.key("keyPressed", Canvas.KEY_NUM1);
		Phone.waitFor("the top left", () -> Game.cameraX == 0 && Game.cameraY == 0);
		Phone.key("keyReleased", Canvas.KEY_NUM1);
		Phone.key("keyPressed", Canvas.KEY_NUM9);
		// The camera stops one pixel short of the map's far edge: 20 columns times 12 minus the
		// screen width minus 1.
		Phone.waitFor("the bottom right", () -> Game.cameraX == 20 * 12 - Game.screenWidth - 1 && Game.cameraY == 19 * 12 - Game.screenHeight - 1);
		Thread.sleep(200);
		Phone.key("keyReleased", Canvas.KEY_NUM9);
		// Holding 9 after reaching the edge moves the camera no further.
		assertEquals(19 * 12 - Game.screenHeight - 1, Game.cameraY);
	}
}
