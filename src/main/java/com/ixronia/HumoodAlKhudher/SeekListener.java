package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class SeekListener
        implements SeekBar.OnSeekBarChangeListener {
    SeekListener(Audio58846 audio) {
        this.audio = audio;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act, so setProgress calls from progress updates never seek. The time
        // label updates even when seeking is not allowed.
        if ((fromUser) && (this.audio.audioService != null)) {
            if (this.audio.canSeek())
                this.audio.audioService.seekTo(progress);
            Audio58846.access$5600(this.audio, Audio58846.access$3000(progress));
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    final Audio58846 audio;
}
