/*
 * Repeat settings a playlist holds; PlaylistFile saves them by name.
 */
package com.ixronia.HumoodAlKhudher;

public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
