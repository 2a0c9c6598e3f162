/*
 * Entry point that builds one shared GameLoop on the first startApp and initializes it once, then
 * resumes it on every start; pauseApp pauses it.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import app.activity.CanvasConfig;
import app.graphics.ScreenManager;

public class GloftNV3M extends CanvasConfig
{
  /**
   * Static, so later instances reuse the same loop. pauseApp expects startApp to have run first,
   * because only startApp assigns it.
   */
  private static GameLoop gameLoop;
  public static GloftNV3M instance = null;

  public GloftNV3M()
  {
    instance = this;
  }

  @Override
  public final void startApp()
  {
    if (gameLoop == null)
    {
      gameLoop = new GameLoop(this, ScreenManager.getInstance(this));
      gameLoop.initialize();
    }
    gameLoop.resume();
  }

  @Override
  public final void pauseApp()
  {
    gameLoop.pause();
  }
}
