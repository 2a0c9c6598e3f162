/*
 * Adapts a Screen to an Android View. Drawing applies Renderer's viewport offset, then its scale,
 * then a bitmap filter, and restores the canvas afterwards. Touches are mapped back through the
 * inverse of that transform before the screen sees them. Key, size, layout and focus events are
 * passed on as they are.
 */
package app.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The Android view of a Screen: it draws the screen at Renderer's offset and scale, and hands the
 * screen its size, focus, keys and touches, the touches in canvas coordinates.
 */
public final class GameView extends View
{
	private static final PaintFlagsDrawFilter smooth = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	private static final PaintFlagsDrawFilter sharp = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	private final Screen screen;

	public GameView(Context context, Screen screen)
	{
		super(context);
		this.screen = screen;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.save();
		canvas.translate(Renderer.viewportX, Renderer.viewportY);
		canvas.scale(Renderer.scaleX, Renderer.scaleY);
		// smooth turns on FILTER_BITMAP_FLAG for the screen's paints and sharp turns it off, so
		// scaled bitmaps come out blurred or blocky.
		canvas.setDrawFilter(Renderer.filtering ? smooth : sharp);
		screen.onDraw(canvas);
		canvas.setDrawFilter(null);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		screen.onResize(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		screen.onLayout(right - left, bottom - top);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// This is the inverse of onDraw's transform: with viewport x 40 and scale 1.5, a touch at
		// x 340 becomes (340 - 40) / 1.5 = 200 on the canvas.
		event.setLocation((event.getX() - Renderer.viewportX) / Renderer.scaleX, (event.getY() - Renderer.viewportY) / Renderer.scaleY);
		return screen.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Keys the screen does not consume fall through to the normal view handling.
		return screen.onKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		screen.onWindowFocusChanged(hasFocus);
	}
}
