package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

// OnCancelListener to reset showingTrackInfo flag when dialog is cancelled
final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {
     final Audio58867 audio;
     ResetFlagOnCancelListener(Audio58867 audio) { this.audio = audio; }
     @Override
     public void onCancel(DialogInterface dialog) {
          // Cleared when the dialog is cancelled, so later code treats track info as closed.
          audio.showingTrackInfo = false;
     }
}
