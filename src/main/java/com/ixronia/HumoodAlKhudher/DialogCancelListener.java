/*
 * Clears the track-info showing flag when the dialog is cancelled rather than closed by a button.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class DialogCancelListener
        implements DialogInterface.OnCancelListener {
    DialogCancelListener(Audio58855 audio) {
        this.audio = audio;
    }

    public void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }

    final Audio58855 audio;
}
