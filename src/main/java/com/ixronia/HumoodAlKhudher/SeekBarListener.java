/*
 * Turns user drags on the seek bar into seeks on the audio service and updates the elapsed-time
 * text as the thumb moves.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio58859 activity;

    SeekBarListener(Audio58859 activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress in code arrive with fromUser false, so the periodic progress
        // updates never trigger a seek.
        if (fromUser && activity.audioService != null) {
            if (activity.isPlaybackActive()) {
                activity.audioService.seekTo(progress);
            }
            // The time text follows the thumb even when playback is inactive and no seek is made.
            activity.updateTimeText(Audio58859.formatTime(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
