/*
 * Helpers that start and drive one game session per test under Robolectric. start first stops the
 * frame thread of any loop an earlier test left running and the media worker thread, then resets
 * the loop, current screen, touch controller and held keys so that nothing from that test carries
 * over. It then sets free storage, launches Start and builds the game activity from the intent
 * Start started. loop reads the running GameLoop back from the screen manager. takeFrames lets a
 * test drive frames itself, touch sends raw view events, and waitFor polls a condition for up to
 * about two seconds.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import app.graphics.ScreenManager;
import com.solsatra.android.GAND.GloftNV3M.Device;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the game as a user would: the launcher opens Start, and Start's hand-off opens the game
 * activity. The threads and statics that an earlier run left behind are ended and cleared first.
 */
final class Game {
    static ActivityController<GloftNV3M> start() {
        // A loop from an earlier start is still held in this static; a fresh process would have
        // none.
        final GameLoop previous = ReflectionHelpers.getStaticField(GloftNV3M.class, "gameLoop");
        if (previous != null) {
            // Its thread must end before the statics below are reset, so no earlier frame keeps
            // running against them.
            takeFrames(previous);
        }
        final Thread worker = ReflectionHelpers.getStaticField(GameMediaManager.class, "thread");
        // The field is cleared before the join, the same order takeFrames uses to end a loop's
        // thread.
        ReflectionHelpers.setStaticField(GameMediaManager.class, "thread", null);
        join(worker);
        ReflectionHelpers.setStaticField(GloftNV3M.class, "gameLoop", null);
        ReflectionHelpers.setStaticField(ScreenManager.class, "currentScreen", null);
        ReflectionHelpers.setStaticField(TouchMenuController.class, "instance", null);
        GameLoop.keysHeld.clear();
        // The count is in 4096-byte blocks, the unit Launch converts bytes into, and is well above
        // the 256 blocks StartTest finds enough for the hand-off.
        Device.freeStorage(1 << 16);
        // setup runs create, start and resume on the activity built from the intent Start handed
        // off.
        final ActivityController<GloftNV3M> game = Robolectric.buildActivity(GloftNV3M.class, shadowOf(Device.launch()).getNextStartedActivity()).setup();
        // Runs the work the launch posted to the main thread before the test looks at the game.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    static GameLoop loop() {
        // The cast holds only while the game loop is the current screen; start cleared that
        // static, so the screen comes from the new launch.
        return (GameLoop) ScreenManager.getCurrentScreen();
    }

    // Ends the loop's own thread, so that the test runs each frame itself.
    static GameLoop takeFrames(final GameLoop loop) {
        final Thread thread = ReflectionHelpers.getField(loop, "thread");
        ReflectionHelpers.setField(loop, "thread", null);
        join(thread);
        return loop;
    }

    private static void join(final Thread thread) {
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // The interrupt becomes unchecked so that start and takeFrames need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static void touch(final GameLoop loop, final int action, final int x, final int y) {
        // The event uses down and event time 0 and no meta state; x and y are view pixels, not
        // canvas units.
        loop.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 10 ms apart, about two seconds; it stops as soon as the condition
        // holds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checked once more so that a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
