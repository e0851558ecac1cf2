package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

final class Audio58861InfoFailedTask
    implements Runnable
{

    Audio58861InfoFailedTask(Audio58861 owner)
    {
        audio = owner;
    }

    /**
     * Only closes the progress dialog and shows a long toast; no track info dialog is opened.
     */
    public final void run()
    {
        audio.removeDialog(Audio58861.WAIT_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio58861 audio;
}
