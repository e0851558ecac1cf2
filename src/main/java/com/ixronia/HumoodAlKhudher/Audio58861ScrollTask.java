/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY with x fixed at 0, reading the
 * offset when run rather than when built.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

final class Audio58861ScrollTask
    implements Runnable
{

    Audio58861ScrollTask(Audio58861 owner, ScrollView scrollview)
    {
        audio = owner;
        scrollView = scrollview;
    }

    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio58861 audio;
    final ScrollView scrollView;
}
