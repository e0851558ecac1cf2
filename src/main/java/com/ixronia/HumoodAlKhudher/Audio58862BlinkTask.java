package com.ixronia.HumoodAlKhudher;

final class Audio58862BlinkTask
    implements Runnable
{

    Audio58862BlinkTask(Audio58862 audio58862)
    {
        audio = audio58862;
    }

    /**
     * Each run flips timeCurrent between VISIBLE (0) and INVISIBLE (4), with currentTimeHidden as the
     * phase flag. INVISIBLE keeps the label's layout space. Nothing happens while the view is
     * null.
     */
    public final void run()
    {
        if (audio.timeCurrent != null)
        {
            if (audio.currentTimeHidden)
                audio.timeCurrent.setVisibility(0);
            else
                audio.timeCurrent.setVisibility(4);
            audio.currentTimeHidden = !audio.currentTimeHidden;
        }
    }

    final Audio58862 audio;
}
