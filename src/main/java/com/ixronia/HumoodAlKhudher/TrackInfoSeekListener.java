/*
 * Seeks the bound service as the user drags the seek bar, only while this activity's playlist is
 * playing, and updates the elapsed-time text in either case.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

final class TrackInfoSeekListener implements SeekBar.OnSeekBarChangeListener {

     final Audio58867 audio;

     // Constructor
     TrackInfoSeekListener(Audio58867 audio) {
          this.audio = audio;
     }

     @Override
     public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
          // setProgress calls made by code arrive with fromUser false and cause no seek.
          if (fromUser && audio.audioService != null) {
               if (audio.isPlayingThisPlaylist()) {
                    audio.audioService.seekTo(progress);
               }
               audio.setCurrentTime(TimeFormat.format(progress));
          }
     }

     @Override
     public void onStartTrackingTouch(SeekBar s) {
     }

     @Override
     public void onStopTrackingTouch(SeekBar s) {
     }
}
