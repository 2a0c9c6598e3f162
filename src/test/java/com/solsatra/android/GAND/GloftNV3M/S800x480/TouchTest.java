/*
 * Sends touches to the game's view and checks the key sets each frame yields. Before each test,
 * the loop's thread is ended so the test drives each frame itself, and sprite set 1 gets 93
 * identical one-step animations so that animation 92 exists. show sets the screen id and runs one
 * frame; touch converts canvas coordinates to this 1280x720 display before sending and then runs a
 * frame. The tests cover a whole-screen button, selection among placed buttons, a dial held down,
 * and the sound button whose key depends on the volume.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TouchTest {
    private GameLoop loop;

    @Before
    public void startTheGame() {
        Game.start();
        loop = Game.takeFrames(Game.loop());
        // The menu sprites, whose animation 92 sizes the corner button of a menu.
        final SpriteData menu = new SpriteData().fill(0xFF808080, 40, 30).frame(0, 0, 0, 0);
        // Animations 0 to 92, each showing frame 0 for one step without offset.
        for (int i = 0; i <= 92; i++) {
            menu.anim(0, 1, 0, 0);
        }
        GameLoop.sprites[1] = menu.load(0);
    }

    // The game shows a screen; its first frame lays out the touch buttons.
    private void show(final int screen) {
        GameLoop.screenId = screen;
        loop.frame();
    }

    // A touch at canvas x, y: on this display the canvas is scaled 1.5 from 40, 0.
    private void touch(final int action, final int x, final int y) {
        // Canvas 400,240 maps to 40 + 600 = 640, 360; the division is integer, so odd canvas
        // values round down.
        Game.touch(loop, action, 40 + x * 3 / 2, y * 3 / 2);
        // The loop reads the event during this frame.
        loop.frame();
    }

    private void tap(final int x, final int y) {
        touch(ACTION_DOWN, x, y);
        touch(ACTION_UP, x, y);
    }

    private static void assertKeys(final Set<Integer> keys, final Integer... codes) {
        assertEquals(Set.of(codes), keys);
    }

    @Test
    public void aTapOnAFullScreenButtonSendsItsKeyDownThenUp() {
        show(4);
        tap(400, 240);
        // After the tap and its two frames, key 53 is both down and held.
        assertKeys(GameLoop.keysDown, 53);
        assertKeys(GameLoop.keysHeld, 53);
        loop.frame();
        // One frame later, the key is reported up and is no longer held.
        assertKeys(GameLoop.keysUp, 53);
        assertKeys(GameLoop.keysHeld);
    }

    @Test
    public void aTouchSelectsTheButtonUnderItAndALiftOnItSendsItsKey() {
        GameLoop.buttonCount = 2;
        // Buttons are given as x, y, width and height; a tap at 150,220 lies inside button 1, at
        // 100..300 by 200..250.
        GameLoop.buttonRects[0] = new int[] {100, 100, 200, 50};
        GameLoop.buttonRects[1] = new int[] {100, 200, 200, 50};
        show(16);
        // 600,400 lies outside both buttons, so no key is sent.
        tap(600, 400);
        loop.frame();
        assertKeys(GameLoop.keysDown);
        assertKeys(GameLoop.keysUp);
        tap(150, 220);
        assertEquals(1, GameLoop.selectedButton);
        assertKeys(GameLoop.keysDown, 53);
        loop.frame();
        // a lift on another button than the one pressed sends nothing, unless a move took it there
        touch(ACTION_DOWN, 150, 220);
        touch(ACTION_UP, 150, 120);
        loop.frame();
        assertKeys(GameLoop.keysUp);
        touch(ACTION_DOWN, 150, 220);
        touch(ACTION_MOVE, 150, 120);
        touch(ACTION_UP, 150, 120);
        // 150,120 lies in button 0, which the move selected.
        assertEquals(0, GameLoop.selectedButton);
        assertKeys(GameLoop.keysDown, 53);
    }

    @Test
    public void theDialSendsTheKeyOfItsSectorWhileHeld() {
        show(20);
        // A touch on screen 20 at 205,372 is in the dial sector for key 54.
        touch(ACTION_DOWN, 205, 372);
        assertKeys(GameLoop.keysDown, 54);
        loop.frame();
        assertKeys(GameLoop.keysHeld, 54);
        touch(ACTION_UP, 205, 372);
        assertKeys(GameLoop.keysUp, 54);
        assertKeys(GameLoop.keysHeld);
    }

    @Test
    public void theSoundButtonSendsTheKeyForTheSoundSetting() {
        show(20);
        tap(590, 430);
        // With sound on, the button sends key 51.
        assertKeys(GameLoop.keysUp, 51);
        GameMediaManager.setVolume(0);
        tap(590, 430);
        // After the volume is set to 0, the same button sends 49 and the loop reports sound off.
        assertKeys(GameLoop.keysUp, 49);
        assertFalse(loop.isSoundOn());
    }
}
