package com.solsatra.android.wrapper;

import android.content.Context;
import android.os.StatFs;

/**
 * The running game activity, the chosen module's data folder and the free storage check.
 */
public final class GamePaths
{
    public static boolean debug = false;
    // The chosen module's data folder, such as "800x480/"
    public static String resolutionPath = "";
    /**
     * CanvasConfig.onCreate sets this, so it names the game activity created last. It is null
     * before then.
     */
    private static Context context;

    public static Context getContext()
    {
        return context;
    }

    public static void setContext(Context activity)
    {
        context = activity;
    }

    /**
     * Free space, in megabytes, of the file system that holds path.
     */
    public static long getAvailableSpace(String path, Context context)
    {
        // The result is whole megabytes, rounded down: 1.5 MB free reads 1.
        return new StatFs(path).getAvailableBytes() / (1024 * 1024);
    }
}
