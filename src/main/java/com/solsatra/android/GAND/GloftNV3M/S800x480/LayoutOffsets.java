/*
 * Derived screen positions, each an offset from LayoutMetrics' captured width and height. Their
 * first use therefore initializes LayoutMetrics, which reads ScreenSize. Several fields only copy
 * another field (leftCopy, leftPanelTop, widthCopy, rightButtonCenterY, edgeButtonCenterY,
 * cornerLeft's use of edgeRight), so each must stay declared after its source or it would read
 * zero. initFlag is set by a method that always returns true.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

interface LayoutOffsets
{
  /**
   * At 800x480: dialogLeft is 800 - 165 + 60 = 695, dialogTop is 480 - 220 + 60 = 320, buttonLeft
   * is 680 and buttonTop is 155.
   */
  public static final int dialogLeft = LayoutMetrics.screenWidthRef - 140 - 25 + 60;
  public static final int dialogTop = LayoutMetrics.screenHeightRef - 70 - 150 + 60;
  public static final int buttonLeft = LayoutMetrics.screenWidthRef - 110 - 10;
  public static final int buttonTop = LayoutMetrics.screenHeightRef - 275 - 50;
  /**
   * 800 - 220 - 20 = 560. smallButtonTop is 480 - 55 - 20 = 405.
   */
  public static final int smallButtonLeft = LayoutMetrics.screenWidthRef - 220 - 20;
  public static final int smallButtonTop = LayoutMetrics.screenHeightRef - 55 - 20;
  /**
   * edgeRight is 792 and edgeBottom is 470; centerLeftOffset is 400 - 176 = 224; halfHeightPlus is
   * 240 + 99 = 339.
   */
  public static final int edgeRight = LayoutMetrics.screenWidthRef - 8;
  public static final int edgeBottom = LayoutMetrics.screenHeightRef - 10;
  public static final int centerLeftOffset = (LayoutMetrics.screenWidthRef >> 1) - 176;
  public static final int halfHeight = LayoutMetrics.screenHeightRef >> 1;
  public static final int centerBoxLeft = centerLeftOffset;
  public static final int halfHeightPlus = halfHeight + 99;
  public static final int leftPanelBottom = edgeBottom;
  public static final int leftCopy = buttonLeft;
  public static final int leftPanelTop = buttonTop;
  /**
   * Copies LayoutMetrics.bottomMarginW, 680, instead of recomputing it.
   */
  public static final int widthCopy = LayoutMetrics.bottomMarginW;
  public static final int halfWidth = LayoutMetrics.screenWidthRef >> 1;
  /**
   * lowerY is 390; centerOffset (320) and centerRightOffset (480) sit 80 pixels on either side of
   * the 400 midline, and bottomOffset is 420.
   */
  public static final int lowerY = LayoutMetrics.screenHeightRef - 90;
  public static final int centerOffset = (LayoutMetrics.screenWidthRef >> 1) - 80;
  public static final int bottomOffset = LayoutMetrics.screenHeightRef - 60;
  public static final int centerRightOffset = (LayoutMetrics.screenWidthRef >> 1) + 80;
  public static final int rightButtonCenterY = bottomOffset;
  public static final int halfWidthW = LayoutMetrics.screenWidthRef >> 1;
  /**
   * lowerEdge is 408 and rightEdge is 760.
   */
  public static final int lowerEdge = LayoutMetrics.screenHeightRef - 72;
  public static final int halfHeightY = LayoutMetrics.screenHeightRef >> 1;
  public static final int rightEdge = LayoutMetrics.screenWidthRef - 40;
  public static final int edgeButtonCenterY = halfHeightY;
  public static final int rightPanelLeft = LayoutMetrics.screenWidthRef >> 1;
  public static final int halfHeightT = LayoutMetrics.screenHeightRef >> 1;
  public static final int fullWidth = LayoutMetrics.screenWidthRef;
  public static final int fullHeight = LayoutMetrics.screenHeightRef;
  /**
   * 400 - 55 = 345, the left edge of a 110 wide box centred horizontally; bottomNarrow is 480 -
   * 110 = 370.
   */
  public static final int leftNarrow = (LayoutMetrics.screenWidthRef >> 1) - 55;
  public static final int bottomNarrow = LayoutMetrics.screenHeightRef - 110;
  /**
   * 240 - 55 = 185, the top of a 110 box centred vertically.
   */
  public static final int centerTop = (LayoutMetrics.screenHeightRef >> 1) - 55;
  /**
   * 800 - 792 = 8, edgeRight's margin mirrored to the left edge.
   */
  public static final int cornerLeft = LayoutMetrics.screenWidthRef - edgeRight;
  public static final boolean initFlag = checkInit();

  static boolean checkInit()
  {
    return true;
  }
}
