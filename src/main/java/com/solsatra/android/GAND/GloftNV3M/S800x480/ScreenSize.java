/*
 * Mutable screen width and height, 800 by 480, which LayoutMetrics copies once when it
 * initializes.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

final class ScreenSize
{
  public static int screenWidth = 800;
  public static int screenHeight = 480;
}
