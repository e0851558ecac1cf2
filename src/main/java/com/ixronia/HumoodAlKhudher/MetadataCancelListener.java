package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class MetadataCancelListener
        implements DialogInterface.OnCancelListener {
    MetadataCancelListener(Audio58855 audio) {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the running task. With no task set, nothing happens and dialog 3
        // stays open.
        if (this.audio.trackInfoTask != null) {
            this.audio.trackInfoTask.cancel(true);
            this.audio.trackInfoTask = null;
            this.audio.pendingItem = null;
            this.audio.removeDialog(3);
        }
    }

    final Audio58855 audio;
}
