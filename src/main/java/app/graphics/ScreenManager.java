/*
 * Keeps the current Screen in static state behind a singleton whose activity reference is replaced
 * on each getInstance call. Setting a non-null screen records it at once and hands a
 * ScreenSwitchTask to the activity's UI thread; whenever a screen was already current, the options
 * menu is closed, even if the new screen is null.
 */
package app.graphics;

import app.activity.CanvasConfig;
import com.solsatra.android.wrapper.GamePaths;

public final class ScreenManager 
{
	static Screen currentScreen = null;
	public static boolean visible = true;
        public static boolean paused = false;
	public static Runnable pendingAction = null;
        private static ScreenManager instance = null;
	
	CanvasConfig activity;
	
	public static ScreenManager getInstance(CanvasConfig activity)
	{
        if(instance == null)
            instance = new ScreenManager();
		instance.activity = activity;
		return instance;
	}
	
	public static Screen getCurrentScreen() 
	{
		return currentScreen; 
	}
        
	public final void setCurrentScreen(Screen screen) 
	{
		Screen oldScreen = currentScreen;
		if (screen != null) {
			currentScreen = screen;
			activity.runOnUiThread(new ScreenSwitchTask(this));
		}
		if (oldScreen != null) {
			((CanvasConfig)GamePaths.getContext()).closeOptionsMenu();
		}
	}
	
	
}
