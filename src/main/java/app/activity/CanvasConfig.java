/*
 * Holds the engine settings as public statics and serves as the base of a game activity. onCreate
 * first registers the activity with GamePaths, then applies the orientation given in the launching
 * intent and Config's full-screen flag, and re-shows any screen that ScreenManager already holds
 * as current. Subclasses supply startApp and pauseApp, which onResume and onPause call after the
 * platform's own handling. The game therefore runs between those two callbacks.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import app.graphics.Screen;
import app.graphics.ScreenManager;

import com.solsatra.android.wrapper.Config;
import com.solsatra.android.wrapper.GamePaths;

/**
 * Engine settings the launcher fills in, and the base of a game activity: startApp runs on every
 * resume and pauseApp on every pause.
 */
public abstract class CanvasConfig extends Activity
{
	public static Activity launcherActivity;
	public static boolean keyRepeatEnabled;
	public static long keyRepeatDelay;
	public static int keyRepeatInterval;
	public static int keyRepeatStep;
	public static boolean keyRepeatOnTouch;
	public static boolean swapSoftKeys;
	public static boolean mapDpadToNumbers;
	public static boolean mapQwertyKeys;
	public static boolean useOpenGl;
	public static boolean useMultiTouch;
	public static boolean useAccelerometer;
	public static boolean useCamera;
	public static boolean useNetwork;
	public static boolean useGps;
	public static boolean useSound;
	public static boolean useMusicStreaming;
	public static boolean useBilling;
	public static boolean useTracking;
	public static boolean useGlLive;
	public static boolean useIgp;
	public static boolean useAds;
	public static boolean useNotifications;
	public static boolean useSaveOnPause;
	public static String igpCode;
	public static String VERSION;
	public static String versionName;
	public static boolean lowMemory;
	public static boolean gameStarted;
	public static int canvasWidth;
	public static int canvasHeight;
	public static int screenWidth;
	public static int screenHeight;
	public static double screenInches;

	public abstract void startApp();

	public abstract void pauseApp();

	/**
	 * The application's meta-data value of that name, or null when there is none.
	 */
	public static String readMetaData(Context context, String name)
	{
		try
		{
			// metaData is null when the manifest declares no meta-data at all, so it is checked
			// before get is called on it.
			Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = data == null ? null : data.get(name);
			// Values that are not strings, such as numbers or booleans in the manifest, come back
			// in their toString form.
			return value == null ? null : value.toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The lookup uses this app's own package name, but the checked exception must still be
			// caught; it gives null, as a missing key does.
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// This runs before anything else, so code that opens assets or the cache through GamePaths
		// finds this activity.
		GamePaths.setContext(this);
		// Without the int extra from the launcher, the orientation is left unspecified for the
		// system to choose.
		setRequestedOrientation(getIntent().getIntExtra("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
		if (Config.useFullScreen)
		{
			// The platform requires requestWindowFeature before any content is set, so this has to
			// happen in onCreate ahead of the screen being shown.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// A game activity created while a screen is current shows it, and the display works on it.
		Screen screen = ScreenManager.getCurrentScreen();
		if (screen != null)
		{
			ScreenManager.getInstance(this).setCurrentScreen(screen);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// This runs after super, so the activity has fully resumed before the game restarts its
		// work.
		startApp();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Each pause reaches pauseApp after the platform's own handling, so halting or saving
		// belongs there.
		pauseApp();
	}
}
