/*
 * Holds, as shared statics, how the game canvas sits in its view. GameView translates by viewportX
 * and viewportY, scales by scaleX and scaleY, and picks its bitmap filter from filtering. The
 * setters only store values and derive nothing from other fields.
 */
package app.graphics;

/**
 * Display settings: how the game's canvas is placed and scaled in its view.
 */
public final class Renderer
{
	/**
	 * Both scales default to 1, so before setScale is called a canvas pixel equals a view pixel.
	 */
	public static float scaleX = 1;
	public static float scaleY = 1;
	public static int viewportX;
	public static int viewportY;
	public static int viewportWidth;
	public static int viewportHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean scaled;
	public static boolean filtering;
	public static boolean keepAspect;
	public static int leftSoftKey;
	public static int rightSoftKey;

	public static void setScale(float x, float y)
	{
		scaleX = x;
		scaleY = y;
	}

	public static void setViewport(int x, int y, int width, int height)
	{
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public static void setCanvasSize(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
	}

	public static void setScaled(boolean on)
	{
		scaled = on;
	}

	public static void setFiltering(boolean on)
	{
		filtering = on;
	}

	public static void setKeepAspect(boolean on)
	{
		keepAspect = on;
	}

	public static void setLeftSoftKey(int key)
	{
		leftSoftKey = key;
	}

	public static void setRightSoftKey(int key)
	{
		rightSoftKey = key;
	}
}
