/*
 * Refreshes the seek bar and current-time label from the audio service's position, showing 0:00
 * when the position is -1. While the service is playing, it reposts the owner's progressUpdater to
 * the seek bar after 1000 ms, so the loop stops by itself once playback stops. Without a seek bar
 * it calls refreshPlayerState instead.
 */
package com.ixronia.HumoodAlKhudher;

final class Audio58862ProgressTask
    implements Runnable
{

    Audio58862ProgressTask(Audio58862 audio)
    {
        this.audio = audio;
    }

    public final void run()
    {
        if (audio.audioService != null)
        {
            if (audio.seekBar != null)
            {
                int position = audio.audioService.getPosition();
                if (position != -1)
                {
                    audio.seekBar.setProgress(position);
                    Audio58862.updateCurrentTimeText(audio, Audio58862.formatTime(position));
                } else
                {
                    audio.seekBar.setProgress(position);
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
