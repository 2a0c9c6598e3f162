/*
 * Exercises Start, the activity that the launcher opens. With 255 blocks of free storage it starts
 * nothing and shows a notice in the device language, falling back to English; the notice cannot be
 * cancelled and exits from both its button and its key listener. With 256 blocks it hands off to
 * the 800x480 game activity in landscape and sets the data path and the canvas statics. The same
 * hand-off is checked on displays larger and smaller than the canvas, with the scale and centring
 * Start computes, and with both alignment flags on. The default locale is saved per test instance
 * and restored after each test because the notice tests change it.
 */
package com.solsatra.android.GAND.GloftNV3M;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Message;
import app.activity.CanvasConfig;
import app.graphics.Renderer;
import com.solsatra.android.wrapper.GamePaths;
import com.solsatra.android.wrapper.ScreenLayout;
import java.util.Locale;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartTest {
    /**
     * Saved before any test changes the JVM default, which other tests also rely on.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static AlertDialog lowStorageNotice(Locale deviceLocale) {
        Locale.setDefault(deviceLocale);
        // 255 blocks is one short of the 256, or 1 MiB at 4096 bytes each, that the hand-off test
        // uses.
        Device.freeStorage(255);
        Start start = Device.launch();
        // Below the threshold, Start starts no activity.
        assertNull(shadowOf(start).getNextStartedActivity());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void belowOneMegabyteTheNoticeShowsInTheDeviceLanguageAndOnlyExits() {
        AlertDialog notice = lowStorageNotice(Locale.FRENCH);
        assertTrue(notice.isShowing());
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Il n'y a pas assez d'espace"));
        assertEquals("Fermer", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Neither back nor a touch outside closes the notice.
        assertFalse(shadowOf(notice).isCancelable());
        assertFalse(shadowOf(notice).isCancelableOnTouchOutside());
        Object alert = ReflectionHelpers.getField(notice, "mAlert");
        // The positive button's listener is the obj of the message that the dialog's controller
        // keeps for it.
        Message positive = ReflectionHelpers.getField(alert, "mButtonPositiveMessage");
        assertTrue(positive.obj instanceof ExitOnClickListener);
        assertTrue(ReflectionHelpers.getField(notice, "mOnKeyListener") instanceof ExitOnKeyListener);
    }

    @Test
    public void aLanguageTheListLacksGetsTheEnglishNotice() {
        // Dutch is not in the list, so the English text is used.
        AlertDialog notice = lowStorageNotice(new Locale("nl"));
        assertEquals("Close", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("There is not enough free storage"));
    }

    @Test
    public void enoughStorageHandsOffToTheModuleThatFitsTheDisplay() {
        Device.freeStorage(256);
        Start start = Device.launch();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals("com.solsatra.android.GAND.GloftNV3M.S800x480.GloftNV3M", next.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getIntExtra("SCREEN_ORIENTATION", -1));
        assertTrue(start.isFinishing());
        assertEquals("800x480/", GamePaths.resolutionPath);
        assertEquals(800, CanvasConfig.canvasWidth);
        assertEquals(480, CanvasConfig.canvasHeight);
        // An 800x480 display fits the data exactly, so the scale is 1 and there is no offset.
        assertEquals(1.0f, Renderer.scaleX, 0f);
        assertEquals(1.0f, Renderer.scaleY, 0f);
        assertEquals(0, Renderer.viewportX);
        assertEquals(0, Renderer.viewportY);
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-mdpi")
    public void aLargerDisplayScalesTheModuleUpAndCentresIt() {
        Device.freeStorage(256);
        Device.launch();
        // 1280/800 = 1.6 and 720/480 = 1.5; the smaller factor is used on both axes.
        assertEquals(1.5f, Renderer.scaleX, 0f);
        assertEquals(1.5f, Renderer.scaleY, 0f);
        // 800 x 1.5 = 1200 leaves 80 pixels across, split to 40 on each side.
        assertEquals(40, Renderer.viewportX);
        assertEquals(0, Renderer.viewportY);
        assertEquals(800, Renderer.canvasWidth);
        assertTrue(Renderer.scaled);
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void aDisplaySmallerThanTheDataStillGetsTheModule() {
        Device.freeStorage(256);
        Start start = Device.launch();
        assertEquals("com.solsatra.android.GAND.GloftNV3M.S800x480.GloftNV3M", shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // 470/800 = 0.5875 is smaller than 320/480, about 0.667, so it is used.
        assertEquals(0.5875f, Renderer.scaleX, 1e-4f);
        assertEquals(0.5875f, Renderer.scaleY, 1e-4f);
        assertEquals(0, Renderer.viewportX);
        // 480 x 0.5875 = 282 leaves 38 of the 320 rows, so the offset is 19.
        assertEquals(19, Renderer.viewportY);
    }

    @Test
    @Config(qualifiers = "w791dp-h480dp-land-mdpi")
    public void withBothAlignmentsADisplayOnlyTheDualTableListsStillGetsTheModule() {
        Device.freeStorage(256);
        Start start = Device.launch();
        // The first hand-off is consumed so that the next read sees only the one from
        // applyDisplay.
        shadowOf(start).getNextStartedActivity();
        com.solsatra.android.wrapper.Config.singleAxisAlign = true;
        com.solsatra.android.wrapper.Config.dualAxisAlign = true;
        try {
            ScreenLayout.applyDisplay(start.getPackageManager(), start.getWindowManager().getDefaultDisplay());
        } finally {
            // The flags are static, so they are reset even if applyDisplay throws, keeping other
            // tests unaffected.
            com.solsatra.android.wrapper.Config.singleAxisAlign = false;
            com.solsatra.android.wrapper.Config.dualAxisAlign = false;
        }
        assertEquals("com.solsatra.android.GAND.GloftNV3M.S800x480.GloftNV3M", shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
