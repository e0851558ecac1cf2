package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class MetadataCancelListener
        implements DialogInterface.OnCancelListener {
    MetadataCancelListener(Audio58846 audio) {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        // cancel(true) interrupts the running task. With no task set, nothing happens and dialog 3
        // stays open.
        if (this.audio.metadataTask != null) {
            this.audio.metadataTask.cancel(true);
            Audio58846.access$5100(this.audio);
            Audio58846.access$4400(this.audio);
            this.audio.removeDialog(3);
        }
    }

    final Audio58846 audio;
}
