/*
 * Cancel listener for the track-info lookup: if an info task exists, it is cancelled with
 * interruption, the info scroll position is restored, the task is released and dialog 3 is
 * removed.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Audio58860 audio;
	CancelTrackInfoListener(Audio58860 owner) {
		audio = owner;
	}

	@Override
	public final void onCancel(DialogInterface dialogInterface) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.restoreInfoScrollPosition();
			audio.releaseInfoTask();
			audio.removeDialog(3);
		}
	}
}
