/*
 * Plays one session through the menu, both levels, the saved times, pause and exit. The tests
 * share a single running MIDlet, so they must run in name order: each test starts from the state
 * the previous one left.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** Menu, levels, summary, best times, win screen, pause and exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest
{
	@BeforeClass
	public static void boot() throws Exception
	{
		Phone.start();
	}
	
	@Test
	public void t1MenuMovesAndContinueWantsALevel() throws Exception
	{
		assertEquals(0, Game.menuState);
		assertArrayEquals(new String[] { "New game", "Continue", "Exit" }, Game.currentMenu);
		// Continue with no level loaded must leave the menu up.
		Phone.choose(1);
		Thread.sleep(200);
		assertEquals(0, Game.gameState);
		Phone.choose(0);
		Phone.waitFor("play", () -> Game.gameState == 1);
	}
	
	@Test
	public void t2NewGameShowsTheFirstLevelCentred() throws Exception
	{
		Phone.newGame();
		assertEquals(15, Minesweeper.mapCols);
		assertEquals(19, Minesweeper.mapRows);
		assertEquals(1, Minesweeper.tiles[3][7].type);
		assertEquals(6, Cursor.tileCol);
		assertEquals(10, Cursor.tileRow);
	}
	
	@Test
	public void t3PausedTimeIsNotCounted() throws Exception
	{
		long start = Minesweeper.startTime;
		Phone.pause();
		assertEquals(1, Game.menuState);
		Thread.sleep(500);
		Phone.choose(1);
		Phone.waitFor("play", () -> Game.gameState == 1);
		// The half second spent paused was added to startTime.
		assertTrue(Minesweeper.startTime - start >= 500);
	}
	
	@Test
	public void t4BothLevelsClearedThenTheWinScreen() throws Exception
	{
		Phone.newGame();
		Phone.clearFirstLevel();
		// The clear takes 4 steps, 2 turns and the final step, 7 moves in all.
		assertEquals(7, Cursor.moves);
		assertTrue(LevelStore.bestTimes[0] > 0);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("the second level", () -> Minesweeper.levelIndex == 1 && Minesweeper.screenState == Minesweeper.STATE_MAP);
		Phone.clearSecondLevel();
		assertTrue(LevelStore.bestTimes[1] > 0);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("the win screen", () -> Minesweeper.screenState == Minesweeper.STATE_WIN);
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("the menu", () -> Game.gameState == 0);
		// After the win screen the menu comes back with Exit highlighted.
		assertEquals(2, Game.menuState);
	}
	
	@Test
	public void t5SlowerRunKeepsTheBestTimeAlsoAfterARestart() throws Exception
	{
		long best = LevelStore.bestTimes[0];
		Phone.newGame();
		// Waiting as long as the best time makes this run slower than it, so the saved time must
		// stay unchanged.
		Thread.sleep(best);
		Phone.clearFirstLevel();
		assertEquals(best, LevelStore.bestTimes[0]);
		// A new load of the class reads the record store as a restarted phone does.
		byte[] b = new byte[4096];
		// The class file is read once into a 4096-byte buffer, which must hold it whole.
		int n = LevelStore.class.getResourceAsStream("/LevelStore.class").read(b);
		Class<?> fresh = new ClassLoader(LevelStore.class.getClassLoader())
		{
			Class<?> define()
			{
				return defineClass("LevelStore", b, 0, n);
			}
		}.define();
		// The reflective read of a static field initialises the fresh class, so its static block
		// reads the record store again.
		assertEquals(best, ((long[])fresh.getField("bestTimes").get(null))[0]);
	}
	
	@Test
	public void t6ExitEndsTheMidlet() throws Exception
	{
		// This continues from t5's summary: 0 moves on to the second level.
		Phone.press(Canvas.KEY_NUM0);
		Phone.waitFor("play", () -> Minesweeper.levelIndex == 1 && Game.gameState == 1);
		Phone.pause();
		Phone.choose(2);
		// Exit calls notifyDestroyed, so the emulator's current MIDlet is no longer this Game.
		Phone.waitFor("the end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Game));
	}
}
