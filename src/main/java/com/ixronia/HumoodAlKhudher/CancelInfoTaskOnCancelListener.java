package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

// OnCancelListener that cancels the track info task when the loading dialog is cancelled
final class CancelInfoTaskOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio58867 audio;
    CancelInfoTaskOnCancelListener(Audio58867 audio) { this.audio = audio; }
     @Override
     public void onCancel(DialogInterface dialog) {
          // Nothing happens if no task was started. Otherwise the task is cancelled with
          // interruption allowed, its state is reset, and the loading dialog is removed.
          if (audio.trackInfoTask != null) {
               audio.trackInfoTask.cancel(true);
               Audio58867.clearTrackInfoTask(audio);
               Audio58867.resetTrackInfoState(audio);
               // 3: loading dialog
               audio.removeDialog(Audio58867.DIALOG_GET_TRACK_INFO);
          }
     }
}
