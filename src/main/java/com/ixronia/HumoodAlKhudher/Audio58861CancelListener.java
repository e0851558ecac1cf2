/*
 * Clears the owner's showingTrackInfo flag when the dialog this listener is registered on is
 * cancelled, so the owner no longer treats track info as showing.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58861CancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio58861CancelListener(Audio58861 owner)
    {
        audio = owner;
    }

    public final void onCancel(DialogInterface dialoginterface)
    {
        audio.showingTrackInfo = false;
    }

    final Audio58861 audio;
}
