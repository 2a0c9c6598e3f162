/*
 * Fixed frame and panel sizes plus four area constants, each filled by a static method when the
 * interface is first initialized. midX copies LayoutMetrics.halfScreenWidth, so reading it forces
 * LayoutMetrics to initialize first; with the stock 800 pixel width it is 400.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

abstract interface FrameSizes
{
  public static final int frameWidth = initFrameWidth();
  public static final int midX = LayoutMetrics.halfScreenWidth;
  public static final int frameHeight = initFrameHeight();
  public static final int panelHeight = initPanelHeight();
  public static final int pixelArea1 = initPixelArea1();
  public static final int pixelArea2 = initPixelArea2();
  public static final int pixelArea3 = initPixelArea3();
  public static final int pixelArea4 = initPixelArea4();

  static int initFrameWidth()
  {
    return 802;
  }

  static int initFrameHeight()
  {
    return 175;
  }

  static int initPanelHeight()
  {
    return 278;
  }

  static int initPixelArea1()
  {
    return 23040;
  }

  static int initPixelArea2()
  {
    return 182272;
  }

  static int initPixelArea3()
  {
    return 25600;
  }

  static int initPixelArea4()
  {
    return 7680;
  }
}
