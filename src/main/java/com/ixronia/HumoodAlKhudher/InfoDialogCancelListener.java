package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

/**
 * InfoDialogCancelListener.
 * <p/>
 * Sets showingInfoDialog to 'false' when the user cancels the dialog, for example with the back button.
 */

final class InfoDialogCancelListener implements DialogInterface.OnCancelListener {
	
	/**
	 * Keeps showingInfoDialog false after a back-button cancel.
	 */
	InfoDialogCancelListener(Audio58856 a) {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		// Without this the flag would stay true and the dialog would count as open.
		audio.showingInfoDialog = false;
	}
	
	private final Audio58856 audio;
}
