package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class MetadataCancelListener
        implements DialogInterface.OnCancelListener {
    MetadataCancelListener(Audio58855 audio) {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the running task. With no task set, nothing happens and the progress dialog
        // stays open.
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.removeDialog(Audio58855.DIALOG_DOWNLOAD_PROGRESS_ID);
        }
    }

    final Audio58855 audio;
}
