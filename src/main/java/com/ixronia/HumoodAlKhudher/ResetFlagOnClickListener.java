package com.ixronia.HumoodAlKhudher;

import android.content.DialogInterface;

// OnClickListener to reset showingTrackInfo flag when dialog is dismissed
final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {
     final Audio58867 audio;
     ResetFlagOnClickListener(Audio58867 audio) { this.audio = audio; }
     @Override
     public void onClick(DialogInterface dialog, int which) {
          // Any button clears the flag; which is ignored.
          audio.showingTrackInfo = false;
     }
}
