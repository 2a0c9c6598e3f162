/*
 * Ten-slot remapping table that is the identity except at slots 6, 8 and 9, which hold 9, 6 and 8.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

abstract interface KeyMap
{
  public static final int[] keyCodes = { 0, 1, 2, 3, 4, 5, 9, 7, 6, 8 };
}
