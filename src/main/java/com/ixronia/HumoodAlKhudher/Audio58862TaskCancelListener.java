package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

final class Audio58862TaskCancelListener
    implements android.content.DialogInterface.OnCancelListener
{

    Audio58862TaskCancelListener(Audio58862 audio)
    {
        this.audio = audio;
    }

    /**
     * Does nothing when no trackInfoTask exists. Otherwise it cancels the task, allowing
     * interruption, resets the scroll position and closes the progress dialog.
     */
    public final void onCancel(DialogInterface dialog)
    {
        if (audio.trackInfoTask != null)
        {
            audio.trackInfoTask.cancel(true);
            Audio58862.resetTrackInfoScroll(audio);
            Audio58862.refreshTrackInfoState(audio);
            audio.removeDialog(Audio58862.AUDIO_GET_TRACK_INFO_DIALOG_ID);
        }
    }

    final Audio58862 audio;
}
