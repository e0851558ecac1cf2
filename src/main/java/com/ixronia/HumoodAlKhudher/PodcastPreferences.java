/*
 * Reads the chosen playback source from the audio activity's private preferences file, falling
 * back to STREAM when nothing is stored.
 */
package com.ixronia.HumoodAlKhudher;

import android.content.Context;

/**
 * The user's playback settings, kept with the screens' other settings.
 */
public final class PodcastPreferences {
    public static PlaybackSource getPlaybackSource(Context context) {
        return PlaybackSource.valueOf(context.getSharedPreferences("com.ixronia.HumoodAlKhudher.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
    }
}
