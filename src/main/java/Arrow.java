/** One straight segment of a beam; the segments of a beam are chained through next. */
public class Arrow
{
	public int startX, startY;
	public int endX, endY;
	public Arrow next;
	
	public Arrow(int x, int y)
	{
		startX = endX = x;
		startY = endY = y;
	}
	
	public void draw()
	{
		Game.graphics.drawLine(startX, startY, endX, endY);
		if(next != null)
			next.draw();
	}
}
