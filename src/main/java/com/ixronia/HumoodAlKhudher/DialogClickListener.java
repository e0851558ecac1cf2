/*
 * Clears the track-info showing flag on any dialog button click; which button is ignored.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class DialogClickListener
        implements DialogInterface.OnClickListener {
    DialogClickListener(Audio58855 audio) {
        this.audio = audio;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }

    final Audio58855 audio;
}
