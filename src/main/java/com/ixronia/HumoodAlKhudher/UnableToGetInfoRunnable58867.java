/*
 * Closes the loading dialog of an Audio58867 screen and shows a long toast saying track info is
 * unavailable. It keeps a reference to that screen so both calls can use it, and the toast needs a
 * thread with a looper.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.Toast;

// Runnable that shows a toast when track info could not be obtained
final class UnableToGetInfoRunnable58867 implements Runnable {
     final Audio58867 audio;
     UnableToGetInfoRunnable58867(Audio58867 audio) { this.audio = audio; }
     @Override
     public void run() {
          // 3: loading dialog
          audio.removeDialog(Audio58867.DIALOG_GET_TRACK_INFO);
          // Only a toast is shown. The track info dialog stays closed and showingTrackInfo is
          // unchanged.
          Toast.makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
     }
}
