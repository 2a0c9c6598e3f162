/*
 * Layout coordinates and sizes, most of them derived from ScreenSize's width and height as
 * captured when this interface first initializes, so later writes to ScreenSize reach no field
 * here. Fields initialize in declaration order, so each may only read fields declared above it; a
 * field read before its own initializer has run is still zero. The method-initialized fields are
 * not compile-time constants, so readers get the values computed at run time.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

public abstract interface LayoutMetrics
{
  public static final int rowHeightA = initRowHeightA();
  public static final int rowHeightB = initRowHeightB();
  public static final int iconSize = initIconSize();
  public static final int iconSizeAlt = initIconSizeAlt();
  public static final int iconSizeLarge = iconSize + (iconSize >> 1);
  public static final int iconSizeSmall = iconSize - (iconSize >> 2);
  public static final int screenWidthRef = ScreenSize.screenWidth;
  public static final int screenHeightRef = ScreenSize.screenHeight;
  /**
   * With the stock size, 800 >> 1 gives 400 and 480 >> 1 gives 240.
   */
  public static final int halfScreenWidth = screenWidthRef >> 1;
  public static final int halfScreenHeight = screenHeightRef >> 1;
  public static final int titleY = initTitleY();
  public static final int panelY = initPanelY();
  /**
   * The reference is final, but the array's elements can still be written by any reader.
   */
  public static final int[] buttonXs = { 144, 288, 288 };
  public static final int columnCount = initColumnCount();
  public static final int listY = initListY();
  public static final int footerY = initFooterY();
  public static final int contentWidth = screenWidthRef;
  public static final int contentHeight = screenHeightRef;
  public static final int contentWidthAlt = contentWidth;
  public static final int contentHeightAlt = contentHeight;
  public static final int halfContentWidth = contentWidthAlt >> 1;
  public static final int halfContentHeight = contentHeightAlt >> 1;
  /**
   * With the stock size: leftMargin is 200, rightMargin is 730, topMargin is 400 - 300 = 100,
   * bottomMarginW is 680, and bottomMargin is 680 - 53 = 627.
   */
  public static final int leftMargin = halfScreenWidth - 200;
  public static final int rightMargin = screenWidthRef - 70;
  public static final int topMargin = halfScreenWidth - 300;
  public static final int bottomMarginW = screenWidthRef - 120;
  public static final int bottomMargin = bottomMarginW - 45 - 8;
  public static final int topMarginAlt = topMargin;
  /**
   * 480 - 15 = 465, which the three copies below share; barY is 480 - 260 = 220.
   */
  public static final int lowerBandY = screenHeightRef - 15;
  public static final int lowerBandY2 = lowerBandY;
  public static final int lowerBandY3 = lowerBandY;
  public static final int lowerBandY4 = lowerBandY;
  public static final int barY = screenHeightRef - 260;

  static int initRowHeightA()
  {
    return 18;
  }

  static int initRowHeightB()
  {
    return 18;
  }

  static int initIconSize()
  {
    return 55;
  }

  static int initIconSizeAlt()
  {
    return 55;
  }

  static int initTitleY()
  {
    return 113;
  }

  static int initPanelY()
  {
    return 284;
  }

  static int initColumnCount()
  {
    return 4;
  }

  static int initListY()
  {
    return 266;
  }

  /**
   * This works only because screenHeightRef is declared above footerY; with a height of 480 it
   * returns 440.
   */
  static int initFooterY()
  {
    return screenHeightRef - 40;
  }
}
