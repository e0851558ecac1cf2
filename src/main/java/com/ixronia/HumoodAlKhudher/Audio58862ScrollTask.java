/*
 * Runnable that sets the given ScrollView's vertical offset to the owner's trackInfoScrollY, read
 * at run time, and its horizontal offset to 0.
 */
package com.ixronia.HumoodAlKhudher;

import android.widget.ScrollView;

final class Audio58862ScrollTask
    implements Runnable
{

    Audio58862ScrollTask(Audio58862 audio, ScrollView scrollView)
    {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    public final void run()
    {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }

    final Audio58862 audio;
    final ScrollView scrollView;
}
