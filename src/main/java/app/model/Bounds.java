package app.model;

/**
 * Layout cursor of the script pages: x/y is the next drawing position, left/right/width the line,
 * top/bottom the visible area, offset the scroll (0 or less).
 */
public final class Bounds {
	public static int screenHeight;

	public int x;
	public int y;
	public int left;
	public int right;
	public int top;
	public int bottom;
	public int width;
	public int offset;
	public int lineSpacing;
}
