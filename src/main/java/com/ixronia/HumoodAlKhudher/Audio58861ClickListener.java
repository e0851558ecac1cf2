/*
 * Clears the owner's showingTrackInfo flag when any button of the dialog this listener is
 * registered on is clicked, whichever button it was.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58861ClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Audio58861ClickListener(Audio58861 owner)
    {
        audio = owner;
    }

    public final void onClick(DialogInterface dialoginterface, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio58861 audio;
}
