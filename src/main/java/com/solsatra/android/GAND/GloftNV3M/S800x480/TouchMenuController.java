/*
 * Turns raw touch coordinates into key press and release calls on the game loop, using a touch
 * layout chosen by the current screen id. The static setPointerPress, setPointerDrag and
 * setPointerRelease store the latest point with a mode of 2, 0 or 1 and forward it to InputSink;
 * once per frame update() rebuilds the layout when GameLoop.screenId changes or requestRefresh was
 * called, then hit-tests the stored point. Three tables are tested: the hitRects slots filled by
 * addButton, the 17-row buttons table filled by setButton and addRect, and the key-sorted
 * itemRects entries that hold the dial on screen 20. Most hits become a notifyKeyDown, at once or
 * after a counted delay, with the matching notifyKeyUp queued for a later update. Both notify
 * helpers go through the static gameLoop set by the constructor, so getInstance must run before
 * any input is dispatched.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

public final class TouchMenuController {
   /**
    * Used by the static notifyKeyDown and notifyKeyUp, which is why it is static even though only
    * the constructor assigns it.
    */
   private static GameLoop gameLoop;
   /**
    * Primary pointer position from the last press, drag or release, or -9999 for both after
    * resetPointer; pointerMode holds the matching event value.
    */
   private static int pointerX;
   private static int pointerY;
   /**
    * Second pointer set, used in place of the primary one only while useAltPointer is non-zero and
    * GameLoop.screenId is 20; processPointer, updatePointer and the second input pass in update
    * all apply that same test.
    */
   private static int altPointerX;
   private static int altPointerY;
   private static int altPointerMode;
   private static TouchMenuController instance;
   /**
    * Index of the hitRects slot picked by the last press or drag, or -1. A release dispatches only
    * if it lands on this same slot, and resetBuffer or a pointer value of -1 clears it.
    */
   public static int selectedIndex;
   public static int useAltPointer;
   /**
    * Static, though the delay it guards lives in instance fields such as pendingKind and
    * pendingFrames; while it is true update() only counts the delay down and skips layout and hit
    * testing for that call.
    */
   static boolean hasPending = false;
   /**
    * Set through setFlags by the layouts; layoutOverlay reads both flags to place or disable
    * buttons rows 12 and 13.
    */
   public static boolean leftPanelVisible = false;
   public static boolean rightPanelVisible = false;
   private static boolean pendingRefresh = false;
   /**
    * Also positions the screen 20 dial entry, whose top is layoutBase - 128, so that the entry's
    * centre lands on dialCenterY.
    */
   private static int layoutBase = 315;
   /**
    * Twelve dial keys read as dialKeys[base + band]: computeHotKey picks base 0, 3, 6 or 9 from
    * the quadrant of the touch and band 0, 1 or 2 from how steep it is, so each quadrant owns
    * three consecutive entries.
    */
   private static int[] dialKeys = new int[]{54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
   private static int dialCenterY = layoutBase + 57;
   /**
    * True only after the screen 20 layout has placed the dial entry; every screen change sets it
    * back to false, and both the dial tracking at the end of update and commitHot do nothing while
    * it is false.
    */
   private static boolean dialActive = false;
   /**
    * Dial key currently held down, or -1; prevHotKey keeps the last key actually sent to
    * keyPressed so that moving to another sector can release it first.
    */
   public static int hotKey = -1;
   private static int prevHotKey = -1;
   /**
    * -1 until the screen 20 dial is set up, which sets it to 0; the live dial tracking in update
    * runs only while it is 0.
    */
   private static int hotState = -1;
   /**
    * -1 means no pending event; setPointerPress stores 2, setPointerDrag 0 and setPointerRelease
    * 1, and handleTouch, hitTest and handleDrag branch on these values.
    */
   private static int pointerMode = -1;
   /**
    * Number of filled hitRects slots, from 0 to 20; addButton raises it and resetBuffer sets it
    * back to 0.
    */
   private int bufferCount;
   /**
    * Screen id seen by the previous update; the constructor's -1 makes the first update treat any
    * screen id other than -1 as a change. lastSubState and lastExtra are reset to -1 alongside it
    * and so never alter the change test.
    */
   private int lastState;
   private int lastSubState;
   private int lastExtra;
   private boolean stateChanged;
   /**
    * One flag per buttons row 0 to 13, set by queueKeyUp; update() sends notifyKeyUp for each set
    * row on the next update without a pending delay and then clears it.
    */
   private boolean[] itemPressed;
   private boolean anyPressed;
   /**
    * Counts down once per update while hasPending is set; pendingKind 1 then fires buttons row
    * pendingIndex, and pendingKind 2 fires savedKey taken from a hit slot.
    */
   private int pendingFrames;
   private int pendingKind;
   /**
    * True only inside the two input passes at the end of update; while it is false hitTest returns
    * -1 and handleTouch and handleDrag ignore the point, though handleTouch still counts down the
    * press highlight.
    */
   private boolean inputPhase;
   /**
    * The per-screen cases probe input only while this is negative; resetPointer sets it to -1 and
    * update() decrements it on updates without a screen change while it is 0 or more.
    */
   private int delayCounter;
   /**
    * Set by requestRefresh; makes the current screen's case rebuild its layout on the next update
    * even though the screen id is unchanged, and that case clears it.
    */
   private boolean forceRefresh;
   /**
    * One row per control, eight ints each: x, y, width, height, key, state, type, delay. State 0
    * is disabled, 1 idle and 2 held; type 0, 1 or 2 selects the handleTouch branch; a delay above
    * 0 defers the press by that many extra updates. Only the key column survives resetButtons.
    */
   public int[][] buttons = new int[][]{{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0}, {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0}, {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0}, {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0}, {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, 9999, 0, 0, 0}, {-1, -1, -1, -1, 9998, 0, 0, 0}, {-1, -1, -1, -1, 9997, 0, 0, 0}};
   private int pendingIndex;
   private int pendingState;
   private int pendingSteps;
   /**
    * Row of buttons briefly shown as pressed after markPressed; isButtonActive reports it while
    * lastPressedTimer is positive.
    */
   private int lastPressedIndex;
   private int lastPressedTimer;
   /**
    * Twenty slots of five ints (x, y, width, height, key) filled in order by addButton; hitTest
    * scans from slot 0, so an earlier slot wins where rectangles overlap.
    */
   private int[] hitRects;
   /**
    * Set to 1 by layoutShifted and layoutBanner and cleared by resetBuffer, so the deferral
    * applies only while the layout that set it is in place.
    */
   private int selectDelay;
   private int savedKey;
   /**
    * Up to twenty entries of six ints: key, x, y, width, height, flags. A clear flag bit 1 marks a
    * slot the screen 20 setup may reuse, handleDrag only tests entries with bits 1 and 2 both set,
    * and bit 4 marks the entry under the pointer.
    */
   private int[] itemRects;
   private int itemCount;
   /**
    * Last event value handled by handleDrag, -9999 before the first; it only serves to skip
    * repeating the flag clearing for consecutive -1 values.
    */
   private int dragMode;
   private int touchX;
   private int touchY;
   /**
    * -9999 means no drag is under way; the first touch that lands on an item sets the origin,
    * later touches update the deltas, and a release resets the deltas to -9999.
    */
   private int dragOriginY;
   private int dragOriginX;
   private int dragDeltaX;
   private int dragDeltaY;
   /**
    * Item entry under the pointer after the latest handleDrag, or -1; the per-screen cases compare
    * it with lastIndex to notice when the touched entry changes.
    */
   private int currentIndex;
   private int lastIndex;
   /**
    * Key of the item entry released over in the latest handleDrag, or -1; the per-screen cases
    * call commitHot when it is set and then clear it.
    */
   private int releasedKey;

   /**
    * Private so that only getInstance creates the object; -9999 throughout marks a coordinate or
    * drag value as unset.
    */
   private TouchMenuController(GameLoop loop) {
      this.lastState = -1;
      this.lastSubState = -1;
      this.lastExtra = -1;
      this.stateChanged = true;
      this.itemPressed = new boolean[14];
      this.anyPressed = false;
      this.pendingFrames = -1;
      this.pendingKind = 0;
      this.inputPhase = false;
      this.delayCounter = 0;
      this.forceRefresh = false;
      this.pendingIndex = -1;
      this.pendingState = -1;
      this.pendingSteps = 0;
      this.lastPressedIndex = -1;
      this.lastPressedTimer = 0;
      this.hitRects = new int[100];
      this.selectDelay = 0;
      this.savedKey = 0;
      this.itemRects = new int[120];
      this.itemCount = 0;
      this.dragMode = -9999;
      this.touchX = -9999;
      this.touchY = -9999;
      this.dragOriginY = -9999;
      this.dragOriginX = -9999;
      this.dragDeltaX = -9999;
      this.dragDeltaY = -9999;
      this.currentIndex = -1;
      this.lastIndex = -1;
      this.releasedKey = -1;
      // Because getInstance runs this constructor only once, the loop passed to any later
      // getInstance call is ignored.
      gameLoop = loop;
      pointerX = -9999;
      pointerY = -9999;
   }

   /**
    * Forwards to GameLoop.rebuildScreen, which update() also calls on every screen change.
    */
   public static void resetGame() {
      GameLoop.rebuildScreen();
   }

   /**
    * Mirrors each GameLoop button rectangle into a hit slot with key 53 and shows only the right
    * panel; buttons past the twentieth get no slot because addButton drops them.
    */
   private void layoutDefault() {
      this.resetBuffer();
      setFlags(false, true);

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         // Debug text, built and discarded.
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
      }

   }

   private static int[] packPoint(int x, int y) {
      return new int[]{x, y};
   }

   /**
    * With GameLoop.changed set only both panels are shown; otherwise each button whose flag word
    * has its top bit set is left out, so slot numbers skip hidden buttons: with button 1 hidden,
    * button 2 lands in slot 1.
    */
   private void layoutWithDisabled() {
      this.resetBuffer();
      if(GameLoop.changed) {
         setFlags(true, true);
      } else {
         for(int i = 0; i < GameLoop.buttonCount; ++i) {
            if((GameLoop.buttonFlags[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               StringBuffer log = new StringBuffer(" i= ");
               log.append(i);
               log.append(" x= ");
               log.append(GameLoop.buttonRects[i][0]);
               log.append(" y= ");
               log.append(GameLoop.buttonRects[i][1]);
               log.append(" w= ");
               log.append(GameLoop.buttonRects[i][2]);
               log.append(" h= ");
               log.append(GameLoop.buttonRects[i][3]);
               log.toString();
               this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
            }
         }

         setFlags(false, true);
      }

   }

   /**
    * Same mirroring, except that on screen 17 with fewer than seven buttons every rectangle moves
    * down 44 pixels; row 7 is then placed in the bottom-right corner whatever GameLoop.changed
    * says.
    */
   private void layoutMenu() {
      this.resetBuffer();
      if(GameLoop.changed) {
         setFlags(true, true);
      } else {
         for(int i = 0; i < GameLoop.buttonCount; ++i) {
            StringBuffer log = new StringBuffer(" i= ");
            log.append(i);
            log.append(" x= ");
            log.append(GameLoop.buttonRects[i][0]);
            log.append(" y= ");
            log.append(GameLoop.buttonRects[i][1]);
            log.append(" w= ");
            log.append(GameLoop.buttonRects[i][2]);
            log.append(" h= ");
            log.append(GameLoop.buttonRects[i][3]);
            log.toString();
            if(GameLoop.screenId == 17 && GameLoop.buttonCount < 7) {
               this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1] + 44, GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
            } else {
               this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
            }
         }
      }

      int[] bounds = new int[4];
      // The next two lines treat bounds as left, top, right and bottom and turn it into a width
      // and height.
      GameLoop.sprites[1].measureBounds(bounds, 92, 0, 0, 0, 0);
      bounds[2] -= bounds[0];
      bounds[3] -= bounds[1];
      // Example: width 50 and height 30 give a 55 by 45 box at edgeRight - 55, edgeBottom - 45, so
      // its right and bottom sides sit on edgeRight and edgeBottom.
      addRect(7, LayoutOffsets.edgeRight - bounds[2] - 5, LayoutOffsets.edgeBottom - bounds[3] - 15, bounds[2] + 5, bounds[3] + 15);
   }

   /**
    * Copies every button rectangle without touching the panel flags, so they keep whatever the
    * screen change or an earlier layout set.
    */
   private void layoutList() {
      this.resetBuffer();

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
      }

   }

   private void layoutShifted() {
      this.resetBuffer();
      setFlags(false, true);

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         // Every rectangle is moved down 36 pixels. selectDelay 1 then delays the selection by
         // two frames.
         this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1] + 36, GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
      }

      this.selectDelay = 1;
   }

   /**
    * Places buttons rows 0 to 9 as two rows of five 140 by 100 boxes unless GameLoop.changed is
    * set; it does not call resetBuffer, so existing hit slots stay in place.
    */
   private void layoutGrid() {
      int i = 0;
      if(GameLoop.subScreenId == 13) {
         setFlags(false, true);
      }

      if(!GameLoop.changed) {
         for(; i < 10; ++i) {
            if(i < 5) {
               // The spare width is split into six equal gaps, one before each box and one after
               // the last. With screenWidthRef 800 the gap is 100 / 6 = 16, so box 0 starts at 16
               // and box 4 at 4 * 140 + 5 * 16 = 640; the top row ends 10 pixels above
               // halfScreenHeight and the bottom row starts 10 below it.
               this.addRect(i, i * 140 + (LayoutMetrics.screenWidthRef - 700) / 6 * (i + 1), LayoutMetrics.halfScreenHeight - 100 - 10, 140, 100);
            } else {
               this.addRect(i, (i - 5) * 140 + (LayoutMetrics.screenWidthRef - 700) / 6 * (i - 5 + 1), LayoutMetrics.halfScreenHeight + 10, 140, 100);
            }
         }
      }

   }

   /**
    * Copies every button rectangle unless GameLoop.changed is set, in which case both panels are
    * shown instead.
    */
   private void layoutAll() {
      this.resetBuffer();
      if(GameLoop.changed) {
         setFlags(true, true);
      } else {
         for(int i = 0; i < GameLoop.buttonCount; ++i) {
            this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
         }
      }

   }

   /**
    * Creates the single instance on first use; the loop argument only matters on that first call.
    */
   public static TouchMenuController getInstance(GameLoop loop) {
      if(instance == null) {
         instance = new TouchMenuController(loop);
      }

      return instance;
   }

   /**
    * Marks for a later notifyKeyUp the first row 0 to 13 of buttons whose key column equals key.
    * Rows 14 to 16 are never searched and a key with no matching row queues nothing; key 53 from
    * the hit slots finds row 5, and -6 finds row 12.
    */
   private void queueKeyUp(int key) {
      for(int i = 0; i < 14; ++i) {
         if(this.buttons[i][4] == key) {
            this.anyPressed = true;
            this.itemPressed[i] = true;
            break;
         }
      }

   }

   /**
    * Enables a buttons row as type 1 while leaving its key and delay columns as they are, so a
    * delay set earlier on that row still applies.
    */
   private void addRect(int id, int x, int y, int w, int h) {
      this.setButton(id, x, y, w, h, 1);
   }

   /**
    * Runs hitTest on whichever pointer the screen 20 alternate-pointer test selects and returns
    * the hit slot or -1.
    */
   private int processPointer() {
      int result;
      if(useAltPointer != 0 && GameLoop.screenId == 20) {
         result = this.hitTest(altPointerX, altPointerY, altPointerMode);
      } else {
         result = this.hitTest(pointerX, pointerY, pointerMode);
      }

      return result;
   }

   /**
    * Copies every button rectangle, ignoring the hidden-button flags, and then shows only the
    * right panel.
    */
   private void layoutRows() {
      this.resetBuffer();

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
      }

      setFlags(false, true);
   }

   /**
    * With GameLoop.changed set and mode2 zero the whole screen becomes one hit slot with key -6
    * instead of 53, and with mode2 non-zero only the panels are shown; otherwise the rectangles
    * are copied and selectDelay 1 defers each confirmed release.
    */
   private void layoutBanner() {
      this.resetBuffer();
      if(GameLoop.changed) {
         if(GameLoop.mode2 != 0) {
            setFlags(true, true);
         } else {
            this.addButton(0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight, -6);
         }
      } else {
         for(int i = 0; i < GameLoop.buttonCount; ++i) {
            StringBuffer log = new StringBuffer(" i= ");
            log.append(i);
            log.append(" x= ");
            log.append(GameLoop.buttonRects[i][0]);
            log.append(" y= ");
            log.append(GameLoop.buttonRects[i][1]);
            log.append(" w= ");
            log.append(GameLoop.buttonRects[i][2]);
            log.append(" h= ");
            log.append(GameLoop.buttonRects[i][3]);
            log.toString();
            this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
         }

         this.selectDelay = 1;
         setFlags(false, true);
      }

   }

   /**
    * Buttons are paged four at a time: the flag index is pageIndex * 4 + i while the rectangle is
    * buttonRects[i]. Example: pageIndex 1 and buttonCount 6 test flags 4 and 5 and use rectangles
    * 0 and 1. Rows 4 and 6 are then added as 80 by 80 boxes centred on the two offset points.
    */
   private void layoutSplit() {
      this.resetBuffer();
      if(GameLoop.changed) {
         setFlags(true, true);
      } else {
         setFlags(false, true);

         for(int i = 0; (GameLoop.pageIndex << 2) + i < GameLoop.buttonCount; ++i) {
            if((GameLoop.buttonFlags[(GameLoop.pageIndex << 2) + i] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
               this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
            }
         }

         this.addRect(4, LayoutOffsets.centerOffset - 40, LayoutOffsets.bottomOffset - 40, 80, 80);
         this.addRect(6, LayoutOffsets.centerRightOffset - 40, LayoutOffsets.rightButtonCenterY - 40, 80, 80);
      }

   }

   /**
    * Like layoutWithDisabled without the GameLoop.changed branch: buttons whose top flag bit is
    * set get no hit slot, and the right panel is always shown.
    */
   private void layoutSimple() {
      this.resetBuffer();

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         if((GameLoop.buttonFlags[i] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
         }
      }

      setFlags(false, true);
   }

   // Maps the touch offset from the dial centre to a key code by quadrant and slope.
   private int computeHotKey() {
      // dialCenterY is set once, when the class loads, from the starting layoutBase: 315 + 57 =
      // 372. Changing layoutBase later does not move the dial centre.
      int dy = this.touchY - dialCenterY;
      // 105 is the dial centre x; together with dialCenterY it is the centre of the 370-pixel dial
      // entry that screen 20 places at x -80.
      int dx = this.touchX - 105;
      int base = 0;
      int num;
      int den;
      // Each quadrant's num and den are chosen so that dialKeys indices 0 to 11 walk once around
      // the centre: base 0 starts on the positive x axis and reaches the positive y axis at band
      // 2, base 3 continues from there to the negative x axis, base 6 to the negative y axis, and
      // base 9 back to the start.
      if(dx < 0 && dy < 0) {
         base = 6;
         num = -dy;
         den = -dx;
      } else if(dx < 0) {
         base = 3;
         num = -dx;
         den = dy;
      } else if(dy < 0) {
         base = 9;
         num = dx;
         den = -dy;
      } else {
         num = dy;
         den = dx;
      }

      int result;
      // Touches within 20 pixels of the centre on both axes are a dead zone returning -9999, which
      // callers ignore because it is negative.
      if(den < 20 && num < 20) {
         result = -9999;
      } else if(den != 0) {
         // ratio is num / den in 1/256 units and squared is its square in the same units, so the
         // bands split near 25 and 65 degrees from the starting axis. Example: dx 100, dy 30 gives
         // ratio 76 and squared 22, band 0; dx 100, dy 100 gives 256 and 256, band 1.
         int ratio = (num << 8) / den;
         // For very steep touches ratio * ratio passes the int range, so it is squared in long.
         long squared = (long)ratio * ratio >> 8;
         if(squared <= 54) {
            result = dialKeys[base];
         } else if(squared <= 1200) {
            result = dialKeys[base + 1];
         } else {
            result = dialKeys[base + 2];
         }
      } else {
         // den is 0 here only when num is at least 20, a touch straight along the far axis, so
         // band 2 applies; dx -30, dy 0 picks base 3 and returns dialKeys[5].
         result = dialKeys[base + 2];
      }

      return result;
   }

   /**
    * Remaps the three special keys of rows 14 to 16 only on screen 20: 9999 becomes 51 or 49
    * depending on isSoundOn, 9998 becomes 48, and 9997 raises Settings.exitRequested but is still
    * passed on unchanged.
    */
   private static void notifyKeyUp(int key) {
      int code = key;
      if(GameLoop.screenId == 20) {
         if(key == 9999) {
            if(GameLoop.menuHelper.isSoundOn()) {
               code = 51;
            } else {
               code = 49;
            }
         } else if(key == 9998) {
            code = 48;
         } else if(key == 9997) {
            Settings.exitRequested = true;
         }
      }

      gameLoop.keyReleased(code);
   }

   /**
    * Appends a slot while fewer than twenty are filled; further calls are ignored without notice.
    */
   private void addButton(int x, int y, int w, int h, int key) {
      if(this.bufferCount < 20) {
         int base = this.bufferCount * 5;
         this.hitRects[base] = x;
         this.hitRects[base + 1] = y;
         this.hitRects[base + 2] = w;
         this.hitRects[base + 3] = h;
         this.hitRects[base + 4] = key;
         this.bufferCount++;
      }

   }

   /**
    * Writes the rectangle, sets the row to idle state 1 and stores its type; the key and delay
    * columns are left alone.
    */
   private void setButton(int index, int x, int y, int width, int height, int type) {
      this.buttons[index][0] = x;
      this.buttons[index][1] = y;
      this.buttons[index][2] = width;
      this.buttons[index][3] = height;
      this.buttons[index][5] = 1;
      this.buttons[index][6] = type;
   }

   private static void setFlags(boolean left, boolean right) {
      leftPanelVisible = left;
      rightPanelVisible = right;
   }

   /**
    * The timer counts down once per call, so the lastPressedIndex highlight set by markPressed
    * lasts only until the next call.
    */
   private void handleTouch(int x, int y, int mode) {
      if(this.lastPressedTimer > 0) {
         --this.lastPressedTimer;
         if(this.lastPressedTimer == 0) {
            this.lastPressedIndex = -1;
         }
      }

      if(this.inputPhase) {
         if(mode == -1) {
            selectedIndex = -1;
         } else {
            boolean found = false;

            // Rows are scanned from the highest index down and found blocks later matches, so
            // where rows overlap the higher index takes the event, and lower rows under the same
            // point go through their miss branch.
            for(int i = this.buttons.length - 1; i >= 0; --i) {
               int type = this.buttons[i][6];
               boolean enabled;
               // State 0 rows are skipped entirely, so clearButton takes a row out of hit testing
               // without touching its rectangle.
               if(this.buttons[i][5] > 0) {
                  enabled = true;
               } else {
                  enabled = false;
               }

               if(enabled) {
                  switch(type) {
                  case 0:
                     // Bounds are inclusive on all four sides here, unlike hitTest, which excludes
                     // the right and bottom edges.
                     if(!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        if(mode == 1) {
                           // Type 0 sends notifyKeyDown once when it first enters state 2, and
                           // notifyKeyUp when value 1 arrives over it. Setting mode to -1 keeps
                           // the remaining lower buttons from reacting to the same event.
                           notifyKeyUp(this.buttons[i][4]);
                           this.buttons[i][5] = 1;
                           resetPointer();
                           found = true;
                           mode = -1;
                        } else if(mode == 2 || mode == 0) {
                           if(this.buttons[i][5] != 2) {
                              notifyKeyDown(this.buttons[i][4]);
                           }

                           this.markPressed(i);
                           this.buttons[i][5] = 2;
                           found = true;
                        } else {
                           found = true;
                        }
                     } else {
                        // Sliding off a held type 0 button still sends notifyKeyUp, so every
                        // notifyKeyDown it sent gets a matching notifyKeyUp.
                        if(this.buttons[i][5] == 2) {
                           notifyKeyUp(this.buttons[i][4]);
                        }

                        this.buttons[i][5] = 1;
                     }
                     continue;
                  // Type 1 fires on release over the row and press or drag only highlights it. The
                  // release fires whether or not the press began on this row, while a press that
                  // slides off and is released elsewhere sends nothing, because the miss branch
                  // returns the row to idle.
                  case 1:
                     if(!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        if(mode == 1) {
                           // A positive column 7 turns the button into a delayed one. update()
                           // fires it after column 7 + 1 frames, and pendingSteps 7 requests all
                           // three follow-up steps there.
                           if(this.buttons[i][7] > 0) {
                              hasPending = true;
                              this.pendingKind = 1;
                              this.pendingFrames = this.buttons[i][7];
                              this.pendingIndex = i;
                              this.pendingState = 1;
                              this.pendingSteps = 7;
                              found = true;
                           } else {
                              notifyKeyDown(this.buttons[i][4]);
                              resetPointer();
                              this.buttons[i][5] = 1;
                              this.queueKeyUp(this.buttons[i][4]);
                              this.markPressed(i);
                              found = true;
                           }
                        } else if(mode == 2 || mode == 0) {
                           this.markPressed(i);
                           this.buttons[i][5] = 2;
                           found = true;
                        } else {
                           found = true;
                        }
                     } else {
                        this.buttons[i][5] = 1;
                     }
                     continue;
                  // Type 2 fires on the press itself. The branch below then sets the row to held,
                  // so a delayed type 2 press shows as held until update restores pendingState 1.
                  case 2:
                     if(!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                        if(mode == 2) {
                           if(this.buttons[i][7] > 0) {
                              hasPending = true;
                              this.pendingKind = 1;
                              this.pendingFrames = this.buttons[i][7];
                              this.pendingIndex = i;
                              this.pendingState = 1;
                              this.pendingSteps = 7;
                           } else {
                              notifyKeyDown(this.buttons[i][4]);
                              resetPointer();
                              this.queueKeyUp(this.buttons[i][4]);
                              this.buttons[i][5] = 1;
                           }
                        }

                        if(mode == 2 || mode == 0) {
                           this.markPressed(i);
                           this.buttons[i][5] = 2;
                           found = true;
                        } else {
                           found = true;
                        }
                     } else {
                        this.buttons[i][5] = 1;
                     }
                  }
               }
            }

         }
      }
   }

   // Binary search for the dial entry (key 10000) and reports whether it is currently touched.
   private boolean isDialTouched() {
      int high = this.itemCount;
      int low = 0;

      while(true) {
         int mid;
         if(high > low) {
            // The midpoint is low plus half the distance, so the sum cannot overflow; an exact key
            // match leaves the loop with mid at that entry.
            mid = (high - low >> 1) + low;
            int key = this.itemRects[mid * 6];
            if(10000 > key) {
               low = mid;
               continue;
            }

            if(10000 < key) {
               high = mid;
               continue;
            }
         } else {
            mid = -1;
         }

         // Bit 4 is the under-pointer flag that handleDrag sets, so this reports whether the
         // latest drag pass left the dial marked as touched.
         return mid >= 0 && (this.itemRects[mid * 6 + 5] & 4) != 0;
      }
   }

   private void flushInput() {
      if(!this.inputPhase) {
         ;
      }
   }

   /**
    * Copies every button rectangle and hides both panels, so layoutOverlay then disables rows 12
    * and 13.
    */
   private void layoutFull() {
      setFlags(false, false);
      this.resetBuffer();

      for(int i = 0; i < GameLoop.buttonCount; ++i) {
         StringBuffer log = new StringBuffer(" i= ");
         log.append(i);
         log.append(" x= ");
         log.append(GameLoop.buttonRects[i][0]);
         log.append(" y= ");
         log.append(GameLoop.buttonRects[i][1]);
         log.append(" w= ");
         log.append(GameLoop.buttonRects[i][2]);
         log.append(" h= ");
         log.append(GameLoop.buttonRects[i][3]);
         log.toString();
         this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
      }

   }

   /**
    * The alternate pointer fields are used only on screen 20 when useAltPointer is non-zero.
    * Otherwise the primary ones are used, and pointerMode 1 is recorded. The sink always receives
    * the primary coordinates, even when only the alternate ones changed.
    */
   static void setPointerRelease(int mx, int my) {
      int[] p = packPoint(mx, my);
      int cx = p[0];
      int cy = p[1];
      if(useAltPointer != 0 && GameLoop.screenId == 20) {
         altPointerX = cx;
         altPointerY = cy;
         altPointerMode = 1;
      } else {
         pointerX = cx;
         pointerY = cy;
         pointerMode = 1;
      }

      InputSink.release(pointerX, pointerY);
   }

   /**
    * Strict on all four sides, so a point exactly on an edge is outside; only handleDrag uses it.
    */
   private static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
      return px > rx && py > ry && px < rx + rw && py < ry + rh;
   }

   /**
    * Returns the first slot containing the point, or -1, and updates the selection as a side
    * effect; left and top edges count as inside, right and bottom edges as outside.
    */
   private int hitTest(int px, int py, int mode) {
      int hit = -1;
      int slot = 0;
      if(!this.inputPhase) {
         hit = -1;
      } else {
         if(mode != -1) {
            while(true) {
               if(slot >= this.bufferCount) {
                  hit = -1;
                  break;
               }

               int rx = this.hitRects[slot * 5];
               int ry = this.hitRects[slot * 5 + 1];
               int rw = this.hitRects[slot * 5 + 2];
               int rh = this.hitRects[slot * 5 + 3];
               if(px >= rx && py >= ry && px < rx + rw && py < ry + rh) {
                  hit = slot;
                  break;
               }

               ++slot;
            }

            if(hit >= 0) {
               // Values 0 and 2 come from setPointerDrag and setPointerPress. Either one
               // records the hit slot as the selection that a later value 1 must match.
               switch(mode) {
               case 0:
               case 2:
                  selectedIndex = hit;
                  if(GameLoop.changed) {
                     // (hit + 1) % 2 maps slot 0 to 1 and slot 1 to 0; dirty is raised only when
                     // the value actually changes.
                     if(GameLoop.toggleState != (hit + 1) % 2) {
                        GameLoop.dirty = true;
                        GameLoop.toggleState = (hit + 1) % 2;
                     }
                  } else {
                     // Four slots per page, matching layoutSplit: slot 2 on page 1 selects button
                     // 6.
                     GameLoop.selectedButton = GameLoop.pageIndex * 4 + hit;
                  }
                  break;
               case 1:
                  if(selectedIndex == hit) {
                     int rx = this.hitRects[hit * 5];
                     int ry = this.hitRects[hit * 5 + 1];
                     int rw = this.hitRects[hit * 5 + 2];
                     int rh = this.hitRects[hit * 5 + 3];
                     // This confirming check is strict, so a release on the slot's exact left or
                     // top edge keeps the selection but does not dispatch.
                     if(pointerX > rx && pointerY > ry && pointerX < rx + rw && pointerY < ry + rh) {
                        if(GameLoop.changed) {
                           GameLoop.toggleState = (hit + 1) % 2;
                        } else if(GameLoop.screenId == 17 && hit < 5) {
                           GameLoop.selectedButton = GameLoop.pageBase + hit;
                        }

                        // A positive selectDelay delays dispatch. The key is saved and fired by
                        // update() after selectDelay + 1 frames, instead of firing now.
                        if(this.selectDelay > 0) {
                           hasPending = true;
                           this.pendingKind = 2;
                           this.pendingFrames = this.selectDelay;
                           this.savedKey = this.hitRects[hit * 5 + 4];
                        } else {
                           notifyKeyDown(this.hitRects[hit * 5 + 4]);
                           this.queueKeyUp(this.hitRects[hit * 5 + 4]);
                        }
                     }
                  } else {
                     // A release over a different slot than the one pressed drops the pointer
                     // instead of firing.
                     resetPointer();
                  }
                  break;
               }
            } else if(selectedIndex >= 0) {
               selectedIndex = hit;
            }
         } else {
            selectedIndex = -1;
            hit = -1;
         }
      }

      return hit;
   }

   /**
    * handleTouch counterpart of processPointer, applying the same alternate-pointer test.
    */
   private void updatePointer() {
      if(useAltPointer != 0 && GameLoop.screenId == 20) {
         this.handleTouch(altPointerX, altPointerY, altPointerMode);
      } else {
         this.handleTouch(pointerX, pointerY, pointerMode);
      }

   }

   /**
    * Records a press as event value 2 and forwards the primary coordinates to InputSink.press,
    * following the same pointer choice as setPointerRelease.
    */
   static void setPointerPress(int mx, int my) {
      int[] p = packPoint(mx, my);
      int cx = p[0];
      int cy = p[1];
      if(useAltPointer != 0 && GameLoop.screenId == 20) {
         altPointerX = cx;
         altPointerY = cy;
         altPointerMode = 2;
      } else {
         pointerX = cx;
         pointerY = cy;
         pointerMode = 2;
      }

      InputSink.press(pointerX, pointerY);
   }

   /**
    * Records a drag as event value 0 and forwards the primary coordinates to InputSink.move.
    */
   static void setPointerDrag(int mx, int my) {
      int[] p = packPoint(mx, my);
      int cx = p[0];
      int cy = p[1];
      if(useAltPointer != 0 && GameLoop.screenId == 20) {
         altPointerX = cx;
         altPointerY = cy;
         altPointerMode = 0;
      } else {
         pointerX = cx;
         pointerY = cy;
         pointerMode = 0;
      }

      InputSink.move(pointerX, pointerY);
   }

   /**
    * Runs after the layout in every screen case: the left panel becomes row 12 and the right panel
    * row 13, or row 8 while GameLoop.changed is set; a hidden panel's row is disabled with
    * clearButton.
    */
   private void layoutOverlay() {
      int[] bounds = new int[4];
      if(leftPanelVisible) {
         if(GameLoop.changed) {
            this.addRect(12, LayoutOffsets.leftNarrow, LayoutOffsets.leftPanelTop, 353, 66);
            this.setButtonDelay(13, 1);
         } else if(GameLoop.screenId != 20 && GameLoop.screenId != 31) {
            GameLoop.sprites[1].measureBounds(bounds, 19, 0, 0, 0, 0);
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            // Sized to sprite frame 19, with its right edge at x 136 and its bottom on
            // leftPanelBottom.
            this.addRect(12, 136 - bounds[2], LayoutOffsets.leftPanelBottom - bounds[3], bounds[2], bounds[3]);
         } else {
            GameLoop.sprites[89].measureBounds(bounds, 16, 0, 0, 0, 0);
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            // Screens 20 and 31 pad the sprite size by 30 on each side and centre the box on (52,
            // 35).
            int width = bounds[2] + 60;
            int height = bounds[3] + 60;
            this.addRect(12, 52 - width / 2, 35 - height / 2, width, height);
         }
      } else {
         this.clearButton(12);
      }

      if(rightPanelVisible) {
         if(GameLoop.changed) {
            this.addRect(8, LayoutOffsets.rightPanelLeft, LayoutOffsets.halfHeightPlus, 353, 66);
            this.setButtonDelay(5, 1);
         } else {
            GameLoop.sprites[1].measureBounds(bounds, 92, 0, 0, 0, 0);
            bounds[2] -= bounds[0];
            bounds[3] -= bounds[1];
            this.addRect(13, LayoutOffsets.edgeRight - bounds[2] - 5, LayoutOffsets.edgeBottom - bounds[3] - 15, bounds[2] + 5, bounds[3] + 15);
         }

         // Runs for both right-panel branches, so row 13 always carries a one-update delay while
         // the right panel is visible.
         this.setButtonDelay(13, 1);
      } else {
         this.clearButton(13);
      }

   }

   /**
    * This runs only while the dial is active and hotState is non-zero. The key is fired as a
    * notifyKeyDown now and a notifyKeyUp on the next frame, and hotKey is always cleared
    * afterwards.
    */
   private void commitHot() {
      if(dialActive) {
         if(dialActive && hotState != 0) {
            hotKey = this.computeHotKey();
            if(hotKey >= 0) {
               notifyKeyDown(hotKey);
               this.queueKeyUp(hotKey);
            }
         }

         hotKey = -1;
      }

   }

   /**
    * The delay survives addRect and setButton and is cleared by resetButtons, which update calls
    * on every screen change.
    */
   private void setButtonDelay(int index, int frames) {
      this.buttons[index][7] = frames;
   }

   private void clearButton(int index) {
      this.buttons[index][5] = 0;
   }

   /**
    * update can call handleTouch up to three times in one pass, in the screen case and in both
    * input passes, so this highlight can end within the same update.
    */
   private void markPressed(int idx) {
      this.lastPressedIndex = idx;
      this.lastPressedTimer = 1;
   }

   /**
    * This is the same remapping as notifyKeyUp, but it goes to keyPressed instead of
    * keyReleased.
    */
   private static void notifyKeyDown(int key) {
      int code = key;
      if(GameLoop.screenId == 20) {
         if(key == 9999) {
            if(GameLoop.menuHelper.isSoundOn()) {
               code = 51;
            } else {
               code = 49;
            }
         } else if(key == 9998) {
            code = 48;
         } else if(key == 9997) {
            Settings.exitRequested = true;
         }
      }

      gameLoop.keyPressed(code);
   }

   /**
    * Tracks the item entries: marks the entry under the point with bit 4, measures drag distance
    * from where the drag first landed on an item, and on release records the key of the entry
    * released over. It acts only inside an input pass with at least one entry, and each call first
    * clears currentIndex and releasedKey.
    */
   private void handleDrag(int mx, int my, int type) {
      int offset = 0;
      if(this.inputPhase && this.itemCount != 0) {
         this.touchX = mx;
         this.touchY = my;
         this.currentIndex = -1;
         this.releasedKey = -1;
         switch(type) {
         case -1:
            // Bit 4 is cleared only on the first -1 after another value; repeated -1 calls skip
            // the loop.
            if(this.dragMode != -1) {
               this.dragMode = -1;

               for(int i = 0; i < this.itemCount; ++i) {
                  this.itemRects[offset + 5] &= ~4;
                  offset += 6;
               }
            }
            break;
         case 0:
         case 2: {
            this.dragMode = type;
            int i = 0;
            boolean found = false;

            while(i < this.itemCount) {
               // Only the first touchable entry under the point in array order gets bit 4; every
               // other touchable entry has it cleared.
               if((this.itemRects[offset + 5] & 1) != 0 && (this.itemRects[offset + 5] & 2) != 0) {
                  int rx = this.itemRects[offset + 1];
                  int ry = this.itemRects[offset + 2];
                  int rw = this.itemRects[offset + 3];
                  int rh = this.itemRects[offset + 4];
                  if(!found && containsPoint(mx, my, rx, ry, rw, rh)) {
                     // Example: a first hit at (100, 200) sets the origin there with deltas 0, 0;
                     // a later hit at (130, 190) gives deltas 30 and -10.
                     if(this.dragDeltaX == -9999 || this.dragDeltaY == -9999) {
                        this.dragOriginX = this.touchX;
                        this.dragOriginY = this.touchY;
                     }

                     this.dragDeltaX = this.touchX - this.dragOriginX;
                     this.dragDeltaY = this.touchY - this.dragOriginY;
                     this.itemRects[offset + 5] |= 4;
                     this.currentIndex = i;
                     found = true;
                  } else {
                     this.itemRects[offset + 5] &= ~4;
                  }
               }

               ++i;
               offset += 6;
            }
            break;
         }
         // On value 1 the key of the first enabled entry under the point is stored in releasedKey,
         // and the drag origin is forgotten. A hit also drops the pointer.
         case 1: {
            this.dragDeltaX = -9999;
            this.dragDeltaY = -9999;
            this.dragMode = type;

            for(int i = 0; i < this.itemCount; ++i) {
               if(this.releasedKey < 0 && (this.itemRects[offset + 5] & 1) != 0 && (this.itemRects[offset + 5] & 2) != 0 && containsPoint(mx, my, this.itemRects[offset + 1], this.itemRects[offset + 2], this.itemRects[offset + 3], this.itemRects[offset + 4])) {
                  this.releasedKey = this.itemRects[offset];
               }

               this.itemRects[offset + 5] &= ~4;
               offset += 6;
            }

            if(this.releasedKey >= 0) {
               resetPointer();
            }
            break;
         }
         default:
            break;
         }
      }

   }

   /**
    * Clears the hit slots, the selection and selectDelay; buttons rows and item entries are
    * untouched.
    */
   public final void resetBuffer() {
      this.bufferCount = 0;
      selectedIndex = -1;
      this.selectDelay = 0;
   }

   public final void resetItems() {
      this.itemCount = 0;
   }

   public final void noop() {
   }

   /**
    * True while a delayed press of row idx waits in update's countdown.
    */
   public final boolean isPendingFor(int idx) {
      return hasPending && this.pendingKind == 1 && this.pendingIndex == idx;
   }

   /**
    * True while row idx is held, or during the short highlight after markPressed once it is back
    * to idle.
    */
   public final boolean isButtonActive(int idx) {
      return this.buttons[idx][5] == 2 || idx == this.lastPressedIndex && this.buttons[idx][5] == 1 && this.lastPressedTimer > 0;
   }

   /**
    * Forgets both pointers so later passes see no event, and sets delayCounter to -1 so the screen
    * cases probe input on the next update.
    */
   public final void resetPointer() {
      pointerX = -9999;
      pointerY = -9999;
      pointerMode = -1;
      altPointerX = -9999;
      altPointerY = -9999;
      altPointerMode = -1;
      this.delayCounter = -1;
   }

   /**
    * True while a deferred hit-slot release, pendingKind 2, waits in update's countdown.
    */
   public final boolean isPendingAction() {
      return hasPending && this.pendingKind == 2;
   }

   /**
    * Per-frame step. A pending delayed press takes the whole call; otherwise queued key-ups go
    * out, a screen change resets and rebuilds, the current screen's case lays out and probes
    * input, and two input passes run on the stored pointer, followed by dial tracking once screen
    * 20 has set up the dial.
    */
   public final void update() {
      if(hasPending) {
         // Example: pendingFrames 2 becomes 1, then 0, then -1, so the key fires on the third
         // update, and nothing else runs in those updates.
         --this.pendingFrames;
         if(this.pendingFrames < 0) {
            hasPending = false;
            if(this.pendingKind == 1) {
               int index = this.pendingIndex;
               notifyKeyDown(this.buttons[index][4]);
               // pendingSteps is a bit mask. Bit 1 drops the pointer, bit 2 restores the saved
               // button state, and bit 4 queues a notifyKeyUp through queueKeyUp.
               if((this.pendingSteps & 1) != 0) {
                  resetPointer();
               }

               if((this.pendingSteps & 2) != 0) {
                  this.buttons[index][5] = this.pendingState;
               }

               if((this.pendingSteps & 4) != 0) {
                  this.queueKeyUp(this.buttons[index][4]);
               }
            } else if(this.pendingKind == 2) {
               // savedKey comes from a hit slot, which the layouts fill with 53 or -6, so
               // queueKeyUp maps it to row 5 or row 12.
               notifyKeyDown(this.savedKey);
               this.queueKeyUp(this.savedKey);
            }
         }
      } else {
         // Buttons queued by queueKeyUp receive their notifyKeyUp one frame after their
         // notifyKeyDown, and the pointer is then released.
         if(this.anyPressed) {
            this.anyPressed = false;

            for(int i = 0; i < 14; ++i) {
               if(this.itemPressed[i]) {
                  notifyKeyUp(this.buttons[i][4]);
                  // Set before the input passes read pointerMode, so this update's passes see no
                  // primary event.
                  pointerMode = -1;
                  this.itemPressed[i] = false;
               }
            }
         }

         int screen = GameLoop.screenId;
         boolean changed;
         // lastSubState and lastExtra are always -1 here, so this reduces to comparing screen ids.
         if(screen == this.lastState && -1 == this.lastExtra && -1 == this.lastSubState) {
            changed = false;
         } else {
            this.lastState = screen;
            this.lastSubState = -1;
            this.lastExtra = -1;
            changed = true;
         }

         this.stateChanged = changed;
         // A screen change wipes the hit slots, every buttons row except its key, the item
         // entries, the panels and the dial, and asks GameLoop to rebuild, before the new screen's
         // case lays itself out below in the same update.
         if(this.stateChanged) {
            this.resetPointer();
            this.resetBuffer();
            this.resetButtons();
            this.resetItems();
            GameLoop.rebuildScreen();
            setFlags(false, false);
            this.clearAllButtons();
            dialActive = false;
         } else if(this.delayCounter >= 0) {
            --this.delayCounter;
         }

         // Each case rebuilds its layout only on a screen change or after requestRefresh, then,
         // when delayCounter is negative, probes the pointer and calls commitHot when the touched
         // item entry changes or one was released over. Screen ids without a case get no layout,
         // but the input passes below still run.
         switch(this.lastState) {
         case 3:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutFull();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               // lastIndex follows currentIndex, so commitHot runs once per change of touched
               // entry, and only when the previous entry was a real one.
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 4:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               // Screens 4 and 5 make the whole screen one hit slot with key 53.
               this.addButton(0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight, 53);
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 5:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               this.addButton(0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight, 53);
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 6:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutAll();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 7:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               setFlags(false, true);
               if(!GameLoop.changed) {
                  // Rows 4 and 6 become 80 by 80 boxes centred on (40, halfHeightY) and on
                  // (rightEdge, edgeButtonCenterY).
                  this.addRect(4, 0, LayoutOffsets.halfHeightY - 40, 80, 80);
                  this.addRect(6, LayoutOffsets.rightEdge - 40, LayoutOffsets.edgeButtonCenterY - 40, 80, 80);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 8:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutDefault();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 9:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutWithDisabled();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 10:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutSplit();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 13:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutBanner();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 14:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               setFlags(false, true);
               if(!GameLoop.changed) {
                  this.addRect(4, 0, LayoutOffsets.halfHeightY - 40, 80, 80);
                  this.addRect(6, LayoutOffsets.rightEdge - 40, LayoutOffsets.edgeButtonCenterY - 40, 80, 80);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 15:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutGrid();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 16:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutRows();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 17:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutMenu();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 18:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutShifted();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 19:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutList();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 20:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               // Each panel is shown only when the matching GameLoop soft key is not -1.
               setFlags(GameLoop.leftSoftKey != -1, GameLoop.rightSoftKey != -1);
               // The dial, row 5 and row 16 are set up only when the menu helper is not ready and
               // Settings.menuMode is -1, with row 14 added only while the menu is closed; rows 15
               // and 11 are parked at -500, -500 whenever the helper is not ready or there is no
               // overlay.
               if(!GameLoop.menuHelper.isReady() || !GameLoop.hasOverlay) {
                  if(!GameLoop.menuHelper.isReady() && Settings.menuMode == -1) {
                     dialActive = false;
                     hotKey = -1;
                     prevHotKey = -1;
                     hotState = 0;
                     // layoutBase - 128, which is 187 with the starting value: the 370 by 370
                     // entry at x -80 then spans -80 to 290 and 187 to 557, centred on (105, 372),
                     // the exact point computeHotKey measures from.
                     int itemY = layoutBase - 165 - 20 + 57;

                     // Reuse the existing dial entry, else a free slot, else append a new one.
                     int existing = -1;
                     int offset = 0;
                     for(int n = 0; n < this.itemCount; ++n) {
                        if(this.itemRects[offset] == 10000) {
                           existing = n;
                           break;
                        }

                        offset += 6;
                     }

                     int slot = existing;
                     if(existing == -1) {
                        offset = 0;
                        for(int n = 0; n < this.itemCount; ++n) {
                           if((this.itemRects[offset + 5] & 1) == 0) {
                              slot = n;
                              break;
                           }

                           offset += 6;
                        }
                     }

                     // With a full table and no reusable entry slot stays -1 and the dial entry is
                     // not written.
                     if(slot == -1 && this.itemCount < 20) {
                        slot = this.itemCount;
                        ++this.itemCount;
                     }

                     if(slot >= 0) {
                        int base = slot * 6;
                        this.itemRects[base] = 10000;
                        this.itemRects[base + 1] = -80;
                        this.itemRects[base + 2] = itemY;
                        this.itemRects[base + 3] = 370;
                        this.itemRects[base + 4] = 370;
                        // Flags 3 makes the entry touchable by handleDrag, with the under-pointer
                        // bit clear.
                        this.itemRects[base + 5] = 3;
                     }

                     // Keep the entries sorted by key.
                     int[] swap = new int[6];
                     int first = 0;

                     // This is a simple exchange sort over whole six-int entries, which
                     // isDialTouched's binary search depends on.
                     for(int n = 0; n < this.itemCount - 1; ++n) {
                        int second = first + 6;

                        for(int m = n + 1; m < this.itemCount; ++m) {
                           if(this.itemRects[first] > this.itemRects[second]) {
                              System.arraycopy(this.itemRects, first, swap, 0, 6);
                              System.arraycopy(this.itemRects, second, this.itemRects, first, 6);
                              System.arraycopy(swap, 0, this.itemRects, second, 6);
                           }

                           second += 6;
                        }

                        first += 6;
                     }

                     dialActive = true;
                     int extra;
                     if(GameLoop.isMenuOpen()) {
                        extra = 40;
                     } else {
                        extra = 0;
                     }

                     // Row 5 is a type 0 box centred on (halfWidth + 50, dialogTop + 40) whatever
                     // the menu state, 110 pixels square or 150 with the menu open; extra 40 gives
                     // x = halfWidth - 25 and width 150.
                     this.setButton(5, LayoutOffsets.halfWidth - extra / 2 - 55 + 50, LayoutOffsets.dialogTop - extra / 2 - 55 + 40, extra + 110, extra + 110, 0);
                     if(!GameLoop.isMenuOpen()) {
                        this.setButton(14, LayoutOffsets.smallButtonLeft, LayoutOffsets.smallButtonTop, 75, 60, 0);
                     }

                     this.addRect(16, -500, -500, 100, 100);
                  }

                  this.setButton(15, -500, -500, 110, 110, 0);
                  this.setButton(11, -500, -500, 130, 78, 0);
               }

               // Rows 0 and 10 are added on every screen 20 rebuild; row 10 is an 80-pixel box on
               // the top edge, centred a third of the way across.
               this.addRect(0, LayoutOffsets.centerBoxLeft, LayoutOffsets.centerTop, 110, 110);
               this.addRect(10, LayoutMetrics.screenWidthRef / 3 - 40, 0, 80, 80);
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               if(useAltPointer != 0 && GameLoop.screenId == 20) {
                  this.handleDrag(altPointerX, altPointerY, altPointerMode);
               } else {
                  this.handleDrag(pointerX, pointerY, pointerMode);
               }

               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 21:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               int[] bounds = new int[4];
               GameLoop.sprites[1].measureBounds(bounds, 92, 0, 0, 0, 0);
               bounds[2] -= bounds[0];
               bounds[3] -= bounds[1];
               this.addRect(7, LayoutOffsets.edgeRight - bounds[2] - 5, LayoutOffsets.edgeBottom - bounds[3] - 15, bounds[2] + 5, bounds[3] + 15);
               this.setButton(9, LayoutOffsets.cornerLeft, LayoutOffsets.bottomNarrow, 110, 110, 0);
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 26:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               // Panels are shown unless screenMode is 2 with nothing pending, in which case a tap
               // anywhere dispatches key 53.
               if(Settings.screenMode != 2 || GameLoop.pendingCount > 0) {
                  setFlags(true, true);
               } else {
                  this.addButton(0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight, 53);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 31:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               setFlags(GameLoop.leftSoftKey != -1, GameLoop.rightSoftKey != -1);
               // Row 5 covers the whole screen as a type 1 row, so a release anywhere fires its
               // key unless panel row 12 or 13, having a higher index, takes it.
               this.addRect(5, 0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight);
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 32:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               // Without an open dialog the whole screen is one hit slot; with one, only row 7 is
               // added and the old hit slots are kept, because this branch does not call
               // resetBuffer.
               if(!GameLoop.dialogOpen) {
                  this.resetBuffer();
                  this.addButton(0, 0, LayoutOffsets.fullWidth, LayoutOffsets.fullHeight, 53);
               } else {
                  int[] bounds = new int[4];
                  GameLoop.sprites[1].measureBounds(bounds, 92, 0, 0, 0, 0);
                  bounds[2] -= bounds[0];
                  bounds[3] -= bounds[1];
                  this.addRect(7, LayoutOffsets.edgeRight - bounds[2] - 5, LayoutOffsets.edgeBottom - bounds[3] - 15, bounds[2] + 5, bounds[3] + 15);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.updatePointer();
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 33:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.layoutSimple();
               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 37:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               this.resetBuffer();
               // Only the left panel is shown.
               setFlags(true, false);

               for(int i = 0; i < GameLoop.buttonCount; ++i) {
                  StringBuffer log = new StringBuffer(" i= ");
                  log.append(i);
                  log.append(" x= ");
                  log.append(GameLoop.buttonRects[i][0]);
                  log.append(" y= ");
                  log.append(GameLoop.buttonRects[i][1]);
                  log.append(" w= ");
                  log.append(GameLoop.buttonRects[i][2]);
                  log.append(" h= ");
                  log.append(GameLoop.buttonRects[i][3]);
                  log.toString();
                  this.addButton(GameLoop.buttonRects[i][0], GameLoop.buttonRects[i][1], GameLoop.buttonRects[i][2], GameLoop.buttonRects[i][3], 53);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
            break;
         case 38:
            if(this.stateChanged || this.forceRefresh) {
               this.forceRefresh = false;
               setFlags(false, true);
               if(!GameLoop.changed) {
                  // Two 357 by 104 boxes side by side with a 23-pixel gap, each firing on the
                  // third update after release because of the delay of 2.
                  this.addRect(1, 33, 188, 357, 104);
                  this.setButtonDelay(1, 2);
                  this.addRect(2, 413, 188, 357, 104);
                  this.setButtonDelay(2, 2);
               }

               this.layoutOverlay();
            }

            if(this.delayCounter < 0) {
               this.processPointer();
               if(this.lastIndex != this.currentIndex) {
                  if(this.lastIndex >= 0) {
                     this.commitHot();
                  }

                  this.lastIndex = this.currentIndex;
               }

               if(this.releasedKey >= 0) {
                  this.commitHot();
                  this.releasedKey = -1;
               }
            }
         }

         // Both passes read the pointer values captured here; the first pass always uses the
         // primary pointer.
         int x = pointerX;
         int y = pointerY;
         int touchMode = pointerMode;
         this.inputPhase = true;
         if(touchMode != -1) {
            this.handleTouch(x, y, touchMode);
            this.hitTest(x, y, touchMode);
         }

         if(this.itemCount > 0) {
            this.handleDrag(x, y, touchMode);
         }

         this.flushInput();
         this.inputPhase = false;
         boolean held;
         // held is true while any of rows 5, 3, 11, 0 or 10 is held or still highlighted; rows 5
         // and 11 are the screen 20 type 0 rows.
         if(!this.isButtonActive(5) && !this.isButtonActive(3) && !this.isButtonActive(11) && !this.isButtonActive(0) && !this.isButtonActive(10)) {
            held = false;
         } else {
            held = true;
         }

         // The second pass switches to the alternate pointer on screen 20 when useAltPointer is
         // non-zero.
         if(useAltPointer != 0 && GameLoop.screenId == 20) {
            x = altPointerX;
            y = altPointerY;
            touchMode = altPointerMode;
         }

         this.inputPhase = true;
         // && binds tighter than ||: a release always reaches handleTouch, while presses and drags
         // do so only when none of those rows is active.
         if(touchMode != -1 && !held || touchMode == 1) {
            this.handleTouch(x, y, touchMode);
         }

         this.hitTest(x, y, touchMode);
         // While the dial entry is touched the second pass leaves the item entries alone, so the
         // bit 4 set by the first pass stays on the dial.
         if(this.itemCount > 0 && !this.isDialTouched()) {
            this.handleDrag(x, y, touchMode);
         }

         this.flushInput();
         this.inputPhase = false;
         // Runs on every update once the dial exists, after the input passes have refreshed the
         // dial entry's bit 4.
         if(dialActive) {
            if(dialActive && hotState == 0) {
               if(this.isDialTouched()) {
                  hotKey = this.computeHotKey();
                  // Moving to a new dial sector sends notifyKeyUp for the old key before
                  // notifyKeyDown for the new one. A dead-zone result of -9999 leaves the old key
                  // recorded.
                  if(prevHotKey != hotKey) {
                     if(prevHotKey >= 0) {
                        notifyKeyUp(prevHotKey);
                     }

                     if(hotKey >= 0) {
                        prevHotKey = hotKey;
                        notifyKeyDown(hotKey);
                     }
                  }
               } else {
                  // Leaving the dial sends notifyKeyUp for both the current and the previous key
                  // before clearing them.
                  if(hotKey >= 0) {
                     notifyKeyUp(hotKey);
                  }

                  if(prevHotKey >= 0) {
                     notifyKeyUp(prevHotKey);
                  }

                  hotKey = -1;
                  prevHotKey = -1;
               }
            }
         }
      }

   }

   /**
    * Takes effect on the next update, and only for screen ids that have a case in update.
    */
   public final void requestRefresh() {
      this.forceRefresh = true;
   }

   /**
    * Keeps column 4 so each row's key stays fixed for queueKeyUp lookups, and also ends any press
    * highlight.
    */
   public final void resetButtons() {
      for(int i = 0; i < this.buttons.length; ++i) {
         for(int j = 0; j < this.buttons[i].length; ++j) {
            if(j != 4) {
               this.buttons[i][j] = 0;
            }
         }
      }

      this.lastPressedTimer = 0;
   }

   /**
    * Disables every row; a row becomes testable again only through setButton or addRect.
    */
   public final void clearAllButtons() {
      for(int i = 0; i < this.buttons.length; ++i) {
         this.clearButton(i);
      }

   }
}
