/*
 * Checks the game activity end to end on a 1280x720 landscape display with real pixel drawing. The
 * first test confirms that the loop's view is the activity's content, that its own thread
 * invalidates the view, and that a pixel drawn on the game screen lands scaled on the display. It
 * also checks that pausing halts both frames and sound, that resuming restarts frames, and that an
 * exit request finishes the activity. The second test destroys an activity that back or exit
 * finished, opens a new one, and expects the current loop's view to be shown there. framesShown
 * detects new frames by watching whether the view is invalidated.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.solsatra.android.GAND.GloftNV3M.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode keeps real bitmap pixels, which the getPixel checks need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameLoopTest {
    /**
     * Reports whether the view was invalidated during a 200 ms window while the loop thread runs
     * freely.
     */
    private static boolean framesShown(final View view) throws InterruptedException {
        // Idling first runs invalidations already queued, so clearing the flag afterwards counts
        // only frames made during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(view).clearWasInvalidated();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view).wasInvalidated();
    }

    @Test
    public void theGameRunsItsFramesOnTheScreenThatAndroidShowsAndPausesWithTheActivity() throws Exception {
        // Every media source reports 500 ms, so a queued sound starts playing and can later end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        final ActivityController<GloftNV3M> game = Game.start();
        final GameLoop loop = Game.loop();
        final View content = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        assertSame(loop.getView(), content);
        assertNull(game.get().getActionBar());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.get().getRequestedOrientation());
        // The loop runs frames on its own thread here; this test does not call takeFrames.
        assertTrue(((Thread) ReflectionHelpers.getField(loop, "thread")).isAlive());
        assertTrue(framesShown(content));

        GameLoop.screenGraphics.setColor(0xFF0000);
        GameLoop.screenGraphics.fillRect(10, 10, 1, 1);
        final Bitmap shown = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(shown));
        // The display scales the canvas by 1.5 from x 40: canvas 10,10 maps to 40 + 15 = 55, 15,
        // and the 1x1 rectangle spreads over pixels 55..56 and 15..16. Pixel 57,17 stays empty,
        // and 10,10 lies in the unused strip left of x 40.
        assertEquals(0xFFFF0000, shown.getPixel(55, 15));
        assertEquals(0xFFFF0000, shown.getPixel(56, 16));
        assertEquals(0, shown.getPixel(57, 17));
        assertEquals(0, shown.getPixel(10, 10));

        GameMediaManager.loadData("sounds.pack", 0);
        // Channel 3 plays sound 0 with a count of 0 and a priority of 1.
        GameMediaManager.queuePlay(3, 0, 0, 1);
        Game.waitFor(() -> GameMediaManager.isPlaying(3));
        game.pause();
        // Pausing the activity sets the loop's halted flag.
        assertTrue(GameLoop.halted);
        // Pausing also stops the playing sound, well before its 500 ms would end it.
        Game.waitFor(() -> !GameMediaManager.isPlaying(3));
        assertFalse(framesShown(content));

        game.resume();
        assertTrue(framesShown(content));
        // The flag makes the game finish its activity. Each poll idles the main looper so that
        // work posted there runs.
        Settings.exitRequested = true;
        Game.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return game.get().isFinishing();
        });
    }

    // The launcher opens the app again while the process lives on; the game shows on the new activity.
    private static ActivityController<GloftNV3M> reopen(final ActivityController<GloftNV3M> ended) throws InterruptedException {
        // The old activity goes through its full teardown while the statics stay, as when the
        // process lives on.
        ended.pause().stop().destroy();
        final ActivityController<GloftNV3M> game = Robolectric.buildActivity(GloftNV3M.class, shadowOf(Device.launch()).getNextStartedActivity()).setup();
        final View content = ((ViewGroup) game.get().findViewById(android.R.id.content)).getChildAt(0);
        // The view of the current screen is the new activity's content.
        assertSame(Game.loop().getView(), content);
        assertTrue(framesShown(content));
        game.pause();
        assertTrue(GameLoop.halted);
        game.resume();
        return game;
    }

    @Test
    public void reopenedAfterBackOrTheExitKeyTheNewGameActivityShowsTheGameAndTheExitKeyEndsIt() throws Exception {
        final ActivityController<GloftNV3M> first = Game.start();
        // Back finishes the activity.
        first.get().onBackPressed();
        assertTrue(first.get().isFinishing());
        final ActivityController<GloftNV3M> second = reopen(first);
        Settings.exitRequested = true;
        Game.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return second.get().isFinishing();
        });
        // Reopening after the exit key must work too; reopen runs all of its own checks again.
        reopen(second);
    }
}
