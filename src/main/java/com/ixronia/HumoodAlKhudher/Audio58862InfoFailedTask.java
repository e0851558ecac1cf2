package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class Audio58862InfoFailedTask
    implements Runnable
{

    Audio58862InfoFailedTask(Audio58862 audio)
    {
        this.audio = audio;
    }

    /**
     * Only closes the progress dialog and shows a long toast; no track info dialog is opened.
     */
    public final void run()
    {
        audio.removeDialog(Audio58862.AUDIO_GET_TRACK_INFO_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58862 audio;
}
