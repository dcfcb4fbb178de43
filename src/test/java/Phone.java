/*
 * Drives the real MIDlet in MicroEmulator's Headless mode, for the test classes. Keys are sent by
 * calling the canvas's protected key callbacks through reflection, so they land in Game.heldKey
 * and Game.lastKey just as a phone's keys would. Every action then polls the static state with
 * waitFor until the game thread has reacted. The records live in memory only, and the MIDlet's
 * classes come from the system loader, so the tests read the same static fields the game writes.
 */
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertTrue;

/** Starts the real MIDlet under MicroEmulator's Headless and plays it by key presses. */
public class Phone
{
	static void start() throws Exception
	{
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Game" });
		// start returns once startApp has built the menu.
		waitFor("the menu", () -> Game.currentMenu != null);
	}
	
	static void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		// waitFor polls every 5 ms and fails the test with the given name after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while(!done.getAsBoolean())
		{
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
	
	static void key(String name, int keyCode) throws Exception
	{
		// The callbacks are protected methods of the anonymous canvas, so they are looked up on
		// its own class and made accessible.
		Method m = Game.canvas.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(Game.canvas, keyCode);
	}
	
	/** The phone's key code of a game action such as Canvas.UP. */
	static int code(int action)
	{
		return ((Canvas)Game.canvas).getKeyCode(action);
	}
	
	/** Presses a key and lets it go after two ticks of the game thread. */
	static void press(int keyCode) throws Exception
	{
		key("keyPressed", keyCode);
		// 120 ms spans at least two 50 ms ticks, so the game thread sees the key down before it is
		// released.
		Thread.sleep(120);
		key("keyReleased", keyCode);
	}
	
	/** Holds an arrow for each letter (U D L R) until the cursor steps, then waits for the step's end. */
	static void walk(String steps) throws Exception
	{
		for(char c : steps.toCharArray())
		{
			int col = Cursor.tileCol, row = Cursor.tileRow;
			int k = code(c == 'U' ? Canvas.UP : c == 'D' ? Canvas.DOWN : c == 'L' ? Canvas.LEFT : Canvas.RIGHT);
			key("keyPressed", k);
			// The key is held until the tile changes, so each letter makes exactly one step; a
			// blocked direction times out.
			waitFor("a step " + c, () -> Cursor.tileCol != col || Cursor.tileRow != row);
			key("keyReleased", k);
			// The step counts as done once the glide is over and the redraw it asked for has
			// happened.
			waitFor("the step's end", () -> Cursor.moveTimer == 0 && Minesweeper.needsRedraw == false);
		}
	}
	
	/** A beam runs over this floor or corner tile. */
	static boolean lit(int col, int row)
	{
		return (Minesweeper.tiles[col][row].flags & Minesweeper.ACTIVATED_FLAG) != 0;
	}
	
	/** FIRE on the held tile. */
	static void fire() throws Exception
	{
		int moves = Cursor.moves;
		press(code(Canvas.FIRE));
		// fire waits for moves to go up, which only a turn does, so it fails when nothing is held.
		waitFor("a turn", () -> Cursor.moves == moves + 1);
	}
	
	/** Chooses a row of the main menu. */
	static void choose(int row) throws Exception
	{
		while(Game.menuState != row)
		{
			int was = Game.menuState;
			press(code(Game.menuState < row ? Canvas.DOWN : Canvas.UP));
			// The highlight moves one row per press, so the loop waits for each change before
			// pressing again.
			waitFor("the highlight", () -> Game.menuState != was);
		}
		press(code(Canvas.FIRE));
	}
	
	/** `*` in play: back to the menu. */
	static void pause() throws Exception
	{
		press(Canvas.KEY_STAR);
		waitFor("the menu", () -> Game.gameState == 0);
	}
	
	static void newGame() throws Exception
	{
		if(Game.gameState == 1)
			pause();
		choose(0);
		waitFor("the first level", () -> Game.gameState == 1 && Minesweeper.levelIndex == 0 && Minesweeper.screenState == Minesweeper.STATE_MAP);
	}
	
	/** Level n from its start: loaded while the menu shows, then Continue. */
	static void level(int n) throws Exception
	{
		if(Game.gameState == 1)
			pause();
		// The level is loaded while the menu shows, because Continue only resumes once tiles
		// exist.
		Minesweeper.loadLevel(n);
		choose(1);
		waitFor("play", () -> Game.gameState == 1);
	}
	
	/** Plays the first level as its design says: turn the mine twice onto the bomb, step off. */
	static void clearFirstLevel() throws Exception
	{
		walk("LLUU");
		fire();
		fire();
		walk("D");
		// A startTime of 0 is part of the condition the clear waits for, together with the summary
		// screen.
		waitFor("the summary", () -> Minesweeper.screenState == Minesweeper.STATE_SUMMARY && Minesweeper.startTime == 0);
	}
	
	/** Turns the corner, steps off, turns the top-left mine three times down onto the bomb. */
	static void clearSecondLevel() throws Exception
	{
		walk("UUUULLLLL");
		fire();
		// After the turn, the path goes round to the top-left mine at 2,3 and stands on it.
		walk("RULLLLLLLLLD");
		fire();
		fire();
		fire();
		walk("U");
		waitFor("the summary", () -> Minesweeper.screenState == Minesweeper.STATE_SUMMARY && Minesweeper.startTime == 0);
	}
}
