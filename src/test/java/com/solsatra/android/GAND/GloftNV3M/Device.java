package com.solsatra.android.GAND.GloftNV3M;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's side of a run: the device's free storage, and the launcher opening the app.
 */
public final class Device {
    // Free storage of the app's files folder, in blocks of 4 KB.
    public static void freeStorage(int blocks) {
        // The volume has 1 << 20 blocks, and free and available are both set to blocks. At 4 KB a
        // block, 256 blocks read as 1 MB in getAvailableSpace.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, blocks, blocks);
    }

    // Opens the app as the launcher does: Start, created, started and resumed.
    public static Start launch() {
        return Robolectric.buildActivity(Start.class).setup().get();
    }
}
