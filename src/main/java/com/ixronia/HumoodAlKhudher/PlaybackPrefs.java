package com.ixronia.HumoodAlKhudher;

/**
 * Settings of the playback screens. The storage flags read under this name are StorageUtils.isReadable() and isWritable().
 */
public final class PlaybackPrefs {
}
