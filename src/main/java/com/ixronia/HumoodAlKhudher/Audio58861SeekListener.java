package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class Audio58861SeekListener
    implements SeekBar.OnSeekBarChangeListener
{

    Audio58861SeekListener(Audio58861 audio58861)
    {
        audio = audio58861;
    }

    /**
     * Reacts only to user drags, because setProgress calls made in code arrive with fromUser
     * false. The time label updates whenever a service reference exists, but seeking happens only
     * while the service plays this playlist.
     */
    public final void onProgressChanged(SeekBar seekbar, int i, boolean fromUser)
    {
        if (fromUser && audio.audioService != null)
        {
            if (audio.isServicePlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTimeText(TimeFormat.format(i));
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio58861 audio;
}
