/*
 * Loads a PNG from the jar root and draws it as a strip of equal frames. draw shows the current
 * frame and advances it, wrapping to 0, so calling it each tick animates the strip. Tile overrides
 * frame before each draw of a corner or mine.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into equal frames side by side. */
public class Sprite
{
	public Image image;
	public int width;
	public int height;
	/** The frame that the next draw shows. */
	public int frame;
	int frameCount;
	
	public Sprite(String name, int frames)
	{
		try
		{
			image = Image.createImage("/" + name + ".png");
		}
		catch(IOException e)
		{
			// A missing or unreadable image ends the program with the resource path in the
			// message, instead of leaving a null image.
			throw new RuntimeException("/" + name + ".png: " + e);
		}
		frameCount = frames;
		// Each frame gets an equal share of the width: 48 pixels and 4 frames give frames 12
		// pixels wide.
		width = image.getWidth() / frames;
		height = image.getHeight();
	}
	
	public Sprite(String name)
	{
		this(name, 1);
	}
	
	public Sprite(Image image)
	{
		this.image = image;
		// A sprite made from an Image is a single frame filling the whole image.
		frameCount = 1;
		width = image.getWidth();
		height = image.getHeight();
	}
	
	public void draw(int x, int y)
	{
		draw(Game.graphics, x, y);
	}
	
	/** Draws the current frame, then moves on to the next one. */
	public void draw(Graphics g, int x, int y)
	{
		g.drawRegion(image, frame * width, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
		// The frame advances with every draw call, not with time, so drawing a sprite twice in one
		// tick advances it twice.
		frame = (frame + 1) % frameCount;
	}
}
