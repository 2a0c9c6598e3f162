/*
 * Launcher activity that writes the game's static configuration, checks free internal storage and
 * then takes one of two paths. With no space left, it shows a localized notice that cannot be
 * cancelled and whose button or back key exits the process, sets CanvasConfig.lowMemory and
 * completes base creation. Otherwise it completes base creation, measures the display, sets screen
 * flags for listed sizes, models or SDK levels, builds a ScreenLayout, calls
 * ScreenLayout.applyDisplay and finishes itself. onResume then blocks its thread for one second.
 */
package com.solsatra.android.GAND.GloftNV3M;

import app.activity.CanvasConfig;
import app.activity.GameActivity;
import app.graphics.Renderer;
import app.graphics.ScreenFlags;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.solsatra.android.wrapper.Config;
import com.solsatra.android.wrapper.GamePaths;
import com.solsatra.android.wrapper.ScreenLayout;

import java.net.URLEncoder;
import java.util.Locale;

public class Start extends GameActivity
{
  /**
   * Linear scan using exact string equality through compareTo; it stops at the first match and
   * returns false for an empty list.
   */
  private static boolean matchesAny(String value, String[] list)
  {
    boolean found = false;
    for (int i = 0; i < list.length; i++)
    {
      if (value.compareTo(list[i]) == 0)
      {
        found = true;
        break;
      }
    }
    return found;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    // Every static setting below is written before either super.onCreate call, so the values are
    // already in place on both paths.
    CanvasConfig.launcherActivity = this;
    CanvasConfig.keyRepeatEnabled = false;
    CanvasConfig.keyRepeatDelay = 250L;
    CanvasConfig.keyRepeatInterval = 175;
    CanvasConfig.keyRepeatStep = 10;
    CanvasConfig.keyRepeatOnTouch = false;
    CanvasConfig.swapSoftKeys = false;
    CanvasConfig.mapDpadToNumbers = false;
    CanvasConfig.mapQwertyKeys = false;
    Config.orientation = "landscape";
    Renderer.setScale(1.0F, 1.0F);
    // As written, both comparisons are made against the empty string, so both flags come out
    // false.
    Config.singleAxisAlign = "".compareTo("Single_axis_auto_align") == 0;
    Config.dualAxisAlign = "".compareTo("Multiple_axis_auto_align") == 0;
    Renderer.setFiltering(false);
    Renderer.setKeepAspect(true);
    Renderer.setLeftSoftKey(-7);
    Renderer.setRightSoftKey(-8);
    ScreenFlags.configure(false, false);
    CanvasConfig.useOpenGl = false;
    CanvasConfig.useMultiTouch = false;
    CanvasConfig.useAccelerometer = false;
    CanvasConfig.useCamera = false;
    CanvasConfig.useNetwork = false;
    CanvasConfig.useGps = false;
    CanvasConfig.useSound = true;
    CanvasConfig.useMusicStreaming = false;
    CanvasConfig.useBilling = false;
    Config.extraInfo = "";
    Config.hasQwerty = false;
    Config.keepScreenOn = false;
    CanvasConfig.useTracking = false;
    CanvasConfig.useGlLive = false;
    CanvasConfig.useIgp = true;
    Config.channelCode = "GAND";
    Config.isDemo = false;
    Config.isTrial = false;
    Config.revisionCode = "RF14";
    Config.buildFamily = "BFLL";
    Config.buildFamilyVariant = "BFL4";
    Config.isHdBuild = false;
    Config.isXlBuild = false;
    Config.wrapperVersion = "14.0";
    Config.enableWrapper = true;
    CanvasConfig.useAds = false;
    CanvasConfig.useNotifications = false;
    CanvasConfig.useSaveOnPause = true;
    CanvasConfig.igpCode = CanvasConfig.readMetaData(this, "GAME-IGP-CODE");
    CanvasConfig.VERSION = "101";
    CanvasConfig.versionName = "1.0.1";
    Config.defaultLanguage = 0;
    Config.debugKeys = false;
    Config.debugTouch = false;
    Config.debugLog = false;
    Config.useFullScreen = true;
    // Free space for the app's internal files directory; a value below 1 selects the low-storage
    // path.
    long availableSpace = GamePaths.getAvailableSpace(getFilesDir().getPath(), this);
    // languages and lowMemoryStrings are parallel arrays: row i holds the message and button
    // strings for code i, so both must keep their 18 entries in the same order. For example, "ES"
    // at index 4 picks the SP row.
    String[] languages = { "EN", "FR", "DE", "IT", "ES", "JA", "KO", "ZH", "BR", "PT", "RU", "PL", "TR", "AR", "TH", "ID",
      "VI", "ZT" };
    int[][] lowMemoryStrings = { { R.string.LOW_MEMORY_EN, R.string.LOW_MEMORY_OK_EN },
      { R.string.LOW_MEMORY_FR, R.string.LOW_MEMORY_OK_FR },
      { R.string.LOW_MEMORY_DE, R.string.LOW_MEMORY_OK_DE },
      { R.string.LOW_MEMORY_IT, R.string.LOW_MEMORY_OK_IT },
      { R.string.LOW_MEMORY_SP, R.string.LOW_MEMORY_OK_SP },
      { R.string.LOW_MEMORY_JP, R.string.LOW_MEMORY_OK_JP },
      { R.string.LOW_MEMORY_KR, R.string.LOW_MEMORY_OK_KR },
      { R.string.LOW_MEMORY_CN, R.string.LOW_MEMORY_OK_CN },
      { R.string.LOW_MEMORY_BR, R.string.LOW_MEMORY_OK_BR },
      { R.string.LOW_MEMORY_PT, R.string.LOW_MEMORY_OK_PT },
      { R.string.LOW_MEMORY_RU, R.string.LOW_MEMORY_OK_RU },
      { R.string.LOW_MEMORY_PL, R.string.LOW_MEMORY_OK_PL },
      { R.string.LOW_MEMORY_TR, R.string.LOW_MEMORY_OK_TR },
      { R.string.LOW_MEMORY_AR, R.string.LOW_MEMORY_OK_AR },
      { R.string.LOW_MEMORY_TH, R.string.LOW_MEMORY_OK_TH },
      { R.string.LOW_MEMORY_ID, R.string.LOW_MEMORY_OK_ID },
      { R.string.LOW_MEMORY_VI, R.string.LOW_MEMORY_OK_VI },
      { R.string.LOW_MEMORY_ZT, R.string.LOW_MEMORY_OK_ZT } };
    int enoughSpace;
    if (availableSpace < 1L)
    {
      // Not enough free storage: show a localized notice that exits the app
      Locale locale = Locale.getDefault();
      String language = "EN";
      try
      {
        // Locale language codes are lower case, so "fr" becomes "FR" and selects index 1; if
        // encoding throws, language stays "EN".
        language = URLEncoder.encode(locale.getLanguage(), "UTF-8").toUpperCase();
      }
      catch (Exception e)
      {
      }
      int index = 0;
      // An index of -1 marks no match and falls back to row 0, the EN strings.
      while (true)
      {
        if (index >= languages.length)
        {
          index = -1;
          break;
        }
        if (language.equals(languages[index]))
          break;
        index++;
      }
      if (index == -1)
        index = 0;
      try
      {
        // The message and button text come from the chosen row, and the button's listener exits
        // the process.
        AlertDialog dialog = new AlertDialog.Builder(this)
          .setPositiveButton(getString(lowMemoryStrings[index][1]), new ExitOnClickListener(this)).setMessage(getString(lowMemoryStrings[index][0]))
          .create();
        // The dialog can be neither cancelled nor dismissed by an outside touch, so the only ways
        // out are the button and the back key, and both exit. Any failure while building or
        // showing the dialog is swallowed.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new ExitOnKeyListener(this));
        dialog.show();
      }
      catch (Exception e)
      {
      }
      enoughSpace = 0;
    }
    else
    {
      enoughSpace = 1;
    }
    if (enoughSpace == 0)
    {
      // The flag is already set when super.onCreate runs.
      CanvasConfig.lowMemory = true;
      super.onCreate(bundle);
    }
    else
    {
      super.onCreate(bundle);
      Display realDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int realWidth = realDisplay.getWidth();
      int realHeight = realDisplay.getHeight();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      {
        Config.useRealSize = true;
        // Full physical size, including the system bars
        Point point = new Point();
        try
        {
          // On API 19 and later, getRealSize is called by reflection to fill point; if that call
          // throws, point stays 0 by 0 and both sizes become 0.
          Class.forName("android.view.Display").getDeclaredMethod("getRealSize", Point.class)
            .invoke(realDisplay, point);
        }
        catch (Exception e)
        {
        }
        realWidth = point.x;
        realHeight = point.y;
      }
      // "".split(",") yields a single empty string, so each check matches only an empty value. The
      // size and SDK strings are never empty, so those checks never reconfigure ScreenFlags. The
      // size is tested in both orientations.
      if (matchesAny(realWidth + "x" + realHeight, "".split(",")))
        ScreenFlags.configure(true, false);
      if (matchesAny(realHeight + "x" + realWidth, "".split(",")))
        ScreenFlags.configure(true, false);
      if (matchesAny(Build.MODEL, "".split(",")))
        ScreenFlags.configure(true, false);
      if (matchesAny("" + Build.VERSION.SDK_INT, "".split(",")))
        ScreenFlags.configure(true, false);
      CanvasConfig.gameStarted = true;
      ScreenLayout.multiScreen = true;
      // The 17-entry list runs from 0 to 400 in steps of 25, and each of the other two lists holds
      // one empty string.
      new ScreenLayout(this, 0.01F, "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400".split(","),
        "".split(","), "".split(","), "com.solsatra.android.GAND.GloftNV3M");
      ScreenLayout.applyDisplay(getPackageManager(), ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
      // Ends this launcher activity after applyDisplay has run, then clears Config.launchPending.
      finish();
      Config.launchPending = false;
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    // Sleeps for one second after the base resume on the thread that delivers onResume, which is
    // the main thread; an interrupt only ends the wait early.
    super.onResume();
    try
    {
      Thread.sleep(1000L);
    }
    catch (Exception e)
    {
    }
  }
}
