/*
 * Runs the game as a MIDlet: one full-screen canvas, a menu and a game thread that share static
 * fields. The canvas's key callbacks only store codes in the volatile heldKey and lastKey. The
 * thread started by startApp polls them every 50 ms, moving the menu highlight in the menu, or in
 * play calling Minesweeper.update and advancing when levelCleared says so. paint shows the menu or
 * Minesweeper.render depending on gameState. pause and the Continue row work as a pair: the time
 * spent in the menu is added back to Minesweeper.startTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the canvas, the main menu and the game thread. */
public class Game extends MIDlet implements Runnable
{
	public static Displayable canvas;
	public static Graphics graphics;
	public static int screenWidth, screenHeight;
	public static int cameraX, cameraY;
	/** The key held down, 0 = none. */
	public static volatile int heldKey;
	/** The last key pressed, -1 = none. */
	public static volatile int lastKey = -1;
	
	/** 0 the menu, 1 playing. */
	public static int gameState;
	/** The menu needs a repaint. */
	public static boolean stateChanged;
	/** The highlighted menu row. */
	public static int menuState;
	public static String[] currentMenu, mainMenu;
	
	public static String textNewGame = "New game";
	public static String textContinue = "Continue";
	public static String textExit = "Exit";
	public static String textTime = "Time";
	public static String textLevel = "Level";
	public static String textCompleted = "completed";
	public static String textMinutes = "min";
	public static String textSeconds = "sec";
	public static String textMoves = "moves";
	public static String textNewRecord = "New record!";
	public static String textPressKey = "Press a key";
	public static String textLoading = "Loading...";
	
	/** Tone notes (60 is middle C). */
	public static int soundTick = 96;
	public static int soundAlarm = 84;
	public static int soundLevelDone = 72;
	public static int soundJingle = 79;
	
	volatile boolean running;
	
	public void startApp()
	{
		// The canvas and the thread are built only on the first start; a resume after pauseApp
		// only shows the canvas again.
		if(canvas == null)
		{
			Canvas c = new Canvas()
			{
				protected void paint(Graphics g)
				{
					// The Graphics of the current paint is published statically, because every
					// draw method writes through Game.graphics.
					graphics = g;
					if(gameState == 0)
						drawMenu();
					else
						Minesweeper.render();
				}
				
				protected void keyPressed(int k)
				{
					// -1 stands for no key in lastKey, and it is UP's code on some phones: 2 replaces it.
					if(k == -1)
						k = KEY_NUM2;
					lastKey = k;
					heldKey = k;
				}
				
				// Any release clears heldKey, whichever key it was.
				protected void keyReleased(int k)
				{
					heldKey = 0;
				}
			};
			c.setFullScreenMode(true);
			canvas = c;
			Display.getDisplay(this).setCurrent(canvas);
			screenWidth = c.getWidth();
			screenHeight = c.getHeight();
			// Both fields point to the same array, and menuState indexes into it: 0 is New game, 1
			// Continue and 2 Exit.
			mainMenu = currentMenu = new String[] { textNewGame, textContinue, textExit };
			Minesweeper.init();
			running = true;
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public void pauseApp()
	{
		// The system pausing the MIDlet goes through the same path as the star key, so the clock
		// stops in both cases.
		pause();
	}
	
	public void destroyApp(boolean unconditional)
	{
		running = false;
	}
	
	/** From play back to the menu, Continue highlighted; the paused time is not counted. */
	static void pause()
	{
		if(gameState != 1)
			return;
		// choose adds now minus pauseStart back to startTime. Paused for 500 ms, the level's start
		// moves 500 ms later.
		Minesweeper.pauseStart = System.currentTimeMillis();
		gameState = 0;
		menuState = 1;
		stateChanged = true;
	}
	
	public static void playSound(int note)
	{
		try
		{
			// Each note plays for 50 ms at volume 60. Failures are swallowed, so a phone without
			// tones plays silently.
			Manager.playTone(note, 50, 60);
		}
		catch(Exception e)
		{
		}
	}
	
	public void run()
	{
		while(running)
		{
			// The cast is needed because canvas is kept as a Displayable.
			Canvas c = (Canvas)canvas;
			if(gameState == 0)
			{
				// The key is read once into a local and consumed, so one press moves the highlight
				// one row. The highlight stops at the first and last rows.
				int key = lastKey;
				if(key != -1)
				{
					lastKey = -1;
					int action = action(key);
					if(action == Canvas.UP && menuState > 0)
						menuState--;
					else if(action == Canvas.DOWN && menuState < currentMenu.length - 1)
						menuState++;
					else if(action == Canvas.FIRE)
						choose();
					// Any key, even one that changes nothing, marks the menu for a repaint;
					// otherwise the menu is repainted only on request.
					stateChanged = true;
				}
				if(stateChanged)
				{
					stateChanged = false;
					c.repaint();
				}
			}
			else
			{
				// Star is compared as a raw code, not mapped through action.
				if(lastKey == Canvas.KEY_STAR)
				{
					lastKey = -1;
					pause();
				}
				else
				{
					Minesweeper.update();
					if(levelCleared())
						Minesweeper.playLevel();
				}
				c.repaint();
				// serviceRepaints waits for the paint, so each tick's frame is finished before the
				// thread sleeps.
				c.serviceRepaints();
			}
			try
			{
				// The 50 ms sleep plus the tick's own work sets the pace of everything counted in
				// ticks.
				Thread.sleep(50);
			}
			catch(InterruptedException e)
			{
			}
		}
	}
	
	void choose()
	{
		if(menuState == 0)
		{
			gameState = 1;
			Minesweeper.loadLevel(0);
		}
		else if(menuState == 1)
		{
			// Continue does nothing until some level has been loaded, so before any New game it
			// leaves the menu showing.
			if(Minesweeper.tiles != null)
			{
				Minesweeper.startTime += System.currentTimeMillis() - Minesweeper.pauseStart;
				gameState = 1;
			}
		}
		else
		{
			running = false;
			notifyDestroyed();
		}
	}
	
	/** The game action of a key; 2 4 6 8 and 5 stand for the arrows and FIRE on any phone. */
	static int action(int key)
	{
		// The number keys are checked first, so 2, 4, 6, 8 and 5 act as arrows and FIRE even where
		// getGameAction maps them otherwise.
		switch(key)
		{
			case Canvas.KEY_NUM2: return Canvas.UP;
			case Canvas.KEY_NUM8: return Canvas.DOWN;
			case Canvas.KEY_NUM4: return Canvas.LEFT;
			case Canvas.KEY_NUM6: return Canvas.RIGHT;
			case Canvas.KEY_NUM5: return Canvas.FIRE;
		}
		return ((Canvas)canvas).getGameAction(key);
	}
	
	/** No mine is left and nothing is pending. */
	static boolean levelCleared()
	{
		// Each entry of bombs that still has type 5 is a live mine. With an empty array, only the
		// pending list decides.
		for(int i = Minesweeper.bombs.length; i-- != 0;)
		{
			if(Minesweeper.bombs[i].type == 5)
				return false;
		}
		return Minesweeper.pendingHead == null;
	}
	
	static void drawMenu()
	{
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		int lineHeight = font.getHeight() + 4;
		// Centres the rows vertically: with a height of 320 and 3 rows of 20 pixels, the first row
		// starts at y 130.
		int y = (screenHeight - currentMenu.length * lineHeight) >> 1;
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setFont(font);
		for(int i = 0; i < currentMenu.length; i++)
		{
			// The highlighted row is red and the others are black.
			graphics.setColor(i == menuState ? 0xff0000 : 0x000000);
			graphics.drawString(currentMenu[i], screenWidth >> 1, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
