/*
 * Ends the process with exit status zero when any button of the dialog it is attached to is
 * pressed.
 */
package com.solsatra.android.GAND.GloftNV3M;

import android.content.DialogInterface;

final class ExitOnClickListener
implements DialogInterface.OnClickListener
{
	ExitOnClickListener(Start start) {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		System.exit(0);
	}
}
