/*
 * Turns user drags on a seek bar into seeks on the owner's audio service. Changes with fromUser
 * false, such as programmatic setProgress calls, are ignored. A drag seeks only while the service
 * plays this playlist, but it always updates the time label.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class Audio58861SeekListener
    implements SeekBar.OnSeekBarChangeListener
{

    Audio58861SeekListener(Audio58861 owner)
    {
        audio = owner;
    }

    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        if (fromUser && audio.audioService != null)
        {
            if (audio.isServicePlayingPlaylist())
                audio.audioService.seekTo(progress);
            audio.setCurrentTimeText(TimeFormat.format(progress));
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
