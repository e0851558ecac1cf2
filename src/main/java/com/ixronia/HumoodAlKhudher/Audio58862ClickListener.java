/*
 * Clears the owner's showingTrackInfo flag on a click of any button of the dialog this listener is
 * registered on.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58862ClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Audio58862ClickListener(Audio58862 audio)
    {
        this.audio = audio;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio58862 audio;
}
