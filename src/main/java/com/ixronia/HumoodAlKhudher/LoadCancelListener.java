package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

/**
 * LoadCancelListener.
 * <p/>
 * Cancels the running info task when the user cancels the progress dialog.
 */

final class LoadCancelListener implements DialogInterface.OnCancelListener {
	
	/**
	 * Stops the running info request when its progress dialog is cancelled.
	 */
	LoadCancelListener(Audio58856 a)  {
		audio = a;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog) {
		//stop loading
		if (audio.infoTask != null) {
			// true interrupts the task if it is already running, not only if it is queued.
			audio.infoTask.cancel(true);

			// With no infoTask, nothing here runs.
			audio.clearInfoTask();

			audio.clearGettingItem();

			//make sure dialog is deleted to release the reference to it's parent (this)
			audio.removeDialog(3);
		}
	}
	
	private final Audio58856 audio;
}
