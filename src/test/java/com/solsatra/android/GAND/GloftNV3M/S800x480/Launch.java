/*
 * Launches the app through the same path as the launcher and prints a line at each stage. Start
 * shows either a storage notice or a hand-off intent. On a notice, the run prints the message and
 * stops. Otherwise it prints the intent and the layout statics that Start set, builds the game
 * activity from that intent, and counts the sampled windows in which the view got a new frame.
 * Last, it pauses the activity to show the halted flag.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import app.activity.CanvasConfig;
import app.graphics.Renderer;
import com.solsatra.android.GAND.GloftNV3M.Device;
import com.solsatra.android.GAND.GloftNV3M.Start;
import com.solsatra.android.wrapper.GamePaths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: opens the app on its host as the launcher would, follows Start's
 * hand-off into the game activity, lets the game loop run and prints what it saw. The device
 * has this machine's free storage and the display -Ddisplay names (Android qualifiers).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        // With no display property, the display is 800x480 landscape at mdpi.
        RuntimeEnvironment.setQualifiers(System.getProperty("display", "w800dp-h480dp-land-mdpi"));
        final long free = RuntimeEnvironment.getApplication().getFilesDir().getUsableSpace();
        // Usable bytes become 4096-byte blocks, clamped before the int cast. For example, 64 GiB
        // free is 16,777,216 blocks, well under Integer.MAX_VALUE.
        Device.freeStorage((int) Math.min(Integer.MAX_VALUE, free / 4096));
        final Start start = Device.launch();
        final Point size = new Point();
        start.getWindowManager().getDefaultDisplay().getRealSize(size);
        // Megabytes use integer division, so any part of a megabyte is dropped.
        System.out.println("Start: display " + size.x + "x" + size.y + ", free storage " + free / (1024 * 1024) + " MB, finishing " + start.isFinishing());
        final Intent handOff = shadowOf(start).getNextStartedActivity();
        // Start starts nothing when it shows the low-storage notice instead, as StartTest confirms
        // at 255 blocks.
        if (handOff == null) {
            System.out.println("Start: notice \"" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + "\"");
            return;
        }
        // -1 is printed when the intent carries no orientation extra.
        System.out.println("Start: hands off to " + handOff.getComponent().getClassName() + ", SCREEN_ORIENTATION " + handOff.getIntExtra("SCREEN_ORIENTATION", -1));
        // These statics are set during Start's launch; StartTest checks the same values right
        // after Device.launch.
        System.out.println("ScreenLayout: data " + GamePaths.resolutionPath + ", canvas " + CanvasConfig.canvasWidth + "x" + CanvasConfig.canvasHeight
                + ", scale " + Renderer.scaleX + "x" + Renderer.scaleY + " from " + Renderer.viewportX + "," + Renderer.viewportY);
        final ActivityController<GloftNV3M> game = Robolectric.buildActivity(GloftNV3M.class, handOff).setup();
        final View content = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        // The view's size is the display's, while the screen image keeps the canvas size, for
        // example 800x480.
        System.out.println("GloftNV3M: shows " + content.getClass().getName() + " " + content.getWidth() + "x" + content.getHeight()
                + " for screen " + GameLoop.screenImage.getWidth() + "x" + GameLoop.screenImage.getHeight());
        int shown = 0;
        // Twenty windows of 55 ms, each of which counts once if the view was invalidated in it.
        for (int i = 0; i < 20; i++) {
            shadowOf(content).clearWasInvalidated();
            Thread.sleep(55);
            shadowOf(Looper.getMainLooper()).idle();
            shown += shadowOf(content).wasInvalidated() ? 1 : 0;
        }
        System.out.println("GameLoop: new frames shown in " + shown + " of 20 frame times; halted " + GameLoop.halted);
        // Pausing should set halted, which the second line prints.
        game.pause();
        System.out.println("GloftNV3M paused: halted " + GameLoop.halted);
    }
}
