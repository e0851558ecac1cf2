package com.ixronia.HumoodAlKhudher;

import android.view.View;

// Toggles the visibility of the elapsed time view on each run to make it blink.

final class ViewBlinker implements Runnable {

     final Audio58866 audio;

     // Constructor
     ViewBlinker(Audio58866 audio) {
          this.audio = audio;
     }

     @Override
     public void run() {
          // Does nothing until the time view exists.
          if (audio.timeCurrent != null) {
               if (audio.finishing) {
                    audio.timeCurrent.setVisibility(View.VISIBLE);
               } else {
                    audio.timeCurrent.setVisibility(View.INVISIBLE);
               }

               // Flipped every run, so runs alternate between showing and hiding the view.
               audio.finishing ^= true;
          }
     }
}
