/*
 * Turns user drags of the seek bar into seeks on the playback service and updates the time label.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class SeekListener
        implements SeekBar.OnSeekBarChangeListener {
    SeekListener(Audio58855 audio) {
        this.audio = audio;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if ((fromUser) && (this.audio.audioService != null)) {
            // Seeking happens only while playing, but the label follows the drag either way;
            // changes not made by the user are ignored.
            if (this.audio.isServicePlaying())
                this.audio.audioService.seekTo(progress);
            this.audio.setCurrentTime(TimeFormat.format(progress));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio58855 audio;
}
