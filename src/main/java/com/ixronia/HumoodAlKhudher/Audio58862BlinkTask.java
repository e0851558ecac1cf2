package com.ixronia.HumoodAlKhudher;

import android.view.View;

final class Audio58862BlinkTask
    implements Runnable
{

    Audio58862BlinkTask(Audio58862 audio)
    {
        this.audio = audio;
    }

    /**
     * Each run flips timeCurrent between VISIBLE and INVISIBLE, with currentTimeHidden as the
     * phase flag. INVISIBLE keeps the label's layout space. Nothing happens while the view is
     * null.
     */
    public final void run()
    {
        if (audio.timeCurrent != null)
        {
            if (audio.currentTimeHidden)
                audio.timeCurrent.setVisibility(View.VISIBLE);
            else
                audio.timeCurrent.setVisibility(View.INVISIBLE);
            audio.currentTimeHidden = !audio.currentTimeHidden;
        }
    }

    final Audio58862 audio;
}
