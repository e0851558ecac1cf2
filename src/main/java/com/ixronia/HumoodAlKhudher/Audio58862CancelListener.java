/*
 * Clears the owner's showingTrackInfo flag whenever the dialog this listener is registered on is
 * cancelled.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58862CancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio58862CancelListener(Audio58862 audio)
    {
        this.audio = audio;
    }

    public final void onCancel(DialogInterface dialog)
    {
        audio.showingTrackInfo = false;
    }

    final Audio58862 audio;
}
