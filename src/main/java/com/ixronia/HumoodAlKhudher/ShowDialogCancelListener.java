/*
 * Cancel listener that clears the owner's showingTrackInfo flag when the dialog is cancelled, and
 * changes no other state.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class ShowDialogCancelListener implements DialogInterface.OnCancelListener {
	final Audio58860 audio;
	ShowDialogCancelListener(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		audio.showingTrackInfo = false;
	}
}
