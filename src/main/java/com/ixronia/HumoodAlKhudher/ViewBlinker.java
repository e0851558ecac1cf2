package com.ixronia.HumoodAlKhudher;

import android.view.View;

// Toggles the visibility of the elapsed time view on each run to make it blink.

final class ViewBlinker implements Runnable {

     final Audio58867 audio;

     // Constructor
     ViewBlinker(Audio58867 audio) {
          this.audio = audio;
     }

     @Override
     public void run() {
          // Does nothing until the time view exists.
          if (audio.currentTimeView != null) {
               if (audio.currentTimeHidden) {
                    audio.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                    audio.currentTimeView.setVisibility(View.INVISIBLE);
               }

               // Flipped every run, so runs alternate between showing and hiding the view.
               audio.currentTimeHidden ^= true;
          }
     }
}
