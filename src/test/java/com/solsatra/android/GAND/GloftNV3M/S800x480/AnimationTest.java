/*
 * Robolectric tests, on an 800x480 landscape configuration with native graphics, of how
 * GameMediaManager plays sprite animations and draws tile layers. Before each test the game is
 * started through Game and the screen is painted white. A sprite of red, green and red frames is
 * then built with SpriteData. Results are checked as frame ids and as pixel rows through
 * SpriteTest.assertRow. Each call to advance passes one TICK, which is one game frame.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static com.solsatra.android.GAND.GloftNV3M.S800x480.SpriteTest.GREEN;
import static com.solsatra.android.GAND.GloftNV3M.S800x480.SpriteTest.RED;
import static com.solsatra.android.GAND.GloftNV3M.S800x480.SpriteTest.WHITE;
import static com.solsatra.android.GAND.GloftNV3M.S800x480.SpriteTest.assertRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimationTest {
    // One 55 ms tick of the game: a frame time of 1.
    private static final int TICK = 55;
    // Frames 0, 1 and 2 are 10x10 red, green and red; animation 0 shows them for 1, 2 and 1 ticks.
    private FrameSequence sprite;

    private static void clearScreen() {
        GameLoop.screenGraphics.setColor(0xFFFFFF);
        GameLoop.screenGraphics.fillRect(0, 0, 800, 480);
    }

    @Before
    public void startTheGame() {
        Game.start();
        Game.takeFrames(Game.loop());
        clearScreen();
        sprite = new SpriteData().fill(RED, 10, 10).fill(GREEN, 10, 10)
                .frame(0, 0, 0, 0).frame(1, 0, 0, 0).frame(0, 0, 0, 0)
                .anim(0, 1, 0, 0, 1, 2, 0, 0, 2, 1, 0, 0).load(0);
    }

    @Test
    public void anAnimationShowsEachFrameForItsTimeAndEndsAfterItsLastWhenPlayedOnce() {
        final GameMediaManager player = new GameMediaManager(sprite, 200, 150);
        player.playSequence(0, 1);
        final List<Integer> shown = new ArrayList<>();
        while (!player.isDone() && shown.size() < 10) {
            player.advance(TICK);
            shown.add(player.getFrameId());
        }
        // Five ids are recorded before isDone turns true; the limit of 10 ends the loop if isDone
        // never does.
        assertEquals(List.of(0, 1, 1, 2, 2), shown);
    }

    @Test
    public void anEndlessAnimationStartsOverAndIsNeverDone() {
        final GameMediaManager player = new GameMediaManager(sprite, 200, 150);
        player.playSequence(0, 0);
        for (int i = 0; i < 5; i++) {
            player.advance(TICK);
        }
        // Played without end, the fifth advance is back on frame 0, where a single play had shown
        // frame 2 and finished.
        assertEquals(0, player.getFrameId());
        for (int i = 0; i < 100; i++) {
            player.advance(TICK);
        }
        assertFalse(player.isDone());
    }

    @Test
    public void renderDrawsTheCurrentFrameAtItsPositionAndScale() {
        final GameMediaManager player = new GameMediaManager(sprite, 200, 150);
        player.playSequence(0, 1);
        player.advance(TICK);
        player.advance(TICK);
        player.render();
        // Frame 1 is green, and its 10x10 box spans 200 to 209 across and 150 to 159 down, so
        // these checks straddle its left and right edges.
        assertRow(199, 150, WHITE, GREEN);
        assertRow(209, 159, GREEN, WHITE);
        player.posX = 300;
        player.scalePercent = 200;
        player.render();
        // At 200 percent the box is 20 by 20 from 300,150, so its last green pixel is at 319 on
        // row 169.
        assertRow(319, 169, GREEN, WHITE);
        // Scaling through render must leave no effect bit set in GameLoop.effectFlags.
        assertEquals(0, GameLoop.effectFlags);
    }

    @Test
    public void aTileLayerDrawsTheMapUnderTheViewAndClampsItsScroll() {
        // 30 x 15 tiles of 40 pixels: red on even columns, green on odd ones; row 0's column 1 is
        // empty.
        final byte[] size = {30, 0, 15, 0};
        final byte[] cells = new byte[30 * 15 * 2];
        for (int i = 0; i < 30 * 15; i++) {
            // Cell i is column i % 30 of row i / 30, two bytes each, with the second byte left 0.
            cells[i * 2] = (byte) (i % 30 % 2);
        }
        // Both bytes of cell 1, row 0 column 1, are set, which empties that cell.
        cells[2] = (byte) 0xFF;
        cells[3] = (byte) 0xFF;
        final FrameSequence tiles = new SpriteData().fill(RED, 40, 40).fill(GREEN, 40, 40).load(0);
        GameMediaManager.init(800, 480);
        GameMediaManager.loadLayer(0, size, cells, null, tiles);
        GameMediaManager.loadLayer(1, size, cells, null, tiles);
        GameMediaManager.draw(GameLoop.screenGraphics, 0, 0, 0);
        // On row 0, column 0 is red up to 39, the empty column 1 leaves 40 to 79 white, and column
        // 2 is red from 80.
        assertRow(39, 0, RED, WHITE);
        assertRow(79, 0, WHITE, RED);
        // Row 1 still has column 1, so green starts at 40.
        assertRow(39, 40, RED, GREEN);
        // Pixel 799 falls in column 19, which is odd and so green.
        assertRow(799, 479, GREEN);

        GameMediaManager.setPosition(0, 60, 0);
        clearScreen();
        GameMediaManager.draw(GameLoop.screenGraphics, 0, 0, 0);
        // Scrolled 60 to the right, canvas x 19 is map x 79, still in the empty column, and x 20
        // is map x 80, which is red.
        assertRow(19, 0, WHITE, RED);
        GameMediaManager.setPosition(0, 1000, 1000);
        GameMediaManager.draw(GameLoop.screenGraphics, 0, 0, 0);
        // A 1200x600 map under an 800x480 view allows at most 400 by 120 of scroll, so a request
        // of 1000,1000 settles at 399 and 119.
        assertEquals(399, GameMediaManager.layerAttrs[0][13]);
        assertEquals(119, GameMediaManager.layerAttrs[0][14]);
        // At x scroll 399, canvas 0 is map x 399 in column 9, green, and canvas 1 is map x 400 in
        // column 10, red.
        assertRow(0, 0, GREEN, RED);
        assertRow(40, 0, RED, GREEN);

        // Column 3 is odd, so it holds tile 1, while the emptied cell reads back as 0xFFFF.
        assertEquals(1, GameMediaManager.getTile(3, 2));
        assertEquals(0xFFFF, GameMediaManager.getTile(1, 0));
    }
}
