package com.ixronia.HumoodAlKhudher;

final class Audio58862ProgressTask
    implements Runnable
{

    Audio58862ProgressTask(Audio58862 audio58862)
    {
        audio = audio58862;
    }

    /**
     * A position of -1 sets progress to -1 and shows "0:00". progressUpdater is reposted after
     * 1000 ms only while playing, so pausing or stopping ends the chain. Without a seek bar, the
     * player state is refreshed instead.
     */
    public final void run()
    {
        if (audio.audioService != null)
        {
            if (audio.seekBar != null)
            {
                int i = audio.audioService.getPosition();
                if (i != -1)
                {
                    audio.seekBar.setProgress(i);
                    Audio58862.updateCurrentTimeText(audio, Audio58862.formatTime(i));
                } else
                {
                    audio.seekBar.setProgress(i);
                    Audio58862.updateCurrentTimeText(audio, "0:00");
                }
                if (audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.progressUpdater, 1000L);
            } else
            {
                Audio58862.refreshPlayerState();
            }
        }
    }

    final Audio58862 audio;
}
