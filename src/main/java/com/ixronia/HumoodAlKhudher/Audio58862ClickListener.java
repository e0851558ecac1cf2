package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58862ClickListener
    implements android.content.DialogInterface.OnClickListener
{

    Audio58862ClickListener(Audio58862 audio58862)
    {
        audio = audio58862;
    }

    /**
     * Any dialog button clears showingTrackInfo; which button was pressed is ignored.
     */
    public final void onClick(DialogInterface dialoginterface, int which)
    {
        audio.showingTrackInfo = false;
    }

    final Audio58862 audio;
}
