/*
 * Dialog click listener that clears the owner's showingTrackInfo flag for any button, whatever the
 * value of which.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class ClearFlagClickListener implements DialogInterface.OnClickListener {
	final Audio58860 audio;
	ClearFlagClickListener(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int which) {
		audio.showingTrackInfo = false;
	}
}
