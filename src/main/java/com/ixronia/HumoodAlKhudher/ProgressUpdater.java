/*
 * Copies the service position into the seek bar and time text. While the service plays, it posts
 * audio.seekUpdater back onto the seek bar; with no seek bar it refreshes the whole UI instead.
 */
package com.ixronia.HumoodAlKhudher;

// Updates the seek bar and elapsed time, repeating every second while playing.

 final class ProgressUpdater implements Runnable {

     final Audio58867 audio;

     // Constructor
     ProgressUpdater(Audio58867 audio) {
          this.audio = audio;
     }

     @Override
     public void run() {
          if (audio.audioService == null) {
               return;
          }

          if (audio.seekBar != null) {
               final int progress = audio.audioService.getPosition();
               // A position of -1 still goes to the seek bar, but the text shows 0:00.
               if (progress != -1) {
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTime(TimeFormat.format(progress));
               } else {
                    // no valid position
                    audio.seekBar.setProgress(progress);
                    audio.setCurrentTime("0:00");
               }

               // The repost happens only while playing, so the loop stops by itself on pause or
               // stop.
               if (audio.audioService.isPlaying()) {
                    audio.seekBar.postDelayed(audio.seekUpdater,
                              1000L);
               }
          } else {
               Audio58867.refreshUi();
          }
     }
}
