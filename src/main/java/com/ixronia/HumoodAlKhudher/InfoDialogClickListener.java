package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

/**
 * InfoDialogClickListener.
 * <p/>
 * Sets showingInfoDialog to 'false' when the user presses a dialog button.
 */

final class InfoDialogClickListener implements DialogInterface.OnClickListener {
	
	/**
	 * Keeps showingInfoDialog false after any dialog button.
	 */
	InfoDialogClickListener(Audio58856 a) {
		audio = a;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Handles every button the same way; whichButton is not checked.
		audio.showingInfoDialog = false;
	}
	
	private final Audio58856 audio;
}
