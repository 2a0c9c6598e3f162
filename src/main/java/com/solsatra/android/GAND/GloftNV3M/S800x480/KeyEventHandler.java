/*
 * Single callback through which a receiver takes a key event and returns a boolean.
 */
package com.solsatra.android.GAND.GloftNV3M.S800x480;

import android.view.KeyEvent;

public abstract interface KeyEventHandler
{
  public abstract boolean onKeyEvent(KeyEvent event);
}
