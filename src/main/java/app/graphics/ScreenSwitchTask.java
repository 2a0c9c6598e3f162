package app.graphics;

/**
 * Runs on the UI thread: shows the current screen's view in the activity and gives it focus.
 */
final class ScreenSwitchTask implements Runnable
{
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
		manager.activity.setContentView(screen.getView());
		screen.getView().requestFocus();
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
