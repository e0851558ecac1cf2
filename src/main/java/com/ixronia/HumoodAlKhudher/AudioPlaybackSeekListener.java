/*
 * Turns user drags of a seek bar into seeks on the bound audio service and shows the dragged
 * position as elapsed time.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.SeekBar;

// Seeks playback and updates the elapsed time when the user drags the seek bar
final class AudioPlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {

     final Audio58862 audio;

     // Constructor
     AudioPlaybackSeekListener(Audio58862 audio) {
          this.audio = audio;
     }

     @Override
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Progress set by code arrives with fromUser false, so it never causes a seek.
          if (fromUser && audio.audioService != null) {
               // When another playlist is playing there is no seek, but the time text still
               // follows the thumb.
               if (audio.isPlayingThisPlaylist()) {
                    audio.audioService.seekTo(progress);
               }
               Audio58862.updateCurrentTimeText(audio, Audio58862.formatTime(progress));
          }
     }

     @Override
     public void onStartTrackingTouch(SeekBar seekBar) {
     }

     @Override
     public void onStopTrackingTouch(SeekBar seekBar) {
     }
}
