/*
 * Draws sprites that SpriteData builds onto the game's 800x480 screen image and checks the exact
 * pixels that result. Before each test, the game is started, the loop's thread is ended so that no
 * frame draws between a test's drawing and its checks, and the screen is filled white. The tests
 * cover frames drawn at their offsets, the flip and turn transforms, rendering into an int array,
 * scaling by a percentage, an alpha effect, font measuring, drawing and wrapping, clip and
 * translate, and arc and rounded-rectangle fills. assertRow compares colours as hex strings so
 * that a failure names the pixel and both colours.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import app.graphics.Graphics;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Native graphics mode keeps real bitmap pixels, which getPixel needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {
    static final int WHITE = 0xFFFFFFFF;
    static final int RED = 0xFFFF0000;
    static final int GREEN = 0xFF00FF00;
    static final int BLUE = 0xFF0000FF;
    static final int YELLOW = 0xFFFFFF00;
    static final int BLACK = 0xFF000000;
    private Graphics screen;
    // Frame 0: a 2x2 image (red green / blue clear) at 0,0 and a 4x4 yellow fill at 10,5.
    private FrameSequence sprite;

    @Before
    public void startTheGame() {
        Game.start();
        // The thread is ended so that only the test draws on the screen.
        Game.takeFrames(Game.loop());
        screen = GameLoop.screenGraphics;
        // setColor takes RGB without alpha, and the white still comes out opaque, 0xFFFFFFFF.
        screen.setColor(0xFFFFFF);
        screen.fillRect(0, 0, 800, 480);
        // Palette index 0 is 0, so the image's last pixel draws nothing; indexes 1, 2 and 3 give
        // red, green and blue. The frame places module 0 at 0,0 and module 1 at 10,5, both with
        // transform 0.
        sprite = new SpriteData().image(2, 2, 1, 2, 3, 0).fill(YELLOW, 4, 4).frame(0, 0, 0, 0, 1, 10, 5, 0).load(0, RED, GREEN, BLUE);
    }

    // The colours of the screen's pixels from x, y rightwards.
    static void assertRow(final int x, final int y, final int... colors) {
        for (int i = 0; i < colors.length; i++) {
            // Hex strings make a failure readable; the message names the pixel.
            assertEquals("pixel " + (x + i) + "," + y, Integer.toHexString(colors[i]), Integer.toHexString(GameLoop.screenImage.bitmap.getPixel(x + i, y)));
        }
    }

    @Test
    public void aFrameDrawsItsModulesAtTheirOffsets() {
        // Frame 0 at 100,100 with transform 0 puts the yellow fill at 110..113 by 105..108.
        sprite.drawPart(screen, 0, 100, 100, 0, 0, 0);
        assertRow(100, 100, RED, GREEN);
        assertRow(100, 101, BLUE, WHITE);
        assertRow(110, 105, YELLOW, YELLOW);
        assertRow(110, 106, YELLOW, YELLOW);
        assertRow(113, 108, YELLOW);
        assertRow(114, 109, WHITE);
    }

    @Test
    public void flippedAndTurnedFramesLandMirroredAndTurned() {
        // Transform 1 mirrors x: the 2-wide image lands at 100 - 0 - 2 = 98 with its columns
        // swapped, and the 4-wide fill at 100 - 10 - 4 = 86..89.
        sprite.drawPart(screen, 0, 100, 100, 1, 0, 0);
        assertRow(98, 100, GREEN, RED);
        assertRow(98, 101, WHITE, BLUE);
        assertRow(86, 105, YELLOW);
        assertRow(90, 105, WHITE);
        // Transform 2 mirrors y: the image rows land at 98..99 swapped, and the fill at 100 - 5 -
        // 4 = 91..94.
        sprite.drawPart(screen, 0, 200, 100, 2, 0, 0);
        assertRow(200, 98, BLUE, WHITE);
        assertRow(200, 99, RED, GREEN);
        assertRow(210, 91, YELLOW);
        sprite.drawPart(screen, 0, 300, 100, 4, 0, 0);
        // Transform 4 is a quarter turn in which offset x,y goes to -y-1, x. Red at 0,0 lands on
        // 299,100, blue at 0,1 on 298,100, and the fill at 10,5 takes x 291..294 and y 110..113.
        assertRow(298, 100, BLUE, RED);
        assertRow(298, 101, WHITE, GREEN);
        assertRow(291, 110, YELLOW);
        assertRow(295, 110, WHITE);
    }

    @Test
    public void aFrameRendersIntoAPixelTargetAsOnTheScreen() {
        // The frame's box is 14x9; flipped, the image lands at 12,0 and the fill at 0,5.
        final int[] pixels = sprite.renderPart(0, 0, null, 2, 1);
        assertEquals(14 * 9, pixels.length);
        assertEquals(GREEN, pixels[12]);
        assertEquals(RED, pixels[13]);
        // A transparent palette pixel stays 0 in the array.
        assertEquals(0, pixels[14 + 12]);
        assertEquals(BLUE, pixels[14 + 13]);
        assertEquals(YELLOW, pixels[5 * 14]);
        assertEquals(YELLOW, pixels[8 * 14 + 3]);
        assertEquals(0, pixels[5 * 14 + 4]);
        // Rendering writes only the array; the screen there is still white.
        assertEquals(WHITE, GameLoop.screenImage.bitmap.getPixel(12, 0));
    }

    @Test
    public void aSpriteDrawsScaledByItsPercentage() {
        // At 200 percent, offsets and sizes double: the image becomes 4x4 at 100..103, with red
        // covering 100..101 by 100..101, and the fill becomes 8x8 at 120..127 by 110..117.
        sprite.drawSprite(screen, 0, 100, 100, 0, 200);
        assertRow(101, 101, RED, GREEN);
        assertRow(101, 102, BLUE, WHITE);
        assertRow(100, 100, RED, RED);
        assertRow(100, 101, RED, RED);
        assertRow(120, 110, YELLOW);
        assertRow(127, 117, YELLOW);
        assertRow(128, 118, WHITE);
        // At 50 percent, the image shrinks to its red pixel at 300,100, and the fill at 5,2.5
        // becomes 2x2 at 305..306 by 102..103.
        sprite.drawSprite(screen, 0, 300, 100, 0, 50);
        assertRow(300, 100, RED, WHITE);
        assertRow(300, 101, WHITE, WHITE);
        assertRow(305, 102, YELLOW, YELLOW);
        assertRow(305, 103, YELLOW, YELLOW);
        assertRow(307, 104, WHITE);
        // The effect flags are zero again after scaled drawing.
        assertEquals(0, GameLoop.effectFlags);
    }

    @Test
    public void aFrameDrawnWithAlphaLiesHalfOverTheBackground() {
        GameLoop.enableEffect(12);
        // Effect 12 with parameter 128 blends the frame about half over the white background.
        GameLoop.effectParams[12][1] = 128;
        sprite.drawPart(screen, 0, 100, 100, 0, 0, 0);
        GameLoop.disableEffect(12);
        final int red = GameLoop.screenImage.bitmap.getPixel(100, 100);
        final int yellow = GameLoop.screenImage.bitmap.getPixel(110, 105);
        // Red over white keeps alpha and red at FF, while green and blue come out near 127; the
        // delta of 1 allows either rounding.
        assertEquals(0xFFFF, red >>> 16);
        assertEquals(127, red >> 8 & 0xFF, 1);
        assertEquals(127, red & 0xFF, 1);
        assertEquals(0xFFFFFF, yellow >>> 8);
        assertEquals(127, yellow & 0xFF, 1);
        // The image's transparent pixel leaves the background white even with the effect on.
        assertRow(101, 101, WHITE);
    }

    @Test
    public void textIsDrawnAsItIsMeasuredAndWrapped() {
        // Frame 0 holds the metrics (line spacing 2, line height 8); a glyph frame's marker
        // offset is its advance: 6 for A (black) and B (blue), 4 for the space.
        final FrameSequence font = new SpriteData().marker().fill(BLACK, 5, 8).fill(BLUE, 5, 8)
                .frame(0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 10, 0)
                .frame(0, 6, 0, 0, 1, 0, 0, 0)
                .frame(0, 6, 0, 0, 2, 0, 0, 0)
                .frame(0, 4, 0, 0).load(0);
        // The table holds a count of 4, then pairs of character and frame: space 32 to frame 3, A
        // 65 to 1, B 66 to 2, and C 67 to 1.
        font.loadFrames(new short[] {4, 32, 3, 65, 1, 66, 2, 67, 1});
        font.measureString("AB A", null);
        // The advances for "AB A" sum to 6 + 6 + 4 + 6 = 22.
        assertEquals(22, FrameSequence.maxLineWidth);
        // With anchor 8, the 12-pixel string ends at x 300. A's fill covers 288..292 and B's
        // 294..298, and 299 stays white because each fill is 5 wide inside a 6 advance.
        font.drawStringAt(screen, "AB", 300, 200, 8);
        assertRow(288, 200, BLACK);
        assertRow(292, 207, BLACK, WHITE, BLUE);
        assertRow(298, 200, BLUE);
        assertRow(299, 200, WHITE);

        // At a width of 14, "AB AB" (28 pixels) breaks at the space into two lines, and the array
        // holds 2 at index 0 and 12, the width of "AB", at index 2.
        final short[] lines = font.layoutText("AB AB", 14, false);
        assertEquals(2, lines[0]);
        assertEquals(12, lines[2]);
        font.drawWrappedText(screen, "AB AB", lines, 100, 300, 0, -1, 0, -1, false);
        // The first line's glyphs cover y 300..307; the second starts at 300 + 8 + 2 = 310,
        // leaving 308 and 309 white.
        assertRow(100, 307, BLACK);
        assertRow(100, 308, WHITE);
        assertRow(100, 309, WHITE);
        assertRow(100, 310, BLACK);
        assertRow(106, 310, BLUE);
    }

    @Test
    public void aClipReplacesTheLastOneAndKeepsLaterTranslations() {
        // As Android does for an app: clip operations are checked against its target SDK.
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion",
                ClassParameter.from(int.class, RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion));
        screen.setColor(0xFF0000);
        // Only 10..14 by 10..14 of the 50x50 fill is drawn.
        screen.setClip(10, 10, 5, 5);
        screen.fillRect(0, 0, 50, 50);
        assertRow(9, 10, WHITE, RED);
        assertRow(14, 14, RED, WHITE);
        screen.setClip(0, 0, 800, 480);
        // The full-screen clip replaces the small one rather than narrowing it, so 0..4 by 0..4 is
        // drawn.
        screen.fillRect(0, 0, 5, 5);
        assertRow(4, 4, RED, WHITE);
        screen.translate(100, 100);
        screen.setClip(0, 0, 10, 10);
        // The clip set after the translation sits at 100..109, and the 20x20 fill is cut to it.
        screen.fillRect(0, 0, 20, 20);
        screen.translate(-100, -100);
        assertRow(99, 100, WHITE, RED);
        assertRow(109, 109, RED, WHITE);
        // 5,5 stays white because the second fill covered only 0..4.
        assertRow(5, 5, WHITE);
    }

    @Test
    public void anArcFillsOnlyItsSectorAndARoundedBoxIsFilled() {
        screen.setColor(0x0000FF);
        // The 40x40 box centres the circle at 120,120, and the sector from 0 to 90 degrees covers
        // the upper right quarter. So 125,110 is filled, while 125,130 below the centre and
        // 110,110 to its left stay white.
        screen.fillArc(100, 100, 40, 40, 0, 90);
        assertRow(125, 110, BLUE);
        assertRow(125, 130, WHITE);
        assertRow(110, 110, WHITE);
        screen.fillRoundRect(200, 100, 40, 20, 8, 8);
        // The centre of the 40x20 rounded box is filled.
        assertRow(220, 110, BLUE);
    }
}
