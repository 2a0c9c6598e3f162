package app.graphics;

import android.view.ViewGroup;

/**
 * Runs on the UI thread: shows the current screen's view in the activity and gives it focus.
 */
final class ScreenSwitchTask implements Runnable
{
	/**
	 * This is shared by every manager. Across activities it holds the screen last made active.
	 */
	private static Screen shown;
	private final ScreenManager manager;

	ScreenSwitchTask(ScreenManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		Screen screen = ScreenManager.currentScreen;
		// A view has one parent: it leaves the window of an ended activity first.
		if (screen.getView().getParent() instanceof ViewGroup)
		{
			((ViewGroup)screen.getView().getParent()).removeView(screen.getView());
		}
		// Setting the content view replaces whatever the activity showed before.
		manager.activity.setContentView(screen.getView());
		screen.getView().requestFocus();
		// Active-change calls fire only when the screen changes. Showing the same screen in a new
		// activity fires none.
		if (shown != screen)
		{
			if (shown != null)
			{
				shown.onActiveChanged(false);
			}
			screen.onActiveChanged(true);
			shown = screen;
		}
	}
}
