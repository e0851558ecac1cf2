package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

// Runnable that scrolls track info view to saved position
final class ScrollToPositionRunnable implements Runnable {
     final Audio58867 audio;
     final ScrollView view;
     ScrollToPositionRunnable(Audio58867 audio, ScrollView view) { this.audio = audio; this.view = view; }
     @Override
     public void run() {
          // Restores only the vertical offset; the horizontal offset is always 0.
          view.scrollTo(0, audio.trackInfoScrollY);
     }
}
