/** A timed action on a tile: a mine blinking, a bomb's fuse, a floor burning. */
public class PendingAction
{
	/**
	 * These are the links of the doubly linked list headed by Minesweeper.pendingHead;
	 * Tile.activate adds at the head.
	 */
	public PendingAction next;
	public PendingAction prev;
	public Tile tile;
	public int timer;
	public int col;
	public int row;
}
