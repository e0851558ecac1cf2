package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58861TaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio58861TaskCancelListener(Audio58861 owner)
    {
        audio = owner;
    }

    /**
     * Does nothing when no trackInfoTask exists. Otherwise it cancels the task, allowing
     * interruption, resets the scroll position and closes the progress dialog.
     */
    public final void onCancel(DialogInterface dialoginterface)
    {
        if (audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            Audio58861.resetTrackInfoScroll(audio);
            Audio58861.refreshTrackInfoState(audio);
            audio.removeDialog(Audio58861.WAIT_DIALOG_ID);
        }
    }

    final Audio58861 audio;
}
