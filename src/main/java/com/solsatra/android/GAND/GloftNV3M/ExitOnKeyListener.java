/*
 * Ends the process when the back key reaches the dialog, and reports every key as handled, so
 * other keys have no effect.
 */
package com.solsatra.android.GAND.GloftNV3M;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitOnKeyListener implements DialogInterface.OnKeyListener {
	ExitOnKeyListener(Start start) {
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		// Back key
		if (keyCode == KeyEvent.KEYCODE_BACK)
			System.exit(0);
		return true;
	}
}
