/*
 * Base class for one screen: each instance creates its own GameView from the shared context and
 * itself, and answers size queries and redraw requests through that view. Subclasses override the
 * empty callbacks; the key and touch handlers return false by default.
 */
package app.graphics;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.wrapper.GamePaths;

import java.util.ArrayList;

public abstract class Screen 
{
	public ArrayList children = new ArrayList();
	private GameView view;
	
	public void onResize(int w, int h){}
	
	public boolean onKeyEvent(KeyEvent ev)
	{
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent ev) { return false; }
	
	public final GameView getView() { return this.view; }
	
	
	public Screen( )
	{
		this.view = new GameView(GamePaths.getContext(), this);
	}
	
	protected void onDraw(Canvas canvas) { }
	
	public int getHeight()
	{
		return this.view.getHeight();
	}
	public int getWidth()
	{
		return this.view.getWidth();
	}
	
	protected void onLayout(int width, int height){ };
	public void onWindowFocusChanged(boolean hasFocus) {}
	
	public void onActiveChanged(boolean active) { }
	
	public Container content;
	
	public final void postInvalidate() { this.view.postInvalidate(); }
}
